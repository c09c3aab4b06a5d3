/*
 * Binds a list of users into rows showing each user's nickname, a laud time string and a round
 * avatar loaded by Glide with a placeholder. Each row's views are looked up once at inflation and
 * kept in a ThumbViewHolder stored as the view's tag. That holder is reused when the list recycles
 * the row.
 */
package com.cynodor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cynodor.R;
import com.cynodor.bean.ProtocolThumb;
import com.cynodor.view.widget.CircleImageView;

import java.util.List;

public class ThumbAdapter extends BaseAdapter implements View.OnClickListener {

    private Context context;
    private List<ProtocolThumb.Data.User> users;

    public ThumbAdapter(Context context, List<ProtocolThumb.Data.User> couponList) {
        this.context = context;
        users=couponList;
    }

    @Override
    public int getCount() {
        // The list must be non-null; size() is called on it directly.
        return users.size();
    }

    @Override
    public Object getItem(int position) {
        return users.get(position);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        ThumbViewHolder viewHolder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.thumb_item, null);
            viewHolder = new ThumbViewHolder();
            viewHolder.nameText = (TextView) convertView.findViewById(R.id.aa_item_title_name);
            viewHolder.avatar = (CircleImageView) convertView.findViewById(R.id.item_listview_date_img1);
            viewHolder.timeText = (TextView) convertView.findViewById(R.id.aa_item_title_time);

            convertView.setTag(viewHolder);
        }else{
            viewHolder= (ThumbViewHolder) convertView.getTag();
        }

        // Any exception during binding is printed and swallowed, so a failing row keeps whatever
        // was set before the exception.
        try {
            final ProtocolThumb.Data.User thumb = users.get(position);
            viewHolder.nameText.setText(thumb.getNick_name());
            viewHolder.timeText.setText(thumb.getLaud_time());
            Glide.with(context).load(thumb.getHead_little()).dontAnimate().placeholder(R.mipmap.head_icon).into(viewHolder.avatar);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return convertView;
    }


    private final class ThumbViewHolder {
        private CircleImageView avatar;
        private TextView nameText;
        private TextView timeText;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        }
    }
}
