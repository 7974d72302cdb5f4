/*
 * Replacement for the GCM client library, which is served by no registry here (GCM itself can't be
 * reached): checks the phone and the manifest, asks GCM's service for a registration id, and keeps
 * the id that GCM's answer brings (stored by GCMBaseIntentService).
 */
package com.google.android.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;
import android.util.Log;

public final class GCMRegistrar {
	private static final String TAG = "GCMRegistrar";
	/** The package of GCM's service on the phone. */
	private static final String GSF_PACKAGE = "com.google.android.gsf";
	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	/** Throws when the phone has no GCM service. */
	public static void checkDevice(Context context) {
		try {
			context.getPackageManager().getPackageInfo(GSF_PACKAGE, 0);
		} catch (NameNotFoundException e) {
			throw new UnsupportedOperationException("Device does not have package " + GSF_PACKAGE);
		}
	}

	/**
	 * Throws when the app does not declare its C2D_MESSAGE permission, or has no receiver for GCM's
	 * answers that only GCM may send to.
	 */
	public static void checkManifest(Context context) {
		PackageManager pm = context.getPackageManager();
		String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
		try {
			pm.getPermissionInfo(permission, 0);
		} catch (NameNotFoundException e) {
			throw new IllegalStateException("Application does not define permission " + permission);
		}
		for (String action : new String[] { GCMBaseIntentService.ACTION_REGISTRATION, GCMBaseIntentService.ACTION_RECEIVE }) {
			boolean found = false;
			Intent intent = new Intent(action).setPackage(context.getPackageName());
			for (ResolveInfo info : pm.queryBroadcastReceivers(intent, 0))
				found |= "com.google.android.c2dm.permission.SEND".equals(info.activityInfo.permission);
			if (!found)
				throw new IllegalStateException("No receiver for " + action + " guarded by the SEND permission");
		}
	}

	/** Sends GCM's service the REGISTER request; its answer comes as a REGISTRATION broadcast. */
	public static void register(Context context, String... senderIds) {
		Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER").setPackage(GSF_PACKAGE);
		intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		intent.putExtra("sender", TextUtils.join(",", senderIds));
		Log.v(TAG, "Registering app " + context.getPackageName() + " of senders " + intent.getStringExtra("sender"));
		context.startService(intent);
	}

	/** The stored registration id, or "" when there is none. */
	public static String getRegistrationId(Context context) {
		// Unlike the library, which gives "" after an app update, this returns an id stored before
		// an update.
		return preferences(context).getString(PROPERTY_REG_ID, "");
	}

	static void setRegistrationId(Context context, String regId) {
		preferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
