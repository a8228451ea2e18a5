/*
 * Stand-in for the platform's VPN service, which no registry serves and which ran on the device:
 * it keeps the tunnel's state and answers by connectivity broadcasts. No tunnel is made.
 */
package android.net.vpn;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class VpnTunnelService extends Service {
	// The tunnel outlives the service objects bound to it, as the platform's did.
	private static String sProfileName;
	private static VpnState sState = VpnState.IDLE;

	private final IVpnService.Stub mBinder = new IVpnService.Stub() {
		public boolean connect(VpnProfile profile, String username,
				String password) {
			sProfileName = profile.getName();
			broadcast(VpnState.CONNECTING);
			broadcast(VpnState.CONNECTED);
			return true;
		}

		public void disconnect() {
			broadcast(VpnState.DISCONNECTING);
			broadcast(VpnState.IDLE);
		}

		public void checkStatus(VpnProfile profile) {
			VpnState s = profile.getName().equals(sProfileName) ? sState
					: VpnState.IDLE;
			sendBroadcast(connectivity(profile.getName(), s));
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	private void broadcast(VpnState state) {
		sState = state;
		sendBroadcast(connectivity(sProfileName, state));
	}

	private static Intent connectivity(String profileName, VpnState state) {
		Intent intent = new Intent(VpnManager.ACTION_VPN_CONNECTIVITY);
		intent.putExtra("profile_name", profileName);
		intent.putExtra("connection_state", state);
		intent.putExtra("err", 0);
		return intent;
	}
}
