/*
 * Stand-in for the platform's android.net.vpn API (Android 1.6 to 2.3), which no registry serves:
 * only what this app calls. The service is in-process, so its binder is the interface itself.
 */
package android.net.vpn;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

public interface IVpnService {
	/** @return whether the request was taken; the states follow as connectivity broadcasts */
	boolean connect(VpnProfile profile, String username, String password)
			throws RemoteException;

	void disconnect() throws RemoteException;

	/** Broadcasts the profile's present state. */
	void checkStatus(VpnProfile profile) throws RemoteException;

	public static abstract class Stub extends Binder implements IVpnService {
		/**
		 * Only casts the binder; AIDL's generated asInterface wraps a remote binder in a proxy
		 * instead.
		 */
		public static IVpnService asInterface(IBinder binder) {
			return (IVpnService) binder;
		}
	}
}
