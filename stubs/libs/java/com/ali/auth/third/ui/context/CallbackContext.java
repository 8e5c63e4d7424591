// Stands in for the Alibaba account SDK's CallbackContext, to which activities pass their results.
// The stand-in starts no activity of its own, so there is nothing to receive.
package com.ali.auth.third.ui.context;

import android.content.Intent;

public class CallbackContext {

	private CallbackContext() {
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
