/*
 * Runs a daily sign-in screen. On creation it fetches the user's sign status from the server's
 * index.php (action "sign"), caches the counts in the "sign" SharedPreferences, and draws either
 * the signed or the unsigned button state. Tapping the button sends the "ajax_sign" action under a
 * spinner dialog. On success it adds one to the streak, adds the returned points onto the score
 * getData stored, and locks the button. Each request builds a fresh client from
 * FinalAsyncHttpClient with a persistent cookie store attached.
 */
package com.lorrenex.home;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.lorrenex.R;
import com.lorrenex.plug.CircleProgressView;
import com.lorrenex.plug.FinalAsyncHttpClient;
import com.lorrenex.plug.NewSignView;
import com.umeng.analytics.MobclickAgent;

import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class SignActivity extends SwipeBackActivity implements View.OnClickListener {

	TextView tv_sign;
	LinearLayout sign_btn_layout;
	NewSignView signview;
	TextView btn_sign_count;
	TextView tv_notice2;
	/**
	 * Boxed total set from the status response and raised by each successful sign; converMyPoints
	 * renders it.
	 */
	Integer score;
	TextView points_details;
	/**
	 * Streak length from the server; a successful sign adds one locally instead of fetching it
	 * again.
	 */
	int signcount=0;
	/**
	 * The server's "signs" value, where 1 means already signed today.
	 */
	int issign=0;
	ProgressDialog proDialog;
	ScrollView jp_sign_scroll;
	RelativeLayout loading;
	CircleProgressView circleProgressbar;
	TextView conner_text;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign);	
		signview=(NewSignView) findViewById(R.id.signviews);
		// init runs before getData starts, so it has finished before either response handler calls
		// updateSignProgressStatus.
		signview.init();
		points_details=(TextView) findViewById(R.id.points_details);			
		sign_btn_layout=(LinearLayout)  findViewById(R.id.sign_btn_layout);
		tv_sign=(TextView) findViewById(R.id.tv_sign);	
		// Clickable to start with; setJDView later sets clickability from the server's status.
		sign_btn_layout.setClickable(true);
		sign_btn_layout.setOnClickListener(this);
		btn_sign_count=(TextView) findViewById(R.id.btn_sign_count);
		tv_notice2=(TextView) findViewById(R.id.tv_notice2);
		jp_sign_scroll=(ScrollView) findViewById(R.id.jp_sign_scroll);
		loading=(RelativeLayout) findViewById(R.id.loading);
		circleProgressbar=(CircleProgressView) findViewById(R.id.circleProgressbar);
		conner_text=(TextView) findViewById(R.id.conner_text);
		ImageButton back=(ImageButton) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				finish();
			}		
		});
		LinearLayout ll_points_details=(LinearLayout) findViewById(R.id.ll_points_details);
		ll_points_details.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Intent intent=new Intent(SignActivity.this,MyScoreActivity.class);
				startActivity(intent);
			}
		});
		// The loading view stays up until this request succeeds or fails.
		getData();
	}
	/**
	 * @return 我的积分
	 */
	private SpannableString converMyPoints() {	
		SpannableString points = new SpannableString("我的积分:"
				+ score);

		// Index 5 is the length of "我的积分:", so bold and 1.1x size apply only to the number. For
		// a score of 120 only "120" is styled.
		points.setSpan(new StyleSpan(Typeface.BOLD), 5,
				points.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		points.setSpan(new RelativeSizeSpan(1.1F), 5,
				points.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		return points;
	}
	@Override
	public void onClick(View view) {
		switch (view.getId()) {			
		case R.id.sign_btn_layout:
			getJDdata();
			break;
		default:
			break;
		}
	}
	private void getJDdata() {
		// A new dialog is made on each tap; both the success and failure paths dismiss it.
		proDialog = new ProgressDialog(this);    
		proDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		proDialog.setMessage("正在签到...");// 設置要顯示的訊息
		proDialog.show();// 顯示
		
	 	FinalAsyncHttpClient hc = new FinalAsyncHttpClient(this);  
	  	AsyncHttpClient client = hc.getAsyncHttpClient();  
	    saveCookie(client);
		RequestParams params = new RequestParams();		
		params.put("g", "api");
		params.put("m", "sign");
		params.put("a", "ajax_sign");
		// The base address comes from the web string resource; g, m and a select the server
		// action, here "ajax_sign".
		String url= getResources().getString(R.string.web)+"index.php";		
		client.get(url, params, new AsyncHttpResponseHandler(){		    	      
        public void onSuccess(String content) {  
				super.onSuccess(content);
				proDialog.dismiss();
				try {
					JSONObject json=new JSONObject(content);	
					JSONObject js=json.getJSONObject("data");	
					// State and UI change only when the server reports signs "1". Any other value
					// leaves everything but the dialog untouched.
					if (js.getString("signs").toString().equals("1")){
						SharedPreferences share = getSharedPreferences("sign", MODE_PRIVATE);
				    	SharedPreferences.Editor shareedit = share.edit();
				    	shareedit.putInt("signs", 1);
				    	// The stored count is signcount+1, written before the field is
				    	// incremented, so the saved and shown streaks agree. For a streak of 4,
				    	// the preference gets 5, the field becomes 5, and the text reads 5 days.
				    	shareedit.putInt("sign_count",signcount+1);
				    	shareedit.putString("point",js.getString("point").toString());
				    	// After a sign, "today" holds tomorrow's point value ("tmr_point"), while
				    	// getData writes the server's "today" under the same key.
				    	shareedit.putInt("today",Integer.parseInt(js.getString("tmr_point").toString()));
				    	shareedit.commit();
				    	signcount=signcount+1;
				    	btn_sign_count.setText("已连续签到"+signcount+"天");				
						tv_notice2.setText("明日再签到，可获得"+js.getString("tmr_point").toString()+"积分哦～");		
						// The server's "score" is added to the current total. For example, 120
						// plus 10 gives 130, which converMyPoints then shows.
						score=score+Integer.parseInt(js.getString("score").toString());
						conner_text.setVisibility(View.GONE);
						signview.updateSignProgressStatus();
						// State 1 makes the button unclickable, so it cannot be tapped again after
						// a sign.
						setJDView(1,js.getString("point").toString());	
						points_details.setText(converMyPoints());
					}	
							    	
				} catch (JSONException e) {
					e.printStackTrace();
					// A malformed reply goes through onFailure, so the dialog is dismissed and the
					// failure toast is shown.
					onFailure(e, content);
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				proDialog.dismiss();
				Toast.makeText(SignActivity.this, "网络连接失败", Toast.LENGTH_SHORT).show();
			}
		});
	}
	private void getData() {
	 	FinalAsyncHttpClient hc = new FinalAsyncHttpClient(this);  
	  	AsyncHttpClient client = hc.getAsyncHttpClient();  
	    saveCookie(client);
		RequestParams params = new RequestParams();		
		params.put("g", "api");
		params.put("m", "sign");
		params.put("a", "sign");
		String url= getResources().getString(R.string.web)+"index.php";		
		client.get(url, params, new AsyncHttpResponseHandler(){		    	      
        public void onSuccess(String content) {  
				super.onSuccess(content);
				try {
					JSONObject json=new JSONObject(content);	
					JSONObject js=json.getJSONObject("data");	
					// Caches signs, sign_count and today from the server. "point" is not written
					// here; only a successful sign stores it.
					SharedPreferences share = getSharedPreferences("sign", MODE_PRIVATE);
			    	SharedPreferences.Editor shareedit = share.edit();
			    	shareedit.putInt("signs", Integer.parseInt(js.getString("signs").toString()));
			    	shareedit.putInt("sign_count", Integer.parseInt(js.getString("sign_count").toString()));
			    	shareedit.putInt("today", Integer.parseInt(js.getString("today").toString()));
			    	shareedit.commit();	
			    	signcount=Integer.parseInt(js.getString("sign_count").toString());
			    	issign=Integer.parseInt(js.getString("signs").toString());
			    	if (issign==1){
			    		// Reads the points of the last successful sign saved on this device. The
			    		// default "0" makes the button read "+0积分".
			    		String point=share.getString("point", "0");	
			    		conner_text.setVisibility(View.GONE);
			    		btn_sign_count.setText("已连续签到"+signcount+"天");				
						tv_notice2.setText("明日再签到，可获得"+js.getString("today").toString()+"积分哦～");
						setJDView(1,point);						
						signview.updateSignProgressStatus();
					}
			    	else{
			    		// conner_text is shown only while today's sign is still open.
			    		conner_text.setVisibility(View.VISIBLE);
			    		btn_sign_count.setText("已连续签到"+signcount+"天");				
						tv_notice2.setText("今天签到，可获得"+js.getString("today").toString()+"积分哦～");	
						setJDView(2,"");
						signview.updateSignProgressStatus();
			    	}
			    	// Replaces any local total with the server's value.
			    	score=Integer.valueOf(js.getString("score").toString());
			    	points_details.setText(converMyPoints());	
					// Content is revealed only after the whole response parses. A failure hides
					// the loader and leaves the content hidden.
					jp_sign_scroll.setVisibility(View.VISIBLE);
					loading.setVisibility(View.GONE);			
					circleProgressbar.clearAnimation();
					    	
				} catch (JSONException e) {
					e.printStackTrace();
					// Same routing as the sign handler, ending in a toast.
					onFailure(e, content);
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				loading.setVisibility(View.GONE);
				circleProgressbar.clearAnimation();
				Toast.makeText(SignActivity.this, "网络连接失败", Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * Status 1 shows the signed look, with the button disabled, the pressed background and white
	 * text with the earned points. Status 2 re-enables the button with the normal background and
	 * grey text. Any other value changes nothing. The score parameter hides the field of the same
	 * name.
	 */
	private void setJDView(int status,String score){
	switch (status){
	case 1:
		sign_btn_layout.setClickable(false);
		sign_btn_layout.setBackgroundResource(R.drawable.sign_btn_normal_status_press);
		tv_sign.setTextSize(15f);
		tv_sign.setText("已签到\n+"+score+"积分");
		tv_sign.setTextColor(getResources().getColor(R.color.white));
		break;
	case 2:
		sign_btn_layout.setClickable(true);
		sign_btn_layout.setBackgroundResource(R.drawable.sign_btn_normal_status_normal);
		tv_sign.setTextSize(15f);
		tv_sign.setText("签到\n领积分");
		tv_sign.setTextColor(getResources().getColor(R.color.common_grey_4a));		
	}
	}
	/**
	 * Attaches a loopj PersistentCookieStore, which keeps cookies in SharedPreferences, so a
	 * session cookie saved earlier is sent with the request and new ones are kept.
	 */
	protected void saveCookie(AsyncHttpClient client) {
        PersistentCookieStore cookieStore = new PersistentCookieStore(this);  
        client.setCookieStore(cookieStore); 
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Paired with the onResume call so the Umeng agent can time this screen's session.
		MobclickAgent.onPause(this);
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Resumes the analytics session that onPause closed.
		MobclickAgent.onResume(this);
	}
}
