// Stands in for the Umeng push SDK's IUmengCallback: the answer to PushAgent.enable and disable.
package com.umeng.message;

public interface IUmengCallback {
	void onSuccess();

	void onFailure(String errorCode, String errorMessage);
}
