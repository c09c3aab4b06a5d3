/*
 * Turns a list of ShopAuth into tag views, one inflated shop_auth_item per certification showing
 * its name; item ids are positions.
 */
package com.cynodor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cynodor.R;
import com.cynodor.bean.ProtocolStoreDetail;

import java.util.List;

/**
 * A shop's certifications as tags of a FlowTagLayout, on the shop's home and detail screens.
 */
public class ShopAuthAdapter extends BaseAdapter {
    private Context context;
    private List<ProtocolStoreDetail.Data.ShopAuth> auths;

    public ShopAuthAdapter(Context context, List<ProtocolStoreDetail.Data.ShopAuth> auths) {
        this.context = context;
        this.auths = auths;
    }

    @Override
    public int getCount() {
        // auths must be non-null; an empty list gives no tags.
        return auths.size();
    }

    @Override
    public Object getItem(int position) {
        return auths.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates only when no view is offered for reuse. The name TextView is found on every
        // bind, as no holder is kept, and its text is always overwritten.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.shop_auth_item, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.shop_auth_name)).setText(auths.get(position).getName());
        return convertView;
    }
}
