/*
 * Binds ProtocolClassifyFilter.Data.Classify items into grid or list rows. It adds service
 * details: a distance label, a tag before the name of category "1" items, and a win marker.
 * getView inflates or recycles the row and caches its children in a ViewHolder. It sets the
 * selection colour, image and list-only price, then calls bindDistance, bindTitle and one status
 * binder, in that order. Every binder writes through the shared holder field that getView sets for
 * the current row, so binders depend on being called from getView. Grid mode never touches the
 * list-only views, because those holder fields are filled only for the list layout.
 */
package com.cynodor.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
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
import com.cynodor.tools.StringUtil;

import java.text.DecimalFormat;
import java.util.List;

public class ClassifyServiceAdapter extends BaseAdapter {

    private List<ProtocolClassifyFilter.Data.Classify> beans;
    private Context context;
    /**
     * Holder of the row being bound; getView reassigns it on each call and every bind method reads
     * it.
     */
    private ViewHolder holder;
    /**
     * Item for the row currently being bound, replaced on each getView call.
     */
    private ProtocolClassifyFilter.Data.Classify currentBean;
    private DecimalFormat threeDigitFormat = new DecimalFormat("#.000");
    /**
     * Formats kilometre distances with one decimal place; for example, 1.5 becomes "1.5".
     */
    private DecimalFormat oneDigitFormat = new DecimalFormat("#.0");

    /**
     * Scratch value that each status binder recomputes before showing it as a percentage and on
     * the bar.
     */
    private int progress = 0;  //进度
    /**
     * Fixed at construction; it selects the grid or list layouts and decides whether list-only
     * views are bound.
     */
    private boolean gridView;


    public ClassifyServiceAdapter(Context context, List<ProtocolClassifyFilter.Data.Classify> beans, boolean isGridView) {
        this.beans = beans;
        this.context = context;
        // No inflater is cached; getView obtains one from the context each time it inflates a row.
        gridView = isGridView;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so getView is not asked for any row.
        return beans == null ? 0 : beans.size();
    }

    @Override
    public Object getItem(int position) {
        return beans == null ? null : beans.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so ids follow the row position rather than the item.
        return position;

    }

