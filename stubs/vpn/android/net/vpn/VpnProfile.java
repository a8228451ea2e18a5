/*
 * Stand-in for the platform's android.net.vpn API (Android 1.6 to 2.3), which no registry serves:
 * only what this app calls. No tunnel is made.
 */
package android.net.vpn;

public abstract class VpnProfile {
	private String mName;
	private String mId;
	private String mServerName;
	private VpnState mState = VpnState.IDLE;

	public abstract VpnType getType();

	public void setName(String name) {
		mName = name;
	}

	public String getName() {
		return mName;
	}

	public void setId(String id) {
		mId = id;
	}

	public void setServerName(String name) {
		mServerName = name;
	}

	public String getServerName() {
		return mServerName;
	}

	public void setState(VpnState state) {
		mState = state;
	}

	public VpnState getState() {
		return mState;
	}
}
