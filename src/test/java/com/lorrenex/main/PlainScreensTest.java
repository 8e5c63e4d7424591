/*
 * Launches four simple screens and checks that each one shows an expected text somewhere in its
 * visible content. On GeneralizeActivity the back button must finish the screen, and on
 * ChengGongActivity both of its buttons must.
 */
package com.lorrenex.main;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorrenex.AppTestCase;
import com.lorrenex.R;
import com.lorrenex.home.ChengGongActivity;
import com.lorrenex.home.GeneralizeActivity;
import com.lorrenex.home.JP_Sign;
import com.lorrenex.home.SuccessYesActivity;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

/** J25: plain screens show their layout; back/confirm close them. */
public class PlainScreensTest extends AppTestCase {

    /**
     * Walks the tree depth-first, collecting shown TextViews in layout order; isShown is false
     * under any hidden ancestor, so hidden texts are left out.
     */
    private static List<String> texts(View v, List<String> out) {
        if (v instanceof TextView && v.isShown()) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
        return out;
    }

    private static List<String> texts(Activity a) {
        return texts(a.findViewById(android.R.id.content), new ArrayList<>());
    }

    @Test
    public void plainScreensShowTheirLayoutAndClose() {
        GeneralizeActivity promotion = launch(GeneralizeActivity.class);
        assertTrue(texts(promotion).contains("推广赚钱"));
        promotion.findViewById(R.id.back).performClick();
        assertTrue(promotion.isFinishing());

        // A fresh screen is launched for each button, because the first click finishes the screen.
        for (int button : new int[] {R.id.back, R.id.querenle}) {
            ChengGongActivity done = launch(ChengGongActivity.class);
            assertTrue(texts(done).contains("提现申请已提交"));
            done.findViewById(button).performClick();
            assertTrue(done.isFinishing());
        }

        assertTrue(texts(launch(SuccessYesActivity.class)).contains("操作成功"));
        assertTrue(texts(launch(JP_Sign.class)).contains("每天签到，领取积分"));
    }
}
