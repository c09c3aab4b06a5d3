/*
 * Binds a list of winner records into rows showing a nickname, an address-and-IP line, a formatted
 * serial number, a take time and a bordered round avatar. Views are looked up once per inflated
 * row and kept in a WinnersViewHolder stored as the row's tag, so recycled rows skip the lookups.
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
import com.cynodor.bean.ProtocolTheWinners;
import com.cynodor.tools.DateUtil;
import com.cynodor.view.widget.CircleImageView;

import java.util.List;

public class WinnersAdapter extends BaseAdapter implements View.OnClickListener {

    private Context context;
    private List<ProtocolTheWinners.Data.TheWinners> winners;

    public WinnersAdapter(Context context, List<ProtocolTheWinners.Data.TheWinners> couponList) {
        this.context = context;
        winners=couponList;
    }

    @Override
    public int getCount() {
        // The list must be non-null; size() is called on it directly.
        return winners.size();
    }

    @Override
    public Object getItem(int position) {
        return winners.get(position);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        WinnersViewHolder viewHolder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.recored_item, null);
            viewHolder = new WinnersViewHolder();
            viewHolder.addressText = (TextView) convertView.findViewById(R.id.item_listview_date_address1);
            viewHolder.nameText = (TextView) convertView.findViewById(R.id.item_listview_date_name1);
            viewHolder.dateText = (TextView) convertView.findViewById(R.id.item_listview_date_date1);
            // Looks up the same view id as addressText, so both holder fields point to one
            // TextView.
            viewHolder.ipText = (TextView) convertView.findViewById(R.id.item_listview_date_address1);
            viewHolder.serialText = (TextView) convertView.findViewById(R.id.serial_number);
            viewHolder.avatar = (CircleImageView) convertView.findViewById(R.id.item_listview_date_img1);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (WinnersViewHolder) convertView.getTag();
        }
        try {
            ProtocolTheWinners.Data.TheWinners winnersbean = winners.get(position);

            // Because addressText and ipText are the same view, this plain address is replaced by
            // the bracketed address-and-IP text set below.
            viewHolder.addressText.setText(winnersbean.getAddress());

            viewHolder.nameText.setText(winnersbean.getNick_name());
            // Builds text such as "(address IP：ip)" from the record's address and ip values.
            viewHolder.ipText.setText("("+winnersbean.getAddress()+" IP："+winnersbean.getIp()+")");
            // take_no is inserted into the R.string.serial_number format string.
            viewHolder.serialText.setText(String.format(context.getResources().getString(R.string.serial_number), winnersbean.getTake_no()));
            // take_time is formatted by DateUtil.toMillisDateTime.
            viewHolder.dateText.setText(DateUtil.toMillisDateTime(winnersbean.getTake_time()));
            Glide.with(context).load(winnersbean.getHead_little()).dontAnimate().placeholder(R.mipmap.head_icon).into(viewHolder.avatar);
            // The 2.2dp border is converted to pixels for the current screen density.
            viewHolder.avatar.setBorderWidth(com.cynodor.network.DensityUtils.dp2px(context, 2.2f));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }

    /**
     * 内部类：优化listview
     *
     */
    private final class WinnersViewHolder {
        private CircleImageView avatar;
        private TextView nameText;
        private TextView dateText;
        private TextView addressText;
        private TextView ipText;
        private TextView serialText;
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }
}
