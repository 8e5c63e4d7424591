/*
 * Collects an account holder name and an Alipay account and posts them to the server. initView
 * binds the two text fields and the buttons, onClickNew makes the back button close the screen,
 * and ok sends the request with a PersistentCookieStore attached so that stored cookies go along
 * with it. A status of 1 shows the server message, sets is_login_zhifubao in the user preferences
 * and finishes; any other status shows the message and keeps the screen open.
 */
package com.lorrenex.home;

import android.app.Activity;
import android.content.SharedPreferences;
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

public class TaoBaoActivity extends Activity {

    private EditText editText_zhifubao;
    private Button btn_queren;
    private ImageButton back_btn;
    private EditText zhifubao_mingzi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tao_bao);
        initView();
        onClickNew();
    }

    private void initView() {
        editText_zhifubao = (EditText) findViewById(R.id.edit_text_zhifubao);
        btn_queren = (Button) findViewById(R.id.queren_btn);
        back_btn = (ImageButton) findViewById(R.id.back);
        zhifubao_mingzi = (EditText) findViewById(R.id.edit_text_zhifubao_mingzi);
    }

    private void onClickNew() {
        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Takes a View so it can act as a click handler. Both inputs are trimmed, so a field of spaces
     * is sent as an empty string; no check on empty input happens before the post.
     */
    public void ok(View view) {
        FinalAsyncHttpClient finalAsyncHttpClient = new FinalAsyncHttpClient(this);
        AsyncHttpClient client = finalAsyncHttpClient.getAsyncHttpClient();
        PersistentCookieStore cookieStore = new PersistentCookieStore(this);
        client.setCookieStore(cookieStore);
        RequestParams params = new RequestParams();
        String name = zhifubao_mingzi.getText().toString().trim();
        String account = editText_zhifubao.getText().toString().trim();
        params.put("name", name);
        params.put("alipay", account);
        // The query string fixes the server action, while name and alipay travel in the POST body.
        String url = getResources().getString(R.string.web)+"index.php?g=api&m=user&a=alipay&do=myalipay";
        client.post(url,params,new AsyncHttpResponseHandler(){
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                try {
                    JSONObject js=new JSONObject(content);
                    // getInt throws if status is missing or not a number, which leads into the
                    // catch below.
                    if(js.getInt("status")==1){
                        Toast.makeText(TaoBaoActivity.this, js.getString("msg").toString(), Toast.LENGTH_SHORT).show();
                        // The flag goes into the user preferences file; commit writes it
                        // synchronously, before finish closes the screen.
                        SharedPreferences sp = getSharedPreferences("user", MODE_PRIVATE);
                        SharedPreferences.Editor edit = sp.edit();
                        edit.putBoolean("is_login_zhifubao", true);
                        edit.commit();
                        finish();
                    }else{
                        Toast.makeText(TaoBaoActivity.this, js.getString("msg").toString(), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A reply that is not the expected JSON gets the same failure toast as a
                    // network error.
                    onFailure(e, content);
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                Toast.makeText(TaoBaoActivity.this, "网络连接失败", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
