/*
 * Shows search results for a keyword as a two-column pull-to-refresh grid of product cards.
 * Loadinit starts a search and must run after onCreateView, because it uses the grid and loading
 * views. It stores the keyword, attaches the adapter on its first success and swaps the loading
 * view for the grid. Pulling down calls downLoadinit to reload the first page, and scrolling to
 * the last item calls upLoadinit to append the next page. All three requests share page, subPage
 * and isGroupItem: each first-page success resets them, item() sets isGroupItem from the rows it
 * parses, and upLoadinit moves the counters forward or back.
 */
package com.lorrenex.home;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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
import com.alibaba.baichuan.android.trade.page.AlibcDetailPage;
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

public class So_ItemFragment extends Fragment {


    private Context context;
    View view;
    PullToRefreshHeadGridView goodsGridView;
    View footerviews;
    GridViewWithHeaderAndFooter gridView;
    TextView moredata;
    LinearLayout moreloads;
    WindowManager windowManager;
    int screenWidth;
    int screenHeight;
    gvAdapter adapter;
    RelativeLayout loadings;
    CircleProgressView circleProgressbar;

    /**
     * page counts the pages loaded since the last first-page success, and subPage moves only when
     * isGroupItem is 0 at the time of the append. For example, three appends of plain rows take
     * both from 1 to 4. If a response ends with a group row, the next append moves page but leaves
     * subPage where it is.
     */
    int page=1;int subPage=1;

    DisplayImageOptions displayOptions;
    ImageLoader imageLoader;

    String so_title;

    public static So_ItemFragment newInstance(String param1) {
        So_ItemFragment fragment = new So_ItemFragment();
        return fragment;
    }
    public So_ItemFragment() {
        // Required empty public constructor
    }

  /**
   * Holds the group flag of the last row item() parsed, 1 for "1" and 0 otherwise. A response with
   * no rows leaves it unchanged. Each first-page success sets it to 0 before parsing.
   */
  int isGroupItem=0;

    @Override
    public void onCreate( @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application context is kept instead of the activity. It is used to inflate grid
        // cells and to show the failure toast, and getActivity() must be non-null when this runs.
        context= getActivity().getApplicationContext();

        //实例化imgloader
        File cacheFile=StorageUtils.getOwnCacheDirectory(context,"imageloader/Cache");
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .memoryCacheExtraOptions(480, 800) //内存缓存的最大宽度和高度
                .threadPoolSize(3)//	 线程池大小
                .threadPriority(Thread.NORM_PRIORITY - 2)//线程优先事宜
                .denyCacheImageMultipleSizesInMemory()
                .memoryCache(new UsingFreqLimitedMemoryCache(2 * 1024 * 1024)) //内存缓存大小上限
                .memoryCacheSize(2 * 1024 * 1024)//设置内存缓存大小限制
                .discCacheSize(50 * 1024 * 1024) //本地缓存上限
                .discCacheFileNameGenerator(new Md5FileNameGenerator())//将保存的时候的URI名称用MD5 加密
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .discCacheFileCount(100) //缓存的file数量
                .discCache(new UnlimitedDiskCache(cacheFile))//自定义缓存路径
                .defaultDisplayImageOptions(DisplayImageOptions.createSimple())
                .imageDownloader(new BaseImageDownloader(context, 5 * 1000, 30 * 1000)) //超时时间
                .writeDebugLogs() //日志
                .build();//开始构建
        ImageLoader.getInstance().init(config);
        ImageLoaderConfiguration configuration2 = ImageLoaderConfiguration
                .createDefault(context);
        ImageLoader.getInstance().init(configuration2);
        // ImageLoader is a process-wide singleton, so imageLoader refers to the same instance that
        // any other screen using the library gets.
        imageLoader = ImageLoader.getInstance();

        // These options are passed to every displayImage call in getView. They cache each picture
        // in memory and on disk, and they decode in RGB_565, which uses 2 bytes per pixel.
        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.image_indicator)      //设置图片在下载期间显示的图片
                .showImageForEmptyUri(R.drawable.image_fail)//设置图片Uri为空或是错误的时候显示的图片
                .showImageOnFail(R.drawable.image_fail)     //设置图片加载/解码过程中错误时候显示的图片
                .cacheInMemory(true)                        //设置下载的图片是否缓存在内存中
                .cacheOnDisk(true)                         //设置下载的图片是否缓存在SD卡中
                .considerExifParams(true)                 //是否考虑JPEG图像EXIF参数（旋转，翻转）
                .bitmapConfig(Bitmap.Config.RGB_565)       //设置图片的解码类型
                .build();                                 //构建完成

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Builds the grid and wires its listeners, but loads nothing itself; rows appear only
        // after Loadinit gets a response.
        view = inflater.inflate(R.layout.so_item_fragment, container, false);

