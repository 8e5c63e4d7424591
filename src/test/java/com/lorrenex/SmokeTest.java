package com.lorrenex;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.widget.GridView;
import android.widget.RadioGroup;

import com.lorrenex.home.CateItemListActivity;
import com.lorrenex.home.MainActivity;
import com.lorrenex.home.QuanActivity;
import com.lorrenex.home.QuanSouSuoActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class SmokeTest extends AppTestCase {
    @Test
    public void tabs() {
        MainActivity main = launch(MainActivity.class);
        RadioGroup tabs = (RadioGroup) main.findViewById(R.id.home_radio_button_group);
        tabs.check(tabs.getChildAt(2).getId());
        waitUntil("tab", () -> true);
        Fragment quan = main.fragments.get(2);
        assertTrue(quan instanceof QuanActivity);
        assertTrue(quan.isVisible());
        assertFalse(main.fragments.get(0).isVisible());
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void couponCategories() {
        QuanSouSuoActivity screen = launch(QuanSouSuoActivity.class);
        final GridView grid = (GridView) screen.findViewById(R.id.grid_view_sosuo);
        waitUntil("categories", () -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        shadowOf(grid).populateItems();
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(CateItemListActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getStringExtra("title").startsWith("优惠券 — "));
    }
}
