/*
 * Builds a vertical Android view tree from a JSON array that describes nested linear layouts and
 * images. InitHomeLayout creates the white root and hands it to loaddata, which walks the entries
 * in order, adds a LinearLayout or ImageView to the current parent according to "layout", and
 * recurses into a layout's "sub" array. Image sizes come from the screen width read in the
 * constructor. Images load through the supplied ImageLoader, and a non-empty "click" opens
 * WebLoadsActivity with that URL.
 */
package com.lorrenex.tools;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;

import com.lorrenex.R;
import com.lorrenex.home.WebLoadsActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Home_Custom {
	
	Context context;
	ImageLoader imageLoader;
	DisplayImageOptions displayOptions;
	ImageLoadingListener animateFirstListener;
	WindowManager windowManager;
	
	/**
	 * Screen size in pixels, read once at construction; sw drives every image width, so later
	 * rotation is not reflected.
	 */
	int sw; 
	int sh; 
	
	public Home_Custom(Context context,ImageLoader imageLoader,DisplayImageOptions displayOptions,ImageLoadingListener animateFirstListener,WindowManager windowManager){
		
		this.context=context;
		this.imageLoader=imageLoader;
		this.displayOptions=displayOptions;
		this.animateFirstListener=animateFirstListener;
		this.windowManager=windowManager;
		sw = windowManager.getDefaultDisplay().getWidth();
		sh = windowManager.getDefaultDisplay().getHeight();
		
	}
	
	public LinearLayout InitHomeLayout(JSONArray data) throws JSONException{
		
		LinearLayout home=new LinearLayout(context);	
		home.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		home.setOrientation(LinearLayout.VERTICAL);
        home.setBackgroundColor(context.getResources().getColor(R.color.white));
        
        // A JSONException from loaddata is only printed, so the partly built root is still
        // returned with whatever views were added before the failure.
        try {
			loaddata(data,home);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return home;
	}
	
	// Builds views from the JSON description, recursing into "sub" for nested layouts
	private void  loaddata(JSONArray data,LinearLayout view) throws JSONException{
		
		int length=data.length();
		
		for (int i = 0; i < length; i++) {
			
			
			 JSONObject oj=data.getJSONObject(i);
			 
			 
			// Entries whose "layout" is neither value are skipped; a missing "layout" key throws
			// and abandons the remaining siblings at this level.
			if(oj.getString("layout").toString().equals("LinearLayout")){
				
				LinearLayout linear=CreateLinerLayout(oj);
				
				// The layout is attached before its children are built, so the recursion fills it
				// in place.
				view.addView(linear);
				
				// Failures inside a nested "sub", including a missing key, stop here, so later
				// siblings at the outer level are still built.
				try {
					loaddata(oj.getJSONArray("sub"),linear);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else if(oj.getString("layout").toString().equals("ImageView")){
				
				view.addView(CreateImageView(oj));
				
			}
			
		
		}
		
		
	}
	
	private LinearLayout  CreateLinerLayout(JSONObject oj) throws JSONException{
		
		LinearLayout linear=new LinearLayout(context);	
		
		
		// A non-numeric "weight" throws NumberFormatException, which none of the JSONException
		// handlers catch.
		LinearLayout.LayoutParams linear_params = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT,Float.parseFloat(oj.getString("weight").toString()));
		
		
		linear.setLayoutParams(linear_params	);
		
		// Any value other than "HORIZONTAL" gives a vertical layout.
		if(oj.getString("orientation").toString().equals("HORIZONTAL")){
			
			linear.setOrientation(LinearLayout.HORIZONTAL);
		}else{
			linear.setOrientation(LinearLayout.VERTICAL);
		}
		
		return linear;
		
	}
	
	private  ImageView  CreateImageView(final JSONObject jj) throws JSONException{
	 ImageView img=new ImageView(context);
		
		 // "w" and "h" must be integer strings; widening them to float makes the scale division
		 // fractional.
		 float ww = Integer.parseInt(jj.getString("w").toString());
		 float hh = Integer.parseInt(jj.getString("h").toString());
		 float s = Float.parseFloat(jj.getString("screen").toString());
		 // Width is a fraction of the screen; height keeps the source aspect ratio
		 int imgw=(int) Math.ceil(sw*s);
		 // Example: sw 1080 and screen 0.5 give imgw 540; w 1080 and h 400 then give scale 0.5 and
		 // imgh 200.
		 float scale= imgw/ww;
		 int imgh=(int) Math.ceil(hh*scale);
		
		LinearLayout.LayoutParams linear_params = new LinearLayout.LayoutParams(imgw,imgh,Float.parseFloat(jj.getString("weight").toString()));
		img.setLayoutParams(linear_params);
		
		// FIT_XY stretches the picture to the computed box.
		img.setScaleType(ScaleType.FIT_XY);
		
		imageLoader.displayImage(jj.getString("src").toString(), img, displayOptions, animateFirstListener);
	
       // An empty "click" leaves the image without a listener; otherwise the URL is read again
       // from the JSON on each tap.
       if(!jj.getString("click").toString().equals("")){
    	   img.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				try {
					Intent intent=new Intent(context, WebLoadsActivity.class);
					intent.putExtra("url", jj.getString("click").toString());
					context.startActivity(intent);		
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		});
       }
		return img;
	}
	
	/**
	 * Rounds to the nearest pixel, e.g. 10 dp at density 2.0 gives 20 px; px2dip inverts this, so
	 * 31 px gives 16 dp.
	 */
	private static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	private static int px2dip(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}
}
