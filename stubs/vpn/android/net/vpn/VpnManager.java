/*
 * Stand-in for the platform's android.net.vpn API (Android 1.6 to 2.3), which no registry serves:
 * only what this app calls. No tunnel is made.
 */
package android.net.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;

public class VpnManager {
	/** Sent with the extras "profile_name", "connection_state" (a VpnState) and "err". */
	public static final String ACTION_VPN_CONNECTIVITY = "android.net.vpn.CONNECTIVITY";

	private Context mContext;

	public VpnManager(Context c) {
		mContext = c;
	}

	public VpnProfile createVpnProfile(VpnType type) {
		return type == VpnType.PPTP ? new PptpProfile() : new L2tpProfile();
	}

	public void startVpnService() {
		mContext.startService(serviceIntent());
	}

	public boolean bindVpnService(ServiceConnection c) {
		return mContext.bindService(serviceIntent(), c, Context.BIND_AUTO_CREATE);
	}

	public void registerConnectivityReceiver(BroadcastReceiver r) {
		mContext.registerReceiver(r, new IntentFilter(ACTION_VPN_CONNECTIVITY));
	}

	public void unregisterConnectivityReceiver(BroadcastReceiver r) {
		mContext.unregisterReceiver(r);
	}

	private Intent serviceIntent() {
		// Targets this app's own service, unlike the platform, which reached the device's system
		// VPN service.
		return new Intent(mContext, VpnTunnelService.class);
	}
}
