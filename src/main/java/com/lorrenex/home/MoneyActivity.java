/*
 * Shows the signed-in user's balance and points, and opens the points log or the withdrawal screen
 * on tap. onCreate only binds views and click handlers. The figures come from a GET to the site's
 * index.php with g=api and m=uinfo, sent from onResume, so they refresh each time the screen comes
 * back to the front. The client shares a PersistentCookieStore, so the server sees the stored
 * session. An answer whose status is "0" clears the "user" SharedPreferences instead of filling
 * the views.
 */
package com.lorrenex.home;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.lorrenex.R;
import com.lorrenex.plug.FinalAsyncHttpClient;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class MoneyActivity extends Activity {

    LinearLayout m_score_info;
    RelativeLayout loading;
    TextView money, money_xj;
    private RelativeLayout tixian;
    TextView score;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_money);
        m_score_info = (LinearLayout) findViewById(R.id.m_score_info);
        loading = (RelativeLayout) findViewById(R.id.loading);
        money = (TextView) findViewById(R.id.money);
        money_xj = (TextView) findViewById(R.id.money_xj);
        score = (TextView) findViewById(R.id.score);
        tixian = (RelativeLayout) findViewById(R.id.my_tx);
        ImageButton back = (ImageButton) findViewById(R.id.back);

        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        RelativeLayout my_score = (RelativeLayout) findViewById(R.id.my_score);

        my_score.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MoneyActivity.this, MyScoreActivity.class);
                startActivity(intent);
            }
        });

        tixian.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MoneyActivity.this, TiMoneyActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Attaches a PersistentCookieStore over this context, so the client sends cookies saved by
     * earlier requests and keeps any new ones the server sets.
     */
    protected void saveCookie(AsyncHttpClient cl) {
        PersistentCookieStore ps = new PersistentCookieStore(this);
        cl.setCookieStore(ps);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The request is sent on every resume, not in onCreate, so changes made on the points or
        // withdrawal screens show up when the user returns.
        MobclickAgent.onResume(this);
        FinalAsyncHttpClient fh = new FinalAsyncHttpClient(this);
        AsyncHttpClient cl = fh.getAsyncHttpClient();
        saveCookie(cl);
        RequestParams ps = new RequestParams();
        ps.put("g", "api");
        ps.put("m", "uinfo");
        String url = getResources().getString(R.string.web) + "index.php";
        cl.get(url, ps, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                // The info block and the loading view swap on any successful HTTP answer, before
                // parsing. A body that isn't valid JSON still hides the loading view and leaves
                // the text fields as the layout set them.
                m_score_info.setVisibility(View.VISIBLE);
                loading.setVisibility(View.GONE);
                JSONObject js;
                try {
                    JSONObject jss = new JSONObject(content);
                    // getString turns a numeric 0 into "0", so the status matches whether the
                    // server sends it as a number or as a string.
                    if (jss.getString("status").toString().equals("0")) {
                        // not logged in: drop the stored user data
                        SharedPreferences share;
                        share = getSharedPreferences("user", MODE_PRIVATE);
                        Editor shareedit = share.edit();
                        shareedit.clear();
                        shareedit.commit();
                    } else {
                        // A missing "money" or "score" key throws JSONException, which is only
                        // logged. If "score" is missing, the money fields are already set and the
                        // score field keeps its old text.
                        js = jss.getJSONObject("data");
                        money.setText(js.getString("money").toString());
                        money_xj.setText(js.getString("money").toString());
                        // The points count is shown with a fixed text suffix, e.g. "120" followed
                        // by that label.
                        score.setText(js.getString("score").toString() + "积分");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
