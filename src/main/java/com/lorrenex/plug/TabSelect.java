/*
 * Keeps two copies of a sort bar, one in a main layout and one in a header layout, in the same
 * visual state. init_tab_view must run first: it finds the default, price, volume and zk views in
 * both layouts and makes this object their click listener. Each click resets every button in both
 * bars, highlights the chosen one in red and passes an index to the registered TabCallBack. Price
 * clicks alternate between two directions, tracked across clicks in priceToggle.
 */
package com.lorrenex.plug;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrenex.R;

public class TabSelect implements View.OnClickListener{
	TextView default_btn,volume_btn,zk_btn,price_text;
	LinearLayout price_btn;
	ImageView price_up,price_down;
	private Context context;
	/**
	 * True means the next price click reports 1; each price click flips it, and choosing another
	 * tab leaves it as it is.
	 */
	private Boolean priceToggle = true;
	/**
	 * Header-layout copies of the fields above, found by the same ids and styled in step with
	 * them.
	 */
	TextView default_btn_1,volume_btn_1,zk_btn_1,price_text_1;
	LinearLayout price_btn_1;
	ImageView price_up_1,price_down_1;
	
	/**
	 * Must be set through setOnClick before any click, since select_tab calls it without a check.
	 */
	TabSelect.TabCallBack tabcallback = null;
	public TabSelect(Context contexts){
		this.context = contexts;
	}
	@Override
	public void onClick(View arg0) {
		select_tab(arg0);
	}
	
	/**
	 * Receives 0 for default, 1 and 2 for the two price directions, 3 for volume and 4 for zk.
	 */
	public interface TabCallBack{
		void onClickTab(int index);
	}
	
	public void setOnClick(TabSelect.TabCallBack tabcallbacks){
		this.tabcallback = tabcallbacks;
	}

	public void init_tab_view(View layout,View head_layout){
		default_btn = (TextView) layout.findViewById(R.id.default_btn);
		price_btn = (LinearLayout) layout.findViewById(R.id.price_btn);
		price_text = (TextView) layout.findViewById(R.id.price_text);
		price_up = (ImageView) layout.findViewById(R.id.price_up);
		price_down = (ImageView) layout.findViewById(R.id.price_down);
		volume_btn = (TextView) layout.findViewById(R.id.volume_btn);
		zk_btn = (TextView) layout.findViewById(R.id.zk_btn);
		default_btn_1 = (TextView) head_layout.findViewById(R.id.default_btn);
		price_btn_1 = (LinearLayout) head_layout.findViewById(R.id.price_btn);
		price_text_1 = (TextView) head_layout.findViewById(R.id.price_text);
		price_up_1 = (ImageView) head_layout.findViewById(R.id.price_up);
		price_down_1 = (ImageView) head_layout.findViewById(R.id.price_down);
		volume_btn_1 = (TextView) head_layout.findViewById(R.id.volume_btn);
		zk_btn_1 = (TextView) head_layout.findViewById(R.id.zk_btn);
		default_btn.setOnClickListener(this);
		default_btn_1.setOnClickListener(this);
		price_btn.setOnClickListener(this);
		price_btn_1.setOnClickListener(this);
		volume_btn.setOnClickListener(this);
		volume_btn_1.setOnClickListener(this);
		zk_btn.setOnClickListener(this);
		zk_btn_1.setOnClickListener(this);
	}
	
	/**
	 * Unselects all four buttons in both bars; direction 0 also resets both price arrows.
	 */
	private void tab_default(){
		set_default_btn_color(false);
		set_price_btn_color(false,0);
		set_volume_btn_color(false);
		set_zk_btn_color(false);		
	}
	
