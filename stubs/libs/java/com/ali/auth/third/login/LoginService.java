// Stands in for the Alibaba account SDK's LoginService. There is no Taobao sign-in here: auth always
// signs in one local stand-in Taobao account, and logout always succeeds.
package com.ali.auth.third.login;

import android.app.Activity;

import com.ali.auth.third.core.callback.LoginCallback;
import com.ali.auth.third.core.model.Session;
import com.ali.auth.third.login.callback.LogoutCallback;

public class LoginService {

	/** Answers onSuccess with the stand-in account's session. */
	public void auth(Activity activity, LoginCallback callback) {
		Session session = new Session();
		session.nick = "tb_demo";
		session.openId = "tb-openid-1";
		session.openSid = "tb-opensid-1";
		session.avatarUrl = "";
		callback.onSuccess(session);
	}

	public void logout(Activity activity, LogoutCallback callback) {
		callback.onSuccess();
	}
}
