/*
 * Binds User avatars, plus an optional trailing count cell, into a single row layout that switches
 * between the avatar and the count views. hasCountCell sets the number of cells. getView picks the
 * kind of cell by comparing position with users.size(). A ViewHolder tag lets recycled cells swap
 * roles.
 */
package com.cynodor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cynodor.R;
import com.cynodor.bean.ProtocolBask;
import com.cynodor.view.widget.CircleImageView;

import java.util.List;

/**
 * Liker avatars of a show in the show list. With four or five avatars and at least five likes,
 * one extra cell after them shows the like count (the columns BaskAdapter gives the grid).
 */
public class LikeAvatarAdapter extends BaseAdapter {

    private Context context;
    private List<ProtocolBask.Data.Bask.User> users;
    private String laudNum;

    public LikeAvatarAdapter(Context context, List<ProtocolBask.Data.Bask.User> users, String laudNum) {
        this.context = context;
        this.users = users;
        this.laudNum = laudNum;
    }

    private boolean hasCountCell() {
        // Example: 5 users with laudNum "12" gives true and 6 cells, while 3 users gives false
        // whatever the count. parseInt runs only when the size test passes, and then laudNum must
        // be a decimal int or NumberFormatException is thrown.
        return (users.size() == 4 || users.size() == 5) && Integer.parseInt(laudNum) >= 5;
    }

    @Override
    public int getCount() {
        return hasCountCell() ? users.size() + 1 : users.size();
    }

    @Override
    public Object getItem(int position) {
        // The count cell has no user, so it yields null.
        return position < users.size() ? users.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.like_userlist_item, parent, false);
            holder = new ViewHolder();
            holder.avatar = (CircleImageView) convertView.findViewById(R.id.like_user_img);
            holder.moreLayout = (LinearLayout) convertView.findViewById(R.id.more_layout);
            holder.countText = (TextView) convertView.findViewById(R.id.zan_count);
            holder.plusText = (TextView) convertView.findViewById(R.id.jiahao);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Both branches set both visibilities because a recycled cell may have been the other
        // kind.
        if (position == users.size()) {
            // The count cell; the plus sign only above 99.
            holder.moreLayout.setVisibility(View.VISIBLE);
            holder.avatar.setVisibility(View.GONE);
            // Example: "150" shows the plus sign and "99" hides it.
            holder.plusText.setVisibility(Integer.parseInt(laudNum) > 99 ? View.VISIBLE : View.GONE);
            holder.countText.setText(laudNum);
        } else {
            holder.moreLayout.setVisibility(View.GONE);
            holder.avatar.setVisibility(View.VISIBLE);
            // Glide loads the small head image with a default head placeholder and no fade
            // animation.
            Glide.with(context).load(users.get(position).getHead_little()).placeholder(R.mipmap.head_icon).dontAnimate().into(holder.avatar);
        }
        return convertView;
    }

    private class ViewHolder {
        private CircleImageView avatar;
        private LinearLayout moreLayout;
        private TextView countText;
        private TextView plusText;
    }
}
