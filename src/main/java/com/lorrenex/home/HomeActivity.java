/*
 * Builds and runs the home screen: on create it configures the shared image loader, then inflates
 * a header (banner gallery, a custom layout area and a category grid) above a two-column
 * pull-to-refresh product grid. All content comes from one JSON endpoint queried with g=api, whose
 * "data" object carries the "ad", "items", "cate" and "layout" arrays that HomeDataParser turns
 * into string maps for the gallery and both adapters. The first render uses the raw JSON cached
 * under "home_data" when present and then refreshes in the background through refreshData and
 * dataHandler; with no cache it fetches asynchronously instead. Pulling down reloads page 1, and
 * reaching the last grid item fetches the next page, guarded by loadingMoreState and page. An
 * update check runs alongside on its own thread and reaches the main thread through updateHandler,
 * which opens a dialog when the server's version is higher than the installed versionCode.
 */
package com.lorrenex.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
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
import com.loopj.android.http.SyncHttpClient;
import com.lorrenex.R;
import com.lorrenex.plug.CircleProgressView;
import com.lorrenex.plug.MyPagerGalleryView;
import com.lorrenex.services.UpdateService;
import com.lorrenex.tools.ACache;
import com.lorrenex.tools.Home_Custom;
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

public class HomeActivity extends Fragment {

    /**
     * Passed as the final argument to both gallery.start calls, the one after the network fetch
     * and the one after reading the cache.
     */
    private String[] txtViewpager = {"1", "2", "3", "4"};
    private Context context;
    ImageLoader imageLoader;
    DisplayImageOptions displayOptions;
    /**
     * Found inside the banner header under id homes; each data path empties it and adds the view
     * that Home_Custom builds from the "layout" array.
     */
    RelativeLayout homeContainer;
    /*下载更新的*/
    Handler updateHandler;


    /**
     * Fragment-level references below are filled in onCreateView and are read later by the network
     * callbacks, handlers and adapters, so they must be assigned before any of those can run.
     */
    View rootView;
    WindowManager windowManager;
    /**
     * Only the width is read after this: it sizes the banner gallery, each product cell and the
     * update dialog.
     */
    int screenWidth;
    int screenHeight;


    View bannerView;
    PullToRefreshHeadGridView itemGridView;
    RelativeLayout loadingLayout;
    CircleProgressView circleProgressbar;

