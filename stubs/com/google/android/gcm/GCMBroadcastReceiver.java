/*
 * Replacement for the GCM client library (not served here): hands each GCM broadcast to the app's
 * GCM intent service.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		// Starts the service without the library's wake lock.
		context.startService(new Intent(intent).setClassName(context, getGCMIntentServiceClassName(context)));
	}

	protected String getGCMIntentServiceClassName(Context context) {
		return context.getPackageName() + ".GCMIntentService";
	}
}
