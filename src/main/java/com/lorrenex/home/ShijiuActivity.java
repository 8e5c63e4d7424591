/*
 * Shows a two-column grid of goods fetched as JSON from the site's index.php endpoint (g=api,
 * m=shijiu), with pull-down reload and page-by-page loading when the last row becomes visible.
 * onCreate sets up the shared image loader and display options, and onCreateView builds the grid
 * with a header and footer, sends the first request and wires the refresh, load-more, click and
 * toolbar handlers. Each response passes through item(), which turns the JSON data array into
 * string maps that gvAdapter binds to cells. The page and loadingMore fields are shared by the
 * load-more and pull-down handlers and keep paging in step.
 */
package com.lorrenex.home;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.baichuan.android.trade.AlibcTrade;
import com.alibaba.baichuan.android.trade.callback.AlibcTradeCallback;
import com.alibaba.baichuan.android.trade.model.AlibcShowParams;
import com.alibaba.baichuan.android.trade.model.OpenType;
import com.alibaba.baichuan.android.trade.model.TradeResult;
import com.alibaba.baichuan.android.trade.page.AlibcBasePage;
import com.alibaba.baichuan.android.trade.page.AlibcMyCartsPage;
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

public class ShijiuActivity extends Fragment {

	/**
	 * Application context, not the activity; used for the image loader setup, the adapter's cell
	 * inflation and toasts.
	 */
	private Context context;
	GridViewWithHeaderAndFooter gridView;
	View view,banner;
	PullToRefreshHeadGridView goodsGridView;
	/**
	 * page is the number of the last page requested by load-more; sw and sh are the screen width
	 * and height in pixels, read in onCreateView, with sw setting the cell size.
	 */
	int loadingMore=1,page=1,sw,sh;
	gvAdapter adapter;
	RelativeLayout loadings;
	CircleProgressView circleProgressbar;

    ImageLoader imageLoader;
    DisplayImageOptions displayOptions;
    WindowManager windowManager;
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        context = this.getActivity().getApplicationContext();

        File cacheDir = StorageUtils.getOwnCacheDirectory(context, "imageloader/Cache");
        // Caps decoded images at 480x800 in memory, runs three loader threads at reduced priority,
        // processes tasks last-in-first-out so the most recently requested images load first, and
        // gives downloads a 5 s connect and 30 s read timeout.
        ImageLoaderConfiguration configs = new ImageLoaderConfiguration.Builder(context)
                .memoryCacheExtraOptions(480, 800)
                .threadPoolSize(3)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCache(new UsingFreqLimitedMemoryCache(2 * 1024 * 1024))
                .memoryCacheSize(2 * 1024 * 1024)
                .discCacheSize(50 * 1024 * 1024)
                .discCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .discCacheFileCount(100) //缓存的文件数量
                .discCache(new UnlimitedDiskCache(cacheDir)) //自定义缓存路径
                .defaultDisplayImageOptions(DisplayImageOptions.createSimple())
                .imageDownloader(new BaseImageDownloader(context,5*1000, 30 * 1000))
                .writeDebugLogs()
                .build();
        ImageLoader.getInstance().init(configs);
        ImageLoaderConfiguration config = ImageLoaderConfiguration.createDefault(context);
        ImageLoader.getInstance().init(config);

