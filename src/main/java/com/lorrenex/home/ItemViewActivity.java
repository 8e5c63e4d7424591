/*
 * Shows one item's detail page and lets the user share it, favor it, buy it or open its coupon.
 * onCreate reads the item id from the "id" extra and requests the item from index.php with g=api
 * and m=item. The response fills the views, attaches the buy and coupon click listeners and sets
 * the fields that the share and favor clicks read later. The favor button sends its own request
 * with the stored num_iid and switches between three views: favored, not favored and loading.
 * Scrolling fades the header from clear to opaque white over the first half screen width.
 */
package com.lorrenex.home;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.alibaba.baichuan.android.trade.AlibcTrade;
import com.alibaba.baichuan.android.trade.callback.AlibcTradeCallback;
import com.alibaba.baichuan.android.trade.model.AlibcShowParams;
import com.alibaba.baichuan.android.trade.model.OpenType;
import com.alibaba.baichuan.android.trade.model.TradeResult;
import com.alibaba.baichuan.android.trade.page.AlibcBasePage;
import com.alibaba.baichuan.android.trade.page.AlibcDetailPage;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.lorrenex.R;
import com.lorrenex.plug.CircleProgressView;
import com.lorrenex.plug.FinalAsyncHttpClient;
import com.lorrenex.plug.MyScrollView;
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
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the scroll listener so the custom scroll view reports each offset to onScrollChanged,
 * which drives the header fade.
 */
