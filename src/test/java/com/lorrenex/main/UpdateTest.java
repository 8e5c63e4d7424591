/*
 * Tests the app's update flow. On start, the Home screen shows a dialog naming the server's newer
 * version, and accepting it starts UpdateService with the download URL. The service's install
 * intent must then point at a file whose bytes match the server's APK. The Settings test covers
 * both results of a manual check, a dialog and then a toast, by raising the installed versionCode
 * between its two clicks. Expected values are read from the same endpoints the app queries, so the
 * assertions follow what the server serves.
 */
package com.lorrenex.main;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.lorrenex.AppTestCase;
import com.lorrenex.R;
import com.lorrenex.home.MainActivity;
import com.lorrenex.home.SetingActivity;
import com.lorrenex.services.UpdateService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J3: the update check on Home start and on Settings' version row, and UpdateService. */
public class UpdateTest extends AppTestCase {

    /**
     * Waits until the app has shown an AlertDialog, then returns that dialog so its views can be
     * inspected.
     */
    private static AlertDialog waitForDialog() {
        waitUntil("update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void newerVersionOnHomeStartIsDownloadedAndInstalled() throws Exception {
        JSONObject update = new JSONObject(call("index.php?g=api&m=update", null, null)).getJSONObject("data");
        launch(MainActivity.class);
        AlertDialog dialog = waitForDialog();
        assertEquals("检测到新版本" + update.getString("version_name"),
                ((TextView) dialog.findViewById(R.id.versionname)).getText().toString());
        dialog.findViewById(R.id.d_ok).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("后台下载更新,请稍后", ShadowToast.getTextOfLatestToast());

        // The click only records a service start, so the test reads the recorded intent and then
        // creates and drives the service itself.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(UpdateService.class.getName(), start.getComponent().getClassName());
        assertEquals(update.getString("url"), start.getStringExtra("url"));
        UpdateService service = Robolectric.buildService(UpdateService.class, start).create().get();
        // Creating the service does not deliver its intent, so onStartCommand is called by hand
        // with startId 1. The download then runs until an install intent is started.
        service.onStartCommand(start, 0, 1);
        Intent[] install = new Intent[1];
        waitUntil("installer", () -> (install[0] = nextStarted()) != null);
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // The installer's data URI is a file path. Reading that file back as UTF-8 and comparing
        // it with the text of files/app.apk shows that the whole download was written to it.
        byte[] apk = Files.readAllBytes(new File(install[0].getData().getPath()).toPath());
        assertEquals(call("files/app.apk", null, null), new String(apk, "UTF-8"));
        // Once the installer has been handed the file, the service must have stopped itself.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void settingsVersionRowChecksForAnUpdate() {
        SetingActivity settings = launch(SetingActivity.class);
        assertEquals("V1.0", ((TextView) settings.findViewById(R.id.version)).getText().toString());
        settings.findViewById(R.id.version_check).performClick();
        AlertDialog dialog = waitForDialog();
        assertNotNull(dialog.findViewById(R.id.d_ok));
        dialog.findViewById(R.id.d_close).performClick();
        assertFalse(dialog.isShowing());

        // the app now has the server's version
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
        // Clearing earlier toasts lets the wait below see only the toast from the second check.
        ShadowToast.reset();
        settings.findViewById(R.id.version_check).performClick();
        waitUntil("toast", () -> "当前版本是最新版".equals(ShadowToast.getTextOfLatestToast()));
        // There is still only one dialog in total: with versionCode at 2, the second check answers
        // with a toast and opens no new dialog.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }
}
