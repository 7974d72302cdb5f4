package com.abc.abc;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.igexin.sdk.PushManager;

/**
 * Opened by a tap on a push notification: reports the click to the push service and opens the
 * message's url.
 */
public class ClickReceiver extends Activity {
	/** Feedback action id of a click; 90002 is sent when the notification is shown. */
	private static final int ACTION_CLICK = 90001;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		PushManager.getInstance().sendFeedbackMessage(this, intent.getStringExtra("getTaskid"),
				intent.getStringExtra("getMessageid"), ACTION_CLICK);
		String url = intent.getStringExtra("url");
		// With no url, only the click feedback above is sent.
		if (!TextUtils.isEmpty(url)) {
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
		}
		// Finishes whether or not a url was opened, so this screen never stays on the back stack.
		finish();
	}
}
