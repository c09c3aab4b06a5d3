/*
 * Supplies the winner list on a detail screen. Each row shows the nickname, the address with its
 * country prefix removed, and the avatar with a fixed border. Row views are reused through a
 * holder stored in each view's tag.
 */
package com.cynodor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.util.Util;
import com.cynodor.R;
import com.cynodor.bean.ProtocolDetail;
import com.cynodor.network.DensityUtils;
import com.cynodor.view.widget.CircleImageView;

import java.util.List;

/* 中奖 */
public class WinnerAdapter extends BaseAdapter implements View.OnClickListener {

    private Context context;
    private List<ProtocolDetail.Info.Win_User> winners;
    public WinnerAdapter(Context context, List<ProtocolDetail.Info.Win_User> couponList) {
        this.context=context;
        this.winners=couponList;
    }


    @Override
    public int getCount() {
        return winners.size();
    }

    @Override
    public Object getItem(int i) {
        return winners.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View itemView, ViewGroup viewGroup) {
        // The holder comes either from a fresh inflation or from the recycled view's tag.
        ViewHolder holder = null;

        if (itemView == null){
            // Inflated with no parent, only when there is no recycled view.
            itemView = LayoutInflater.from(context).inflate(R.layout.detail_winners_item, null);
            holder = new ViewHolder();
            holder.nickname = (TextView)itemView.findViewById(R.id.winner_nickname);
            holder.address = (TextView)itemView.findViewById(R.id.winner_address);
            holder.avatar = (CircleImageView)itemView.findViewById(R.id.winner_img);
            itemView.setTag(holder);
        }else{
            holder = (ViewHolder)itemView.getTag();
        }

        // Any exception while binding is logged, and the row is still returned.
        try {
            ProtocolDetail.Info.Win_User win_user = winners.get(i);
            holder.nickname.setText(win_user.getNick_name());
            // Every "中国 " with its trailing space is removed, e.g. "中国 广东" becomes "广东". A null
            // address is shown as empty.
            String address = win_user.getAddress();
            holder.address.setText(address == null ? "" : address.replace("中国 ",""));
            // The avatar is loaded only on the main thread, with the application context.
            if (Util.isOnMainThread()) {
                Glide.with(context.getApplicationContext()).load(win_user.getHead_little()).placeholder( R.mipmap.head_icon).dontAnimate()
                        .into(holder.avatar);
            }
            // Every winner row gets the 2.2dp border, unlike record rows, where it depends on
            // is_win.
            holder.avatar.setBorderWidth(DensityUtils.dp2px(context,2.2f));
        }catch (Exception e){
            e.printStackTrace();
        }
        return itemView;
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

    private final class ViewHolder {
        private CircleImageView avatar;
        private TextView nickname;
        private TextView address;
    }

}
