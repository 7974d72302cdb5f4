package com.abc.abc.util;

import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;

public class Util {
	/** Whether the app of that package is installed. */
	public static boolean checkApkExist(Context context, String packageName) {
		try {
			// An uninstalled package throws NameNotFoundException, which becomes false.
			context.getPackageManager().getApplicationInfo(packageName, 0);
			return true;
		} catch (NameNotFoundException e) {
			return false;
		}
	}
}
