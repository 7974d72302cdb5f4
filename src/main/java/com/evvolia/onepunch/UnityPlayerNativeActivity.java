/*
 * Hosts the Unity player in a native activity and adds push notifications and Google Play Games
 * leaderboard lookups. onCreate registers this activity with ListenerManager for push events, sets
 * up the Unity view, and builds a GoogleApiClient, which onUnityGoogleAuthenticated later
 * connects. Incoming pushes arrive at onNotificationReceive, which posts a notification whose tap
 * opens ClickReceiver. RequestGPGLeagerboardInfo splits a dash-joined list of ids, queries each
 * board, and once every reply is in sends dash-joined ranks and scores to the Unity object
 * NativeManager. Lifecycle, focus, configuration and key events are forwarded to the player.
 */
package com.evvolia.onepunch;

import android.app.NativeActivity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.abc.abc.ClickReceiver;
import com.abc.abc.ListenerManager;
import com.abc.abc.PushDemoReceiver;
import com.abc.abc.PushModel;
import com.abc.abc.WindowView;
import com.abc.abc.util.Util;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.igexin.sdk.PushManager;
import com.unity3d.player.UnityPlayer;

public class UnityPlayerNativeActivity extends NativeActivity implements PushDemoReceiver.NotificationListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    protected UnityPlayer mUnityPlayer; 
    /**
     * This static field is replaced by a new WindowView each time onCreate runs.
     */
    public static WindowView windowView;
    public void setView() {
        PushManager.getInstance().initialize(this.getApplicationContext());
		windowView = new WindowView(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The push SDK is initialised with the application context, and this activity is
		// registered for pushes, before super.onCreate.
		setView();
		registNotification();
		// Window features must be requested before any content is set, which is why this call
		// comes before super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// Passing null leaves the window surface to the Unity view instead of the native
		// activity's own surface callbacks.
		getWindow().takeSurface(null);
		setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
		getWindow().setFormat(PixelFormat.RGB_565);
		mUnityPlayer = new UnityPlayer(this);
		// The status bar is hidden unless the player settings set hide_status_bar to false; the
		// default is true.
		if (mUnityPlayer.getSettings ().getBoolean ("hide_status_bar", true))
			getWindow().setFlags (WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		mUnityPlayer.init (mUnityPlayer.getSettings ().getInt ("gles_mode", 1), false);
		View playerView = mUnityPlayer.getView();
		setContentView(playerView);
		playerView.requestFocus();

		// This activity serves as both the connection callback and the failure listener, and Games
		// popups are placed at the top centre.
		mGoogleClient = new GoogleApiClient.Builder(this, this, this)
		.addApi(Games.API).addScope(Games.SCOPE_GAMES)
		.setGravityForPopups(Gravity.TOP | Gravity.CENTER_HORIZONTAL).build();
	}
	
	public void showNotification(String inTitle, String content,
			String url, String subType, PushModel push) {
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder= new Notification.Builder(this);
        
        // A tap on the notification opens ClickReceiver with the url and the push's task and
        // message ids.
        Intent resultIntent = new Intent(this, ClickReceiver.class);
        resultIntent.putExtra("url", url);
        resultIntent.putExtra("getTaskid", push.getTaskid());
        resultIntent.putExtra("getMessageid", push.getMessageid());
        
        // Request code 0 reuses one PendingIntent; FLAG_UPDATE_CURRENT gives it the newest extras.
        PendingIntent resultPending = PendingIntent.getActivity(this, 0, resultIntent
        		, PendingIntent.FLAG_UPDATE_CURRENT);
        
        builder.setContentIntent(resultPending)
        .setSmallIcon(2130837566)
        .setWhen(System.currentTimeMillis())
        .setAutoCancel(true)
        .setContentTitle(inTitle)
        .setContentText(content);
		Notification notification = builder.getNotification();
		notification.defaults = Notification.DEFAULT_SOUND;
		
        // The notification is skipped only when the named package is installed and subType equals
        // "box"; if either condition fails, feedback is sent and the notification is posted.
        if (!Util.checkApkExist(this, "com.m4399.gamecenter") 
        		|| !subType.equals("box")) {
        	PushManager.getInstance().sendFeedbackMessage(this, push.getTaskid(), 
        			push.getMessageid(), 90002);
        	// Because the id is fixed, each new push notification replaces the one already shown.
        	nm.notify(110, notification);
        }
	}
	
	@Override
	protected void onDestroy () {
		// This undoes registNotification, so a destroyed activity gets no further push callbacks.
		ListenerManager.notificationListener.remove(this);
		mUnityPlayer.quit();
		super.onDestroy();
	}
	
	/**
	 * 注册通知
	 */
	private void registNotification() {
		// The contains check keeps a repeated onCreate on the same instance from adding a
		// duplicate listener.
		if(!ListenerManager.notificationListener.contains(this)) {
			ListenerManager.notificationListener.add(this);
		}
	}
	
	@Override
	protected void onPause () {
		super.onPause();
		mUnityPlayer. pause ();
	}
	
	@Override
	protected void onResume () {
		super.onResume();
		mUnityPlayer. resume ();
	}
	
	@Override
	public void onNotificationReceive(String title, String content,
			String scrurl, String subType, PushModel push) {
		showNotification(title, content, scrurl, subType, push);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mUnityPlayer.configurationChanged(newConfig);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		mUnityPlayer.windowFocusChanged(hasFocus);
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only ACTION_MULTIPLE events go straight to Unity; every other key event takes the normal
		// dispatch path.
		if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
			return mUnityPlayer.onKeyMultiple (event.getKeyCode(), event.getRepeatCount(), event);
		return super.dispatchKeyEvent(event);
	}

	public void vibrate(long milliseconds) {
		Vibrator vibe = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
		vibe.vibrate(milliseconds);
	}
	/**
	 * These hold the arrays of the latest request; the callbacks fill them by index.
	 */
	String[] rankList;
	String[] scoreList;
	
	public void RequestGPGLeagerboardInfo(String leaderboardId) {
		Log.d("Miru", "RequestGPGLeagerboardInfo Start : " + leaderboardId);
		final String[] ids = leaderboardId.split("-");
		// Reset per request; a newer request's arrays make the replies to older ones ignored.
		responseCnt = 0;
		final int idCnt = ids.length;
		// ranks keeps this request's array so each callback can tell whether a newer request has
		// replaced it.
		final String[] ranks = rankList = new String[ids.length];
		scoreList = new String[ids.length];
        for(int i=0;i<idCnt;i++) {
        	final int index = i;
    		Games.Leaderboards.
    				loadCurrentPlayerLeaderboardScore(mGoogleClient,
    						ids[i], LeaderboardVariant.TIME_SPAN_ALL_TIME,
    						LeaderboardVariant.COLLECTION_PUBLIC).setResultCallback(
				new ResultCallback<Leaderboards.LoadPlayerScoreResult>() {
					public void onResult(Leaderboards.LoadPlayerScoreResult result) {
						Log.d("Miru", "RequestGPGLeagerboardInfo onResult : " + index);
						if(ranks != rankList)
							return;
						boolean bOk = false;
						if(result != null) {
							LeaderboardScore score = result.getScore();
							if (score != null) {
								bOk = true;
								rankList[index] = score.getDisplayRank();
								scoreList[index] = score.getDisplayScore();
							}
						}
						// A missing result or score stores "" so that positions stay aligned with
						// the ids. For example, with ids "a-b" where only b has a display rank of
						// "12", the rank message becomes "-12".
						if(!bOk)
						{
							rankList[index] = "";
							scoreList[index] = "";
						}
						++responseCnt;
						// Both lists are sent only after the final reply; if any board never
						// replies, nothing is sent.
						if(responseCnt == idCnt) {
							SendUnityLeagerboardInfo("GPGRankReceiver", rankList);
							SendUnityLeagerboardInfo("GPGScoreReceiver", scoreList);
						}
					}
				});
        }
	}
	
	public void SendUnityLeagerboardInfo(String receiveFunc, String[] info) {
		Log.d("Miru", "UnitySend " + receiveFunc + " : " + TextUtils.join("-", info));
		// Joining with "-" mirrors the way the ids were split, so Unity can match entries by
		// position.
		UnityPlayer.UnitySendMessage("NativeManager", receiveFunc, TextUtils.join("-", info));
	}

	int responseCnt = 0;
    GoogleApiClient mGoogleClient;

	public void onUnityGoogleAuthenticated() {
		Log.d("Miru", " UnityGoogleAuthenticated ");
		// Connecting is asynchronous, and the three connection callbacks below take no action on
		// success, suspension or failure.
		mGoogleClient.connect();
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
	}

	@Override
	public void onConnected(Bundle connectionHint) {
	}

	@Override
	public void onConnectionSuspended(int cause) {
	}
}
