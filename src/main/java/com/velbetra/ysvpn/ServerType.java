/*
 * Lists the VPN protocols, each with a display name and a distinct bit value (1, 2, 4, 8; UNKNOWN
 * is 0), so types can be ORed into a mask.
 */
package com.velbetra.ysvpn;

public enum ServerType {
	UNKNOWN("UNKNOWN", 0), PPTP("PPTP", 1), L2TP("L2TP", 1 << 1), L2TP_IPSEC_PSK(
			"L2TP/IPSec PSK", 1 << 2), L2TP_IPSEC("L2TP/IPSec CRT", 1 << 3);

	private String mName;
	private int mValue;

	private ServerType(String name, int val) {
		mName = name;
		mValue = val;
	}

	public String getName() {
		return mName;
	}

	public int getValue() {
		return mValue;
	}

	/**
	 * Exact, case-sensitive match on the display name; a null name throws NullPointerException.
	 */
	public static ServerType getType(String name) {
		for (ServerType t : ServerType.values()) {
			if (name.equals(t.getName())) {
				return t;
			}
		}
		return ServerType.UNKNOWN;
	}

	/**
	 * Matches single flags only, so a combined mask such as 3 returns UNKNOWN.
	 */
	public static ServerType getType(int val) {
		for (ServerType t : ServerType.values()) {
			if (val == t.getValue()) {
				return t;
			}
		}
		return ServerType.UNKNOWN;
	}
}
