/*
 * Stand-in for Unity's player, which is not rebuilt here. It keeps only the members that the game's
 * Java code calls; each message sent to Unity's scripts is logged under the tag "Unity".
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

public class UnityPlayer {
	public static Activity currentActivity;

	private final View mView;

	public UnityPlayer(ContextWrapper context) {
		if (context instanceof Activity)
			currentActivity = (Activity) context;
		mView = new View(context);
	}

	public static void UnitySendMessage(String object, String method, String text) {
		Log.i("Unity", object + "." + method + "(" + text + ")");
	}

	public Bundle getSettings() {
		return new Bundle();
	}

	public void init(int glesMode, boolean translucent) {
	}

	public View getView() {
		return mView;
	}

	public void quit() {
	}

	public void pause() {
	}

	public void resume() {
	}

	public void configurationChanged(Configuration newConfig) {
	}

	public void windowFocusChanged(boolean hasFocus) {
	}

	public boolean onKeyMultiple(int keyCode, int count, KeyEvent event) {
		return false;
	}
}
