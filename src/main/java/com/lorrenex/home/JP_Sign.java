/*
 * Shows the jp_sign layout without a title bar and adds no behavior of its own.
 */
package com.lorrenex.home;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import com.lorrenex.R;

public class JP_Sign extends Activity{
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.jp_sign);
    }

}
