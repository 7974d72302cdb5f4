/*
 * Shows a one-time terms-of-use consent dialog and records acceptance by creating the private file
 * agreed_use.dat. openAgreedDialog asks checkAgreed whether that file exists and, if so, reports
 * true immediately. Otherwise it keeps the callback and shows the dialog. The confirm button
 * writes the file and reports true. Cancel or Back reports false, or closes the activity and exits
 * the process when the callback is null.
 */
package com.evvolia.agreed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

public class AgreedUseInfo {

	//파일 명
	private static final String AGREED_FILE = "agreed_use.dat";

	public interface AgreedCallback {
		void callbackAgreed(boolean agreed);
	}

	private Activity mAct = null;
	private AgreedCallback mAgreedCallback = null;
	private AlertDialog mDlgAgree = null;
	
	// 생성자
	public AgreedUseInfo(Activity act) {
		// 엑티비티
		mAct = act;
	}
	
	// 페이지 열기
	public boolean openAgreedDialog(AgreedCallback callback) {
		// The method returns false when earlier consent was found and the callback answered
		// directly, and true when the dialog is displayed.
		boolean retVal = true;
		
		if(checkAgreed(mAct)) {
			retVal = false;
			if(callback != null)
				callback.callbackAgreed(true);
		}
		else {
			
			// The two private handlers report through this field; a null value makes refusal
			// finish the activity and call System.exit.
			mAgreedCallback = callback; 
		
			AlertDialog.Builder builder = new AlertDialog.Builder(mAct);
			builder.setIcon(android.R.drawable.ic_dialog_alert); 
			builder.setTitle("이용약관 수집 안내");
			// 화면을 표시할 뷰 등록
			LayoutInflater inflater = LayoutInflater.from(mAct);
			View view = inflater.inflate(R.layout.agreed_use, null);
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
			// The key listener consumes Menu and Search, treats Back as a dismiss plus refusal,
			// and passes every other key on.
			builder.setOnKeyListener(new DialogInterface.OnKeyListener() { 
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) { 
					// 키누름을 핸들링함 
					// 메뉴키이면 핸들링 하지 않음 
					if( keyCode == KeyEvent.KEYCODE_MENU || 
						keyCode == KeyEvent.KEYCODE_SEARCH ) 
							return true; 
					// 리턴키이면 창닫음 
					else if(keyCode == KeyEvent.KEYCODE_BACK) { 
						// The field is set before show(), so it is non-null once keys can arrive.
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
		// A new instance per call keeps each dialog's callback separate.
		AgreedUseInfo agree = new AgreedUseInfo(act);
		return agree.openAgreedDialog(callback);
	}
	
	public void setAgreedCallback(AgreedCallback callback) {
		mAgreedCallback = callback;
	}
	
	// 동의정보 기록
	private void setAgreed() {
		File file = mAct.getFileStreamPath(AGREED_FILE);
		// Only a missing record is written and reported; if the file is already present, nothing
		// is written and the callback is not called.
		if(file == null || !file.isFile()) {
			FileOutputStream fos = null; 
			try {
				fos = mAct.openFileOutput(AGREED_FILE, Activity.MODE_PRIVATE);
				// checkAgreed looks only at whether the file exists, so its content is just a
				// marker.
				fos.write(0x01);
			} 
			catch (Exception e) {
				// A failed write still reports true, but the dialog will reappear on the next open
				// because no file exists.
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
		File file = act.getFileStreamPath(AGREED_FILE);
		return (file != null && file.isFile());			
	}
}
