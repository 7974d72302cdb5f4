/*
 * Shows a one-time personal-information consent dialog and remembers acceptance only as the
 * existence of the private file agreed_person.dat. openAgreedDialog first asks checkAgreed whether
 * that file exists. If it does, it reports true to the callback at once; if not, it stores the
 * callback and shows the dialog. Confirming writes the file and then reports true. Cancelling or
 * pressing Back reports false, or, when no callback was given, finishes the activity and ends the
 * process.
 */
package com.evvolia.agreed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

public class AgreedPersonInfo {
	
	//파일 명
	private static final String AGREEDPERSON_FILE = "agreed_person.dat";

	public interface AgreedCallback {
		void callbackAgreed(boolean agreed);
	}

	private Activity mAct = null;
	private AgreedCallback mAgreedCallback = null;
	private AlertDialog mDlgAgree = null;
	
	// 생성자
	public AgreedPersonInfo(Activity act) {
		// 엑티비티
		mAct = act;
	}
	
	// 페이지 열기
	public boolean openAgreedDialog(AgreedCallback callback) {
		Log.i("tag","openagreeee");
		// The return value is true when the dialog is shown, and false when consent was already on
		// file and the callback was answered directly.
		boolean retVal = true;
		
		if(checkAgreed(mAct)) {
			Log.i("tag","openagreeee fail");
			retVal = false;
			if(callback != null)
				callback.callbackAgreed(true);
		}
		else {
			
			// setAgreed and setNotAgreed report to this stored callback; leaving it null turns a
			// refusal into an app exit.
			mAgreedCallback = callback; 
		
			AlertDialog.Builder builder = new AlertDialog.Builder(mAct);
			builder.setIcon(android.R.drawable.ic_dialog_alert); 
			builder.setTitle("개인정보(취급) 안내");
			// 화면을 표시할 뷰 등록
			LayoutInflater inflater = LayoutInflater.from(mAct);
			View view = inflater.inflate(R.layout.agreed_person, null);
			builder.setView(view);
			// 확인 버튼
			builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					setAgreed();
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					setNotAgreed();
				}
			});
			// Menu and Search are swallowed, Back closes the dialog and counts as a refusal, and
			// every other key is handed on to the dialog.
			builder.setOnKeyListener(new DialogInterface.OnKeyListener() { 
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) { 
					// 키누름을 핸들링함 
					// 메뉴키이면 핸들링 하지 않음 
					if( keyCode == KeyEvent.KEYCODE_MENU || 
						keyCode == KeyEvent.KEYCODE_SEARCH ) 
							return true; 
					// 리턴키이면 창닫음 
					else if(keyCode == KeyEvent.KEYCODE_BACK) { 
						// mDlgAgree is assigned before show(), so it is already set by the time
						// any key reaches this listener.
						if(mDlgAgree != null)
							mDlgAgree.dismiss(); 
						setNotAgreed();
						return true; 
					} 
					return false; // 그외 모든키 넘김	 
				} 
			}); 
			mDlgAgree = builder.create();
			mDlgAgree.show();
		}
		return retVal;
	}
	
	// 페이지 열기 
	public static boolean openAgreedDialog(Activity act, AgreedCallback callback) {
		// Each call builds a fresh instance, so two dialogs opened this way never share callback
		// or dialog state.
		AgreedPersonInfo agree = new AgreedPersonInfo(act);
		return agree.openAgreedDialog(callback);
	}
	
	public void setAgreedCallback(AgreedCallback callback) {
		mAgreedCallback = callback;
	}
	
	// 동의정보 기록
	private void setAgreed() {
		File file = mAct.getFileStreamPath(AGREEDPERSON_FILE);
		// The file is written, and the callback told, only when no record exists yet; a second
		// confirm on an existing file does nothing.
		if(file == null || !file.isFile()) {
			FileOutputStream fos = null; 
			try {
				fos = mAct.openFileOutput(AGREEDPERSON_FILE, Activity.MODE_PRIVATE);
				// The byte written is only a marker, because checkAgreed tests whether the file
				// exists and never reads it.
				fos.write(0x01);
			} 
			catch (Exception e) {
				// If the write fails the callback still reports true, but without the file the
				// dialog is shown again on the next open.
				e.printStackTrace();
			} 
			finally {
				if(fos != null) {
					try { fos.close(); } 
					catch (Exception e) { } 
				}
			} 
			if(mAgreedCallback != null)
				mAgreedCallback.callbackAgreed(true);
		}
	}
		
	// 거절시 
	private void setNotAgreed() {
		if(mAgreedCallback != null)
			mAgreedCallback.callbackAgreed(false);
		else {
			mAct.finish(); 
	        System.exit(0);
		}
	}

	// 동의 여부 확인 
	public static boolean checkAgreed(Activity act) {
		File file = act.getFileStreamPath(AGREEDPERSON_FILE);
		return (file != null && file.isFile());			
	}
}
