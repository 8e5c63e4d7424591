/*
 * Lists the user's points log in a pull-to-refresh list, with the total in a header row and a
 * "more" footer. onResume calls LoadNetData, which fetches page 1 of index.php with g=api, m=uinfo
 * and a=score, fills the adapter and attaches it. A pull-down calls LoadDownNetData, which
 * refetches page 1 into the attached adapter. Reaching the last row calls LoadlastNetData, which
 * asks for page+1 and appends the rows. The page counter and the loadingMore flag are shared by
 * all three paths and the response handlers. All three requests reuse cookies through saveCookie.
 */
package com.lorrenex.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.lorrenex.R;
import com.lorrenex.plug.CircleProgressView;
import com.lorrenex.plug.FinalAsyncHttpClient;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyScoreActivity extends Activity {
    /**
     * Takes the value 1 (idle) or 2 (a page request is in flight). Only LoadlastNetData and its
     * handlers change it.
     */
    int loadingMore = 1;
    PullToRefreshListView scoreListView;
    /**
     * The last page loaded into the list. Reloads reset it to 1; LoadlastNetData raises it before
     * sending and lowers it again on failure.
     */
    int page = 1;
    gvAdapter adapter;
    RelativeLayout loadings;
    CircleProgressView circleProgressbar;
    WindowManager windowManager;
    TextView score_total;
    int sw, sh;
    LinearLayout moreloads;
    TextView moredata;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_my_score);
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        sw = windowManager.getDefaultDisplay().getWidth();
        sh = windowManager.getDefaultDisplay().getHeight();
        ImageButton back = (ImageButton) findViewById(R.id.back);
        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        loadings = (RelativeLayout) findViewById(R.id.loadings);
        circleProgressbar = (CircleProgressView) findViewById(R.id.circleProgressbar);
        scoreListView = (PullToRefreshListView) findViewById(R.id.score);
        // Kept hidden until the first LoadNetData answer shows it and hides the loading view.
        scoreListView.setVisibility(View.GONE);
        // The adapter has no list until setData runs. setAdapter is only called after setData, so
        // getCount never runs on a null list.
        adapter = new gvAdapter(this);
        View footerviews = View.inflate(this, R.layout.lay1, null);
        View headerviews = View.inflate(this, R.layout.score_top_info, null);
        score_total = (TextView) headerviews.findViewById(R.id.score_total);
        moredata = (TextView) footerviews.findViewById(R.id.moredata);
        moreloads = (LinearLayout) footerviews.findViewById(R.id.moreloads);
        RelativeLayout score_action = (RelativeLayout) headerviews.findViewById(R.id.score_action);
        score_action.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MyScoreActivity.this, SignActivity.class);
                startActivity(intent);
            }
        });
        // Header and footer are added here, before any setAdapter call, which older ListView
        // versions require. The header row shifts list positions by one, but the adapter only sees
        // its own positions.
        scoreListView.getRefreshableView().addFooterView(footerviews);
        scoreListView.getRefreshableView().addHeaderView(headerviews);
        // Only the pull-down gesture does work; the pull-up callback is empty, so paging relies on
        // the last-item listener below.
        scoreListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase refreshView) {
                LoadDownNetData();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase refreshView) {

            }
        });

        // This can fire repeatedly while the end stays visible. The loadingMore flag in LoadlastNetData
        // drops repeats while a page is loading.
        scoreListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                LoadlastNetData();
            }
        });
    }

    /**
     * Loads page 1 and attaches the adapter. Because it runs from onResume, coming back from the
     * sign-in screen reloads the total and the first page.
     */
    private void LoadNetData() {
        FinalAsyncHttpClient fh = new FinalAsyncHttpClient(this);
        AsyncHttpClient cl = fh.getAsyncHttpClient();
        saveCookie(cl);
        RequestParams ps = new RequestParams();
        ps.put("g", "api");
        ps.put("m", "uinfo");
        ps.put("a", "score");
        String url = getResources().getString(R.string.web) + "index.php";
        cl.get(url, ps, new AsyncHttpResponseHandler() {
            @SuppressWarnings("deprecation")
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                // Sets page back to 1, so the next scroll to the end asks for p=2, whatever page
                // had been reached before.
                page = 1;
                loadings.setVisibility(View.GONE);
                scoreListView.setVisibility(View.VISIBLE);
                circleProgressbar.stopAnimation();
                JSONObject json;
                try {
                    json = new JSONObject(content);
                    json = json.getJSONObject("data");
                    JSONArray js = json.getJSONArray("logs_list");
                    score_total.setText(json.getString("score_total").toString());
                    adapter.setData(item(js));
                    // Calling setAdapter again on each resume rebinds the list, which also returns
                    // it to the top.
                    scoreListView.setAdapter(adapter);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A parse error is handled like a network failure: the loading view is hidden,
                    // an empty list is set if none exists yet, and the failure toast is shown.
                    onFailure(e, content);
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                loadings.setVisibility(View.GONE);
                scoreListView.setVisibility(View.VISIBLE);
                circleProgressbar.stopAnimation();
                // An empty list on the first load, so a pull-down refresh can load the log again.
                // A reload on resume keeps the rows shown.
                if (adapter.list == null) {
                    adapter.setData(new ArrayList<Map<String, String>>());
                    scoreListView.setAdapter(adapter);
                }
                Toast.makeText(MyScoreActivity.this, "网络连接失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Same request as LoadNetData, but it refills the adapter that is already attached instead of
     * attaching it.
     */
    private void LoadDownNetData() {
        FinalAsyncHttpClient fh = new FinalAsyncHttpClient(this);
        AsyncHttpClient cl = fh.getAsyncHttpClient();
        saveCookie(cl);
        RequestParams ps = new RequestParams();
        ps.put("g", "api");
        ps.put("m", "uinfo");
        ps.put("a", "score");
        String url = getResources().getString(R.string.web) + "index.php";
        cl.get(url, ps, new AsyncHttpResponseHandler() {
            @SuppressWarnings("deprecation")
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                // Reset before parsing, so a page request still in flight when this answer arrives
                // is not appended (see the page > 1 check in LoadlastNetData).
                page = 1;
                JSONObject json;
                try {
                    json = new JSONObject(content);
                    json = json.getJSONObject("data");
                    JSONArray js = json.getJSONArray("logs_list");
                    score_total.setText(json.getString("score_total").toString());
                    // The old list object is emptied, then setData swaps in the newly built list.
                    // notifyDataSetChanged redraws it without a new setAdapter call.
                    adapter.list.clear();
                    adapter.setData(item(js));
                    adapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Called on both success and parse error, so the pull indicator always stops once
                // an answer has arrived.
                scoreListView.onRefreshComplete();
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                scoreListView.onRefreshComplete();
            }
        });
    }

    /**
     * Builds one map per log entry, with the keys action, id, score, type and add_time as strings.
     * An empty array gives an empty list. The try wraps the whole loop, so an entry missing a key
     * ends the loop: earlier entries are returned and later ones are dropped.
     */
    private ArrayList<Map<String, String>> item(
            JSONArray goodsList) {
        ArrayList<Map<String, String>> urlImageList = new ArrayList<Map<String, String>>();
        try {
            int urlCount = goodsList.length();
            for (int i = 0; i < urlCount; i++) {
                JSONObject oj = goodsList.getJSONObject(i);
                Map<String, String> map = new HashMap<String, String>();
                map.put("action", oj.getString("action").toString());
                map.put("id", oj.getString("id").toString());
                map.put("score", oj.getString("score").toString());
                map.put("type", oj.getString("type").toString());
                map.put("add_time", oj.getString("add_time").toString());
                urlImageList.add(map);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return urlImageList;
    }

    private void LoadlastNetData() {
        // loadingMore == 1 means no page request is in flight
        if (loadingMore == 1) {
            moredata.setVisibility(View.GONE);
            moreloads.setVisibility(View.VISIBLE);
            // Set before sending. It is reset to 1 when the request is answered.
            loadingMore = 2;
            // Page is raised before sending. For example, after a reload page is 1, so the first
            // scroll to the end sends p=2; if that fails, onFailure puts page back to 1.
            page = page + 1;
            FinalAsyncHttpClient fh = new FinalAsyncHttpClient(this);
            AsyncHttpClient cl = fh.getAsyncHttpClient();
            saveCookie(cl);
            RequestParams ps = new RequestParams();
            ps.put("g", "api");
            ps.put("m", "uinfo");
            ps.put("a", "score");
            ps.put("p", String.valueOf(page));
            String url = getResources().getString(R.string.web) + "index.php";
            cl.get(url, ps, new AsyncHttpResponseHandler() {
                @SuppressWarnings("deprecation")
                @Override
                public void onSuccess(String content) {
                    super.onSuccess(content);
                    loadingMore = 1;
                    try {
                        JSONObject json = new JSONObject(content);
                        json = json.getJSONObject("data");
                        JSONArray js = json.getJSONArray("logs_list");
                        // Inserting at size() is a plain append to the shown rows; none are added
                        // to a list that a reload answered meanwhile refilled (page 1).
                        if (page > 1) adapter.list.addAll(adapter.list.size(), item(js));
                        // Runs even when nothing was appended, so the list always reflects
                        // whatever the adapter now holds.
                        adapter.notifyDataSetChanged();
                        moredata.setVisibility(View.VISIBLE);
                        moreloads.setVisibility(View.GONE);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        onFailure(e, content);
                    }
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    super.onFailure(error, content);
                    // The same page is asked for again on the next scroll.
                    loadingMore = 1;
                    // The guard keeps page at 1 or above, even after a reload has already reset
                    // it.
                    if (page > 1) page = page - 1;
                    moredata.setVisibility(View.VISIBLE);
                    moreloads.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Gives the client a PersistentCookieStore over this context, so every request here carries
     * the stored session cookies.
     */
    protected void saveCookie(AsyncHttpClient cl) {
        PersistentCookieStore ps = new PersistentCookieStore(this);
        cl.setCookieStore(ps);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        LoadNetData();
    }

    /**
     * Binds each log map to a row with action, time and score. It reads the same list object that
     * the load methods clear, replace and append to.
     */
    private class gvAdapter extends BaseAdapter {
        private ArrayList<Map<String, String>> list;
        private Context context;

        public gvAdapter(Context context) {
            this.context = context;
        }

        public void setData(ArrayList<Map<String, String>> list) {
            this.list = list;
        }

        /**
         * Appends to the current list, so setData must have run first.
         */
        public void addData(ArrayList<Map<String, String>> list) {
            this.list.addAll(list);
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just positions, so ids are not stable across reloads.
            return position;
        }

        @SuppressWarnings("deprecation")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = View.inflate(context, R.layout.lay_score_item,
                        null);
                viewHolder.action = (TextView) convertView
                        .findViewById(R.id.action);
                viewHolder.add_time = (TextView) convertView
                        .findViewById(R.id.add_time);
                viewHolder.score = (TextView) convertView
                        .findViewById(R.id.score);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.action.setText(list.get(position).get("action")
                    .toString());
            viewHolder.add_time.setText(list.get(position).get("add_time")
                    .toString());
            viewHolder.score.setText(list.get(position).get("score").toString());
            // Entries whose type is exactly "1" get the reds score colour; any other type value
            // gets divide. The colour is set on every bind so that recycled rows don't keep a
            // previous colour.
            if (list.get(position).get("type").toString().equals("1")) {
                viewHolder.score.setTextColor(getResources().getColor(R.color.reds));
            } else {
                viewHolder.score.setTextColor(getResources().getColor(R.color.divide));
            }
            return convertView;
        }

        public class ViewHolder {
            private TextView action;
            private TextView add_time;
            private TextView score;
        }
    }
}
