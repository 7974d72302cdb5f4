/*
 * Checks the game activity end to end. Launching it shows the Unity player and registers it as the
 * only push listener, and vibrate runs the vibrator for the given time. Pushed messages become
 * notification 110, unless a box message arrives while the game center is installed. Tapping a
 * notification goes through ClickReceiver to the message's url and sends click feedback, and
 * leaderboard info reaches Unity only after every requested board has answered. Feedback and Unity
 * messages are read back from the log tags PushManager and Unity.
 */
package com.evvolia.onepunch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Vibrator;
import android.view.ViewGroup;

import com.abc.abc.ClickReceiver;
import com.abc.abc.ListenerManager;
import com.abc.abc.PushDemoReceiver;
import com.google.android.gms.games.Games;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerNativeActivityTest {
	private UnityPlayerNativeActivity activity;

	@Before
	public void startGame() {
		// The listener list is static, so it is emptied before each launch, leaving only this
		// activity's listener to count.
		ListenerManager.notificationListener.clear();
		activity = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();
	}

	@Test
	public void gameStartShowsUnityPlayerAndListensForPushes() {
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The Unity player's view must be the first child of the content frame.
		assertSame(activity.mUnityPlayer.getView(), content.getChildAt(0));
		assertSame(activity, UnityPlayer.currentActivity);
		assertEquals(1, ListenerManager.notificationListener.size());
		assertTrue(ListenerManager.notificationListener.contains(activity));
	}

	@Test
	public void vibrateRunsTheVibratorThatLong() {
		activity.vibrate(300);
		Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		assertTrue(shadowOf(vibrator).isVibrating());
		assertEquals(300, shadowOf(vibrator).getMilliseconds());
	}

	@Test
	public void pushedMessageIsShownAndTapOpensItsUrl() throws Exception {
		push("T0", "M0", "news");
		push("T1", "M1", "box");
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// Both pushes use id 110, so the second replaces the first. Feedback 0 is the display of
		// T0 and feedback 1 the display of T1, both with action 90002.
		Notification notification = shadowOf(nm).getNotification(110);
		assertEquals("Title T1", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Content T1", notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("feedback T1 M1 90002", feedback().get(1));

		notification.contentIntent.send();
		// Sending the notification's intent starts ClickReceiver, and building that activity with
		// the same intent runs its onCreate, which opens the url.
		Intent click = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals(ClickReceiver.class.getName(), click.getComponent().getClassName());
		Robolectric.buildActivity(ClickReceiver.class, click).setup();
		Intent opened = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("http://example.com/T1", opened.getDataString());
		// The click feedback 90001 follows the two display feedbacks, so it is third.
		assertEquals("feedback T1 M1 90001", feedback().get(2));
	}

	@Test
	public void boxMessageIsDroppedOnlyWhenGameCenterIsInstalled() throws Exception {
		PackageInfo gameCenter = new PackageInfo();
		gameCenter.packageName = "com.m4399.gamecenter";
		shadowOf(activity.getPackageManager()).installPackage(gameCenter);
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

		push("T1", "M1", "box");
		assertNull(shadowOf(nm).getNotification(110));
		assertTrue(feedback().isEmpty());

		push("T2", "M2", "news");
		assertEquals("Title T2", shadowOf(nm).getNotification(110).extras.getString(Notification.EXTRA_TITLE));
		assertEquals("[feedback T2 M2 90002]", feedback().toString());
	}

	@Test
	public void leaderboardsAreSentOnceEveryBoardHasAnswered() {
		// board_a gets rank 3 and score 1,200; board_none gets nothing.
		Games.Leaderboards.putScore("board_a", "3", "1,200");
		activity.onUnityGoogleAuthenticated();
		// Board ids are joined with '-', and each answer joins one value per board in request
		// order, empty for a board without a score, so "3-" is board_a's rank followed by nothing
		// for board_none.
		activity.RequestGPGLeagerboardInfo("board_a-board_none");
		shadowOf(Looper.getMainLooper()).runOneTask();
		// After one task nothing has been sent yet, since the answers wait for every board.
		assertTrue(ShadowLog.getLogsForTag("Unity").isEmpty());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("NativeManager.GPGRankReceiver(3-)", ShadowLog.getLogsForTag("Unity").get(0).msg);
		assertEquals("NativeManager.GPGScoreReceiver(1,200-)", ShadowLog.getLogsForTag("Unity").get(1).msg);

		// a newer request while replies to an older one are still due: only the newer is answered
		activity.RequestGPGLeagerboardInfo("board_a-board_none");
		activity.RequestGPGLeagerboardInfo("board_a");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("NativeManager.GPGRankReceiver(3)", ShadowLog.getLogsForTag("Unity").get(2).msg);
		// Four messages in all: the two earlier ones plus the rank and score of the newer request;
		// the older request's replies were dropped.
		assertEquals(4, ShadowLog.getLogsForTag("Unity").size());
	}

	private void push(String taskid, String messageid, String subType) {
		Intent intent = new Intent().setClassName(activity, PushDemoReceiver.class.getName())
				.putExtra("taskid", taskid).putExtra("messageid", messageid)
				.putExtra("payload", "{\"title\":\"Title " + taskid + "\",\"content\":\"Content " + taskid
						+ "\",\"url\":\"http://example.com/" + taskid + "\",\"subType\":\"" + subType + "\"}");
		activity.sendBroadcast(intent);
		// Idling lets the receiver and the listeners it calls finish before the caller checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Each feedback line reads "feedback taskid messageid action".
	 */
	private static List<String> feedback() {
		List<String> sent = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PushManager"))
			if (item.msg.startsWith("feedback"))
				sent.add(item.msg);
		return sent;
	}
}
