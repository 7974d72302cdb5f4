package com.abc.abc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives each message of the push service: the extras taskid, messageid and payload, a JSON object
 * with title, content, url and subType. Every listener in ListenerManager is told of it.
 */
public class PushDemoReceiver extends BroadcastReceiver {

	public interface NotificationListener {
		void onNotificationReceive(String title, String content, String url, String subType, PushModel push);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		PushModel push = new PushModel(intent.getStringExtra("taskid"), intent.getStringExtra("messageid"));
		try {
			// A malformed payload throws, and the message is only logged, reaching no listener.
			JSONObject payload = new JSONObject(intent.getStringExtra("payload"));
			for (NotificationListener listener : ListenerManager.notificationListener) {
				// optString gives an empty string for an absent key, so listeners never get null
				// fields.
				listener.onNotificationReceive(payload.optString("title"), payload.optString("content"),
						payload.optString("url"), payload.optString("subType"), push);
			}
		} catch (JSONException e) {
			Log.e("PushDemoReceiver", "bad payload", e);
		}
	}
}
