/*
 * Shows followed shops as rows with a logo, a name and an optional activity count. getView
 * inflates or reuses a row, caches its three child views in the holder field, then fills them from
 * the shop at that position; any exception while filling is printed, and the row is still
 * returned.
 */
package com.cynodor.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cynodor.R;
import com.cynodor.bean.ProtocolFoliowShop;
import com.cynodor.view.DDApplication;

import java.util.List;

public class FollowShopAdapter extends BaseAdapter {
    private Context context;
    private DDApplication app;
    private FollowShopViewHolder holder;
    private List<ProtocolFoliowShop.Data.FollowShop> followShops;

    public FollowShopAdapter(Context context, List<ProtocolFoliowShop.Data.FollowShop> couponList) {
        this.context = context;
        this.followShops = couponList;
        // The context is cast to Activity to reach the application object, so this adapter must be
        // built with an Activity; any other Context throws ClassCastException here.
        Activity activity = (Activity) this.context;
        app = (DDApplication) activity.getApplication();
    }

    @Override
    public int getCount() {
        // A null list yields an empty adapter instead of an exception.
        return followShops == null ? 0 : followShops.size();
    }

    @Override
    public Object getItem(int position) {
        // get() is called directly, so this expects a non-null list and an index below getCount.
        return followShops.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A ViewHolder keeps references to children views to avoid unnecessary calls to findViewById() on each row.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.concerned_store_item, parent, false);
            holder = new FollowShopViewHolder();
            holder.shopName = (TextView) convertView.findViewById(R.id.shop_name);
            holder.activityCount = (TextView) convertView.findViewById(R.id.activity_counts);
            holder.shopImage = (ImageView) convertView.findViewById(R.id.shop_img);
            convertView.setTag(holder);
        } else {
            holder = (FollowShopViewHolder) convertView.getTag();
        }
        try {
            ProtocolFoliowShop.Data.FollowShop winShop = followShops.get(position);
            // Selected shops get grey name text and others dark text; setting both keeps a
            // recycled row from holding the old color.
            if (winShop.isSeleted()) {
                holder.shopName.setTextColor(context.getResources().getColor(R.color._9999999));
            } else {
                holder.shopName.setTextColor(context.getResources().getColor(R.color._333333));
            }
            // Glide shows the default_try placeholder until the small logo loads, and dontAnimate
            // suppresses the fade-in.
            Glide.with(context).load(winShop.getHead_img_little()).dontAnimate().placeholder(R.mipmap.default_try).into(holder.shopImage);
            holder.shopName.setText(winShop.getShop_name());
            // An empty string skips the count. A non-numeric value throws NumberFormatException,
            // which is caught below. Zero or less leaves the text empty. For example, "3"
            // gives "3个活动".
            holder.activityCount.setText("");
            if (!"".equals(winShop.getActivity_size()) && Integer.parseInt(winShop.getActivity_size()) > 0) {
                holder.activityCount.setText(winShop.getActivity_size() + "个活动");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }

    /**
     * Caches one row's views, stored as the row's tag so a recycled row skips findViewById.
     */
    private final class FollowShopViewHolder {
        private ImageView shopImage;
        private TextView shopName;
        private TextView activityCount;
    }
}
