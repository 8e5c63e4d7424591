/*
 * Tests the balance screen and the score log against the stub server. The balance test compares
 * the screen's money and score with the server's user info and checks both links. Without a
 * session, the stored user prefs are expected to be cleared and the score to read zero. The log
 * tests check a single sign-in entry, then paging a 25-entry account in pages of 10, 10 and 5,
 * reloading on resume and on pull-to-refresh, and recovery after offline failures. rows subtracts
 * the header and footer from the adapter count, and toEnd scrolls from the top to the last
 * position, then waits for a given row count.
 */
package com.lorrenex.account;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lorrenex.R;
import com.lorrenex.ShadowAsyncHttpResponseHandler;
import com.lorrenex.home.MoneyActivity;
import com.lorrenex.home.MyScoreActivity;
import com.lorrenex.home.SignActivity;
import com.lorrenex.home.TiMoneyActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;

/** J16 balance, J17 score log. */
public class ScoreTest extends AccountCase {

    @Test
    public void balance() throws Exception {
        // Logs in through the login screen, so the session cookie is the one the app itself
        // stored.
        String cookie = loginAs("demo", "123456");
        JSONObject user = api("m=uinfo", null, cookie).getJSONObject("data");
        MoneyActivity screen = launch(MoneyActivity.class);
        waitUntil("uinfo", () -> screen.findViewById(R.id.m_score_info).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, screen.findViewById(R.id.loading).getVisibility());
        assertEquals(user.getString("money"), text(screen, R.id.money));
        assertEquals(user.getString("money"), text(screen, R.id.money_xj));
        assertEquals(user.getString("score") + "积分", text(screen, R.id.score));
        // Makes sure the match is a real score and not the zero shown without a session.
        assertNotEquals("0积分", text(screen, R.id.score));
        screen.findViewById(R.id.my_score).performClick();
        assertEquals(MyScoreActivity.class.getName(), nextStarted().getComponent().getClassName());
        screen.findViewById(R.id.my_tx).performClick();
        assertEquals(TiMoneyActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void balanceWithoutSessionForgetsUser() {
        // The prefs claim a logged-in user, but no login is done in this test, so the uinfo
        // request is made without a session of its own.
        app.getSharedPreferences("user", 0).edit().putString("userid", "1").putString("name", "demo")
                .putString("login_type", "zhanghao").commit();
        MoneyActivity screen = launch(MoneyActivity.class);
        waitUntil("uinfo", () -> screen.findViewById(R.id.m_score_info).getVisibility() == View.VISIBLE);
        // The screen is expected to forget the user entirely when the server answers without a
        // session.
        assertTrue(app.getSharedPreferences("user", 0).getAll().isEmpty());
        assertEquals("0积分", text(screen, R.id.score));
    }

    @Test
    public void scoreLog() throws Exception {
        String cookie = signInNewUser();
        // A single sign-in on the server gives one log entry worth 5 points, so the total is also
        // 5.
        api("m=sign&a=ajax_sign", null, cookie);
        MyScoreActivity screen = launch(MyScoreActivity.class);
        ListView list = list(screen);
        waitUntil("log", () -> rows(list) == 1);
        assertEquals(View.GONE, screen.findViewById(R.id.loadings).getVisibility());
        assertEquals("5", text(screen, R.id.score_total));
        // Child 0 is the list's header, so the first entry is child 1.
        View row = list.getChildAt(1);
        assertEquals("签到", ((TextView) row.findViewById(R.id.action)).getText().toString());
        TextView points = (TextView) row.findViewById(R.id.score);
        assertEquals("5", points.getText().toString());
        assertEquals(screen.getResources().getColor(R.color.reds), points.getCurrentTextColor());
        screen.findViewById(R.id.score_action).performClick();
        assertEquals(SignActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /** "scorer" has 25 log entries: pages of 10, 10 and 5. Reloading page 1 restarts paging at p=2. */
    @Test
    public void scoreLogPaging() throws Exception {
        loginAs("scorer", "123456");
        ActivityController<MyScoreActivity> c = Robolectric.buildActivity(MyScoreActivity.class).setup();
        ListView list = list(c.get());
        waitUntil("page 1", () -> rows(list) == 10);
        // The second page brings the count to 20 and the third to 25, since the last page holds
        // only 5.
        toEnd(list, 20);
        toEnd(list, 25);
        c.pause().resume(); // back from the sign-in screen: the whole log is loaded again
        waitUntil("reload", () -> rows(list) == 10);
        toEnd(list, 20);
        toTop(list);
        // The pull goes to the PullToRefreshListView by id, not to the inner ListView.
        pullDown(c.get().findViewById(R.id.score));
        waitUntil("refresh", () -> rows(list) == 10);
        // After a refresh the next request is p=2 again, so paging grows to 20 rather than jumping
        // further.
        toEnd(list, 20);
    }

    /** Offline, the first load and a next page give way; back online, refresh and paging work. */
    @Test
    public void scoreLogOffline() {
        loginAs("scorer", "123456");
        ShadowAsyncHttpResponseHandler.offline = true;
        MyScoreActivity screen = launch(MyScoreActivity.class);
        ListView list = list(screen);
        waitUntil("load failed", () -> screen.findViewById(R.id.loadings).getVisibility() == View.GONE);
        assertEquals("网络连接失败", ShadowToast.getTextOfLatestToast());
        ShadowAsyncHttpResponseHandler.offline = false;
        pullDown(screen.findViewById(R.id.score));
        waitUntil("refresh", () -> rows(list) == 10);
        ShadowAsyncHttpResponseHandler.offline = true;
        toTop(list);
        list.setSelection(list.getAdapter().getCount() - 1);
        // Laying the list out now creates the footer, so its spinner is visible before the offline
        // request fails.
        relayout(list);
        View loading = list.findViewById(R.id.moreloads);
        assertEquals(View.VISIBLE, loading.getVisibility());
        waitUntil("page failed", () -> loading.getVisibility() == View.GONE);
        ShadowAsyncHttpResponseHandler.offline = false;
        // Back online, scrolling to the end fetches page 2 after the failure.
        toEnd(list, 20);
    }

    private static void toTop(ListView list) {
        list.setSelection(0);
        // Also waits until the last row is off screen, so the next jump to the end is a fresh
        // scroll there.
        waitUntil("top", () -> list.getFirstVisiblePosition() == 0 && list.getLastVisiblePosition() < list.getCount() - 1);
    }

    private static ListView list(Activity screen) {
        return ((PullToRefreshListView) screen.findViewById(R.id.score)).getRefreshableView();
    }

    /** Log rows shown (the list has one header and one footer). */
    private static int rows(ListView list) {
        // Returns -1 without an adapter, so a wait for a row count is never met early.
        return list.getAdapter() == null ? -1 : list.getAdapter().getCount() - 2;
    }

    /** Scrolls from the top to the end of the list, where the next page is asked for. */
    private static void toEnd(ListView list, int rows) {
        toTop(list);
        // The adapter count includes the header and footer, so this selects the footer.
        list.setSelection(list.getAdapter().getCount() - 1);
        waitUntil(rows + " rows", () -> rows(list) == rows);
    }
}
