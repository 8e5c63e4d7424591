package com.lorrenex;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.loopj.android.http.PersistentCookieStore;
import com.lorrenex.tools.Utils;

import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Runs the app under Robolectric against the stub server (started by stubserver.ServerListener). */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected static final String WEB = "http://127.0.0.1:18765/";
    private static final AtomicInteger USERS = new AtomicInteger();
    protected Application app;

    /** Retrofit delivers its callbacks on the main thread only on Dalvik, as the app expects. */
    @BeforeClass
    public static void likeAndroid() {
        System.setProperty("java.vm.name", "Dalvik");
    }

    @Before
    public void resetApp() {
        app = RuntimeEnvironment.getApplication();
        Utils.setCookies(null, app);
        ShadowAsyncHttpResponseHandler.offline = false;
        ShadowAsyncHttpResponseHandler.garbled = null;
    }

    /** Lets the main looper run until done holds (answers arrive from the stub server over HTTP). */
    protected static void waitUntil(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            shadowOf(getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(getMainLooper()).idle();
    }

    protected <T extends Activity> T launch(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    protected <T extends Activity> T launch(Class<T> screen) {
        return launch(screen, new Intent(app, screen));
    }

    /** Lays the list out now, as the next frame would. */
    protected static void relayout(View v) {
        v.measure(makeMeasureSpec(v.getWidth(), EXACTLY), makeMeasureSpec(v.getHeight(), EXACTLY));
        v.layout(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
    }

    /** A finger dragged down from near the top of view (a pull to refresh). */
    protected static void pullDown(View view) {
        long t = SystemClock.uptimeMillis();
        int[] ys = {20, 150, 300, 300};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < ys.length; i++) {
            MotionEvent e = MotionEvent.obtain(t, t + 10 * i, actions[i], 100, ys[i], 0);
            view.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    /** The next activity the app started, or null. */
    protected Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Signs in a new user of its own (Taobao oauth with a fresh openid) as the app stores one:
     * "user" prefs and the session cookie in the persistent cookie store. Returns the cookie header.
     */
    protected String signInNewUser() throws Exception {
        String openid = "test-" + System.nanoTime() + "-" + USERS.incrementAndGet();
        HttpURLConnection c = request("index.php?g=api&m=oauth&a=index", "nick=tester&openid=" + openid
                + "&opensid=s&avatarUrl=", null);
        String cookie = c.getHeaderField("Set-Cookie").split(";")[0];
        JSONObject data = new JSONObject(body(c)).getJSONObject("data");
        SharedPreferences.Editor user = app.getSharedPreferences("user", 0).edit();
        user.putString("userid", data.getString("id")).putString("name", data.getString("username"))
                .putString("score", data.getString("score")).putString("money", data.getString("money"))
                .putString("login_type", "taobao").commit();
        BasicClientCookie session = new BasicClientCookie(cookie.split("=")[0], cookie.split("=")[1]);
        session.setDomain("127.0.0.1");
        session.setPath("/");
        new PersistentCookieStore(app).addCookie(session);
        return cookie;
    }

    /** Sends a request to the stub server as the app would (form is POSTed when not null). */
    protected static String call(String query, String form, String cookie) throws Exception {
        return body(request(query, form, cookie));
    }

    private static HttpURLConnection request(String query, String form, String cookie) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(WEB + query).openConnection();
        if (cookie != null) c.setRequestProperty("Cookie", cookie);
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        return c;
    }

    private static String body(HttpURLConnection c) throws Exception {
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toString("UTF-8");
        }
    }
}
