/*
 * Lists participation records. Each row shows a nickname, a location with IP, a formatted serial
 * number, the creation time and an avatar, and winning records get a crown and an avatar border.
 * getView inflates the row once, caches its widgets in a ViewHolder tag, and rebinds them from the
 * record at the given position.
 */
package com.cynodor.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cynodor.R;
import com.cynodor.bean.ProtocolRecored.Data.Recored;
import com.cynodor.network.DensityUtils;
import com.cynodor.tools.DateUtil;
import com.cynodor.view.widget.CircleImageView;

import java.util.List;

/**
 * 产品内容列表，适配器
 */
public class RecordAdapter extends BaseAdapter implements View.OnClickListener {

    private List<Recored> records;
    private Context context;

    public RecordAdapter(Context context, List<Recored> couponList) {
        this.context = context;
        this.records = couponList;
    }

    @Override
    public int getCount() {
        // getCount and getItem use records directly, so the list given to the constructor must not
        // be null.
        return records.size();
    }

    @Override
    public Object getItem(int position) {
        return records.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.recored_item, null);

            viewHolder = new ViewHolder();
            viewHolder.nameView = (TextView) convertView
                    .findViewById(R.id.item_listview_date_name1);
            viewHolder.dateView = (TextView) convertView
                    .findViewById(R.id.item_listview_date_date1);
            viewHolder.addressView = (TextView) convertView
                    .findViewById(R.id.item_listview_date_address1);
            viewHolder.serialNumberView = (TextView) convertView
                    .findViewById(R.id.serial_number);
            viewHolder.avatar = (CircleImageView) convertView
                    .findViewById(R.id.item_listview_date_img1);
            viewHolder.crownView = (ImageView) convertView
                    .findViewById(R.id.crown);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        try {
            Recored recored = records.get(position);
            viewHolder.nameView.setText(recored.getNick_name());
            // Produces text of the form "(address IP：ip)", with a space between the address and
            // the IP label.
            viewHolder.addressView.setText("(" + recored.getAddress() + " " + "IP：" + recored.getIp() + ")");
            // The serial_number string resource is the String.format pattern, filled with take_no.
            viewHolder.serialNumberView.setText(String.format(context.getResources().getString(R.string.serial_number), recored.getTake_no()));
            viewHolder.dateView.setText(DateUtil.toMillisDateTime(recored.getCreate_time()));
            Glide.with(context)
                    .load(recored.getHead_little())// 图片地址
                    .dontAnimate()
                    .placeholder(R.mipmap.head_icon)// 默认头像
                    .into(viewHolder.avatar);

            // This width is replaced in both branches below. is_win "0" clears the border and
            // hides the crown. Any other value, including null, sets 2.2 dp and shows the crown.
            viewHolder.avatar.setBorderWidth(DensityUtils.dp2px(context, 2.2f));
            if ("0".equals(recored.getIs_win())) {
                viewHolder.avatar.setBorderWidth(0);
                viewHolder.crownView.setVisibility(View.GONE);
            }
            else {
                viewHolder.avatar.setBorderWidth(DensityUtils.dp2px(context, 2.2f));
                viewHolder.crownView.setVisibility(View.VISIBLE);
            }

        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
        return convertView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            default:
                break;
        }
    }

    /**
     * Widgets of one row, found once per inflated view and kept as its tag.
     */
    private final class ViewHolder {
        private TextView nameView;
        private TextView dateView;
        private TextView addressView;
        private TextView serialNumberView;
        private CircleImageView avatar;
        private ImageView crownView;
    }
}
