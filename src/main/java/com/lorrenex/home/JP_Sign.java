package com.lorrenex.home;

import android.app.Activity;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.Window;

import com.lorrenex.R;

public class JP_Sign extends Activity{
    /**
     * Android calls this overload only for activities declared with persistableMode
     * persistAcrossReboots.
     */
    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.jp_sign);
    }

}
