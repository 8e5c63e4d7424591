// Stands in for the Alibaba account SDK's LogoutCallback: the answer to LoginService.logout.
package com.ali.auth.third.login.callback;

public interface LogoutCallback {
	void onSuccess();

	void onFailure(int code, String msg);
}
