/*
 * Shows a confirmation screen whose back button and querenle area each just close the activity.
 */
package com.lorrenex.home;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.lorrenex.R;

public class ChengGongActivity extends Activity {
	private ImageButton backe;
	private RelativeLayout queren;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cheng_gong);
		backe = (ImageButton) findViewById(R.id.back);
		// Both views call finish(), so either one returns to the screen that started this
		// activity.
		queren = (RelativeLayout) findViewById(R.id.querenle);
		backe.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ChengGongActivity.this.finish();
			}
		});
		
		queren.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ChengGongActivity.this.finish();
			}
		});
	}
	
}
