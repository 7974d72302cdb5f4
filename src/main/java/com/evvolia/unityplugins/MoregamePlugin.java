/*
 * Bridges Unity scripts to CommonDL and to store pages. init records the Unity callback target,
 * maps the market code, and starts CommonDL with the app's package name as the game code; getData
 * later sends the loaded entries back to Unity as one string. callShop and searchShop open a
 * product or search page for the market stored by init, so init must run before them.
 */
package com.evvolia.unityplugins;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class MoregamePlugin {
	/**
	 * Unity object and method that getData sends its result to; both are set by init.
	 */
	private static String _callbackGameObjectName = null;
	private static String _callbackSuccessFuncName = null;
	
	private static int _marketType = 0;
	private static int _rating = 0;
	
	private static final String TAG = "MoregamesPlugin" ;
	
	CommonDL commDl;

	public MoregamePlugin() {
	}

	/**
	 * Both codes arrive as strings and go through Integer.parseInt, which throws on non-numeric
	 * text. Any market code from 4 up becomes 4 or 5 depending on the network country, so those
	 * markets only ever use the Korean or English list. rating is passed on as the category code.
	 */
	public boolean init(String callbackObject,String callbackMethosName, String marketType, String rating) {
		_callbackGameObjectName = callbackObject;
		_callbackSuccessFuncName = callbackMethosName;
		
		_marketType = Integer.parseInt(marketType);
		_rating =  Integer.parseInt(rating);
		
		if(_marketType >= CommonDL.M_GOO_KR)
		{
			if(getContry().equals("kr"))
				_marketType = CommonDL.M_GOO_KR;
			else
				_marketType = CommonDL.M_GOO_EN;
			
		}
		
		Log.i(TAG,getContry());
		
		Activity activity = UnityPlayer.currentActivity;
		boolean bResult = false;			
		if(activity != null) {			
			commDl = CommonDL.More_GetInstance(activity);
			commDl.More_ConnectDLSvr(_marketType, _rating, activity.getPackageName());
			bResult = true;
				
		}
		return bResult;
	}
	
	/**
	 * Sends 'urls:paths' to Unity, with each side joined by '|'. E.g. two entries give
	 * 'u1|u2:/dir/a.png|/dir/b.png'; with no entries the message is just ':'.
	 */
	public void getData() {
		Activity activity = UnityPlayer.currentActivity;		
		commDl = CommonDL.More_GetInstance(activity);
		String info = "";
		String url = "";
		String file = "";
		DLInfo[] mdlInfo = commDl.More_GetDLInfo();
		int cnt =0 ;
		if (mdlInfo != null)
			cnt = mdlInfo.length;
		
		for (int i=0; i<cnt; i++)
		{
			if (i < cnt-1){
				url = url + mdlInfo[i].szUrl + "|" ;
				file = file + commDl.m_strWritePath + mdlInfo[i].strFile + "|" ;
			}else{
				url = url + mdlInfo[i].szUrl ;
				file = file + commDl.m_strWritePath + mdlInfo[i].strFile ;
			}
			
		}
		info = url+":"+file;
		Log.i("Moregames",info);
		UnityPlayer.UnitySendMessage(_callbackGameObjectName, _callbackSuccessFuncName, info);		
	}

    
    public void callShop (String PID)  {
    	Activity activity = UnityPlayer.currentActivity;      
        if(activity != null){
        	// Codes from 4 up, and any other value, fall to the default branch.
        	switch(_marketType){
        	case CommonDL.M_SKT:        		
        		activity.startActivity(callShop.shopProductSK(activity,PID));
        		break;
        	case CommonDL.M_KT:        		
        		activity.startActivity(callShop.shopProductKT(PID));
        		break;
        	case CommonDL.M_LGU:        	
        		activity.startActivity(callShop.shopProductLG(activity,PID));
        	break;
        	default:        //Google
        		activity.startActivity(callShop.shopProductGoogle(PID));
    		}
        }
    }
    
    public void searchShop () {
    	Activity activity = UnityPlayer.currentActivity;      
        if(activity != null){
        	switch(_marketType){
        	case CommonDL.M_SKT:        		
        		activity.startActivity(callShop.shopSearchSK("samplestudio"));
        		break;
        	case CommonDL.M_KT:        		
        		activity.startActivity(callShop.shopSearchKT("samplestudio"));
        		break;
        	case CommonDL.M_LGU:        	
        		activity.startActivity(callShop.shopSearchLG(activity,"samplestudio"));
        	break;
        	default:        //Google
        		activity.startActivity(callShop.shopSearchGoogle("samplestudio"));
        	}
        }
    }
    
    /**
     * Returns the lowercase ISO country code of the current network as reported by
     * TelephonyManager; init compares it with 'kr'.
     */
    private String getContry(){
    	
    	Activity activity = UnityPlayer.currentActivity;
    	TelephonyManager manager = (TelephonyManager)activity.getBaseContext().getSystemService(Context.TELEPHONY_SERVICE); 
		return manager.getNetworkCountryIso();
    }
    

	/**
	 * Builds a view intent for a store search page with the term appended to the query; returns
	 * null when building it throws.
	 */
	public static final Intent shopSearchNaver(String search)  {
		Intent intent = null;
    	try{        		
    			Uri uri = Uri.parse("http://m.nstore.naver.com/appstore/s2/web/search/appSearch.nhn?t=apps&fs=apps&q="+search);
    			intent = new Intent(Intent.ACTION_VIEW, uri);
    	}catch (Exception e){
    			e.printStackTrace();
    	}
        return intent;
    }    
    
    /**
     * Same as the search builder, but opens a product detail page for the given id.
     */
    public static final Intent shopProductNaver(String PID)  {
    	
        Intent intent = null;
    	try{        		
    			Uri uri = Uri.parse("http://m.nstore.naver.com/appstore/web/detail.nhn?originalProductId="+PID);
    			intent = new Intent(Intent.ACTION_VIEW, uri);
    	}catch (Exception e){
    			e.printStackTrace();
    	}
        return intent;
    }    
}
