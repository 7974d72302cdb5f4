/*
 * Receives a broadcast and passes its intent straight to PushHelper.CreateNotification, which
 * decides whether to show a notification.
 */
package com.jalbedor.unitygcmplugin;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN) public class LocalNotification extends BroadcastReceiver {
	

	@Override
	public void onReceive(Context context, Intent intent) {
		
		PushHelper.CreateNotification(context, intent);
	}

}
