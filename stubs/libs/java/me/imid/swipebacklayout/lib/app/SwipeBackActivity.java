// Stands in for SwipeBackLayout's SwipeBackActivity (me.imid.swipebacklayout), which no registry
// serves. SignActivity only extends it and calls plain Activity methods, so the swipe-to-close edge
// gesture is left out: this is an ordinary Activity.
package me.imid.swipebacklayout.lib.app;

import android.app.Activity;

public class SwipeBackActivity extends Activity {
}
