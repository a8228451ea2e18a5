/*
 * Stand-in for the platform's VPN service, which no registry serves and which ran on the device:
 * it keeps the tunnel's state and answers by connectivity broadcasts. No tunnel is made.
 */
package android.net.vpn;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

public class VpnTunnelService extends Service {
	// Time the tunnel takes to come up.
	private static final long CONNECT_DELAY_MS = 1000;

	// The tunnel outlives the service objects bound to it, as the platform's did.
	private static final Handler sHandler = new Handler(Looper.getMainLooper());
	private static String sProfileName;
	private static VpnState sState = VpnState.IDLE;

	private final IVpnService.Stub mBinder = new IVpnService.Stub() {
		// Username and password are ignored and the call always succeeds, unlike the platform
		// service, which authenticated with them.
		public boolean connect(VpnProfile profile, String username,
				String password) {
			final Context app = getApplicationContext();
			sProfileName = profile.getName();
			broadcast(app, VpnState.CONNECTING);
			sHandler.postDelayed(new Runnable() {
				public void run() {
					broadcast(app, VpnState.CONNECTED);
				}
			}, CONNECT_DELAY_MS);
			return true;
		}

		public void disconnect() {
			sHandler.removeCallbacksAndMessages(null);
			broadcast(getApplicationContext(), VpnState.DISCONNECTING);
			broadcast(getApplicationContext(), VpnState.IDLE);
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

	private static void broadcast(Context c, VpnState state) {
		sState = state;
		c.sendBroadcast(connectivity(sProfileName, state));
	}

	private static Intent connectivity(String profileName, VpnState state) {
		Intent intent = new Intent(VpnManager.ACTION_VPN_CONNECTIVITY);
		intent.putExtra("profile_name", profileName);
		intent.putExtra("connection_state", state);
		// Always 0, unlike the platform, which reported failed connects here.
		intent.putExtra("err", 0);
		return intent;
	}
}
