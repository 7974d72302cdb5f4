/*
 * Points the GCM library's broadcast receiver at the plugin's GCMIntentService class, named by its
 * full class name.
 */
package com.jalbedor.unitygcmplugin;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class GCMMyBoadcastReceiver extends GCMBroadcastReceiver {

	@Override
	protected String getGCMIntentServiceClassName(Context context) {
	    return "com.jalbedor.unitygcmplugin.GCMIntentService"; 
	}

}
