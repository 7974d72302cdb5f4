/*
 * Checks the consent flow of Agree.callAgree. In Korea it shows a personal-information dialog and
 * a terms-of-use dialog, and each one that is confirmed stores a file and reports its consent to
 * Unity. Elsewhere no dialog appears and both consents are reported at once. Unity messages are
 * read back from the log tag Unity, and the country is set on the running game's telephony service
 * before each call.
 */
package com.evvolia.agreed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.TextView;

import com.evvolia.onepunch.UnityPlayerNativeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AgreeTest {
	private Activity activity;

	@Before
	public void startGame() {
		// setup takes the game through create, start and resume, so it is running before
		// callAgree, which takes no activity of its own.
		activity = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();
	}

	@Test
	public void koreaShowsBothDialogsAndConfirmSendsItsConsent() {
		country("kr");
		new Agree().callAgree();
		// The dialogs are listed in the order they were shown: the personal one first, the use one
		// second.
		List<android.app.Dialog> shown = ShadowDialog.getShownDialogs();
		assertEquals(2, shown.size());
		AlertDialog person = (AlertDialog) shown.get(0);
		AlertDialog use = (AlertDialog) shown.get(1);
		assertEquals("개인정보(취급) 안내", shadowOf(person).getTitle());
		assertEquals(activity.getString(R.string.agreeperon_cotent), text(person));
		assertEquals("이용약관 수집 안내", shadowOf(use).getTitle());
		assertEquals(activity.getString(R.string.agree_cotent), text(use));

		use.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs anything the click left queued on the main thread, so the file and the
		// message exist before they are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.getFileStreamPath("agreed_use.dat").isFile());
		assertEquals("[AgreedObject.agreedUseSuccess(true)]", unity().toString());

		// Pressing back closes the personal dialog without storing agreed_person.dat or sending
		// anything, so Unity still has only the use consent.
		person.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(person.isShowing());
		assertFalse(activity.getFileStreamPath("agreed_person.dat").isFile());
		assertEquals(1, unity().size());
	}

	@Test
	public void afterBothConsentsNoDialogOpensAgain() {
		country("kr");
		new Agree().callAgree();
		for (android.app.Dialog dialog : ShadowDialog.getShownDialogs())
			((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// With both consents stored, a second call adds no dialog, so the shown list stays at two,
		// but both consents are still sent again.
		new Agree().callAgree();
		assertEquals(2, ShadowDialog.getShownDialogs().size());
		assertEquals("[AgreedObject.agreedPersonSuccess(true), AgreedObject.agreedUseSuccess(true), "
				+ "AgreedObject.agreedPersonSuccess(true), AgreedObject.agreedUseSuccess(true)]", unity().toString());
	}

	@Test
	public void elsewhereBothConsentsAreSentAtOnce() {
		country("jp");
		new Agree().callAgree();
		// For a country other than Korea no dialog opens, and both consents go to Unity straight
		// away.
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
		assertEquals("[AgreedObject.agreedPersonSuccess(true), AgreedObject.agreedUseSuccess(true)]", unity().toString());
	}

	private void country(String iso) {
		shadowOf((TelephonyManager) activity.getBaseContext().getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso(iso);
	}

	private static String text(AlertDialog dialog) {
		return ((TextView) shadowOf(dialog).getView().findViewById(R.id.agreeText)).getText().toString();
	}

	/**
	 * The messages are collected in the order sent, each written as Object.method(arg).
	 */
	private static List<String> unity() {
		List<String> sent = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
			sent.add(item.msg);
		return sent;
	}
}
