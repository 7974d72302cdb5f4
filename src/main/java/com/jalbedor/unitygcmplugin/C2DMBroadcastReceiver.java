package com.jalbedor.unitygcmplugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Registered by GCMPlugin while the game runs: hands Unity the registration id of a REGISTRATION
 * answer and the text of a RECEIVE message.
 */
public class C2DMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.v("c2dm", "onReceive " + action);
		if ("com.google.android.c2dm.intent.REGISTRATION".equals(action)) {
			String regId = intent.getStringExtra("registration_id");
			// An answer without registration_id sends nothing to Unity.
			if (regId != null)
				GCMPlugin.SendUnityMessage(regId);
		} else if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
			// The msg extra goes as it is, null included when absent.
			GCMPlugin.SendUnityMessage(intent.getStringExtra("msg"));
		}
	}
}