@SuppressLint("NewApi")
public class ItemViewActivity extends Activity implements
		MyScrollView.ScrollViewListener {
	/**
	 * back_ap is the starting background alpha, on the 0 to 255 scale, of the back and share
	 * buttons, and the most that scrolling removes from it. Itemisq becomes 1 when the response's
	 * isq is "1".
	 */
	int back_ap = 100, Itemisq = 0;
	ImageButton back, share;
	/**
	 * Set in the detail callback: ItemID holds num_iid for the favor request, ItemWeiUrl the id
	 * used in share links, ItemPrice the coupon price, and ItemIMG and ItemTitle the shared image
	 * and title.
	 */
	String item_id, ItemUrl, ItemPrice, ItemQuan, ItemIMG, ItemTitle,
			ItemWeiUrl, ItemID = null;
	Context mContext;
	/**
	 * Screen size in pixels. sw makes the top image square and sets the scroll range of the header
	 * fade.
	 */
	int sw, sh;
	RelativeLayout loadings, tops;
	TextView title, couponMoney;
	View lines;
	WindowManager windowManager;
	CircleProgressView circleProgressbar;
	ImageLoader imageLoader;
	DisplayImageOptions displayOptions;
	LinearLayout quan_btn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android rejects window features requested after
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_item_view);

		// This must run before the detail request, because onSuccess uses imageLoader and
		// displayOptions.
		initLoadimg();
		// Every instance shares the listener's static list, so each image URI fades in only on its
		// first display in the process.
		final ImageLoadingListener animateTopListener = new AnimateFirstDisplayListener();

		windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		sw = windowManager.getDefaultDisplay().getWidth();
		sh = windowManager.getDefaultDisplay().getHeight();

		tops = (RelativeLayout) findViewById(R.id.tops);

		back = (ImageButton) findViewById(R.id.back);
		share = (ImageButton) findViewById(R.id.share);
		share.getBackground().setAlpha(back_ap);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		share.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// ShareSDK is initialized on every click, before OnekeyShare is built.
				ShareSDK.initSDK(ItemViewActivity.this);

				// Built from a code point and put before the price in the share text.
				char price = 0x00A5;

				// The item title becomes the share title and the price line becomes the body. A
				// coupon price of 19.9 gives the app name + 专享价： + the sign + 19.9 + 元.
				String share_text = ItemTitle;
				String title_text = getResources().getString(
						R.string.app_name)
						+ "专享价："
						+ String.valueOf(price) + ItemPrice + "元";

				OnekeyShare oks = new OnekeyShare();
				// 关闭sso授权
				oks.disableSSOWhenAuthorize();

				oks.setText(title_text);
				oks.setTitle(share_text);
				// The link and the title link both point at the item page built from the
				// response's id. Before the detail response arrives, ItemWeiUrl is null.
				oks.setUrl("http://www.shop.example/m/item/index/id/"+ ItemWeiUrl + ".html");
				oks.setTitleUrl("http://www.shop.example/m/item/index/id/"+ ItemWeiUrl + ".html");

				oks.setImageUrl(ItemIMG);

				// 启动分享GUI
				oks.show(ItemViewActivity.this);

			}
		});

		// From here to the end of onCreate, share names the preferences and no longer the
		// ImageButton field.
		SharedPreferences share = getSharedPreferences("user", MODE_PRIVATE);
		// This userid is read once, when the page opens. GoBuy, GoQuan and the favor button
		// reread the preferences on each click.
		final String userid = share.getString("userid", "");

		title = (TextView) findViewById(R.id.title);

		back.getBackground().setAlpha(back_ap);
		lines = findViewById(R.id.lines);

		TextView item_money = (TextView) findViewById(R.id.item_money);
		final TextView item_coupon_price = (TextView) findViewById(R.id.coupon_price);
		final TextView item_price = (TextView) findViewById(R.id.price);

		final TextView item_title = (TextView) findViewById(R.id.item_title);
		TextView quan_price = (TextView) findViewById(R.id.quan_price);
		final LinearLayout quan_show = (LinearLayout) findViewById(R.id.quan_show);

		final TextView quan_show_price = (TextView) findViewById(R.id.quan_show_price);

		final Button go = (Button) findViewById(R.id.go);

		final TextView quan_condition = (TextView) findViewById(R.id.quan_condition);
		quan_btn = (LinearLayout) findViewById(R.id.quan_btn);

		couponMoney = (TextView) findViewById(R.id.couponMoney);

		// Shown beside the coupon price and reused in onSuccess in front of the original price.
		char price = 0x00A5;
		item_money.setText(String.valueOf(price));

		loadings = (RelativeLayout) findViewById(R.id.loadings);
		circleProgressbar = (CircleProgressView) findViewById(R.id.circleProgressbar);

		MyScrollView scroll = (MyScrollView) findViewById(R.id.scroll);
		scroll.setScrollViewListener(this);

		final ImageView img = (ImageView) findViewById(R.id.img);
		// Sizes the top image as a square as wide as the screen.
		ViewGroup.LayoutParams topimg_params = img.getLayoutParams();
		topimg_params.width = sw;
		topimg_params.height = sw;
		img.setLayoutParams(topimg_params);

		WebView webView = (WebView) findViewById(R.id.webview);

		webView.getSettings().setDefaultTextEncodingName("utf-8");
		// TEXT_AUTOSIZING exists only from API 19 (KitKat), so older devices fall back to NORMAL.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			webView.getSettings().setLayoutAlgorithm(
					WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
		} else {
			webView.getSettings().setLayoutAlgorithm(
					WebSettings.LayoutAlgorithm.NORMAL);
		}

		Intent intent = getIntent();
		// If the extra is absent, item_id is null and is still sent as the id parameter.
		item_id = intent.getStringExtra("id");

		final LinearLayout unfavor = (LinearLayout) findViewById(R.id.unfavor);
		final LinearLayout favor = (LinearLayout) findViewById(R.id.favor);
		final LinearLayout favor_loading = (LinearLayout) findViewById(R.id.favor_loading);
		LinearLayout favor_btn = (LinearLayout) findViewById(R.id.favor_btn);

		FinalAsyncHttpClient finalAsyncHttpClient = new FinalAsyncHttpClient(
				this);
		final AsyncHttpClient client = finalAsyncHttpClient
				.getAsyncHttpClient();
		// Attaches a persistent cookie store so the request carries cookies saved by earlier
		// responses.
		saveCookie(client);
		RequestParams params = new RequestParams();
		params.put("g", "api");
		params.put("m", "item");
		params.put("id", item_id);
		String url = getResources().getString(R.string.web) + "index.php";
		// The handler is created on the UI thread, so its callbacks run there and may update views
		// directly.
		client.get(url, params, new AsyncHttpResponseHandler() {
			@Override
			@Deprecated
			@SuppressWarnings("deprecation")
			public void onSuccess(String content) {
				super.onSuccess(content);
				// The loading overlay is hidden before parsing, so it also clears when the JSON
				// turns out to be bad.
				loadings.setVisibility(View.GONE);
				circleProgressbar.stopAnimation();
				try {
					// Expects an object whose "data" object holds every key read below. The first
					// missing key throws, skips the remaining steps and leaves the later fields
					// unset.
					JSONObject jss = new JSONObject(content);
					JSONObject js = jss.getJSONObject("data");

					imageLoader.displayImage(js.getString("pic_url")
							.toString(), img, displayOptions, animateTopListener);
					title.setText(js.getString("title").toString());
					item_title.setText(js.getString("title").toString());
					item_coupon_price.setText(js.getString("coupon_price")
							.toString());
					item_price.setText(String.valueOf(price)
							+ js.getString("price").toString());
					// setFlags replaces all paint flags, so anti-aliasing is set again together
					// with the strike-through on the original price.
					item_price.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
					couponMoney.setText(js.getString("quan").toString());

					// Only "B" selects the first button label. Any other shop_type selects the
					// second.
					if (js.getString("shop_type").toString().equals("B")) {
						go.setText("去天猫抢购");
					} else {
						go.setText("去淘宝抢购");
					}

					// Only "1" switches to the favored view. Any other value leaves the favor
					// views as laid out.
					if (js.getString("is_favor").toString().equals("1")) {
						unfavor.setVisibility(View.GONE);
						favor.setVisibility(View.VISIBLE);
						favor_loading.setVisibility(View.GONE);
					}
					ItemID = js.getString("num_iid").toString();
					// The buy and coupon buttons get their listeners only here, so they do nothing
					// until the detail response succeeds.
					GoBuy(go, js.getString("num_iid").toString(), userid);
					GoQuan(quan_btn, js.getString("quanurl").toString(), userid);

					ItemUrl = js.getString("jurl").toString();
					ItemPrice = js.getString("coupon_price").toString();
					ItemQuan = js.getString("quan").toString();
					ItemWeiUrl = js.getString("id").toString();

					// The coupon button and coupon price appear only when isq is "1". They are
					// never hidden again here.
					if (js.getString("isq").toString().equals("1")) {
						quan_btn.setVisibility(View.VISIBLE);
						quan_show_price.setVisibility(View.VISIBLE);

						Itemisq = 1;
					}

					ItemIMG = js.getString("pic_url").toString();
					ItemTitle = js.getString("title").toString();

					// The description HTML is wrapped by getHtmlData so its images fit the screen
					// width.
					webView.loadData(
							getHtmlData(js.getString("desc").toString()),
							"text/html; charset=utf-8", "utf-8");

				} catch (JSONException e) {
					e.printStackTrace();
					// Reuses the failure path to show the same toast. The overlay was already
					// hidden above.
					onFailure(e, content);
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				loadings.setVisibility(View.GONE);
				circleProgressbar.stopAnimation();
				Toast.makeText(ItemViewActivity.this, "网络连接失败",
						Toast.LENGTH_SHORT).show();
			}
		});

		favor_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				SharedPreferences share = getSharedPreferences("user", MODE_PRIVATE);
				String userid = share.getString("userid", "");
				// An empty or missing userid opens login and sends no request.
				if (TextUtils.isEmpty(userid)) {
					Toast.makeText(ItemViewActivity.this, "赶紧去登陆吧！！",
							Toast.LENGTH_SHORT).show();
					Intent intent = new Intent(ItemViewActivity.this,
							LoginActivity.class);
					startActivity(intent);
				} else {

					// Both favor states are hidden while the request is pending. A status other
					// than 0, 1 or 2 leaves the loading view up; a failed request restores them.
					final boolean favored = favor.getVisibility() == View.VISIBLE;
					unfavor.setVisibility(View.GONE);
					favor.setVisibility(View.GONE);
					favor_loading.setVisibility(View.VISIBLE);

					FinalAsyncHttpClient finalAsyncHttpClient = new FinalAsyncHttpClient(
							ItemViewActivity.this);
					final AsyncHttpClient client = finalAsyncHttpClient
							.getAsyncHttpClient();
					saveCookie(client);
					RequestParams params = new RequestParams();
					params.put("g", "api");
					params.put("m", "favor");
					// ItemID is null until the detail response has set it.
					params.put("itemid", ItemID);
					String url = getResources().getString(R.string.web)
							+ "index.php";
					client.get(url, params, new AsyncHttpResponseHandler() {

						@Override
						public void onSuccess(String content) {
							super.onSuccess(content);
							try {
								JSONObject jss = new JSONObject(content);
								// Status "0" clears the login data and opens login. "1" means
								// removed, so the not-favored view shows. "2" means added, so the
								// favored view shows.
								if (jss.getString("status").toString()
										.equals("0")) {

									SharedPreferences.Editor editor = share
											.edit();
									// Removes every key in the "user" preferences, not only
									// userid. commit writes to disk synchronously.
									editor.clear();
									editor.commit();

									unfavor.setVisibility(View.VISIBLE);
									favor.setVisibility(View.GONE);
									favor_loading.setVisibility(View.GONE);

									Intent intent = new Intent(
											ItemViewActivity.this,
											LoginActivity.class);
									startActivity(intent);

								} else if (jss.getString("status").toString()
										.equals("1")) {
									unfavor.setVisibility(View.VISIBLE);
									favor.setVisibility(View.GONE);
									favor_loading.setVisibility(View.GONE);
									Toast.makeText(ItemViewActivity.this,
											"已取消收藏", Toast.LENGTH_SHORT)
											.show();
								} else if (jss.getString("status").toString()
										.equals("2")) {
									unfavor.setVisibility(View.GONE);
									favor.setVisibility(View.VISIBLE);
									favor_loading.setVisibility(View.GONE);
									Toast.makeText(ItemViewActivity.this,
											"已添加收藏", Toast.LENGTH_SHORT)
											.show();
								}
							} catch (JSONException e) {
								e.printStackTrace();
								onFailure(e, content);
							}
						}

						@Override
						public void onFailure(Throwable error, String content) {
							super.onFailure(error, content);
							// Restores the state captured in favored before the views were hidden.
							unfavor.setVisibility(favored ? View.GONE : View.VISIBLE);
							favor.setVisibility(favored ? View.VISIBLE : View.GONE);
							favor_loading.setVisibility(View.GONE);
							Toast.makeText(ItemViewActivity.this, "网络连接失败",
									Toast.LENGTH_SHORT).show();
						}
					});

				}
			}

		});

	}

	/**
	 * Starts a purchase for item_id through AlibcTrade when a userid is stored, and otherwise
	 * opens login. The id parameter is not read, and the trade callbacks do nothing.
	 */
	private void GoBuy(Button go, final String item_id, final String id) {
		go.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				SharedPreferences sh = getSharedPreferences("user", MODE_PRIVATE);

				String userid = sh.getString("userid", "");

				if (TextUtils.isEmpty(userid)) {
					Intent intent = new Intent(ItemViewActivity.this,
							LoginActivity.class);
					startActivity(intent);
				} else {
					// Extra parameters passed through as given to AlibcTrade.show.
					Map<String, String> exParams = new HashMap<String, String>();
					exParams.put("isv_code", "111");

					AlibcShowParams showParams = new AlibcShowParams(
							OpenType.H5, true);
					AlibcBasePage detailPage = new AlibcDetailPage(item_id);
					AlibcTrade.show(ItemViewActivity.this, detailPage,
							showParams, null, exParams,
							new AlibcTradeCallback() {
								@Override
								public void onTradeSuccess(TradeResult tradeResult) {
								}

								@Override
								public void onFailure(int code, String msg) {
								}

							});
				}
			}
		});
	}

	/**
	 * The id parameter is not read. Like GoBuy, this rereads userid from the preferences at click
	 * time.
	 */
	private void GoQuan(LinearLayout go, final String url, final String id) {
		// go is the coupon button, and url is the response's quanurl.
		go.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				String userid = getSharedPreferences("user", MODE_PRIVATE).getString("userid", "");
				if (TextUtils.isEmpty(userid)) {

					Intent intent = new Intent(ItemViewActivity.this,
							LoginActivity.class);
					startActivity(intent);

				} else {
					Intent intent = new Intent(ItemViewActivity.this,
							WebLoadsActivity.class);
					// WebLoadsActivity receives the coupon link under the "url" extra.
					intent.putExtra("url", url);

					startActivity(intent);
				}
			}
		});
	}

	// 将html分析成string，用来webview显示
	private String getHtmlData(String bodyHTML) {
		// The viewport matches the device width and disables user zoom. The img rule scales wide
		// images down to the page width. bodyHTML goes in unescaped.
		String head = "<head>"
				+ "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=no\">"
				+ " <style>img{max-width: 100%; width:auto; height:auto;}</style>"
				+ "</head>";
		return "<html>" + head + "<body>" + bodyHTML + "</body></html>";
	}

	/**
	 * Configures the process-wide ImageLoader singleton and builds the display options for the top
	 * image. It must run before the detail callback uses either of them.
	 */
	private void initLoadimg() {
		File cacheDir = StorageUtils.getOwnCacheDirectory(this,
				"imageloader/Cache");
		int memoryCache = 2097152;// 2 * 1024 * 1024
		long diskCache = 1024 * 1024 * 50;// 50M

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				this)
				.memoryCacheExtraOptions(480, 800)
				// max width, max height，即保存的每个缓存文件的最大长宽
				.threadPoolSize(3)
				// 线程池内加载的数量
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.memoryCache(
						new UsingFreqLimitedMemoryCache(memoryCache)) // You
																		// can
																		// pass
																		// your
																		// own
																		// memory
																		// cache
																		// implementation你可以通过自己的内存缓存实现
				.memoryCacheSize(memoryCache) // 缓存到内存的最大数据
				.discCacheSize(
						(int) diskCache)
				// 缓存到文件的最大数据
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.discCacheFileCount(100) // 缓存的文件数量
				// 自定义缓存路径
				.discCache(new UnlimitedDiskCache(cacheDir))
				.defaultDisplayImageOptions(DisplayImageOptions.createSimple())
				.imageDownloader(
						new BaseImageDownloader(this, 5 * 1000, 30 * 1000)) //
																			// connectTimeout
																			// (5
																			// s),
																			// readTimeout
																			// (30
																			// s)超时时间
				.writeDebugLogs() // Remove for release app
				.build();// 开始构建
		ImageLoader.getInstance().init(config);
		ImageLoaderConfiguration configuration = ImageLoaderConfiguration
				.createDefault(this);
		// Initialize ImageLoader with configuration.
		ImageLoader.getInstance().init(configuration);

		imageLoader = ImageLoader.getInstance();
		// Shows placeholders while loading and for empty or failed URIs, caches in memory and on
		// disk, and honors EXIF orientation. RGB_565 uses 2 bytes per pixel instead of 4, which
		// halves bitmap memory.
		displayOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.image_indicator)
				.showImageForEmptyUri(R.drawable.image_fail)
				.showImageOnFail(R.drawable.image_fail).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	private static class AnimateFirstDisplayListener extends
			SimpleImageLoadingListener {

		/**
		 * Static and synchronized, so it outlives the activity and can be reached from loader
		 * threads. It gains one entry per new URI and is never trimmed.
		 */
		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			super.onLoadingComplete(imageUri, view, loadedImage);
			// A null bitmap means nothing was loaded, so no fade runs and the URI is not recorded.
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					// Fades the image in over 1000 ms.
					FadeInBitmapDisplayer.animate(imageView, 1000);
					displayedImages.add(imageUri);
				}
			}
		}
	}

	@Override
	public void onScrollChanged(MyScrollView scrollView, int x, int y,
			int oldx, int oldy) {
		// With sw = 1080 the fade runs from y = 0 to 540. At y = 270 the scale is 0.5, so the
		// header alpha is 127 and the button alpha is 100 − 50 = 50. Negative y, from overscroll,
		// changes nothing.
		if (y <= sw * 0.5 && y >= 0) { // 头部遮罩变色

			// sw * 0.5 is a double, so the division is not truncated to an integer.
			float scale = (float) (y / (sw * 0.5));
			float alpha = (255 * scale);
			float alpha_back = (back_ap * scale);

			back.getBackground().setAlpha((int) (back_ap - alpha_back));
			share.getBackground().setAlpha((int) (back_ap - alpha_back));

			tops.setBackgroundColor(Color.argb((int) alpha, 255, 255, 255));
			// The drawables are reloaded on every scroll event inside the fade range.
			back.setImageDrawable(getResources().getDrawable(
					R.drawable.topicon_back_white));
			share.setImageDrawable(getResources().getDrawable(
					R.drawable.topicon_share_white));
			title.setVisibility(View.GONE);
			lines.setBackgroundColor(Color.argb((int) alpha, 204, 204, 204));
		} else if (y >= 0) {
			title.setVisibility(View.VISIBLE);
			back.setImageDrawable(getResources().getDrawable(
					R.drawable.topicon_back_black)); // 返回修改图标变成
			share.setImageDrawable(getResources().getDrawable(
					R.drawable.topicon_share_black));
			tops.setBackgroundColor(Color.argb(255, 255, 255, 255));
			back.getBackground().setAlpha(0);
			share.getBackground().setAlpha(0);
			lines.setBackgroundColor(Color.argb(255, 204, 204, 204));
		}
	}

	/**
	 * Each call makes a new store over the app's persisted cookies, so cookies carry across
	 * requests and launches.
	 */
	protected void saveCookie(AsyncHttpClient client) {

		PersistentCookieStore cookieStore = new PersistentCookieStore(this);
		client.setCookieStore(cookieStore);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes results on to UMShareAPI so share flows that return through an activity result
		// can finish.
		UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Shows a toast naming the platform on success. Errors and cancels are ignored.
	 */
	private UMShareListener umShareListener = new UMShareListener() {
		@Override
		public void onResult(SHARE_MEDIA platform) {
			Toast.makeText(ItemViewActivity.this, platform + " 分享成功啦",
					Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onError(SHARE_MEDIA platform, Throwable t) {
		}

		@Override
		public void onCancel(SHARE_MEDIA platform) {
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// The onResume and onPause calls must stay paired so the analytics library can time each
		// page session.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);

	}

}
