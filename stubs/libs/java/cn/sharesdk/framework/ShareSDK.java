// Stands in for ShareSDK (cn.sharesdk.framework), which no registry serves. The stand-in OnekeyShare
// needs no set-up.
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

	private ShareSDK() {
	}

	public static void initSDK(Context context) {
	}
}
