/*
 * Turns a list of Flag into tag views, one inflated tag_item per keyword; item ids are positions.
 */
package com.cynodor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cynodor.R;
import com.cynodor.bean.ProtocolSearch_Flag;

import java.util.List;

/**
 * Hot search keywords as tags of a FlowTagLayout.
 */
public class TagAdapter extends BaseAdapter {
    private Context context;
    private List<ProtocolSearch_Flag.Flag> flags;

    public TagAdapter(Context context, List<ProtocolSearch_Flag.Flag> flags) {
        this.context = context;
        this.flags = flags;
    }

    @Override
    public int getCount() {
        // flags must be non-null; an empty list gives no tags.
        return flags.size();
    }

    @Override
    public Object getItem(int position) {
        return flags.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A view offered for reuse skips inflation. Its TextView is looked up again and its text
        // overwritten with the keyword, so no earlier keyword stays.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.tag_item, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.tag_item_text)).setText(flags.get(position).getKeyword());
        return convertView;
    }
}
