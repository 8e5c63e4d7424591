/*
 * Provides a settings screen with a push switch, logout, cache size display and clearing, and an
 * update check. onCreate reads the screen width once into sw, which both dialogs use to size
 * themselves to 80% of it, and restores the switch from the "push" preferences. The "user"
 * preferences decide whether the logout row appears; confirming logout clears them and the cookie
 * store before signing out through the login service. Cache clearing runs on a worker thread and
 * reports back through a Handler that recomputes the size. The update check compares the server's
 * version number with this package's versionCode.
 */
package com.lorrenex.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ali.auth.third.core.MemberSDK;
import com.ali.auth.third.login.LoginService;
import com.ali.auth.third.login.callback.LogoutCallback;
import com.kyleduo.switchbutton.SwitchButton;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.lorrenex.R;
import com.lorrenex.services.UpdateService;
import com.lorrenex.tools.DataCleanManager;
import com.umeng.message.IUmengCallback;
import com.umeng.message.PushAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class SetingActivity extends Activity{
    PushAgent mPushAgent;
    WindowManager windowManager;
    /**
     * Display width in pixels, read once in onCreate and used to size both dialogs.
     */
    int sw,sh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_seting);
        mPushAgent=PushAgent.getInstance(this);
        windowManager= (WindowManager) getSystemService(WINDOW_SERVICE);
        sw= windowManager.getDefaultDisplay().getWidth();
        final SwitchButton push_switch= (SwitchButton)findViewById(R.id.push_switch);
        //获取sharedpreferences对象
        final SharedPreferences push_share=getSharedPreferences("push", Context.MODE_PRIVATE);
        // Defaults to true, so the switch starts on until a value has been stored.
        Boolean switchs= push_share.getBoolean("switch", true);
        //获取edittor对象
        final SharedPreferences.Editor editor=push_share.edit();
        if(switchs) {
            // The switch state is restored before the listener is attached, so restoring it does
            // not call enable or disable.
            push_switch.setCheckedImmediately(true);
        } else {
            push_switch.setCheckedImmediately(false);
        }
        push_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mPushAgent.enable(new IUmengCallback() {
                        @Override
                        public void onSuccess() {
                            // The value is stored only on success, so the saved flag follows what
                            // the push agent accepted rather than the switch position alone.
                            editor.putBoolean("switch",true);
                            editor.commit();
                        }
                        @Override
                        public void onFailure(String s, String s1) {
                        }});
                } else {
                    mPushAgent.disable(new IUmengCallback() {
                        @Override
                        public void onSuccess() {
                            editor.putBoolean("switch", false);
                            editor.commit();
                        }
                        @Override
                        public void onFailure(String s, String s1) {
                        }
                    });
                }
            }
        });

        RelativeLayout clear_huancun= (RelativeLayout) findViewById(R.id.clear_huancun);
        final TextView huancun= (TextView) findViewById(R.id.huancun);

        ImageButton back= (ImageButton) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        RelativeLayout outlogin= (RelativeLayout) findViewById(R.id.outlogin);
        SharedPreferences share2 = getSharedPreferences("user", Context.MODE_PRIVATE);
        String userid = share2.getString("userid", "");
        // The logout row gets its click handler and is made visible only when the "user"
        // preferences hold a non-empty userid.
        if(!TextUtils.isEmpty(userid)){
            outlogin.setVisibility(View.VISIBLE);
            outlogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LayoutInflater inflater = LayoutInflater.from(SetingActivity.this);
                    LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.outlogin_alert, null);
                    final AlertDialog dialog = new AlertDialog.Builder(SetingActivity.this).create();
                    // Not cancelable, so the dialog closes only through its own buttons.
                    dialog.setCancelable(false);
                    dialog.show();
                    // The window content is replaced after show(), since AlertDialog installs its
                    // own layout when first shown and would otherwise overwrite this one.
                    dialog.getWindow().setContentView(layout);
                    LinearLayout main_layout = (LinearLayout) layout.findViewById(R.id.main_layout);
                    TextView alert_text = (TextView) layout.findViewById(R.id.alert_text);
                    TextView versionView = (TextView) layout.findViewById(R.id.versionname);
                    ViewGroup.LayoutParams version_layout = main_layout.getLayoutParams();
                    // 80% of the screen width, rounded up; for example sw = 1080 gives 864, and sw
                    // = 1081 gives ceil(864.8) = 865.
                    version_layout.width = (int) Math.ceil(sw * 0.8);
                    main_layout.setLayoutParams(version_layout);
                    alert_text.setText("确定退出当前登录账号吗？");
                    Button close = (Button) layout.findViewById(R.id.d_close);
                    Button ok = (Button) layout.findViewById(R.id.d_ok);
                    close.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    ok.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SharedPreferences share = getSharedPreferences("user", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = share.edit();
                            // Removes every key in "user", including userid, so the logout row is
                            // not shown the next time this screen opens.
                            editor.clear();
                            editor.commit();
                            // Clears the cookies persisted by the async HTTP library's cookie
                            // store.
                            PersistentCookieStore myCookieStore = new PersistentCookieStore(SetingActivity.this);
                            myCookieStore.clear();
                            finish();
                            // Signs out through the login service from MemberSDK; the outcome is
                            // reported only as a toast.
                            LoginService loginService = MemberSDK.getService(LoginService.class);
                            loginService.logout(SetingActivity.this,new LogoutCallback(){
                                @Override
                                public void onFailure(int i, String s) {
                                    Toast.makeText(SetingActivity.this, "登出失败", Toast.LENGTH_SHORT).show();
                                }
                                @Override
                                public void onSuccess() {
                                    Toast.makeText(SetingActivity.this, "登出成功", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    });
                }
            });
        }
        // The size is computed synchronously on the main thread when the screen opens.
        huancun.setText(huancun_size());
        clear_huancun.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clear(huancun);
            }
        });

        RelativeLayout version_check= (RelativeLayout) findViewById(R.id.version_check);
        final TextView version= (TextView) findViewById(R.id.version);
        version.setText("V"+getAppVersionName(this));
        version_check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AsyncHttpClient client=new AsyncHttpClient();
                RequestParams params=new RequestParams();
                params.put("g","api");
                params.put("m","update");
                // Uses the same "web" base resource with index.php appended; AsyncHttpClient sends
                // the two params as the GET query string.
                String url=getResources().getString(R.string.web)+"index.php";
                client.get(url,params,new AsyncHttpResponseHandler(){
                    @Override
                    public void onSuccess(String content) {
                        super.onSuccess(content);
                        try {
                            // Expects a JSON object whose "data" holds url, version, version_name
                            // and content; a missing key throws JSONException, which is handled
                            // below.
                            JSONObject js=new JSONObject(content).getJSONObject("data");
                            final String url = js.getString("url").toString();
                            // The dialog appears only when the server version is strictly greater;
                            // installed versionCode 5 against server 6 shows it, while 6 against 6
                            // shows the up-to-date toast.
                            if(getVersion()<js.getInt("version")){
                                LayoutInflater inflaterDl = LayoutInflater.from(SetingActivity.this);
                                LinearLayout layout = (LinearLayout)inflaterDl.inflate(R.layout.update_alert, null);
                                final AlertDialog dialog = new AlertDialog.Builder(SetingActivity.this).create();
                                // Uses the same non-cancelable, show-then-replace-content setup
                                // and 80% width as the logout dialog.
                                dialog.setCancelable(false);
                                dialog.show();
                                dialog.getWindow().setContentView(layout);
                                LinearLayout main_layout= (LinearLayout) layout.findViewById(R.id.main_layout);
                                TextView alert_text= (TextView) layout.findViewById(R.id.alert_text);
                                TextView versionname= (TextView) layout.findViewById(R.id.versionname);
                                ViewGroup.LayoutParams version_layout=main_layout.getLayoutParams();
                                version_layout.width= (int) Math.ceil(sw*0.8);
                                main_layout.setLayoutParams(version_layout);

                                versionname.setText("检测到新版本"+js.getString("version_name").toString());
                                // Turns literal backslash-n pairs in the server text into real
                                // line breaks.
                                alert_text.setText(js.getString("content").toString().replace("\\n","\n"));
                                Button close= (Button) layout.findViewById(R.id.d_close);
                                Button ok= (Button) layout.findViewById(R.id.d_ok);
                                close.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                    }
                                });
                                ok.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                        Toast.makeText(SetingActivity.this,"后台下载更新,请稍后",Toast.LENGTH_SHORT).show();
                                        Intent intent=new Intent(SetingActivity.this, UpdateService.class);
                                        // UpdateService receives the download address as the "url"
                                        // extra.
                                        intent.putExtra("url",url);
                                        startService(intent);
                                    }
                                });
                            } else Toast.makeText(SetingActivity.this,"当前版本是最新版",Toast.LENGTH_SHORT).show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Parse errors are passed to onFailure, so a malformed reply shows the
                            // same network toast as a failed request.
                            onFailure(e, content);
                        }

                    }

                    @Override
                    public void onFailure(Throwable error, String content) {
                        super.onFailure(error, content);
                        Toast.makeText(SetingActivity.this, "网络连接失败", Toast.LENGTH_SHORT).show();
                    }
                });

            }
        });
    }

    /**
     * Sums the sizes of the internal and external cache folders and formats the total. A folder
     * whose measurement throws counts as 0, so the text still appears when one folder cannot be
     * measured.
     */
    private String huancun_size() {
        long cacheSize=0;
        try{
            cacheSize=DataCleanManager.getFolderSize(getCacheDir());
        }catch (Exception e){
            e.printStackTrace();
        }
        long externalCacheSize=0;
        try{
            externalCacheSize=DataCleanManager.getFolderSize(getExternalCacheDir());
        }catch (Exception e){
            e.printStackTrace();
        }
        long totalSize=cacheSize+externalCacheSize;
        return DataCleanManager.getFormatSize(totalSize);
    }

    private void clear(final TextView huancun) {
        Toast.makeText(this,"正在清除缓存",Toast.LENGTH_SHORT).show();
        // Created on the main thread inside a click, so handleMessage runs there and may update
        // the TextView after the worker finishes.
        final Handler handler=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                Toast.makeText(SetingActivity.this,"缓存清除完成",Toast.LENGTH_SHORT).show();
                try {
                    huancun.setText(huancun_size());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        Runnable runnable=new Runnable() {
            @Override
            public void run() {
                // The wipe runs on the worker thread. The message is sent only after it returns,
                // so the handler measures the size after clearing.
                DataCleanManager.cleanApplicationData(getApplicationContext(), "");
                Message msg=handler.obtainMessage(1, null);
                handler.sendMessage(msg);
            }
        };
        new Thread(runnable).start();

    }
    /**
     * Returns the package versionName, which is shown after a "V" prefix; a null or empty name, or
     * any lookup error, yields an empty string.
     */
    public static String getAppVersionName(Context context) {
        String versionName = "";
        try {
            // ---get the package info---
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
            if (versionName == null || versionName.length() <= 0) {
                return "";
            }
        } catch (Exception e) {
            Log.e("VersionInfo", "Exception", e);
        }
        return versionName;
    }

    // 获取版本号
    private int getVersion() {
        // Returns this package's versionCode, or 0 if the lookup fails, in which case any positive
        // server version counts as newer.
        int versionCode = 0;
        try {
     /* 获取包管理类 */
            PackageManager packageManager = this.getPackageManager();
      /* 获取包管理的信息 */
            PackageInfo packageInfo = packageManager.getPackageInfo(this.getPackageName(),0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    public void logout(View view) {


    }
}
