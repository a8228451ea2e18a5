/*
 * Stand-in for the platform's android.net.vpn API (Android 1.6 to 2.3), which no registry serves:
 * only what this app calls. No tunnel is made.
 */
package android.net.vpn;

public class L2tpProfile extends VpnProfile {
	private boolean mSecret;

	@Override
	public VpnType getType() {
		return VpnType.L2TP;
	}

	public void setSecretEnabled(boolean enabled) {
		mSecret = enabled;
	}
}
