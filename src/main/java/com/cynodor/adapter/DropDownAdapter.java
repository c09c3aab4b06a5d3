/*
 * Shows a list of strings as drop-down rows and marks one chosen row with a highlight colour and a
 * check icon. Rows are recycled through a holder stored in each view's tag. setSelectedPosition
 * moves the mark by changing one index and redrawing.
 */
package com.cynodor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynodor.R;

import java.util.List;

/**
 * Drop down options adapter
 *
 */
public class DropDownAdapter extends BaseAdapter {

    private Context context;
    private List<String> items;
    /**
     * Index of the marked row. It starts at 0, so the first item is marked until it is changed,
     * and -1 makes bindItem skip every colour and icon change.
     */
    private int selectedPosition = 0;

    public DropDownAdapter(Context context, List<String> list) {

        this.context = context;
        items = list;
    }

    public void setSelectedPosition(int position) {

        this.selectedPosition = position;
        // Redrawing rebinds each visible row, so the old row loses its mark and the new one gains
        // it.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {

        return items.size();
    }

    @Override
    public Object getItem(int position) {

        return null;
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        DropDownViewHolder viewHolder;
        if (convertView != null) {

            // The holder was put in the tag when the row was first inflated below, so recycled
            // rows skip the view lookups.
            viewHolder = (DropDownViewHolder) convertView.getTag();

        } else {

            convertView = LayoutInflater.from(context).inflate(R.layout.item_list_drop_down, null);
            viewHolder = new DropDownViewHolder();
            viewHolder.label = (TextView) convertView.findViewById(R.id.text);
            viewHolder.checkIcon = (ImageView) convertView.findViewById(R.id.select_img);
            convertView.setTag(viewHolder);
        }

        bindItem(position, viewHolder);

        return convertView;
    }

    private void bindItem(final int position, DropDownViewHolder viewHolder) {

        viewHolder.label.setText(items.get(position));
        // With -1 the row keeps whatever colour and icon it last had, including styling from
        // another position when the view is recycled.
        if (selectedPosition != -1) {
            if (selectedPosition == position) {
                viewHolder.label.setTextColor(context.getResources().getColor(R.color.drop_down_selected));
                viewHolder.checkIcon.setImageDrawable(context.getResources().getDrawable(R.mipmap.drop_down_checked));
            } else {
                viewHolder.label.setTextColor(context.getResources().getColor(R.color.drop_down_unselected));
                viewHolder.checkIcon.setImageDrawable(null);
            }
        }
    }

    static class DropDownViewHolder {

        private TextView label;
        private ImageView checkIcon;
    }
}
