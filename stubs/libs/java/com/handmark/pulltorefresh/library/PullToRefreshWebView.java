// Stands in for the handmark Android-PullToRefresh library's PullToRefreshWebView: a pull-to-refresh
// frame around a WebView.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class PullToRefreshWebView extends PullToRefreshBase<WebView> {

	public PullToRefreshWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected WebView createRefreshableView(Context context) {
		return new WebView(context);
	}

	@Override
	protected boolean isAtTop() {
		return getRefreshableView().getScrollY() == 0;
	}
}
