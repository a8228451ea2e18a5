package com.velbetra.ysvpn;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.vpn.VpnProfile;

public class EvoJsObject {
	private EvoApp mEvoApp;

	public static String getName() {
		return "YsVPN";
	}

	public EvoJsObject(EvoApp app) {
		mEvoApp = app;
	}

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
		Profile profile = mEvoApp.getProfile();
		return profile.getUserName();
	}

	public String getServerAddress() {
		VpnProfile vpnProfile = mEvoApp.getVpnActor().getProfile();
		return vpnProfile.getServerName();
	}
}
