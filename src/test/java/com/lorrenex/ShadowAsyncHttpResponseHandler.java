package com.lorrenex;

import android.os.Message;

import com.loopj.android.http.AsyncHttpResponseHandler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Host side of android-async-http 1.4.4 under Robolectric (robolectric.properties). Its messages to
 * the main looper hold the app's response handler only by a weak reference. A device's main looper
 * takes them at once; the paused looper here runs only when a test idles it, and a garbage
 * collection in between loses the answer. This keeps each handler until its finish message is handled.
 * It also counts the app's requests and lets a test hold the answers back, as a slow network does,
 * fail them, as a dropped network does, or swap their body for one that no screen can parse.
 */
@Implements(AsyncHttpResponseHandler.class)
public class ShadowAsyncHttpResponseHandler {
    private static final int SUCCESS_MESSAGE = 0, FAILURE_MESSAGE = 1, FINISH_MESSAGE = 3;
    private static final Set<AsyncHttpResponseHandler> WAITING = ConcurrentHashMap.newKeySet();
    /** A test holding this stands for a slow network: answers wait until it lets go. */
    public static final Object NETWORK = new Object();
    /** While set, answers reach the app as failures (no network). */
    public static volatile boolean offline;
    /** While set, answers reach the app with this body instead of the server's. */
    public static volatile String garbled;
    /** Requests the app has made (one handler each). */
    public static int requests;
    @RealObject
    private AsyncHttpResponseHandler real;

    @Implementation
    protected void __constructor__() {
        requests++;
        Shadow.invokeConstructor(AsyncHttpResponseHandler.class, real);
    }

    @Implementation
    protected void sendMessage(Message message) {
        WAITING.add(real);
        if (message.what == SUCCESS_MESSAGE && offline) {
            message.what = FAILURE_MESSAGE;
            message.obj = new Object[] {0, null, null, new IOException("offline")};
        } else if (message.what == SUCCESS_MESSAGE && garbled != null) {
            ((Object[]) message.obj)[2] = garbled.getBytes();
        }
        synchronized (NETWORK) {
            reflector(Handler.class, real).sendMessage(message);
        }
    }

    @Implementation
    protected void handleMessage(Message message) {
        reflector(Handler.class, real).handleMessage(message);
        if (message.what == FINISH_MESSAGE) WAITING.remove(real);
    }

    @ForType(AsyncHttpResponseHandler.class)
    interface Handler {
        @Direct
        void sendMessage(Message message);

        @Direct
        void handleMessage(Message message);
    }
}
