/*
 * Shows goods categories as grid cells with an image and a name. getView inflates or reuses a cell
 * and keeps its two child views in a per-cell holder. It reads the item through getItem, loads its
 * image with Glide and sets its name.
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
import com.cynodor.R;
import com.cynodor.bean.ProtocolClassifyList;

import java.util.List;

public class GoodsClassifyAdapter extends BaseAdapter {

    private Context context;

    /**
     * Backing list; it must not be null, since getCount calls size() on it directly.
     */
    private List<ProtocolClassifyList.Data.GoodsClassify> goodsClassifyList;

    public GoodsClassifyAdapter(Context context, List<ProtocolClassifyList.Data.GoodsClassify> list) {
        this.context = context;
        this.goodsClassifyList = list;
    }

    @Override
    public int getCount() {
        return goodsClassifyList.size();
    }

    @Override
    public Object getItem(int position) {
        return goodsClassifyList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A local holder, not a field, so each call only touches its own cell's views.
        GoodsClassifyAdapter.GoodsClassifyViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new GoodsClassifyAdapter.GoodsClassifyViewHolder();
            // Inflating with a null root means the cell root's layout_ attributes are not turned
            // into layout params here; the grid applies its own defaults when it adds the cell.
            convertView = LayoutInflater.from(context).inflate(R.layout.classification_grid_item, null);
            viewHolder.classificationImage = (ImageView) convertView.findViewById(R.id.classification_img);
            viewHolder.classificationName = (TextView) convertView.findViewById(R.id.classification_name);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (GoodsClassifyAdapter.GoodsClassifyViewHolder) convertView.getTag();
        }
        try {
            // An out-of-range position or an item of another type throws here; the catch below
            // prints it and returns the cell without new content.
            ProtocolClassifyList.Data.GoodsClassify winbean = (ProtocolClassifyList.Data.GoodsClassify) getItem(position);
            Glide.with(context).load(winbean.getImg()).dontAnimate().placeholder(R.mipmap.default_try).into(viewHolder.classificationImage);
            viewHolder.classificationName.setText(winbean.getName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }

    /**
     * Caches a cell's image and name views, stored as the cell's tag.
     */
    private final class GoodsClassifyViewHolder {
        private ImageView classificationImage;
        private TextView classificationName;
    }
}
