/*
 * Hosts the tab screens. onCreate builds the fragments and hands them, with the radio group, to
 * FragmentTabAdapter. Each resume reports to analytics and opens any screen a pending push asks
 * for. Back must be pressed twice within two seconds to exit.
 */
package com.lorrenex.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.lorrenex.R;
import com.lorrenex.plug.FragmentTabAdapter;
import com.lorrenex.plug.MainApplication;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * Host activity holding the six tab fragments.
 */
public class MainActivity extends FragmentActivity {
	private long exitTime;
	private RadioGroup radioGroup;
	int screenWidth; 
	int screenHeight;   
	WindowManager windowManager;
	public List<Fragment> fragments=new ArrayList<Fragment>();
	public MainActivity newInstance; 
	FragmentTabAdapter tabAdapter;
	@Override 
	protected void onCreate(Bundle savedInstanceState) {   
	    super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.activity_main);
		// Reports the app start to the push agent.
		PushAgent.getInstance(this).onAppStart();
		
	    windowManager=(WindowManager)getSystemService(Context.WINDOW_SERVICE);
	    
	    screenWidth=windowManager.getDefaultDisplay().getWidth();
	    // This list order is the order FragmentTabAdapter receives along with radioGroup.
	    fragments.add(new HomeActivity());
	    fragments.add(new JiukuaiActivity());
	    fragments.add(new QuanActivity());	  

	    fragments.add(new BrandActivity());	    
		fragments.add(new PersonalActivity());	    
		fragments.add(new ShijiuActivity());
		radioGroup=(RadioGroup) findViewById(R.id.home_radio_button_group);
		tabAdapter=new FragmentTabAdapter(this, fragments,R.id.tab_content,radioGroup, 0);
		newInstance=this;	
	} 
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Checked on every resume, not only on create, so a push recorded while the app runs is
		// handled when the user comes back.
		push();
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if(event.getKeyCode()==KeyEvent.KEYCODE_BACK){
		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getRepeatCount() == 0) {
			// A press more than 2000 ms after the last one only shows the toast and stamps
			// exitTime; a second press within 2000 ms finishes and ends the process. Example:
			// presses at 0 and 1500 ms exit, while presses at 0 and 2500 ms just toast again.
			if ((System.currentTimeMillis() - exitTime) > 2000){

				Toast.makeText(getApplicationContext(), "再按一次退出程序",
				Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
			finish();
			System.exit(0);
			}
		}
		// Every back event is consumed here, ACTION_UP and repeats included, so the default back
		// handling never runs.
		return true;
		}
		return super.dispatchKeyEvent(event);
	}
	
	/**
	 * Push types 1, 2 and 3 open a web page, an item view or a category list. Each branch calls
	 * default_push before starting the screen; any other type is left as it is.
	 */
	private void push(){
		MainApplication p = (MainApplication) getApplication();
		if (!TextUtils.isEmpty(p.getPush_type())) {
			if (p.getPush_type().equals("1")) {
				Intent intents =new Intent(MainActivity.this,WebLoadsActivity.class);
				intents.putExtra("url",p.getPush_url());
				p.default_push();
				startActivity(intents);
			}else if (p.getPush_type().equals("2")) {
				Intent intents =new Intent(MainActivity.this,ItemViewActivity.class);
				intents.putExtra("id",p.getPush_itemid());
				p.default_push();
				startActivity(intents);
			}else if (p.getPush_type().equals("3")) {
				Intent intents =new Intent(MainActivity.this,CateItemListActivity.class);
				intents.putExtra("cid",p.getPush_cid());
		        intents.putExtra("title","");
				p.default_push();
				startActivity(intents);
			}
		}
	}
	
	
}
