/*
 * Builds ACTION_VIEW intents that open a product page or a keyword search in one of four app
 * stores. Each public method appends the product id or search word to that store's fixed address
 * and passes the result to view, which wraps it. None of them starts the intent, so the caller
 * must pass it to startActivity.
 */
package com.evvolia.unityplugins;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Intents that open a store on one product or on a search: SK T store, KT olleh market, LG U+ store
 * and Google Play.
 */
public class callShop {

	/**
	 * The activity argument plays no part in the address; only PID does.
	 */
	public static final Intent shopProductSK(Activity activity, String PID) {
		return view("http://m.tstore.co.kr/mobilepoc/apps/appsDetail.omp?prodId=" + PID);
	}

	public static final Intent shopProductKT(String PID) {
		return view("http://market.olleh.com/detail?appId=" + PID);
	}

	public static final Intent shopProductLG(Activity activity, String PID) {
		return view("http://m.uplusappmarket.com/app/detail?pid=" + PID);
	}

	public static final Intent shopProductGoogle(String PID) {
		return view("market://details?id=" + PID);
	}

	public static final Intent shopSearchSK(String search) {
		return view("http://m.tstore.co.kr/mobilepoc/search/search.omp?searchKeyword=" + search);
	}

	public static final Intent shopSearchKT(String search) {
		return view("http://market.olleh.com/search?keyword=" + search);
	}

	public static final Intent shopSearchLG(Activity activity, String search) {
		return view("http://m.uplusappmarket.com/app/search?keyword=" + search);
	}

	public static final Intent shopSearchGoogle(String search) {
		return view("market://search?q=" + search);
	}

	/**
	 * If parsing or constructing throws, the exception is printed and null is returned, so a
	 * caller must check for null before starting the result.
	 */
	private static Intent view(String link) {
		Intent intent = null;
		try {
			Uri uri = Uri.parse(link);
			intent = new Intent(Intent.ACTION_VIEW, uri);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return intent;
	}
}
