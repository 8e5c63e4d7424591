/*
 * Checks MainActivity's tab bar, the first back press, how tab fragments keep their views, and
 * push clicks. Tab i maps to fragments.get(i), with six screens in a fixed order. For a push, the
 * click brings MainActivity to the front. The target opens on the next resume, which reads the
 * push held by MainApplication. The push is then cleared, so a later resume starts nothing.
 */
package com.lorrenex.main;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioGroup;

import com.lorrenex.AppTestCase;
import com.lorrenex.R;
import com.lorrenex.home.BrandActivity;
import com.lorrenex.home.CateItemListActivity;
import com.lorrenex.home.HomeActivity;
import com.lorrenex.home.ItemViewActivity;
import com.lorrenex.home.JiukuaiActivity;
import com.lorrenex.home.MainActivity;
import com.lorrenex.home.PersonalActivity;
import com.lorrenex.home.QuanActivity;
import com.lorrenex.home.ShijiuActivity;
import com.lorrenex.home.WebLoadsActivity;
import com.lorrenex.plug.MainApplication;
import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.*;

/** J1 tab bar and back key, the tab adapter's rule, J24 push open. */
public class MainTest extends AppTestCase {

    /**
     * Clicks the radio child like a user tap, unlike ListScreens.tab, which calls check, and waits
     * until that fragment is visible.
     */
    private static void tap(MainActivity main, int tab) {
        RadioGroup tabs = (RadioGroup) main.findViewById(R.id.home_radio_button_group);
        tabs.getChildAt(tab).performClick();
        waitUntil("tab " + tab, () -> main.fragments.get(tab).isVisible());
    }

    @Test
    public void tabsSwitchTheContentAndFirstBackToasts() {
        MainActivity main = launch(MainActivity.class);
        // Indexed by tab position: screens[i] is the class expected at fragments.get(i).
        Class<?>[] screens = {HomeActivity.class, JiukuaiActivity.class, QuanActivity.class, BrandActivity.class,
                PersonalActivity.class, ShijiuActivity.class};
        View content = main.findViewById(R.id.tab_content);
        // Visits every tab once and ends back on tab 0, checking after each tap.
        for (int tab : new int[] {1, 2, 3, 4, 5, 0}) {
            tap(main, tab);
            for (int i = 0; i < screens.length; i++) {
                Fragment f = main.fragments.get(i);
                assertTrue(screens[i].isInstance(f));
                // For each tap, only the tapped tab's fragment may be visible.
                assertEquals("tab " + tab + " fragment " + i, i == tab, f.isVisible());
            }
            // The shown tab's view must sit directly inside tab_content.
            assertSame(content, main.fragments.get(tab).getView().getParent());
        }
        // Only one back press is sent, so the app must show the exit toast and stay open.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
    }

    @Test
    public void tabAdapterKeepsATabsViewAcrossSwitches() {
        MainActivity main = launch(MainActivity.class);
        tap(main, 2);
        View quan = main.fragments.get(2).getView();
        tap(main, 5);
        // Leaving tab 2 hides its view with GONE but keeps it attached, so returning reuses the
        // same view instance.
        assertEquals(View.GONE, quan.getVisibility());
        assertNotNull(quan.getParent());
        tap(main, 2);
        assertSame(quan, main.fragments.get(2).getView());
        assertEquals(View.VISIBLE, quan.getVisibility());
        // a tab never shown has no view yet
        assertNull(main.fragments.get(3).getView());
    }

    @Test
    public void pushClickOpensItsTargetOnce() {
        // setup runs the activity through to resumed, so a later pause().resume() replays resume,
        // which is where pushes are acted on.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        MainApplication application = (MainApplication) app;
        // Each row gives the push type, the extra's key and value, the class expected to open, and
        // the extra name that must carry the value.
        String[][] pushes = {
                {"1", "url", WEB + "page/summer.html", WebLoadsActivity.class.getName(), "url"},
                {"2", "itemid", "5", ItemViewActivity.class.getName(), "id"},
                {"3", "cid", "2", CateItemListActivity.class.getName(), "cid"}};
        for (String[] push : pushes) {
            // Drains every intent started earlier, so the next one read belongs to this push.
            while (nextStarted() != null) { }
            Map<String, String> extra = new HashMap<>();
            extra.put("type", push[0]);
            extra.put(push[1], push[2]);
            PushAgent.getInstance(app).deliverClick(app, new UMessage(extra));
            Intent front = nextStarted();
            assertEquals(MainActivity.class.getName(), front.getComponent().getClassName());
            // The click must bring the existing MainActivity forward with REORDER_TO_FRONT rather
            // than open the target directly.
            assertTrue((front.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);

            main.pause().resume();
            Intent open = nextStarted();
            assertEquals(push[3], open.getComponent().getClassName());
            assertEquals(push[2], open.getStringExtra(push[4]));
            // handled once: the push is forgotten
            assertEquals("", application.getPush_type() + application.getPush_url() + application.getPush_itemid()
                    + application.getPush_cid());
            // A second resume after handling must start nothing.
            main.pause().resume();
            assertNull(nextStarted());
        }
    }
}
