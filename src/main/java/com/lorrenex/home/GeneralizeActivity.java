/*
 * Shows a static layout and closes itself when its back button is tapped. init must run before
 * onClickNew, because the listener goes on the button that init looks up.
 */
package com.lorrenex.home;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;

import com.lorrenex.R;

public class GeneralizeActivity extends Activity {

	// 返回按钮
	private ImageButton back_btn;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_generalize);
		
		init();
		onClickNew();
	}
	
	private void init() {
		back_btn = (ImageButton)findViewById(R.id.back);
	}
	
	private void onClickNew() {
		
		back_btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
