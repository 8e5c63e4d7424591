// Stands in for MemberSDK of the Alibaba account (Taobao sign-in) SDK, which no registry serves. It
// hands out the one service the app asks for, the stand-in LoginService.
package com.ali.auth.third.core;

import com.ali.auth.third.login.LoginService;

public class MemberSDK {

	private static final LoginService LOGIN_SERVICE = new LoginService();

	private MemberSDK() {
	}

	/** The service of that class: LoginService, the only one there is; null for any other. */
	public static <T> T getService(Class<T> serviceClass) {
		return serviceClass == LoginService.class ? serviceClass.cast(LOGIN_SERVICE) : null;
	}
}
