/*
 * Fetches a category list once over the network and shows every subcategory in a grid, with a
 * search bar that opens SearchActivity. onCreate builds a Retrofit client and enqueues one
 * request. On reply, it flattens each entry's sub_cate list into mDatas, which both the adapter
 * and the grid click handler read, so grid positions map directly to mDatas indexes. The pending
 * call is kept in a field so onDestroy can cancel it.
 */
package com.lorrenex.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lorrenex.Adapter.QuanSouSuoAdapter;
import com.lorrenex.R;
import com.lorrenex.bean.SoSouInterfaceEntity;
import com.lorrenex.callback.SoSuoInterface;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class QuanSouSuoActivity extends Activity{

    private LinearLayout sou_btn;
    private GridView gridView;
    private QuanSouSuoAdapter adapter;
    /**
     * Filled only in onResponse; until then the grid has no adapter and so no items to tap.
     */
    private List<SoSouInterfaceEntity.DataBean.SubCateBean> mDatas = new ArrayList<>();
    private ArrayMap<String,String> map;
    /**
     * Held so onDestroy can cancel the request started in onCreate.
     */
    private Call<SoSouInterfaceEntity> call;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quan_sou_suo);
        sou_btn= (LinearLayout) findViewById(R.id.so_search_btn);
        gridView= (GridView) findViewById(R.id.grid_view_sosuo);

        final ImageButton back= (ImageButton) findViewById(R.id.back);
        new RightCateActivity();
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        sou_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(QuanSouSuoActivity.this, SearchActivity.class);
                startActivity(intent);
            }
        });

        //初始化Retrofit，以及创建接口的代理对象
        Retrofit.Builder builder =new Retrofit.Builder();
        // Base URL comes from the shared "web" string resource; Retrofit requires it to end with a
        // slash.
        builder.baseUrl(getResources().getString(R.string.web));
        builder.addConverterFactory(GsonConverterFactory.create());
        Retrofit retrofit=builder.build();
        SoSuoInterface suoInterface=retrofit.create(SoSuoInterface.class);
        map=new ArrayMap<String, String>();
        map.put("g","api");
        map.put("m","quancate");
        // The map's two entries are passed to getSoSouInterfaceEntity, and that interface decides
        // how they are sent.
        call=suoInterface.getSoSouInterfaceEntity(map);
        call.enqueue(new Callback<SoSouInterfaceEntity>() {
            @Override
            public void onResponse(Call<SoSouInterfaceEntity> call, Response<SoSouInterfaceEntity> response) {
                SoSouInterfaceEntity sse=response.body();
                // A null body is routed to onFailure with a null throwable, which shows the
                // network toast unless the call was canceled.
                if(sse==null){//错误状态或空响应
                    onFailure(call,null);
                    return;
                }
                // Example: two entries with 3 and 2 subcategories give five mDatas items,
                // positions 0–2 from the first entry and 3–4 from the second.
                for(int i=0;i<sse.getData().size();i++){
                    List<SoSouInterfaceEntity.DataBean.SubCateBean> list=sse.getData().get(i).getSub_cate();
                    mDatas.addAll(list);
                }
                adapter=new QuanSouSuoAdapter(mDatas,QuanSouSuoActivity.this);
                gridView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(Call<SoSouInterfaceEntity> call, Throwable t) {
                // A canceled call means onDestroy ran, so no toast is shown for a closed page.
                if(call.isCanceled()) return;//页面已关闭
                Toast.makeText(QuanSouSuoActivity.this,"网络连接失败",Toast.LENGTH_SHORT).show();
            }
        });
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent=new Intent(QuanSouSuoActivity.this,CateItemListActivity.class);
                // Passes the tapped subcategory's name, prefixed for the title, and its id as
                // "cid" to the list screen.
                intent.putExtra("title","优惠券 — "+mDatas.get(position).getName().toString());
                intent.putExtra("cid",mDatas.get(position).getId().toString());
                startActivity(intent);
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // If the request is still running, Retrofit reports it through onFailure with isCanceled()
        // true, and that branch stays silent.
        call.cancel();
    }
}
