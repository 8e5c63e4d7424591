/*
 * Keeps one process-wide cookie list: the first getCookies call loads it from a
 * PersistentCookieStore, and later calls return that list until setCookies replaces it.
 */
package com.lorrenex.tools;

import android.content.Context;

import com.loopj.android.http.PersistentCookieStore;

import java.util.List;

import org.apache.http.cookie.Cookie;

public class Utils {
	
	private static List<Cookie> cookies;
	
	public static List<Cookie> getCookies(Context context){
		
		if(cookies==null){
			PersistentCookieStore cookieStore = new PersistentCookieStore(context);
			cookies=cookieStore.getCookies();
		}
		
		return cookies;
	}

	public static void setCookies(List<Cookie> cookies,Context context) {
		// Setting null makes the next getCookies reload from the store.
		Utils.cookies = cookies;
	}
	
}
