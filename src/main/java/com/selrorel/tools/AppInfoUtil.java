/*
 * Checks whether a package is installed by asking the application's package manager for its info.
 */
package com.selrorel.tools;

import android.content.pm.PackageManager;

import com.selrorel.MShareApplication;

public class AppInfoUtil {

	public static boolean isAppInstall(String pkgName) {
		boolean flag = false;
		try {
			PackageManager pm = MShareApplication.getInstance().getPackageManager();
			// A missing package throws NameNotFoundException, which skips setting flag, so false
			// is returned.
			pm.getPackageInfo(pkgName, 0);
			flag = true;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return flag;
	}
}
