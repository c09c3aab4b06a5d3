/*
 * Supplies the liker grid in a review row. It gives one avatar cell per liker and can add one
 * extra cell at the end showing the total like count. The extra cell appears when there are at
 * least five likers, or exactly four, and the count is at least 5. laudCount is parsed with
 * Integer.parseInt on each call, so it must be numeric.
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
import com.cynodor.bean.ProtocolDetail;
import com.cynodor.view.widget.CircleImageView;

import java.util.List;

public class LikeUserAdapter extends BaseAdapter {

    private List<ProtocolDetail.Info.Bask.User> users;
    private Context context;
    private ViewHolder holder;
    private String laudCount;

    public LikeUserAdapter(Context context, List<ProtocolDetail.Info.Bask.User> userJsons, String count) {
        this.users = userJsons;
        this.context = context;
        this.laudCount = count;
    }

    @Override
    public int getCount() {
        // A null list gives no cells. For example, five users with "8" give 6 cells, four users
        // with "5" give 5, four users with "4" give 4, and three users with "10" give 3.
        if (users == null) return 0;
        if( users != null && users.size() >=5 && Integer.parseInt(laudCount) >= 5){
            return users.size()+1;
        }else if (users.size() == 4 && Integer.parseInt(laudCount) >= 5 ){
            return users.size() + 1;
        } else {
            return users.size();
        }
    }

    @Override
    public Object getItem(int position) {
        return  getUser(position);
    }
    /**
     * Returns null when there is no list; otherwise it indexes the list directly.
     */
    public ProtocolDetail.Info.Bask.User getUser(int position){
        if (users == null) {
            return null;
        } else {
            return users.get(position);
        }
    }
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The holder field is replaced on every call and tracks the cell being bound, whether
            // newly inflated or recycled.
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.like_userlist_item, parent, false);
            holder.avatar = (CircleImageView) convertView.findViewById(R.id.like_user_img);
            holder.moreLayout = (LinearLayout)convertView.findViewById(R.id.more_layout);
          holder.container = (LinearLayout)convertView.findViewById(R.id.ll);
            holder.zanCount = (TextView)convertView.findViewById(R.id.zan_count);
            holder.plusIcon = (TextView) convertView.findViewById(R.id.jiahao);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // 超过4个头像，隐藏，显示累计数.
        if (position >= 4 && Integer.parseInt(laudCount) >= 5 && users.size() == 4
                || position >= 5 && users.size() >= 5) {

            // Count cell: position 4 when there are exactly four users and a count of at least 5,
            // or position 5 or later when there are five or more users. The avatar is hidden and
            // the total is shown in its place.
            holder.moreLayout.setVisibility(View.VISIBLE);;
            holder.avatar.setVisibility(View.GONE);
            // The plus icon appears only above 99; for example "120" shows it, and "99" does not.
            if(Integer.parseInt(laudCount) > 99) {
                holder.plusIcon.setVisibility(View.VISIBLE);
            } else {
                holder.plusIcon.setVisibility(View.GONE);
            }
            holder.zanCount.setText(laudCount) ;
        } else {
            // Avatar cell: both visibilities are set again because a recycled view may have been a
            // count cell.
            holder.moreLayout.setVisibility(View.GONE);
            holder.avatar.setVisibility(View.VISIBLE);
            Glide.with(context).load(users.get(position).getHead_little()).placeholder( R.mipmap.head_icon).dontAnimate().into(holder.avatar);
        }

        return convertView;
    }

    private class ViewHolder{
        private CircleImageView avatar;
        private LinearLayout container;
        private LinearLayout moreLayout;
        private TextView zanCount ;
        private  TextView plusIcon;
    }
}
