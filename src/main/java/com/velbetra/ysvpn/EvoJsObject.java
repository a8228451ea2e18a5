/*
 * Returns app details: a fixed name, "YsVPN " plus the installed versionName, the stored user
 * name, and the server name from the VpnActor's profile.
 */
package com.velbetra.ysvpn;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class EvoJsObject {
	private EvoApp mEvoApp;

	public static String getName() {
		return "YsVPN";
	}

	public EvoJsObject(EvoApp app) {
		mEvoApp = app;
	}

	/**
	 * If the package lookup fails, only "YsVPN " with its trailing space is returned.
	 */
	public String getVersionName() {
		String version = "YsVPN ";
		String pkgName = EvoApp.class.getPackage().getName();
		try {
			PackageInfo pkgInfo = mEvoApp.getApplicationContext()
					.getPackageManager().getPackageInfo(pkgName, 0);
			version += pkgInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return version;
	}

	public String getUserName() {
		return mEvoApp.getProfile().getUserName();
	}

	public String getServerAddress() {
		return mEvoApp.getVpnActor().getProfile().getServerName();
	}
}
