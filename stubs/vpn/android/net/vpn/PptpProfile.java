/*
 * Stand-in for the platform's android.net.vpn API (Android 1.6 to 2.3), which no registry serves:
 * only what this app calls. No tunnel is made.
 */
package android.net.vpn;

public class PptpProfile extends VpnProfile {
	private boolean mEncryption = true;

	@Override
	public VpnType getType() {
		return VpnType.PPTP;
	}

	public void setEncryptionEnabled(boolean enabled) {
		mEncryption = enabled;
	}
}
