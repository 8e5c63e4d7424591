/*
 * Finds the launcher activity from the package manager's launch intent rather than by naming a
 * class, so it follows whatever the manifest marks as the launcher. It then runs the main looper
 * while polling for the loadings view to be hidden, for at most 20 seconds of real time. The texts
 * come from a depth-first walk of visible views, and the screenshot step is guarded so a drawing
 * failure only prints a message.
 */
package start;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/**
 * The start: launches the app's launcher activity under Robolectric, as Android launches it, against the
 * stub server (started by stubserver.ServerListener), waits until the Home tab has loaded, then prints
 * the texts on screen and writes a PNG of the window to target/start.png.
 * Run: mvn -B -ntp -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class AppStart {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Looked up by name because this class does not import the app's R.
        int loadings = context.getResources().getIdentifier("loadings", "id", context.getPackageName());
        long end = System.currentTimeMillis() + 20000;
        // Each pass runs the queued main-thread work, then sleeps 50 ms so background requests can
        // answer. On timeout the run still prints and draws whatever is on screen.
        do {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(50);
            View loading = activity.findViewById(loadings);
            if (loading != null && loading.getVisibility() == View.GONE) break;
        } while (System.currentTimeMillis() < end);
        // Half a second more of looper time lets work posted after loading finish before the texts
        // and picture are taken.
        shadowOf(getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        View root = activity.getWindow().getDecorView();
        System.out.println("=== On screen ===");
        printTexts(root);
        try {
            // Sizes are at least 1×1 because Bitmap.createBitmap rejects zero dimensions, as with
            // a window that was never laid out.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                    Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/start.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("=== Window written to " + png.getAbsolutePath() + " ===");
        } catch (Throwable t) {
            System.out.println("=== No PNG: " + t + " ===");
        }
    }

    /**
     * Skips invisible and gone subtrees entirely. It prints the non-empty text of every TextView,
     * buttons and edit fields included, and recurses in child order.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
