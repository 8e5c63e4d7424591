/*
 * Login screen with two paths that end in the same post(). Account login sends the trimmed
 * username and password to m=user&a=login. Taobao login first runs the MemberSDK auth, then sends
 * the session's nick, open ids and avatar to m=oauth. post() gives the client a persistent cookie
 * store; on status "1" it writes the user's fields to the private "user" preferences, passes the
 * stored cookies to Utils.setCookies, shows the server message and finishes, and on any other
 * status it only shows the message.
 */
package com.lorrenex.home;

import android.app.Activity;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.ali.auth.third.core.MemberSDK;
import com.ali.auth.third.core.callback.LoginCallback;
import com.ali.auth.third.core.model.Session;
import com.ali.auth.third.login.LoginService;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.lorrenex.R;
import com.lorrenex.plug.FinalAsyncHttpClient;
import com.lorrenex.tools.Utils;

import java.util.List;

import org.apache.http.cookie.Cookie;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login by account (m=user&a=login) or by Taobao (MemberSDK auth, then m=oauth). Status 1 stores
 * the user in the "user" preferences with login_type "zhanghao" or "taobao" and closes the screen.
 */
public class LoginActivity extends Activity {

	private EditText username, password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login);
		username = (EditText) findViewById(R.id.login_username);
		password = (EditText) findViewById(R.id.login_password);
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.login_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});
		findViewById(R.id.login_taobao).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				taobaoLogin();
			}
		});
	}

	private void login() {
		String name = username.getText().toString().trim();
		String pass = password.getText().toString().trim();
		// The check runs after trim, so input of only spaces counts as empty and no request is
		// sent.
		if (TextUtils.isEmpty(name) || TextUtils.isEmpty(pass)) {
			Toast.makeText(this, "请输入用户名和密码", Toast.LENGTH_SHORT).show();
			return;
		}
		RequestParams ps = new RequestParams();
		ps.put("username", name);
		ps.put("password", pass);
		post("index.php?g=api&m=user&a=login", ps, "zhanghao");
	}

	private void taobaoLogin() {
		LoginService loginservice = MemberSDK.getService(LoginService.class);
		// Only a successful session leads to a server request; a failed auth ends with the toast.
		loginservice.auth(this, new LoginCallback() {

			@Override
			public void onSuccess(Session session) {
				RequestParams ps = new RequestParams();
				ps.put("nick", session.nick);
				ps.put("openid", session.openId);
				ps.put("opensid", session.openSid);
				ps.put("avatarUrl", session.avatarUrl);
				post("index.php?g=api&m=oauth&a=index", ps, "taobao");
			}

			@Override
			public void onFailure(int errorCode, String errorMessage) {
				Toast.makeText(LoginActivity.this, "淘宝授权失败！", Toast.LENGTH_SHORT).show();
			}
		});
	}

	private void post(String path, RequestParams ps, final String loginType) {
		FinalAsyncHttpClient fh = new FinalAsyncHttpClient(this);
		AsyncHttpClient cl = fh.getAsyncHttpClient();
		// The store is set before the request, so the cookies of the login answer are written to
		// persistent storage, where getCookie later reads them.
		saveCookie(cl);
		String url = getResources().getString(R.string.web) + path;
		cl.post(url, ps, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				super.onSuccess(content);
				try {
					JSONObject jss = new JSONObject(content);
					// getString also turns a numeric 1 into "1", so both forms count as success.
					if (jss.getString("status").equals("1")) {
						JSONObject js = jss.getJSONObject("data");
						// Every field is read before commit. If data lacks any of them, getString
						// throws, nothing is committed and the screen stays open.
						Editor shareedit = getSharedPreferences("user", MODE_PRIVATE).edit();
						shareedit.putString("userid", js.getString("id"));
						shareedit.putString("score", js.getString("score"));
						shareedit.putString("email", js.getString("email"));
						shareedit.putString("money", js.getString("money"));
						shareedit.putString("mobile", js.getString("mobile"));
						shareedit.putString("name", js.getString("username"));
						// Records which path logged in: "zhanghao" for the account form, "taobao"
						// for the Taobao auth.
						shareedit.putString("login_type", loginType);
						shareedit.commit();
						Utils.setCookies(getCookie(), LoginActivity.this);
						Toast.makeText(LoginActivity.this, jss.getString("msg"), Toast.LENGTH_SHORT).show();
						// PersonalActivity reads these preferences again in onResume, so it shows
						// the new name once this screen closes.
						finish();
					} else {
						Toast.makeText(LoginActivity.this, jss.getString("msg"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	protected void saveCookie(AsyncHttpClient cl) {
		PersistentCookieStore ps = new PersistentCookieStore(this);
		cl.setCookieStore(ps);
	}

	protected List<Cookie> getCookie() {
		// A new store built on this context reads back the cookies that saveCookie's store
		// persisted.
		PersistentCookieStore ps = new PersistentCookieStore(this);
		return ps.getCookies();
	}
}
