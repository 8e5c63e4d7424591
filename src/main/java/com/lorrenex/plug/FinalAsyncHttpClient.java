/*
 * Wraps one AsyncHttpClient; when Utils.getCookies returns a non-null list for the context, the
 * constructor copies those cookies into a new BasicCookieStore set on the client.
 */
package com.lorrenex.plug;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.lorrenex.tools.Utils;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;

/**
 * 对AsyncHttpClient的再封装，主要用于网络请求的cookies
 */
public class FinalAsyncHttpClient {

    AsyncHttpClient client = new AsyncHttpClient();

    public FinalAsyncHttpClient(Context context){
    	if(Utils.getCookies(context)!=null){
    		BasicCookieStore basicCookieStore = new BasicCookieStore();
    		// The list is fetched three times here; a null list leaves the client's cookie store
    		// unset.
    		basicCookieStore.addCookies(Utils.getCookies(context).toArray(new Cookie[Utils.getCookies(context).size()]));
    		client.setCookieStore(basicCookieStore);
		}
    }

    public AsyncHttpClient getAsyncHttpClient(){
    	
    	return client;
    }
}
