/*
 * Checks the coupon category picker and a single category's item list against the server.
 * couponCategories flattens every group's sub_cate names into one list in server order and expects
 * the grid to show exactly that. It taps the third entry and checks the intent's title and cid. It
 * then routes HTTP through a local server that answers 500, set as the default ProxySelector, so
 * the next load gets an error status. categoryItems opens cid 3 directly and runs the paging,
 * refresh, tap and failure checks used for the other list screens.
 */
package com.lorrenex.lists;

import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import com.lorrenex.R;
import com.lorrenex.ShadowAsyncHttpResponseHandler;
import com.lorrenex.home.CateItemListActivity;
import com.lorrenex.home.QuanSouSuoActivity;
import com.lorrenex.home.SearchActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J7 (coupon categories, QuanSouSuoActivity) and J8 (a category's items, CateItemListActivity). */
public class CategoriesTest extends ListScreens {

    @Test
    public void couponCategories() throws Exception {
        // Names are collected group by group, so the expected order is each group's subcategories
        // in turn, in the groups' order.
        List<String> names = new ArrayList<>();
        JSONArray groups = new JSONObject(call("index.php?g=api&m=quancate", null, null)).getJSONArray("data");
        for (int i = 0; i < groups.length(); i++) {
            JSONArray subs = groups.getJSONObject(i).getJSONArray("sub_cate");
            for (int j = 0; j < subs.length(); j++) names.add(subs.getJSONObject(j).getString("name"));
        }

        QuanSouSuoActivity screen = launch(QuanSouSuoActivity.class);
        GridView grid = (GridView) screen.findViewById(R.id.grid_view_sosuo);
        waitUntil("categories", () -> grid.getAdapter() != null && grid.getChildCount() > 0);
        assertEquals(names, rows(grid, R.id.sub_cate_name));

        // populateItems makes Robolectric create the grid's item views, so getChildAt(2) exists
        // for the click.
        shadowOf(grid).populateItems();
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        Intent open = nextStarted();
        assertOpens(CateItemListActivity.class, open);
        // The title is a fixed prefix plus the tapped name, and this entry carries cid 3.
        assertEquals("优惠券 — " + names.get(2), open.getStringExtra("title"));
        assertEquals("3", open.getStringExtra("cid"));

        screen.findViewById(R.id.so_search_btn).performClick();
        assertOpens(SearchActivity.class, nextStarted());

        // The server answers an error status (a proxy stands in for it): no body, the failure toast.
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", ex -> {
            ex.sendResponseHeaders(500, -1);
            ex.close();
        });
        proxy.start();
        // The previous selector is kept so the finally block can restore it; without that, later
        // HTTP in the run would still go to this proxy after it stops.
        ProxySelector was = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, proxy.getAddress()));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
            }
        });
        try {
            launch(QuanSouSuoActivity.class);
            waitUntil("failure toast", () -> "网络连接失败".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            ProxySelector.setDefault(was);
            proxy.stop(0);
        }
    }

    @Test
    public void categoryItems() throws Exception {
        // The intent is built by hand with the same extras the category picker sends.
        Intent intent = new Intent(app, CateItemListActivity.class).putExtra("title", "优惠券 — 美食").putExtra("cid", "3");
        CateItemListActivity screen = launch(CateItemListActivity.class, intent);
        assertEquals("优惠券 — 美食", ((TextView) screen.findViewById(R.id.title)).getText().toString());
        GridView g = grid(screen.getWindow().getDecorView());
        List<String> cate = serverTitles("m=index&a=cate&cid=3");
        assertEquals(cate, titles(g));
        assertFalse(cate.isEmpty());
        // cid 3 has no second page on the server, which is why nextPage below leaves the list
        // unchanged.
        assertTrue(server("m=index&a=cate&cid=3&p=2", "title").isEmpty());

        nextPage(g); // the category has no second page
        assertEquals(cate, titles(g));
        refresh(g);
        assertEquals(cate, titles(g));
        g.setSelection(0);
        relayout(g);
        String tapped = tapItem(g, 3);
        assertOpensItem(nextStarted(), tapped);

        // A failed next page puts the footer back and lets the next be asked for; so does an unparsable one.
        ShadowAsyncHttpResponseHandler.offline = true;
        failedPage(g);
        ShadowAsyncHttpResponseHandler.garbled = "oops";
        failedPage(g);

        // A failed first load: the overlay goes with a toast; a pull-down once online loads the page.
        ShadowAsyncHttpResponseHandler.offline = true;
        GridView g2 = failedFirstLoad(launch(CateItemListActivity.class, intent).getWindow().getDecorView());
        refresh(g2);
        assertEquals(cate, titles(g2));
    }
}
