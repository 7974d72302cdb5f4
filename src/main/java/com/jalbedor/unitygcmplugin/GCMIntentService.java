/*
 * Receives the GCM service callbacks. Registration, unregistration and errors are only logged
 * under the tag gcm. Each message is passed on unchanged to PushHelper.CreateNotification, which
 * turns it into a notification.
 */
package com.jalbedor.unitygcmplugin;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

/**
 * Shows each GCM message as a notification, through the same path as local notifications.
 */
public class GCMIntentService extends GCMBaseIntentService {

	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.v("gcm", "onRegistered " + registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.v("gcm", "onUnregistered " + registrationId);
	}

	@Override
	protected void onError(Context context, String errorId) {
		Log.v("gcm", "onError " + errorId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		// The whole intent is passed on, so its extras are read by the helper, not here.
		PushHelper.CreateNotification(context, intent);
	}
}
