/*
 * Lets the user manage linked payment and shop accounts, stored under the "user"
 * SharedPreferences. On resume, zhifubaoNameSet reads the stored login flag and showZhiFuBaoLogin
 * asks the server (a=bindlist) for the bound "alipay" account; when one is bound it replaces the
 * arrow and is saved as "zhifubaozh". The taobao row starts third-party auth only when login_type
 * is "zhanghao". A successful auth is posted to the oauth endpoint, and the returned profile and
 * cookies are saved. The other rows open TaoBaoActivity or ZhiFuPassWordActivity.
 */
package com.lorrenex.home;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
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

public class PersonDataActivity extends Activity {

	private RelativeLayout taobao,zhifu,zhifu_mima;
	private ImageButton back_btn,jiantou;
	private SharedPreferences share;
	private ProgressDialog proDialog;
	private TextView zhifubaoName,change_zhifubao;
	/**
	 * A Boolean object that is null until zhifubaoNameSet runs. Unboxing it earlier throws.
	 */
	private Boolean is_login_zhifubao;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_person_data);
		share = getSharedPreferences("user", MODE_PRIVATE);
		initView();
		onClickNew();
	}
	
	protected void onResume(){
		super.onResume();
		zhifubaoNameSet();
		showZhiFuBaoLogin();
		// zhifubaoNameSet assigned the flag just above, so the unboxing does not throw. The flag
		// comes from stored prefs only, not from the bindlist answer, which arrives later.
		if(is_login_zhifubao){
			change_zhifubao.setVisibility(View.VISIBLE);
		}
		
	}
	
	private void zhifubaoNameSet(){
		// Defaults to false when the key has never been stored.
		is_login_zhifubao = share.getBoolean("is_login_zhifubao", false);
		if(is_login_zhifubao){
			zhifubaoName.setVisibility(View.VISIBLE);
			jiantou.setVisibility(View.GONE);
		}
		share.getString("zhifubaozh", "");
	}
	
	private void initView() {
		back_btn = (ImageButton) findViewById(R.id.back);
		taobao = (RelativeLayout) findViewById(R.id.alipay_taobao);
		zhifu = (RelativeLayout) findViewById(R.id.alipay_zhifu);
		jiantou = (ImageButton) findViewById(R.id.zhifubao_vis);
		zhifubaoName = (TextView) findViewById(R.id.zhifubao_name_tv);
		change_zhifubao = (TextView) findViewById(R.id.change_zhifubao_tv);
		zhifu_mima = (RelativeLayout) findViewById(R.id.mima_zhifu);

	}
	
	private void onClickNew(){
		change_zhifubao.setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(PersonDataActivity.this,
					TaoBaoActivity.class);
			startActivity(intent);
		}
		});
		
		back_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		taobao.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				taobaoSet();
			}
		});
		zhifu.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PersonDataActivity.this,
						TaoBaoActivity.class);
				startActivity(intent);
			}
		});
		
		zhifu_mima.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PersonDataActivity.this, ZhiFuPassWordActivity.class);
				startActivity(intent);
			}
		});
	}
	
	private void taobaoSet() {

		// Only the exact value "zhanghao" starts auth. Any other value, including an absent key
		// (read as ""), shows the already-logged-in toast.
		if(share.getString("login_type", "").equals("zhanghao")){
			showTaoBaoLogin();
		}else{
			Toast.makeText(
					this,
					"您已登录淘宝账号，请勿重复操作~",
					Toast.LENGTH_SHORT).show();
			}
		}
	
	private void showZhiFuBaoLogin() {
		FinalAsyncHttpClient fh = new FinalAsyncHttpClient(this);
		AsyncHttpClient cl = fh.getAsyncHttpClient();
		saveCookie(cl);
		RequestParams ps = new RequestParams();
		ps.put("a", "bindlist");
		String url = getResources().getString(R.string.web) + "index.php?g=api&m=user";
		cl.get(url, ps, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				super.onSuccess(content);
				JSONObject js;
				try {
					JSONObject jss = new JSONObject(content);
					if (jss.getString("status").toString().equals("0")) {
						Toast.makeText(PersonDataActivity.this,
								jss.getString("msg").toString(), Toast.LENGTH_SHORT)
								.show();
					} else {
						js = jss.getJSONObject("data");
						// getString turns a JSON null into the text "null", so this test skips the
						// display when no account is bound. The text "null" is still saved under
						// "zhifubaozh" below.
						if (!js.getString("alipay").toString().equals("null")) {
							zhifubaoName.setVisibility(View.VISIBLE);
							jiantou.setVisibility(View.GONE);
							zhifubaoName.setText(js.getString("alipay").toString());
						}
						SharedPreferences share = getSharedPreferences("user", MODE_PRIVATE);
						Editor shareedit = share.edit();
						shareedit.putString("zhifubaozh", js.getString("alipay"));
						shareedit.commit();
						// Hands the cookies now held in the persistent store to Utils.setCookies
						// after the answer.
						Utils.setCookies(getCookie(),PersonDataActivity.this);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		});
	}
	
	@SuppressWarnings("deprecation")
	private void showTaoBaoLogin() {
		// The dialog is shown before auth starts. It is dismissed in the onFailure methods and after
		// the binding response.
		proDialog = new ProgressDialog(this);
		proDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		proDialog.setMessage("正在淘宝登陆中...");
		proDialog.show();

		// auth runs asynchronously and reports back through exactly one of the two callbacks
		// below. Each one ends by dismissing the dialog.
		LoginService loginservice = MemberSDK
				.getService(LoginService.class);
		loginservice.auth(this, new LoginCallback() {

			@Override
			public void onSuccess(Session session) {

				FinalAsyncHttpClient fh = new FinalAsyncHttpClient(
						PersonDataActivity.this);
				AsyncHttpClient cl = fh.getAsyncHttpClient();
				saveCookie(cl);
				RequestParams ps = new RequestParams();
				// The session's nick, openId, openSid and avatarUrl are sent as form fields of the
				// POST.
				ps.put("nick", session.nick);
				ps.put("openid", session.openId);
				ps.put("opensid", session.openSid);
				ps.put("avatarUrl", session.avatarUrl);
				String url = getResources().getString(R.string.web)+ "index.php?g=api&m=oauth&a=index";
				cl.post(url, ps,new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String content) {
						super.onSuccess(content);
						JSONObject js;
						try {
							JSONObject jss = new JSONObject(content);
							if (jss.getString("status").toString().equals("0")) {
								Toast.makeText(PersonDataActivity.this,
										jss.getString("msg").toString(), Toast.LENGTH_SHORT)
										.show();
								proDialog.dismiss();
							} else {
								js = jss.getJSONObject("data");
								SharedPreferences share;
								share = getSharedPreferences("user", MODE_PRIVATE);
								Editor shareedit = share.edit();
								// A missing key throws before commit, so none of these profile
								// fields are written. The catch then calls onFailure, which
								// dismisses the dialog and shows the network-failure toast.
								shareedit.putString("userid", js.getString("id").toString());
								shareedit.putString("score", js.getString("score").toString());
								shareedit.putString("email", js.getString("email").toString());
								shareedit.putString("money", js.getString("money").toString());
								shareedit.putString("mobile", js.getString("mobile").toString());
								shareedit.putString("name", js.getString("username").toString());
								shareedit.commit();
								Utils.setCookies(getCookie(), PersonDataActivity.this);
									Toast.makeText(
											PersonDataActivity.this,
											jss.getString("msg").toString(),
											Toast.LENGTH_SHORT)
											.show();
									proDialog.dismiss();
								}
							} catch (JSONException e) {
								e.printStackTrace();
								onFailure(e, content);
							}
						}

					@Override
					public void onFailure(Throwable error, String content) {
						super.onFailure(error, content);
						proDialog.dismiss();
						Toast.makeText(PersonDataActivity.this, "网络连接失败", Toast.LENGTH_SHORT).show();
					}
				});
			}

			@Override
			public void onFailure(int errorCode, String errorMessage) {
				// The error code and message from the service are not shown; every auth failure
				// shows the same fixed toast.
				proDialog.dismiss();
				Toast.makeText(PersonDataActivity.this, "淘宝授权失败！", Toast.LENGTH_SHORT).show();
			}
		});
	}
	

	protected void saveCookie(AsyncHttpClient cl) {
		PersistentCookieStore ps = new PersistentCookieStore(this);
		cl.setCookieStore(ps);
	}
	/**
	 * A new PersistentCookieStore reads the same saved cookies that saveCookie's stores write to,
	 * so it includes cookies set by the request just answered.
	 */
	protected List<Cookie> getCookie() {
		PersistentCookieStore ps = new PersistentCookieStore(this);
		return ps.getCookies();
	}
}
