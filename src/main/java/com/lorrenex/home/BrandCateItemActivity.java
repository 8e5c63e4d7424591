/*
 * Shows one brand category's goods in a two-column pull-to-refresh grid, under a header holding
 * the banner, logo and description passed in the launching Intent. onCreate builds the header and
 * footer, then LoadNetData fetches the first list for cid. A pull-down refetches it through
 * LoadDownNetData, and reaching the last item calls LoadlastNetData to append the next page. All
 * three requests feed the one list held by gvAdapter, and the page and loadingMore fields
 * coordinate paging between them. item turns each JSON "data" array into string maps for the
 * adapter, and tapping a cell opens ItemViewActivity with that row's id.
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

/**
 * Desc:品牌分类详情
 */
public class BrandCateItemActivity extends Activity {
    PullToRefreshHeadGridView goodsGridView;
    GridViewWithHeaderAndFooter gridView;
    ImageLoader imageLoader;
    DisplayImageOptions displayOptions;
    RelativeLayout loadings;
    CircleProgressView circleProgressbar;
    /**
     * Screen width and height in pixels, read once in onCreate; only sw is used afterwards, to
     * size the banner and every grid cell.
     */
    int sw, sh;
    WindowManager windowManager;
    /**
     * Holds the single list the grid draws; setData swaps the list reference, so the first load
     * and each pull-down install a new list object.
     */
    gvAdapter adapter;
    TextView moredata;
    LinearLayout moreloads;
    /**
     * Load-more latch: 1 means no page request is pending, 2 means one is in flight. It is set
     * back to 1 only when a page request is answered (success or failure).
     */
    int loadingMore = 1;
    /**
     * Last page number requested (taken back when that request fails). The first load sends no
     * "p" parameter, and a pull-down sets this back to 1, so the next scroll asks for page 2.
     */
    int page = 1;
    /**
     * Category id from the Intent extra "cid", sent as the "cid" parameter by all three requests.
     */
    String cid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView; Android rejects window features requested after content
        // has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_brand_cate_item);
        // Runs first because it assigns imageLoader and displayOptions, which the header images
        // use a few lines below.
        initLoadimg();
        ImageLoadingListener animateTopListener = new AnimateFirstDisplayListener();
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        sw = windowManager.getDefaultDisplay().getWidth();
        sh = windowManager.getDefaultDisplay().getHeight();                                                     //获取手机屏幕的宽高
        Intent intent = getIntent();
        String titles = intent.getStringExtra("title");
        cid = intent.getStringExtra("cid");
        String newpic = intent.getStringExtra("newpic");
        String logos = intent.getStringExtra("logo");
        String descs = intent.getStringExtra("desc");
        TextView title = (TextView) findViewById(R.id.title);//标题
        title.setText(titles);
        ImageButton back = (ImageButton) findViewById(R.id.back);//返回按钮
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        loadings = (RelativeLayout) findViewById(R.id.loadings);//加载页面
        circleProgressbar = (CircleProgressView) findViewById(R.id.circleProgressbar);

        goodsGridView = (PullToRefreshHeadGridView) findViewById(R.id.temaiggv);
        // Kept hidden behind the loading screen until LoadNetData gets an answer; both of its
        // callbacks make the grid visible.
        goodsGridView.setVisibility(View.GONE);
        gridView = goodsGridView.getRefreshableView();
        // Two columns to match getView, which makes each cell half the screen width.
        gridView.setNumColumns(2);
        adapter = new gvAdapter(BrandCateItemActivity.this);
        View footerviews = View.inflate(BrandCateItemActivity.this, R.layout.lay1, null);
        moredata = (TextView) footerviews.findViewById(R.id.moredata);
        moreloads = (LinearLayout) footerviews.findViewById(R.id.moreloads);
        View headviews = View.inflate(BrandCateItemActivity.this, R.layout.top_brand_cate_head, null);
        ImageView top_img = (ImageView) headviews.findViewById(R.id.top_img);
        ImageView top_logo = (ImageView) headviews.findViewById(R.id.logo);
        TextView desc = (TextView) headviews.findViewById(R.id.desc);
        desc.setText(descs);
        imageLoader.displayImage(logos, top_logo, displayOptions, animateTopListener);
        ViewGroup.LayoutParams topimg_params = top_img.getLayoutParams();
        topimg_params.width = sw;
        // The banner is 40% of the screen width, rounded up; for example, sw = 1080 gives a height
        // of 432.
        topimg_params.height = (int) Math.ceil(sw * 0.4);
        top_img.setLayoutParams(topimg_params);
        imageLoader.displayImage(newpic, top_img, displayOptions, animateTopListener);

