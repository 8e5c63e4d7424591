/*
 * Tests two helpers directly. Home_Custom.InitHomeLayout turns a JSON block list into nested
 * LinearLayouts and ImageViews sized from the screen width. For DataCleanManager, the tests check
 * folder sizes, size formatting and clearing of application data.
 */
package com.lorrenex.main;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lorrenex.AppTestCase;
import com.lorrenex.home.WebLoadsActivity;
import com.lorrenex.tools.DataCleanManager;
import com.lorrenex.tools.Home_Custom;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.*;

/** Rules J2 and J23 rest on: Home_Custom's block tree, DataCleanManager's sizes and clearing. */
public class ToolsTest extends AppTestCase {

    @Test
    public void homeCustomBuildsTheBlockTree() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // ImageLoader is initialised before Home_Custom is given it.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(host));
        int sw = host.getWindowManager().getDefaultDisplay().getWidth();
        // Half and a quarter of the screen width, rounded up; for example, sw 480 gives w 240 and
        // quarter 120.
        int w = (int) Math.ceil(sw * 0.5), quarter = (int) Math.ceil(sw * 0.25);
        String link = WEB + "page/summer.html";
        // Blocks: a weight-2 row holding a half-screen image from a 2w by 100 source and a column
        // with one square image; a TextView node; a column whose sub is a string; and a
        // full-screen image from a 100 by 50 source.
        JSONArray blocks = new JSONArray("[" +
                "{layout:'LinearLayout',weight:'2',orientation:'HORIZONTAL',sub:[" +
                "  {layout:'ImageView',weight:'1',w:'" + 2 * w + "',h:'100',screen:'0.5',src:'',click:'" + link + "'}," +
                "  {layout:'LinearLayout',weight:'1',orientation:'VERTICAL',sub:[" +
                "    {layout:'ImageView',weight:'3',w:'" + quarter + "',h:'" + quarter + "',screen:'0.25',src:'',click:''}]}]}," +
                "{layout:'TextView'}," +
                "{layout:'LinearLayout',weight:'1',orientation:'VERTICAL',sub:'broken'}," +
                "{layout:'ImageView',weight:'1',w:'100',h:'50',screen:'1',src:'',click:''}]");
        LinearLayout home = new Home_Custom(host, ImageLoader.getInstance(), null, null, host.getWindowManager())
                .InitHomeLayout(blocks);

        assertEquals(LinearLayout.VERTICAL, home.getOrientation());
        assertEquals(3, home.getChildCount()); // the unknown node is skipped
        LinearLayout row = (LinearLayout) home.getChildAt(0);
        assertEquals(LinearLayout.HORIZONTAL, row.getOrientation());
        assertEquals(2f, ((LinearLayout.LayoutParams) row.getLayoutParams()).weight, 0);
        ImageView img = (ImageView) row.getChildAt(0);
        // The width is the screen share times sw, 0.5 × sw = w; the height scales the source's 100
        // by w / 2w, giving 50.
        assertEquals(w, img.getLayoutParams().width);
        assertEquals(50, img.getLayoutParams().height); // the source's aspect ratio
        assertEquals(ImageView.ScaleType.FIT_XY, img.getScaleType());
        LinearLayout column = (LinearLayout) row.getChildAt(1);
        assertEquals(LinearLayout.VERTICAL, column.getOrientation());
        ImageView inner = (ImageView) column.getChildAt(0);
        assertEquals(3f, ((LinearLayout.LayoutParams) inner.getLayoutParams()).weight, 0);
        // A quarter by quarter source at a quarter screen keeps it square.
        assertEquals(inner.getLayoutParams().width, inner.getLayoutParams().height);
        assertFalse(inner.hasOnClickListeners()); // empty click
        // a broken sub leaves its container empty, the siblings after it still load
        assertEquals(0, ((LinearLayout) home.getChildAt(1)).getChildCount());
        // screen 1 makes the last image as wide as the screen.
        assertEquals(sw, home.getChildAt(2).getLayoutParams().width);

        // The first image's click link must open WebLoadsActivity with that url.
        img.performClick();
        Intent open = nextStarted();
        assertEquals(WebLoadsActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(link, open.getStringExtra("url"));
    }

    private static void write(File f, int bytes) throws Exception {
        // Creates the parent folders, then writes the given count of zero bytes.
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[bytes]);
        }
    }

    @Test
    public void dataCleanManagerSizesAndClears() throws Exception {
        File dir = new File(app.getCacheDir(), "sizes");
        write(new File(dir, "a"), 1000);
        write(new File(dir, "sub/b"), 2048);
        // 1000 + 2048 = 3048, so files in subfolders are counted.
        assertEquals(3048, DataCleanManager.getFolderSize(dir));
        assertEquals(1000, DataCleanManager.getFolderSize(new File(dir, "a")));
        // A missing file and null both count as 0.
        assertEquals(0, DataCleanManager.getFolderSize(new File(dir, "missing")));
        assertEquals(0, DataCleanManager.getFolderSize(null));

        // Units step by 1024 with two decimals: 1023 stays in B, 1536 / 1024 = 1.50KB, and GB is
        // the largest unit, so 2 << 40 gives 2048.00GB.
        assertEquals("0.00B", DataCleanManager.getFormatSize(0));
        assertEquals("1023.00B", DataCleanManager.getFormatSize(1023));
        assertEquals("1.50KB", DataCleanManager.getFormatSize(1536));
        assertEquals("1.50MB", DataCleanManager.getFormatSize(1536L * 1024));
        assertEquals("3.00GB", DataCleanManager.getFormatSize(3L << 30));
        assertEquals("2048.00GB", DataCleanManager.getFormatSize(2L << 40));
        // 3048 / 1024 = 2.976…, shown as 2.98KB.
        assertEquals("2.98KB", DataCleanManager.getCacheSize(dir));

        // A userid is stored first to show that the user preferences survive the clearing.
        app.getSharedPreferences("user", 0).edit().putString("userid", "7").commit();
        File extra = new File(app.getFilesDir(), "extra");
        write(new File(extra, "c"), 10);
        // Afterwards the cache folder must still exist but be empty, and the extra path must be
        // gone.
        DataCleanManager.cleanApplicationData(app, extra.getPath(), "");
        assertTrue(app.getCacheDir().isDirectory());
        assertEquals(0, app.getCacheDir().listFiles().length);
        assertFalse(extra.exists());
        assertEquals("7", app.getSharedPreferences("user", 0).getString("userid", ""));
    }
}
