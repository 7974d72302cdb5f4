/*
 * Static entry points for Unity code to set up GCM push and pass messages back to a Unity script.
 * registerDeviceWithGCM registers the shared receiver on the current Unity activity, runs the
 * library's device and manifest checks, then asks GCM for a registration unless an id is already
 * cached. getGcmRegID refreshes that cache from the registrar. SendUnityMessage delivers a string
 * to the game object and method named in returnObject and returnMethod.
 */
package com.jalbedor.unitygcmplugin;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.unity3d.player.UnityPlayer;

public class GCMPlugin {
	
	/**
	 * Cached registration id; registerDeviceWithGCM treats the empty string as "not registered
	 * yet".
	 */
	public static String gcmRegId = "";
    /**
     * Target game object and method for SendUnityMessage; they are public so they can be changed
     * before messages arrive.
     */
    public static String returnObject = "PushManager";
    public static String returnMethod = "GCMReceiver";
    
    //This broadcast receiver is where the incoming messages get called
    private static C2DMBroadcastReceiver onNotice;
    static{
    	// A single instance is kept so that a later registerDeviceWithGCM call can unregister the
    	// same object it registered.
    	onNotice = new C2DMBroadcastReceiver();
    }
    
    public static String getGcmRegID() {
    	// Reads the id from the registrar each time and overwrites the cache, so the cache only
    	// becomes non-empty after a call here.
    	gcmRegId = GCMRegistrar.getRegistrationId(UnityPlayer.currentActivity.getApplicationContext());
		Log.v("gcm", "GcmRegID" + gcmRegId);
		return gcmRegId;
    }
    
    
    
    public static void registerDeviceWithGCM(String senderid)
    {
        Activity act = UnityPlayer.currentActivity;
        Context context = act.getApplicationContext();
		
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.google.android.c2dm.intent.RECEIVE");
        filter.addAction("com.google.android.c2dm.intent.REGISTRATION");
        // Only senders holding the C2DM SEND permission can deliver to this receiver. A second call
        // drops the earlier registration first, so each message is handed on once.
        try {
            act.unregisterReceiver(onNotice);
        } catch (IllegalArgumentException notRegistered) {
        }
        act.registerReceiver(onNotice, filter, "com.google.android.c2dm.permission.SEND", null);
		
        // These checks run after the receiver is registered, so if one throws, the receiver stays
        // in place and no registration is requested.
        GCMRegistrar.checkDevice(context);
        GCMRegistrar.checkManifest(context);
		
        // Only the cached field is checked, so a new registration is requested unless gcmRegId was
        // already filled, for example by an earlier getGcmRegID.
        if (gcmRegId.equals("")) {
            Log.v("c2dm", "Trying to register now");
            GCMRegistrar.register(context, senderid);
        } else {
            Log.v("c2dm", "Already registered-" + gcmRegId);
        }
    }
    
    public static void SendUnityMessage(String returnMessage)
    {
        Log.v("c2dm", "SendUnityMessage -" + returnMessage);
        UnityPlayer.UnitySendMessage(returnObject, returnMethod, returnMessage);
    }

    
}