        // Header and footer are attached here, before the adapter is first set in LoadNetData's
        // callbacks.
        gridView.addHeaderView(headviews);
        gridView.addFooterView(footerviews);

        // The first request sends no "p" parameter, and page stays at 1, so the first scroll to
        // the bottom asks for page 2.
        LoadNetData();
        goodsGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridViewWithHeaderAndFooter>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<GridViewWithHeaderAndFooter> pullToRefreshBase) {
                LoadDownNetData();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<GridViewWithHeaderAndFooter> pullToRefreshBase) {

            }
        });
        goodsGridView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

            @Override
            public void onLastItemVisible() {
                LoadlastNetData();
            }
        });
        goodsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(BrandCateItemActivity.this, ItemViewActivity.class);
                // Reads the "id" string that item() stored for the row and passes it on as the
                // "id" extra.
                intent.putExtra("id", ((HashMap) adapter.getItem(position)).get("id").toString());
                startActivity(intent);
            }
        });
    }

    /**
     * Asks the server at the "web" string resource plus "index.php" (g=api, m=brand, a=view, cid)
     * for the first list, and expects a JSON object whose "data" array holds the goods. Its
     * callbacks hide the loading screen and give the grid its adapter.
     */
    private void LoadNetData() {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("g", "api");
        params.put("m", "brand");
        params.put("a", "view");
        params.put("cid", cid);
        String url = getResources().getString(R.string.web) + "index.php";
        client.get(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                // The loading screen is hidden and the grid shown as soon as any response arrives;
                // if parsing below fails, onFailure gives the grid an empty list.
                loadings.setVisibility(View.GONE);
                goodsGridView.setVisibility(View.VISIBLE);
                circleProgressbar.stopAnimation();
                try {
                    JSONObject jo = new JSONObject(content);
                    JSONArray js = jo.getJSONArray("data");
                    adapter.setData(item(js));
                    // The adapter is attached to the grid only here and in onFailure, so the grid
                    // has no adapter until this first request is answered.
                    goodsGridView.setAdapter(adapter);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Calling onFailure by hand means a body that is not JSON, or that has no
                    // "data" array, is handled like a network error: an empty grid and a toast.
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
                Toast.makeText(BrandCateItemActivity.this, "网络连接失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Sends the same request as LoadNetData for the pull-down gesture. It refills the existing
     * adapter instead of setting a new one, and it always closes the refresh header.
     */
    private void LoadDownNetData() {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("g", "api");
        params.put("m", "brand");
        params.put("a", "view");
        params.put("cid", cid);
        String url = getResources().getString(R.string.web) + "index.php";
        client.get(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                // Reset on any success, even when parsing fails below, so the next scroll asks for
                // page 2 again.
                page = 1;
                try {
                    JSONObject jo = new JSONObject(content);
                    JSONArray js = jo.getJSONArray("data");
                    // Reached only after "data" has been read, so a bad body leaves the old rows
                    // in place; otherwise the old list is emptied before the new one replaces it.
                    adapter.list.clear();
                    adapter.setData(item(js));
                    adapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Called on both success and failure so that the pull header always closes.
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
     * Fetches the next page when the last item becomes visible. The loadingMore latch drops
     * repeated calls while a page is in flight, and page is raised before sending; after the first
     * load page is 1, so the first scroll sends p=2.
     */
    private void LoadlastNetData() {
        if (loadingMore == 1) {
            // The footer's text is swapped for a spinner while the page loads; both callbacks swap
            // them back.
            moredata.setVisibility(View.GONE);
            moreloads.setVisibility(View.VISIBLE);
            loadingMore = 2;
            page++;
            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = new RequestParams();
            params.put("g", "api");
            params.put("m", "brand");
            params.put("a", "view");
            params.put("cid", cid);
            params.put("p", String.valueOf(page));
            String url = getResources().getString(R.string.web) + "index.php";
            client.get(url, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(String content) {
                    super.onSuccess(content);
                    // Released before parsing, so a bad body, which goes on to onFailure, cannot
                    // leave the latch stuck at 2.
                    loadingMore = 1;
                    try {
                        JSONObject jo = new JSONObject(content);
                        JSONArray js = jo.getJSONArray("data");
                        // Appends after the existing rows. A page with an empty "data" array adds
                        // nothing but still restores the footer text. A pull-down answered meanwhile
                        // set page back to 1 and refilled the list: this page's rows are not added.
                        if (page > 1) adapter.list.addAll(adapter.list.size(), item(js));
                        adapter.notifyDataSetChanged();
                        moredata.setVisibility(View.VISIBLE);
                        moreloads.setVisibility(View.GONE);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Sends parse errors down the failure path, which releases the latch,
                        // steps page back and restores the footer.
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
     * Grid adapter over a list of string maps built by item(). setData must be called before the
     * grid asks for getCount, because list starts out null; addData appends to the current list
     * and redraws.
     */
    private class gvAdapter extends BaseAdapter {
        private ArrayList<Map<String, String>> list;
        private Context context;
        private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

        public void setData(ArrayList<Map<String, String>> list) {
            this.list = list;
        }

        public void addData(ArrayList<Map<String, String>> list) {
            this.list.addAll(list);
            notifyDataSetChanged();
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A new cell is inflated only when the grid has none to recycle; its child views are
            // found once and kept in a ViewHolder stored as the view's tag.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = View.inflate(context, R.layout.home_item, null);
                viewHolder.title = (TextView) convertView.findViewById(R.id.title);
                viewHolder.img = (ImageView) convertView.findViewById(R.id.img);
                viewHolder.itembottom = convertView.findViewById(R.id.itembottom);
                viewHolder.price = (TextView) convertView.findViewById(R.id.price);
                viewHolder.coupon_price = (TextView) convertView.findViewById(R.id.coupon_price);
                viewHolder.price_bottom = (LinearLayout) convertView.findViewById(R.id.price_bottom);
                viewHolder.news = (ImageView) convertView.findViewById(R.id.news);
                viewHolder.quan = (LinearLayout) convertView.findViewById(R.id.quan);
                viewHolder.quan_price = (TextView) convertView.findViewById(R.id.quan_price);
                viewHolder.quan_title = (TextView) convertView.findViewById(R.id.quan_title);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // Each value is read by a key that item() always fills, so every row built there has
            // all the keys used here.
            viewHolder.title.setText(list.get(position).get("title").toString());
            imageLoader.displayImage(list.get(position).get("pic_url").toString(), viewHolder.img, displayOptions, animateFirstListener);
            ViewGroup.LayoutParams params = viewHolder.img.getLayoutParams();
            // The image is half the screen width rounded up, with a height of two thirds of that
            // width; for example, sw = 1080 gives 540 by 360. The title and price row below are
            // given the same width.
            params.width = (int) Math.ceil(sw * 0.5);
            params.height = (int) Math.ceil(params.width * 0.6666666666666667);
            viewHolder.img.setLayoutParams(params);
            ViewGroup.LayoutParams title_params = viewHolder.title.getLayoutParams();
            title_params.width = params.width;
            viewHolder.title.setLayoutParams(title_params);
            viewHolder.price.setText("¥" + list.get(position).get("price").toString());
            viewHolder.coupon_price.setText("¥" + list.get(position).get("coupon_price").toString());
            // setFlags replaces all of the paint's flags, so anti-aliasing is listed next to
            // strike-through; this crosses out the original price and leaves coupon_price as the
            // shown price.
            viewHolder.price.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
            ViewGroup.LayoutParams pricebottom_params = viewHolder.price_bottom.getLayoutParams();
            pricebottom_params.width = params.width;
            viewHolder.price_bottom.setLayoutParams(pricebottom_params);

            return convertView;
        }

        public class ViewHolder {
            private TextView title;//标题
            private ImageView img;
            private View itembottom;//底部阴影
            private TextView price;    //折扣前价格
            private TextView coupon_price;//折扣后价格
            private LinearLayout price_bottom;
            private ImageView news;
            private LinearLayout quan;
            private TextView quan_price;
            private TextView quan_title;
        }
    }

    /**
     * Copies eight fields from each object as strings. getString throws when a key is missing, and
     * the catch sits outside the loop, so rows before the bad object are kept and the rest are
     * dropped. For example, if element 3 lacks "zk", only rows 0 to 2 are returned. A null or
     * empty array gives an empty list.
     */
    private ArrayList<Map<String, String>> item(JSONArray goodsList) {
        JSONObject oj = null;
        ArrayList<Map<String, String>> urlImageList = new ArrayList<Map<String, String>>();
        try {
            int length = goodsList.length();
            for (int i = 0; i < length; i++) {
                oj = goodsList.getJSONObject(i);
                Map<String, String> map = new HashMap<String, String>();
                map.put("id", oj.getString("id").toString());
                map.put("coupon_price", oj.getString("coupon_price").toString());
                map.put("coupon_rate", oj.getString("coupon_rate").toString());
                map.put("pic_url", oj.getString("pic_url").toString());
                map.put("price", oj.getString("price").toString());
                map.put("title", oj.getString("title").toString());
                map.put("volume", oj.getString("volume").toString());
                map.put("zk", oj.getString("zk").toString());
                urlImageList.add(map);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return urlImageList;

    }

    /**
     * Builds the configuration for the shared ImageLoader singleton and the display options used
     * for every image on this screen: a loading placeholder, a failure image for empty or failed
     * URIs, caching in memory and on disk, EXIF-aware decoding, and RGB_565 bitmaps at 2 bytes per
     * pixel.
     */
    private void initLoadimg() {
        File cacheDir = StorageUtils.getOwnCacheDirectory(this, "imageloader/Cache");
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .memoryCacheExtraOptions(480, 800) // max width, max height

                .threadPoolSize(3)//线程池内加载的数量

                .threadPriority(Thread.NORM_PRIORITY - 2)

                .denyCacheImageMultipleSizesInMemory()

                .memoryCache(new UsingFreqLimitedMemoryCache(2 * 1024 * 1024)) // 你可以通过自己的内存缓存实现
                .memoryCacheSize(2 * 1024 * 1024)

                .discCacheSize(50 * 1024 * 1024)

                .discCacheFileNameGenerator(new Md5FileNameGenerator())

                .tasksProcessingOrder(QueueProcessingType.LIFO)

                .discCacheFileCount(100) //缓存的文件数量

                .discCache(new UnlimitedDiskCache(cacheDir))//自定义缓存路径

                .defaultDisplayImageOptions(DisplayImageOptions.createSimple())

                .imageDownloader(new BaseImageDownloader(this, 5 * 1000, 30 * 1000)) // connectTimeout (5 s), readTimeout (30 s)超时时间

                .writeDebugLogs() // Remove for releaseLOG

                .build();//开始构建
        ImageLoader.getInstance().init(config);
        ImageLoaderConfiguration configuration = ImageLoaderConfiguration.createDefault(this);
        ImageLoader.getInstance().init(configuration);
        // imageLoader is taken from the singleton only after init, so every displayImage call uses
        // the initialised loader.
        imageLoader = ImageLoader.getInstance();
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

    /**
     * Fades an image in over 1000 ms only the first time its URI finishes loading; later loads of
     * the same URI show it at once. The URI list is static and wrapped in synchronizedList, so it
     * is shared by the header listener and the adapter's listener, and by every instance of this
     * activity.
     */
    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {
        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            super.onLoadingComplete(imageUri, view, loadedImage);
            // A null bitmap means nothing was decoded, so there is nothing to animate and its URI
            // is not recorded.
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
        // The onPause and onResume calls to MobclickAgent are paired with the activity's own
        // lifecycle, so its analytics session follows when this screen is in the foreground.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);

    }
}
