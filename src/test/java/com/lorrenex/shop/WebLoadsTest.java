/*
 * Tests WebLoadsActivity, the in-app web screen opened with a url extra. It loads that URL in the
 * WebView inside a PullToRefreshWebView, shows loading progress as a strip, puts the page title in
 * the header, walks web history on back, and handles followed links in its WebViewClient. The
 * tests call the chrome and view clients directly through ShadowWebView instead of loading real
 * pages.
 */
package com.lorrenex.shop;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.lorrenex.AppTestCase;
import com.lorrenex.R;
import com.lorrenex.home.WebLoadsActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class WebLoadsTest extends AppTestCase {

    private WebLoadsActivity page;

    private WebView web() {
        return ((PullToRefreshWebView) page.findViewById(R.id.webs)).getRefreshableView();
    }

    private void open(String url) {
        page = launch(WebLoadsActivity.class, new Intent(app, WebLoadsActivity.class).putExtra("url", url));
    }

    @Test
    public void loadsTitleProgressAndBack() {
        String url = WEB + "page/item-560000000001.html";
        open(url);
        ShadowWebView web = shadowOf(web());
        assertEquals(url, web.getLastLoadedUrl());

        WebChromeClient chrome = web.getWebChromeClient();
        View strip = page.findViewById(R.id.view);
        // At 50 percent progress the strip is visible and sw / 2 wide. At 100 it is gone and the
        // received title is shown.
        int sw = page.getWindowManager().getDefaultDisplay().getWidth();
        chrome.onProgressChanged(web(), 50);
        assertEquals(View.VISIBLE, strip.getVisibility());
        assertEquals(sw / 2, strip.getLayoutParams().width);
        chrome.onReceivedTitle(web(), "夏季 碎花 连衣裙 女");
        chrome.onProgressChanged(web(), 100);
        assertEquals(View.GONE, strip.getVisibility());
        assertEquals("夏季 碎花 连衣裙 女", ((TextView) page.findViewById(R.id.title)).getText().toString());

        // back walks the web history first, and leaves the screen only when there is none
        web.setCanGoBack(true);
        // With history present, one key down calls goBack once and the screen stays open.
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(page.isFinishing());
        web.setCanGoBack(false);
        // With no history, the down and up pair finishes the activity, and goBack is not called
        // again.
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, web.getGoBackInvocations());
        assertTrue(page.isFinishing());
    }

    @Test
    public void followedLinksGetTheAppCookiesOfTheirHost() throws Exception {
        // The signed-in user's cookie must be set in CookieManager for a link on the app's own
        // host before that link loads.
        String cookie = signInNewUser();
        open(WEB + "page/banner-1.html");
        WebViewClient client = shadowOf(web()).getWebViewClient();
        String next = WEB + "page/item-560000000002.html";
        client.shouldOverrideUrlLoading(web(), next);
        assertEquals(next, shadowOf(web()).getLastLoadedUrl());
        assertTrue(CookieManager.getInstance().getCookie(next).contains(cookie));

        // A link to another host loads but gets no cookie. A custom-scheme link is taken over
        // (true) and an https link to another site is handed back to the WebView (false). The last
        // loaded URL stays the other host's page, so the app loaded neither of those two itself.
        client.shouldOverrideUrlLoading(web(), "http://other.example/x.html");
        assertNull(CookieManager.getInstance().getCookie("http://other.example/x.html"));
        assertTrue(client.shouldOverrideUrlLoading(web(), "taobao://item.taobao.com/item.htm?id=1"));
        assertFalse(client.shouldOverrideUrlLoading(web(), "https://item.taobao.com/item.htm?id=1"));
        assertEquals("http://other.example/x.html", shadowOf(web()).getLastLoadedUrl());
    }
}
