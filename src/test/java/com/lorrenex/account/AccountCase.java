/*
 * Helpers for the account tests. loginAs drives the real login screen, then takes the PHPSESSID
 * cookie from the app's persistent cookie store. clickForToast clicks and idles the main looper
 * until the expected toast text shows. api calls the stub server's api endpoint directly and
 * parses the JSON reply, sending whichever cookie the test got from loginAs or signInNewUser.
 */
package com.lorrenex.account;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.loopj.android.http.PersistentCookieStore;
import com.lorrenex.AppTestCase;
import com.lorrenex.R;
import com.lorrenex.home.LoginActivity;

import org.apache.http.cookie.Cookie;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Helpers of the account screens' tests. */
abstract class AccountCase extends AppTestCase {

    /** Logs in through LoginActivity as a user would; returns the session cookie header for call(...). */
    protected String loginAs(String name, String password) {
        LoginActivity login = launch(LoginActivity.class);
        type(login, R.id.login_username, name);
        type(login, R.id.login_password, password);
        // The cookie store is read only after the success toast and the finishing check, once the
        // login reply has been handled.
        clickForToast(login.findViewById(R.id.login_btn), "登录成功");
        assertTrue(login.isFinishing());
        for (Cookie c : new PersistentCookieStore(app).getCookies()) {
            if (c.getName().equals("PHPSESSID")) return c.getName() + "=" + c.getValue();
        }
        throw new AssertionError("no session cookie");
    }

    protected static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Clicks view and waits for the toast it leads to. */
    protected static void clickForToast(View view, String toast) {
        // Clears earlier toasts so one left over from a previous step can't satisfy the wait.
        ShadowToast.reset();
        view.performClick();
        try {
            waitUntil("toast " + toast, () -> toast.equals(ShadowToast.getTextOfLatestToast()));
        } catch (AssertionError timedOut) {
            // Gives a timeout an expected-versus-actual message; if the text matches by now, the
            // original timeout is still thrown.
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
            throw timedOut;
        }
    }

    protected static JSONObject api(String query, String form, String cookie) throws Exception {
        return new JSONObject(call("index.php?g=api&" + query, form, cookie));
    }
}
