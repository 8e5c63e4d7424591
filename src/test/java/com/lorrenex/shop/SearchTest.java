/*
 * Tests the search screen: SearchActivity, its SuggestFragment with the hot words, history and
 * suggestion lists, and its pull-to-refresh result grid that loads more pages near the end. The
 * helpers read state from the screen rather than fake it. titles and position walk the grid
 * adapter, hotTag finds a word in the FlowLayout, history reads the so_location entry from ACache,
 * and scrollToEnd and flickToEnd move the grid as a user would. Each test sets screen before any
 * helper is used. Through ShadowAsyncHttpResponseHandler the tests can go offline, count requests,
 * and hold answers back while they keep the NETWORK lock.
 */
package com.lorrenex.shop;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshHeadGridView;
import com.lorrenex.AppTestCase;
import com.lorrenex.R;
import com.lorrenex.ShadowAsyncHttpResponseHandler;
import com.lorrenex.home.ItemViewActivity;
import com.lorrenex.home.SearchActivity;
import com.lorrenex.home.SuggestFragment;
import com.lorrenex.plug.FlowLayout;
import com.lorrenex.tools.ACache;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class SearchTest extends AppTestCase {

    /**
     * Set by each test. Every helper reads its views from here.
     */
    private SearchActivity screen;

    private EditText box() {
        return (EditText) screen.findViewById(R.id.search);
    }

    private GridView results() {
        // The result rows live in the grid inside the pull-to-refresh wrapper. That wrapper is the
        // grid's parent, which the tests touch and pull.
        return ((PullToRefreshHeadGridView) screen.findViewById(R.id.ggv)).getRefreshableView();
    }

    /** The titles of the result rows shown (header and footer cells left out). */
    @SuppressWarnings("unchecked")
    private List<String> titles() {
        List<String> out = new ArrayList<>();
        GridView grid = results();
        // The adapter check runs on every pass, so a grid without an adapter yet gives an empty
        // list instead of throwing.
        for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
            Object row = grid.getAdapter().getItem(i);
            if (row != null) out.add(((Map<String, String>) row).get("title"));
        }
        return out;
    }

    /**
     * Returns the adapter index, headers included, because performItemClick takes that index. If
     * the title is absent it fails and lists every title shown.
     */
    private int position(String title) {
        GridView grid = results();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            Object row = grid.getAdapter().getItem(i);
            if (row != null && title.equals(((Map<?, ?>) row).get("title"))) return i;
        }
        throw new AssertionError("no result " + title + " in " + titles());
    }

    private View suggestView() {
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof SuggestFragment) return f.getView();
        }
        throw new AssertionError("no SuggestFragment");
    }

    private TextView hotTag(String k) {
        // Hot words are TextViews in the FlowLayout. null means the word has not arrived yet,
        // which is what the waits poll for.
        FlowLayout flow = (FlowLayout) suggestView().findViewById(R.id.flow);
        for (int i = 0; i < flow.getChildCount(); i++) {
            TextView t = (TextView) flow.getChildAt(i);
            if (t.getText().toString().equals(k)) return t;
        }
        return null;
    }

    private String history() {
        // so_location is a JSON array of objects with a title. This returns null when the array is
        // absent, and otherwise the titles joined by commas in stored order.
        JSONArray h = ACache.get(app).getAsJSONArray("so_location");
        if (h == null) return null;
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < h.length(); i++) s.append(i == 0 ? "" : ",").append(h.optJSONObject(i).optString("title"));
        return s.toString();
    }

    /** Scrolls the results to their end, as a user does to see more. */
    private void scrollToEnd() {
        GridView grid = results();
        // The large scrollListBy carries on past wherever the smooth scroll stops, so the last
        // cell, the footer, comes into view.
        grid.smoothScrollToPosition(grid.getAdapter().getCount() - 1);
        grid.scrollListBy(10000);
    }

    /**
     * A quick upward flick, the finger lifted as the last row shows: the results fling on to their
     * end. The page it asks for comes after the fling has ended, as on a slow network.
     */
    private void flickToEnd() {
        GridView grid = results();
        View frame = (View) grid.getParent();
        long t = SystemClock.uptimeMillis();
        // Touches go to the wrapper, starting at its horizontal middle, 10 px above its bottom
        // edge.
        int x = frame.getWidth() / 2, y = frame.getHeight() - 10;
        // Holding NETWORK keeps the answer to the page request from arriving until the whole
        // gesture and two seconds of fling have run.
        synchronized (ShadowAsyncHttpResponseHandler.NETWORK) {
            frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            // Each move comes 10 ms later and 30 px higher, a fast upward drag, repeated until the
            // last cell is visible.
            while (grid.getLastVisiblePosition() < grid.getCount() - 1) {
                frame.dispatchTouchEvent(MotionEvent.obtain(t, t += 10, MotionEvent.ACTION_MOVE, x, y -= 30, 0));
            }
            frame.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
            // Runs the main looper through two seconds of virtual time, letting the fling play
            // out.
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
    }

    @Test
    public void hotWordsHistoryAndSuggestions() {
        screen = launch(SearchActivity.class);
        waitUntil("hot words", () -> hotTag("防晒衣") != null);
        // Some hot words get R.color.reds and others do not, so the highlight comes from the
        // hot-word data.
        int red = app.getResources().getColor(R.color.reds);
        assertEquals(red, hotTag("连衣裙").getCurrentTextColor());
        assertEquals(red, hotTag("短袖T恤").getCurrentTextColor());
        assertNotEquals(red, hotTag("零食").getCurrentTextColor());

        // typing asks for suggestions; picking one searches for it and records it
        box().setText("短");
        ListView labels = (ListView) screen.findViewById(R.id.list);
        // Typing 短 gives two suggestions. Clicking index 1 searches for the second one, 短裤, puts
        // it in the box and records it.
        waitUntil("suggestions", () -> labels.getAdapter() != null && labels.getAdapter().getCount() == 2);
        assertTrue(labels.isShown());
        assertEquals("短袖T恤", ((Map<?, ?>) labels.getAdapter().getItem(0)).get("title"));
        labels.performItemClick(null, 1, 1);
        waitUntil("results", () -> titles().size() == 2);
        assertEquals("短裤", box().getText().toString());
        assertTrue(titles().contains("运动 短裤 女 速干"));

        hotTag("连衣裙").performClick();
        waitUntil("results", () -> titles().contains("夏季 碎花 连衣裙 女"));
        // A repeated word is moved to the end of the history, so there are no duplicates. Traced:
        // [短裤] → [短裤,连衣裙] → [短裤,连衣裙,零食] → [短裤,零食,连衣裙].
        hotTag("零食").performClick();
        hotTag("连衣裙").performClick();
        assertEquals("短裤,零食,连衣裙", history());

        // clearing the box shows the history, latest first; the clear button empties it
        screen.findViewById(R.id.search_clear).performClick();
        waitUntil("history", () -> suggestView().isShown());
        ListView list = (ListView) suggestView().findViewById(R.id.list);
        assertTrue(list.isShown());
        // Positions 1 to 3 hold the three words newest first, so one row comes before them at
        // position 0.
        assertEquals("连衣裙", ((Map<?, ?>) list.getAdapter().getItem(1)).get("title"));
        assertEquals("短裤", ((Map<?, ?>) list.getAdapter().getItem(3)).get("title"));
        suggestView().findViewById(R.id.clear).performClick();
        // Clearing removes the cached array, so history() returns null, and the list is hidden.
        assertNull(history());
        assertEquals(View.GONE, list.getVisibility());

        // The box was emptied by the clear button, so search refuses to run and shows a toast.
        screen.findViewById(R.id.search_btn).performClick();
        assertEquals("请输入搜索关键字", ShadowToast.getTextOfLatestToast());
    }

    /** On a phone-sized screen, where a short search's rows and footer fit without scrolling. */
    @Test
    @Config(qualifiers = "w411dp-h891dp")
    public void resultsPageAndOpen() {
        screen = launch(SearchActivity.class);
        box().setText("女");
        screen.findViewById(R.id.search_btn).performClick();
        // The first page for 女 has 8 rows. The request counter is read here so the flick can be
        // shown to ask exactly once.
        waitUntil("results", () -> titles().size() == 8);
        int asked = ShadowAsyncHttpResponseHandler.requests;
        flickToEnd();
        assertEquals("one flick asks for one page", asked + 1, ShadowAsyncHttpResponseHandler.requests);
        waitUntil("page 2", () -> titles().size() == 9);
        assertEquals("纯棉 短袖T恤 女 韩版", titles().get(8));

        // a second search asks for its next page by itself too, its rows showing at once, even when
        // the emptied list is laid out before the answer comes (as on a phone's network)
        box().setText("蓝牙耳机");
        screen.findViewById(R.id.search_btn).performClick();
        // Lays out the emptied grid while its answer is still pending. The next page must still be
        // requested.
        relayout(results());
        waitUntil("page 2 of the second search", () -> titles().contains("运动 蓝牙耳机 挂耳"));

        // a new search starts again from page 1, so its next page is p=2 (Taobao matches)
        box().setText("零食");
        screen.findViewById(R.id.search_btn).performClick();
        waitUntil("new results", () -> titles().contains("辣条 零食 大礼包"));
        // Page 1 for 零食 has 3 rows. Scrolling to the end fetches page 2, which adds the fourth.
        scrollToEnd();
        waitUntil("page 2", () -> titles().size() == 4);
        assertEquals("办公 零食 大礼包", titles().get(3));

        GridView grid = results();
        // Indices come from position because header cells shift them. A page-1 row opens the
        // in-app item screen with id 22, while the page-2 row opens a VIEW intent on its item URL.
        grid.performItemClick(null, position("辣条 零食 大礼包"), 0);
        Intent open = nextStarted();
        assertEquals(ItemViewActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("22", open.getStringExtra("id"));
        grid.performItemClick(null, position("办公 零食 大礼包"), 0);
        open = nextStarted();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://item.taobao.com/item.htm?id=600000000006", open.getDataString());
    }

    /** Turned before the hot words come: the restored fragments are used, once each, and the old ones' answer is harmless. */
    @Test
    public void recreatedBeforeHotWords() {
        // NETWORK is held across setup and recreate, so no hot-word answer arrives before the
        // activity is rebuilt. Three children in the container show that no extra fragments were
        // added.
        synchronized (ShadowAsyncHttpResponseHandler.NETWORK) {
            screen = Robolectric.buildActivity(SearchActivity.class).setup().recreate().get();
        }
        assertEquals(3, ((ViewGroup) screen.findViewById(R.id.fragment_container)).getChildCount());
        waitUntil("hot words", () -> hotTag("零食") != null);
        hotTag("零食").performClick();
        waitUntil("results", () -> titles().contains("辣条 零食 大礼包"));
    }

    @Test
    public void failedSearchAndPageAreRetried() {
        screen = launch(SearchActivity.class);
        // The offline search fails: loading hides and the failure toast shows. Back online,
        // pulling down the wrapper retries and brings the 8 rows.
        ShadowAsyncHttpResponseHandler.offline = true;
        box().setText("女");
        screen.findViewById(R.id.search_btn).performClick();
        View loading = screen.findViewById(R.id.loadings);
        waitUntil("failed search", () -> loading.getVisibility() == View.GONE);
        assertEquals("网络连接失败", ShadowToast.getTextOfLatestToast());
        ShadowAsyncHttpResponseHandler.offline = false;
        pullDown((View) results().getParent());
        waitUntil("retried", () -> titles().size() == 8);

        // a failed next page puts the footer back and is asked for again
        ShadowAsyncHttpResponseHandler.offline = true;
        GridView g = results();
        // Selecting the last cell and laying out again brings the footer into view, which starts
        // the page request. Its moreloads spinner shows, then hides on failure, with moredata
        // visible again.
        g.setSelection(g.getAdapter().getCount() - 1);
        relayout(g);
        View spinner = g.findViewById(R.id.moreloads);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        waitUntil("failed page", () -> spinner.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, g.findViewById(R.id.moredata).getVisibility());
        ShadowAsyncHttpResponseHandler.offline = false;
        // Returning to the top first means the footer comes into view anew when scrolling to the
        // end, so the retry is requested.
        g.setSelection(0);
        relayout(g);
        scrollToEnd();
        waitUntil("page 2", () -> titles().size() == 9);
        assertEquals("纯棉 短袖T恤 女 韩版", titles().get(8));
    }

    @Test
    public void flowLayoutWrapsWithSpacing() {
        // Width 100 and children 40 wide with spacing 5: kid1 starts at 40+5=45. kid2 would end at
        // 90+40=130 > 100, so it wraps to top 20+7=27. kid3's margins put it at left 40+5+3=48 and
        // top 27+4=31. The second row is 4+18=22 tall, giving a height of 27+22.
        FlowLayout flow = new FlowLayout(app);
        flow.setHorizontalSpacing(5);
        flow.setVerticalSpacing(7);
        View[] kids = new View[4];
        for (int i = 0; i < kids.length; i++) {
            kids[i] = new View(app);
            ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(40, i == 3 ? 18 : 20);
            if (i == 3) {
                lp.leftMargin = 3;
                lp.topMargin = 4;
            }
            flow.addView(kids[i], lp);
        }
        // Width is exact and height unspecified, so the measured height is the content's own
        // height.
        flow.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        flow.layout(0, 0, 100, flow.getMeasuredHeight());
        assertEquals(0, kids[0].getLeft());
        assertEquals(45, kids[1].getLeft());
        assertEquals(0, kids[1].getTop());
        assertEquals(0, kids[2].getLeft());
        assertEquals(27, kids[2].getTop());
        assertEquals(48, kids[3].getLeft());
        assertEquals(31, kids[3].getTop());
        assertEquals(27 + 22, flow.getMeasuredHeight());
    }
}
