/*
 * Stand-in for the platform's android.net.vpn API (Android 1.6 to 2.3), which no registry serves:
 * only what this app calls. No tunnel is made.
 */
package android.net.vpn;

public enum VpnType {
	PPTP("PPTP"), L2TP("L2TP");

	private String mDisplayName;

	private VpnType(String displayName) {
		mDisplayName = displayName;
	}

	public String getDisplayName() {
		return mDisplayName;
	}
}
