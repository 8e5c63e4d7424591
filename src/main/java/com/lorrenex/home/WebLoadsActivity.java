/*
 * Hosts a pull-to-refresh WebView that opens the URL given in the launching Intent through
 * AlibcTrade. onCreate configures the WebView and passes it to AlibcTrade.show, together with a
 * URL-routing client, the WebChromeClients progress handler and an empty trade callback. Before
 * loading any link that the SDK does not claim, syncCookie copies the matching persisted
 * HTTP-client cookies into the WebView's cookie manager, so pages share the app's API session. The
 * back key walks the WebView history first, activity results go to the SDK's CallbackContext, and
 * MobclickAgent is told of each pause and resume.
 */
package com.lorrenex.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ali.auth.third.ui.context.CallbackContext;
import com.alibaba.baichuan.android.trade.AlibcTrade;
import com.alibaba.baichuan.android.trade.callback.AlibcTradeCallback;
import com.alibaba.baichuan.android.trade.model.AlibcShowParams;
import com.alibaba.baichuan.android.trade.model.OpenType;
import com.alibaba.baichuan.android.trade.model.TradeResult;
import com.alibaba.baichuan.android.trade.page.AlibcBasePage;
import com.alibaba.baichuan.android.trade.page.AlibcPage;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.loopj.android.http.PersistentCookieStore;
import com.lorrenex.R;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.cookie.Cookie;

