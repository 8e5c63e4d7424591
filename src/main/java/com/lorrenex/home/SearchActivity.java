/*
 * Runs a search screen that swaps three fragments stacked in one container according to the text
 * field: SuggestFragment while the field is empty, So_LabelFragment while typing, and
 * So_ItemFragment once a search runs. onCreate either creates and adds the fragments or recovers
 * them by tag after recreation. It then wires the field, buttons and text watcher that switch
 * between them. The mode field links the handlers: soso sets it to 1 so further typing no longer
 * brings back the label fragment, and tapping the field resets it to 0. Analytics sessions are
 * reported in onResume and onPause.
 */
package com.lorrenex.home;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrenex.R;
import com.umeng.analytics.MobclickAgent;

//搜索页
public class SearchActivity extends FragmentActivity {

    SuggestFragment suggestFragment;
    So_LabelFragment labelFragment;
    So_ItemFragment itemFragment;//根据用户输入跳出的fragment
    Button search_btn;//搜索按钮
    ImageButton search_clear;//清空搜索按钮
    EditText search_text;
    /**
     * 0 means typing shows the label fragment; 1 is set by soso, so later edits leave the results
     * showing until the field is tapped, though emptying the field still shows suggestions.
     */
    int mode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_search);

        ImageButton back= (ImageButton) findViewById(R.id.back);
        search_clear= (ImageButton) findViewById(R.id.search_clear);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        search_btn= (Button) findViewById(R.id.search_btn);
        // The listeners below use all three fragment fields, so both branches must set them before
        // any listener can fire.
        if(savedInstanceState!=null){
            //重建时FragmentManager已恢复这三个fragment，按tag取回
            itemFragment=(So_ItemFragment)getSupportFragmentManager().findFragmentByTag("item");
            labelFragment=(So_LabelFragment)getSupportFragmentManager().findFragmentByTag("label");
            suggestFragment=(SuggestFragment)getSupportFragmentManager().findFragmentByTag("suggest");
        }else{
            itemFragment=So_ItemFragment.newInstance("");
            // Each fragment is added under the tag the restore branch looks up; item and label
            // start hidden, so only suggestions show at first.
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container,itemFragment,"item").hide(itemFragment).commit();

            labelFragment=So_LabelFragment.newInstance("");
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container,labelFragment,"label").hide(labelFragment).commit();

            suggestFragment=SuggestFragment.newInstance("");
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container,suggestFragment,"suggest").commit();
        }

        search_text= (EditText) findViewById(R.id.search);
        search_clear.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Setting empty text triggers onTextChanged's empty branch, which hides this
                // button and shows suggestions.
                search_text.setText("");
            }
        });

        search_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(search_text.getText().toString().trim()!=null&& !"".equals(search_text.getText().toString().trim()))
                soso(search_text.getText().toString().trim());
                else Toast.makeText(SearchActivity.this,"请输入搜索关键字",Toast.LENGTH_SHORT).show();
            }
        });
        search_text.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean flag=false;
                String str=search_text.getText().toString().trim();
                // Reacts to the keyboard's search action or a hardware Enter; returning true in
                // both cases consumes the event, even when the field is blank and only a toast is
                // shown.
                if(actionId == EditorInfo.IME_ACTION_SEARCH || event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                   if (str != null && !"".equals(str)) {
                        soso(str);
                        flag = true;
                    } else {
                        Toast.makeText(SearchActivity.this, "请输入搜索关键字", Toast.LENGTH_SHORT).show();
                        flag = true;
                    }
                }
                return flag;
            }
        });
        //搜索联想词汇
        search_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the field returns to typing mode, so later edits show the label fragment
                // again.
                mode=0;
                String texts=search_text.getText().toString().trim();
                // A blank field leaves the current fragment unchanged on tap.
                if(!TextUtils.isEmpty(texts)){
                    search_btn.setVisibility(View.VISIBLE);
                    labelFragment.Loadinit(texts);
                    getSupportFragmentManager().beginTransaction().hide(suggestFragment).hide(itemFragment).show(labelFragment).commit();
                }
            }
        });
        search_text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if(s.length()!=0) {
                    search_clear.setVisibility(View.VISIBLE);
                    // In mode 1 a non-empty edit only updates the clear button, keeping search
                    // results in view.
                    if(mode==0){
                        labelFragment.Loadinit(s.toString());
                        getSupportFragmentManager().beginTransaction().hide(suggestFragment).hide(itemFragment).show(labelFragment).commit();
                    }
                }

                else{
                    // Empty text shows suggestions and reloads them through locationinit, whatever
                    // the mode.
                    search_btn.setVisibility(View.VISIBLE);
                    search_clear.setVisibility(View.GONE);
                    suggestFragment.locationinit();
                    getSupportFragmentManager().beginTransaction().hide(labelFragment).hide(itemFragment).show(suggestFragment).commit();
                }
                // Keeps the cursor at the end of the text after each change.
                search_text.setSelection(s.length());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Runs a search for the trimmed, non-empty keyword from the button or keyboard. It hides the
     * soft keyboard if a view has focus, hides the search button, has the item fragment load the
     * keyword, and shows that fragment alone.
     */
    public void soso(String title){
        mode=1;
        if(getCurrentFocus()!=null){
            InputMethodManager inputMethodManager= (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
        }
        search_btn.setVisibility(View.GONE);
        itemFragment.Loadinit(title);
        getSupportFragmentManager().beginTransaction().hide(suggestFragment).hide(labelFragment).show(itemFragment).commit();
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Paired with onResume so the analytics agent records each period this screen is in front.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
}
