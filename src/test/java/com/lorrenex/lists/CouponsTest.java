/*
 * Checks the Coupons tab (index 2): its items against the server's default sort, the
 * claimed-percentage bar and discount text, the platform glyphs, and the sort tabs. The sort tabs
 * are found both inside the grid and in the separate toptop bar. Each tap must reload in the
 * server's order for that sort and flip the price arrows and highlight colour the same way in both
 * places. The sort must hold through paging and refresh. sortBy, assertArrows and assertLit hold
 * the checks these tests share.
 */
package com.lorrenex.lists;

import android.app.Dialog;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrenex.R;
import com.lorrenex.ShadowAsyncHttpResponseHandler;
import com.lorrenex.home.MainActivity;
import com.lorrenex.home.QuanSouSuoActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J6: the Coupons tab, its sort tabs (TabSelect) and the sort's paging. */
public class CouponsTest extends ListScreens {

    @Test
    public void couponList() throws Exception {
        MainActivity main = launch(MainActivity.class);
        View quan = tab(main, 2);
        GridView g = grid(quan);
        assertEquals(serverTitles("m=quan&sort=default"), titles(g));
        // Item 1: Tmall, 640 of 1000 coupons claimed, 20 off 59; item 2: Taobao, 420 of 500, 10 off 19.9.
        List<String> bars = rows(g, R.id.bar_bar), percents = rows(g, R.id.percent);
        // Worked numbers: 640 / 1000 = 64% and 420 / 500 = 84% claimed; 20 / 59 ≈ 0.339 shows as
        // 34% and 10 / 19.9 ≈ 0.503 as 50%.
        assertEquals("64%", bars.get(0));
        assertEquals("领券立减34%", percents.get(0));
        assertEquals("84%", bars.get(1));
        assertEquals("领券立减50%", percents.get(1));
        // The two platforms get different glyphs.
        List<String> icons = rows(g, R.id.types);
        assertEquals("\u21ba", icons.get(0)); // {fe-spin2}
        assertEquals("\u21bb", icons.get(1)); // {fe-spin1}
        String tapped = tapItem(g, 1);
        assertOpensItem(nextStarted(), tapped);

        quan.findViewById(R.id.sort_quan).performClick();
        assertOpens(QuanSouSuoActivity.class, nextStarted());
    }

    @Test
    public void sortTabsReloadInTheServersOrder() throws Exception {
        MainActivity main = launch(MainActivity.class);
        View quan = tab(main, 2);
        GridView g = grid(quan);
        View bar = quan.findViewById(R.id.toptop);

        // The first price tap asks for sort=price and lights the down arrow; the second asks for
        // price_desc and lights the up arrow instead.
        sortBy(g, R.id.price_btn);
        assertEquals(serverTitles("m=quan&sort=price"), titles(g));
        assertArrows(g, R.drawable.ic_brand_sort_up_default, R.drawable.ic_brand_sort_down);
        assertArrows(bar, R.drawable.ic_brand_sort_up_default, R.drawable.ic_brand_sort_down);
        assertLit(g, R.id.price_text, true);
        assertLit(bar, R.id.price_text, true);
        assertLit(g, R.id.default_btn, false);

        sortBy(g, R.id.price_btn);
        assertEquals(serverTitles("m=quan&sort=price_desc"), titles(g));
        assertArrows(g, R.drawable.ic_brand_sort_up, R.drawable.ic_branch_sort_down_default);
        assertArrows(bar, R.drawable.ic_brand_sort_up, R.drawable.ic_branch_sort_down_default);

        // Moving to another sort returns both arrows to their default images and unlights price.
        sortBy(g, R.id.volume_btn);
        assertEquals(serverTitles("m=quan&sort=volume"), titles(g));
        assertArrows(g, R.drawable.ic_brand_sort_up_default, R.drawable.ic_branch_sort_down_default);
        assertLit(g, R.id.price_text, false);
        assertLit(g, R.id.volume_btn, true);

        sortBy(g, R.id.zk_btn);
        assertEquals(serverTitles("m=quan&sort=rate"), titles(g));
        assertLit(bar, R.id.zk_btn, true);
        assertLit(bar, R.id.volume_btn, false);

        sortBy(g, R.id.default_btn);
        assertEquals(serverTitles("m=quan&sort=default"), titles(g));
        assertLit(g, R.id.default_btn, true);
        assertLit(g, R.id.zk_btn, false);

        // a failed reload takes its dialog down, toasts and keeps the list
        ShadowAsyncHttpResponseHandler.offline = true;
        sortBy(g, R.id.volume_btn);
        assertEquals("网络连接失败", ShadowToast.getTextOfLatestToast());
        assertEquals(serverTitles("m=quan&sort=default"), titles(g));
    }

    @Test
    public void failedFirstPageToastsAndAPullRetries() throws Exception {
        MainActivity main = launch(MainActivity.class);
        View home = tab(main, 0);
        waitUntil("home", () -> home.findViewById(R.id.loadings).getVisibility() == View.GONE);
        ShadowAsyncHttpResponseHandler.offline = true;
        GridView g = failedFirstLoad(tab(main, 2));
        refresh(g);
        assertEquals(serverTitles("m=quan&sort=default"), titles(g));
    }

    @Test
    public void sortStartsAtPageOneAndHoldsThroughPagingAndRefresh() throws Exception {
        MainActivity main = launch(MainActivity.class);
        GridView g = grid(tab(main, 2));
        ShadowAsyncHttpResponseHandler.garbled = "oops"; // a failed page is asked for again
        failedPage(g);
        nextPage(g);
        assertEquals(serverTitles("m=quan&sort=default", "m=quan&sort=default&p=2"), titles(g));

        // From the top again: sort=volume must start at page 1, the next page must be volume's
        // page 2, and a refresh must return to volume's page 1 rather than default.
        g.setSelection(0);
        relayout(g);
        sortBy(g, R.id.volume_btn);
        assertEquals(serverTitles("m=quan&sort=volume"), titles(g));
        nextPage(g);
        assertEquals(serverTitles("m=quan&sort=volume", "m=quan&sort=volume&p=2"), titles(g));
        refresh(g);
        assertEquals(serverTitles("m=quan&sort=volume"), titles(g));
    }

    /** Taps a sort tab in the list's header; the reload shows program_dialog until it is answered. */
    private static void sortBy(GridView g, int tab) {
        // The last shown dialog is taken as the progress dialog and must carry circleProgressbar,
        // so a different dialog fails here. Its dismissal marks the arrival of the server's
        // answer.
        g.findViewById(tab).performClick();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        Dialog progress = shown.get(shown.size() - 1);
        assertNotNull(progress.findViewById(R.id.circleProgressbar));
        assertTrue(progress.isShowing());
        waitUntil("sorted list", () -> !progress.isShowing());
    }

    /**
     * Compares the resource id each arrow's drawable was created from, read through the
     * Robolectric shadow.
     */
    private static void assertArrows(View bar, int up, int down) {
        assertEquals(up, shadowOf(((ImageView) bar.findViewById(R.id.price_up)).getDrawable()).getCreatedFromResId());
        assertEquals(down, shadowOf(((ImageView) bar.findViewById(R.id.price_down)).getDrawable()).getCreatedFromResId());
    }

    /**
     * Lit text uses the reds colour and unlit text black_1; getColor is given a null theme.
     */
    private static void assertLit(View bar, int tab, boolean lit) {
        int color = bar.getResources().getColor(lit ? R.color.reds : R.color.black_1, null);
        assertEquals(color, ((TextView) bar.findViewById(tab)).getCurrentTextColor());
    }
}
