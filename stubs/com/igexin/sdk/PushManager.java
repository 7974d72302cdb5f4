/*
 * Stand-in for the push SDK's PushManager: its service can't be reached here, so each call is only
 * logged under the tag "PushManager". Messages reach the app as broadcasts to PushDemoReceiver.
 */
package com.igexin.sdk;

import android.content.Context;
import android.util.Log;

public class PushManager {
	private static final String TAG = "PushManager";
	private static final PushManager sInstance = new PushManager();

	public static PushManager getInstance() {
		return sInstance;
	}

	public void initialize(Context context) {
		Log.i(TAG, "initialize " + context.getPackageName());
	}

	public boolean sendFeedbackMessage(Context context, String taskid, String messageid, int actionid) {
		Log.i(TAG, "feedback " + taskid + " " + messageid + " " + actionid);
		return true;
	}
}
