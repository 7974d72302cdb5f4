/*
 * Runs the game as one Robolectric test that stands in for its whole environment. After launching
 * the activity, it reads the file named by the system property calls line by line. It turns each
 * line into an action: a Unity call, a broadcast, a dialog press, a notification tap, or a move
 * between background and foreground. After every line it settles the app and prints any new Unity
 * message, dialog, notification, outside activity or vibration. The counters and the
 * seen-notification set make sure each item is printed only once.
 */
package com.evvolia.onepunch;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Vibrator;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvolia.unityplugins.MoregameServer;
import com.google.android.gms.games.Games;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The start: launches UnityPlayerNativeActivity as Android would, then plays the host's part (Unity's
 * calls, the system's broadcasts, the player's taps) from the lines of the file that -Dcalls names, and
 * prints what Unity or the player sees. README.md lists the line forms.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {
	/** Words split at spaces outside double quotes. */
	private static final Pattern WORD = Pattern.compile("(?:[^\\s\"]|\"[^\"]*\")+");

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * One object per class, made on the first instance call and reused afterwards, so state a
	 * plugin object keeps lasts from line to line.
	 */
	private final Map<Class<?>, Object> instances = new HashMap<Class<?>, Object>();
	/**
	 * Notifications are compared by identity, so a new Notification object posted under an old id
	 * counts as new and becomes the newest.
	 */
	private final Set<Notification> notificationsSeen = Collections.newSetFromMap(new IdentityHashMap<Notification, Boolean>());
	private ActivityController<UnityPlayerNativeActivity> game;
	/**
	 * The notification a tap line sends. A tap before any notification has been printed throws
	 * NullPointerException.
	 */
	private Notification newest;
	/**
	 * How many Unity log lines and dialogs have been printed, so settle prints only what is new.
	 */
	private int unitySeen;
	private int dialogsSeen;

	@Test
	public void run() throws Exception {
		System.setErr(new PrintStream(OutputStream.nullOutputStream())); // Robolectric's own tracing
		installed("com.google.android.gsf"); // the phone's GCM service
		shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND"); // held by GCM, whose broadcasts this host sends
		shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(), app.getDrawable(app.getApplicationInfo().icon));
		// The process starts out as foreground; the background and foreground lines switch this
		// together with the activity's lifecycle.
		importance(RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
		// The controller is kept for the later pause, stop, restart, resume and newIntent calls.
		game = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup();
		// This must come after the launch, because country reads UnityPlayer.currentActivity,
		// which the launch sets.
		country("");
		// Prints what startup produced before the first script line runs.
		settle();
		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
			List<String> w = new ArrayList<String>();
			// For example, the line broadcast act key="a b" becomes broadcast, act and key="a b";
			// the quotes are stripped later by unquote.
			for (Matcher m = WORD.matcher(line); m.find();)
				w.add(m.group());
			// Blank lines and lines whose first word starts with # are skipped.
			if (w.isEmpty() || w.get(0).startsWith("#"))
				continue;
			switch (w.get(0)) {
			case "country": country(w.get(1)); break;
			case "installed": installed(w.get(1)); break;
			case "press": press(w.get(1)); break;
			case "tap": newest.contentIntent.send(); break;
			case "background":
				// Going to the background pauses and stops the game and then marks the process
				// cached; going to the foreground reverses this in the opposite order.
				game.pause().stop();
				importance(RunningAppProcessInfo.IMPORTANCE_CACHED);
				break;
			case "foreground":
				importance(RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
				game.restart().resume();
				break;
			case "broadcast": broadcast(w); break;
			// Arguments are the board id, the rank and the score text, which later leaderboard
			// requests read back.
			case "score": Games.Leaderboards.putScore(w.get(1), w.get(2), w.get(3)); break;
			// Serves files from the given folder and is left running for the rest of the script.
			case "server": new MoregameServer(new File(w.get(1))).start(); break;
			// Sleeps in real time, which gives work on other threads, such as downloads, time to
			// finish.
			case "wait": Thread.sleep(Long.parseLong(w.get(1))); break;
			// Any other first word is a class name or activity, followed by the method name and
			// its arguments.
			default: call(w);
			}
			settle();
		}
	}

	private void country(String iso) {
		TelephonyManager manager = (TelephonyManager) UnityPlayer.currentActivity.getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(manager).setNetworkCountryIso(iso);
	}

	/**
	 * applicationInfo is filled in as well, so lookups such as getApplicationInfo by package name
	 * also find the package.
	 */
	private void installed(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	private void importance(int importance) {
		// The process list holds only this app, with pid 1 and the chosen importance.
		RunningAppProcessInfo process = new RunningAppProcessInfo(app.getPackageName(), 1, null);
		process.importance = importance;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
	}

	/**
	 * Searches from the newest dialog backwards for one still showing. positive clicks its
	 * positive button, and any other word presses back. Only one dialog is acted on, and if none
	 * is showing nothing happens.
	 */
	private void press(String button) {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			Dialog dialog = shown.get(i);
			if (!dialog.isShowing())
				continue;
			if (button.equals("positive"))
				((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			else
				dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			return;
		}
	}

	/** A class name makes the broadcast explicit; values written int:N or long:N are ints and longs. */
	private void broadcast(List<String> w) {
		Intent intent;
		try {
			// If the word names a loadable class, the broadcast goes explicitly to that class in
			// this app; otherwise the word is used as the action.
			intent = new Intent().setClassName(app, Class.forName(w.get(1)).getName());
		} catch (ClassNotFoundException e) {
			intent = new Intent(w.get(1));
		}
		for (String pair : w.subList(2, w.size())) {
			// The key runs up to the first '='. For example, count=int:3 puts the int 3 under
			// count. A pair without '=' makes substring throw.
			String key = pair.substring(0, pair.indexOf('='));
			String value = unquote(pair.substring(key.length() + 1));
			if (value.startsWith("int:"))
				intent.putExtra(key, Integer.parseInt(value.substring(4)));
			else if (value.startsWith("long:"))
				intent.putExtra(key, Long.parseLong(value.substring(5)));
			else
				intent.putExtra(key, value);
		}
		app.sendBroadcast(intent);
	}

	/** A call from Unity's scripts, as AndroidJavaClass and AndroidJavaObject make it. */
	private void call(List<String> w) throws Exception {
		Object target = null;
		Class<?> cls;
		// activity targets the running game; any other word must be a fully qualified class name.
		if (w.get(0).equals("activity")) {
			target = UnityPlayer.currentActivity;
			cls = target.getClass();
		} else {
			cls = Class.forName(w.get(0));
		}
		Method method = null;
		// Walks up the superclass chain until a method with this name and argument count is found.
		// If several match in one class, the last one listed wins. If none exists, the walk passes
		// Object, reaches null and throws NullPointerException.
		for (Class<?> c = cls; method == null; c = c.getSuperclass())
			for (Method m : c.getDeclaredMethods())
				if (m.getName().equals(w.get(1)) && m.getParameterCount() == w.size() - 2)
					method = m;
		method.setAccessible(true);
		Object[] args = new Object[w.size() - 2];
		for (int i = 0; i < args.length; i++) {
			String arg = unquote(w.get(i + 2));
			Class<?> type = method.getParameterTypes()[i];
			// Only int and long parameters are converted; every other parameter receives the
			// unquoted string.
			args[i] = type == int.class ? (Object) Integer.parseInt(arg) : type == long.class ? (Object) Long.parseLong(arg) : arg;
		}
		if (!Modifier.isStatic(method.getModifiers()) && target == null) {
			// For an instance method on another class, the target is the running game if it is of
			// that class, otherwise the cached object, otherwise a new object made with the
			// no-argument constructor.
			target = cls.isInstance(UnityPlayer.currentActivity) ? UnityPlayer.currentActivity : instances.get(cls);
			if (target == null) {
				Constructor<?> constructor = cls.getDeclaredConstructor();
				constructor.setAccessible(true);
				instances.put(cls, target = constructor.newInstance());
			}
		}
		Object result = method.invoke(target, args);
		if (method.getReturnType() != void.class)
			System.out.println(cls.getSimpleName() + "." + w.get(1) + " returned " + result);
	}

	/** Runs what the app started of its own, as Android would, then prints what came back. */
	@SuppressWarnings("unchecked")
	private void settle() throws Exception {
		// Repeats while a round started one of the app's services or activities, since those may
		// start more work in turn.
		boolean more = true;
		while (more) {
			more = false;
			shadowOf(Looper.getMainLooper()).idle();
			for (Intent intent : started(true)) {
				// Each started service of this app is created and given one start command with
				// start id 1.
				Robolectric.buildService((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()), intent).create().startCommand(0, 1);
				more = true;
			}
			for (Intent intent : started(false)) {
				// An intent for the game activity is delivered to the running one as a new intent;
				// it does not trigger another round.
				if (intent.getComponent() != null && intent.getComponent().getClassName().equals(UnityPlayerNativeActivity.class.getName())) {
					game.newIntent(intent);
				} else if (ours(intent)) {
					// Other activities of this app, such as the one a notification tap starts, are
					// fully set up and may start more.
					Robolectric.buildActivity((Class<? extends android.app.Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
					more = true;
				} else {
					// Intents aimed at other apps, such as a browser view, are only printed.
					System.out.println("activity started: " + intent.getAction() + " " + intent.getDataString());
				}
			}
			// Loopers other than the main one are idled too, so work posted to background threads
			// runs.
			for (Looper looper : ShadowLooper.getAllLoopers())
				if (looper != Looper.getMainLooper())
					shadowOf(looper).idle();
		}
		List<ShadowLog.LogItem> unity = ShadowLog.getLogsForTag("Unity");
		for (; unitySeen < unity.size(); unitySeen++)
			System.out.println("Unity: " + unity.get(unitySeen).msg);
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (; dialogsSeen < dialogs.size(); dialogsSeen++) {
			AlertDialog dialog = (AlertDialog) dialogs.get(dialogsSeen);
			// A dialog prints as its title, then the texts of all its text views joined together.
			System.out.println("dialog: " + shadowOf(dialog).getTitle() + " | " + texts(shadowOf(dialog).getView()));
		}
		for (StatusBarNotification posted : ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications()) {
			Notification notification = posted.getNotification();
			if (notificationsSeen.add(notification)) {
				newest = notification;
				System.out.println("notification " + posted.getId() + ": " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
						+ " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
			}
		}
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		// While the vibrator runs, the main clock is advanced by its length, so the vibration and
		// anything timed to it end before the next line.
		if (shadowOf(vibrator).isVibrating()) {
			System.out.println("vibrating " + shadowOf(vibrator).getMilliseconds() + " ms");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(shadowOf(vibrator).getMilliseconds()));
		}
	}

	/** The services of the app, or all activities, started since the last look, oldest first. */
	private List<Intent> started(boolean services) {
		List<Intent> started = new ArrayList<Intent>();
		Intent intent;
		// Each intent is inserted at the front, which reverses the order the shadow yields them
		// and puts the oldest first. Activities from any package are kept, but only services of
		// this app.
		while ((intent = services ? shadowOf(app).getNextStartedService() : shadowOf(app).getNextStartedActivity()) != null)
			if (!services || ours(intent))
				started.add(0, intent);
		return started;
	}

	private boolean ours(Intent intent) {
		// Only explicit intents into this app's package count; implicit intents never do.
		return intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName());
	}

	/**
	 * Text views are visited depth first and their texts joined with no separator, so children "A"
	 * and "B" give "AB".
	 */
	private static String texts(View view) {
		if (view instanceof TextView)
			return ((TextView) view).getText().toString();
		String text = "";
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				text += texts(((ViewGroup) view).getChildAt(i));
		return text;
	}

	private static String unquote(String value) {
		// Strips one surrounding pair of double quotes, so "a b" becomes a b. A lone quote has
		// length 1 and is kept as is.
		return value.length() > 1 && value.startsWith("\"") && value.endsWith("\"") ? value.substring(1, value.length() - 1) : value;
	}
}