        goodsGridView= (PullToRefreshHeadGridView) view.findViewById(R.id.ggv);
        // The grid stays hidden and the loading view stays shown until the first search result
        // arrives or the search fails.
        goodsGridView.setVisibility(View.GONE);
        loadings= (RelativeLayout) view.findViewById(R.id.loadings);

        circleProgressbar= (CircleProgressView) view.findViewById(R.id.circleProgressbar);

        windowManager= (WindowManager) this.getActivity().getSystemService(Context.WINDOW_SERVICE);
        // screenWidth is read once here and later sizes each cell to half the screen in getView.
        screenWidth=windowManager.getDefaultDisplay().getWidth();
        screenHeight=windowManager.getDefaultDisplay().getHeight();

        gridView=goodsGridView.getRefreshableView();
        gridView.setNumColumns(2);
        footerviews=getLayoutInflater(null).inflate(R.layout.lay1,null,false);

        // The header and footer are added before any adapter is set. The footer holds moredata and
        // moreloads, which upLoadinit switches between while a page loads.
        View headviews=getLayoutInflater(null).inflate(R.layout.top_null, null, false);
        gridView.addHeaderView(headviews);

        moredata= (TextView) footerviews.findViewById(R.id.moredata);
        moreloads= (LinearLayout) footerviews.findViewById(R.id.moreloads);

        gridView.addFooterView(footerviews);

        // The adapter starts with no list. Loadinit's first response calls setData and only then
        // attaches the adapter, so getCount is never called on a null list.
        adapter= new gvAdapter(context);

        goodsGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridViewWithHeaderAndFooter>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<GridViewWithHeaderAndFooter> refreshView) {
                downLoadinit();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<GridViewWithHeaderAndFooter> refreshView) {

            }
        });


        // Fires each time scrolling reaches the end, and each time it starts another append
        // request.
        goodsGridView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                upLoadinit();
            }
        });
        goodsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The cast holds because item() builds every row as a HashMap. Rows whose group is
                // "0" open ItemViewActivity with the row's id.
                HashMap<String,Object> map= (HashMap<String, Object>) adapter.getItem(position);
                if(map.get("group").toString().equals("0")){
                    Intent intent=new Intent(getActivity(),ItemViewActivity.class);
                    intent.putExtra("id",map.get("id").toString());
                    startActivity(intent);

                }else{
                    // Other rows open a product detail page in the trade SDK, keyed by num_iid and
                    // shown as an H5 page. Its callbacks do nothing, so the outcome is not used
                    // here.
                    Map<String,String> exParams = new HashMap<String,String>();
                    exParams.put("isv_code", "111");
                    //设置页面打开方式
                    AlibcShowParams showParams = new AlibcShowParams(OpenType.H5, true);
                    // 详情页面
                    AlibcBasePage detailpage = new AlibcDetailPage(map.get("num_iid").toString());
                    AlibcTrade.show(getActivity(), detailpage, showParams, null, exParams, new AlibcTradeCallback() {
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
        return view;
    }


    /**
     * Fetches the next page for the current keyword and appends it. The counters are raised before
     * the request and lowered again in onFailure, so a failed page is requested again on the next
     * scroll to the end.
     */
    public void upLoadinit(){

        moredata.setVisibility(View.GONE);
        moreloads.setVisibility(View.VISIBLE);
        // For example, after the first page page is 1, so this request sends p=2, and pp=2 too if
        // the last parsed row was not a group row.
        page++;


            if (isGroupItem==0){

                subPage++;
            }

        // A new client is made on every call, and nothing stops a second append from starting
        // while one is still pending.
        AsyncHttpClient client=new AsyncHttpClient();
        RequestParams params=new RequestParams();

        params.put("g","api");
        params.put("m","search");
        params.put("a","index");
        // so_title is the keyword stored by the last Loadinit call.
        params.put("k",so_title);
        params.put("p",String.valueOf(page));
        params.put("pp",String.valueOf(subPage));


        String url=getResources().getString(R.string.web)+"index.php";
        client.get(url, params, new AsyncHttpResponseHandler() {
            @Deprecated
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                try {
                    JSONObject json=new JSONObject(content);
                    JSONArray js= json.getJSONArray("data");

                    // New results are appended after the existing rows, so earlier pages stay in
                    // place; none are added to a new search answered meanwhile (page 1).
                    if (page>1) adapter.list.addAll(adapter.list.size(),item(js));

                    // Runs even when nothing was appended, so the grid redraws for the page>1
                    // check either way.
                    adapter.notifyDataSetChanged();

                    // The "more" text comes back and the spinner hides when the response parses.
                    // On a JSON error, onFailure below puts the footer back.
                    moredata.setVisibility(View.VISIBLE);
                    moreloads.setVisibility(View.GONE);

                } catch (JSONException e) {
                    e.printStackTrace();
                    // A parse error is handled the same way as a network error: the counters roll
                    // back and the footer is restored.
                    onFailure(e, content);
                }


                // Reached on both the parsed and the unparsed paths of onSuccess, but not when the
                // request itself fails.
                goodsGridView.onRefreshComplete();
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                // The same page is asked for again on the next scroll to the end.
                if (page>1) page = page - 1;
                // subPage rolls back only under the same condition that raised it, and it never
                // goes below 1. For example, if page is 3 and subPage is 3 with isGroupItem 0,
                // both become 2.
                if (isGroupItem==0 && subPage>1){
                    subPage--;
                }
                moredata.setVisibility(View.VISIBLE);
                moreloads.setVisibility(View.GONE);
            }
        });

    }

    /**
     * Reloads the first page for the current keyword, without p or pp, and replaces all rows.
     * adapter.list must already exist, which Loadinit's first response or failure makes sure of.
     */
    public void downLoadinit(){

        AsyncHttpClient client=new AsyncHttpClient();
        RequestParams params=new RequestParams();

        params.put("g","api");
        params.put("m","search");
        params.put("a","index");
        params.put("k",so_title);

        String url=getResources().getString(R.string.web)+"index.php";
        client.get(url, params, new AsyncHttpResponseHandler() {
            @Deprecated
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                // The counters reset before parsing, so even a response that fails to parse leaves
                // the next append asking for page 2.
                isGroupItem=0;
                page=1; subPage=1;
                try {
                    JSONObject json=new JSONObject(content);
                    JSONArray js= json.getJSONArray("data");

                    adapter.list.clear();
                    adapter.addData(item(js));
                    adapter.notifyDataSetChanged();

                    // This also reveals the grid if a pull-down succeeds while the loading view is
                    // still showing.
                    loadings.setVisibility(View.GONE);
                    goodsGridView.setVisibility(View.VISIBLE);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                goodsGridView.onRefreshComplete();
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                // Only the pull indicator is stopped; the rows already shown stay as they were.
                goodsGridView.onRefreshComplete();
            }
        });

    }
    /**
     * Starts a new search for title and keeps the keyword for later refreshes and appends. The
     * grid views must already exist.
     */
    public void Loadinit(String title){
        so_title=title;

        // An attached adapter means an earlier search has run. Its rows are cleared, the grid
        // scrolls back to the top and the loading view returns until this response arrives.
        if(gridView.getAdapter()!=null){
            gridView.smoothScrollToPosition(0);
            adapter.list.clear();
            adapter.notifyDataSetChanged();
            loadings.setVisibility(View.VISIBLE);
            goodsGridView.setVisibility(View.GONE);
        }

        AsyncHttpClient client=new AsyncHttpClient();
        RequestParams params=new RequestParams();

        params.put("g","api");
        params.put("m","search");
        params.put("a","index");
        params.put("k",title);

        String url=getResources().getString(R.string.web)+"index.php";
        client.get(url, params, new AsyncHttpResponseHandler() {
            @Deprecated
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                // Resetting the counters here keeps appends from the previous keyword from
                // carrying their page numbers into the new search.
                isGroupItem=0;
                page=1; subPage=1;
                try {
                    JSONObject json=new JSONObject(content);
                    JSONArray js= json.getJSONArray("data");
                    // Later searches refill the existing list in place. The first success instead
                    // stores the list and attaches the adapter, and that order matters because
                    // attaching reads getCount.
                    if(gridView.getAdapter()!=null){
                        adapter.list.clear();
                        adapter.addData(item(js));
                        adapter.notifyDataSetChanged();
                        footerviews.setVisibility(View.VISIBLE);
                        loadings.setVisibility(View.GONE);
                        goodsGridView.setVisibility(View.VISIBLE);
                    }else{

                        adapter.setData(item(js));
                        goodsGridView.setAdapter(adapter);
                        footerviews.setVisibility(View.VISIBLE);
                        loadings.setVisibility(View.GONE);
                        goodsGridView.setVisibility(View.VISIBLE);
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                    // A parse error goes through the failure path, so the user sees the toast and
                    // an empty grid instead of the loading view.
                    onFailure(e, content);
                }


            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                // An empty list is attached, so a pull-down refresh retries the search.
                if(gridView.getAdapter()==null){
                    adapter.setData(new ArrayList<Map<String, String>>());
                    goodsGridView.setAdapter(adapter);
                }
                loadings.setVisibility(View.GONE);
                goodsGridView.setVisibility(View.VISIBLE);
                // Every failure shows a short toast, whether or not an earlier search has already
                // filled the grid.
                Toast.makeText(context,"网络连接失败",Toast.LENGTH_SHORT).show();
            }
        });

    }


    /**
     * Converts each JSON row into a map of 11 string fields, in array order. A missing field
     * throws, which ends the loop: the rows parsed before it are returned and the rest are
     * dropped. For example, if the fifth row lacks "quan", four rows come back.
     */
    private ArrayList<Map<String, String>> item(JSONArray goodsList){

        ArrayList<Map<String, String>> urlImageList = new ArrayList<Map<String, String>>();

        try {
            int length=goodsList.length();
            for(int i=0;i<length;i++){
                JSONObject oj=goodsList.getJSONObject(i);

                Map<String, String> map = new HashMap<String, String>();
                map.put("coupon_price",oj.getString("coupon_price").toString());
                map.put("id",oj.getString("id").toString());
                map.put("num_iid",oj.getString("num_iid").toString());
                map.put("pic_url",oj.getString("pic_url").toString());
                map.put("price",oj.getString("price").toString());
                map.put("shop_type",oj.getString("shop_type").toString());
                map.put("times",oj.getString("times").toString());
                map.put("title",oj.getString("title").toString());
                map.put("isq",oj.getString("isq").toString());
                map.put("quan",oj.getString("quan").toString());
                map.put("group",oj.getString("group").toString());

                // The flag is overwritten on every row, so only the group value of the last row in
                // the array survives.
                if (oj.getString("group").toString().equals("1")){

                    isGroupItem=1;

                }else{
                    isGroupItem=0;

                }
                urlImageList.add(map);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return urlImageList;
    }



    /**
     * Binds the row maps to product cells. The fragment also changes list directly, clearing it or
     * appending to it, and then calls notifyDataSetChanged itself.
     */
    private class gvAdapter extends BaseAdapter {

        /**
         * Stays null until setData is called. getCount, getItem and addData all require it to be
         * set.
         */
        private ArrayList<Map<String, String>> list;
        private Context context;

        public gvAdapter(Context context) {
            this.context = context;
        }

        /**
         * Stores the given list itself, so later changes to that list show up in the grid.
         */
        public void setData(ArrayList<Map<String, String>> list){
            this.list = list;
        };

        /**
         * Appends after the current rows and refreshes the grid; setData must have run first.
         */
        public void addData(ArrayList<Map<String, String>> list){
            this.list.addAll(list);
            notifyDataSetChanged();
        };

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
            // The position is used as the id, so ids are stable only while rows are not removed or
            // reordered.
            return position;
        }

        @Override
        public View getView(int position,  View convertView, ViewGroup parent) {

            ViewHolder viewHolder = null;
            // Recycled cells reuse the holder stored in their tag, so findViewById runs only once
            // per inflated cell.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = View.inflate(context, R.layout.search_item, null);
                viewHolder.title = (TextView) convertView.findViewById(R.id.title);
                viewHolder.img = (ImageView) convertView.findViewById(R.id.img);
                viewHolder.itembottom = convertView.findViewById(R.id.itembottom);
                viewHolder.price = (TextView) convertView.findViewById(R.id.price);
                viewHolder.coupon_price = (TextView) convertView.findViewById(R.id.coupon_price);
                viewHolder.price_bottom = (LinearLayout) convertView.findViewById(R.id.price_bottom);
                viewHolder.news= (ImageView) convertView.findViewById(R.id.news);
                viewHolder.quan= (LinearLayout) convertView.findViewById(R.id.quan);
                viewHolder.quan_price= (TextView) convertView.findViewById(R.id.quan_price);
                viewHolder.quan_title= (TextView) convertView.findViewById(R.id.quan_title);
                viewHolder.ttao= (TextView) convertView.findViewById(R.id.ttao);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Every visibility toggle below sets both branches, because a recycled cell may still
            // show the badge or coupon from its previous row.
            if(list.get(position).get("times").equals("1")){
                viewHolder.news.setVisibility(View.VISIBLE);
            }else{
                viewHolder.news.setVisibility(View.GONE);
            }

            // The coupon box shows the quan text only when isq is "1".
            if(list.get(position).get("isq").equals("1")){
                viewHolder.quan.setVisibility(View.VISIBLE);
                viewHolder.quan_price.setText(list.get(position).get("quan").toString());
            }else{
                viewHolder.quan.setVisibility(View.GONE);
            }

            viewHolder.title.setText(list.get(position).get("title").toString());

            // Only group rows get the shop label, and its text depends on whether shop_type is
            // "B".
            if(list.get(position).get("group").toString().equals("0")){
                viewHolder.ttao.setVisibility(View.GONE);
            }else{
                viewHolder.ttao.setVisibility(View.VISIBLE);
                if(list.get(position).get("shop_type").toString().equals("B")){
                    viewHolder.ttao.setText("天猫");
                }else{
                    viewHolder.ttao.setText("淘宝");
                }
            }

            // Uses the shared singleton loader together with this adapter's first-display
            // listener.
            imageLoader.displayImage(list.get(position).get("pic_url").toString(), viewHolder.img, displayOptions, animateFirstListener);

            ViewGroup.LayoutParams params = viewHolder.img.getLayoutParams();
            // Cells are square at half the screen width, rounded up. For example, 1080 gives 540
            // and 1081 gives 541. The title and price row are given the same width.
            int imgWidth=(int)Math.ceil(screenWidth*0.5);
            params.width=imgWidth;
            params.height=imgWidth;
            viewHolder.img.setLayoutParams(params);

            ViewGroup.LayoutParams title_params = viewHolder.title.getLayoutParams();

            title_params.width=imgWidth;
            viewHolder.title.setLayoutParams(title_params);

            // The character is the yen/yuan sign, put in front of both prices.
            char symbol='\u00A5';
            viewHolder.price.setText(String.valueOf(symbol)+list.get(position).get("price").toString());
            viewHolder.coupon_price.setText(String.valueOf(symbol)+list.get(position).get("coupon_price").toString());
            // setFlags replaces all paint flags, so the original price is drawn struck through and
            // anti-aliased on every bind.
            viewHolder.price.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG|Paint.ANTI_ALIAS_FLAG);

            ViewGroup.LayoutParams pricebottom_params = viewHolder.price_bottom.getLayoutParams();

            pricebottom_params.width=imgWidth;
            viewHolder.price_bottom.setLayoutParams(pricebottom_params);

            return convertView;
        }

        /**
         * One listener per adapter, but the record of which images have been shown is static and
         * shared.
         */
        private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

        public class ViewHolder {
            private TextView title,coupon_price,price,quan_price,quan_title,ttao;
            private ImageView img,news;
            private View itembottom;
            private LinearLayout price_bottom,quan;

        }

        public class HeadViewHolder  {
            private TextView title;
        }


    }

    /**
     * Fades an image in only the first time its URI is displayed in this process. Later displays,
     * including those served from cache, appear at once.
     */
    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        /**
         * This list is synchronized because the image loader may report completion from its worker
         * threads. URIs are added and never removed, so the record lasts for the life of the
         * process.
         */
        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            super.onLoadingComplete(imageUri, view, loadedImage);
            // A failed load gives a null bitmap; nothing is recorded then, so a later successful
            // load of the same URI still fades in.
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    // The fade lasts 1000 ms.
                    FadeInBitmapDisplayer.animate(imageView, 1000);
                    displayedImages.add(imageUri);
                }
            }
        }
    }


}
