/*
 * Supplies the participation-record list on a detail screen. Each row shows the nickname, the
 * address with its IP, a serial number formatted through a string resource, the creation time and
 * the avatar. Winning records get a crown and an avatar border. Row views are reused through a
 * holder stored in each view's tag.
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
import com.bumptech.glide.util.Util;
import com.cynodor.R;
import com.cynodor.bean.ProtocolDetail;
import com.cynodor.network.DensityUtils;
import com.cynodor.tools.DateUtil;
import com.cynodor.view.widget.CircleImageView;

import java.util.List;

public class RecordAdapter2 extends BaseAdapter {

    private Context context;
    private List<ProtocolDetail.Info.Recored> records;

    public RecordAdapter2(Context context, List<ProtocolDetail.Info.Recored> couponList) {
        this.context=context;
        this.records=couponList;
    }

    @Override
    public int getCount() {
        return records.size();
    }

    @Override
    public Object getItem(int i) {
        return records.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View itemView, ViewGroup viewGroup) {
        ViewHolder holder;
        // A new row is inflated only when the list has no recycled view to hand over.
        if (itemView == null) {
            itemView=LayoutInflater.from(context).inflate(R.layout.detail_recored_item, null);
            holder=new ViewHolder();
            holder.name=(TextView) itemView.findViewById(R.id.item_listview_date_name1);
            holder.date=(TextView) itemView.findViewById(R.id.item_listview_date_date1);
            holder.address=(TextView) itemView.findViewById(R.id.item_listview_date_address1);
            holder.avatar=(CircleImageView) itemView.findViewById(R.id.item_listview_date_img1);
            holder.serialNumber=(TextView) itemView.findViewById(R.id.serial_number);
            holder.crown=(ImageView) itemView.findViewById(R.id.crown);
            itemView.setTag(holder);
        }else{
            holder=(ViewHolder) itemView.getTag();
        }

        // Any exception while binding is logged, and the row is still returned, possibly only
        // partly filled.
        try {
            ProtocolDetail.Info.Recored record = records.get(i);
            holder.name.setText(record.getNick_name());
            // Address A and IP B are shown as "(A IP：B)".
            holder.address.setText("("+record.getAddress()+" IP："+record.getIp()+")");
            // take_no is passed as the argument to the serial_number format string.
            holder.serialNumber.setText(String.format(context.getResources().getString(R.string.serial_number), record.getTake_no()));
            holder.date.setText(DateUtil.toMillisDateTime(record.getCreate_time()));

            // The avatar is loaded only on the main thread, with the application context.
            if (Util.isOnMainThread()) {
                Glide.with(context.getApplicationContext()).load(record.getHead_little()).placeholder( R.mipmap.head_icon).dontAnimate()
                        .into(holder.avatar);
            }
            // is_win "0" hides the crown and removes the border, and "1" shows the crown with a
            // 2.2dp border. Any other value leaves both as the recycled view had them.
            if ("0".equals(record.getIs_win())) {
                holder.crown.setVisibility(View.GONE);
                holder.avatar.setBorderWidth(0);
            } else if ("1".equals(record.getIs_win())) {
                holder.crown.setVisibility(View.VISIBLE);
                holder.avatar.setBorderWidth(DensityUtils.dp2px(context, 2.2f));
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return itemView;
    }

    private final class ViewHolder {
        private CircleImageView avatar;
        private TextView name;
        private TextView address;
        private TextView date;
        private TextView serialNumber;
        private ImageView crown;
    }
}
