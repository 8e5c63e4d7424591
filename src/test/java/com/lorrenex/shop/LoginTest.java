/*
 * Checks account login through LoginActivity. typeAndLogin fills both fields and taps the button,
 * and the tests read the result from the toast, from whether the activity finishes, and from the
 * "user" shared preferences. The success case also proves that later requests carry the session
 * cookie kept in PersistentCookieStore. It does this by waiting for MoneyActivity to show the same
 * balance the server returns for that cookie.
 */
package com.lorrenex.shop;

import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import com.loopj.android.http.PersistentCookieStore;
import com.lorrenex.AppTestCase;
import com.lorrenex.R;
import com.lorrenex.home.LoginActivity;
import com.lorrenex.home.MoneyActivity;

import org.apache.http.cookie.Cookie;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;

public class LoginTest extends AppTestCase {

    private SharedPreferences user() {
        return app.getSharedPreferences("user", 0);
    }

    private LoginActivity typeAndLogin(String name, String password) {
        LoginActivity login = launch(LoginActivity.class);
        ((EditText) login.findViewById(R.id.login_username)).setText(name);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_btn).performClick();
        return login;
    }

    @Test
    public void accountLoginThenSessionServesBalance() throws Exception {
        LoginActivity login = typeAndLogin("demo", "123456");
        waitUntil("login", login::isFinishing);
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        assertEquals("1", user().getString("userid", ""));
        assertEquals("demo", user().getString("name", ""));
        assertEquals("zhanghao", user().getString("login_type", ""));

        // later requests carry the session cookie: the balance screen shows the user's money
        String cookie = null;
        // Keeps the last stored cookie in name=value form, the form used for call's cookie
        // argument.
        for (Cookie c : new PersistentCookieStore(app).getCookies()) cookie = c.getName() + "=" + c.getValue();
        assertNotNull(cookie);
        MoneyActivity money = launch(MoneyActivity.class);
        TextView shown = (TextView) money.findViewById(R.id.money);
        String expected = new JSONObject(call("index.php?g=api&m=uinfo", null, cookie)).getJSONObject("data").getString("money");
        // The expected balance is fetched with the same cookie. userid is still 1 afterwards, so
        // loading the balance did not drop the session.
        waitUntil("balance", () -> expected.equals(shown.getText().toString()));
        assertEquals("1", user().getString("userid", ""));
    }

    @Test
    public void wrongPasswordAndEmptyFields() {
        LoginActivity login = typeAndLogin("demo", "wrong");
        // Waits for any toast, because the wrong-password answer arrives asynchronously.
        waitUntil("answer", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        assertEquals("", user().getString("userid", ""));

        // empty password: told at once, and nothing is sent (no answer ever comes)
        login = typeAndLogin("demo", " ");
        // Two toasts in all: the earlier error and this one.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("请输入用户名和密码", ShadowToast.getTextOfLatestToast());
        // Waits half a second of real time and then checks that no third toast arrived, which
        // shows no request was sent.
        long until = System.currentTimeMillis() + 500;
        waitUntil("quiet", () -> System.currentTimeMillis() > until);
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(login.isFinishing());
    }
}
