/*
 * Brand tab fragment. onCreate sets up the shared image loader and the display options;
 * onCreateView inflates the list and sends one GET with g=api and m=brand. On success, item()
 * turns the "data" array into one map per brand, the adapter gets that list, and only then is the
 * adapter attached. Rows show title and logo, and a click passes the chosen brand's five fields as
 * extras to BrandCateItemActivity.
 */
package com.lorrenex.home;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.lorrenex.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Brand tab: lists the brands of m=brand (logo and title). A click opens BrandCateItemActivity.
 */
public class BrandActivity extends Fragment {
	View view;
	ListView listView;
	ImageLoader imageLoader;
	DisplayImageOptions displayOptions;
	brandAdapter adapter;
	private Context context;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The application context is used for the loader and for the adapter's inflation, so
		// neither holds a reference to the activity.
		context = getActivity().getApplicationContext();
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context));
		imageLoader = ImageLoader.getInstance();
		// Empty or failed logo URLs show image_fail; RGB_565 uses two bytes per pixel instead of
		// four, which halves the memory of decoded logos.
		displayOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.image_fail)
				.showImageOnFail(R.drawable.image_fail)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_brand, container, false);
		listView = (ListView) view.findViewById(R.id.brand_list);
		adapter = new brandAdapter(context);

		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("g", "api");
		params.put("m", "brand");
		// The host comes from the string resource web; the client appends the query parameters.
		String url = getResources().getString(R.string.web) + "index.php";
		client.get(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				super.onSuccess(content);
				try {
					JSONArray js = new JSONObject(content).getJSONArray("data");
					// setData runs before setAdapter, because the list calls getCount at once.
					adapter.setData(item(js));
					listView.setAdapter(adapter);
				} catch (JSONException e) {
					// A malformed answer or a missing data key is only logged; no adapter is
					// attached and the list stays empty.
					e.printStackTrace();
				}
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter list is read by row position; the extras below reuse the map's keys,
				// so BrandCateItemActivity gets title, cid, newpic, logo and desc.
				Map<String, String> map = adapter.list.get(position);
				Intent intent = new Intent(getActivity(), BrandCateItemActivity.class);
				intent.putExtra("title", map.get("title"));
				intent.putExtra("cid", map.get("cid"));
				intent.putExtra("newpic", map.get("newpic"));
				intent.putExtra("logo", map.get("logo"));
				intent.putExtra("desc", map.get("desc"));
				startActivity(intent);
			}
		});
		return view;
	}

	private ArrayList<Map<String, String>> item(JSONArray json) {
		ArrayList<Map<String, String>> list = new ArrayList<Map<String, String>>();
		try {
			// Each brand must carry all five keys. getString throws on a missing one, the loop
			// stops there, and the brands parsed before it are still returned. Example: if the
			// third entry lacks desc, two brands are shown.
			for (int i = 0; i < json.length(); i++) {
				JSONObject oj = json.getJSONObject(i);
				Map<String, String> map = new HashMap<String, String>();
				map.put("cid", oj.getString("cid"));
				map.put("title", oj.getString("title"));
				map.put("logo", oj.getString("logo"));
				map.put("newpic", oj.getString("newpic"));
				map.put("desc", oj.getString("desc"));
				list.add(map);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	private class brandAdapter extends BaseAdapter {
		private ArrayList<Map<String, String>> list;
		private Context context;

		public brandAdapter(Context context) {
			this.context = context;
		}

		public void setData(ArrayList<Map<String, String>> list) {
			this.list = list;
		}

		@Override
		public int getCount() {
			// Only reached after setData, because onSuccess sets the data before it attaches the
			// adapter.
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ViewHolder holder;
			if (view == null) {
				holder = new ViewHolder();
				// Inflated with a null parent, so the root layout params of brand_item are dropped
				// and the ListView gives the row its default ones.
				view = View.inflate(context, R.layout.brand_item, null);
				holder.logo = (ImageView) view.findViewById(R.id.brand_logo);
				holder.title = (TextView) view.findViewById(R.id.brand_title);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			holder.title.setText(list.get(position).get("title"));
			// A recycled row gets a new request for its logo here, so it shows this position's
			// logo, or image_fail.
			imageLoader.displayImage(list.get(position).get("logo"), holder.logo, displayOptions);
			return view;
		}

		class ViewHolder {
			ImageView logo;
			TextView title;
		}
	}
}
