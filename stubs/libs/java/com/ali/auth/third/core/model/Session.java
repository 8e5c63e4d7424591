// Stands in for the Alibaba account SDK's Session: the signed-in Taobao account, as the app reads it.
package com.ali.auth.third.core.model;

public class Session {
	public String nick;
	public String openId;
	public String openSid;
	public String avatarUrl;
}
