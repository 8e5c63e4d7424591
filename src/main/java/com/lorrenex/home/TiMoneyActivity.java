/*
 * Shows the user's withdrawable balance and payout account, then submits a withdrawal request.
 * onCreate binds the views, starts the balance query and attaches the click handlers. The query's
 * success handler fills the balance field, which the confirm handler later compares against. Both
 * requests share the persistent cookie store through saveCookie, so they carry the saved session,
 * and after a parsed reply the store's cookies are passed to Utils.setCookies.
 */
package com.lorrenex.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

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

public class TiMoneyActivity extends Activity {
			private EditText tixian_jin_E;
			private TextView keyongyu_e;
			private TextView zhanghao;
			private EditText zhifu_money;
			private Button queren;
			private ImageButton back;
			/**
			 * Holds the balance parsed from the query reply. It stays 0 until that reply arrives,
			 * so a confirm tap made earlier rejects any positive amount, e.g. 50 > 0.
			 */
			private int balance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ti_money);
		
		// Must run before showTiMoney and onClickNew, because both use fields it assigns; without
		// it queren and keyongyu_e would still be null when they are used.
		initView();
		
		showTiMoney();
		onClickNew();
	}
	
	private void showTiMoney() {
		//查询可用余额和支付宝账号
				FinalAsyncHttpClient fa = new FinalAsyncHttpClient(TiMoneyActivity.this);
				AsyncHttpClient client = fa.getAsyncHttpClient();
				saveCookie(client);
				RequestParams rp = new RequestParams();
				// The action name goes in the POST body here, whereas the withdrawal request puts
				// its action in the URL query.
				rp.put("a", "mycash");
				String url = getResources().getString(R.string.web) + "index.php?g=api&m=user";
				client.post(url, rp, new AsyncHttpResponseHandler() {
					public void onSuccess(String content) {
						super.onSuccess(content);
						try {
							JSONObject jss = new JSONObject(content);
							// Status "0" is a refusal and shows the server's message. Any other
							// status is taken as success, and the reply must then carry a data
							// object with money and alipay.
							if (jss.getString("status").toString().equals("0")) {
								Toast.makeText(TiMoneyActivity.this, jss.getString("msg").toString(), Toast.LENGTH_SHORT).show();
							} else {
								JSONObject js = jss.getJSONObject("data");
								// getInt keeps the integer part for the later check, so a money
								// value of 12.5 gives 12, while the label below shows the raw
								// value.
								balance = js.getInt("money");
								keyongyu_e.setText("可用余额：¥" + js.get("money"));
								zhanghao.setText("请确认您的支付宝账号：" + js.getString("alipay"));
								Utils.setCookies(getCookie(), TiMoneyActivity.this);
								}
						} catch (JSONException e) {
							e.printStackTrace();
							// A reply that is not valid JSON is sent to onFailure, so the user
							// sees the same connection-failure toast.
							onFailure(e, content);
						}
					}

					@Override
					public void onFailure(Throwable error, String content) {
						super.onFailure(error, content);
						Toast.makeText(TiMoneyActivity.this, "网络连接失败", Toast.LENGTH_SHORT).show();
					}
				});
	}

	private void initView() {
		tixian_jin_E = (EditText) findViewById(R.id.edit_tixian_jin_e);
		keyongyu_e = (TextView) findViewById(R.id.keyong_yue);
		queren =(Button) findViewById(R.id.queren_btn);
		zhifu_money = (EditText) findViewById(R.id.zhifu_ti_money);
		zhanghao = (TextView)findViewById(R.id.edit_tixian_zhanghao);
		back = (ImageButton) findViewById(R.id.back);
	}

	private void onClickNew() {

		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TiMoneyActivity.this.finish();
			}
		});
		queren.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String amount = tixian_jin_E.getText().toString();
				int money;
				try {
					// parseInt rejects blanks, decimals such as 10.5 and values beyond int range.
					// All of these become 0 and pass the check below unless balance is negative.
					money = Integer.parseInt(amount);
				} catch (NumberFormatException e) {
					// An empty or non-integer amount goes on to the server, which refuses it.
					money = 0;
				}
				// An amount over the balance is refused here, so no request reaches the server.
				if (money > balance) {
					Toast.makeText(TiMoneyActivity.this, "您的余额不足！", Toast.LENGTH_SHORT).show();
					return;
				}
				FinalAsyncHttpClient fa = new FinalAsyncHttpClient(TiMoneyActivity.this);
			final	AsyncHttpClient client = fa.getAsyncHttpClient();
				saveCookie(client);
				RequestParams params = new RequestParams();
			params.put("money",tixian_jin_E.getText().toString());
			// The text of zhifu_money is sent as the password parameter.
			params.put("password", zhifu_money.getText().toString());
				String url = getResources().getString(R.string.web) + "index.php?g=api&m=user&a=apply_cash";
				client.post(url, params, new AsyncHttpResponseHandler() {
					public void onSuccess(String content) {
						super.onSuccess(content);
						try {
							JSONObject jss = new JSONObject(content);
								// Only status "1" counts as success here, unlike the balance
								// query, which accepts anything but "0". On success the screen
								// opens ChengGongActivity and finishes, so back does not return to
								// the form.
								if (jss.getString("status").toString().equals("1")) {
									Intent intent = new Intent(TiMoneyActivity.this, ChengGongActivity.class);
									startActivity(intent);
									TiMoneyActivity.this.finish();
								} else{
									Toast.makeText(TiMoneyActivity.this, jss.getString("msg").toString(),Toast.LENGTH_SHORT).show();
								}
							// Cookies are written back after any parsed reply, whether it was
							// accepted or refused.
							Utils.setCookies(getCookie(), TiMoneyActivity.this);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
					}
				});
			}
		});
	}

    // 保存cookie
	protected void saveCookie(AsyncHttpClient client) {
		PersistentCookieStore pc = new PersistentCookieStore(this);
		// Each call creates a new PersistentCookieStore over the same app storage. Cookies the
		// server sets are persisted and are visible to later requests and to getCookie.
		client.setCookieStore(pc);

	}

	// 读取cookie
	protected List<Cookie> getCookie() {
		// Reads the persisted cookies back through a fresh store instance. They are handed to
		// Utils.setCookies after a reply.
		PersistentCookieStore pc = new PersistentCookieStore(this);
		return pc.getCookies();

	}

}
