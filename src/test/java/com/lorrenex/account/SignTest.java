/*
 * Tests the daily sign-in screen and the seven-dot week view it hosts. The first test signs in a
 * new user and opens two sign screens. It signs on the second and checks texts, dots, clickability
 * and the server's score. It then uses the stale first screen to show a repeat sign leaves the
 * score unchanged. A reopened screen must restore the signed state, the points row must open the
 * score log, and offline clicks and loads must end in the failure toast. weekDots drives
 * NewSignView directly from the "sign" preference "sign_count" and reads each dot back through
 * dots and day.
 */
package com.lorrenex.account;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrenex.R;
import com.lorrenex.ShadowAsyncHttpResponseHandler;
import com.lorrenex.home.MyScoreActivity;
import com.lorrenex.home.SignActivity;
import com.lorrenex.plug.NewSignView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;

/** J18: sign-in state, signing, the seven-dot week and the row to the score log. */
public class SignTest extends AccountCase {

    @Test
    public void signIn() throws Exception {
        String cookie = signInNewUser();
        // Both screens load before any signing, so older still shows the unsigned state when it is
        // clicked later.
        SignActivity older = launch(SignActivity.class);
        SignActivity screen = launch(SignActivity.class);
        waitUntil("state", () -> screen.findViewById(R.id.jp_sign_scroll).getVisibility() == View.VISIBLE
                && older.findViewById(R.id.jp_sign_scroll).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.conner_text).getVisibility());
        assertEquals("签到\n领积分", text(screen, R.id.tv_sign));
        assertEquals("已连续签到0天", text(screen, R.id.btn_sign_count));
        assertEquals("今天签到，可获得5积分哦～", text(screen, R.id.tv_notice2));
        assertEquals("我的积分:0", text(screen, R.id.points_details));
        // With no streak, no dot is lit.
        assertEquals("0000000", dots((NewSignView) screen.findViewById(R.id.signviews)));

        View sign = screen.findViewById(R.id.sign_btn_layout);
        sign.performClick();
        waitUntil("signed", () -> text(screen, R.id.tv_sign).equals("已签到\n+5积分"));
        assertEquals("已连续签到1天", text(screen, R.id.btn_sign_count));
        assertEquals("明日再签到，可获得10积分哦～", text(screen, R.id.tv_notice2));
        assertEquals("我的积分:5", text(screen, R.id.points_details));
        assertEquals(View.GONE, screen.findViewById(R.id.conner_text).getVisibility());
        // A one-day streak lights only the first dot.
        assertEquals("1000000", dots((NewSignView) screen.findViewById(R.id.signviews)));
        // The button stops taking clicks once signed, which is why the repeat attempt below goes
        // through older.
        assertFalse(sign.isClickable());
        // The server's own user record confirms the 5 points, independent of what the screen
        // shows.
        assertEquals("5", api("m=uinfo", null, cookie).getJSONObject("data").getString("score"));

        // a screen opened before signing: the server does not sign again (signs "0"), the dialog closes
        older.findViewById(R.id.sign_btn_layout).performClick();
        // The progress dialog closing marks the server's answer to the repeat sign.
        waitUntil("answer", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("签到\n领积分", text(older, R.id.tv_sign));
        // The refused repeat leaves the score at 5.
        assertEquals("5", api("m=uinfo", null, cookie).getJSONObject("data").getString("score"));

        SignActivity again = launch(SignActivity.class);
        waitUntil("state", () -> again.findViewById(R.id.jp_sign_scroll).getVisibility() == View.VISIBLE);
        // A new screen reads the signed state back from the server rather than from the earlier
        // screens.
        assertEquals("已签到\n+5积分", text(again, R.id.tv_sign));
        assertEquals("已连续签到1天", text(again, R.id.btn_sign_count));
        assertEquals("明日再签到，可获得10积分哦～", text(again, R.id.tv_notice2));
        assertEquals("我的积分:5", text(again, R.id.points_details));
        again.findViewById(R.id.ll_points_details).performClick();
        assertEquals(MyScoreActivity.class.getName(), nextStarted().getComponent().getClassName());

        ShadowAsyncHttpResponseHandler.offline = true;
        // With the offline flag set, both a click on older and a fresh launch are expected to end
        // in the network-failure toast, and the dialog must not stay open.
        clickForToast(older.findViewById(R.id.sign_btn_layout), "网络连接失败");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        SignActivity offline = launch(SignActivity.class);
        // The loading overlay hiding marks the end of the failed load.
        waitUntil("load failed", () -> offline.findViewById(R.id.loading).getVisibility() == View.GONE);
        assertEquals("网络连接失败", ShadowToast.getTextOfLatestToast());
    }

    /** The dots show the current week of the streak: its day labels, and the days signed lit. */
    @Test
    public void weekDots() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        NewSignView week = new NewSignView(host, null);
        // Worked cases: a streak of 8 starts the second week, labelled 8天 to 14天 with only its
        // first dot lit; 7 fills the first week and 14 fills the second.
        int[] streaks = {0, 3, 7, 8, 14};
        String[] lit = {"0000000", "1110000", "1111111", "1000000", "1111111"};
        String[] firstDay = {"1天", "1天", "1天", "8天", "8天"};
        for (int i = 0; i < streaks.length; i++) {
            host.getSharedPreferences("sign", 0).edit().putInt("sign_count", streaks[i]).commit();
            // The same view is reused for all five cases and rebuilt with init after each
            // preference write.
            week.init();
            assertEquals("streak " + streaks[i], lit[i], dots(week));
            assertEquals(firstDay[i], day(week, 0));
            // The last label is the first plus 6: "8天" becomes 8 + 6 = 14, expected as "14天".
            assertEquals(Integer.parseInt(firstDay[i].replace("天", "")) + 6 + "天", day(week, 6));
        }
    }

    /** One character a dot: 1 lit (signed), 0 not. */
    private static String dots(NewSignView week) {
        // Drawables loaded from one resource share a ConstantState through the resource cache, so
        // comparing state identities tells which icon each dot shows. Any icon other than the two
        // fails the assertion inside the loop.
        assertEquals(7, week.getChildCount());
        Object press = week.getContext().getDrawable(R.drawable.sign_press).getConstantState();
        Object normal = week.getContext().getDrawable(R.drawable.sign_normal).getConstantState();
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 7; i++) {
            Object state = ((ImageView) week.getChildAt(i).findViewById(R.id.iv_status)).getDrawable().getConstantState();
            assertTrue(state == press || state == normal);
            s.append(state == press ? '1' : '0');
        }
        return s.toString();
    }

    /**
     * Reads the day label under dot i.
     */
    private static String day(NewSignView week, int i) {
        return ((TextView) week.getChildAt(i).findViewById(R.id.tv_days)).getText().toString();
    }
}
