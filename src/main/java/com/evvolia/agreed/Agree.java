/*
 * Shows the personal-information and terms-of-use consent dialogs only when the network country
 * code is "kr". Each acceptance is reported to the Unity object AgreedObject. In every other
 * country both consents are reported as accepted at once, with no dialog.
 */
package com.evvolia.agreed;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class Agree {
	void callAgree() {
		Log.i("tag", "agree open");
		final Activity activity = UnityPlayer.currentActivity;
        // Only an exact "kr" opens the dialogs; any other code, including one read while the
        // device has no network, takes the else branch.
        if(getContry().equals("kr")) {
    		// Dialogs must be built on the UI thread, so both opens are posted there together and
    		// appear one after the other without waiting for each other.
    		activity.runOnUiThread(new Runnable() {
    			public void run(){
    				Activity activity = UnityPlayer.currentActivity;
    				AgreedPersonInfo.openAgreedDialog(activity, new AgreedPersonInfo.AgreedCallback() {
    					public void callbackAgreed(boolean agreed) {
    						// A refusal sends no message to Unity; only acceptance, or an
    						// acceptance already stored on disk, triggers the send.
    						if(agreed)
    							UnityPlayer.UnitySendMessage("AgreedObject", "agreedPersonSuccess", "true");						
    					}
    				});
    				AgreedUseInfo.openAgreedDialog(activity, new AgreedUseInfo.AgreedCallback() {
    					public void callbackAgreed(boolean agreed) {
    						if(agreed)
    							UnityPlayer.UnitySendMessage("AgreedObject", "agreedUseSuccess", "true");					
    					}
    				});
    			}
    		});
        }
        else
		{
			UnityPlayer.UnitySendMessage("AgreedObject", "agreedPersonSuccess", "true");
			UnityPlayer.UnitySendMessage("AgreedObject", "agreedUseSuccess", "true");
		}
	}
	private String getContry() {
		final Activity activity = UnityPlayer.currentActivity;
		TelephonyManager manager = (TelephonyManager)activity.getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
		return manager.getNetworkCountryIso();
	}
}
