/*
 * Draws a horizontal row of seven sign-in day markers for the current week. init() sizes the gaps
 * from the screen's shorter side, then, like updateSignProgressStatus(), clears the row, reads the
 * count from the "sign" preferences under sign_count and rebuilds the markers. Each marker is
 * inflated from sign_view_item_new, labelled with its day number plus "天", and lit when that day
 * of the week is signed.
 */
package com.lorrenex.plug;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorrenex.R;

public class NewSignView extends LinearLayout {
	
	private static final int COUNT = 7;
	
	private Context mContext;						// 上下文
	private int gapWidth;							// 小圆点之间间隙
	private int days = 0;							// 签到天数
	private String signDays = "0";					// 连续签到天数
	/**
	 * Both are reassigned for each marker in initView so that setSignProgressView styles the
	 * marker just inflated.
	 */
	private ImageView ivStatus;						// 状态图标
	private TextView tvDays;						// 天数文字
			
	public NewSignView(Context context,AttributeSet arrts){
		super(context,arrts);
		this.mContext = context;
		setOrientation(LinearLayout.HORIZONTAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
		
	}
	
	private void initSignDaysAndStartDay() {
		// The count is stored as an int, so this string is never empty and always parses; the
		// fallbacks below never change days.
		signDays = String.valueOf(mContext.getSharedPreferences("sign", Context.MODE_PRIVATE).getInt("sign_count", 0));
		
		if(TextUtils.isEmpty(signDays)) {
			days = 0;
			signDays = "0";
		} else {
			try {
				days = Integer.parseInt(signDays);
			} catch(NumberFormatException e) {
				days = 0;
				signDays = "0";
			}
		}
    }
	
	/**
	 * 初始化View，一共7个签到点
	 */
	private void initView() {
		// 当前这一周的起始天数偏移
		int dayInWeek = days % COUNT;
		// weekStart is the day offset of the current week. days=14 gives weekStart=7 (labels 8–14,
		// all lit); days=15 gives weekStart=14 (labels 15–21, first lit).
		int weeks = days/COUNT;
		int weekStart = 0;
		if(dayInWeek ==0){
			weekStart = (weeks-1)*COUNT;
		}else{
			weekStart = weeks*COUNT;
		}
		// Without this, zero days would give weekStart=-7.
		if(days ==0){
			weekStart = 0;
		}

		for(int i=0; i<COUNT; ++i) {
			View itemView = View.inflate(mContext, R.layout.sign_view_item_new, null);
			RelativeLayout container = (RelativeLayout) itemView.findViewById(R.id.container);
			ivStatus = (ImageView) itemView.findViewById(R.id.iv_status);
			tvDays = (TextView) itemView.findViewById(R.id.tv_days);
			
			tvDays.setText(i+1+weekStart+"天");

			setSignProgressView(i);
			// Only the first six markers get the right margin, so no gap follows the last one.
			if(i != COUNT - 1){
            	
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)container.getLayoutParams();
                layoutParams.rightMargin = gapWidth;
            }
            addView(itemView);
		}
	}
	
	private void setSignProgressView(int position) {
		// 高亮已签到的天数
		int i =days % COUNT;
		if(days ==0){
			ivStatus.setImageResource(R.drawable.sign_normal);
		}else if(i ==0){
			ivStatus.setImageResource(R.drawable.sign_press);
		}else if(position <= (i-1)) {
			ivStatus.setImageResource(R.drawable.sign_press);
		} else {
			ivStatus.setImageResource(R.drawable.sign_normal);
		}
	}
	
	public void init() {
        // Shorter screen side minus 10dp on each side and seven 36dp markers, split over six gaps:
        // at density 3 and 1080px, (1080-60-756)/6 = 44px.
        gapWidth = ((getWidth(mContext) - dip2px(mContext, 10)*2) - (dip2px(mContext, 36) * COUNT)) / (COUNT - 1);
        this.removeAllViews();
        initSignDaysAndStartDay();
        initView();
    }
	
	/**
	 * 更新签到的进度View和持续签到天数
	 */
	public void updateSignProgressStatus() {
		// Needed because initView appends seven new markers; without it the row would grow on
		// every update.
		this.removeAllViews();
		initSignDaysAndStartDay();
		initView();
	}
	
	private int dip2px(Context context, float dpValue) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, context.getApplicationContext()
                        .getResources().getDisplayMetrics());
    }
	
	private int getWidth(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Uses the shorter side so the gap is the same in either orientation.
        if (displayMetrics.widthPixels > displayMetrics.heightPixels) {
            return displayMetrics.heightPixels;
        }
        return displayMetrics.widthPixels;
    }
}
