// Stands in for AlibcTrade of the Alibaba Baichuan trade SDK, which no registry serves. No trade is
// made: a page is opened as a web page (in the browser, or in the caller's WebView), and the
// callback is never called, since no trade happens and nothing fails.
package com.alibaba.baichuan.android.trade;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alibaba.baichuan.android.trade.callback.AlibcTradeCallback;
import com.alibaba.baichuan.android.trade.model.AlibcShowParams;
import com.alibaba.baichuan.android.trade.page.AlibcBasePage;

import java.util.Map;

public class AlibcTrade {

	private AlibcTrade() {
	}

	/** Opens the page's URL with an ACTION_VIEW intent. taokeParams (always null in the app) is ignored. */
	public static void show(Activity activity, AlibcBasePage page, AlibcShowParams showParams,
			Object taokeParams, Map<String, String> exParams, AlibcTradeCallback callback) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(page.getUrl())));
	}

	/** Sets both clients on the WebView and loads the page's URL in it. */
	public static void show(Activity activity, WebView webView, WebViewClient webViewClient,
			WebChromeClient webChromeClient, AlibcBasePage page, AlibcShowParams showParams,
			Object taokeParams, Map<String, String> exParams, AlibcTradeCallback callback) {
		webView.setWebViewClient(webViewClient);
		webView.setWebChromeClient(webChromeClient);
		webView.loadUrl(page.getUrl());
	}

	/** Whether the URL's host is taobao.com or tmall.com, or under one of them. */
	public static boolean isAliUrl(String url) {
		String host = url == null ? null : Uri.parse(url).getHost();
		if (host == null) {
			return false;
		}
		host = host.toLowerCase();
		return host.equals("taobao.com") || host.endsWith(".taobao.com")
				|| host.equals("tmall.com") || host.endsWith(".tmall.com");
	}
}
