/*
 * Wraps the platform VpnManager to drive a single VPN profile. Create builds a PPTP profile and
 * registers a connectivity receiver, and setServer swaps between PPTP and L2TP profiles and sets
 * the address. connect, disconnect and the status checks each bind to the VPN service for one
 * remote call and unbind in a finally block. Every state change, whether it comes from the
 * platform receiver or from a failed call, goes through changeState. changeState stores the state
 * on mProfile and rebroadcasts it as an app intent carrying a VpnError, which callers pick up
 * through registerStateReceiver.
 */
package com.velbetra.ysvpn;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.vpn.IVpnService;
import android.net.vpn.L2tpProfile;
import android.net.vpn.PptpProfile;
import android.net.vpn.VpnManager;
import android.net.vpn.VpnProfile;
import android.net.vpn.VpnState;
import android.net.vpn.VpnType;
import android.os.ConditionVariable;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

public class VpnActor {

	private static final String TAG = "VpnActor";

	public static final String VPN_ID = "velbetra.ysvpn";
	public static final String VPN_NAME = "YsVPN";

	public static final String BROADCAST_VPN_STATE = "vpn_state";
	public static final String BROADCAST_ERROR_CODE = "vpn_err";
	private static final String ACTION_VPN_STATE = "ysvpn.state";

	/**
	 * setServer replaces this object whenever the tunnel type changes, so a profile obtained
	 * earlier from getProfile no longer receives state updates.
	 */
	private VpnProfile mProfile;
	private VpnManager mVpnManager;
	private Context mContext;
	/**
	 * Registered in Create and unregistered in Terminate, so the two calls must come in pairs.
	 */
	private ConnectivityReceiver mConnectivityReceiver;

	/**
	 * These codes reach broadcastState and are translated by VpnError.getError; changeState treats
	 * NO_ERROR as a plain idle and any other value as an error.
	 */
	public static final int NO_ERROR = 0;
	public static final int ERROR_AUTH = 51;
	public static final int ERROR_CONNECTION_FAILED = 101;
	public static final int ERROR_UNKNOWN_SERVER = 102;
	public static final int ERROR_CHALLENGE = 5;
	public static final int ERROR_REMOTE_HUNG_UP = 7;
	public static final int ERROR_REMOTE_PPP_HUNG_UP = 48;
	public static final int ERROR_PPP_NEGOTIATION_FAILED = 42;
	public static final int ERROR_CONNECTION_LOST = 103;
	public static final int ERROR_LARGEST = 200;

	public VpnActor(Context c) {
		Create(c);
	}