	private void select_tab(View view){
	    // Both bars share ids, so a click in either copy reaches the same case.
	    switch (view.getId()) {
        case R.id.default_btn:
            tab_default();
            set_default_btn_color(true);
            tabcallback.onClickTab(0);
            break;
        case R.id.price_btn:
        	tab_default();
        	// 价格排序在两种方向之间切换
        	if(priceToggle){
        		// Example: the first price click reports 1 with the down arrow lit, the second 2
        		// with the up arrow, the third 1 again.
        		set_price_btn_color(true,1);
            	tabcallback.onClickTab(1);
                priceToggle = false;
        	}else{
        		set_price_btn_color(true,2);
            	tabcallback.onClickTab(2);
                priceToggle = true;
        	}
            break;
        case R.id.volume_btn:
            tab_default();
            set_volume_btn_color(true);
            tabcallback.onClickTab(3);
            break;
        case R.id.zk_btn:
            tab_default();
            set_zk_btn_color(true);
            tabcallback.onClickTab(4);
            break;
        // Any other clicked view is treated as the default tab.
        default:
        	tab_default();
            set_default_btn_color(true);
            tabcallback.onClickTab(0);
        	break;
        } 
	}
	

	/**
	 * Picks reds when selected and black_1 otherwise, and applies it to the default button in both
	 * bars.
	 */
	private void set_default_btn_color(Boolean select){
		int style;
		if(select){
			style = R.color.reds;
		}else{
			style = R.color.black_1;
		}
		// From API 23 getColor takes a theme, here null; older versions use the one-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			default_btn.setTextColor(context.getResources().getColor(style, null));
			default_btn_1.setTextColor(context.getResources().getColor(style, null));
		} else {
			default_btn.setTextColor(context.getResources().getColor(style));
			default_btn_1.setTextColor(context.getResources().getColor(style));
		}
	}
	
	private void set_price_btn_color(Boolean select,int direction){
		int downIcon,color,upIcon;
		if(select){
			color = R.color.reds;
		}else{
			color = R.color.black_1;
		}
		// direction 1 lights the down arrow and 2 the up arrow. Anything else, such as 0 from
		// tab_default, leaves both arrows default.
		if(direction==1){
			upIcon = R.drawable.ic_brand_sort_up_default;
			downIcon = R.drawable.ic_brand_sort_down;
		}else if(direction==2){
			upIcon = R.drawable.ic_brand_sort_up;
			downIcon = R.drawable.ic_branch_sort_down_default;
		}else{
			upIcon = R.drawable.ic_brand_sort_up_default;
			downIcon = R.drawable.ic_branch_sort_down_default;
		}
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			  price_text.setTextColor(context.getResources().getColor(color, null));
			  price_text_1.setTextColor(context.getResources().getColor(color, null));
		}else{
				price_text.setTextColor(context.getResources().getColor(color));
				price_text_1.setTextColor(context.getResources().getColor(color));	
		}
		// Arrow icons go to both bars so the two price buttons match.
		price_up.setImageResource(upIcon);
		price_down.setImageResource(downIcon);
		price_up_1.setImageResource(upIcon);
		price_down_1.setImageResource(downIcon);
		
	}
	
	private void set_volume_btn_color(Boolean select){
		int style;
		if(select){
			style = R.color.reds;
		}else{
			style = R.color.black_1;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			volume_btn.setTextColor(context.getResources().getColor(style, null));
			volume_btn_1.setTextColor(context.getResources().getColor(style, null));
		} else {
			volume_btn.setTextColor(context.getResources().getColor(style));
			volume_btn_1.setTextColor(context.getResources().getColor(style));
		}
	}
	
	private void set_zk_btn_color(Boolean select){
		int style;
		if(select){
			style = R.color.reds;
		}else{
			style = R.color.black_1;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			zk_btn.setTextColor(context.getResources().getColor(style, null));
			zk_btn_1.setTextColor(context.getResources().getColor(style, null));
		} else {
			zk_btn.setTextColor(context.getResources().getColor(style));
			zk_btn_1.setTextColor(context.getResources().getColor(style));
		}
	}

}
