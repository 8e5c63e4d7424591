/*
 * Shows a one-column, pull-to-refresh list of goods fetched as JSON from the server's index.php
 * with g=api and m=quan, plus sort tabs, a search button and a cart button. onCreate prepares the
 * shared ImageLoader and display options; onCreateView builds the views, sends the first request
 * and wires pull-down refresh, last-item paging, tab sorting, scroll-driven hiding of the top bar
 * and item clicks. Each response's "data" array is turned by item() into string maps held by
 * gvAdapter, which binds them into rows with prices, an image and a fill bar. The fields page,
 * loadingMore and sorts are shared by these callbacks so that paging and refreshing follow the
 * current sort.
 */
package com.lorrenex.home;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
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
import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.widget.IconTextView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.lorrenex.R;
import com.lorrenex.font.FontelloModule;
import com.lorrenex.plug.CircleProgressView;
import com.lorrenex.plug.TabSelect;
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

public class QuanActivity extends Fragment {
	Boolean isLogin = false;
	private Context context;
	View view;
	ImageLoader imageLoader;

	Animation to_animation;
	Animation from_animation;
	RelativeLayout loadings;
	CircleProgressView circleProgressbar;
	WindowManager windowManager;
	PullToRefreshHeadGridView goodsGridView;
	DisplayImageOptions displayOptions;

	/**
	 * Screen size in pixels, read in onCreateView; getView sizes each row's image and bar from
	 * screenWidth.
	 */
	int screenWidth;
	int screenHeight;

	/**
	 * 1 means no page request is running; 2 means one is in flight, so further last-item events
	 * are ignored until it is answered.
	 */
	int loadingMore = 1;
	/**
	 * Last page number requested; a failed request gives its number back. It is reset to 1 on
	 * pull-down refresh, so the next page request asks for page 2.
	 */
	int page = 1;
	/**
	 * Tab index chosen last, 0 until a tab is clicked; sortKey turns it into the "sort" value that
	 * the first load, pull-down refresh and paging requests send.
	 */
	int sorts = 0;
	/**
	 * First visible position seen by the previous onScroll call; comparing the new position with
	 * it tells the scroll direction.
	 */
	private int lastVisibleItemPosition;
	/**
	 * 0 while the top bar is shown, 1 once it has been hidden; it stops the hide or show animation
	 * from replaying on every scroll event.
	 */
	private int topBarState = 0;
	View footerviews;
	gvAdapter adapter;
	GridViewWithHeaderAndFooter gridView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers the font module so that IconTextView can render the "{fe-...}" tokens that
		// getView sets.
		Iconify.with(new FontelloModule());
		// The application context is kept and used for row inflation, toasts, animations and
		// shared preferences.
		this.context = getActivity()
				.getApplicationContext();
		File cacheDir = StorageUtils.getOwnCacheDirectory(context,
				"imageloader/Cache");
		// Builds the screen's own configuration with a 2 MB memory cache, MD5-named files in the
		// "imageloader/Cache" directory, and 5 s connect and 30 s read timeouts.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context)
				.memoryCacheExtraOptions(480, 800)
				.threadPoolSize(3)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.memoryCache(
						new UsingFreqLimitedMemoryCache(2 * 1024 * 1024))
				.memoryCacheSize(2 * 1024 * 1024)
				.discCacheSize(50 * 1024 * 1024)
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.discCacheFileCount(100)
				.discCache(new UnlimitedDiskCache(cacheDir))
				.defaultDisplayImageOptions(DisplayImageOptions.createSimple())
				.imageDownloader(new BaseImageDownloader(context, 5000, 30000))
				.writeDebugLogs()
				.build();

