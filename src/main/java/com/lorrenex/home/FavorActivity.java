/*
 * Shows the user's favourite goods in a two-column grid loaded from the server's favor item API.
 * Users can pull down to reload the first page, scroll to the end to add the next page, and use an
 * edit mode to pick items and delete them. onCreate builds the views and listeners and then calls
 * LoadNetData. LoadDownNetData replaces the list and LoadlastNetData appends to it, and both share
 * the page counter. gvAdapter, the item tap handler and LoadDelBtn all read editModel and
 * selecteditem. Every request gets a new client that carries the persistent cookie store.
 */
package com.lorrenex.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.GridViewWithHeaderAndFooter;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshHeadGridView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.lorrenex.R;
import com.lorrenex.plug.CircleProgressView;
import com.lorrenex.plug.FinalAsyncHttpClient;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavorActivity extends Activity {

	PullToRefreshHeadGridView goodsGridView;

	GridViewWithHeaderAndFooter gridView;

	WindowManager windowManager;

	gvAdapter adapter;

	CircleProgressView circleProgressbar;

	LinearLayout moreloads;

	TextView moredata;

	RelativeLayout loadings;
	Button delete;

	Animation hideAnimation, showAnimation;

	/**
	 * Screen width in pixels, read once in onCreate; getView makes each cell half of it wide and
	 * tall.
	 */
	int sw;
	int sh;
	/**
	 * Guard value for paging: 1 means no next-page request is running, 2 means one is.
	 */
	int loadingMore = 1;
	/**
	 * Number of the last page requested. Pull-down reloads set it back to 1, and a failed
	 * next-page load takes it back down by one.
	 */
	int page = 1;
	String cid;
	
	
	/**
	 * When true, tapping an item toggles its selection instead of opening it, and getView shows
	 * the selection overlay on every cell.
	 */
	Boolean editModel = false;
	
	/**
	 * Adapter positions chosen in edit mode. They only mean something for the current list, so
	 * they are cleared when edit mode ends, a delete succeeds or a refresh replaces the list.
	 */
	Set<Integer> selecteditem = new HashSet<Integer>();

	// 图片异步加载
	ImageLoader imageLoader;
	/**
	 * Shared by every image request that getView makes.
	 */
	DisplayImageOptions displayOptions;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be called before setContentView, or the platform throws when the feature is
		// requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_favor);
		// Runs before any binding so that imageLoader and displayOptions are set when getView
		// first uses them.
		initLoadimg();
		AnimateFirstDisplayListener animateFirstListener = new AnimateFirstDisplayListener();

		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		sw = windowManager.getDefaultDisplay().getWidth();
		sh = windowManager.getDefaultDisplay().getHeight();
		
		ImageButton back = (ImageButton) findViewById(R.id.back);
		delete = (Button) findViewById(R.id.delete);
		
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				FavorActivity.this.finish();
			}
		});
		
		showAnimation = AnimationUtils.loadAnimation(this, R.anim.del_alpha_btn);
		hideAnimation = AnimationUtils.loadAnimation(this, R.anim.del_alpha_btn1);

		loadings = (RelativeLayout) findViewById(R.id.loadings);
		circleProgressbar = (CircleProgressView) findViewById(R.id.circleProgressbar);

		goodsGridView = (PullToRefreshHeadGridView) findViewById(R.id.temaiggv);
		// Stays hidden until the first load is answered; LoadNetData then hides the spinner and shows
		// the grid.
		goodsGridView.setVisibility(View.GONE);
		
		// 添加分页图片
		gridView = goodsGridView.getRefreshableView();
		// Two columns go with the half-screen cell size that getView works out from sw.
		gridView.setNumColumns(2);
		adapter = new gvAdapter(this);

		// The footer holds the "more data" text and a loading row, which LoadlastNetData swaps
		// while a next page is being fetched.
		View footerviews = View.inflate(this, R.layout.lay1, null);
		moredata = (TextView) footerviews.findViewById(R.id.moredata);
		moreloads = (LinearLayout) footerviews.findViewById(R.id.moreloads);

		View headviews = View.inflate(this, R.layout.top_null, null);
		gridView.addHeaderView(headviews);
		gridView.addFooterView(footerviews);
		// The adapter has no list until this answers; the grid gets the adapter inside the
		// callback.
		LoadNetData();

		// 下拉刷新
		goodsGridView.setOnRefreshListener(new OnRefreshListener2<GridViewWithHeaderAndFooter>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<GridViewWithHeaderAndFooter> refreshView) {
				LoadDownNetData();
			}

			// Left empty; more rows are loaded by the last-item-visible listener instead.
			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<GridViewWithHeaderAndFooter> refreshView) {

			}
		});

		// 上拉加载更多
		goodsGridView.setOnLastItemVisibleListener(new OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				LoadlastNetData();
			}
		});
		goodsGridView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Toggles the position in the set and the tapped cell's icon directly, so no full
				// rebind is needed. LoadDelBtn then shows or hides the delete button by whether
				// the set is empty.
				if(editModel) {
					CheckableLayout holder = (CheckableLayout) view.getTag();
					if (selecteditem.contains(position)) {
						selecteditem.remove(position);
						holder.setChecked(false);
					} else {
						selecteditem.add(position);
						holder.setChecked(true);
					}
					LoadDelBtn();
				} else {
					// 打开宝贝详情
					Intent intent = new Intent(FavorActivity.this,
							ItemViewActivity.class);
					// The item's "id" field is passed as a string extra to the detail screen.
					intent.putExtra("id",
							((HashMap) adapter.getItem(position)).get("id")
									.toString());
					startActivity(intent);
				}
			}
		});
		final Button favor_edit = (Button) findViewById(R.id.favor_edit);
		favor_edit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Leaving edit mode hides the delete button only if it was showing, which means
				// the set was non-empty. It also resets firstAnimation so the next selection
				// animates the button in again. notifyDataSetChanged then hides the overlays.
				if(editModel) {
					editModel = false;
					favor_edit.setText("编辑");
					if(selecteditem.size()!=0) {
						firstAnimation = 0;
						delete.clearAnimation();
						delete.startAnimation(hideAnimation);
						delete.setVisibility(View.GONE);
					}
					selecteditem.clear();
					adapter.notifyDataSetChanged();
				} else {
					editModel = true;
					favor_edit.setText("取消");
					adapter.notifyDataSetChanged();
				}
			}
		});
	
		delete.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Adds a comma and each selected item's num_iid. Picks whose num_iid are 11 and 22
				// give ",11,22", in HashSet iteration order.
				String item_arr = "";
				for(Integer tmp:selecteditem) {
					HashMap<String,Object> map = (HashMap<String, Object>) adapter.getItem(tmp);
					item_arr = item_arr + "," + map.get("num_iid").toString();
				}
				FinalAsyncHttpClient finalAsyncHttpClient = new FinalAsyncHttpClient(
						FavorActivity.this);
				AsyncHttpClient ac = finalAsyncHttpClient
						.getAsyncHttpClient();
				// Gives the request the cookies kept by PersistentCookieStore.
				saveCookie(ac);
				
				RequestParams params = new RequestParams();
				params.put("itemid", item_arr);
				String url = getResources().getString(R.string.web)
						+ "index.php?g=api&m=favor&a=del";
				ac.post(url,params, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String content) {
						super.onSuccess(content);
						try {
							// Any response that parses as JSON ends edit mode the same way the
							// edit button does, then starts a reload through LoadDownNetData. If
							// "msg" is missing, that reset and reload have already happened and
							// only the toast is skipped.
							JSONObject jss = new JSONObject(content);
							editModel = false;
							favor_edit.setText("编辑");
							if(selecteditem.size()!=0) {
								firstAnimation = 0;
								delete.clearAnimation();
								delete.startAnimation(hideAnimation);
								delete.setVisibility(View.GONE);
							}
							selecteditem.clear();
							LoadDownNetData();
							Toast.makeText(FavorActivity.this, jss.getString("msg").toString(), Toast.LENGTH_LONG)
							.show();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
				
			}
		});
	}

	/**
	 * Binds the favourites list, one string map per item, to the grid cells. setData only swaps
	 * the list reference, so callers must call notifyDataSetChanged or setAdapter afterwards.
	 * addData appends and notifies by itself.
	 */
	private class gvAdapter extends BaseAdapter {
		private ArrayList<Map<String, String>> list;
		private Context context;
		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

		public gvAdapter(Context context) {
			this.context = context;
		}

		public void setData(ArrayList<Map<String, String>> list) {
			this.list = list;
		}

		public void addData(ArrayList<Map<String, String>> list) {
			this.list.addAll(list);
			notifyDataSetChanged();
		}

		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return list.get(position);
		}

		/**
		 * Ids are just positions, so they change when the list is reloaded.
		 */
		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			CheckableLayout viewHolder;
			// A new cell view keeps its CheckableLayout as its tag. Recycled views get it back
			// from the tag instead of looking their children up again.
			if (convertView == null) {
				viewHolder = new CheckableLayout();
				convertView = View.inflate(context, R.layout.favor_item, null);
				viewHolder.title = (TextView) convertView
						.findViewById(R.id.title);
				viewHolder.img = (ImageView) convertView.findViewById(R.id.img);
				viewHolder.itembottom = convertView
						.findViewById(R.id.itembottom);
				viewHolder.price = (TextView) convertView
						.findViewById(R.id.price);
				viewHolder.coupon_price = (TextView) convertView
						.findViewById(R.id.coupon_price);
				viewHolder.price_bottom = (LinearLayout) convertView
						.findViewById(R.id.price_bottom);
				viewHolder.news = (ImageView) convertView
						.findViewById(R.id.news);
				viewHolder.quan = (LinearLayout) convertView
						.findViewById(R.id.quan);
				viewHolder.quan_price = (TextView) convertView
						.findViewById(R.id.quan_price);
				viewHolder.quan_title = (TextView) convertView
						.findViewById(R.id.quan_title);
				viewHolder.editmode = (LinearLayout) convertView.findViewById(R.id.editmode);
				viewHolder.edit_ic = (ImageView) convertView.findViewById(R.id.edit_ic);
				
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (CheckableLayout) convertView.getTag();
			}
			
			// The check state is set on every bind because a recycled view still shows the state
			// of whichever item it held before.
			if(editModel) {
				viewHolder.editmode.setVisibility(View.VISIBLE);
				if (selecteditem.contains(position)) {
					viewHolder.setChecked(true);
				} else {
					viewHolder.setChecked(false);
				}
			} else {
				viewHolder.editmode.setVisibility(View.GONE);
			}
			
			
			// item() always puts every key, so these lookups find a value. A value of "1" shows
			// the new badge, and for "isq" shows the coupon box with its amount.
			if (list.get(position).get("times").equals("1"))
				viewHolder.news.setVisibility(View.VISIBLE);
			else
				viewHolder.news.setVisibility(View.GONE);

			if (list.get(position).get("isq").equals("1")){
				viewHolder.quan.setVisibility(View.VISIBLE);
				viewHolder.quan_price.setText(list.get(position).get("quan")
						.toString());
			}
			
			else
				viewHolder.quan.setVisibility(View.GONE);

			viewHolder.title.setText(list.get(position).get("title").toString());
			// The image view's tag holds the URL last requested for it, so a rebind with the same
			// URL does not start the load again.
			if (!list.get(position).get("pic_url").toString()
					.equals(viewHolder.img.getTag())) {
				imageLoader.displayImage(
						list.get(position).get("pic_url").toString(),
						viewHolder.img, displayOptions, animateFirstListener);
				viewHolder.img.setTag(list.get(position).get("pic_url")
						.toString());
			}

			ViewGroup.LayoutParams params = viewHolder.img.getLayoutParams();
			// For example, sw 1080 gives 540, and sw 1081 gives ceil(540.5) = 541.
			int sw_1 = (int) Math.ceil(sw * 0.5);
			params.height = sw_1;
			params.width = sw_1;
			viewHolder.img.setLayoutParams(params);

			LayoutParams title_params = viewHolder.title.getLayoutParams();
			title_params.width = sw_1;
			viewHolder.title.setLayoutParams(title_params);

			String symbol = "¥";
			viewHolder.price.setText(symbol
					+ list.get(position).get("price").toString());
			viewHolder.coupon_price.setText(symbol
					+ list.get(position).get("coupon_price").toString());
			// 原价加删除线
			viewHolder.price.getPaint().setFlags(
					Paint.ANTI_ALIAS_FLAG | Paint.STRIKE_THRU_TEXT_FLAG);

			LayoutParams pricebottom_params = viewHolder.price_bottom
					.getLayoutParams();
			pricebottom_params.width = sw_1;
			viewHolder.price_bottom.setLayoutParams(pricebottom_params);
			

			LayoutParams editmode_params = viewHolder.editmode.getLayoutParams();
			// Sizes the edit overlay to cover the image, title and price row together, using the
			// heights those views currently have.
			editmode_params.height = viewHolder.img.getHeight() + viewHolder.title.getHeight() + viewHolder.price_bottom.getHeight();
			viewHolder.editmode.setLayoutParams(editmode_params);

			return convertView;
		}
	}

	/**
	 * First load: no page number is sent, so the server answers with its default list. Success
	 * hides the spinner, shows the grid and attaches the adapter with the parsed items.
	 */
	private void LoadNetData() {
		FinalAsyncHttpClient finalAsyncHttpClient = new FinalAsyncHttpClient(
				this);
		AsyncHttpClient ac = finalAsyncHttpClient
				.getAsyncHttpClient();
		saveCookie(ac);
		RequestParams params = new RequestParams();
		params.put("g", "api");
		params.put("m", "favor");
		params.put("a", "item");
		String url = getResources().getString(R.string.web) + "index.php";
		ac.get(url, params, new AsyncHttpResponseHandler() {
			@Deprecated
			@Override
			public void onSuccess(String content) {
				super.onSuccess(content);
				loadings.setVisibility(View.GONE);
				goodsGridView.setVisibility(View.VISIBLE);
				circleProgressbar.stopAnimation();
				try {
					JSONObject js = new JSONObject(content);
					JSONArray goodsList = js.getJSONArray("data");
					adapter.setData(item(goodsList));
					goodsGridView.setAdapter(adapter);
				} catch (JSONException e) {
					e.printStackTrace();
					// A response that does not parse is handled the same way as a network failure.
					onFailure(e, content);
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				// An empty list, so a pull-down refresh can load the first page again.
				loadings.setVisibility(View.GONE);
				goodsGridView.setVisibility(View.VISIBLE);
				circleProgressbar.stopAnimation();
				adapter.setData(new ArrayList<Map<String, String>>());
				goodsGridView.setAdapter(adapter);
				Toast.makeText(FavorActivity.this, "网络连接失败", Toast.LENGTH_SHORT).show();
			}
		});

	}

	// 下拉获取数据并添加到页面
	private void LoadDownNetData() {
		// Sends the same request as the first load. Any answer sets page back to 1.
		FinalAsyncHttpClient finalAsyncHttpClient = new FinalAsyncHttpClient(
				this);
		AsyncHttpClient ac = finalAsyncHttpClient
				.getAsyncHttpClient();
		saveCookie(ac);
		
		RequestParams params = new RequestParams();
		params.put("g", "api");
		params.put("m", "favor");
		params.put("a", "item");
		String url = getResources().getString(R.string.web) + "index.php";
		ac.get(url, params, new AsyncHttpResponseHandler() {
			@Deprecated
			@Override
			public void onSuccess(String content) {
				super.onSuccess(content);
				page = 1;
				try {
					JSONObject js = new JSONObject(content);
					JSONArray goodsList = js.getJSONArray("data");
					// The old list is emptied and then replaced by the newly parsed one, and
					// notifyDataSetChanged redraws the grid.
					adapter.list.clear();
					adapter.setData(item(goodsList));
					adapter.notifyDataSetChanged();
					// Positions chosen in edit mode meant the old list.
					selecteditem.clear();
					// The set is empty here, so this hides the delete button.
					LoadDelBtn();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Called even after a parse error, so the pull indicator always goes away.
				goodsGridView.onRefreshComplete();
			}

			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				goodsGridView.onRefreshComplete();
			}
		});

	}

	// 放图片数据
	private ArrayList<Map<String, String>> item(JSONArray goodsList) {
		// Copies ten fixed fields from each JSON object into a string map. A missing field throws,
		// which stops the loop and returns the items parsed so far. For example, if the third
		// object has no "quan", the result holds two items.
		ArrayList<Map<String, String>> urlImageList = new ArrayList<Map<String, String>>();
		try {
			int len = goodsList.length();
			for (int i = 0; i < len; i++) {
				JSONObject oj = goodsList.getJSONObject(i);
				Map<String, String> map = new HashMap<String, String>();
				map.put("coupon_price", oj.getString("coupon_price").toString());
				map.put("id", oj.getString("id").toString());
				map.put("num_iid", oj.getString("num_iid").toString());
				map.put("pic_url", oj.getString("pic_url").toString());
				map.put("price", oj.getString("price").toString());
				map.put("shop_type", oj.getString("shop_type").toString());
				map.put("times", oj.getString("times").toString());
				map.put("title", oj.getString("title").toString());
				map.put("isq", oj.getString("isq").toString());
				map.put("quan", oj.getString("quan").toString());
				urlImageList.add(map);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return urlImageList;
	}

	// 上拉加载下一页数据
	private void LoadlastNetData() {
		// Set to 2 before the request and back to 1 when it is answered.
		if (loadingMore == 1) {
			moredata.setVisibility(View.GONE);
			moreloads.setVisibility(View.VISIBLE);
			loadingMore = 2;
			page++;
			FinalAsyncHttpClient finalAsyncHttpClient = new FinalAsyncHttpClient(
					this);
			AsyncHttpClient ac = finalAsyncHttpClient
					.getAsyncHttpClient();
			saveCookie(ac);
			RequestParams params = new RequestParams();
			params.put("g", "api");
			params.put("m", "favor");
			params.put("a", "item");
			// The page number already incremented above, so the second page is requested as "2".
			params.put("p", String.valueOf(page));
			
			String url = getResources().getString(R.string.web) + "index.php";
			ac.get(url, params, new AsyncHttpResponseHandler() {
				@Deprecated
				@Override
				public void onSuccess(String content) {
					super.onSuccess(content);
					loadingMore = 1;
					try {
						JSONObject js = new JSONObject(content);
						JSONArray goodsList = js.getJSONArray("data");
						// not onto a list that a pull-down answered meanwhile refilled (page 1)
						if (page > 1) adapter.list.addAll(adapter.list.size(), item(goodsList));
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
					if (page > 1) page = page - 1;
					moredata.setVisibility(View.VISIBLE);
					moreloads.setVisibility(View.GONE);
				}
			});
		}
	}

	// 储存cookie
	protected void saveCookie(AsyncHttpClient client) {
		// A new PersistentCookieStore is made for each client, and each one reads the same stored
		// cookies.
		PersistentCookieStore myCookieStore = new PersistentCookieStore(this);
		client.setCookieStore(myCookieStore);
	}
	
	
	// 初始化图片工具类
	private void initLoadimg() {
		// Disk cache folder for downloaded images, inside the app's own cache storage.
		File cacheDir = StorageUtils.getOwnCacheDirectory(this,
				"imageloader/Cache");

		// Caps the memory cache at 2 MB and the disk cache at 50 MB or 100 files, and uses three
		// download threads. LIFO order loads the most recently requested images first. Downloads
		// time out after 5 s connecting and 30 s reading.
		@SuppressWarnings("deprecation")
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				this)
				.memoryCacheExtraOptions(480, 800)
				.threadPoolSize(3)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.memoryCache(
						new UsingFreqLimitedMemoryCache(2 * 1024 * 1024))
				.memoryCacheSize(2 * 1024 * 1024).discCacheSize(50 * 1024 * 1024)
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.discCacheFileCount(100)
				.discCache(new UnlimitedDiskCache(cacheDir))
				.defaultDisplayImageOptions(DisplayImageOptions.createSimple())
				.imageDownloader(new BaseImageDownloader(this, 5000, 30000))
				.writeDebugLogs().build();

		ImageLoader.getInstance().init(config);
		ImageLoaderConfiguration configuration = ImageLoaderConfiguration
				.createDefault(this);
		ImageLoader.getInstance().init(configuration);
		imageLoader = ImageLoader.getInstance();

		// Shows a placeholder while loading, and the fail image for empty or failed URLs. Images
		// are cached in memory and on disk. RGB_565 uses 2 bytes per pixel instead of the 4 that
		// ARGB_8888 needs.
		displayOptions = new DisplayImageOptions.Builder()
				// 加载图片时的图片
				.showImageOnLoading(R.drawable.image_indicator)
				// 没有图片资源时的默认图片
				.showImageForEmptyUri(R.drawable.image_fail)
				// 加载失败时的图片
				.showImageOnFail(R.drawable.image_fail).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}
	
	/**
	 * 小部件 item
	 */
	class CheckableLayout implements Checkable {
		/**
		 * Holds one cell's views together with its checked flag; setChecked switches the edit icon
		 * between the pressed and normal drawables.
		 */
		TextView title, quan_title, price, coupon_price, quan_price;
		ImageView img, news, edit_ic;
		View itembottom;
		LinearLayout price_bottom, quan, editmode;
		private boolean mChecked = false;

		public void setChecked(boolean checked) {
			mChecked = checked;
			// Skips the icon change when there is no edit_ic, and only the flag is updated.
			if(edit_ic!=null) {
				if(mChecked) {
					edit_ic.setImageDrawable(getResources().getDrawable(R.drawable.ic_collect_press));
				} else {
					edit_ic.setImageDrawable(getResources().getDrawable(R.drawable.ic_collect_nor));
				}
			}
		}

		public boolean isChecked() {
			return mChecked;
		}

		public void toggle() {
			setChecked(!mChecked);
		}
	}
	
	/**
	 * 1 while the delete button is showing, so further selections do not start its show animation
	 * again; 0 while it is hidden.
	 */
	int firstAnimation = 0;
	/**
	 * Example: picking one item makes the size 1 with firstAnimation 0, so the button appears with
	 * its animation. Picking a second changes nothing. Clearing both runs the hide animation and
	 * hides the button.
	 */
	private  void LoadDelBtn() {
		if(selecteditem.size()!=0) {
			if(firstAnimation == 0) {
				firstAnimation = 1;
				delete.setVisibility(View.VISIBLE);
				delete.clearAnimation();
				delete.startAnimation(showAnimation);
			}
		} else {
			firstAnimation = 0;
			delete.clearAnimation();
			delete.startAnimation(hideAnimation);
			delete.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 图片异步加载效果类
	 *
	 */
	private static class AnimateFirstDisplayListener extends
			SimpleImageLoadingListener {
		/**
		 * Static, so every listener instance shares it for the whole process. Each URL therefore
		 * fades in only the first time it is shown.
		 */
		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			super.onLoadingComplete(imageUri, view, loadedImage);
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					// The fade lasts 1000 ms and is applied only when a bitmap actually loaded.
					FadeInBitmapDisplayer.animate(imageView, 1000);
					displayedImages.add(imageUri);
				}
			}
		}
	}
	
	/** Called when leaving the activity */
	@Override
	protected void onPause() {
		super.onPause();
		// Reports the page's pause and resume to the analytics agent so it can track sessions.
		MobclickAgent.onPause(this);
	}

	/** Called when returning to the activity */
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
}
