/*
 * Checks the 9.9 tab (index 1) and the 19.9 tab (index 5) of MainActivity against the server's jiu
 * and shijiu lists. The checks cover price limits, paging after a failed page, a refresh
 * restarting the page count, and item taps. It also checks each tab's failed first load followed
 * by a pull-down. The cart buttons on the 9.9 and Coupons tabs must send a signed-out user to
 * LoginActivity and a signed-in user to the same ACTION_VIEW address.
 */
package com.lorrenex.lists;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import com.lorrenex.R;
import com.lorrenex.ShadowAsyncHttpResponseHandler;
import com.lorrenex.home.LoginActivity;
import com.lorrenex.home.MainActivity;
import com.lorrenex.home.QuanSouSuoActivity;
import com.lorrenex.home.ShijiuActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.*;

/** J4 (9.9 tab), J5 (19.9 tab) and the carts' login gate. */
public class CheapListsTest extends ListScreens {

    @Test
    public void nineNineList() throws Exception {
        MainActivity main = launch(MainActivity.class);
        View jiu = tab(main, 1);
        GridView g = grid(jiu);
        assertEquals(serverTitles("m=jiu"), titles(g));
        for (String price : rows(g, R.id.coupon_price)) {
            // substring(1) drops the leading character before parsing, so only the number is
            // compared with the 9.9 limit.
            assertTrue(price, Double.parseDouble(price.substring(1)) <= 9.9);
        }

        ShadowAsyncHttpResponseHandler.offline = true;
        // After a failed page, nextPage must still fetch page 2 and append it to page 1.
        failedPage(g);
        nextPage(g);
        assertEquals(serverTitles("m=jiu", "m=jiu&p=2"), titles(g));
        // A refresh leaves only page 1.
        refresh(g);
        assertEquals(serverTitles("m=jiu"), titles(g));
        // The pull-down started paging over: the next page asked for is 2 again.
        nextPage(g);
        assertEquals(serverTitles("m=jiu", "m=jiu&p=2"), titles(g));

        g.setSelection(0);
        relayout(g);
        String tapped = tapItem(g, 3);
        assertOpensItem(nextStarted(), tapped);
        jiu.findViewById(R.id.sort).performClick();
        assertOpens(QuanSouSuoActivity.class, nextStarted());
    }

    @Test
    public void nineteenNineIsTheSixthTab() throws Exception {
        MainActivity main = launch(MainActivity.class);
        View shijiu = tab(main, 5);
        assertTrue(main.fragments.get(5) instanceof ShijiuActivity);
        // Switching to tab 5 shows its fragment and hides the 9.9 one.
        assertTrue(main.fragments.get(5).isVisible());
        assertFalse(main.fragments.get(1).isVisible());
        GridView g = grid(shijiu);
        assertEquals(serverTitles("m=shijiu"), titles(g));
        List<String> prices = rows(g, R.id.coupon_price);
        boolean over99 = false;
        for (String price : prices) {
            double p = Double.parseDouble(price.substring(1));
            assertTrue(price, p <= 19.9);
            // over99 becomes true once any price is above 9.9, so the 19.9 list must hold at least
            // one item outside the 9.9 range.
            over99 |= p > 9.9;
        }
        assertTrue("19.9 list only shows 9.9 items: " + prices, over99);

        ShadowAsyncHttpResponseHandler.offline = true;
        failedPage(g);
        nextPage(g);
        assertEquals(serverTitles("m=shijiu", "m=shijiu&p=2"), titles(g));
        g.setSelection(0);
        relayout(g);
        String tapped = tapItem(g, 2);
        assertOpensItem(nextStarted(), tapped);
    }

    @Test
    public void firstLoadFailsThenPullDownLoads() throws Exception {
        MainActivity main = launch(MainActivity.class);
        // Tab 1 fails offline and tab 5 on an unparsable answer.
        ShadowAsyncHttpResponseHandler.offline = true;
        failsThenPullDownLoads(main, 1, "m=jiu");
        ShadowAsyncHttpResponseHandler.garbled = "oops";
        failsThenPullDownLoads(main, 5, "m=shijiu");
    }

    /** Tab i's first load fails (as the caller set); online again, a pull-down loads it. */
    private static void failsThenPullDownLoads(MainActivity main, int i, String query) throws Exception {
        // Clearing earlier toasts ensures the failure toast checked is this tab's own.
        ShadowToast.reset();
        GridView g = failedFirstLoad(tab(main, i));
        refresh(g);
        assertEquals(serverTitles(query), titles(g));
    }

    @Test
    public void cartsAskForLoginFirst() throws Exception {
        MainActivity main = launch(MainActivity.class);
        // Both tabs are opened up front, and the same views are clicked before and after signing
        // in.
        View jiu = tab(main, 1), quan = tab(main, 2);
        jiu.findViewById(R.id.carts).performClick();
        assertOpens(LoginActivity.class, nextStarted());
        quan.findViewById(R.id.carts).performClick();
        assertOpens(LoginActivity.class, nextStarted());

        signInNewUser();
        jiu.findViewById(R.id.carts).performClick();
        // Signed in, the cart opens a view intent, and both tabs must point at the same address.
        Intent cart = nextStarted();
        assertEquals(Intent.ACTION_VIEW, cart.getAction());
        quan.findViewById(R.id.carts).performClick();
        assertEquals(cart.getData(), nextStarted().getData());
    }
}
