/*
 * Keeps the user's login and server choices in the "evoprofile" SharedPreferences. The constructor
 * loads the stored values into fields, and the getters return those cached fields. Each setter
 * commits synchronously before it updates its field, so what is stored and what is held in memory
 * stay in step.
 */
package com.velbetra.ysvpn;

import android.content.Context;
import android.content.SharedPreferences;

public class Profile {
	private static String PROFILE_NAME = "evoprofile";
	private static String USER = "username";
	private static String PASSWORD = "password";
	private static String SAVEPWD = "savepassword";
	private static String SERVER = "server";
	private static String CONNEDSERVER = "conned_server";

	private String mUserName;
	private String mPassword;
	private boolean mSavepassword;
	private long mServerId;
	private long mConnedServer;
	private Context mContext;

	Profile(Context ctx) {
		mContext = ctx;
		load();
	}

	/**
	 * Missing keys default to empty strings, id 0 and false.
	 */
	public void load() {
		SharedPreferences p = mContext.getSharedPreferences(PROFILE_NAME,
				Context.MODE_PRIVATE);
		mUserName = p.getString(USER, "");
		mPassword = p.getString(PASSWORD, "");
		mServerId = p.getLong(SERVER, 0);
		mConnedServer = p.getLong(CONNEDSERVER, 0);
		mSavepassword = p.getBoolean(SAVEPWD, false);
	}

	public String getUserName() {
		return mUserName;
	}

	public void setUserName(String name) {
		SharedPreferences p = mContext.getSharedPreferences(PROFILE_NAME,
				Context.MODE_PRIVATE);
		p.edit().putString(USER, name).commit();
		mUserName = name;
	}

	public String getPassword() {
		return mPassword;
	}

	/**
	 * The password is written only while saving is on. Otherwise the stored key is removed, but
	 * the in-memory value is kept for the session.
	 */
	public void setPassword(String pwd) {
		SharedPreferences p = mContext.getSharedPreferences(PROFILE_NAME,
				Context.MODE_PRIVATE);
		if (mSavepassword) {
			p.edit().putString(PASSWORD, pwd).commit();
		} else {
			p.edit().remove(PASSWORD).commit();
		}
		mPassword = pwd;
	}

	public boolean IsSavepassword() {
		return mSavepassword;
	}

	/**
	 * Turning saving on writes the password already held in memory, and turning it off erases the
	 * stored copy. Either way the stored password ends up the same whether this runs before or
	 * after setPassword. The flag itself goes in a separate commit.
	 */
	public void setSavePassword(boolean save) {
		SharedPreferences p = mContext.getSharedPreferences(PROFILE_NAME,
				Context.MODE_PRIVATE);
		if (save) {
			p.edit().putString(PASSWORD, mPassword).commit();
		} else {
			p.edit().remove(PASSWORD).commit();
		}
		mSavepassword = save;
		p.edit().putBoolean(SAVEPWD, save).commit();
	}

	public long getServerId() {
		return mServerId;
	}

	public void setServerId(long serverId) {
		SharedPreferences p = mContext.getSharedPreferences(PROFILE_NAME,
				Context.MODE_PRIVATE);
		p.edit().putLong(SERVER, serverId).commit();
		mServerId = serverId;
	}

	public long getConnedServer() {
		return mConnedServer;
	}

	public void setConnedServer(long serverId) {
		SharedPreferences p = mContext.getSharedPreferences(PROFILE_NAME,
				Context.MODE_PRIVATE);
		p.edit().putLong(CONNEDSERVER, serverId).commit();
		mConnedServer = serverId;
	}
}