        imageLoader = ImageLoader.getInstance();
        
        
        // Options passed with each displayImage call in gvAdapter; RGB_565 uses 2 bytes per pixel
        // instead of 4, so a 540x540 bitmap takes 583,200 bytes rather than 1,166,400.
        displayOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.image_indicator)
		.showImageForEmptyUri(R.drawable.image_fail)// 设置任何空URI的照片
		.showImageOnFail(R.drawable.image_fail)//设置请求有错误的图片
		.cacheInMemory(true)//缓存在内存
		.cacheOnDisk(true)//缓存在磁盘
		.considerExifParams(true)//考虑exif参数
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.activity_shijiu, container, false);

	    windowManager = (WindowManager) this.getActivity().getSystemService(Context.WINDOW_SERVICE);
	    // Read on each view creation; gvAdapter sizes every cell's image, title and price bar from
	    // half of this width.
	    sw = windowManager.getDefaultDisplay().getWidth();
	    sh = windowManager.getDefaultDisplay().getHeight();
	    
		loadings = (RelativeLayout)view.findViewById(R.id.loadings);
		LinearLayout top = (LinearLayout)view.findViewById(R.id.toptop);
		circleProgressbar = (CircleProgressView) view.findViewById(R.id.circleProgressbar);
		
		goodsGridView = (PullToRefreshHeadGridView) view.findViewById(R.id.temaiggv);
		// The grid stays hidden behind the loadings spinner until the first request answers, on
		// success or on failure.
		goodsGridView.setVisibility(View.GONE);
		gridView = goodsGridView.getRefreshableView();
		gridView.setNumColumns(2);
		
		adapter = new gvAdapter(context);

		ImageButton sort = (ImageButton) view.findViewById(R.id.sort);

		
		// The footer holds moredata, the idle text, and moreloads, the progress row; the load-more
		// handler swaps between them.
		final View footerviews = getLayoutInflater(null).inflate(R.layout.lay1,
				null,false);
		final TextView moredata = (TextView)footerviews.findViewById(R.id.moredata);
		final LinearLayout moreloads = (LinearLayout)footerviews.findViewById(R.id.moreloads);
		
		final View headviews = getLayoutInflater(null).inflate(R.layout.top_null,
				null,false);
		gridView.addHeaderView(headviews);
		gridView.addFooterView(footerviews);
		
		// The footer stays hidden until the first page has loaded (or failed to, so that the
		// pull-down that loads it again gets its footer too).
		footerviews.setVisibility(View.GONE);

		sort.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ShijiuActivity.this.getActivity(),
						QuanSouSuoActivity.class);
				startActivity(intent);

			}
		});
		
		//手机版淘宝
		ImageButton carts = (ImageButton)view.findViewById(R.id.carts);
		carts.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
					Map<String, String> exParams=new HashMap<String, String>();
					exParams.put("isv_code", "111");
					AlibcBasePage myCartsPage=new AlibcMyCartsPage();
					AlibcShowParams showParams=new AlibcShowParams(OpenType.H5,true);
					// Opens the shopping-cart page in H5 mode through the trade SDK with an extra
					// isv_code parameter; both result callbacks are empty, so neither outcome
					// changes this screen.
					AlibcTrade.show(ShijiuActivity.this.getActivity(), myCartsPage, showParams, null, exParams, new AlibcTradeCallback() {
						
						@Override
						public void onTradeSuccess(TradeResult tradeResult) {

						}
						
						@Override
						public void onFailure(int code, String msg) {

						}
					});
			}
		});
		
		
		
		  AsyncHttpClient client = new AsyncHttpClient();
		  RequestParams params = new RequestParams(); 
		  params.put("g", "api");
		  params.put("m", "shijiu");
		  String url = getResources().getString(R.string.web)+"index.php";
		  // The first load sends no p parameter; both handlers hide the spinner and show the grid
		  // before touching the data.
		  client.get(url, params,new AsyncHttpResponseHandler() {
		  
		  @SuppressWarnings("deprecation")
		  public void onSuccess(String content) {
		  
		  super.onSuccess(content);
		  loadings.setVisibility(View.GONE);
		  goodsGridView.setVisibility(View.VISIBLE);
		  circleProgressbar.stopAnimation();
		  try {
				JSONObject jsonObj = new JSONObject(content);
				JSONArray js = jsonObj.getJSONArray("data");
				
				adapter.setData(item(js));
				// The adapter is attached only after setData, because getCount reads list without
				// a null check.
				goodsGridView.setAdapter(adapter);
				footerviews.setVisibility(View.VISIBLE);

			} catch (JSONException e) {
				e.printStackTrace();
				// A body that is not JSON or has no data array is treated like a network failure:
				// an empty grid and a toast.
				onFailure(e, content);
			}

		  }

		  @Override
		  public void onFailure(Throwable error, String content) {
			  super.onFailure(error, content);
			  loadings.setVisibility(View.GONE);
			  goodsGridView.setVisibility(View.VISIBLE);
			  circleProgressbar.stopAnimation();
			  // An empty list keeps getCount at zero and leaves the grid in place for a later
			  // pull-down to fill.
			  adapter.setData(new ArrayList<Map<String, String>>());
			  goodsGridView.setAdapter(adapter);
			  footerviews.setVisibility(View.VISIBLE);
			  Toast.makeText(context, "网络连接失败", Toast.LENGTH_SHORT).show();
		  } });
		  
		goodsGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {

			@Override
			public void onPullUpToRefresh(PullToRefreshBase refreshView) {
			}

			@Override
			public void onPullDownToRefresh(PullToRefreshBase refreshView) {

				AsyncHttpClient client = new AsyncHttpClient();
				RequestParams params = new RequestParams();
				params.put("g", "api");
				params.put("m", "shijiu");
				String url = getResources().getString(R.string.web)
						+ "index.php";
				client.get(url, params, new AsyncHttpResponseHandler() {

					@SuppressWarnings("deprecation")
					public void onSuccess(String content) {
						super.onSuccess(content);
						// Resetting page to 1 makes the next load-more ask for p=2.
						page = 1;
						try {
							JSONObject jsonObj = new JSONObject(content);
							JSONArray js = jsonObj.getJSONArray("data");
							// Old rows are cleared only after the data array has been found, so a
							// malformed response leaves the current grid as it was.
							adapter.list.clear();
							adapter.setData(item(js));
							adapter.notifyDataSetChanged();// 刷新
							
						} catch (JSONException e) {

							e.printStackTrace();
						}
						// Called after both parse outcomes and in onFailure, so the pull header
						// closes whatever the answer.
						goodsGridView.onRefreshComplete();
					}

					@Override
					public void onFailure(Throwable error, String content) {
						super.onFailure(error, content);
						goodsGridView.onRefreshComplete();
					}
				});

			}
		});

		goodsGridView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {
				
				// loadingMore works as a busy flag: 1 means no load-more request is pending, 2 means one is.
				// It is set back to 1 only when a page answer or its failure arrives, so repeated
				// last-item events cannot send overlapping requests or skip page numbers.
				if(loadingMore == 1){
					moredata.setVisibility(View.GONE);
					moreloads.setVisibility(View.VISIBLE);
					loadingMore = 2;
					// page is advanced before the request so that p names the next page, e.g.
					// after the first load page goes from 1 to 2 and the request asks for p=2.
					page += 1;

					AsyncHttpClient client = new AsyncHttpClient();
					RequestParams params = new RequestParams();
					params.put("g", "api");
					params.put("p", String.valueOf(page));
					params.put("m", "shijiu");
					String url = getResources().getString(R.string.web)
							+ "index.php";
					client.get(url, params, new AsyncHttpResponseHandler() {

						@SuppressWarnings("deprecation")
						public void onSuccess(String content) {
							super.onSuccess(content);
							// Clearing the busy flag before parsing means a parse error still
							// leaves load-more usable.
							loadingMore = 1;

							try {
								JSONObject jsonObj = new JSONObject(content);
								JSONArray items = jsonObj.getJSONArray("data");

								// Inserting at size() appends, so loaded pages stay in request
								// order after the rows already shown. A pull-down answered
								// meanwhile set page back to 1: its list gets none of these rows.
								if (page > 1) adapter.list.addAll(adapter.list.size(), item(items));
								adapter.notifyDataSetChanged();// 刷新
								// The footer text and spinner are swapped back after a successful
								// parse, and by onFailure if parsing throws.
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
							// The same page is asked for again on the next scroll to the bottom.
							loadingMore = 1;
							// The guard keeps page at 1 if a pull-down reset it while this request
							// was pending; otherwise, e.g., a failed request for p=3 puts page
							// back to 2.
							if (page > 1) page -= 1;
							moredata.setVisibility(View.VISIBLE);
							moreloads.setVisibility(View.GONE);
						}
					});
				}
				
			}
		});

		goodsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				Intent intent = new Intent(ShijiuActivity.this.getActivity(),
						ItemViewActivity.class);
				// The row map's id is passed to the detail screen as a string extra named id.
				intent.putExtra("id", ((HashMap) adapter.getItem(position)).get("id").toString());
                
                startActivity(intent);
                
			}
		});
		
		return view;
	}

	// 获取数据
	private ArrayList<Map<String, String>> item(JSONArray goodsList) {

		// Builds one map per JSON object, copying ten fields as strings. The try wraps the whole
		// loop, so the first object that lacks a key ends parsing and only the rows built before
		// it are returned: if the third of five objects has no quan, two rows come back. An empty
		// array gives an empty list.
		ArrayList<Map<String, String>> urlImageList = new ArrayList<Map<String, String>>();
		try {
			int length = goodsList.length();
			for (int i = 0; i < length; i++) {
				JSONObject oj = goodsList.getJSONObject(i);

				
				Map<String, String> map = new HashMap<String, String>();
				
				map.put("coupon_price",oj.getString("coupon_price")
								.toString());
				map.put("id", oj.getString("id").toString());
				map.put("num_iid", oj.getString("num_iid").toString());
				map.put("pic_url", oj.getString("pic_url").toString());
				map.put("price", oj.getString("price").toString());
				map.put("shop_type", oj.getString("shop_type").toString());
				map.put("times", oj.getString("times").toString());
				map.put("title", oj.getString("title").toString());
				map.put("isq",oj.getString("isq").toString());
				map.put("quan",oj.getString("quan").toString());

				urlImageList.add(map);
			}
		} catch (JSONException e) {
			e.printStackTrace();

		}
		return urlImageList;
	}
	

	/**
	 * Binds the current list of row maps to grid cells and reuses cell views through ViewHolder
	 * tags. The fragment's handlers also read and edit list directly and call notifyDataSetChanged
	 * themselves.
	 */
	private class gvAdapter extends BaseAdapter {

		private Context context;
		private ArrayList<Map<String, String>> list;
		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

		public class ViewHolder {
			private TextView title,price,coupon_price;
			private LinearLayout quan,price_bottom;
			private TextView quan_price,quan_title;
			private ImageView img,news;
			private View itembottom;
		}

		public gvAdapter(Context context) {
			this.context = context;
		}

		/**
		 * Swaps the list reference without notifying; callers either attach the adapter afterwards
		 * or notify on their own.
		 */
		public void setData(ArrayList<Map<String, String>> list) {
			this.list = list;
		}

		public void addData(ArrayList<Map<String, String>> list) {
			this.list.addAll(list);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return this.list.size();
		}

		@Override
		public Object getItem(int position) {
			return this.list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are positions, so a row's id changes when rows before it are added or removed.
			return position;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			// A new cell is inflated and its child views are looked up once and stored as the tag;
			// recycled cells get them back from the tag.
			if (convertView == null) {
					viewHolder = new ViewHolder();
					convertView = View.inflate(context, R.layout.home_item, null);
					viewHolder.title = (TextView) convertView.findViewById(R.id.title);
					viewHolder.img = (ImageView) convertView.findViewById(R.id.img);
					viewHolder.itembottom = convertView.findViewById(R.id.itembottom);
					viewHolder.price = (TextView)convertView.findViewById(R.id.price);
					viewHolder.coupon_price = (TextView)convertView.findViewById(R.id.coupon_price);
					viewHolder.price_bottom = (LinearLayout)convertView.findViewById(R.id.price_bottom);
					viewHolder.news = (ImageView)convertView.findViewById(R.id.news);
					viewHolder.quan = (LinearLayout)convertView.findViewById(R.id.quan);
					viewHolder.quan_price = (TextView)convertView.findViewById(R.id.quan_price);
					viewHolder.quan_title = (TextView)convertView.findViewById(R.id.quan_title);
					convertView.setTag(viewHolder);

			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			// Visibility is set in both branches so a recycled cell does not keep the badge or
			// coupon box of the row it showed before; only the exact string 1 shows them.
			if(list.get(position).get("times").equals("1")){
				viewHolder.news.setVisibility(View.VISIBLE);
			}else{
				viewHolder.news.setVisibility(View.GONE);
			}
			if(list.get(position).get("isq").equals("1")){
				viewHolder.quan.setVisibility(View.VISIBLE);
				// The coupon amount is written only when the box is shown.
				viewHolder.quan_price.setText(list.get(position).get("quan").toString());
			}else{
				viewHolder.quan.setVisibility(View.GONE);
			}
			viewHolder.title.setText(list.get(position).get("title").toString());
			imageLoader.displayImage(list.get(position).get("pic_url").toString(), viewHolder.img,displayOptions, animateFirstListener);
			
			
			ViewGroup.LayoutParams params = viewHolder.img.getLayoutParams(); 
			// Half the screen width, rounded up: 1080 gives 540 and 721 gives 361. The image is
			// made square at that size, and the title and price bar take the same width.
			int imgWidth = (int) Math.ceil(sw*0.5);
			params.width = imgWidth;
			params.height = imgWidth;
			viewHolder.img.setLayoutParams(params);

			ViewGroup.LayoutParams params_t = viewHolder.title.getLayoutParams(); 
			params_t.width = imgWidth;
			viewHolder.title.setLayoutParams(params_t);
			
				// Both prices get a yen sign; the original price is struck through by replacing
				// its paint flags with strike-through plus anti-aliasing.
				viewHolder.price.setText("\u00a5"+list.get(position).get("price").toString());
				viewHolder.coupon_price.setText("\u00a5"+list.get(position).get("coupon_price").toString());

				viewHolder.price.getPaint().setFlags (Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG); 
					
				ViewGroup.LayoutParams pricebottom_t = viewHolder.price_bottom.getLayoutParams(); 
				pricebottom_t.width = imgWidth;
				viewHolder.price_bottom.setLayoutParams(pricebottom_t);
				
			return convertView;

		}

		

	}
	

	/**
	 * Fades an image in over 1000 ms the first time its URI finishes loading with a bitmap. The
	 * static synchronized list records every faded URI for all instances, so later loads of the
	 * same URI, including in recycled cells, show without animation.
	 */
	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			super.onLoadingComplete(imageUri, view, loadedImage);
			// A null bitmap is skipped and does not mark the URI as shown.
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


}
