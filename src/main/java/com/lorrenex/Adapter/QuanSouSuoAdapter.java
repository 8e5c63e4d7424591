/*
 * Feeds a grid or list with the names of coupon sub-categories, one inflated quan_sou_suo_item row
 * per entry. getView reuses recycled rows through a ViewHolder kept in the view's tag, so
 * findViewById runs once per row view.
 */
package com.lorrenex.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorrenex.R;
import com.lorrenex.bean.SoSouInterfaceEntity;

import java.util.List;

/**
 * Grid of the coupon sub-categories, one name per cell.
 */
public class QuanSouSuoAdapter extends BaseAdapter {

    private List<SoSouInterfaceEntity.DataBean.SubCateBean> list;
    private LayoutInflater inflater;

    public QuanSouSuoAdapter(List<SoSouInterfaceEntity.DataBean.SubCateBean> list, Context context) {
        this.list = list;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so no cells are shown; getItem and getView are only asked
        // for positions below this count.
        return list == null ? 0 : list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids change when entries are added or removed before
        // it.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // The parent is passed with attachToRoot false, so the row's layout params are built
            // for the grid while the grid itself adds the row.
            convertView = inflater.inflate(R.layout.quan_sou_suo_item, parent, false);
            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.sub_cate_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.name.setText(list.get(position).getName());
        return convertView;
    }

    private static class ViewHolder {
        TextView name;
    }
}
