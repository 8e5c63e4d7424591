/*
 * Checks the Me tab, fragment 4, before and after a sign-in. Signed out, the name shows the
 * sign-in label and opens LoginActivity, as do the rows flagged in NEED_USER. After signInNewUser
 * and a pause/resume, the name shows the stored user name and opens nothing. Each row then opens
 * its own screen.
 */
package com.lorrenex.main;

import android.content.Intent;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lorrenex.AppTestCase;
import com.lorrenex.R;
import com.lorrenex.home.FavorActivity;
import com.lorrenex.home.GeneralizeActivity;
import com.lorrenex.home.LoginActivity;
import com.lorrenex.home.MainActivity;
import com.lorrenex.home.MoneyActivity;
import com.lorrenex.home.PersonDataActivity;
import com.lorrenex.home.SetingActivity;
import com.lorrenex.home.SignActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.*;

/** J10: the Me tab. */
public class MeTabTest extends AppTestCase {
    /**
     * ROWS, SCREENS and NEED_USER are parallel by index: row i opens SCREENS[i], or LoginActivity
     * when NEED_USER[i] is set and nobody is signed in.
     */
    private static final int[] ROWS = {R.id.personal_favor, R.id.personal_money, R.id.personal_sign,
            R.id.personal_data, R.id.personal_generalize, R.id.personal_seting};
    private static final Class<?>[] SCREENS = {FavorActivity.class, MoneyActivity.class, SignActivity.class,
            PersonDataActivity.class, GeneralizeActivity.class, SetingActivity.class};
    /**
     * Only the last two rows open their screen without a login.
     */
    private static final boolean[] NEED_USER = {true, true, true, true, false, false};

    /**
     * Returns the class name of the activity this click started, or null if none; the drain loop
     * first removes intents from earlier clicks.
     */
    private String opened(View v) {
        while (nextStarted() != null) { }
        v.performClick();
        waitUntil("click", () -> true);
        Intent next = nextStarted();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void meTabGatesRowsBehindALogin() throws Exception {
        app.getSharedPreferences("user", 0).edit().clear().commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        RadioGroup tabs = (RadioGroup) main.findViewById(R.id.home_radio_button_group);
        tabs.getChildAt(4).performClick();
        waitUntil("me tab", () -> main.fragments.get(4).isVisible());
        View me = main.fragments.get(4).getView();
        TextView name = (TextView) me.findViewById(R.id.personal_name);

        assertEquals("登录 / 注册", name.getText().toString());
        assertEquals(LoginActivity.class.getName(), opened(name));
        for (int i = 0; i < ROWS.length; i++) {
            assertEquals((NEED_USER[i] ? LoginActivity.class : SCREENS[i]).getName(), opened(me.findViewById(ROWS[i])));
        }

        signInNewUser();
        // The pause/resume makes the tab read the newly stored user.
        controller.pause().resume();
        assertEquals(app.getSharedPreferences("user", 0).getString("name", null), name.getText().toString());
        assertNull(opened(name));
        for (int i = 0; i < ROWS.length; i++) {
            assertEquals(SCREENS[i].getName(), opened(me.findViewById(ROWS[i])));
        }
    }
}
