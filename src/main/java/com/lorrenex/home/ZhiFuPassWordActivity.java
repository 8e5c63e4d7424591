/*
 * Sets the withdrawal password from a single input field. The public ok method takes a View and is
 * not registered as a listener in this code. It posts the trimmed text, with oldpassword empty,
 * through a client that uses the persistent cookie store, so the stored session goes with the
 * request. On status 1 the server's message is shown and the screen closes; otherwise the message
 * is shown and the user stays on the form.
 */
package com.lorrenex.home;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.lorrenex.R;
import com.lorrenex.plug.FinalAsyncHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class ZhiFuPassWordActivity extends Activity {

	private EditText tixian_mima;
	private Button btn_queren;
	private ImageButton back_btn;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zhi_fu_pass_word);
		
		initView();
		// Only the back button gets a listener here.
		onClickNew();
	}

	private void initView() {
		tixian_mima = (EditText) findViewById(R.id.edit_text_tixian_mima);
		btn_queren = (Button) findViewById(R.id.queren_btn);
		back_btn = (ImageButton) findViewById(R.id.back);
	}

	private void onClickNew() {

		back_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ZhiFuPassWordActivity.this.finish();
			}
		});
	
	}
	public void ok(View view){
		FinalAsyncHttpClient fa = new FinalAsyncHttpClient(ZhiFuPassWordActivity.this);
		AsyncHttpClient client = fa.getAsyncHttpClient();
		PersistentCookieStore pc = new  PersistentCookieStore(ZhiFuPassWordActivity.this);
		client.setCookieStore(pc);
		RequestParams rp = new RequestParams();
		// trim removes surrounding spaces, so "  1234 " is sent as "1234".
		String password = tixian_mima.getText().toString().trim();
		rp.put("oldpassword", "");
		rp.put("password", password);
		String url = getResources().getString(R.string.web)+"index.php?g=api&m=user&a=password";
		client.post(url, rp, new AsyncHttpResponseHandler(){
			public void onSuccess(String content) {
				super.onSuccess(content);
				try {
					JSONObject js = new JSONObject(content);
					// getInt also converts a numeric string, so a status of "1" passes this check
					// as well.
					if(js.getInt("status")==1){
						Toast.makeText(ZhiFuPassWordActivity.this, js.getString("msg").toString(), Toast.LENGTH_SHORT).show();
						ZhiFuPassWordActivity.this.finish();
					}else{
						Toast.makeText(ZhiFuPassWordActivity.this, js.getString("msg").toString(), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					// Parse errors are only logged; no toast appears and the screen stays open.
					e.printStackTrace();
				}
			}
		});
	}
}