	/**
	 * Leaves every field null, so Create must be called before any other method.
	 */
	public VpnActor() {

	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

	/**
	 * Sets up the manager and a fresh IDLE PPTP profile, then registers the receiver that feeds
	 * platform state broadcasts into changeState.
	 */
	public void Create(Context c) {
		mContext = c;

		mVpnManager = new VpnManager(c);
		createPptpProfile();

		mConnectivityReceiver = new ConnectivityReceiver();
		mVpnManager.registerConnectivityReceiver(mConnectivityReceiver);
	}

	private void createPptpProfile() {
		PptpProfile profile = (PptpProfile) mVpnManager
				.createVpnProfile(VpnType.PPTP);
		profile.setName(VPN_NAME);
		profile.setId(VPN_ID);
		profile.setEncryptionEnabled(false);
		profile.setState(VpnState.IDLE);
		mProfile = profile;
	}

	/**
	 * Both profile builders use the same VPN_NAME and VPN_ID, so ConnectivityReceiver recognises
	 * either type by name alone.
	 */
	private void createL2tpProfile() {
		L2tpProfile profile = (L2tpProfile) mVpnManager
				.createVpnProfile(VpnType.L2TP);
		profile.setName(VPN_NAME);
		profile.setId(VPN_ID);
		profile.setSecretEnabled(false);
		profile.setState(VpnState.IDLE);
		mProfile = profile;
	}

	public void Terminate() {
 		mVpnManager.unregisterConnectivityReceiver(mConnectivityReceiver);
	}

	/**
	 * 根据服务器支持的协议类型来判断隧道类型
	 * 
	 * @param server 选择的server
	 */
	public void setServer(VpnServer server) {
		// Any server without PPTP support gets L2TP, including one whose type mask is zero. A
		// profile is rebuilt only when the type differs, so an unchanged profile keeps its state;
		// a rebuilt one starts IDLE and nothing is broadcast.
		if (server.isSupportType(ServerType.PPTP)) {

			if (mProfile.getType() != VpnType.PPTP) {
				createPptpProfile();
			}
		} else {
			if (mProfile.getType() != VpnType.L2TP) {
				createL2tpProfile();
			}
		}
		setServerName(server.getAddress());
	}

	/**
	 * 设置服务器IP地址
	 */
	public void setServerName(String name) {
		mProfile.setServerName(name);
	}

	/**
	 * 获取配置信息
	 */
	public VpnProfile getProfile() {
		return mProfile;
	}

	protected Context getContext() {
		return mContext;
	}

	/**
	 * 获取配置选项状态
	 */
	public VpnState getState() {
		return mProfile.getState();
	}

	/**
	 * 连接到VPN
	 */
	public void connect(final String username, final String password) {
		Log.v(TAG, "connect: vpn type=" + mProfile.getType().getDisplayName());
		// The connect call itself runs later in onServiceConnected, once the binding is delivered.
		mVpnManager.startVpnService();
		ServiceConnection c = new ServiceConnection() {
			public void onServiceConnected(ComponentName className,
					IBinder service) {
				try {
					// A false result and any throwable both end as IDLE with
					// ERROR_CONNECTION_FAILED. On success nothing is broadcast here, because
					// CONNECTING and CONNECTED reach changeState only through
					// ConnectivityReceiver.
					boolean success = IVpnService.Stub.asInterface(service)
							.connect(mProfile, username, password);
					if (!success) {
						changeState(VpnState.IDLE, ERROR_CONNECTION_FAILED);
						Log.d(TAG, "connect() failed!");
					} else {
						Log.d(TAG, "connect() succeeded!");
					}
				} catch (Throwable e) {
					Log.e(TAG, "connect()", e);
					changeState(VpnState.IDLE, ERROR_CONNECTION_FAILED);
				} finally {
					// Unbinding in finally releases the binding whichever branch ran.
					mContext.unbindService(this);
				}
			}

			// If the service goes away while bound, no state is assumed; a background status check
			// asks again instead.
			public void onServiceDisconnected(ComponentName className) {
				checkStatusInBackground();
			}
		};
		// A failed bind is reported at once, since no callback will ever run.
		if (!bindService(c)) {
			changeState(VpnState.IDLE, ERROR_CONNECTION_FAILED);
		}
	}

	/**
	 * 断开连接
	 */
	public void disconnect() {
		ServiceConnection c = new ServiceConnection() {
			public void onServiceConnected(ComponentName className,
					IBinder service) {
				try {
					// No state is set here; the states that follow arrive through the receiver.
					// Only a remote failure prompts a background status check, so listeners still
					// get a fresh state.
					IVpnService.Stub.asInterface(service).disconnect();
				} catch (RemoteException e) {
					Log.e(TAG, "disconnect()", e);
					checkStatusInBackground();
				} finally {
					mContext.unbindService(this);
				}
			}

			public void onServiceDisconnected(ComponentName className) {
				checkStatusInBackground();
			}
		};
		if (!bindService(c))
			checkStatusInBackground();
	}

	/**
	 * 检查VPN连接状态
	 */
	public void checkStatus() {
		// Blocks the caller for up to 1000 ms. The condition opens as soon as a callback starts,
		// before the remote call, so the timeout covers only the binding.
		final ConditionVariable cv = new ConditionVariable();
		cv.close();

		ServiceConnection c = new ServiceConnection() {
			public synchronized void onServiceConnected(ComponentName className,
					IBinder service) {
				cv.open();
				try {
					// Nothing is returned to use here; only a remote failure changes state
					// directly.
					IVpnService.Stub.asInterface(service)
							.checkStatus(mProfile);
				} catch (RemoteException e) {
					Log.e(TAG, "checkStatus()", e);
					changeState(VpnState.IDLE);
				} finally {
					mContext.unbindService(this);
				}
			}

			public void onServiceDisconnected(ComponentName className) {
				cv.open();
				changeState(VpnState.IDLE);
				mContext.unbindService(this);
			}
		};
		if (bindService(c)) {
			// If no callback has started within 1000 ms, the profile is forced to IDLE and
			// broadcast, even if the binding completes later.
			if (!cv.block(1000)) {
				changeState(VpnState.IDLE);
				Log.d(TAG, "checkStatus may failed..");
			}
		}
	}

	/**
	 * 在线程中检查VPN连接状态
	 * 
	 * 防止检测VPN状态的时候堵塞调用线程
	 */
	public void checkStatusInBackground() {
		// Same steps as checkStatus, but on a new thread with a 5000 ms wait, so the caller never
		// blocks; each call starts its own thread.
		new Thread(new Runnable() {
			public void run() {
				final ConditionVariable cv = new ConditionVariable();
				cv.close();

				ServiceConnection c = new ServiceConnection() {
					public synchronized void onServiceConnected(
							ComponentName className, IBinder service) {
						cv.open();
						try {
							IVpnService.Stub.asInterface(service).checkStatus(
									mProfile);
						} catch (RemoteException e) {
							Log.e(TAG, "checkStatus()", e);
							changeState(VpnState.IDLE);
						} finally {
							mContext.unbindService(this);
						}
					}

					public void onServiceDisconnected(ComponentName className) {
						cv.open();
						changeState(VpnState.IDLE);
						mContext.unbindService(this);
					}
				};
				if (bindService(c)) {
					if (!cv.block(5000)) {
						changeState(VpnState.IDLE);
						Log.d(TAG, "checkStatus may failed..");
					}
				}

			}
		}).start();
	}

	/**
	 * 通过BroadCast发送连接状态
	 * 
	 * @param s
	 *            当前VPN连接状态
	 */
	public void broadcastState(VpnState s) {
		broadcastState(s, NO_ERROR);
	}

	/**
	 * The extras hold the VpnState and the translated VpnError object, not the raw code. For
	 * example, error 101 becomes CONNECTION_FAILED.
	 */
	public void broadcastState(VpnState s, int error) {
		Intent intent = new Intent(ACTION_VPN_STATE);
		intent.putExtra(BROADCAST_VPN_STATE, s);
		intent.putExtra(BROADCAST_ERROR_CODE, getErrorType(error));
		mContext.sendBroadcast(intent);
	}

	/**
	 * ACTION_VPN_STATE is private, so this method is the way to listen for these broadcasts.
	 */
	public void registerStateReceiver(BroadcastReceiver r) {
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_VPN_STATE);
		mContext.registerReceiver(r, filter);
	}