public class WebLoadsActivity extends Activity {
	WebView webview;
	WindowManager wm;
	/**
	 * Thin progress bar. While a page loads, its width is set to a fraction of sw, and it is
	 * hidden when loading reaches 100.
	 */
	View view;
	TextView titles;
	/**
	 * Screen width in pixels, read once in onCreate. The progress bar width scales against it.
	 */
	int sw;
	int sh;
	PullToRefreshWebView webviews;
	String home_title = "";
	int homes = 0;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_web);
		wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		sw = wm.getDefaultDisplay().getWidth();
		sh = wm.getDefaultDisplay().getHeight();
		// Null when the Intent has no url extra; the value is passed unchanged to AlibcPage.
		String urls = getIntent().getStringExtra("url");
		view = findViewById(R.id.view);
		titles = (TextView) findViewById(R.id.title);
		ImageButton back = (ImageButton) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();

			}
		});
		webviews = (PullToRefreshWebView) findViewById(R.id.webs);
		webview = webviews.getRefreshableView();// 获取到WebView
		webviews.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<WebView>() {// 设置下拉刷新监听

					@Override
					public void onPullDownToRefresh(PullToRefreshBase<WebView> refreshView) {

					
						// A reload runs onProgressChanged again, and its 100 branch ends the
						// refresh spinner.
						webview.reload();// 刷新webview

					}

					@Override
					public void onPullUpToRefresh(PullToRefreshBase<WebView> refreshView) {

					}

				});
		// Each load bypasses the cache, so a pull-down reload fetches fresh content.
		webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webview.getSettings().setAllowFileAccess(true);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setAppCacheEnabled(true);
		webview.getSettings().setDomStorageEnabled(true);
		webview.getSettings().setDatabaseEnabled(true);
		Map<String, String> exParams = new HashMap<String, String>();
		exParams.put("isv_code", "111");
		AlibcShowParams showParams = new AlibcShowParams(OpenType.H5, true);
		AlibcBasePage detailPage = new AlibcPage(urls);
		AlibcTrade.show(this, webview, new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true marks these app-scheme links as handled, so the WebView does not
				// navigate to them at all.
				if (url.startsWith("tmall://") || url.startsWith("taobao://") || url.startsWith("tbopen://")) {
					return true;
				} else if (AlibcTrade.isAliUrl(url)) {
					// URLs the SDK recognises are left for the WebView to load normally, with no
					// cookie copy.
					return false;
				} else {
				
					 // Any other URL gets its cookies synced before it is loaded explicitly.
					 // Returning true stops the WebView from loading it a second time.
					 syncCookie(WebLoadsActivity.this, url);
					view.loadUrl(url);
					return true;
				}
				
			}
		}
		, new WebChromeClients()
		, detailPage, showParams, null, exParams, new AlibcTradeCallback() {
			@Override
			public void onTradeSuccess(TradeResult tradeResult) {
				// 交易成功
			}

			@Override
			public void onFailure(int i, String s) {
				// 交易失败
			}
		});

	}
	/**
	 * Drives the progress bar and the title. As an inner class it reads the activity's view, sw,
	 * webviews and titles fields.
	 */
	public class WebChromeClients extends WebChromeClient {

		@Override
		public void onProgressChanged(WebView views, int newProgress) {
			 if (newProgress==100) {//加载完毕后结束刷新
                 // Ends any pull-down refresh. The call also happens on ordinary loads when no
                 // refresh is active.
                 webviews.onRefreshComplete();
                 view.setVisibility(View.GONE);
              
             }else {
             	// Hiding the bar at 100 and showing it again on the next lower value lets every
             	// new load display the bar afresh.
             	if (view.getVisibility() == View.GONE) {
     				view.setVisibility(View.VISIBLE);
     			}
             	ViewGroup.LayoutParams params = view.getLayoutParams();
     			// Float division keeps the fraction: 40 becomes 0.4, and on a 1080-pixel screen
     			// the width is 0.4 × 1080 = 432. Integer 40/100 would give 0.
     			float progress = (float) newProgress / 100;
     			float width = progress * sw;
     			params.width = (int) width;
     			view.setLayoutParams(params);
              
              
             }

			super.onProgressChanged(views, newProgress);
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);
			titles.setText(title);
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed only while history exists; otherwise the default handling finishes the
		// activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && webview.canGoBack()) {
			webview.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Every result is handed to the SDK's CallbackContext, so screens the SDK started can
	    // report back.
	    CallbackContext.onActivityResult(requestCode, resultCode, data);
	}
    private void syncCookie( Context context, String url){
		// Any exception ends the copy and is swallowed by the empty catch, leaving whatever
		// cookies were set up to that point.
		try{
	    //cookies添加到WebView用到的CookieSyncManager
	    CookieSyncManager.createInstance(context);//创建CookieSyncManager
	    CookieManager cookieManager = CookieManager.getInstance();//获取Manager
	    cookieManager.setAcceptCookie(true);
	    // All WebView cookies are cleared first, so afterwards the WebView holds only the
	    // persisted cookies that match this URL's host.
	    cookieManager.removeSessionCookie();	//移除系统cookie
	    cookieManager.removeAllCookie();
	   
	    	        cookieManager.getCookie(url);
	    	
	    	PersistentCookieStore cookieStore = new PersistentCookieStore(context);
	    	List<Cookie> cookies = cookieStore.getCookies();
	    	// Uri.parse gives a null host for a URL without one, and cookieMatchesHost then
	    	// rejects every cookie.
	    	String host = Uri.parse(url).getHost();
	    	for (int i = 0; i < cookies.size(); i++) {
	    		if (!cookieMatchesHost(cookies.get(i), host)) {
	    			continue;
	    		}
			
	        		// Rebuilds a cookie string from name, value, domain and path only; expiry and
	        		// the secure flag are not carried over.
	        		String cookieStr =cookies.get(i).getName() + "=" + cookies.get(i).getValue() + "; domain=" +cookies.get(i).getDomain() + "; path=" +cookies.get(i).getPath();

	            	cookieManager.setCookie(url, cookieStr);//cookies是在HttpClient中获得的cookie
	            	// The sync runs after each cookie is set, so cookies written before a failure
	            	// are still flushed.
	            	CookieSyncManager.getInstance().sync();
	       
			
			}
	    	
	    	cookieManager.getCookie(url);

		}catch(Exception e){
		    
        }

		
		
	} 
    /**
     * Case-insensitive domain-suffix match with any leading dot removed. A domain ".Shop.test"
     * matches the hosts "shop.test" and "m.shop.test", but not "myshop.test", because the suffix
     * check includes the dot.
     */
    private static boolean cookieMatchesHost(Cookie cookie, String host) {
    	String domain = cookie.getDomain();
    	if (domain == null || host == null) {
    		return false;
    	}
    	domain = domain.toLowerCase(Locale.US);
    	if (domain.startsWith(".")) {
    		domain = domain.substring(1);
    	}
    	// A domain of just "." becomes empty after stripping and is rejected rather than compared.
    	if (domain.length() == 0) {
    		return false;
    	}
    	host = host.toLowerCase(Locale.US);
    	return host.equals(domain) || host.endsWith("." + domain);
    }
    @Override
    protected void onPause() {
    	super.onPause();
    	// MobclickAgent gets a pause and a resume call to match each lifecycle change of this
    	// screen.
    	MobclickAgent.onPause(this);
    }
    @Override
    protected void onResume() {
    	super.onResume();
    	MobclickAgent.onResume(this);
    }
}
