/*
 * Binds win records into rows showing an opening time, a congratulation line, a product image, a
 * horizontal row of winner avatars and, for larger groups, a total-winners label. Each holder
 * keeps one pre-inflated avatar view, which is used for the first winner. On every bind,
 * addAvatars clears the avatar row and inflates a new view for each further winner. The
 * congratulation text comes from TextUtil: the counted form when win_total exceeds one, otherwise
 * the simple form.
 */
package com.cynodor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cynodor.R;
import com.cynodor.bean.ProtocolWinAccount;
import com.cynodor.tools.TextUtil;

import java.util.ArrayList;
import java.util.List;

public class WinAccountAdapter extends BaseAdapter {

    private Context context;
    private List<ProtocolWinAccount.Data.WinAccount> winAccounts;

    public WinAccountAdapter(Context context, List<ProtocolWinAccount.Data.WinAccount> list) {
        this.context = context;
        winAccounts = list;
    }


    @Override
    public int getCount() {
        // The list must be non-null; size() is called on it directly.
        return winAccounts.size();
    }

    @Override
    public Object getItem(int position) {
        return winAccounts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        WinAccountViewHolder holder = null;
        if (convertView == null) {
            holder = new WinAccountViewHolder();
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.win_account_item, null);
            holder = new WinAccountViewHolder();
            // Inflated once per holder and reused as the first winner's avatar on every bind of
            // this row.
            holder.headerView = LayoutInflater.from(context).inflate(R.layout.win_accountheader_item, null);
            holder.dateText = (TextView) convertView.findViewById(R.id.win_date);
            holder.titleText = (TextView) convertView.findViewById(R.id.title_text);
            holder.winTotalText = (TextView) convertView.findViewById(R.id.win_text_num);
            holder.shopImage = (ImageView) convertView.findViewById(R.id.shop_image);
            holder.winLayout = (LinearLayout) convertView.findViewById(R.id.linear_win);

            convertView.setTag(holder);
        } else {
            holder = (WinAccountViewHolder) convertView.getTag();
        }
        try {
            ProtocolWinAccount.Data.WinAccount winbean = winAccounts.get(position);
            holder.dateText.setText(winbean.getOpen_win_time());
            // win_total must parse as an integer; "3" selects the counted span with the total,
            // while "1" selects the simple span without it.
            if(Integer.parseInt(winbean.getWin_total())>1){
                // user_list must have at least one entry, since its first user's nickname leads
                // the line.
                holder.titleText.setText(TextUtil.createCongratsSpan(context,
                        winbean.getUser_list().get(0).getNick_name(),
                        winbean.getWin_total(),
                        winbean.getName(),R.color.login_regist_color));
            }else{
                holder.titleText.setText(TextUtil.createCongratsSimpleSpan(context,
                        winbean.getUser_list().get(0).getNick_name(),
                        winbean.getName(),R.color.login_regist_color));
            }
            // img_little must be non-empty; only its first image is shown.
            Glide.with(context).load(winbean.getImg_little().get(0)).dontAnimate().placeholder(R.mipmap.default_try).into(holder.shopImage);
            addAvatars(winAccounts.get(position).getUser_list(), holder.winLayout, holder.headerView);
            // More than four winners (five or more) shows the R.string.win_total text formatted
            // with win_total; four or fewer hides the label.
            if (winAccounts.get(position).getUser_list().size() > 4) {
                holder.winTotalText.setVisibility(View.VISIBLE);
                holder.winTotalText.setText(String.format(context.getResources().getString(R.string.win_total), winbean.getWin_total()));
            } else {
                holder.winTotalText.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // Any exception while binding is printed and swallowed, leaving the row partly bound.
            e.printStackTrace();
        }
        return convertView;
    }

    private void addAvatars(ArrayList<ProtocolWinAccount.Data.WinAccount.User> user_list, LinearLayout linear_win, View headerView) {
        // Clearing first keeps a recycled row from piling up avatars from its last bind. It also
        // detaches headerView so it can be added again below.
        linear_win.removeAllViews();
        for (int i = 0; i < user_list.size(); i++) {
            // a view can only have one parent, so every further avatar needs its own view
            View avatarView = i == 0 ? headerView : LayoutInflater.from(context).inflate(R.layout.win_accountheader_item, null);
            linear_win.addView(avatarView);
            ImageView networkImageView = (ImageView) avatarView.findViewById(R.id.networkImageView);
            final ProtocolWinAccount.Data.WinAccount.User winbean = user_list.get(i);
            Glide.with(context).load(winbean.getHead_little()).dontAnimate().placeholder(R.mipmap.head_icon).into(networkImageView);
        }
    }

    /*
     * 内部类：优化listview
     *
     */
    private final class WinAccountViewHolder {
        private TextView dateText;
        private TextView titleText;
        private TextView winTotalText;
        private ImageView shopImage;
        private LinearLayout winLayout;
        private View headerView;

    }
}