	public void unregisterStateReceiver(BroadcastReceiver r) {
		mContext.unregisterReceiver(r);
	}

	/**
	 * The meaning of a code depends on the platform API level, as VpnError.getError decides.
	 */
	public VpnError getErrorType(int code) {
		return VpnError.getError(code);
	}

	private void onConnect() {
		mProfile.setState(VpnState.CONNECTING);
		broadcastState(VpnState.CONNECTING);
		Log.d(TAG, "vpn connecting!");
	}

	private void onConnected() {
		mProfile.setState(VpnState.CONNECTED);
		broadcastState(VpnState.CONNECTED);
		Log.d(TAG, "vpn connected!");
	}

	private void onDisconnect() {
		mProfile.setState(VpnState.DISCONNECTING);
		broadcastState(VpnState.DISCONNECTING);
		Log.d(TAG, "vpn disconnecting!");
	}

	private void onIdle() {
		mProfile.setState(VpnState.IDLE);
		broadcastState(VpnState.IDLE);
		Log.d(TAG, "vpn idle!");
	}

	/**
	 * An error still leaves the profile IDLE; only the attached code tells listeners it was a
	 * failure.
	 */
	private void onError(int code) {
		mProfile.setState(VpnState.IDLE);
		broadcastState(VpnState.IDLE, code);
		Log.d(TAG, String.format("vpn connection error:%d", code));
	}

	private void changeState(VpnState state) {
		changeState(state, NO_ERROR);
	}

	/**
	 * For example, the receiver passes IDLE with err 51, which calls onError(51): the profile
	 * becomes IDLE and the broadcast carries AUTH_ERROR outside API level 4. CANCELLED takes the
	 * same path as IDLE, and any state not listed leaves the profile untouched.
	 */
	private void changeState(VpnState state, int code) {
		switch (state) {
		case CONNECTED:
			onConnected();
			break;
		case CONNECTING:
			onConnect();
			break;
		case CANCELLED:
			Log.d(TAG, "vpn canceld!");
			// fall through: a cancelled connection is treated as idle
		case IDLE:
			if (code == NO_ERROR) {
				onIdle();
			} else {
				onError(code);
			}
			break;
		case DISCONNECTING:
			onDisconnect();
			break;
		default:
			break;
		}
	}

	/**
	 * 删除状态栏提醒
	 */
	public void disableNotification() {
		NotificationManager n = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		n.cancel(1);
	}

	private boolean bindService(ServiceConnection c) {
		return mVpnManager.bindVpnService(c);
	}

	private class ConnectivityReceiver extends BroadcastReceiver {
		/**
		 * 
		 * {@inheritDoc }
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts for other profiles, or ones with no profile name, are dropped before any
			// state is read.
			String profileName = intent.getStringExtra("profile_name");
			if (profileName == null)
				return;
			if (!profileName.equals(VPN_NAME)) {
				Log.v(TAG, "not Ysvpn");
				return;
			}
			VpnState s = (VpnState) intent
					.getSerializableExtra("connection_state");
			// A missing err defaults to NO_ERROR, so an IDLE without it counts as a plain idle.
			int e = intent.getIntExtra("err", NO_ERROR);

			if (s == null) {
				Log.e(TAG, "Ysvpn: null connectivity state received");
				return;
			}
			changeState(s, e);
		}
	}

}
