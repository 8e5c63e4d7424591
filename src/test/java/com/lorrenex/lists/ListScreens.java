package com.lorrenex.lists;

import android.content.Intent;
import android.database.DataSetObserver;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshHeadGridView;
import com.lorrenex.AppTestCase;
import com.lorrenex.R;
import com.lorrenex.ShadowAsyncHttpResponseHandler;
import com.lorrenex.home.ItemViewActivity;
import com.lorrenex.home.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** What the list screens' tests share: tabs, the pull-to-refresh grids, and the server's lists. */
abstract class ListScreens extends AppTestCase {

    /** Switches MainActivity to tab i and returns that tab's view. */
    static View tab(MainActivity main, int i) {
        RadioGroup tabs = (RadioGroup) main.findViewById(R.id.home_radio_button_group);
        tabs.check(tabs.getChildAt(i).getId());
        waitUntil("tab " + i, () -> main.fragments.get(i).getView() != null);
        return main.fragments.get(i).getView();
    }

    /** The grid of a screen holding temaiggv, once its first page is shown. */
    static GridView grid(View root) {
        GridView g = ((PullToRefreshHeadGridView) root.findViewById(R.id.temaiggv)).getRefreshableView();
        waitUntil("first page", () -> g.isShown() && g.getAdapter() != null && g.getChildCount() > 0);
        return g;
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString().replace("\u3000", "").trim();
    }

    /** The text of view id in every item row of the list, in order (headers and footers left out). */
    static List<String> rows(AbsListView list, int id) {
        List<String> out = new ArrayList<>();
        ListAdapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            if (a.getItem(i) != null) out.add(text(a.getView(i, null, list), id));
        }
        return out;
    }

    static List<String> titles(AbsListView list) {
        return rows(list, R.id.title);
    }

    /** The server's answer to index.php?g=api&query: field of each data row. */
    static List<String> server(String query, String field) throws Exception {
        JSONArray a = new JSONObject(call("index.php?g=api&" + query, null, null)).getJSONArray("data");
        List<String> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) out.add(a.getJSONObject(i).getString(field));
        return out;
    }

    static List<String> serverTitles(String... queries) throws Exception {
        List<String> out = new ArrayList<>();
        for (String q : queries) out.addAll(server(q, "title"));
        return out;
    }

    /** Scrolls to the last row; the footer's spinner shows the next page asked for; waits for its answer. */
    static void nextPage(GridView g) {
        g.setSelection(g.getAdapter().getCount() - 1);
        relayout(g);
        View loading = g.findViewById(R.id.moreloads), more = g.findViewById(R.id.moredata);
        assertEquals("paging spinner", View.VISIBLE, loading.getVisibility());
        waitUntil("next page", () -> loading.getVisibility() != View.VISIBLE);
        assertEquals(View.VISIBLE, more.getVisibility());
    }

    /** Asks for the next page while the test fails answers: the footer comes back; then, online again, scrolls to the top. */
    static void failedPage(GridView g) {
        nextPage(g);
        ShadowAsyncHttpResponseHandler.offline = false;
        ShadowAsyncHttpResponseHandler.garbled = null;
        g.setSelection(0);
        relayout(g);
    }

    /** The screen's first load fails as the test set: the overlay goes with the failure toast; then, online again, its grid. */
    static GridView failedFirstLoad(View root) {
        waitUntil("overlay gone", () -> root.findViewById(R.id.loadings).getVisibility() == View.GONE);
        assertEquals("网络连接失败", ShadowToast.getTextOfLatestToast());
        ShadowAsyncHttpResponseHandler.offline = false;
        ShadowAsyncHttpResponseHandler.garbled = null;
        return grid(root);
    }

    /** Scrolls back to the top and pulls the list down by hand; waits until the grid is refilled. */
    static void refresh(GridView g) {
        g.setSelection(0);
        relayout(g);
        final boolean[] changed = {false};
        DataSetObserver o = new DataSetObserver() {
            @Override
            public void onChanged() {
                changed[0] = true;
            }
        };
        g.getAdapter().registerDataSetObserver(o);
        pullDown((View) g.getParent());
        waitUntil("refresh", () -> changed[0]);
        g.getAdapter().unregisterDataSetObserver(o);
    }

    /** Taps the index-th item (it must be on screen) and returns the title it shows. */
    static String tapItem(GridView g, int index) {
        int pos = 0;
        while (g.getAdapter().getItem(pos) == null) pos++;
        pos += index;
        View cell = g.getChildAt(pos - g.getFirstVisiblePosition());
        assertNotNull("item " + index + " on screen", cell);
        g.performItemClick(cell, pos, g.getAdapter().getItemId(pos));
        return text(cell, R.id.title);
    }

    /** The intent opens the item detail of the catalogue item titled title. */
    static void assertOpensItem(Intent open, String title) throws Exception {
        assertEquals(ItemViewActivity.class.getName(), open.getComponent().getClassName());
        JSONObject item = new JSONObject(call("index.php?g=api&m=item&id=" + open.getStringExtra("id"), null, null));
        assertEquals(title, item.getJSONObject("data").getString("title"));
    }

    static void assertOpens(Class<?> screen, Intent open) {
        assertNotNull("nothing started, expected " + screen.getSimpleName(), open);
        assertEquals(screen.getName(), open.getComponent().getClassName());
    }
}
