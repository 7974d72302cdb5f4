/*
 * Builds and posts a status-bar notification from an intent's extras, but only while the app's
 * process is not in the foreground. CreateNotification first calls isAppRunning, then reads
 * RequestCode, EndTimeMillis, title and msg. A tap on the notification opens the package's
 * UnityPlayerNativeActivity. The small icon is a drawable named notification, and the large icon
 * is the application icon converted by drawableToBitmap. RequestCode is also the notification id,
 * so a later intent with the same code replaces the earlier notification.
 */
package com.jalbedor.unitygcmplugin;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;

import java.util.Iterator;
import java.util.List;

public class PushHelper {
	
	/**
	 * A BitmapDrawable's own bitmap is returned directly; any other drawable is drawn onto a new
	 * ARGB_8888 bitmap at its intrinsic size.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {        
	    Bitmap bitmap; 
	    
	    if (drawable instanceof BitmapDrawable)
	    { 
	        BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable; 
	        bitmap = bitmapDrawable.getBitmap(); 
	    } 
	    else 
	    { 
	    	int iconWidth = drawable.getIntrinsicWidth();
			int iconHeight = drawable.getIntrinsicHeight();
			// A drawable with no intrinsic size reports -1, for example a plain color drawable.
			// Such sizes are raised to 1, because createBitmap rejects zero or negative
			// dimensions.
			iconWidth = (iconWidth > 0) ? iconWidth : 1;
			iconHeight = (iconHeight > 0) ? iconHeight : 1;
			bitmap = Bitmap.createBitmap(iconWidth , iconHeight,Config.ARGB_8888); 
			Canvas canvas = new Canvas(bitmap); 
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight()); 
			drawable.draw(canvas); 
	    }
	    
	    return bitmap;  
	} 
	/**
	 * Returns true only when a running process whose name equals the package name has
	 * IMPORTANCE_FOREGROUND. A background process, no matching process, or a null list all give
	 * false.
	 */
	private static boolean isAppRunning(Context context){

	    ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

	    List<RunningAppProcessInfo> list = mActivityManager.getRunningAppProcesses();
	    RunningAppProcessInfo rap;
	    
	    if(list != null){
		    for (Iterator<RunningAppProcessInfo> iterator = list.iterator(); iterator
		            .hasNext();) {
		        rap = iterator.next();
		    
		        Log.d("ShowMsg",rap.processName + ", importance : " + rap.importance);
		        // Processes with a suffixed name, such as "pkg:service", do not match, so only the
		        // main process counts.
		        if (rap.processName.equals(context.getPackageName())) {
		            if (rap.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
		                Log.d("ShowMsg",context.getPackageName() + " is running");
		                return true;
		            }
		        }
		    }
	    }
	    return false;
	}
	@SuppressLint("NewApi")
	public static void CreateNotification(Context context,Intent intent) {
		Log.d("ShowMsg","onReceive");
		
		if(!isAppRunning(context))
		{
			NotificationManager nMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			
			// A missing extra becomes 0 for the numbers and null for the strings.
			int RequestCode				= intent.getIntExtra("RequestCode", 0);
			long EndTimeMillis			= intent.getLongExtra("EndTimeMillis", 0);
			String msgTitle				= intent.getStringExtra("title");
			String msgMain	    		= intent.getStringExtra("msg");
			
			Log.d("ShowMsg", intent.getComponent().getPackageName());
			Log.d("ShowMsg", intent.getComponent().getClassName());
			Log.d("ShowMsg", intent.getComponent().getShortClassName());
			// The bundle is empty, so the opened activity receives none of the message's extras.
			Bundle bundle = new Bundle();
			String gameintent = context.getPackageName()+".UnityPlayerNativeActivity";
			
		    Intent msgIntent = new Intent().setClassName( context, gameintent );
		    msgIntent.putExtras(bundle);
		    // NEW_TASK is needed because the start may come from a non-activity context. CLEAR_TOP
		    // with SINGLE_TOP brings an existing game activity forward instead of stacking a new
		    // one.
		    msgIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP  |
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        // With request code 0 and the same target intent, every notification shares one
	        // PendingIntent.
	        PendingIntent pi =  PendingIntent.getActivity(context, 0, msgIntent ,  
	        		0);
	        
	        Drawable appIcon = null;
			int appResId = 0;
			Log.d("ShowMsg", "getApplicationIcon : "+ context.getPackageName());
			
			try {
				PackageManager pkgMgr = context.getPackageManager();
			    Resources res = pkgMgr.getResourcesForApplication(context.getPackageName());
			    // getIdentifier returns 0 when the package has no drawable named notification.
			    appResId = res.getIdentifier("notification", "drawable", context.getPackageName());
			    appIcon = pkgMgr.getApplicationIcon(context.getPackageName());
	        } catch (NameNotFoundException e) {
				Log.d("ShowMsg", "getApplicationIcon Failed");
				e.printStackTrace();
			}
			
			Bitmap tempBmp = drawableToBitmap(appIcon);
			
	        Notification.Builder builder =new Notification.Builder(context)  
	        .setWhen(EndTimeMillis)  
	        .setContentTitle(msgTitle)  
	        .setContentText(msgMain)  
	        .setSmallIcon(appResId)  
	        .setLargeIcon(tempBmp)  
	        .setContentIntent(pi);
	        
	        
	        Notification notification = builder.build();
	        // AUTO_CANCEL removes the notification once it is tapped. DEFAULT_ALL adds the default
	        // sound, vibration and lights.
	        notification.flags |= Notification.FLAG_AUTO_CANCEL;
	        notification.defaults = Notification.DEFAULT_ALL;
	      
	        nMgr.notify(RequestCode, notification);
		}
		
	}
}
