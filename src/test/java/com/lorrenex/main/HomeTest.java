/*
 * Drives the home fragment of MainActivity against the test server. Most tests first set the
 * "home_data" cache entry, either removing it or seeding it, then launch and wait on the item
 * grid. They check the banners, the header blocks, the category grid, item clicks, paging, the
 * cached-then-refreshed start, a failed first load and the cart's login gate. startHome stores the
 * fragment's view in the home field, which items() and the test bodies read, so it must run first.
 * Answers fetched with call(...) serve as the expected values.
 */
package com.lorrenex.main;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.handmark.pulltorefresh.library.PullToRefreshHeadGridView;
import com.lorrenex.AppTestCase;
import com.lorrenex.R;
import com.lorrenex.ShadowAsyncHttpResponseHandler;
import com.lorrenex.home.CateItemListActivity;
import com.lorrenex.home.HomeActivity;
import com.lorrenex.home.ItemViewActivity;
import com.lorrenex.home.LoginActivity;
import com.lorrenex.home.MainActivity;
import com.lorrenex.home.QuanSouSuoActivity;
import com.lorrenex.home.WebLoadsActivity;
import com.lorrenex.tools.ACache;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J2: the Home tab. */
public class HomeTest extends AppTestCase {

    /**
     * Root view of the home fragment; it is null until startHome sets it.
     */
    private View home;

    /**
     * Asserts that fragment 0 is the home screen before keeping its view, so every later lookup by
     * id searches that screen.
     */
    private MainActivity startHome() {
        MainActivity main = launch(MainActivity.class);
        assertTrue(main.fragments.get(0) instanceof HomeActivity);
        home = main.fragments.get(0).getView();
        return main;
    }

    /**
     * Unwraps the pull-to-refresh wrapper without waiting for a page, unlike ListScreens.grid, so
     * callers wait themselves with itemCount.
     */
    private GridView items() {
        return ((PullToRefreshHeadGridView) home.findViewById(R.id.temaiggv)).getRefreshableView();
    }

    /** Grid positions of the item cells (header, footer and fillers have no item). */
    private static int firstItemPosition(AdapterView<?> grid) {
        // Scans positions in order and returns the first one with a non-null item, or -1 if there
        // is none. For example, if positions 0 and 1 hold no item and position 2 does, it returns
        // 2.
        for (int p = 0; p < grid.getAdapter().getCount(); p++) if (grid.getAdapter().getItem(p) != null) return p;
        return -1;
    }

    private static int itemCount(AdapterView<?> grid) {
        // Counts only positions with an item, so header, footer and filler cells are not counted;
        // 10 is one page and 20 is two.
        int n = 0;
        for (int p = 0; p < grid.getAdapter().getCount(); p++) if (grid.getAdapter().getItem(p) != null) n++;
        return n;
    }

    private Intent clickAndGet(Runnable click) {
        // This first call takes away an intent left by earlier steps, so that the second call
        // returns the one started by this click; it drains a single intent, unlike the loops in
        // MeTabTest.
        nextStarted();
        click.run();
        waitUntil("click", () -> true);
        return nextStarted();
    }

