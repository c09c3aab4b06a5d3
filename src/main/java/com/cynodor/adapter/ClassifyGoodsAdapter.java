/*
 * Binds a list of ProtocolClassifyFilter.Data.Classify items into rows, either as a two-column
 * grid or as a single-column list, chosen once by the constructor flag. getView inflates or
 * recycles a row and caches its child views in a ViewHolder. It then sets the selection colour,
 * image, badge, name and price, and hands off to bindGridStatus or bindListStatus. Those pick
 * which of start time, progress or end count to show from the item's activity_status. Every binder
 * reads the shared holder field, so binders work only when called from getView after holder has
 * been set for the current row.
 */
package com.cynodor.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cynodor.R;
import com.cynodor.bean.ProtocolClassifyFilter;
import com.cynodor.network.ProgressUtils;
import com.cynodor.tools.DateUtil;

import java.text.DecimalFormat;
import java.util.List;

public class ClassifyGoodsAdapter extends BaseAdapter {
    private List<ProtocolClassifyFilter.Data.Classify> beans;
    private Context context;
    private LayoutInflater inflater = null;
    /**
     * Holder of the row currently being bound; getView reassigns it on every call and the bind
     * methods read it, so it is only meaningful during a getView call.
     */
    private ViewHolder holder;
    /**
     * Item for the row being bound, overwritten on each getView call.
     */
    private ProtocolClassifyFilter.Data.Classify currentBean;
    private DecimalFormat threeDigitFormat = new DecimalFormat("#.000");

    /**
     * Last result of ProgressUtils.computeProgress; each status binder recomputes it before use,
     * so it carries no per-item state.
     */
    private int progress = 0;  //进度
    /**
     * Fixed at construction: true selects the grid layouts and bindGridStatus, false selects the
     * list layout and bindListStatus.
     */
    private boolean gridView;

    public ClassifyGoodsAdapter(Context context, List<ProtocolClassifyFilter.Data.Classify> beans, boolean isGridView) {
        this.beans = beans;
        this.context = context;
        gridView = isGridView;
        // The inflater is looked up once here and reused for every row that getView inflates.
        inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so no rows are requested from getView.
        return beans == null ? 0 : beans.size();
    }

    @Override
    public Object getItem(int position) {
        return beans == null ? null : beans.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow the row position, not the item.
        return position;

    }

    @Override
    public int getViewTypeCount() {
        // Two view types keep recycled left and right grid layouts apart, so a left row is never
        // reused at a right position.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Even positions are type 0 and odd positions are type 1; for example, position 5 gives 1,
        // which selects the right layout. In list mode both types inflate the same layout.
        return position % 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            holder = new ViewHolder();
            // Grid layouts alternate by column; grid holders get no price or end-count views, so
            // those fields stay null.
            if (gridView) {
                switch (getItemViewType(position)) {
                    case 0:
                        convertView = inflater.inflate(R.layout.classification_pingpu_detail_service_left, parent, false);
                        break;
                    case 1:
                        convertView = inflater.inflate(R.layout.classification_pingpu_detail_service_right, parent, false);
                        break;
                }
            } else {
                // Only the list layout has price and end-count views, so only this branch fills
                // those holder fields.
                convertView = inflater.inflate(R.layout.classification_liebiao_detail_goods, parent, false);
                holder.priceText = (TextView) convertView.findViewById(R.id.goods_price);
                holder.endNumberLayout = (LinearLayout) convertView.findViewById(R.id.ll_end_number);
                holder.endNumberText = (TextView) convertView.findViewById(R.id.end_number);
            }
            holder.descriptionText = (TextView) convertView.findViewById(R.id.goods_description);
            holder.progressLayout = (LinearLayout) convertView.findViewById(R.id.ll_progress);
            holder.startTimeLayout = (LinearLayout) convertView.findViewById(R.id.ll_start_time);
            holder.startTimeText = (TextView) convertView.findViewById(R.id.start_time);
            holder.soldNumText = (TextView) convertView.findViewById(R.id.sold_num);
            holder.actionImage = (ImageView) convertView.findViewById(R.id.immediately_participation);
            holder.goodsImage = (ImageView) convertView.findViewById(R.id.goods_img);
            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.cpb_progresbar);
            holder.visualStatusImage = (ImageView) convertView.findViewById(R.id.visual_status_img);
            // The tag keeps the holder with the view, so a recycled view skips the findViewById
            // lookups.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Any exception while binding is printed and swallowed, so the row is still returned,
        // bound as far as it got.
        try {
            currentBean = (ProtocolClassifyFilter.Data.Classify) getItem(position);
            // Both branches set the colour so that a recycled row never keeps the previous item's
            // selection colour.
            if (currentBean.isSeleted()) {
                holder.descriptionText.setTextColor(context.getResources().getColor(R.color._9999999));
            } else {
                holder.descriptionText.setTextColor(context.getResources().getColor(R.color._333333));
            }
            // Glide shows default_try until the small image loads, with no transition animation.
            Glide.with(context).load(currentBean.getImg_little()).dontAnimate().placeholder(R.mipmap.default_try).into(holder.goodsImage);
            bindVisualAndName(currentBean);

            // priceText is null for grid rows, so the price is only shown in list rows.
            if (holder.priceText != null) {
                holder.priceText.setText("￥" + currentBean.getPrice());//商品价值
                holder.priceText.getPaint().setAntiAlias(true);//抗锯齿
                // setFlags replaces all paint flags; it keeps anti-aliasing and adds
                // strike-through, so the price is drawn crossed out.
                holder.priceText.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG | Paint.STRIKE_THRU_TEXT_FLAG); //中划线
            }
            if (gridView) {
                bindGridStatus(currentBean);
            } else {
                bindListStatus(currentBean);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }

    /**
     * 是否选择的图标显示
     *
     * @param classify
     */
    private void bindVisualAndName(ProtocolClassifyFilter.Data.Classify classify) {

        // Status "0" hides the badge, and "1" and "2" show different icons. The visible cases set
        // visibility again because the recycled row may have had the badge hidden.
        switch (classify.getVisual_status()) {
            case "0":
                holder.visualStatusImage.setVisibility(View.GONE);
                break;
            case "1":  //场景
                holder.visualStatusImage.setVisibility(View.VISIBLE);
                holder.visualStatusImage.setImageResource(R.mipmap.list_scene);
                break;
            case "2":   //分享
                holder.visualStatusImage.setVisibility(View.VISIBLE);
                holder.visualStatusImage.setImageResource(R.mipmap.list_share);
                break;
        }

        holder.descriptionText.setText(classify.getName());
    }


    /**
     * @param classify
     * @see ListView的显示逻辑 进度条，开始时间，和中奖人数按键
     */
    private void bindListStatus(ProtocolClassifyFilter.Data.Classify classify) {
        // Progress is derived from the item's part_number and attend_number and is only displayed
        // in the running case "1".
        progress = ProgressUtils.computeProgress(classify.getPart_number(), classify.getAttend_number());
        // Each status sets the visibility of all three layouts, so a recycled row never shows
        // sections left over from another state.
        switch (classify.getActivity_status()) {
            case "0":   // （预备）  显示 开始时间
                holder.progressLayout.setVisibility(View.GONE);
                holder.startTimeLayout.setVisibility(View.VISIBLE);
                holder.endNumberLayout.setVisibility(View.GONE);
                //设置开始时间
                holder.startTimeText.setText(DateUtil.toShortDateTime(classify.getStart_time()));
                holder.actionImage.setImageResource(R.mipmap.huodong_yuyue);
                break;
            case "1":   //（进行中）  显示 进度条
                holder.progressLayout.setVisibility(View.VISIBLE);
                holder.startTimeLayout.setVisibility(View.GONE);
                holder.endNumberLayout.setVisibility(View.GONE);
                holder.progressBar.setBackground(context.getResources().getDrawable(R.drawable.classification_progressbar_red));
                holder.progressBar.setProgressDrawable(context.getResources().getDrawable(R.drawable.shape_progressbar_red));
                holder.soldNumText.setText(progress + "%");
                holder.soldNumText.setTextColor(context.getResources().getColor(R.color._f86825));
                holder.progressBar.setProgress(progress);
                String winStatus = classify.getWin_status();
                // Within the running state, win_status "0" and "1" choose different action images.
                switch (winStatus) {
                    case "0":
                        //进行中／揭晓
                        holder.actionImage.setImageResource(R.mipmap.huodong_jinxing);
                        break;
                    case "1":
                        holder.actionImage.setImageResource(R.mipmap.huodong_kaijiang);
                        break;
                }
                break;
            case "2": //已结束     显示 人数
                holder.progressLayout.setVisibility(View.GONE);
                holder.startTimeLayout.setVisibility(View.GONE);
                holder.endNumberLayout.setVisibility(View.VISIBLE);
                // Ended items show win_num followed by "人" in place of progress or start time.
                holder.endNumberText.setText(classify.getWin_num() + "人");
                holder.actionImage.setImageResource(R.mipmap.huodong_end);
                break;
        }
    }