    /**
     * Grid inside the pull-to-refresh wrapper; it takes the banner header and, once the first data
     * or failure arrives, the footer.
     */
    GridViewWithHeaderAndFooter gridView;//拿到pull2refresh中的gridview
    CategoryAdapter categoryAdapter;//分类适配器
    ItemAdapter itemAdapter;
    /**
     * Holds the raw home JSON under "home_data". The first network load and dataHandler write it
     * only when the parsed items list is non-empty, so an empty items array leaves the earlier
     * copy in place; pull-down refresh never writes it.
     */
    ACache mCache;
    Handler dataHandler;
    /*1：可以加载更多，2：正在加载*/
    int loadingMoreState = 1;
    /**
     * Last page requested by paging; set back to 1 by a successful pull-down and stepped back by a
     * failed page load.
     */
    int page = 1;
    /**
     * Runs before onCreateView, so imageLoader and displayOptions are ready before any adapter or
     * Home_Custom uses them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // The application context outlives the hosting activity and is what the loader, cache,
        // adapters and toasts are given.
        context = getActivity().getApplicationContext();
        File cacheDir = StorageUtils.getOwnCacheDirectory(context, "imageloader/Cache");
        // Caps memory cache at 2 MB and disk cache at 50 MB, uses MD5 file names, and processes
        // tasks LIFO so the most recently requested images, usually the rows just scrolled into
        // view, are loaded first.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .memoryCacheExtraOptions(480, 800) // max width, max height，即保存的每个缓存文件的最大长宽
                .threadPoolSize(3)//线程池内加载的数量
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCache(new UsingFreqLimitedMemoryCache(2 * 1024 * 1024)) // You can pass your own memory cache implementation你可以通过自己的内存缓存实现
                .memoryCacheSize(2 * 1024 * 1024)
                .discCacheSize(50 * 1024 * 1024)
                .discCacheFileNameGenerator(new Md5FileNameGenerator())//将保存的时候的URI名称用MD5 加密
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .discCacheFileCount(100) //缓存的文件数量
                .discCache(new UnlimitedDiskCache(cacheDir))//自定义缓存路径
                .defaultDisplayImageOptions(DisplayImageOptions.createSimple())
                .imageDownloader(new BaseImageDownloader(context, 5 * 1000, 30 * 1000)) // connectTimeout (5 s), readTimeout (30 s)超时时间
                .writeDebugLogs()
                .build();//开始构建
        // Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(config);
        ImageLoaderConfiguration configuration = ImageLoaderConfiguration
                .createDefault(context);
        // Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(configuration);
        // The singleton shared by both adapters and by every Home_Custom instance.
        imageLoader = ImageLoader.getInstance();
        //配置显示选项属性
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
     * Steps run in a fixed order: both handlers exist before checkupdate or refreshData can post
     * to them, itemAdapter and categoryAdapter are created before any branch calls setData, and
     * homeContainer is found before the cached or fetched layout is inserted.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_home, container, false);
        windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        screenWidth = windowManager.getDefaultDisplay().getWidth();
        screenHeight = windowManager.getDefaultDisplay().getHeight();
        /*更新检测*/
        updateHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                triggerUpdate(msg.obj.toString());
            }
        };
        // Receives the background response that refreshData starts after cached content has been
        // shown, and swaps in the new layout, categories and items. The banner gallery is not
        // restarted here, so it keeps the banners from the cache.
        dataHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    JSONObject jss = new JSONObject(msg.obj.toString());
                    JSONObject js = jss.getJSONObject("data");
                    // Both "ad" and "items" are read first, so a response missing either key
                    // throws to the outer catch and nothing on screen changes.
                    JSONArray ad = js.getJSONArray("ad");
                    JSONArray items = js.getJSONArray("items");
                    // The layout section has its own try so a missing "layout" array still lets
                    // categories and items update below.
                    try {
                        JSONArray layouts = js.getJSONArray("layout");
                        homeContainer.removeAllViews();
                        ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
                        Home_Custom homeLayout = new Home_Custom(getActivity(), imageLoader, displayOptions, animateFirstListener, windowManager);
                        homeContainer.addView(homeLayout.InitHomeLayout(layouts));

                    } catch (JSONException e) {
                        e.printStackTrace();
                        // With no layout in the new response the container is emptied rather than
                        // left showing the layout from the cached copy.
                        homeContainer.removeAllViews();
                    }
                    HomeDataParser h = new HomeDataParser();

                    JSONArray cate = js.getJSONArray("cate");
                    // The adapter's current list is emptied and then replaced with the newly
                    // parsed one before the grid is told to redraw.
                    categoryAdapter.list.clear();
                    categoryAdapter.setData(h.cate(cate));
                    categoryAdapter.notifyDataSetChanged();
                    itemAdapter.list.clear();
                    ArrayList<Map<String, String>> hitems =  h.item(items);
                    if(hitems.size() != 0){
                        mCache.put("home_data",msg.obj.toString());
                    }
                    itemAdapter.setData(hitems);
                    itemAdapter.notifyDataSetChanged();


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        // Started before any content is bound, so the update check runs concurrently with the
        // cache or network load.
        checkupdate();
        loadingLayout = (RelativeLayout) rootView.findViewById(R.id.loadings);
        circleProgressbar = (CircleProgressView) rootView.findViewById(R.id.circleProgressbar);
        /*插入mainGridview分页*/
        itemGridView = (PullToRefreshHeadGridView) rootView.findViewById(R.id.temaiggv);
        // Kept hidden, with the loadingLayout spinner showing, until a load path has bound both
        // adapters.
        itemGridView.setVisibility(GridView.GONE);
        /*这里可以添加头和点，头部要重新刷新数据*/
        gridView = itemGridView.getRefreshableView();
        // Two columns match the cell width ItemAdapter sets, half of the screen width.
        gridView.setNumColumns(2);
        itemAdapter = new ItemAdapter(context);



        // Opens QuanSouSuoActivity; the category grid's "more" entry starts the same activity.
        ImageButton sort = (ImageButton) rootView.findViewById(R.id.sort);
        sort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(getActivity(), QuanSouSuoActivity.class);
                startActivity(intent);
            }
        });

        ImageButton carts =(ImageButton) rootView.findViewById(R.id.carts);
        carts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                //判断当前是否登录，未登录时跳转到登录页
                SharedPreferences sp = context.getSharedPreferences("user", Activity.MODE_PRIVATE);//存储空间的名字
                // An empty or absent user id in the "user" preferences sends the user to
                // LoginActivity instead of opening the cart.
                String userid = sp.getString("userid", "");//存储用户id
                if(TextUtils.isEmpty(userid)){
                    Intent intent = new Intent(getContext(),LoginActivity.class);
                    startActivity(intent);
                }else{
                    // Opens the cart page through AlibcTrade in H5 mode with the given extra
                    // parameter; both result callbacks are empty, so success or failure changes
                    // nothing here.
                    Map<String, String> exParams = new HashMap<String, String>();
                    exParams.put("isv_code", "111");
                    AlibcBasePage myCartsPage = new AlibcMyCartsPage();
                    AlibcShowParams showParams = new AlibcShowParams(OpenType.H5,
                            true);
                    AlibcTrade.show(getActivity(), myCartsPage,
                            showParams, null, exParams,
                            new AlibcTradeCallback() {
                                @Override
                                public void onTradeSuccess(TradeResult tradeResult) {

                                }
                                @Override
                                public void onFailure(int i, String s) {
                                }
                            });
                }
            }
        });

        bannerView = getLayoutInflater(null).inflate(R.layout.home_banner, null, false);
        MyPagerGalleryView gallery = (MyPagerGalleryView) bannerView.findViewById(R.id.adgallery);
        /**适应大小**/
        ViewGroup.LayoutParams pam = gallery.getLayoutParams();
        pam.width = screenWidth;
        // Height follows the width by a fixed ratio, rounded up: a 1080-pixel-wide screen gives
        // ceil(417.6) = 418, a 720-pixel one ceil(278.4) = 279.
        pam.height = (int) Math.ceil(screenWidth * 0.3866666666666667);
        gallery.setLayoutParams(pam);
        LinearLayout ovalLayout = (LinearLayout) bannerView.findViewById(R.id.ovl_oo);
        TextView adgallerytxt = (TextView) bannerView.findViewById(R.id.adgallerytxt);
        homeContainer = (RelativeLayout) bannerView.findViewById(R.id.homes);
        gridView.addHeaderView(bannerView);





        // Paging footer: moredata is shown when idle and moreloads while a page request is
        // running; it is attached only once the first load succeeds or fails.
        View footerview = getLayoutInflater(null).inflate(R.layout.lay1, null, false);
        TextView moredata = (TextView) footerview.findViewById(R.id.moredata);
        LinearLayout moreloads = (LinearLayout) footerview.findViewById(R.id.moreloads);


        GridView index_head_category_girdView = (GridView) bannerView
                .findViewById(R.id.index_head_category_girdView);
        /***分类适配器***/

        categoryAdapter = new CategoryAdapter(context);
        mCache = ACache.get(context);
        // A null cache entry means no usable home JSON has been stored yet, so the network path
        // runs; otherwise the cached text is rendered at once and refreshed afterwards.
        String home_content = mCache.getAsString("home_data");
        if(home_content == null){
            AsyncHttpClient client = new AsyncHttpClient();
            client.setTimeout(30000);
            RequestParams params = new RequestParams();
            params.put("g", "api");
            String uri = getResources().getString(R.string.web) + "index.php";
            // First-launch fetch; success renders every header section and the item grid, then
            // hides the spinner and reveals the grid.
            client.get(uri, params, new AsyncHttpResponseHandler() {
                @Override
                @Deprecated
                public void onSuccess(String content) {
                    super.onSuccess(content);
                    try {
                        JSONObject jss = new JSONObject(content);
                        JSONObject js = jss.getJSONObject("data");
                        JSONArray ad = js.getJSONArray("ad");
                        JSONArray items = js.getJSONArray("items");
                        try {
                            JSONArray layouts = js.getJSONArray("layout");
                            homeContainer.removeAllViews();
                            ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
                            Home_Custom homeLayout = new Home_Custom(getActivity(), imageLoader, displayOptions, animateFirstListener, windowManager);
                            homeContainer.addView(homeLayout.InitHomeLayout(layouts));

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        HomeDataParser h = new HomeDataParser();
                        // setBannerClick gets its own list parsed from the same "ad" array in the
                        // same order, so the index the gallery reports maps to the banner shown.
                        gallery.start(context, h.banner(ad), null, 3000, ovalLayout,
                                R.drawable.dot_focused, R.drawable.dot_normal, adgallerytxt, txtViewpager);

                        setBannerClick(gallery, h.banner(ad));
                        JSONArray cate = js.getJSONArray("cate");

                        categoryAdapter.setData(h.cate(cate));
                        index_head_category_girdView.setAdapter(categoryAdapter);
                        gridView.addFooterView(footerview);
                        ArrayList<Map<String, String>> hitems =  h.item(items);
                        if(hitems.size() != 0){
                            mCache.put("home_data",content);
                        }
                        itemAdapter.setData(hitems);
                        itemGridView.setAdapter(itemAdapter);
                        loadingLayout.setVisibility(View.GONE);
                        itemGridView.setVisibility(GridView.VISIBLE);
                        circleProgressbar.stopAnimation();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A JSON error is sent to onFailure so the screen still leaves the loading
                        // state and shows the empty grids and the toast.
                        onFailure(e, content);
                    }

                }

                // Binds empty lists rather than leaving them unset, since both adapters call
                // list.size() in getCount and their lists are null until setData runs.
                @Override
                public void onFailure(Throwable error, String content) {
                    super.onFailure(error, content);
                    categoryAdapter.setData(new ArrayList<Map<String, String>>());
                    index_head_category_girdView.setAdapter(categoryAdapter);
                    gridView.addFooterView(footerview);
                    itemAdapter.setData(new ArrayList<Map<String, String>>());
                    itemGridView.setAdapter(itemAdapter);
                    loadingLayout.setVisibility(View.GONE);
                    itemGridView.setVisibility(GridView.VISIBLE);
                    circleProgressbar.stopAnimation();
                    Toast.makeText(context, "网络连接失败", Toast.LENGTH_SHORT).show();
                }

            });
        }else{
            //缓存赋值
            try {
                // Same rendering as the network path, but items are not written back to the cache
                // because this text already came from it.
                JSONObject jss = new JSONObject(home_content);
                JSONObject js = jss.getJSONObject("data");
                JSONArray ad = js.getJSONArray("ad");
                JSONArray items = js.getJSONArray("items");
                try {
                    JSONArray layouts = js.getJSONArray("layout");
                    homeContainer.removeAllViews();
                    ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
                    Home_Custom homeLayout = new Home_Custom(getActivity(), imageLoader, displayOptions, animateFirstListener, windowManager);
                    homeContainer.addView(homeLayout.InitHomeLayout(layouts));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                HomeDataParser h = new HomeDataParser();
                gallery.start(context, h.banner(ad), null, 3000, ovalLayout,
                        R.drawable.dot_focused, R.drawable.dot_normal, adgallerytxt, txtViewpager);

                setBannerClick(gallery, h.banner(ad));
                JSONArray cate = js.getJSONArray("cate");

                categoryAdapter.setData(h.cate(cate));
                index_head_category_girdView.setAdapter(categoryAdapter);
                gridView.addFooterView(footerview);

                itemAdapter.setData(h.item(items));
                itemGridView.setAdapter(itemAdapter);
                loadingLayout.setVisibility(View.GONE);
                itemGridView.setVisibility(GridView.VISIBLE);
                circleProgressbar.stopAnimation();
                // After the cached copy is shown, fetches fresh data on a background thread; the
                // result arrives through dataHandler.
                refreshData();
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        // Pull-down refetches the first page (no "p" parameter) and replaces categories and items;
        // the banners and custom layout are left unchanged. Pull-up does nothing, because paging
        // is driven by the last-item listener below.
        itemGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {
            //下拉刷新
            @Override
            public void onPullDownToRefresh(PullToRefreshBase refreshView) {
                AsyncHttpClient client = new AsyncHttpClient();
                client.setTimeout(30000);
                RequestParams params = new RequestParams();
                params.put("g", "api");
                String uri = getResources().getString(R.string.web) + "index.php";
                client.get(uri, params, new AsyncHttpResponseHandler() {
                    @Override
                    @Deprecated
                    public void onSuccess(String content) {
                        super.onSuccess(content);
                        // Reset before parsing, so the next paging request asks for page 2 even if
                        // this response then fails to parse.
                        page = 1;
                        try {
                            JSONObject jss = new JSONObject(content);
                            JSONObject js = jss.getJSONObject("data");
                            JSONArray ad = js.getJSONArray("ad");
                            JSONArray items = js.getJSONArray("items");

                            HomeDataParser h = new HomeDataParser();

                            JSONArray cate = js.getJSONArray("cate");
                            categoryAdapter.list.clear();
                            categoryAdapter.setData(h.cate(cate));
                            categoryAdapter.notifyDataSetChanged();
                            itemAdapter.list.clear();
                            itemAdapter.setData(h.item(items));
                            itemAdapter.notifyDataSetChanged();


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Called after the try on success and also on failure, so the refresh
                        // indicator stops whether or not the response parsed.
                        itemGridView.onRefreshComplete();
                    }

                    @Override
                    public void onFailure(Throwable error, String content) {
                        super.onFailure(error, content);
                        itemGridView.onRefreshComplete();
                    }

                });
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase refreshView) {

            }
        });
        /*分页*/
        itemGridView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                // State 1 means idle and 2 means a page request is running; setting 2 here drops
                // repeated last-item events until the request ends. The page is advanced before
                // the request, so from page 1 the request sends p=2.
                if(loadingMoreState == 1){
                    moredata.setVisibility(View.GONE);
                    moreloads.setVisibility(View.VISIBLE);
                    loadingMoreState = 2;
                    page=page+1;
                    AsyncHttpClient client = new AsyncHttpClient();
                    RequestParams params = new RequestParams();
                    params.put("g", "api");
                    params.put("p", String.valueOf(page));
                    String uris = getResources().getString(R.string.web) + "index.php";
                    client.get(uris, params, new AsyncHttpResponseHandler() {
                        @Override
                        @Deprecated
                        public void onSuccess(String contents) {
                            super.onSuccess(contents);
                            // Set back to 1 before parsing, so a malformed page still re-enables
                            // paging.
                            loadingMoreState = 1;
                            try {
                                JSONObject jss = new JSONObject(contents);
                                JSONObject js = jss.getJSONObject("data");
                                JSONArray ad = js.getJSONArray("ad");
                                JSONArray items = js.getJSONArray("items");

                                    /*更改数据*/
                                HomeDataParser h = new HomeDataParser();

                                // not onto a list that a pull-down answered meanwhile refilled (page 1)
                                if (page > 1) itemAdapter.list.addAll(itemAdapter.list.size(),h.item(items));
                                // The grid is refreshed even when nothing was appended, which
                                // redraws the list after a pull-down replaced it.
                                itemAdapter.notifyDataSetChanged();
                                moredata.setVisibility(View.VISIBLE);
                                moreloads.setVisibility(View.GONE);

                            } catch (JSONException e) {
                                e.printStackTrace();
                                // A parse error goes through onFailure, which steps the page back
                                // so the next attempt requests the same page again.
                                onFailure(e, contents);
                            }
                        }

                        @Override
                        public void onFailure(Throwable error, String content) {
                            super.onFailure(error, content);
                            loadingMoreState = 1;
                            // Steps back the page that was advanced before the request, never
                            // below 1: a failed request for p=3 leaves page at 2, so the retry
                            // again asks for p=3.
                            if (page > 1) page = page - 1;
                            moredata.setVisibility(View.VISIBLE);
                            moreloads.setVisibility(View.GONE);
                        }

                    });

                }
            }
        });


        /***点击分类***/
        index_head_category_girdView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1,
                                    int position, long arg3) {
                @SuppressWarnings("unchecked")
                HashMap<String, Object> map = (HashMap<String, Object>) categoryAdapter.getItem(position);
                // The "more" category opens the search screen; any other entry opens
                // CateItemListActivity with its name as the title and its item_cate value as cid.
                if (map.get("item_cate").toString().equals("more")) {
                    Intent intent = new Intent(getActivity(), QuanSouSuoActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(getActivity(), CateItemListActivity.class);
                    intent.putExtra("title", map.get("name").toString());
                    intent.putExtra("cid", map.get("item_cate").toString());
                    startActivity(intent);
                }


            }

        });
        /***点击列表***/
        itemGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1,
                                    int position, long arg3) {
                // Passes the item's "id" string from the map built by item() to ItemViewActivity.
                Intent intent = new Intent(getActivity(), ItemViewActivity.class);
                intent.putExtra("id", ((HashMap<String,Object>)itemAdapter.getItem(position)).get("id").toString());
                startActivity(intent);
            }

        });
        return rootView;
    }
    /*检测更新*/
    private void checkupdate() {
        // SyncHttpClient blocks this new thread until the request finishes and runs the callback
        // on it, so the result is posted to updateHandler rather than used to touch views here.
        // Only success is handled; a failed request posts nothing and no dialog appears.
        new Thread() {
            public void run() {
                SyncHttpClient client = new SyncHttpClient();
                RequestParams params = new RequestParams();
                params.put("g", "api");
                params.put("m", "update");
                String uri = getResources().getString(R.string.web) + "index.php";
                client.get(uri, params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(String content) {
                        super.onSuccess(content);
                        Message msg = updateHandler.obtainMessage(1, content);
                        updateHandler.sendMessage(msg);
                    }
                });
            }

        }.
                start();

    }
    /*触发更新*/
    private void triggerUpdate(String content) {
        // Reads data.url, data.version, data.version_name and data.content; url is read before the
        // version check, so a response without it throws to the catch and shows nothing even when
        // newer. Example: installed versionCode 5 and server version 6 open the dialog; 6 and 6 do
        // not.
        try {
            JSONObject jss = new JSONObject(content);
            JSONObject js = jss.getJSONObject("data");
            String url = js.getString("url").toString();
            if (getVersion() < js.getInt("version")) {
                //如果获得的版本大于现在的版本，则触发更新window
                LayoutInflater inflaterDl = LayoutInflater.from(getActivity());
                LinearLayout layout = (LinearLayout) inflaterDl.inflate(R.layout.update_alert, null);
                final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
                // Not cancelable, so only the close or ok button can dismiss it.
                dialog.setCancelable(false);
                dialog.show();
                dialog.getWindow().setContentView(layout);
                LinearLayout main_layout = (LinearLayout) layout.findViewById(R.id.main_layout);
                TextView alert_text = (TextView) layout.findViewById(R.id.alert_text);
                TextView versionname = (TextView) layout.findViewById(R.id.versionname);
                ViewGroup.LayoutParams pam = main_layout.getLayoutParams();
                // The dialog content is 80 percent of the screen width, rounded up: 1080 pixels
                // give 864.
                pam.width = (int) Math.ceil(screenWidth * 0.80);
                main_layout.setLayoutParams(pam);
                versionname.setText("检测到新版本" + js.getString("version_name").toString());
                // Turns the two-character backslash-n sequences in the server text into real line
                // breaks.
                alert_text.setText(js.getString("content").toString().replace("\\n", "\n"));
                Button close = (Button) layout.findViewById(R.id.d_close);
                Button ok = (Button) layout.findViewById(R.id.d_ok);
                close.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        dialog.dismiss();
                    }
                });
                ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Dismisses first, then hands the download URL to UpdateService, which runs it
                    // outside this screen.
                    dialog.dismiss();
                    Toast.makeText(getActivity(), "后台下载更新,请稍后", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(getActivity(), UpdateService.class);
                    intent.putExtra("url", url);
                    getActivity().startService(intent);
                }
            });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns the installed versionCode, or 0 if the package lookup fails, in which case any
     * positive server version opens the update dialog.
     */
    private int getVersion() {
        int versionCode = 0;
        try {
            PackageManager packageManager = getActivity().getPackageManager();
            // getPackageName()是你当前类的包名，0代表是获取版本信息
            PackageInfo packInfo = packageManager.getPackageInfo(getActivity().getPackageName(), 0);
            versionCode = packInfo.versionCode;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionCode;
    }



    /**
     * Same request as the first load, run with a blocking client on its own thread; success posts
     * the raw text to dataHandler for main-thread rendering, and a failure leaves the cached
     * content on screen.
     */
    private void refreshData(){
        new Thread(){
            public void run() {
                SyncHttpClient client = new SyncHttpClient();
                client.setTimeout(30000);
                RequestParams params = new RequestParams();
                params.put("g", "api");
                String uri = getResources().getString(R.string.web) + "index.php";
                client.get(uri, params, new AsyncHttpResponseHandler() {
                    @Override
                    @Deprecated
                    public void onSuccess(String content) {
                        super.onSuccess(content);
                        Message msg = dataHandler.obtainMessage(1, content);
                        dataHandler.sendMessage(msg);

                    }
                });
            }
        }.start();

    }
    /*banner点击实现*/
    private void setBannerClick(MyPagerGalleryView gallery, final ArrayList<Map<String, String>> tt) {
        /**
         * 点击图标事件
         */
        gallery.setMyOnItemClickListener(new MyPagerGalleryView.MyOnItemClickListener() {
            @Override
            public void onItemClick(int curIndex) {
                // curIndex is the gallery's current position, used directly as an index into the
                // parsed banner list; an entry with an empty url is ignored.
                Map<String, String> ins = tt.get(curIndex);
                if (!ins.get("url").toString().equals("")) {
                    Intent intent = new Intent(getActivity(), WebLoadsActivity.class);
                    intent.putExtra("url", ins.get("url").toString());
                    startActivity(intent);
                }
            }
        });

    }
    /**
     * Each method turns one JSON array into a list of string maps under the key names the views
     * read. A missing key throws JSONException, and the catch returns the entries parsed before
     * it: if the third object lacks a key, the list has 2 entries.
     */
    class HomeDataParser {
        /**
         * The banner image address comes from the "content" field and is stored under "img".
         */
        public ArrayList<Map<String, String>> banner(JSONArray goodsList) {
            ArrayList<Map<String, String>> urlImageList = new ArrayList<Map<String, String>>();

            try {
                int length = goodsList.length();
                for (int i = 0; i < length; i++) {
                    JSONObject oj = goodsList.getJSONObject(i);
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("name", oj.getString("name").toString());
                    map.put("url", oj.getString("url").toString());
                    map.put("img", oj.getString("content").toString());
                    map.put("type", oj.getString("type").toString());
                    urlImageList.add(map);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return urlImageList;
        }
        /**
         * 分类
         */
        public ArrayList<Map<String, String>> cate(JSONArray goodsList) {
            // The icon address is stored under "img", the key CategoryAdapter loads; "item_cate"
            // decides where a tap leads.
            ArrayList<Map<String, String>> urlImageList = new ArrayList<Map<String, String>>();

            try {
                int length = goodsList.length();
                for (int i = 0; i < length; i++) {
                    JSONObject oj = goodsList.getJSONObject(i);
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("name", oj.getString("name").toString());
                    map.put("link", oj.getString("link").toString());
                    map.put("img", oj.getString("icon").toString());
                    map.put("item_cate", oj.getString("item_cate").toString());
                    urlImageList.add(map);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return urlImageList;
        }
        /**
         * 选出来的商品
         */
        public ArrayList<Map<String, String>> item(JSONArray goodsList) {
            // Copies the eleven fields ItemAdapter and the item click read, including the "times"
            // and "isq" flags compared against "1" there.
            ArrayList<Map<String, String>> urlImageList = new ArrayList<Map<String, String>>();
            try {
                int length = goodsList.length();
                for (int i = 0; i < length; i++) {
                    JSONObject oj = goodsList.getJSONObject(i);
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("coupon_price", oj.getString("coupon_price").toString());
                    map.put("id", oj.getString("id").toString());
                    map.put("jumpurl", oj.getString("jumpurl").toString());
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
    }
    /*图片首次加载渐显效果*/
    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {
        /**
         * Static, so it is shared by every listener instance across both adapters and each
         * Home_Custom; an image fades in only the first time its URI finishes loading in the
         * process, and later displays appear at once.
         */
        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());
        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            super.onLoadingComplete(imageUri, view, loadedImage);
            // A null bitmap means nothing was loaded, so neither the animation nor the record
            // happens.
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 1000);//渐显时间
                    displayedImages.add(imageUri);
                }
            }
        }
    }

    /***分类适配器****/
    private class CategoryAdapter extends BaseAdapter {
        /**
         * The list stays null until setData is called; every load path calls setData before
         * attaching this adapter to a grid.
         */
        private Context context;
        private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
        private ArrayList<Map<String, String>> list;

        public CategoryAdapter(Context context) {
            this.context = context;
        }

        public void setData(ArrayList<Map<String, String>> list) {
            this.list = list;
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

        /**
         * Reuses recycled views through the holder stored in their tag.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = View.inflate(context, R.layout.index_category_item, null);
                viewHolder.index_category_item_imgView = (ImageView) convertView.findViewById(R.id.index_category_item_imgView);
                viewHolder.index_category_item_txtName = (TextView) convertView.findViewById(R.id.index_category_item_txtName);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // The image view's tag holds the last URL requested for it, so a recycled view already
            // showing this category's icon is not reloaded, which avoids the placeholder flashing
            // again.
            if (!list.get(position).get("img").toString()
                    .equals(viewHolder.index_category_item_imgView.getTag())) {
                imageLoader
                        .displayImage(
                                list.get(position).get("img").toString(), viewHolder.index_category_item_imgView,
                                displayOptions, animateFirstListener);
                viewHolder.index_category_item_imgView.setTag(list.get(position).get("img").toString());
            }
            viewHolder.index_category_item_txtName.setText(list.get(position).get("name").toString());
            return convertView;
        }

        public class ViewHolder {
            private ImageView index_category_item_imgView;
            private TextView index_category_item_txtName;
        }

    }
    /*item的main*/
    private class ItemAdapter extends BaseAdapter {
        /**
         * Same holder and URL-tag reuse as CategoryAdapter; the list is also appended to directly
         * by the paging callback.
         */
        private Context context;
        private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
        private ArrayList<Map<String, String>> list;

        public ItemAdapter(Context context) {
            this.context = context;
        }
        public void setData(ArrayList<Map<String, String>> list) {
            this.list = list;
        }
        /**
         * Appends to the current list and redraws at once; the list must already have been set.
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
            return position;
        }

        /**
         * Each cell's image is a square whose side is half the screen width, rounded up, and the
         * title and price row get the same width: 1080 pixels give 540-pixel squares.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = View.inflate(context, R.layout.home_item, null);

                viewHolder.title= (TextView) convertView.findViewById(R.id.title);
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
            // "times" equal to "1" shows the news badge; any other value hides it, which also
            // clears a badge left on a recycled view.
            if(list.get(position).get("times").equals("1")){
                viewHolder.news.setVisibility(View.VISIBLE);
            }else{
                viewHolder.news.setVisibility(View.GONE);
            }
            // "isq" equal to "1" shows the coupon block with the "quan" value; otherwise it is
            // hidden.
            if(list.get(position).get("isq").equals("1")){
                viewHolder.quan.setVisibility(View.VISIBLE);
                viewHolder.quan_price.setText(list.get(position).get("quan").toString());
            }else{
                viewHolder.quan.setVisibility(View.GONE);
            }



            viewHolder.title.setText(list.get(position).get("title").toString());
            // The img tag records the URL last requested for this view, so rebinding the same
            // product skips a new load.
            if (!list.get(position).get("pic_url").toString()
                    .equals(viewHolder.img.getTag())) {
                imageLoader
                        .displayImage(
                                list.get(position).get("pic_url").toString(), viewHolder.img,
                                displayOptions, animateFirstListener);
                viewHolder.img.setTag(list.get(position).get("pic_url").toString());
            }
            ViewGroup.LayoutParams pp = viewHolder.img.getLayoutParams();

            int itemWidth = (int) Math.ceil(screenWidth * 0.50);
            pp.width = itemWidth;
            pp.height = itemWidth;
            viewHolder.img.setLayoutParams(pp);


            ViewGroup.LayoutParams title = viewHolder.title.getLayoutParams();
            title.width = itemWidth;
            viewHolder.title.setLayoutParams(title);

            viewHolder.price.setText("¥"+list.get(position).get("price").toString());
            viewHolder.coupon_price.setText("¥"+list.get(position).get("coupon_price").toString());

            // setFlags replaces every paint flag with strike-through and anti-aliasing, so the
            // original price is shown crossed out next to the coupon price.
            viewHolder.price.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG|Paint.ANTI_ALIAS_FLAG);


            ViewGroup.LayoutParams pt = viewHolder.price_bottom.getLayoutParams();
            pt.width = itemWidth;
            viewHolder.price_bottom.setLayoutParams(pt);


            return convertView;
        }



        /**
         * Holds the views looked up once per inflated cell so later rebinds skip findViewById.
         */
        public class ViewHolder {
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

    }
}
