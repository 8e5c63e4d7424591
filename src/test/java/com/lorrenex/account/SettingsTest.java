/*
 * Drives the settings screen through one signed-in session and checks each control against the
 * stored state it should change. A 2048-byte file written into the cache directory before launch
 * must show as the cache size. The push switch must round-trip through the "push" preference key
 * "switch". Clearing must delete the file and show zero. Logging out must go through a
 * confirmation dialog before the "user" preferences and the cookie store are emptied. A second
 * test starts signed out with push stored off, and expects an unchecked switch and a hidden logout
 * row.
 */
package com.lorrenex.account;

import android.app.Dialog;
import android.view.View;
import android.widget.CompoundButton;

import com.loopj.android.http.PersistentCookieStore;
import com.lorrenex.R;
import com.lorrenex.home.SetingActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.*;

/** J23: push switch, cache size and clearing, version name, logout. */
public class SettingsTest extends AccountCase {

    @Test
    public void settings() throws Exception {
        signInNewUser();
        // The file is written before the screen is launched, so the size shown on launch counts
        // it: 2048 bytes / 1024 gives the 2.00KB expected below.
        File cached = new File(app.getCacheDir(), "page.bin");
        try (FileOutputStream out = new FileOutputStream(cached)) {
            out.write(new byte[2048]);
        }
        SetingActivity screen = launch(SetingActivity.class);
        assertEquals("V1.0", text(screen, R.id.version));
        assertEquals("2.00KB", text(screen, R.id.huancun));

        CompoundButton push = (CompoundButton) screen.findViewById(R.id.push_switch);
        // Nothing in this test writes the push preference before this point, yet the switch starts
        // checked.
        assertTrue(push.isChecked());
        push.performClick();
        // The default passed to getBoolean is the opposite of the expected value, so the assertion
        // fails if the key was never written at all.
        assertFalse(app.getSharedPreferences("push", 0).getBoolean("switch", true));
        // A freshly launched screen must read the stored value back, not just reflect the first
        // screen's in-memory switch state.
        assertFalse(launch(SetingActivity.class).<CompoundButton>findViewById(R.id.push_switch).isChecked());
        push.performClick();
        assertTrue(app.getSharedPreferences("push", 0).getBoolean("switch", false));

        // Clearing shows a progress toast and then a completion toast; both are checked, and the
        // file must be gone with the size reset to 0.00B.
        clickForToast(screen.findViewById(R.id.clear_huancun), "缓存清除完成");
        assertTrue(ShadowToast.showedToast("正在清除缓存"));
        assertFalse(cached.exists());
        assertEquals("0.00B", text(screen, R.id.huancun));

        View logout = screen.findViewById(R.id.outlogin);
        assertEquals(View.VISIBLE, logout.getVisibility());
        logout.performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("确定退出当前登录账号吗？", ask.<android.widget.TextView>findViewById(R.id.alert_text).getText().toString());
        // Closing the dialog must cancel the logout: the user preferences are still filled
        // afterwards.
        ask.findViewById(R.id.d_close).performClick();
        assertFalse(ask.isShowing());
        assertFalse(app.getSharedPreferences("user", 0).getAll().isEmpty());
        logout.performClick();
        // The second click opens a new dialog, so the latest dialog is fetched again rather than
        // reusing ask.
        clickForToast(ShadowDialog.getLatestDialog().findViewById(R.id.d_ok), "登出成功");
        assertTrue(app.getSharedPreferences("user", 0).getAll().isEmpty());
        assertTrue(new PersistentCookieStore(app).getCookies().isEmpty());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void signedOutWithPushOff() {
        // commit writes synchronously, so the value is stored before the activity is launched.
        app.getSharedPreferences("push", 0).edit().putBoolean("switch", false).commit();
        SetingActivity screen = launch(SetingActivity.class);
        assertFalse(((CompoundButton) screen.findViewById(R.id.push_switch)).isChecked());
        assertEquals(View.GONE, screen.findViewById(R.id.outlogin).getVisibility());
    }
}
