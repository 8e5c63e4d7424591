// Stands in for the Alibaba account SDK's LoginCallback: the answer to LoginService.auth.
package com.ali.auth.third.core.callback;

import com.ali.auth.third.core.model.Session;

public interface LoginCallback {
	void onSuccess(Session session);

	void onFailure(int code, String msg);
}