		ImageLoader.getInstance().init(config);
		ImageLoaderConfiguration configuration = ImageLoaderConfiguration
				.createDefault(context);
		ImageLoader.getInstance().init(configuration);
		imageLoader = ImageLoader.getInstance();
		// Rows show a placeholder while loading and a failure image for empty or failed URIs;
		// RGB_565 decodes with 2 bytes per pixel instead of 4.
		displayOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.image_indicator)
				.showImageForEmptyUri(R.drawable.image_fail)
				.showImageOnFail(R.drawable.image_fail).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.activity_quan, container, false);
		to_animation = AnimationUtils.loadAnimation(context,
				R.anim.animaition_translate);
		from_animation = AnimationUtils.loadAnimation(context,
				R.anim.animaition_translate_from);

		windowManager = (WindowManager) getActivity().getSystemService(
				Context.WINDOW_SERVICE);
		// Pixel width of the default display, later scaled into row image and bar sizes.
		screenWidth = windowManager.getDefaultDisplay().getWidth();
		screenHeight = windowManager.getDefaultDisplay().getHeight();

		loadings = (RelativeLayout) view.findViewById(R.id.loadings);
		final LinearLayout toptop = (LinearLayout) view
				.findViewById(R.id.toptop);
		circleProgressbar = (CircleProgressView) view
				.findViewById(R.id.circleProgressbar);
		goodsGridView = (PullToRefreshHeadGridView) view
				.findViewById(R.id.temaiggv);

		// The grid stays hidden behind the loading view until the first response fills the
		// adapter, or fails and leaves it empty.
		goodsGridView.setVisibility(View.GONE);

		// The inner grid is what takes the header and footer; one column makes it behave as a
		// list.
		gridView = goodsGridView.getRefreshableView();
		gridView.setNumColumns(1);

		// The adapter's list stays null until setData runs, so the adapter is attached to the grid
		// only inside response handlers, after setData; getCount would fail on a null list.
		adapter = new gvAdapter(context);

		
	
		ImageButton sort = (ImageButton) view.findViewById(R.id.sort_quan);
		// The footer holds the "moredata" text and the "moreloads" progress row, which paging
		// swaps; it stays hidden until a load succeeds.
		footerviews = getLayoutInflater(null).inflate(R.layout.lay1, null,
				false);
		final TextView moredata = (TextView) footerviews
				.findViewById(R.id.moredata);
		final LinearLayout moreloads = (LinearLayout) footerviews
				.findViewById(R.id.moreloads);
		
		
		
		View headview= getLayoutInflater(null).inflate(R.layout.tab_option,
				null, false);
		// TabSelect builds its tabs into both the page view and the grid header. loadData uses the
		// index passed to it, so storing sorts afterwards does not change that request; later
		// refresh and paging requests read sorts.
		TabSelect tab = new TabSelect(context);
		tab.init_tab_view(view, headview);
		tab.setOnClick(new TabSelect.TabCallBack(){
			@Override
			public void onClickTab(int x){
				loadData(x);
				sorts = x;
			}
		});
		
		
		// Header and footer are added here, before any response calls setAdapter.
		gridView.addHeaderView(headview);
		gridView.addFooterView(footerviews);

		footerviews.setVisibility(View.GONE);

		// The sort button opens QuanSouSuoActivity.
		sort.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(getActivity(),
						QuanSouSuoActivity.class);
				startActivity(intent);
			}
		});
		
		

		ImageButton carts = (ImageButton) view.findViewById(R.id.carts);
		carts.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A missing or empty "userid" in the "user" preferences sends the user to
				// LoginActivity; otherwise the cart page opens through AlibcTrade in H5 mode with
				// the isv_code extra parameter.
				String userid = context.getSharedPreferences("user", Context.MODE_PRIVATE)
						.getString("userid", "");
				if (TextUtils.isEmpty(userid)) {
					Intent intent = new Intent(getContext(),
							LoginActivity.class);
					startActivity(intent);
				} else {
					Map<String, String> exParams = new HashMap<String, String>();
					exParams.put("isv_code", "111");
					AlibcBasePage myCartsPage = new AlibcMyCartsPage();
					AlibcShowParams showParams = new AlibcShowParams(
							OpenType.H5, true);
					AlibcTrade.show(getActivity(), myCartsPage, showParams,
							null, exParams, new AlibcTradeCallback() {
								@Override
								public void onTradeSuccess(
										TradeResult tradeResult) {
									Toast.makeText(context,
											"\u53ef\u7591\u7684",
											Toast.LENGTH_SHORT).show();
								}

								// A failed cart page is ignored without any message.
								@Override
								public void onFailure(int code, String msg) {
								}
							});
				}
			}
		});

		// First load: no "p" parameter, and sort is "default" because sorts is still 0 here. The
		// URL is the "web" string resource followed by "index.php".
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("g", "api");
		params.put("m", "quan");
		params.put("sort", sortKey(sorts));
		String url = getResources().getString(R.string.web) + "index.php";
		client.get(url, params, new AsyncHttpResponseHandler() {

			@Override
			@Deprecated
			public void onSuccess(String content) {
				super.onSuccess(content);
				try {
					// A missing "data" array or an unparsable body goes to onFailure, which shows
					// an empty list and a toast. item() catches its own errors, so a bad element
					// only shortens the list.
					JSONArray js = new JSONObject(content)
							.getJSONArray("data");
					adapter.setData(item(js));
					goodsGridView.setAdapter(adapter);
					footerviews.setVisibility(View.VISIBLE);
					loadings.setVisibility(View.GONE);
					goodsGridView.setVisibility(View.VISIBLE);
					circleProgressbar.stopAnimation();
				} catch (JSONException e) {
					e.printStackTrace();
					onFailure(e, content);
				}
			};

			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				// An empty list is set so the adapter has a non-null list before it is attached;
				// the footer stays hidden, so no paging text shows.
				adapter.setData(new ArrayList<Map<String, String>>());
				goodsGridView.setAdapter(adapter);
				loadings.setVisibility(View.GONE);
				goodsGridView.setVisibility(View.VISIBLE);
				circleProgressbar.stopAnimation();
				Toast.makeText(context, "网络连接失败", Toast.LENGTH_SHORT).show();
			}

		});
		goodsGridView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase refreshView) {
						// Reloads the first page in the current sort and replaces the rows.
						AsyncHttpClient client = new AsyncHttpClient();
						RequestParams params = new RequestParams();
						params.put("g", "api");
						params.put("m", "quan");
						params.put("sort", sortKey(sorts));
						
						String url = getResources().getString(R.string.web) + "index.php";
						client.get(url, params, new AsyncHttpResponseHandler() {

							@Override
							@Deprecated
							public void onSuccess(String content) {
								super.onSuccess(content);
								// Set before parsing, so even an unparsable answer resets paging;
								// the next last-item event asks for page 2.
								page = 1;
								try {
									JSONArray js = new JSONObject(content)
											.getJSONArray("data");
									// If getJSONArray throws, these steps are skipped and the rows
									// already shown stay unchanged.
									adapter.list.clear();
									adapter.setData(item(js));
									adapter.notifyDataSetChanged();
								} catch (JSONException e) {
									e.printStackTrace();
								}
								// Called after success, a parse error or failure alike, so the
								// refresh indicator always stops.
								goodsGridView.onRefreshComplete();
							};

							@Override
							public void onFailure(Throwable error, String content) {
								super.onFailure(error, content);
								goodsGridView.onRefreshComplete();
							}
						});
					}

					// Pull-up does nothing; more pages come from the last-item listener below.
					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase refreshView) {

					}

				});

		goodsGridView
				.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

					@Override
					public void onLastItemVisible() {
						// Trace: after the first load page is 1, so the first event sends p=2 and
						// sets loadingMore to 2; further events are ignored until onSuccess or
						// onFailure sets it back to 1.
						if (loadingMore == 1) {
							moredata.setVisibility(View.GONE);
							moreloads.setVisibility(View.VISIBLE);
							loadingMore = 2;
							page = page + 1;
							AsyncHttpClient client = new AsyncHttpClient();
							RequestParams params = new RequestParams();
							params.put("g", "api");
							params.put("p", String.valueOf(page));
							params.put("m", "quan");
							params.put("sort", sortKey(sorts));
							String url = getResources().getString(R.string.web)
									+ "index.php";
							client.get(url, params,
									new AsyncHttpResponseHandler() {

										@Override
										@Deprecated
										public void onSuccess(String content) {
											super.onSuccess(content);
											loadingMore = 1;
											try {
												JSONArray items = new JSONObject(
														content)
														.getJSONArray("data");
												// Appends at the end, keeping the rows already
												// loaded in order; none onto a list that a pull-down
												// or a sort answered meanwhile reloaded (page 1).
												if (page > 1) adapter.list.addAll(
														adapter.list.size(),
														item(items));
												adapter.notifyDataSetChanged();
												moredata
														.setVisibility(View.VISIBLE);
												moreloads
														.setVisibility(View.GONE);
											} catch (JSONException e) {
												e.printStackTrace();
												// A parse error takes the failure path, which gives
												// the page number back and restores the footer text.
												onFailure(e, content);
											}
										};

										@Override
										public void onFailure(Throwable error, String content) {
											super.onFailure(error, content);
											loadingMore = 1;
											// The guard keeps page at 1 or more. Example: p=3
											// fails, page goes back to 2 and the next event asks
											// for p=3 again.
											if (page > 1) page = page - 1;
											moredata.setVisibility(View.VISIBLE);
											moreloads.setVisibility(View.GONE);
										}
									});
						}
					}
				});

		goodsGridView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView arg0, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView arg0, int firstVisibleItem,
					int arg2, int arg3) {
				// Scrolling down while the bar is shown plays from_animation, hides the bar and
				// sets state 1.
				if (firstVisibleItem > lastVisibleItemPosition
						&& topBarState == 0) {
					toptop.clearAnimation();
					toptop.startAnimation(from_animation);
					toptop.setVisibility(View.GONE);
					topBarState = 1;
				}

				// Scrolling up while the bar is hidden shows it with to_animation and sets state
				// 0.
				if (firstVisibleItem < lastVisibleItemPosition
						&& topBarState == 1) {
					toptop.clearAnimation();
					toptop.setVisibility(View.VISIBLE);
					toptop.startAnimation(to_animation);
					topBarState = 0;
				}

				// At position 0 the bar is hidden again without animation. Trace: scrolling from 3
				// to 0 first shows the bar in the block above, then hides it here, leaving state
				// 1.
				if (firstVisibleItem < 1 && topBarState == 0) {
					toptop.setVisibility(View.GONE);

					topBarState = 1;
				}
				// Stored after all three checks, so the next call compares against this position.
				lastVisibleItemPosition = firstVisibleItem;

			}
		});

		goodsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Opens ItemViewActivity with the row's "id" string as the "id" extra.
				Intent intent = new Intent(getActivity(),
						ItemViewActivity.class);
				intent.putExtra("id", ((HashMap<String, String>) adapter.getItem(position))
						.get("id").toString());
				startActivity(intent);
			}
		});

		return view;
	}

	/**
	 * Copies thirteen fields of each element into a string map; getString also turns numeric JSON
	 * values into text. A missing key throws, ends the loop and returns the rows built before it.
	 * The result is never null, though it may be empty.
	 */
	private ArrayList<Map<String, String>> item(JSONArray goodsList) {
		ArrayList<Map<String, String>> urlImageList = new ArrayList<Map<String, String>>();
		try {
			for (int i = 0, size = goodsList.length(); i < size; i++) {
				JSONObject oj = goodsList.getJSONObject(i);
				Map<String, String> listItem = new HashMap<String, String>();
				listItem.put("coupon_price", oj.getString("coupon_price")
						.toString());
				listItem.put("id", oj.getString("id").toString());
				listItem.put("num_iid", oj.getString("num_iid").toString());
				listItem.put("pic_url", oj.getString("pic_url").toString());
				listItem.put("price", oj.getString("price").toString());
				listItem.put("shop_type", oj.getString("shop_type").toString());
				listItem.put("times", oj.getString("times").toString());
				listItem.put("title", oj.getString("title").toString());
				listItem.put("isq", oj.getString("isq").toString());
				listItem.put("quan", oj.getString("quan").toString());
				listItem.put("Quan_surplus", oj.getString("Quan_surplus")
						.toString());
				listItem.put("Quan_receive", oj.getString("Quan_receive")
						.toString());
				listItem.put("percent", oj.getString("percent").toString());

				urlImageList.add(listItem);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return urlImageList;
	}

	/**
	 * Reloads the first page in the given sort order behind a cancelable progress dialog. The
	 * dialog is dismissed when the answer arrives; a failed or unparsable one toasts.
	 */
	private void loadData(int sortIndex) {
		// The sort value comes from the index argument, not from sorts.
		String sort = sortKey(sortIndex);
		final Dialog progressDialog = new Dialog(getActivity(),
				R.style.progress_dialog);
		progressDialog.setContentView(R.layout.program_dialog);
		final CircleProgressView circleProgressbars = (CircleProgressView) progressDialog
				.findViewById(R.id.circleProgressbar);
		progressDialog.setCancelable(true);
		progressDialog.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
		progressDialog.show();

		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("g", "api");
		params.put("m", "quan");
		params.put("sort", sort);

		String url = getResources().getString(R.string.web) + "index.php";
		client.get(url, params, new AsyncHttpResponseHandler() {
			@Override
			@Deprecated
			public void onSuccess(String content) {
				super.onSuccess(content);
				// Reset before parsing, so the next page request asks for page 2 even if this
				// answer cannot be parsed.
				page = 1;
				try {
					JSONArray js = new JSONObject(content)
							.getJSONArray("data");
					adapter.list.clear();
					adapter.setData(item(js));
					goodsGridView.setAdapter(adapter);
					// The footer is shown here too, because a first load that failed leaves it
					// hidden.
					footerviews.setVisibility(View.VISIBLE);
					goodsGridView.setVisibility(View.VISIBLE);
					progressDialog.dismiss();
					circleProgressbars.stopAnimation();
				} catch (JSONException e) {
					e.printStackTrace();
					onFailure(e, content);
				}
			};

			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				// On failure the rows already shown are left unchanged.
				progressDialog.dismiss();
				circleProgressbars.stopAnimation();
				Toast.makeText(context, "网络连接失败", Toast.LENGTH_SHORT).show();
			}

		});
	}
	/**
	 * Maps a tab index to the server's sort value: 1 price, 2 price_desc, 3 volume, 4 rate; any
	 * other index, 0 included, gives "default".
	 */
	private String sortKey(int sortIndex) {
		String sort;

		switch (sortIndex) {
		case 1:
			sort = "price";
			break;
		case 2:
			sort = "price_desc";
			break;
		case 3:
			sort = "volume";
			break;
		case 4:
			sort = "rate";
			break;
		default:
			sort = "default";
		}
		return sort;
	}
	/**
	 * Fades an image in over 1000 ms only the first time its URI finishes loading. displayedImages
	 * is static, so it is shared by every instance and outlives the fragment's views; an image
	 * loaded again later appears without the fade.
	 */
	private static class AnimateFirstDisplayListener extends
			SimpleImageLoadingListener {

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
					FadeInBitmapDisplayer.animate(imageView, 1000);
					displayedImages.add(imageUri);
				}
			}
		}
	}

	/**
	 * Binds each map of the list into a row built from quan_item_layout_1, reusing views through
	 * ViewHolder.
	 */
	private class gvAdapter extends BaseAdapter {

		private ArrayList<Map<String, String>> list;

		private Context context;

		/**
		 * Caches the looked-up child views of a row so a recycled row skips findViewById.
		 */
		public class ViewHolder {
			private LinearLayout quan;

			private TextView quan_title;
			private ImageView quan_img;
			private TextView quan_price;

			private TextView price;
			private TextView coupon_price;
			private IconTextView types;

			private ImageView img;
			private TextView title;
			private TextView percent;
			private RelativeLayout bar_main;
			private View bar;

			private TextView bar_bar;

			private ImageView news;

			private LinearLayout price_bottom;

			private View itembottom;
		}

		/**
		 * One listener per adapter; the set of URIs already shown is shared through the static
		 * list.
		 */
		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

		public gvAdapter(Context context) {
			this.context = context;
		}

		/**
		 * Keeps the given list itself, without copying it. Later changes made through adapter.list
		 * act on that same object.
		 */
		public void setData(ArrayList<Map<String, String>> list) {
			this.list = list;
		}

		/**
		 * Needs setData to have run first, since it appends to the current list.
		 */
		public void addData(ArrayList<Map<String, String>> list) {
			this.list.addAll(list);
			this.notifyDataSetChanged();
		}

		/**
		 * Needs setData to have run first; a null list throws here.
		 */
		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return list.get(position);
		}

		/**
		 * The position doubles as the row id.
		 */
		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder viewHolder = null;
			// A new row is inflated and its views are cached in the tag; a recycled row takes them
			// from the tag.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = View.inflate(context,
						R.layout.quan_item_layout_1, null);
				viewHolder.img = (ImageView) convertView.findViewById(R.id.img);
				viewHolder.title = (TextView) convertView
						.findViewById(R.id.title);

				viewHolder.quan_price = (TextView) convertView
						.findViewById(R.id.quan_price);
				viewHolder.coupon_price = (TextView) convertView
						.findViewById(R.id.coupon_price);
				viewHolder.bar_main = (RelativeLayout) convertView
						.findViewById(R.id.bar_main);
				viewHolder.bar = convertView.findViewById(R.id.bar);
				viewHolder.bar_bar = (TextView) convertView
						.findViewById(R.id.bar_bar);
				
				viewHolder.types = (IconTextView) convertView
						.findViewById(R.id.types);
				viewHolder.percent = (TextView) convertView.findViewById(R.id.percent);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// The character with code 165 prefixes both prices; coupon_price gets a space after it
			// and quan does not.
			char yuan = 165;
			viewHolder.coupon_price.setText(String.valueOf(yuan) + " "
					+ list.get(position).get("coupon_price").toString());
			viewHolder.quan_price.setText(String.valueOf(yuan)
					+ list.get(position).get("quan").toString());
			
			// A shop_type of "B" shows the {fe-spin2} icon; any other value shows {fe-spin1}.
			if (list.get(position).get("shop_type").equals("B")){
				viewHolder.types.setText("{fe-spin2}");
			}else{
				viewHolder.types.setText("{fe-spin1}"); 
			}
			
			viewHolder.percent.setText("领券立减"+list.get(position)
					.get("percent").toString()+"%");
			
			viewHolder.title.setText("　   "
					+ list.get(position).get("title").toString());

			// Loads asynchronously; the placeholder from displayOptions shows until the bitmap
			// arrives.
			imageLoader.displayImage(list.get(position).get("pic_url")
					.toString(), viewHolder.img, displayOptions,
					animateFirstListener);

			ViewGroup.LayoutParams params = viewHolder.img.getLayoutParams();
			// A square of 38% of the screen width, rounded up; on a 1080 px screen ceil(410.4)
			// gives 411 px.
			int imgWidth = (int) Math.ceil(screenWidth * 0.38);
			params.width = imgWidth;
			params.height = imgWidth;
			viewHolder.img.setLayoutParams(params);


			ViewGroup.LayoutParams bar_params = viewHolder.bar_main.getLayoutParams();
			// The bar track is 28% of the screen width and 16% of that tall; at 1080 px this gives
			// 303 by ceil(48.48) = 49 px.
			int bar_paramsWidth = (int) Math.ceil(screenWidth * 0.28);
			bar_params.width = bar_paramsWidth;
			bar_params.height = (int) Math.ceil(bar_paramsWidth * 0.16);
			viewHolder.bar_main.setLayoutParams(bar_params);

			ViewGroup.LayoutParams bars_params = viewHolder.bar.getLayoutParams();
			float received = Float.parseFloat(list.get(position)
					.get("Quan_receive").toString());
			float surplus = Float.parseFloat(list.get(position)
					.get("Quan_surplus").toString());

			// Float division capped at 1, so a zero surplus fills the track instead of giving
			// Infinity; NaN, when both values are 0, gives an empty bar. Non-numeric text makes
			// parseFloat above throw NumberFormatException.
			float ratio = Math.min(1, received / surplus);
			// Example: received 30 and surplus 120 give 0.25, a fill of (int) 75.75 = 75 px on a
			// 303 px track, and a label of 25%. The fill truncates while the label rounds up; a
			// NaN ratio gives 0 for both the width and the label.
			bars_params.width = (int) (ratio * bar_paramsWidth);
			viewHolder.bar.setLayoutParams(bars_params);
			viewHolder.bar_bar.setText((int) Math.ceil(ratio * 100) + "%");

			return convertView;
		}
	}
}