    @Test
    public void homeShowsServerDataAndOpensItsTargets() throws Exception {
        // Without a cached copy, the screen loads from the server, so what it shows can be
        // compared with the server answer fetched next.
        ACache.get(app).remove("home_data");
        JSONObject data = new JSONObject(call("index.php?g=api", null, null)).getJSONObject("data");
        startHome();
        GridView grid = items();
        waitUntil("home items", () -> grid.getAdapter() != null && itemCount(grid) == 10);

        // banners: one page and one dot each, rotating; a click opens the current banner's url
        ViewPager banner = (ViewPager) home.findViewById(R.id.adgallery);
        JSONArray ad = data.getJSONArray("ad");
        assertEquals(ad.length(), banner.getAdapter().getCount());
        assertEquals(ad.length(), ((LinearLayout) home.findViewById(R.id.ovl_oo)).getChildCount());
        assertEquals(0, banner.getCurrentItem());
        // Advancing the main looper by 3.1 seconds must move the banner from page 0 to page 1, so
        // the rotation happens within that time.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals(1, banner.getCurrentItem());
        // Takes the view of the rotated-to page, so the click must carry ad[1]'s url, not ad[0]'s.
        View page = (View) banner.getAdapter().instantiateItem(banner, banner.getCurrentItem());
        Intent web = clickAndGet(page::performClick);
        assertEquals(WebLoadsActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(ad.getJSONObject(1).getString("url"), web.getStringExtra("url"));

        // server-driven blocks are built into the header
        LinearLayout blocks = (LinearLayout) ((ViewGroup) home.findViewById(R.id.homes)).getChildAt(0);
        // Child 0 of the homes container must hold one view per entry of the server's layout
        // array.
        assertEquals(data.getJSONArray("layout").length(), blocks.getChildCount());

        // category grid: a category opens its list, the last ("more") the category screen
        AdapterView<?> cates = (AdapterView<?>) home.findViewById(R.id.index_head_category_girdView);
        JSONArray cate = data.getJSONArray("cate");
        assertEquals(cate.length(), cates.getAdapter().getCount());
        // Position 1 is clicked with a null view; the list screen must get cate[1]'s name as title
        // and its item_cate as cid.
        Intent list = clickAndGet(() -> cates.performItemClick(null, 1, 1));
        assertEquals(CateItemListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals(cate.getJSONObject(1).getString("name"), list.getStringExtra("title"));
        assertEquals(cate.getJSONObject(1).getString("item_cate"), list.getStringExtra("cid"));
        // The last category position is the "more" entry.
        int more = cate.length() - 1;
        Intent cateScreen = clickAndGet(() -> cates.performItemClick(null, more, more));
        assertEquals(QuanSouSuoActivity.class.getName(), cateScreen.getComponent().getClassName());

        // item grid: a click opens that item's detail
        int first = firstItemPosition(grid);
        // Grid positions are offset by the non-item cells, so first + 1 is the second item and is
        // checked against items[1]'s id.
        Intent item = clickAndGet(() -> grid.performItemClick(null, first + 1, 1));
        assertEquals(ItemViewActivity.class.getName(), item.getComponent().getClassName());
        assertEquals(data.getJSONArray("items").getJSONObject(1).getString("id"), item.getStringExtra("id"));
        // sort button: the category screen
        Intent sort = clickAndGet(() -> home.findViewById(R.id.sort).performClick());
        assertEquals(QuanSouSuoActivity.class.getName(), sort.getComponent().getClassName());

        // the data is cached for the next start
        assertEquals(data.getJSONArray("items").getJSONObject(0).getString("id"),
                new JSONObject(ACache.get(app).getAsString("home_data")).getJSONObject("data")
                        .getJSONArray("items").getJSONObject(0).getString("id"));
    }

    @Test
    public void lastItemLoadsTheNextPage() throws Exception {
        // With no cache, paging starts from the server's first page.
        ACache.get(app).remove("home_data");
        // The expected id is the first item of page 2, which is the item that must follow the
        // first ten.
        String page2first = new JSONObject(call("index.php?g=api&p=2", null, null)).getJSONObject("data")
                .getJSONArray("items").getJSONObject(0).getString("id");
        startHome();
        GridView grid = items();
        waitUntil("home items", () -> grid.getAdapter() != null && itemCount(grid) == 10);
        // a page that fails gives the footer back, and the next scroll asks for it again
        ShadowAsyncHttpResponseHandler.offline = true;
        // Scrolling to the last position reaches the footer and asks for the next page; with
        // offline set, that request fails.
        grid.setSelection(grid.getAdapter().getCount() - 1);
        relayout(grid);
        View loading = grid.findViewById(R.id.moreloads), more = grid.findViewById(R.id.moredata);
        assertEquals(View.VISIBLE, loading.getVisibility());
        waitUntil("failed page", () -> loading.getVisibility() != View.VISIBLE);
        // After the failure the "more" footer is shown again, so the user can scroll for the page
        // again.
        assertEquals(View.VISIBLE, more.getVisibility());
        ShadowAsyncHttpResponseHandler.offline = false;
        // Going to the top and back to the end is a fresh scroll to the end, which asks for page 2
        // again, now online.
        grid.setSelection(0);
        relayout(grid);
        grid.setSelection(grid.getAdapter().getCount() - 1);
        waitUntil("page 2", () -> itemCount(grid) == 20);
        int first = firstItemPosition(grid);
        // The item at first + 10 is page 2's first; adapter items are Maps keyed by the JSON field
        // names.
        assertEquals(page2first, ((Map<?, ?>) grid.getAdapter().getItem(first + 10)).get("id"));
    }

    @Test
    public void cachedHomeIsShownThenRefreshed() throws Exception {
        // Seeds the cache with a changed server answer: only banner ad[2] and a replaced first
        // title, so the cached view and the refreshed one can be told apart. This needs at least
        // three banners on the server.
        JSONObject cached = new JSONObject(call("index.php?g=api", null, null));
        JSONObject data = cached.getJSONObject("data");
        String fresh = data.getJSONArray("items").getJSONObject(0).getString("title");
        JSONArray oneBanner = new JSONArray().put(data.getJSONArray("ad").getJSONObject(2));
        data.put("ad", oneBanner);
        data.getJSONArray("items").getJSONObject(0).put("title", "cached title");
        ACache.get(app).put("home_data", cached.toString());

        startHome();
        GridView grid = items();
        // the banners come from the cache only
        assertEquals(1, ((ViewPager) home.findViewById(R.id.adgallery)).getAdapter().getCount());
        // the items are refreshed from the server behind it, and the cache with them
        int first = firstItemPosition(grid);
        // Waits until the first item's title is the server's again, proving a refresh ran after
        // the cached start; the cache must then hold it too.
        waitUntil("refresh", () -> fresh.equals(((Map<?, ?>) grid.getAdapter().getItem(first)).get("title")));
        assertTrue(ACache.get(app).getAsString("home_data").contains(fresh));
    }

    @Test
    public void failedFirstLoadShowsAnEmptyGridThatAPullRetries() {
        ACache.get(app).remove("home_data");
        // Setting garbled makes the first load fail, as failedFirstLoad in ListScreens also relies
        // on.
        ShadowAsyncHttpResponseHandler.garbled = "oops";
        startHome();
        GridView grid = items();
        waitUntil("loading hidden", () -> home.findViewById(R.id.loadings).getVisibility() == View.GONE);
        assertEquals("网络连接失败", ShadowToast.getTextOfLatestToast());
        ShadowAsyncHttpResponseHandler.garbled = null;
        // With garbled cleared, a pull on the wrapper must fill one page of 10 items into the grid
        // that was left empty.
        pullDown(home.findViewById(R.id.temaiggv));
        waitUntil("refreshed", () -> itemCount(grid) == 10);
    }

    @Test
    public void cartNeedsALogin() {
        // Clearing the "user" preferences leaves nobody signed in, so the cart must open
        // LoginActivity.
        app.getSharedPreferences("user", 0).edit().clear().commit();
        startHome();
        Intent login = clickAndGet(() -> home.findViewById(R.id.carts).performClick());
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
    }
}
