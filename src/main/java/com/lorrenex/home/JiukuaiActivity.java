/*
 * Shows a two-column product grid with pull-down refresh, load-more paging at the bottom, a search
 * button and a cart button. onCreateView sends the first request; its success or failure handler
 * fills the gvAdapter list through item(), attaches the adapter and reveals the grid and footer. A
 * pull-down replaces the list and resets page to 1, and reaching the last item appends the next
 * page; page and loadingMore are shared between these handlers. Tapping a tile opens the item view
 * with that row's id, and tile images come from the ImageLoader set up in onCreate.
 */
package com.lorrenex.home;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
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

public class JiukuaiActivity extends Fragment{
	// 1 = ready to load the next page, 2 = a page request is running
	int loadingMore=1;
	/**
	 * Number of the last page requested. It starts at 1 for the first load, which sends no p, goes
	 * up before each load-more request and comes back down if that request fails.
	 */
	int page=1;
	CircleProgressView circleProgressbar;
	View view;
    DisplayImageOptions displayOptions;
    ImageLoader imageLoader;  
    WindowManager windowManager;
	private Context context;
	RelativeLayout loadings;
	GridViewWithHeaderAndFooter gridView;
    PullToRefreshHeadGridView goodsGridView;
    View banner;
    /**
     * Created in onCreateView and shared by the first load, pull-down and load-more handlers,
     * which all write into its list.
     */
    gvAdapter adapter;
    /**
     * Set in onCreateView; getView uses only the width.
     */
    int screenWidth;
    int screenHeight;
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stores the application context, which outlives the fragment, for the adapter,
		// preferences lookups and toasts.
		context = getActivity().getApplicationContext();
		File cacheDir = StorageUtils.getOwnCacheDirectory(context, "imageloader/Cache");
		// Image cache settings: memory cache capped at 2 MB, disk cache under imageloader/Cache in
		// the app's own cache directory, three loader threads at lowered priority, and the newest
		// queued request served first.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)  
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
		        .discCache(new UnlimitedDiskCache(cacheDir))//自定义缓存路径   
		        .defaultDisplayImageOptions(DisplayImageOptions.createSimple())    
		        .imageDownloader(new BaseImageDownloader(context, 5 * 1000, 30 * 1000)) // connectTimeout (5 s), readTimeout (30 s)超时时间   
		        .writeDebugLogs()
		        .build();//开始构建   
		ImageLoader.getInstance().init(config);
		ImageLoaderConfiguration configuration   = ImageLoaderConfiguration .createDefault(context);
		ImageLoader.getInstance().init(configuration);
		imageLoader = ImageLoader.getInstance(); 
		// Shared display options for every tile: a placeholder while loading, a fallback image for
		// empty or failed URIs, memory and disk caching, and RGB_565 decoding, which uses two
		// bytes per pixel instead of four.
		displayOptions = new DisplayImageOptions.Builder()   
	    .showImageOnLoading(R.drawable.image_indicator)   
	    .showImageForEmptyUri(R.drawable.image_fail)   
	    .showImageOnFail(R.drawable.image_fail)   
	    .cacheInMemory(true)   
	    .cacheOnDisk(true)   
	    .considerExifParams(true)   
	    .bitmapConfig(Bitmap.Config.RGB_565)  
	    .build();   
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		view = inflater.inflate(R.layout.activity_jiukuai, container,false);
		// The width read here sizes every grid tile.
		windowManager=(WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE);
	    screenWidth=windowManager.getDefaultDisplay().getWidth();
	    screenHeight=windowManager.getDefaultDisplay().getHeight();
		
		// Loading overlay shown until the first request ends; both of that request's handlers hide
		// it and stop circleProgressbar.
		loadings=(RelativeLayout)view.findViewById(R.id.loadings);
		
        LinearLayout layout=(LinearLayout) view.findViewById(R.id.toptop); 
	    circleProgressbar = (CircleProgressView) view.findViewById(R.id.circleProgressbar); 
		
		 goodsGridView = (PullToRefreshHeadGridView) view.findViewById(R.id.temaiggv); 
		 
		        // Kept hidden until the first request succeeds or fails.
		        goodsGridView.setVisibility(View.GONE);
		        // The pull-to-refresh wrapper holds the real grid; column count, header and footer
		        // are set on that inner view.
		        gridView = goodsGridView.getRefreshableView();
		 	  gridView.setNumColumns(2);
		 	 // The adapter's list stays null until setData, and getCount reads it, so the adapter
		 	 // is only attached to the grid after the first response fills it (or, if it fails,
		 	 // empties it).
		 	 adapter=new gvAdapter(context);
		 	
	 	
		
