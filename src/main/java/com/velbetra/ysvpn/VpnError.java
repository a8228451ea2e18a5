/*
 * Maps numeric error codes to a VpnError and its string resource for display. getError picks the
 * table by platform API level. At level 4, getErrorSDK4 translates codes 0 to 6 plus
 * VpnActor.ERROR_CONNECTION_FAILED; otherwise getErrorSDK8 matches each constant's own code. Codes
 * that match nothing give UNKNOWN_ERROR.
 */
package com.velbetra.ysvpn;

import android.os.Build;

public enum VpnError {
	NO_ERROR(0, R.string.error_no_error), AUTH_ERROR(51, R.string.error_auth), CONNECTION_FAILED(
			101, R.string.error_connection_failed), UNKNOWN_SERVER(102,
			R.string.error_unknown_server), CHALLENGE_ERROR(5,
			R.string.error_challenge), REMOTE_HUNG_UP(7,
			R.string.error_remote_hung_up), REMOTE_PPP_HUNG_UP(48,
			R.string.error_remote_ppp_hung_up), PPP_NEGOTIATION_FAILED(42,
			R.string.error_negotiation_failed), CONNECTION_LOST(103,
			R.string.error_onnection_lost), UNKNOWN_ERROR(-1,
			R.string.error_unknown);

	private int mCode;
	private int mDescriptionId;

	private VpnError(int code, int descriptionId) {
		mCode = code;
		mDescriptionId = descriptionId;
	}

	public int getCode() {
		return mCode;
	}

	public int getDescriptionId() {
		return mDescriptionId;
	}

	public static VpnError getError(int code) {
		return Build.VERSION.SDK_INT == 4 ? getErrorSDK4(code)
				: getErrorSDK8(code);
	}

	/**
	 * Linear scan over the constants. For example, 48 gives REMOTE_PPP_HUNG_UP, while 6 matches
	 * nothing and gives UNKNOWN_ERROR.
	 */
	public static VpnError getErrorSDK8(int code) {
		for (VpnError e : VpnError.values()) {
			if (e.getCode() == code) {
				return e;
			}
		}
		// Unknown
		return UNKNOWN_ERROR;
	}
	
	/**
	 * The same number can mean something else here: 5 gives REMOTE_HUNG_UP, while getErrorSDK8
	 * maps 5 to CHALLENGE_ERROR.
	 */
	public static VpnError getErrorSDK4(int code) {
		VpnError e;
		switch (code) {
		case 0:
			e = NO_ERROR;
			break;
		case 1:
			e = AUTH_ERROR;
			break;
		case 2:
			e = CONNECTION_FAILED;
			break;
		case 3:
			e = UNKNOWN_SERVER;
			break;
		case 4:
			e = CHALLENGE_ERROR;
			break;
		case 5:
			e = REMOTE_HUNG_UP;
			break;
		case 6:
			e = CONNECTION_LOST;
			break;
		case VpnActor.ERROR_CONNECTION_FAILED:
			e = CONNECTION_FAILED;
			break;
		default:
			e = UNKNOWN_ERROR;
			break;
		}
		return e;
	}
}
