// Stands in for the Umeng push SDK's UMessage: a push message, of which the app reads the extra
// key-value pairs the sender attached.
package com.umeng.message.entity;

import java.util.Map;

public class UMessage {
	public Map<String, String> extra;

	public UMessage(Map<String, String> extra) {
		this.extra = extra;
	}
}
