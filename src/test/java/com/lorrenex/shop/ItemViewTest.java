/*
 * Tests the product detail screen. open launches ItemViewActivity with an item id and waits for
 * its loading view to go. The tests then read the title, prices, buttons and description, follow
 * the share, buy and coupon intents, toggle the favourite, and check that the header fades in
 * while scrolling. Buttons that need an account open LoginActivity until signInNewUser has run.
 * The static switches garbled and offline on ShadowAsyncHttpResponseHandler make answers fail, so
 * the tests can check that the loading and favour spinners still stop.
 */
package com.lorrenex.shop;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.lorrenex.AppTestCase;
import com.lorrenex.R;
import com.lorrenex.ShadowAsyncHttpResponseHandler;
import com.lorrenex.home.ItemViewActivity;
import com.lorrenex.home.LoginActivity;
import com.lorrenex.home.WebLoadsActivity;
import com.lorrenex.plug.MyScrollView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ItemViewTest extends AppTestCase {

    /**
     * Every test enters through here. The wait ends when the activity hides R.id.loadings, which
     * the failure test shows happens after a failed answer too.
     */
    private ItemViewActivity open(String id) {
        Intent intent = new Intent(app, ItemViewActivity.class).putExtra("id", id);
        ItemViewActivity item = launch(ItemViewActivity.class, intent);
        View loading = item.findViewById(R.id.loadings);
        waitUntil("item " + id, () -> loading.getVisibility() == View.GONE);
        return item;
    }

    private static String text(ItemViewActivity item, int id) {
        return ((TextView) item.findViewById(id)).getText().toString();
    }

    private static boolean shown(ItemViewActivity item, int id) {
        return item.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Consumes the next started activity intent, so each call checks a new start rather than an
     * earlier one.
     */
    private void assertOpensLogin() {
        Intent next = nextStarted();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void showsItemAndShares() {
        ItemViewActivity item = open("1");
        assertEquals("夏季 碎花 连衣裙 女", text(item, R.id.item_title));
        assertEquals("39", text(item, R.id.coupon_price));
        assertEquals("¥59", text(item, R.id.price));
        assertEquals("20", text(item, R.id.couponMoney));
        assertTrue(shown(item, R.id.quan_btn));
        assertEquals("去天猫抢购", ((Button) item.findViewById(R.id.go)).getText().toString());
        WebView desc = (WebView) item.findViewById(R.id.webview);
        assertTrue(shadowOf(desc).getLastLoadData().data.contains("<p>夏季 碎花 连衣裙 女</p>"));
        // Item 2 gets the other buy label, which shows the label follows the item and is not fixed
        // in the layout.
        assertEquals("去淘宝抢购", ((Button) open("2").findViewById(R.id.go)).getText().toString());

        item.findViewById(R.id.share).performClick();
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Share goes through a chooser that wraps the ACTION_SEND intent. Its text carries the
        // coupon price, 39, and ends with the item's page path for id 1.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("夏季 碎花 连衣裙 女", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("¥39元"));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("/id/1.html"));

        // the header turns from clear to white as the page scrolls, the title appearing past half a screen width
        MyScrollView scroll = (MyScrollView) item.findViewById(R.id.scroll);
        View tops = item.findViewById(R.id.tops);
        // sw is the display width in pixels. At sw/4 the alpha is 255/2 = 127, within 1, which
        // fits a linear fade that reaches full white at sw/2. Scrolling to sw is well past that
        // point, giving an alpha of 255 and a visible title.
        int sw = item.getWindowManager().getDefaultDisplay().getWidth();
        scroll.scrollTo(0, sw / 4);
        assertEquals(255 / 2, ((ColorDrawable) tops.getBackground()).getAlpha(), 1);
        assertFalse(shown(item, R.id.title));
        scroll.scrollTo(0, sw);
        assertTrue(shown(item, R.id.title));
        assertEquals(255, ((ColorDrawable) tops.getBackground()).getAlpha());
    }

    @Test
    public void loginGatesThenBuyAndCoupon() throws Exception {
        ItemViewActivity item = open("1");
        // While signed out, favour shows a toast and opens login, and go and quan_btn open login
        // too. Each case is checked by consuming one started intent.
        item.findViewById(R.id.favor_btn).performClick();
        assertEquals("赶紧去登陆吧！！", ShadowToast.getTextOfLatestToast());
        assertOpensLogin();
        item.findViewById(R.id.go).performClick();
        assertOpensLogin();
        item.findViewById(R.id.quan_btn).performClick();
        assertOpensLogin();

        // signed in while the page stays open, both buttons go on
        signInNewUser();
        item.findViewById(R.id.go).performClick();
        Intent buy = nextStarted();
        assertEquals(Intent.ACTION_VIEW, buy.getAction());
        // Buy opens the item URL in a VIEW intent. The coupon button opens the in-app web screen
        // on a WEB-relative page named with the same numeric item id.
        assertEquals("https://item.taobao.com/item.htm?id=560000000001", buy.getDataString());
        item.findViewById(R.id.quan_btn).performClick();
        Intent coupon = nextStarted();
        assertEquals(WebLoadsActivity.class.getName(), coupon.getComponent().getClassName());
        assertEquals(WEB + "page/quan-560000000001.html", coupon.getStringExtra("url"));
    }

    @Test
    public void favouriteToggles() throws Exception {
        // The cookie lets call read the user's favourites list, so the server's state is checked
        // as well as the screen.
        String cookie = signInNewUser();
        ItemViewActivity item = open("3");
        assertTrue(shown(item, R.id.unfavor));
        item.findViewById(R.id.favor_btn).performClick();
        waitUntil("added", () -> shown(item, R.id.favor));
        assertFalse(shown(item, R.id.unfavor));
        assertEquals("已添加收藏", ShadowToast.getTextOfLatestToast());
        assertTrue(call("index.php?g=api&m=favor&a=item", null, cookie).contains("560000000003"));
        // A fresh open of item 3 must start in the favoured state, which shows the state comes
        // from the server and not from the first activity.
        assertTrue(shown(open("3"), R.id.favor));

        // A second click on the first activity removes the favourite. favor and unfavor are never
        // shown together.
        item.findViewById(R.id.favor_btn).performClick();
        waitUntil("removed", () -> shown(item, R.id.unfavor));
        assertFalse(shown(item, R.id.favor));
        assertEquals("已取消收藏", ShadowToast.getTextOfLatestToast());
        assertFalse(call("index.php?g=api&m=favor&a=item", null, cookie).contains("560000000003"));
    }

    @Test
    public void favouriteWithLostSessionSignsOut() {
        // Sets a stored userid with no session behind it. The favour request is then refused, and
        // the app clears userid and opens login.
        app.getSharedPreferences("user", 0).edit().putString("userid", "1").commit();
        ItemViewActivity item = open("3");
        item.findViewById(R.id.favor_btn).performClick();
        waitUntil("answer", () -> shown(item, R.id.unfavor));
        assertOpensLogin();
        assertEquals("", app.getSharedPreferences("user", 0).getString("userid", ""));
    }

    @Test
    public void failuresEndLoading() throws Exception {
        signInNewUser();
        // With garbled set, the item answer cannot be parsed. open still returns because loading
        // is hidden, and the network-failure toast is shown.
        ShadowAsyncHttpResponseHandler.garbled = "oops";
        open("1");
        assertEquals("网络连接失败", ShadowToast.getTextOfLatestToast());
        ShadowAsyncHttpResponseHandler.garbled = null;
        ItemViewActivity item = open("3");
        // Item 3 is opened while online so its page is ready. Going offline then fails both a new
        // open and the favour request, after which unfavor shows and the favour spinner is hidden.
        ShadowAsyncHttpResponseHandler.offline = true;
        open("1");
        item.findViewById(R.id.favor_btn).performClick();
        waitUntil("favour answer", () -> shown(item, R.id.unfavor));
        assertFalse(shown(item, R.id.favor_loading));
    }
}
