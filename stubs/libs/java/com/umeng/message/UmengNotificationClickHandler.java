// Stands in for the Umeng push SDK's UmengNotificationClickHandler: what the app does when the user
// taps one of its push notifications. Subclasses override dealWithCustomAction.
package com.umeng.message;

import android.content.Context;

import com.umeng.message.entity.UMessage;

public class UmengNotificationClickHandler {

	/** Called with the tapped message. Does nothing unless overridden. */
	public void dealWithCustomAction(Context context, UMessage msg) {
	}
}
