/*
 * Holds one server's listing data and a bitmask of the tunnel types it supports. addSupportType
 * ORs in the bit that ServerType gives for a type name, and isSupportType tests for it.
 * VpnActor.setServer relies on that test to choose between PPTP and L2TP. New servers start
 * disabled with no types.
 */
package com.velbetra.ysvpn;

public class VpnServer {
	private String mName;
	private long mId;
	private String mDescription;
	private String mGroup;
	private String mAddress;
	private int mTypes;
	private boolean mIsEnabled;
	private boolean mIsVip;

	public VpnServer() {
		mName = "";
		mId = 0;
		mDescription = "";
		mGroup = "";
		mAddress = "";
		mTypes = 0;
		mIsEnabled = false;
		mIsVip = false;
	}

	/**
	 * This constructor does not set the description, so it stays null, unlike the empty string the
	 * no-argument constructor sets.
	 */
	public VpnServer(String name, long id, String group, String address, boolean isVip) {
		setName(name);
		setId(id);
		setGroup(group);
		setAddress(address);
		setVip(isVip);
		mTypes = 0;
		mIsEnabled = false;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getName() {
		return mName;
	}

	public void setId(long id) {
		mId = id;
	}

	public long getId() {
		return mId;
	}

	public void setDescription(String description) {
		mDescription = description;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setGroup(String group) {
		mGroup = group;
	}

	public String getGroup() {
		return mGroup;
	}

	public void setAddress(String address) {
		mAddress = address;
	}

	public String getAddress() {
		return mAddress;
	}

	/**
	 * Adding the same type twice leaves the mask unchanged, because OR-ing a bit that is already
	 * set has no effect.
	 */
	void addSupportType(String type) {
		ServerType t = ServerType.getType(type);
		mTypes |= t.getValue();
	}

	/**
	 * True if the masks share any bit, so a server with mTypes 0 supports nothing.
	 */
	boolean isSupportType(ServerType type) {
		return (mTypes & type.getValue()) != 0;
	}

	boolean isSupportType(String type) {
		ServerType t = ServerType.getType(type);
		return (mTypes & t.getValue()) != 0;
	}

	public boolean isEnabled() {
		return mIsEnabled;
	}

	void setEnabled(boolean isEnabled) {
		mIsEnabled = isEnabled;
	}

	public boolean isVip() {
		return mIsVip;
	}

	void setVip(boolean isVip) {
		mIsVip = isVip;
	}
}