    /**
     * @param classify
     * @see GirdView的显示逻辑
     */
    private void bindGridStatus(ProtocolClassifyFilter.Data.Classify classify) {
        // Grid rows have no end-count layout, so only the progress and start-time layouts are
        // toggled here.
        progress = ProgressUtils.computeProgress(classify.getPart_number(), classify.getAttend_number());
        switch (classify.getActivity_status()) {
            case "0":  // （预备）  显示 开始时间
                holder.progressLayout.setVisibility(View.GONE);
                holder.startTimeLayout.setVisibility(View.VISIBLE);
                //设置开始时间
                holder.startTimeText.setText(DateUtil.toShortDateTime(classify.getStart_time()));
                holder.actionImage.setImageResource(R.mipmap.list_yuyue);
                break;
            case "1":   //（进行中）  显示 进度条
                holder.progressLayout.setVisibility(View.VISIBLE);
                holder.startTimeLayout.setVisibility(View.GONE);
                holder.progressBar.setBackground(context.getResources().getDrawable(R.drawable.classification_progressbar_red));
                holder.progressBar.setProgressDrawable(context.getResources().getDrawable(R.drawable.shape_progressbar_red));
                holder.soldNumText.setText(progress + "%");
                holder.soldNumText.setTextColor(context.getResources().getColor(R.color._f86825));
                holder.progressBar.setProgress(progress);
                String winStatus = classify.getWin_status();
                switch (winStatus) {
                    case "0":
                        // 进行中／揭晓
                        holder.actionImage.setImageResource(R.mipmap.list_jinxing);
                        break;
                    case "1":
                        holder.actionImage.setImageResource(R.mipmap.list_kaijiang);
                        break;
                }
                break;
            // Ended grid items keep the progress bar visible but switch the bar drawables and the
            // percent text to gray.
            case "2": //已结束     显示 灰色进度条
                holder.progressLayout.setVisibility(View.VISIBLE);
                holder.startTimeLayout.setVisibility(View.GONE);
                holder.progressBar.setBackground(context.getResources().getDrawable(R.drawable.classification_progressbar_gray));
                holder.progressBar.setProgressDrawable(context.getResources().getDrawable(R.drawable.shape_progressbar_gray));
                holder.soldNumText.setText(progress + "%");
                holder.soldNumText.setTextColor(context.getResources().getColor(R.color._797979));
                holder.progressBar.setProgress(progress);
                holder.actionImage.setImageResource(R.mipmap.list_end);
                break;
        }
    }


    /**
     * Caches one row's child views; in grid rows priceText, endNumberLayout and endNumberText stay
     * null.
     */
    private class ViewHolder {
        private TextView soldNumText;  //已售数量
        private ProgressBar progressBar; //进度条
        private ImageView goodsImage;   //商品图片
        private TextView descriptionText; //商品描述
        private LinearLayout startTimeLayout; //开始时间
        private TextView startTimeText;
        private LinearLayout progressLayout;
        private ImageView actionImage;
        private TextView priceText;    //服务的价格
        private LinearLayout endNumberLayout; //完成人数
        private TextView endNumberText;
        private ImageView visualStatusImage;
    }
}