    @Override
    public int getViewTypeCount() {
        // Two view types keep left and right grid layouts in separate recycle pools.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Even positions give type 0 (left) and odd positions give type 1 (right); for example,
        // position 4 gives 0. In list mode both types inflate the same layout.
        return position % 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            holder = new ViewHolder();
            if (gridView) {
                switch (getItemViewType(position)) {
                    case 0:
                        convertView = LayoutInflater.from(context).inflate(R.layout.classification_pingpu_detail_service_left, parent, false);
                        break;
                    case 1:
                        convertView = LayoutInflater.from(context).inflate(R.layout.classification_pingpu_detail_service_right, parent, false);
                        break;
                }
            } else {
                // Only the list layout has distance, price, win and map views, so only this branch
                // fills those holder fields.
                convertView = LayoutInflater.from(context).inflate(R.layout.classification_liebiao_detail_service, parent, false);
                holder.distanceText = (TextView) convertView.findViewById(R.id.service_distance);
                holder.priceText = (TextView) convertView.findViewById(R.id.goods_price);
                holder.winImage = (ImageView) convertView.findViewById(R.id.zhongjiang);
                holder.mapImage = (ImageView) convertView.findViewById(R.id.ditu_img);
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
            // The holder is stored in the tag so a recycled view skips the lookups.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Exceptions during binding are printed and swallowed, so the row is returned bound as far
        // as binding got.
        try {
            // Reads the list directly; getCount keeps position inside the list's range.
            currentBean = beans.get(position);
            // Both branches set a colour, so a recycled row never keeps the last item's selection
            // colour.
            if (currentBean.isSeleted()) {
                holder.descriptionText.setTextColor(context.getResources().getColor(R.color._9999999));
            } else {
                holder.descriptionText.setTextColor(context.getResources().getColor(R.color._333333));
            }
            // Glide shows default_try until the small image arrives, without a transition
            // animation.
            Glide.with(context).load(currentBean.getImg_little()).dontAnimate().placeholder(R.mipmap.default_try).into(holder.goodsImage);


            // The price is set only in list mode because grid holders have no priceText.
            if (!gridView) {
                holder.priceText.setText("￥" + currentBean.getPrice());//商品价值
                holder.priceText.getPaint().setAntiAlias(true);//抗锯齿
                // setFlags replaces all paint flags with anti-aliasing plus strike-through,
                // drawing the price crossed out.
                holder.priceText.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG | Paint.STRIKE_THRU_TEXT_FLAG); //中划线
            }

            // Distance, title and status each depend only on the item and the shared holder set
            // above.
            bindDistance(currentBean);

            bindTitle(currentBean);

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
     * 设置服务的距离(只有列表显示的时候有distance)
     *
     * @param bean
     */
    private void bindDistance(ProtocolClassifyFilter.Data.Classify bean) {

        // Category "0" hides the distance views, and category "1" shows them only for a positive
        // range. Grid mode skips both because grid holders lack these views.
        switch (bean.getCategory()) {
            case "0":
                if (!gridView) {
                    holder.mapImage.setVisibility(View.GONE);
                    holder.distanceText.setVisibility(View.GONE);
                }
                break;
            case "1":
                if (!gridView) {
                    //0或者负数都说明有问题，不显示距离
                    if (bean.getRange() <= 0) {
                        holder.mapImage.setVisibility(View.GONE);
                        holder.distanceText.setVisibility(View.GONE);
                        // This break leaves the switch early, skipping the formatting below once
                        // the views are hidden.
                        break;
                    }
                    holder.mapImage.setVisibility(View.VISIBLE);
                    holder.distanceText.setVisibility(View.VISIBLE);

                    // A range of 1000 or more is shown in km; below that it is shown in whole
                    // metres, so 850.7 is floored to "850 m".
                    if (bean.getRange() >= 1000) {
                        // Checks that the km value has no fractional part; 2000 gives 2, so "2
                        // km". When the quotient has a fraction, such as 1.5, the "#.0" format
                        // gives "1.5 km".
                        if (bean.getRange() / 1000 % 1 == 0) {
                            // The cast applies to getRange before dividing, so this is integer
                            // division; for whole-km ranges it yields the same value.
                            int disvalue = (int) bean.getRange() / 1000;
                            holder.distanceText.setText(disvalue + " km");
                        } else {
                            holder.distanceText.setText(oneDigitFormat.format(bean.getRange() / 1000) + " km");
                        }
                    } else {
                        holder.distanceText.setText((int) Math.floor(bean.getRange()) + " m");
                    }
                }
                break;
        }
    }


    /**
     * 设置名称，是否中奖以及选择显示小图标
     *
     * @param classify
     */
    private void bindTitle(ProtocolClassifyFilter.Data.Classify classify) {
        // Category "1" names get a three-character tag prefix; category "0" shows the name
        // unchanged.
        switch (classify.getCategory()) {
            case "0":
                holder.descriptionText.setText(classify.getName());
                break;
            case "1":
                //名称前面加上店的标签
                holder.descriptionText.setText("【店】" + classify.getName());
                // The builder starts from the text just set, so the span indices line up with the
                // prefix.
                SpannableStringBuilder builder = new SpannableStringBuilder(holder.descriptionText.getText().toString());
                //设置颜色  服务的文本中：区分服务之前添加上服务的标签
                ForegroundColorSpan redSpan = new ForegroundColorSpan(context.getResources().getColor(R.color._333333));
                // The span from 0 to 3 covers exactly the three characters of the tag, colouring
                // it _333333.
                builder.setSpan(redSpan, 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.descriptionText.setText(builder);
                break;
        }

        /**
         * 如果有场景和分享 则为可见，否则为不可见
         */
        if (classify.getVisual_status() != null) {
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
        }

        // The win marker exists only in list rows. The empty check comes first because switching
        // on a null is_win would throw.
        if (!gridView) {
            //获取是否中奖说明字段
            if (!StringUtil.isEmpty(classify.getIs_win())) {
                //是否中将0表示未中奖，1表示中奖
                switch (classify.getIs_win()) {
                    case "0":  //未中
                        holder.winImage.setVisibility(View.GONE);
                        break;
                    case "1": //中奖
                        holder.winImage.setVisibility(View.VISIBLE);
                        break;
                }
            }
        }
    }


    /**
     * @param classify
     * @see ListView的显示逻辑
     */
    private void bindListStatus(ProtocolClassifyFilter.Data.Classify classify) {
        // Progress is derived from part_number and attend_number but is displayed only for the
        // running state.
        progress = ProgressUtils.computeProgress(classify.getPart_number(), classify.getAttend_number());
        // Each status sets the visibility of all three layouts, so a recycled row shows only the
        // sections for its own state.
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
                // In the running state, win_status "0" and "1" select different action images.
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
                holder.startTimeLayout.setVisibility(View.GONE);
                holder.progressLayout.setVisibility(View.GONE);
                holder.endNumberLayout.setVisibility(View.VISIBLE);
                // Ended list items show win_num followed by "人" instead of progress.
                holder.endNumberText.setText(classify.getWin_num() + "人");
                holder.actionImage.setImageResource(R.mipmap.huodong_end);
                break;
        }

    }


    /**
     * @param classify
     * @see GridView的显示逻辑
     */
    private void bindGridStatus(ProtocolClassifyFilter.Data.Classify classify) {
        // Grid holders have no end-count layout, so only progress and start time are toggled here.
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
                        //进行中／揭晓
                        holder.actionImage.setImageResource(R.mipmap.list_jinxing);
                        break;
                    case "1":
                        holder.actionImage.setImageResource(R.mipmap.list_kaijiang);
                        break;
                }
                break;
            // Ended grid items keep the bar visible but recolour the bar and the percent text in
            // gray.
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
     * Caches one row's child views; in grid rows distanceText, priceText, winImage, mapImage,
     * endNumberLayout and endNumberText stay null.
     */
    class ViewHolder {
        private TextView soldNumText;  //已售数量
        private ProgressBar progressBar; //进度条
        private ImageView goodsImage;   //商品图片
        private TextView descriptionText; //商品描述
        private LinearLayout startTimeLayout; //开始时间
        private TextView startTimeText;
        private LinearLayout progressLayout;
        private ImageView actionImage;
        private TextView distanceText; //服务的距离
        private TextView priceText;    //服务的价格
        private LinearLayout endNumberLayout; //完成人数
        private TextView endNumberText;
        private ImageView winImage;
        private ImageView mapImage; //地图标志
        private ImageView visualStatusImage;
    }
}
