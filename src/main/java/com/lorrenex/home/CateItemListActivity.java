/*
 * Shows a two-column grid of goods for one category, fetched as JSON pages from the server's
 * index.php endpoint. onCreate reads the category id and title from the launching intent, builds
 * the grid with a header and a footer, and starts the first request, while a full-screen spinner
 * stays up until that request is answered. Pulling down reloads the first page and replaces the
 * rows, reaching the last item appends the next page, and tapping a cell opens ItemViewActivity
 * with that row's id. item() flattens each JSON item into a map of strings, and the inner adapter
 * reads these maps to fill each cell, with pictures loaded through the shared image loader.
 */
package com.lorrenex.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.GridViewWithHeaderAndFooter;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshHeadGridView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.lorrenex.R;
import com.lorrenex.plug.CircleProgressView;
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
import com.umeng.socialize.utils.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CateItemListActivity extends Activity {
	GridViewWithHeaderAndFooter gridView;
	PullToRefreshHeadGridView goodsGridView;
	/**
	 * Category id from the intent, sent as the cid parameter of every request.
	 */
	String cid;
	CircleProgressView circleProgressbar;
	RelativeLayout loadings;
	WindowManager windowManager;
	gvAdapter adapter;
	TextView moredata;
	LinearLayout moreloads;
	/**
	 * Screen width and height in pixels, read once in onCreate; getView sizes every cell from sw.
	 */
	int sw;
	int sh;
	/**
	 * Only LoadlastNetData checks this flag, so at most one next-page request runs at a time; only
	 * that request's answer (success or failure) sets it back to 1.
	 */
	int loadingMore = 1;//加载中标志 1=空闲 2=加载中
	/**
	 * Number of the last page shown: 1 after the first load or a pull-down, raised before each
	 * next-page request and lowered again when that request fails.
	 */
	int page = 1;//当前页码
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_cate_item_list);
		// Fills imageLoader and displayOptions, which getView reads for every cell.
		initLoadimg();
		new AnimateFirstDisplayListener();
		windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		sw = windowManager.getDefaultDisplay().getWidth();
		sh = windowManager.getDefaultDisplay().getHeight();
		Intent intent = getIntent();
		String titles = intent.getStringExtra("title");
		Log.d("tag", "是他+--------------------==" + titles);
		// Read before LoadNetData runs below, because every request sends it.
		cid = intent.getStringExtra("cid");

		TextView title = (TextView) findViewById(R.id.title);
		title.setText(titles);
		ImageButton back = (ImageButton) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}

		});

		loadings = (RelativeLayout) findViewById(R.id.loadings);
		circleProgressbar = (CircleProgressView) findViewById(R.id.circleProgressbar);

		goodsGridView = (PullToRefreshHeadGridView) findViewById(R.id.temaiggv);
		// Kept hidden behind the loadings overlay and its spinner until the first request is
		// answered.
		goodsGridView.setVisibility(View.GONE);
		gridView = goodsGridView.getRefreshableView();
		gridView.setNumColumns(2);
		adapter = new gvAdapter(CateItemListActivity.this);
		// 添加Footer
		View footerviews = View.inflate(CateItemListActivity.this, R.layout.lay1, null);
		moredata = (TextView) footerviews.findViewById(R.id.moredata);
		moreloads = (LinearLayout) footerviews.findViewById(R.id.moreloads);
		View headviews = View.inflate(CateItemListActivity.this, R.layout.top_null, null);
		// Header and footer are attached here, before any adapter exists; the adapter is only set
		// when LoadNetData's request is answered.
		gridView.addHeaderView(headviews);
		gridView.addFooterView(footerviews);
		// The answer to this request, success or failure, is what hides the overlay and attaches
		// the adapter.
		LoadNetData();
		//设置监听器
		goodsGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridViewWithHeaderAndFooter>()
		{
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<GridViewWithHeaderAndFooter> refreshView)
			{
				// Reloads page 1 and replaces all rows.
				LoadDownNetData();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<GridViewWithHeaderAndFooter> refreshView)
			{

			}

		});
		goodsGridView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener()
		{
			@Override
			public void onLastItemVisible()
			{
				// Fires each time the last cell comes into view; LoadlastNetData ignores it while
				// a next-page request is still pending.
				LoadlastNetData();
			}
		});
		goodsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Intent intent = new Intent(CateItemListActivity.this, ItemViewActivity.class);
				// Passes the id string that item() stored for this row as the id extra.
				intent.putExtra("id", ((HashMap) adapter.getItem(position)).get("id").toString());
				startActivity(intent);
			}

		});
	}

   /**
    * Requests the first page (no p parameter) for cid from the index.php endpoint under the web
    * string resource, then swaps the loading overlay for the grid and attaches the adapter.
    */
   private void LoadNetData(){
	   AsyncHttpClient client = new AsyncHttpClient();
	   RequestParams params = new RequestParams();
	   params.put("g", "api");
	   params.put("m", "index");
	   params.put("a", "cate");
	   params.put("cid", cid);
	   String url = getResources().getString(R.string.web) + "index.php";
	   client.get(url, params, new AsyncHttpResponseHandler() {
		@Override
		@Deprecated
		public void onSuccess(String content) {
			super.onSuccess(content);
			JSONArray js;
			loadings.setVisibility(View.GONE);
			goodsGridView.setVisibility(View.VISIBLE);
			circleProgressbar.stopAnimation();
			try {
				// A body without a data array throws here and is passed to onFailure, so the
				// overlay is still closed and an empty grid is shown.
				js = new JSONObject(content).getJSONArray("data");
			    adapter.setData(item(js));
				// setData runs before setAdapter in both branches, so the adapter already holds a
				// list when the grid first asks for its count.
				goodsGridView.setAdapter(adapter);
			} catch (JSONException e) {
				e.printStackTrace();
				onFailure(e, content);
			}
		}

		@Override
		public void onFailure(Throwable error, String content) {
			super.onFailure(error, content);
			// The grid gets an empty list, so a pull-down can load page 1 again.
			loadings.setVisibility(View.GONE);
			goodsGridView.setVisibility(View.VISIBLE);
			circleProgressbar.stopAnimation();
			adapter.setData(new ArrayList<Map<String, String>>());
			goodsGridView.setAdapter(adapter);
			Toast.makeText(CateItemListActivity.this, "网络连接失败", Toast.LENGTH_SHORT).show();
		}
		   
	   });
   }
    
   
   /**
    * Sends the same page-1 request as LoadNetData; on success it refills the adapter's rows in
    * place, and in every outcome it closes the pull-to-refresh header.
    */
   private void LoadDownNetData(){
	   AsyncHttpClient client = new AsyncHttpClient();
	   RequestParams params = new RequestParams();
	   params.put("g", "api");
	   params.put("m", "index");
	   params.put("a", "cate");
	   params.put("cid", cid);
	   String url = getResources().getString(R.string.web) + "index.php";
	   client.get(url, params, new AsyncHttpResponseHandler() {
		@Override
		@Deprecated
		public void onSuccess(String content) {
			super.onSuccess(content);
			JSONArray js;
			// Reset even when the body cannot be parsed, so the next scroll to the end asks for
			// page 2.
			page = 1;
			try {
				js = new JSONObject(content).getJSONArray("data");
				// The rows are cleared only after the data array has been read, so a body without
				// data leaves the current rows on screen.
				adapter.list.clear();
				adapter.setData(item(js));
				adapter.notifyDataSetChanged();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Reached in both the parsed and the unparsable case.
			goodsGridView.onRefreshComplete();
		}

		@Override
		public void onFailure(Throwable error, String content) {
			super.onFailure(error, content);
			goodsGridView.onRefreshComplete();
		}
		   
	   });
   }
   /**
    * Turns the data array into one map per item holding ten string fields. If an element or a
    * field is missing, getString throws and the loop stops: the items before it are returned, and
    * that item and all after it are dropped. For example, with five items where the third lacks
    * isq, two maps are returned.
    */
   private ArrayList<Map<String, String>> item(JSONArray goodsList){
	   ArrayList<Map<String, String>> urlImageList = new ArrayList<Map<String, String>>();
	   try {
		  int length = goodsList.length();
		  for(int i=0;i<length;i++){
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
   
   private void LoadlastNetData(){
	   if (loadingMore == 1) {
			// The footer shows a spinner instead of the "more" text while the request runs; both
			// are swapped back when the request is answered.
			moredata.setVisibility(View.GONE);
			moreloads.setVisibility(View.VISIBLE);
			loadingMore = 2;
			// Example: after the first load page is 1, so this sends p=2; if that fails, page goes
			// back to 1 and the next attempt sends p=2 again.
			page++;
			   AsyncHttpClient client = new AsyncHttpClient();
			   RequestParams params = new RequestParams();
			   params.put("g", "api");
			   params.put("m", "index");
			   params.put("a", "cate");
			   params.put("cid", cid);
			   params.put("p", String.valueOf(page));
			   String url = getResources().getString(R.string.web) + "index.php";
			   client.get(url, params, new AsyncHttpResponseHandler() {
				@Override
				@Deprecated
				public void onSuccess(String content) {
					super.onSuccess(content);
					// Freed before parsing; on a parse error onFailure frees it again and steps
					// page back.
					loadingMore = 1;
					JSONArray js;
					try {
						js = new JSONObject(content).getJSONArray("data");
						// New rows go after the existing ones, so earlier positions and scroll
						// offset stay the same. A pull-down answered meanwhile set page back to 1
						// and refilled the list: this page's rows are not added to it.
						if (page > 1) adapter.list.addAll(adapter.list.size(), item(js));
						// Runs even when no rows were added, so the grid redraws from whatever the
						// list holds now.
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
					loadingMore = 1;
					// The same page is asked for again next time (unless a pull-down reset it).
					if (page > 1) page--;
					moredata.setVisibility(View.VISIBLE);
					moreloads.setVisibility(View.GONE);
				}
				   
			   });
	   }
   }
     
   /**
    * Adapter over the item maps built by item(). Its list is null until setData is first called,
    * which is why the grid receives this adapter only after setData.
    */
   private class gvAdapter extends BaseAdapter {
   	private Context context;
   	private ArrayList<Map<String,String>> list;
   	/**
   	 * One listener shared by every cell, so the fade-in check in AnimateFirstDisplayListener
   	 * covers all rows.
   	 */
   	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
   	public void setData(ArrayList<Map<String,String>> list){
   		this.list = list;
   	}
   	
   	public void addData(ArrayList<Map<String,String>> list){
   		this.list.addAll(list);
   		notifyDataSetChanged();
   	}

   	/**
   	 * Holds a cell's child views, looked up once when the cell is inflated and kept in the view's
   	 * tag for reuse.
   	 */
   	public class ViewHolder
   	{
   		private TextView title;
   		private ImageView img;
   		private View itembottom;
   		private TextView price;
   		private TextView coupon_price;
   		private LinearLayout price_bottom;
   		private ImageView news;
   		private LinearLayout quan;
   		private TextView quan_price;
   		private TextView quan_title;
   	}

   	public gvAdapter(Context context) {
   		this.context = context;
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
   		// The row position serves as the id, so ids change when rows are replaced.
   		return position;
   	}

   	@Override
   	public View getView(int position, View convertView, ViewGroup parent) {
   		final ViewHolder viewHolder;
   		// Cells scrolled out of view come back as convertView; only new cells are inflated and
   		// searched for their children.
   		if (convertView == null) {
   			viewHolder = new ViewHolder();
   			convertView = View.inflate(context, R.layout.home_item, null);
   			viewHolder.title = (TextView) convertView
   					.findViewById(R.id.title);
   			viewHolder.img = (ImageView) convertView.findViewById(R.id.img);
   			viewHolder.itembottom = convertView
   					.findViewById(R.id.itembottom);
   			viewHolder.price = (TextView) convertView.findViewById(R.id.price);
   			viewHolder.coupon_price = (TextView) convertView
   					.findViewById(R.id.coupon_price);
   			viewHolder.price_bottom = (LinearLayout) convertView
   					.findViewById(R.id.price_bottom);
   			viewHolder.news = (ImageView) convertView.findViewById(R.id.news);
   			viewHolder.quan = (LinearLayout) convertView
   					.findViewById(R.id.quan);
   			viewHolder.quan_price = (TextView) convertView
   					.findViewById(R.id.quan_price);
   			viewHolder.quan_title = (TextView) convertView
   					.findViewById(R.id.quan_title);
   			convertView.setTag(viewHolder);
   		} else {
   			viewHolder = (ViewHolder) convertView.getTag();
   		}
   		// Both branches set the visibility on every bind, because a reused cell keeps the state of
   		// the row it showed before.
   		if (list.get(position).get("times").equals("1")) {
   			viewHolder.news.setVisibility(View.VISIBLE);
   		} else {
   			viewHolder.news.setVisibility(View.GONE);
   		}
   		// An isq of "1" shows the coupon box with the quan amount; any other value hides it.
   		if (list.get(position).get("isq").equals("1")) {
   			viewHolder.quan.setVisibility(View.VISIBLE);
   			viewHolder.quan_price.setText(list.get(position).get("quan")
   					.toString());
   		} else {
   			viewHolder.quan.setVisibility(View.GONE);
   		}
   		viewHolder.title.setText(list.get(position).get("title").toString());
        // Per displayOptions, the loading drawable shows first, and the fail drawable shows for an
        // empty URL or an error.
        imageLoader.displayImage(list.get(position).get("pic_url").toString(), viewHolder.img, displayOptions, animateFirstListener);

   		ViewGroup.LayoutParams params = viewHolder.img.getLayoutParams();
   		// Each image is a square half the screen width, rounded up: on a 1080-pixel screen it is
   		// 540 by 540, and on 1081 it is 541 (the ceiling of 540.5). The title and the price bar
   		// get the same width so they line up under it.
   		int imgWidth = (int) Math.ceil(sw * 0.5);
   		params.width = imgWidth;
   		params.height = imgWidth;
   		viewHolder.img.setLayoutParams(params);

   		ViewGroup.LayoutParams title_params = viewHolder.title.getLayoutParams();
   		title_params.width = imgWidth;
   		viewHolder.title.setLayoutParams(title_params);
   		viewHolder.price.setText("¥"
   				+ list.get(position).get("price").toString());
   		viewHolder.coupon_price.setText("¥"
   				+ list.get(position).get("coupon_price").toString());
   		// Strikes through the original price; setFlags replaces all paint flags, so anti-aliasing
   		// is set again here with it.
   		viewHolder.price.getPaint().setFlags(
   				Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
   		ViewGroup.LayoutParams pricebottom_params = viewHolder.price_bottom
   				.getLayoutParams();
   		pricebottom_params.width = imgWidth;
   		viewHolder.price_bottom.setLayoutParams(pricebottom_params);
   		return convertView;
   	}

   }
   
   /**
    * Filled by initLoadimg in onCreate and read by getView.
    */
   ImageLoader imageLoader;
   DisplayImageOptions displayOptions;
   /**
    * The first configuration uses the app's own cache directory, three loader threads, a LIFO
    * queue and 5 s connect / 30 s read timeouts. The display options keep images in memory and on
    * disk and follow EXIF rotation.
    */
   private void initLoadimg() {
		File cacheDir = StorageUtils.getOwnCacheDirectory(CateItemListActivity.this, "imageloader/Cache");
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(CateItemListActivity.this)
				.memoryCacheExtraOptions(480, 800) // 内存缓存文件的最大长宽  
				.threadPoolSize(3)           // 线程池内加载的数量  
				.threadPriority(Thread.NORM_PRIORITY - 2) // default
				.denyCacheImageMultipleSizesInMemory()  
				.memoryCache(new UsingFreqLimitedMemoryCache(2 * 1024 * 1024))
				.memoryCacheSize(2 * 1024 * 1024)  
				.discCacheSize(50 * 1024 * 1024)  
				.discCacheFileNameGenerator(new Md5FileNameGenerator())  
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.discCacheFileCount(100) //缓存的文件数量   
				.discCache(new UnlimitedDiskCache(cacheDir))//自定义缓存路径  
				.defaultDisplayImageOptions(DisplayImageOptions.createSimple())  
				.imageDownloader(new BaseImageDownloader(CateItemListActivity.this, 5 * 1000, 30 * 1000)) // connectTimeout (5 s), readTimeout (30 s)超时时间  
				.writeDebugLogs()
				.build();//开始构建
		
		ImageLoader.getInstance().init(config);
		ImageLoaderConfiguration configuration = ImageLoaderConfiguration.createDefault(CateItemListActivity.this);
		ImageLoader.getInstance().init(configuration);
		imageLoader = ImageLoader.getInstance();
		// RGB_565 takes 2 bytes per pixel instead of 4 for ARGB_8888, halving the memory of each
		// decoded bitmap.
		displayOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.image_indicator)
				.showImageForEmptyUri(R.drawable.image_fail)
				.showImageOnFail(R.drawable.image_fail).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}
   /**
    * Fades a picture in over 1000 ms the first time its URL is shown, and shows it at once on
    * later loads.
    */
   private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		/**
		 * Static and synchronized, so it is shared by every listener instance and guarded when the
		 * loader's callbacks touch it; entries are only ever added here.
		 */
		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			super.onLoadingComplete(imageUri, view, loadedImage);
			// A null bitmap gets no animation and its URL is not recorded, so a later successful
			// load still fades in.
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 1000);
					displayedImages.add(imageUri);
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Reports the pause to the analytics agent, paired with the resume report below.
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

}
