package com.lorrenex.plug;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.lorrenex.home.MainActivity;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;

import java.util.Map;

/**
 * Keeps what the last clicked push notification asked for (type, url, itemid, cid) until
 * MainActivity.push() acts on it and calls default_push().
 */
public class MainApplication extends Application {

	private String push_type = "";
	private String push_url = "";
	private String push_itemid = "";
	private String push_cid = "";

	@Override
	public void onCreate() {
		super.onCreate();
		PushAgent.getInstance(this).setNotificationClickHandler(new UmengNotificationClickHandler() {
			@Override
			public void dealWithCustomAction(Context context, UMessage msg) {
				Map<String, String> extra = msg != null ? msg.extra : null;
				if (extra != null) {
					push_type = valueOf(extra.get("type"));
					push_url = valueOf(extra.get("url"));
					push_itemid = valueOf(extra.get("itemid"));
					push_cid = valueOf(extra.get("cid"));
				}
				// Bring MainActivity to the front; its onResume runs push().
				Intent intent = new Intent(getApplicationContext(), MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				getApplicationContext().startActivity(intent);
			}
		});
	}

	private static String valueOf(String s) {
		return s == null ? "" : s;
	}

	public String getPush_type() {
		return push_type;
	}

	public String getPush_url() {
		return push_url;
	}

	public String getPush_itemid() {
		return push_itemid;
	}

	public String getPush_cid() {
		return push_cid;
	}

	/** Forgets the push once it has been handled. */
	public void default_push() {
		push_type = "";
		push_url = "";
		push_itemid = "";
		push_cid = "";
	}
}
