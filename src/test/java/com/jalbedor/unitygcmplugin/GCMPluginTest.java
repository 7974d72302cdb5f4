/*
 * Robolectric tests that start the game's activity, fake GCM's service package and permission, and
 * check three things: a registration id reaches Unity's log and is kept, and both a GCM message
 * and a local-notification alarm post a notification only when the app's process is not in the
 * foreground. startGame runs before each test and clears the static GCMPlugin.gcmRegId, so one
 * test's id cannot leak into the next. gcm drives a broadcast through the receiver to
 * GCMIntentService, and importance sets the importance that ActivityManager reports for the
 * process.
 */
package com.jalbedor.unitygcmplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.evvolia.onepunch.UnityPlayerNativeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class GCMPluginTest {
	/**
	 * The Application of the activity built in startGame, used to send broadcasts and to read the
	 * services that were started.
	 */
	private Application app;
	private NotificationManager nm;

	@Before
	public void startGame() {
		GCMPlugin.gcmRegId = "";
		app = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get().getApplication();
		// GCMRegistrar.checkDevice looks this package up and throws when it is missing, so the
		// shadow package manager must hold it.
		PackageInfo gcmService = new PackageInfo();
		gcmService.packageName = "com.google.android.gsf";
		shadowOf(app.getPackageManager()).installPackage(gcmService);
		shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(), app.getDrawable(app.getApplicationInfo().icon));
		shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND"); // as GCM, which holds it
		nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void registrationIdReachesUnityAndIsKept() throws Exception {
		GCMPlugin.registerDeviceWithGCM("1234");
		// Robolectric records started services without running them, so the REGISTER request that
		// register sends to GCM's package shows up here.
		Intent register = shadowOf(app).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
		assertEquals("1234", register.getStringExtra("sender"));

		gcm(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "REG-1"));
		assertEquals("REG-1", GCMPlugin.getGcmRegID());
		// The UnityPlayer stub logs each UnitySendMessage under the tag Unity, in the form
		// object.method(text).
		assertEquals("PushManager.GCMReceiver(REG-1)", ShadowLog.getLogsForTag("Unity").get(0).msg);
	}

	@Test
	public void gcmMessageIsPostedOnlyInTheBackground() throws Exception {
		GCMPlugin.registerDeviceWithGCM("1234");
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("title", "Energy")
				.putExtra("msg", "Full").putExtra("RequestCode", 7);
		importance(RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
		gcm(message);
		// The notification id is the RequestCode extra, 7, and nothing may be posted under it
		// while the process reports foreground importance.
		assertNull(shadowOf(nm).getNotification(7));

		// IMPORTANCE_CACHED stands for a background process, so the same message must now post
		// notification 7, with the title and msg extras as its title and text.
		importance(RunningAppProcessInfo.IMPORTANCE_CACHED);
		gcm(message);
		Notification notification = shadowOf(nm).getNotification(7);
		assertEquals("Energy", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Full", notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("PushManager.GCMReceiver(Full)", ShadowLog.getLogsForTag("Unity").get(0).msg);
	}

	@Test
	public void localNotificationIsPostedOnlyInTheBackground() {
		Intent alarm = new Intent(app, LocalNotification.class).putExtra("RequestCode", 3)
				.putExtra("EndTimeMillis", 1000L).putExtra("title", "Reminder").putExtra("msg", "Come back");
		importance(RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
		app.sendBroadcast(alarm);
		// sendBroadcast only queues delivery on the main looper, and idling that looper runs the
		// LocalNotification receiver before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

		importance(RunningAppProcessInfo.IMPORTANCE_CACHED);
		app.sendBroadcast(alarm);
		shadowOf(Looper.getMainLooper()).idle();
		Notification notification = shadowOf(nm).getNotification(3);
		assertEquals("Reminder", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Come back", notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(app.getResources().getIdentifier("notification", "drawable", app.getPackageName()), notification.getSmallIcon().getResId());
	}

	/** GCM's broadcast, then the GCM intent service that the app's receiver starts. */
	private void gcm(Intent intent) throws Exception {
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
		Intent started;
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			// Every started service is drained here, but only intents aimed at GCMIntentService
			// are run. Others, such as the REGISTER request to GCM's package, are skipped.
			if (started.getComponent() != null && started.getComponent().getClassName().equals(GCMIntentService.class.getName()))
				Robolectric.buildService(GCMIntentService.class, started).create().startCommand(0, 1);
		}
		// startCommand on an IntentService only queues the intent on its worker looper, so every
		// looper is idled to run onHandleIntent and anything it posts.
		for (Looper looper : ShadowLooper.getAllLoopers())
			shadowOf(looper).idle();
	}

	private void importance(int importance) {
		// A single process entry with the app's package name and pid 1, so any code that lists
		// running processes sees only this one.
		RunningAppProcessInfo process = new RunningAppProcessInfo(app.getPackageName(), 1, null);
		process.importance = importance;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
	}
}
