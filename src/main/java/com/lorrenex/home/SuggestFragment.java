/*
 * Builds the idle search screen: a flow of trending tags fetched from the server, above a list of
 * past searches read from ACache under so_location. onCreateView starts the tag request, adds
 * header and footer rows to the history list, and fills the list from the cache if it holds
 * anything; locationinit re-reads the cache later and shows or hides the list. Tapping a tag or a
 * history row runs the search through the hosting SearchActivity and records the keyword with
 * putAcache, which moves it to the end of the stored array. item reverses that array so the newest
 * search shows first, and the footer's clear button deletes the history and hides the list.
 */
package com.lorrenex.home;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.lorrenex.R;
import com.lorrenex.plug.FlowLayout;
import com.lorrenex.tools.ACache;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SuggestFragment extends Fragment {

    FlowLayout flow;
    ACache mCache;
    ListView list;
    gvAdapter adapter;
    private Context context;
    View view;
    /**
     * Takes a title but stores nothing from it, so every instance starts the same way.
     */
    public static SuggestFragment newInstance(String title) {
        SuggestFragment newFragment = new SuggestFragment();
        return newFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This application context is used for the cache, the adapter and the tag views that
        // initlabel creates.
        context = getActivity().getApplicationContext();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.suggest_fragment, container, false);
        mCache = ACache.get(context);
        flow = (FlowLayout) view.findViewById(R.id.flow);
        // dip2px treats 25 as dp and multiplies it by density. At density 2.0 this gives (25 *
        // 2.0 + 0.5) = 50.
        flow.setHorizontalSpacing(dip2px(context, 25));
        flow.setVerticalSpacing(dip2px(context, 25));

        list=(ListView)view.findViewById(R.id.list);
        // Hidden until stored history is found below, so an empty history shows neither the header
        // nor the footer.
        list.setVisibility(View.GONE);
        // Sends the trending-tag request before the list is set up; the tags are added to flow
        // whenever the reply arrives.
        initlabel();

        View footerviews = getLayoutInflater(null).inflate(R.layout.search_location_bottom_label, null, false);
        View headerviews = getLayoutInflater(null).inflate(R.layout.search_location_top_label, null, false);
        // The clear button deletes the stored history, empties the adapter's list and hides the
        // whole list, header and footer included.
        Button clear = (Button) footerviews.findViewById(R.id.clear);
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCache.remove("so_location");
                adapter.list.clear();
                adapter.notifyDataSetChanged();
                list.setVisibility(View.GONE);
            }
        });
        // The footer and header are added before setAdapter is called, which ListView requires on
        // older platform versions.
        list.addFooterView(footerviews);
        list.addHeaderView(headerviews);
        // Its list stays null until setData runs, either below or in locationinit.
        adapter = new gvAdapter(context);
        // With no stored history the adapter is not attached here; locationinit attaches it once
        // history exists.
        if (mCache.getAsJSONArray("so_location") != null) {
            JSONArray js = mCache.getAsJSONArray("so_location");
            list.setVisibility(View.VISIBLE);
            adapter.setData(item(js));
            list.setAdapter(adapter);
        }
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 头部和底部视图不对应数据
                if (position < 1 || position > adapter.getCount()) {
                    return;
                }
                // Positions are shifted by the header: with 3 history rows, positions 1 to 3 map
                // to adapter rows 0 to 2, while position 0 (the header) and position 4 (the
                // footer) were rejected above.
                HashMap<String, Object> map = (HashMap<String, Object>) adapter.getItem(position-1);
                ((SearchActivity) getActivity()).soso(map.get("title").toString());
                ((SearchActivity) getActivity()).search_text.setText(map.get("title").toString());
                // Moves the tapped title to the newest end of the stored array; the visible list
                // keeps its old order until locationinit runs.
                putAcache(map.get("title").toString());
            }
        });

        return view;
    }
    /**
     * Reloads the history from the cache. It refills the attached adapter, or attaches it on first
     * use, and hides the list when the cache holds nothing. getAdapter() returns non-null once the
     * adapter is attached, even though the ListView wraps it for the header and footer, so the
     * check also tells whether adapter.list exists.
     */
    public void locationinit(){
        if (mCache.getAsJSONArray("so_location") != null) {
            JSONArray js = mCache.getAsJSONArray("so_location");
            list.setVisibility(View.VISIBLE);
            if (list.getAdapter() != null) {
                adapter.list.clear();
                adapter.addData(item(js));
                adapter.notifyDataSetChanged();

            } else {
                adapter.setData(item(js));
                list.setAdapter(adapter);}
        }else{
            list.setVisibility(View.GONE);
        }
    }
    /**
     * 通过JSON解析json数据并返回List或map对象（倒序，最新的在前）
     */
    private ArrayList<Map<String, String>> item(JSONArray goodsList) {
        // Walks the stored array from its last index down to 0, so stored [A, B, C] becomes rows
        // C, B, A, with the most recent search on top. A JSONException stops the walk and keeps
        // the rows already built.
        ArrayList<Map<String, String>> urlImageList = new ArrayList<Map<String, String>>();
        try {
            for (int i = goodsList.length()-1; i >-1; i--) {
                JSONObject oj = goodsList.getJSONObject(i);
                Map<String, String> map = new HashMap<>();
                map.put("title",oj.getString("title").toString());
                urlImageList.add(map);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return urlImageList;
    }

    private void initlabel() {
        // Fetches trending tags and adds one clickable TextView per entry to flow, after a bold
        // heading. Each call adds views without removing the ones already there.
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("g", "api");
        params.put("m", "search");
        params.put("a", "resou");
        String urls = getResources().getString(R.string.web) + "index.php";
        client.get(urls, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                JSONObject js = null;

                try {
                    js = new JSONObject(content);
                    JSONArray ja = js.getJSONArray("data");
                    // One params object with 10px margins on every side is shared by the heading
                    // and by every tag.
                    ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);// 创建流式布局中的标签对应的layoutParams
                    lp.leftMargin = 10;
                    lp.rightMargin = 10;
                    lp.topMargin = 10;
                    lp.bottomMargin = 10;

                    // The heading is added only after data has been parsed, so a failed request or
                    // a reply without data leaves flow empty.
                    TextView views = new TextView(context);
                    views.setText("热搜标签：");
                    views.setTextSize(14);
                    views.setTextColor(context.getResources().getColor(R.color.black_1));
                    views.getPaint().setFakeBoldText(true);
                    flow.addView(views, lp);

                    final int len = ja.length();
                    for (int i = 0; i < len; i++) {
                        // Declared final so the click listener can read this tag's k value later.
                        final JSONObject oj = ja.getJSONObject(i);
                        TextView view = new TextView(context);
                        // The r field picks the style: "1" gives the search_resou_style_r
                        // background with reds text, and any other value gives the plain style
                        // with black text. A missing r throws and ends the loop, so the later tags
                        // are never added.
                        if (oj.getString("r").toString().equals("1")) {
                            // setBackground exists only from API 16; earlier versions set the same
                            // drawable by its resource id.
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                                view.setBackground(context.getResources().getDrawable(
                                        R.drawable.search_resou_style_r));
                            } else {
                                view.setBackgroundResource(R.drawable.search_resou_style_r);
                            }
                            view.setTextColor(context.getResources().getColor(R.color.reds));
                        } else {
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                                view.setBackground(context.getResources().getDrawable(
                                        R.drawable.search_resou_style));
                            } else {
                                view.setBackgroundResource(R.drawable.search_resou_style);
                            }
                            view.setTextColor(context.getResources().getColor(R.color.black));
                        }
                        view.setText(oj.getString("k").toString());
                        // The padding values are raw pixels, while setTextSize reads 12 as sp.
                        view.setPadding(10, 5, 10, 5);
                        view.setTextSize(12);
                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // The same three steps as a history tap: start the search, fill
                                // the search box, then record the keyword in the history.
                                try {
                                    ((SearchActivity) getActivity()).soso(oj
                                            .getString("k").toString());
                                    ((SearchActivity) getActivity()).search_text
                                            .setText(oj.getString("k").toString());
                                    putAcache(oj.getString("k").toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        flow.addView(view, lp);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }
    /**
     * Adds the title to the so_location array, creating the array when it is absent. A title
     * already stored is removed and appended again, so the array stays oldest-first and item can
     * reverse it for display. For example, [A, B] plus a tap on A gives [B, A].
     */
    private void putAcache(String title) {
        if (mCache.getAsJSONArray("so_location") == null) {
            try {
                JSONArray jss = new JSONArray();
                JSONObject js = new JSONObject();
                js.put("title", title);

                jss.put(js);
                mCache.put("so_location", jss);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {// 数据，替换
            try {
                Boolean show = false;
                JSONArray jss = mCache.getAsJSONArray("so_location");

                JSONObject js = new JSONObject();
                js.put("title", title);


                for (int i = 0; i < jss.length(); i++) {
                    if (jss.getJSONObject(i).getString("title").toString()
                            .equals(title)) {

                        // remove(int) needs API 19; below that the reflective helper does the
                        // removal.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                            jss.remove(i);
                        } else {
                            try {
                                JSONArray_del(i, jss);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                        jss.put(js);
                        mCache.put("so_location", jss);
                        show = true;
                    }
                }

                if (!show) {
                    jss.put(js);
                    mCache.put("so_location", jss);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * 通过反射删除JSONArray中指定位置的元素
     *
     * @param index
     * @param modelObj
     * @throws Exception
     */
    private void JSONArray_del(int index, JSONArray modelObj) throws Exception {
        // Removes the entry straight from JSONArray's private values list by reflection, ignoring
        // out-of-range indexes; a missing field makes getDeclaredField throw to the caller.
        if (index >= 0) {
            Field field = JSONArray.class.getDeclaredField("values");
            field.setAccessible(true);
            List<Object> lists = (List<Object>) field.get(modelObj);
            if (index < lists.size())
                lists.remove(index);
        }
    }

    /**
     * Holds maps that each carry a title, as item builds them; getCount reads the list directly,
     * so setData must come before the adapter is attached.
     */
    private class gvAdapter  extends BaseAdapter {
        private Context context;
        private ArrayList<Map<String, String>> list;

        public gvAdapter (Context context){

            this.context=context;
        }
        public void setData(ArrayList<Map<String, String>> list) {
            this.list = list;
        }

        /**
         * Appends and sends the change notice; locationinit clears the list first, so the net
         * effect is a replacement.
         */
        public void addData(ArrayList<Map<String, String>> list) {
            this.list.addAll(list);
            notifyDataSetChanged();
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
            // The position doubles as the id, since history rows have no key of their own.
            return position;
        }

        @Override

        public View getView(final int position, View convertView, ViewGroup parent) {
            // 页面（view）对象
            View view;
            // 数据对象
            ViewHolder holder;

            // 加载item布局视图
            if (convertView == null) {
                holder = new ViewHolder();// 创建数据来源对象
                view = View.inflate(context, R.layout.search_location_title, null);// 加载item布局资源
                holder.title = (TextView) view.findViewById(R.id.title);

                view.setTag(holder);// 将数据源对象绑定到view对象

            } else { // 当第二次加载这个布局的时候，让view重新引用之前创建好的一个对象，无须重新创建了
                view = convertView;
                holder = (ViewHolder) view.getTag();

            }

            // Shows the row's title entry, which item copied from the stored title field.
            holder.title.setText(list.get(position).get(
                    "title").toString());


            return view;
        }

        // 关键部件 只建一次 ， 减少开销 ,提高效率
        public class ViewHolder {

            private TextView title;

        }

    }
    /**
     * Converts dp to pixels by multiplying by the display density and adding 0.5 before
     * truncating, which rounds positive results to the nearest pixel: 25dp at density 1.5 gives
     * (int) 38.0 = 38.
     */
    private static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * The inverse conversion, with the same rounding: 75px at density 2.0 gives (int)(37.5 + 0.5)
     * = 38.
     */
    private static int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }
}
