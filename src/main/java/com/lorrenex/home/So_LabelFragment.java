/*
 * Shows label suggestions fetched from the server for a search keyword. When a label is tapped, it
 * runs the search in the hosting SearchActivity and records the label in a cached history.
 * newInstance puts a URL-encoded title into the arguments and onCreate reads it back. onCreateView
 * builds the ListView, its adapter and the click handler, and Loadinit sends the request and fills
 * the adapter, so Loadinit depends on onCreateView having run. The history is a JSON array of
 * {"title": ...} objects kept in ACache under so_location; putAcache appends to it and moves a
 * title that is already stored to the end.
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
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.lorrenex.R;
import com.lorrenex.tools.ACache;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class So_LabelFragment extends Fragment {

    /**
     * Application context taken in onCreate; the adapter and the ACache are built from it rather
     * than from the activity.
     */
    private Context context;
    /**
     * Keyword from the arguments, still URL-encoded as newInstance stored it; Loadinit takes its
     * keyword as a parameter rather than reading this field.
     */
    String title;
    ListView list;
    ACache mCache;
    /**
     * Its data list stays null until the first successful reply calls setData, so adapter.list may
     * only be touched once the adapter is attached to the ListView.
     */
    gvAdapter adapter;
    View view;
    /**
     * Encodes the title in UTF-8 URL form before storing it, so "a b" is stored as "a+b"; if the
     * encoding throws, the bundle gets no title and onCreate reads null.
     */
    public static So_LabelFragment newInstance(String title){
        So_LabelFragment newFragment = new So_LabelFragment();
        Bundle bundle = new Bundle();
        try {
            bundle.putString("title", URLEncoder.encode(title, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        newFragment.setArguments(bundle);
        return newFragment;
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getActivity() is available here because onCreate runs after the fragment is attached.
        context=getActivity().getApplicationContext();
        Bundle args = getArguments();
        // The empty string is used only when no arguments were set at all; a bundle without a
        // title yields null.
        title= args != null ? args.getString("title") : "";
    }
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The list and adapter fields are only set here, so Loadinit must not run before the view is
        // created.
        view=inflater.inflate(R.layout.so_label_fragment,container,false);
        mCache=ACache.get(context);
        list=(ListView)view.findViewById(R.id.list);
        adapter=new gvAdapter(context);
        // Rows are looked up by the raw position because this ListView has no header or footer;
        // the cast to HashMap holds because item() builds HashMap instances.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HashMap<String, Object> map = (HashMap<String, Object>) adapter.getItem(position);
                ((SearchActivity) getActivity()).soso(map.get("title").toString());
                ((SearchActivity) getActivity()).search_text.setText(map.get("title").toString());
                // Records the tapped label in the so_location history after the search has been
                // started.
                putAcache(map.get("title").toString());
            }
        });
        return view;
    }

    /**
     * Requests labels matching the given keyword and replaces the list contents when the reply
     * arrives. The old rows are cleared at once so stale labels vanish while the request is
     * pending; the getAdapter() check skips this on the first call, when adapter.list is still
     * null.
     */
    public void Loadinit(String title) {
        if (list.getAdapter() != null) {
            adapter.list.clear();
            adapter.notifyDataSetChanged();
        }
        // A new client is made on each call and nothing cancels an earlier request, so whichever
        // reply arrives last decides the list contents.
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("g", "api");
        params.put("m", "search");
        params.put("a", "label");
        params.put("k", title);
        // The base address comes from the web string resource, and the four parameters are sent as
        // the query string of index.php.
        String urls = getResources().getString(R.string.web) + "index.php";
        client.get(urls, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                JSONObject js = null;
                try {
                    js = new JSONObject(content);
                    // Expects a top-level data array; a missing key or a reply that is not JSON
                    // throws JSONException, which is only logged and leaves the list as it was
                    // cleared.
                    JSONArray ja = js.getJSONArray("data");

                    // On later replies the adapter is already attached, so its list is emptied and
                    // refilled, and addData sends the change notice itself; on the first reply
                    // setData hands over the new list and the adapter is attached.
                    if (list.getAdapter() != null) {
                        adapter.list.clear();
                        adapter.addData(item(ja));
                        adapter.notifyDataSetChanged();

                    } else {
                        adapter.setData(item(ja));
                        list.setAdapter(adapter);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
    /**
     * 通过JSON解析json数据并返回List或map对象
     */
    private ArrayList<Map<String, String>> item(JSONArray goodsList) {
        // Copies each element's name field into a map under the key title, which getView and the
        // click handler read. A JSONException on one element ends the loop and returns the rows
        // built so far: a failure at index 2 of 5 yields 2 rows.
        ArrayList<Map<String, String>> urlImageList = new ArrayList<Map<String, String>>();
        try {
            int len = goodsList.length();
            for (int i = 0; i < len; i++) {

                JSONObject oj = goodsList.getJSONObject(i);
                Map<String, String> map = new HashMap<>();
                map.put("title",oj.getString("name").toString());
                urlImageList.add(map);
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
        return urlImageList;
    }
    /**
     * Keeps so_location ordered from oldest to newest: a new title is appended, and one already
     * present is removed and appended again. For example, stored [A, B, C] becomes [A, C, B] after
     * tapping B, and [A, B, C, D] after tapping D. Each change is written back with mCache.put.
     */
    private void putAcache(String title) {
        // No stored array yet: start one that holds only this title.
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

                        // JSONArray.remove only exists from API 19, so older devices remove the
                        // entry through JSONArray_del.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                            jss.remove(i);
                        } else {
                            try {
                                JSONArray_del(i, jss);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                        // Re-append and save at once; show records that the title was found, so
                        // the append below is skipped.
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
        // Gets the array's private list field values by reflection and removes the entry in place;
        // negative or too-large indexes are ignored. getDeclaredField throws if no such field
        // exists, and the caller only logs that.
        if (index >= 0) {
            Field field = JSONArray.class.getDeclaredField("values");
            field.setAccessible(true);
            List<Object> lists = (List<Object>) field.get(modelObj);
            if (index < lists.size())
                lists.remove(index);
        }
    }

    /**
     * Backs the ListView with a list of row maps, each holding a title; getCount and getView read
     * that list directly, so setData must be called before the adapter is attached.
     */
    private class gvAdapter  extends BaseAdapter {
        private Context context;
        private ArrayList<Map<String, String>> list;
        public gvAdapter (Context context){

            this.context=context;
        }
        /**
         * Keeps the caller's list itself, not a copy, so a later clear() on adapter.list empties
         * this same list.
         */
        public void setData(ArrayList<Map<String, String>> list) {
            this.list = list;
        }

        /**
         * Adds to the list that setData supplied, so it fails if setData was never called.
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
            // The row position serves as the id, since rows carry no other identity.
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

            // Each row shows only the title entry of its map.
            holder.title.setText(list.get(position).get(
                    "title").toString());


            return view;
        }

        // 关键部件 只建一次 ， 减少开销 ,提高效率
        public class ViewHolder {

            private TextView title;

        }

    }
}
