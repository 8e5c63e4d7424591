/*
 * Shows the activity_success_yes layout and has no further behaviour of its own.
 */
package com.lorrenex.home;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.lorrenex.R;

public class SuccessYesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_success_yes);
    }
}
