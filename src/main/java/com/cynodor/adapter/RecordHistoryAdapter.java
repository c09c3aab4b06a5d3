/*
 * Lists history entries, each with a period number, shop name and thumbnail. getView inflates a
 * row once, caches its widgets in a ViewHolder tag, and rebinds them on reuse.
 */
package com.cynodor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.util.Util;
import com.cynodor.R;
import com.cynodor.bean.ProtocolDetail.Info.History;

import java.util.List;

/**
 * 产品内容列表，适配器
 */
public class RecordHistoryAdapter extends BaseAdapter implements View.OnClickListener {

    private List<History> histories;
    private Context context;

    public RecordHistoryAdapter(Context context, List<History> couponList) {
        this.context = context;
        this.histories = couponList;
    }

    @Override
    public int getCount() {
        // The list given to the constructor must not be null, since getCount and getItem use it
        // directly.
        return histories.size();
    }

    @Override
    public Object getItem(int position) {
        return histories.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.recored_history_item, null);

            viewHolder = new ViewHolder();
            viewHolder.periodView = (TextView) convertView
                    .findViewById(R.id.item_listview_number);
            viewHolder.shopNameView = (TextView) convertView
                    .findViewById(R.id.shop_name);
            viewHolder.image = (ImageView) convertView
                    .findViewById(R.id.item_listview_date_img1);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        try {
			/**
			 * 历史中没有“期号：”
			 */
            History history = histories.get(position);
            viewHolder.periodView.setText(history.getPeriod_number());
            viewHolder.shopNameView.setText(history.getName());
            // Glide is called only on the main thread and with the application context. Off the
            // main thread the image view keeps whatever the recycled row showed.
            if (Util.isOnMainThread()) {
                Glide.with(context.getApplicationContext())
                        .load(history.getImg_little())
                        .dontAnimate()
                        .placeholder(R.mipmap.default_try)// 默认图片
                        .into(viewHolder.image);
            }
        } catch (Exception e) {
            // Any binding error is logged and the row is returned partly filled.
            e.printStackTrace();
        }

        return convertView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            default:
                break;
        }
    }

    /**
     * Widgets of one row, found once per inflated view and kept as its tag.
     */
    private final class ViewHolder {
        private TextView periodView;
        private TextView shopNameView;
        private ImageView image;
    }
}
