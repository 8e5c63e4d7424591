/*
 * Tests the favourites screen against the stub server. A newly signed-in user favours 12 items, so
 * the grid shows a first page of 10, newest first, and a second page of 2 once it is scrolled to
 * its end. The first test then checks pull-to-refresh, opening an item, selection in edit mode and
 * deleting two favourites. The second toggles the shadow's offline flag to show that a failed
 * first load and a failed next page recover once the app is back online. The helpers count items
 * and map an item's index to its grid cell past the two-cell header.
 */
package com.lorrenex.account;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshHeadGridView;
import com.lorrenex.R;
import com.lorrenex.ShadowAsyncHttpResponseHandler;
import com.lorrenex.home.FavorActivity;
import com.lorrenex.home.ItemViewActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;

/** J15: favourites list, refresh, paging, edit mode and delete. */
public class FavorTest extends AccountCase {

    @Test
    public void favourites() throws Exception {
        String cookie = signInNewUser();
        // Builds ids 560000000001 to 560000000012; the extra zero pads one-digit i so every id has
        // 12 digits (i=3 gives 560000000003, i=12 gives 560000000012).
        for (int i = 1; i <= 12; i++) api("m=favor&itemid=5600000000" + (i < 10 ? "0" : "") + i, null, cookie);
        FavorActivity screen = launch(FavorActivity.class);
        PullToRefreshHeadGridView ggv = (PullToRefreshHeadGridView) screen.findViewById(R.id.temaiggv);
        GridView grid = ggv.getRefreshableView();
        waitUntil("page 1", () -> items(grid) == 10);
        assertEquals(View.VISIBLE, ggv.getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.loadings).getVisibility());
        // Item 12 was favoured last, so it is expected in the first cell.
        String newest = api("m=item&id=12", null, null).getJSONObject("data").getString("title");
        assertEquals(newest, title(grid, 0));

        // Selecting the last position scrolls to the end, which makes the screen ask for page 2.
        grid.setSelection(grid.getAdapter().getCount() - 1);
        waitUntil("page 2", () -> items(grid) == 12);
        grid.setSelection(0);
        waitUntil("top", () -> grid.getFirstVisiblePosition() == 0);
        pullDown(ggv);
        // A refresh reloads only page 1, so the count falls from 12 back to 10.
        waitUntil("refresh", () -> items(grid) == 10);

        // Position 2 is item 0 because the header row takes positions 0 and 1; the id "12" also
        // confirms newest-first order.
        grid.performItemClick(cell(grid, 0), 2, 0);
        Intent open = nextStarted();
        assertEquals(ItemViewActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("12", open.getStringExtra("id"));

        TextView edit = (TextView) screen.findViewById(R.id.favor_edit);
        View delete = screen.findViewById(R.id.delete);
        edit.performClick();
        waitUntil("edit mode", () -> cell(grid, 0).findViewById(R.id.editmode).getVisibility() == View.VISIBLE);
        assertEquals("取消", edit.getText().toString());
        grid.performItemClick(cell(grid, 0), 2, 0);
        assertEquals(View.VISIBLE, delete.getVisibility());
        grid.performItemClick(cell(grid, 0), 2, 0); // unselected again
        assertEquals(View.GONE, delete.getVisibility());
        grid.performItemClick(cell(grid, 0), 2, 0);
        grid.performItemClick(cell(grid, 1), 3, 0);
        // In edit mode, clicks select cells instead of opening items, so no activity was started.
        assertNull(nextStarted());
        pullDown(ggv); // the refreshed list drops the selection
        waitUntil("selection dropped", () -> delete.getVisibility() == View.GONE);
        grid.performItemClick(cell(grid, 0), 2, 0);
        grid.performItemClick(cell(grid, 1), 3, 0);

        // Deletes the first two items, 12 and 11, so item 10 is expected to head the reloaded
        // list.
        clickForToast(delete, "已删除2件收藏");
        assertEquals("编辑", edit.getText().toString());
        assertEquals(View.GONE, delete.getVisibility());
        String third = api("m=item&id=10", null, null).getJSONObject("data").getString("title");
        waitUntil("reloaded", () -> third.equals(title(grid, 0)));
        JSONArray left = api("m=favor&a=item", null, cookie).getJSONArray("data");
        assertEquals(10, left.length());
        // On the server, 10 favourites remain, and the first is item 10.
        assertEquals("560000000010", left.getJSONObject(0).getString("num_iid"));
    }

    /** Offline, the first load and a next page give way; back online, refresh and paging work. */
    @Test
    public void offline() throws Exception {
        String cookie = signInNewUser();
        // Ids 560000000011 to 560000000022; i already has two digits, so no padding is needed.
        for (int i = 11; i <= 22; i++) api("m=favor&itemid=5600000000" + i, null, cookie);
        ShadowAsyncHttpResponseHandler.offline = true;
        FavorActivity screen = launch(FavorActivity.class);
        PullToRefreshHeadGridView ggv = (PullToRefreshHeadGridView) screen.findViewById(R.id.temaiggv);
        GridView grid = ggv.getRefreshableView();
        waitUntil("load failed", () -> screen.findViewById(R.id.loadings).getVisibility() == View.GONE);
        assertEquals("网络连接失败", ShadowToast.getTextOfLatestToast());
        ShadowAsyncHttpResponseHandler.offline = false;
        pullDown(ggv);
        waitUntil("refresh", () -> items(grid) == 10);
        ShadowAsyncHttpResponseHandler.offline = true;
        grid.setSelection(grid.getAdapter().getCount() - 1);
        // Laying the grid out now puts the footer in the view tree, so its spinner can be checked
        // before the offline request fails.
        relayout(grid);
        View loading = grid.findViewById(R.id.moreloads);
        assertEquals(View.VISIBLE, loading.getVisibility());
        waitUntil("page failed", () -> loading.getVisibility() == View.GONE);
        // After a failed page, the footer shows its more-data view again instead of the spinner.
        assertEquals(View.VISIBLE, grid.findViewById(R.id.moredata).getVisibility());
        ShadowAsyncHttpResponseHandler.offline = false;
        // Going back to the top and down again makes the screen ask for page 2 once more.
        grid.setSelection(0);
        waitUntil("top", () -> grid.getFirstVisiblePosition() == 0);
        grid.setSelection(grid.getAdapter().getCount() - 1);
        waitUntil("page 2", () -> items(grid) == 12);
    }

    /** Items of the caller's adapter (header, footer and filler cells have none). */
    private static int items(GridView grid) {
        int n = 0;
        // A null adapter counts as no items.
        for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
            if (grid.getAdapter().getItem(i) != null) n++;
        }
        return n;
    }

    /** The cell of item k on screen (the header row takes the first two cells). */
    private static View cell(GridView grid, int k) {
        // Example: with first visible position 0, item 0 is child 2; after scrolling so position 3
        // is first, item 1 is child 1+2-3 = 0.
        return grid.getChildAt(k + 2 - grid.getFirstVisiblePosition());
    }

    private static String title(GridView grid, int k) {
        View cell = cell(grid, k);
        return cell == null ? null : ((TextView) cell.findViewById(R.id.title)).getText().toString();
    }
}
