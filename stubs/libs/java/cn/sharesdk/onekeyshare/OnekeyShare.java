// Stands in for ShareSDK's OnekeyShare share sheet. Instead of its own platform list, show offers
// Android's share chooser (ACTION_SEND) with the text, URL and title set here.
package cn.sharesdk.onekeyshare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class OnekeyShare {

	private String text;
	private String title;
	private String url;
	private String titleUrl;
	private String imageUrl;

	/** Single sign-on on authorizing a platform: no platform is authorized here, so nothing to turn off. */
	public void disableSSOWhenAuthorize() {
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/** Kept, but not sent: the chooser carries the page URL (setUrl), the same in the app. */
	public void setTitleUrl(String titleUrl) {
		this.titleUrl = titleUrl;
	}

	/** Kept, but not sent: a plain-text share carries no image. */
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	/** Starts Android's share chooser: EXTRA_TEXT is the text then the URL, EXTRA_SUBJECT the title. */
	public void show(Context context) {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_SUBJECT, title);
		send.putExtra(Intent.EXTRA_TEXT, url == null ? text : text + " " + url);
		Intent chooser = Intent.createChooser(send, title);
		if (!(context instanceof Activity)) {
			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(chooser);
	}
}