		ImageButton sort=(ImageButton) view.findViewById(R.id.sort);
		
		
		// Footer holding the "more" text and the paging indicator. It is shown only after the
		// first page loads or fails to.
		final View footerviews =getLayoutInflater(null).inflate(R.layout.lay1, null, false);
		final TextView moredata = (TextView) footerviews.findViewById(R.id.moredata);
		final LinearLayout moreloads = (LinearLayout) footerviews.findViewById(R.id.moreloads);   
		View headviews =getLayoutInflater(null).inflate(R.layout.top_null, null, false);
		// Header and footer are added here, before the adapter, which is only set once data
		// arrives.
		gridView.addHeaderView(headviews);
        gridView.addFooterView(footerviews);
        footerviews.setVisibility(View.GONE);
        
		sort.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The sort button opens the search screen.
				Intent intent=new Intent(getActivity(),QuanSouSuoActivity.class);
        		startActivity(intent);
			}
		});
		
		ImageButton carts=(ImageButton) view.findViewById(R.id.carts);
		
		carts.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A non-empty stored userid counts as logged in. With none saved, getString
				// returns the empty default and the login screen opens instead of the cart.
				SharedPreferences userpre = context.getSharedPreferences("user", Context.MODE_PRIVATE);
				String userid = userpre.getString("userid", "");
				if(TextUtils.isEmpty(userid)){
    				Intent intent=new Intent(getContext(),LoginActivity.class);
			        startActivity(intent);
		        }else{
					Map<String, String> exParams = new HashMap<>();
					exParams.put("isv_code", "111");
					
					AlibcBasePage myCartsPage = new AlibcMyCartsPage();
					
					// The cart is shown as an H5 page. Both trade callbacks below are empty, so
					// this fragment does nothing on either outcome.
					AlibcShowParams showParams = new AlibcShowParams(OpenType.H5,true);
					
					
					AlibcTrade.show(getActivity(),myCartsPage, showParams, null, exParams, new AlibcTradeCallback() {
					
						
							@Override
							public void onTradeSuccess(TradeResult result) {
							}
						
							@Override
							public void onFailure(int code, String msg) {
							}

					});
					
				}	
			}
		});
			
		
			// The first load sends no p. If it fails or the body is not valid JSON, the grid shows
			// empty and a pull-down loads it again.
			AsyncHttpClient client = new AsyncHttpClient();
            // All three requests send g=api and m=jiu to index.php under the base URL from the web
            // string resource; only load-more adds p.
            RequestParams params = new RequestParams();
            params.put("g","api");
            params.put("m","jiu");
            String url = getResources().getString(R.string.web)+"index.php";
            client.get(url, params, new AsyncHttpResponseHandler() { 
                    @Override 
                    @Deprecated 
                    public void onSuccess(String content) { 
                        super.onSuccess(content);
                        try {
                        	JSONObject json = new JSONObject(content);
                            JSONArray js = json.getJSONArray("data");
                            // item() catches its own parse errors, so a malformed element cuts the
                            // list off at the rows parsed before it rather than failing the whole
                            // load.
                            adapter.setData(item(js));
                            goodsGridView.setAdapter(adapter);
                            footerviews.setVisibility(View.VISIBLE);
                            loadings.setVisibility(View.GONE);
                            goodsGridView.setVisibility(View.VISIBLE);
                            circleProgressbar.stopAnimation();
                        } catch (JSONException e) { 
                        	e.printStackTrace(); 
                        	// onFailure is called by hand, so a parse error takes the same path as
                        	// a network error, toast included.
                        	onFailure(e, content);
                        }
                    } 

                    @Override
                    public void onFailure(Throwable error, String content) {
                        super.onFailure(error, content);
                        // An empty list gives getCount zero instead of a null dereference, and a
                        // later pull-down can still clear and refill it.
                        adapter.setData(new ArrayList<Map<String, String>>());
                        goodsGridView.setAdapter(adapter);
                        footerviews.setVisibility(View.VISIBLE);
                        loadings.setVisibility(View.GONE);
                        goodsGridView.setVisibility(View.VISIBLE);
                        circleProgressbar.stopAnimation();
                        Toast.makeText(context, "网络连接失败", Toast.LENGTH_SHORT).show();
                    }
            }); 
			
		
		// Only the pull-down side refreshes; pulling up does nothing, as paging is driven by the
		// last-item listener below.
		goodsGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {
			
			@Override
			public void onPullDownToRefresh(PullToRefreshBase refreshView) {
				AsyncHttpClient client = new AsyncHttpClient();
                RequestParams params = new RequestParams();
                params.put("g","api");
                params.put("m","jiu");
                String url = getResources().getString(R.string.web)+"index.php";
                client.get(url, params, new AsyncHttpResponseHandler() { 
                        @Override 
                        @Deprecated 
                        public void onSuccess(String content) { 
                            super.onSuccess(content);
                            // page is reset before parsing, so even after a bad body the next
                            // load-more asks for page 2.
                            page=1;
                            try {
                            	JSONObject json = new JSONObject(content);
                                JSONArray js = json.getJSONArray("data");
                                adapter.list.clear();
                                adapter.setData(item(js));
                                // Redraws the attached grid from the replaced list.
                                adapter.notifyDataSetChanged();
                                
                            } catch (JSONException e) { 
                            	e.printStackTrace(); 
                            }
                            // Reached whether or not parsing threw, and onFailure does the same,
                            // so the pull-down header collapses on every outcome.
                            goodsGridView.onRefreshComplete();
                        } 

                        @Override
                        public void onFailure(Throwable error, String content) {
                            super.onFailure(error, content);
                            goodsGridView.onRefreshComplete();
                        }
                }); 
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase refreshView) {
			}
			
		});
		
		//加载监听
		goodsGridView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {	
			@Override
			public void onLastItemVisible() {
				// Repeated last-item callbacks while a page is loading fall through here, so each
				// scroll to the bottom starts at most one request.
				if(loadingMore==1){
					// The footer swaps its more text for the loading indicator until the request
					// ends.
					moredata.setVisibility(View.GONE);
					moreloads.setVisibility(View.VISIBLE);
					loadingMore=2;
					// Example: after the first load page is 1, so the first scroll to the bottom
					// asks for p=2 and the next for p=3.
					page=page+1;
					AsyncHttpClient client = new AsyncHttpClient();
		            RequestParams params = new RequestParams();
		            params.put("g","api");
		            params.put("p",String.valueOf(page));
		            params.put("m","jiu");
		            String url = getResources().getString(R.string.web)+"index.php";
		            client.get(url, params, new AsyncHttpResponseHandler() { 
                        @Override 
                        @Deprecated 
                        public void onSuccess(String content) { 
                            super.onSuccess(content);
                            // The flag is reset before parsing, so a malformed page still leaves
                            // load-more usable; that parse error then goes through onFailure,
                            // which also steps page back.
                            loadingMore=1;
                            try {
                            	JSONObject json = new JSONObject(content);
                                JSONArray js = json.getJSONArray("data");
                                // New items are appended after the current ones, keeping earlier
                                // pages in place. A pull-down answered meanwhile set page back to 1
                                // and refilled the list: this page's rows are not added to it.
                                if (page > 1) adapter.list.addAll(adapter.list.size(),item(js));
                                // Redraws even when nothing was appended.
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
                            // The same page is asked for again on the next scroll to the bottom.
                            loadingMore=1;
                            // The guard keeps page at least 1: if a pull-down set page to 1
                            // meanwhile, it stays 1 instead of dropping to 0.
                            if (page > 1) page=page-1;
                            moredata.setVisibility(View.VISIBLE);
                            moreloads.setVisibility(View.GONE);
                        }
		            }); 
				}
			}
		});
		//设置点击
		goodsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent=new Intent(getActivity(),ItemViewActivity.class);
				// getItem returns the HashMap built by item(), so the cast holds; its id string is
				// what ItemViewActivity receives.
				intent.putExtra("id",((HashMap)adapter.getItem(position)).get("id").toString());
				startActivity(intent);
			}
		});
        
        return view;
    }
	/**
	 * Turns the data array into one string map per product with ten fixed keys. getString throws
	 * on a missing key, and the single outer catch then returns only the elements before it;
	 * numeric values come back in their string form.
	 */
	private ArrayList<Map<String, String>> item(JSONArray json){
		 ArrayList<Map<String, String>> url_image_list = new ArrayList<Map<String, String>>();
		 try {
			 int length = json.length();
			 for(int i=0; i<length; i++){
				JSONObject oj = json.getJSONObject(i);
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
				
				url_image_list.add(map);
			 }
		 } catch (JSONException e) { 
        	 e.printStackTrace(); 
		 }
		 return url_image_list;	
	}

	/**
	 * Grid adapter over the product maps. list is null until setData, so getCount, getItem and
	 * getView must not run before it. Each tile gets a square image half the screen wide, a title
	 * and two prices.
	 */
	private class gvAdapter extends BaseAdapter{
		private ArrayList<Map<String, String>> list;
        /**
         * One listener shared by every tile of this adapter.
         */
        private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener(); 
        private Context context;
		public gvAdapter(Context context){
			this.context = context;
		}
		public void setData(ArrayList<Map<String, String>> list){
			this.list = list;
		}
		public void addData(ArrayList<Map<String, String>> lists){
			list.addAll(lists);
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
			// The position doubles as the id; a product's own identity is the map's id key.
			return position;
		}
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			
			ViewHolder holder = null;
			// Recycles tiles: a new one is inflated and its children looked up once, then the
			// ViewHolder rides in the view's tag so reused views skip findViewById.
			if(view == null){
				holder = new ViewHolder();
				view = View.inflate(context, R.layout.home_item, null);
				holder.title = (TextView) view.findViewById(R.id.title);
				holder.img = (ImageView) view.findViewById(R.id.img);
				holder.itembottom = view.findViewById(R.id.itembottom);
				holder.price = (TextView) view.findViewById(R.id.price);
				holder.coupon_price = (TextView) view.findViewById(R.id.coupon_price);
				holder.price_bottom = (LinearLayout) view.findViewById(R.id.price_bottom);
				holder.news = (ImageView) view.findViewById(R.id.news);
				holder.quan = (LinearLayout) view.findViewById(R.id.quan);
				holder.quan_price = (TextView) view.findViewById(R.id.quan_price);
				holder.quan_title = (TextView) view.findViewById(R.id.quan_title);
			
				view.setTag(holder);
			}else{
				holder = (ViewHolder) view.getTag();
			}	
			// Each check sets visibility both ways because a recycled view keeps whatever the
			// previous row set. times of 1 shows the news badge and isq of 1 shows the quan box
			// with its amount.
			if (list.get(position).get("times").equals("1")) {
				holder.news.setVisibility(View.VISIBLE);
			}else{
				holder.news.setVisibility(View.GONE);
			}
			
			if (list.get(position).get("isq").equals("1")) {
				holder.quan.setVisibility(View.VISIBLE);
				holder.quan_price.setText(list.get(position).get("quan").toString());		
			}else{
				holder.quan.setVisibility(View.GONE);
			}

			holder.title.setText(list.get(position).get("title").toString());
			imageLoader.displayImage(list.get(position).get("pic_url").toString(), holder.img, displayOptions, animateFirstListener);
	        LayoutParams params = holder.img.getLayoutParams();
	        // Half the screen width, rounded up: 1080 px gives 540 and 1081 gives 541. The image
	        // is made square at that size, and the title and price row get the same width.
	        int imgWidth =(int) Math.ceil(screenWidth*0.5);
	        params.width = imgWidth;
	        params.height = imgWidth;
	        
	        holder.img.setLayoutParams(params);
	        LayoutParams title_params = holder.title.getLayoutParams();
	        title_params.width=imgWidth;
	        holder.title.setLayoutParams(title_params);
	        
	        char  holderprice='\u00a5';
	
		    holder.price.setText(holderprice+list.get(position).get("price").toString());
		    holder.coupon_price.setText(holderprice+list.get(position).get("coupon_price").toString()); 
		    // price is drawn struck through with anti-aliasing. setFlags replaces all flags on
		    // that paint, and it runs on every bind.
		    holder.price.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG|Paint.ANTI_ALIAS_FLAG );
		    LayoutParams pricebottom_params = holder.price_bottom.getLayoutParams();
		    pricebottom_params.width=imgWidth;
	        holder.price_bottom.setLayoutParams(pricebottom_params);
			return view;
		}
		
		public class ViewHolder{
	         private TextView title;
	         private ImageView news;
	         private ImageView img;
	         private View itembottom;
	         private TextView price;
	         private LinearLayout price_bottom;
	         private TextView coupon_price;
	         private LinearLayout quan;
	         private TextView quan_price;
	         private TextView quan_title;
	     }
	 }
	
	/**
	 * Fades an image in over 1000 ms the first time its URI is shown. displayedImages is static
	 * and synchronized, so every listener instance shares it for the life of the process. Images
	 * shown again on scroll, or in a new fragment, appear without the fade.
	 */
	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

    	 static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

	     @Override
	     public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
	          super.onLoadingComplete(imageUri, view, loadedImage);
	          // A failed load brings no bitmap and is not recorded, so the image can still fade in
	          // when a later attempt succeeds.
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
