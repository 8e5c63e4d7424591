// Stands in for the Umeng push SDK's PushAgent, which no registry serves. There is no push service
// here: enable and disable always succeed, and deliverClick plays the part of the push side by
// handing a tapped message to the click handler the app registered.
package com.umeng.message;

import android.content.Context;

import com.umeng.message.entity.UMessage;

public class PushAgent {

	private static PushAgent instance;

	private UmengNotificationClickHandler clickHandler;

	private PushAgent() {
	}

	/** The one PushAgent of the process. */
	public static synchronized PushAgent getInstance(Context context) {
		if (instance == null) {
			instance = new PushAgent();
		}
		return instance;
	}

	/** Marks the app as started, for push statistics: nothing to do here. */
	public void onAppStart() {
	}

	public void enable(IUmengCallback callback) {
		callback.onSuccess();
	}

	public void disable(IUmengCallback callback) {
		callback.onSuccess();
	}

	public void setNotificationClickHandler(UmengNotificationClickHandler handler) {
		clickHandler = handler;
	}

	/** The push side: the user tapped the notification of this message. */
	public void deliverClick(Context context, UMessage msg) {
		if (clickHandler != null) {
			clickHandler.dealWithCustomAction(context, msg);
		}
	}
}
