/*
 * Shows invited users as rows, each with an avatar, a nickname, a fixed label and the user's
 * create_time. Rows are recycled through a holder kept in each view's tag, and binding reads the
 * user at the row's position.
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
import com.cynodor.bean.ProtocolInvateList;
import com.cynodor.view.widget.CircleImageView;

import java.util.List;

/**
 *
 * 邀请列表适配器
 *
 */
public class InviteListAdapter extends BaseAdapter implements View.OnClickListener {

    private Context context;
    private List<ProtocolInvateList.Data.User> users;

    public InviteListAdapter(Context context, List<ProtocolInvateList.Data.User> couponList) {

        this.context = context;
        users = couponList;
    }

    @Override
    public int getCount() {

        return users.size();
    }

    @Override
    public Object getItem(int position) {

        return users.get(position);
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        InviteViewHolder viewHolder;
        // Only a new row needs inflating and lookups; a recycled one hands back its holder from
        // the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.thumb_item, null);
            viewHolder = new InviteViewHolder();
            viewHolder.nameText = (TextView) convertView.findViewById(R.id.aa_item_title_name);
            viewHolder.avatar = (CircleImageView) convertView.findViewById(R.id.item_listview_date_img1);
            viewHolder.timeText = (TextView) convertView.findViewById(R.id.aa_item_title_time);
            viewHolder.labelText =  (TextView) convertView.findViewById(R.id.time_txt);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (InviteViewHolder) convertView.getTag();
        }
        // An exception during binding is printed. Fields not yet set keep the values of the user
        // that the recycled row showed before.
        try {
            ProtocolInvateList.Data.User thumb = users.get(position);
            viewHolder.nameText.setText(thumb.getNick_name());
            viewHolder.timeText.setText(thumb.getCreate_time());
            // The placeholder is shown while the avatar loads.
            Glide.with(context).load(thumb.getHead_little()).dontAnimate()
                    .placeholder(R.mipmap.head_icon).into(viewHolder.avatar);
            // Every row gets the same "registration time:" label.
            viewHolder.labelText.setText("注册时间：");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        }
    }

    private final class InviteViewHolder {
        private CircleImageView avatar;
        private TextView nameText;
        private TextView timeText;
        private TextView labelText;
    }
}
