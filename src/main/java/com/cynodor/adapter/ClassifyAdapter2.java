/*
 * Binds product entries (Classify) into rows: image, name, struck-through price, distance, win and
 * visual-status badges, and an activity panel showing a start time, a progress bar or a winner
 * count. getView inflates or reuses a row and stores its ViewHolder in the shared holder field. It
 * then calls bindDistance, bindNameAndBadges and bindActivityStatus, which all write into that
 * field instead of taking the holder as an argument. These helpers therefore act on the row most
 * recently handled by getView, and must run after it has set holder and currentClassify.
 */
package com.cynodor.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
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
import com.cynodor.bean.ProtocolClassifyFilter.Data.Classify;
import com.cynodor.network.ProgressUtils;
import com.cynodor.tools.DateUtil;

import java.text.DecimalFormat;
import java.util.List;

/**
 * 产品内容列表，适配器
 */
public class ClassifyAdapter2 extends BaseAdapter {

    private List<Classify> classifies;
    private Context context;
    /**
     * Row currently being bound; the bind helpers read it, so it only refers to the right row
     * during a getView call.
     */
    private ViewHolder holder;
    /**
     * One fraction digit, used for kilometre distances that are not whole, such as 1.5 km.
     */
    private DecimalFormat oneDecimalFormat = new DecimalFormat("#.0");
    private DecimalFormat threeDecimalFormat = new DecimalFormat("#.000");
    private Classify currentClassify;
    /**
     * Percentage computed in bindActivityStatus for the current row; both the label and the bar
     * show it.
     */
    private int progress = 0;
    private boolean isGridView;

    public ClassifyAdapter2(Context context,
                            List<Classify> beans, boolean isGridView) {
        this.classifies = beans;
        this.context = context;
        this.isGridView = isGridView;
    }

    @Override
    public int getCount() {
        return classifies == null ? 0 : classifies.size();
    }

    @Override
    public Object getItem(int position) {
        return classifies == null ? null : classifies.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    // 如果返回的view有差异，则此处必须重写
    @Override
    public int getViewTypeCount() {
        // Must match the number of distinct values getItemViewType returns, here 0 and 1.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Rows alternate type by parity, so rows 0, 2, 4 are recycled only among themselves and
        // rows 1, 3, 5 likewise, although both types inflate the same layout.
        return position % 2;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A fresh row looks up every widget once and caches them in the tag, so recycled rows skip
        // findViewById.
        if (convertView == null) {
            // 获取list_item布局文件的视图
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.classification_liebiao_detail_service, parent, false);

            // 获取控件对象
            holder.nameView = (TextView) convertView.findViewById(R.id.goods_description);
            holder.progressLayout = (LinearLayout) convertView.findViewById(R.id.ll_progress);
            holder.startTimeLayout = (LinearLayout) convertView.findViewById(R.id.ll_start_time);
            holder.priceView = (TextView) convertView.findViewById(R.id.start_time);
            holder.distanceView = (TextView) convertView.findViewById(R.id.service_distance);
            holder.soldNumView = (TextView) convertView.findViewById(R.id.sold_num);

            holder.immediateButton = (ImageView) convertView.findViewById(R.id.immediately_participation);
            holder.image = (ImageView) convertView.findViewById(R.id.goods_img);
            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.cpb_progresbar);
            holder.locationIcon = (ImageView) convertView.findViewById(R.id.ditu_img);
            holder.winBadge = (ImageView) convertView.findViewById(R.id.zhongjiang);
            holder.priceTextView = (TextView) convertView.findViewById(R.id.goods_price);
            holder.visualStatusImage = (ImageView) convertView.findViewById(R.id.visual_status_img);

            holder.endNumberLayout = (LinearLayout) convertView.findViewById(R.id.ll_end_number);
            holder.startTimeView = (TextView) convertView.findViewById(R.id.end_number);

            /**
             * 设置结构体到view
             */
            convertView.setTag(holder);
        } else holder = (ViewHolder) convertView.getTag();
        // 将数据映射到页面
        try {
            // 得到指定位置的classify对象
            currentClassify = classifies.get(position);
            /**
             * 根据是否被选中，设置不同的字体颜色
             */
            if (currentClassify.isSeleted()) {
                holder.nameView.setTextColor(context.getResources().getColor(R.color._9999999));
            } else {
                holder.nameView.setTextColor(context.getResources().getColor(R.color._333333));
            }
            // dontAnimate stops a recycled row from fading between the old and new image; the
            // placeholder shows until the load completes.
            Glide.with(context)
                    .load(currentClassify.getImg_little())// 图片地址
                    .dontAnimate()
                    .placeholder(R.mipmap.default_try)// 默认图片
                    .into(holder.image);

            // The name set here is overwritten by bindNameAndBadges for categories "0" and "1";
            // other categories keep this plain text.
            holder.nameView.setText(currentClassify.getName());
            holder.priceTextView.setText("￥" + currentClassify.getPrice());
            holder.priceTextView.getPaint().setAntiAlias(true);//抗锯齿

            // setFlags replaces every paint flag with anti-aliasing plus strike-through, so the
            // price is always drawn crossed out.
            holder.priceTextView.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG | Paint.STRIKE_THRU_TEXT_FLAG);//中划线
            bindDistance(currentClassify);
            bindNameAndBadges(currentClassify);
            bindActivityStatus(currentClassify);
        } catch (Exception e) {
            // Any exception during binding is only logged, and the row is returned with whatever
            // was set before it.
            e.printStackTrace();
        }

        return convertView;
    }

    /**
     * 绑定距离
     *
     * @param classify 实体
     */
    private void bindDistance(Classify classify){
        // Reads currentClassify instead of the argument; getView sets both to the same entry
        // before calling. Category "0" hides the distance, and "1" shows it only for a positive
        // range. Any other category keeps the recycled row's visibility.
        switch (currentClassify.getCategory()) {
            case "0":	// 品牌商
                holder.locationIcon.setVisibility(View.GONE);
                holder.distanceView.setVisibility(View.GONE);
                break;

            case "1":	// 实体商户
                if (currentClassify.getRange() <= 0) {
                    holder.locationIcon.setVisibility(View.GONE);
                    holder.distanceView.setVisibility(View.GONE);
                }
                else {
                    holder.locationIcon.setVisibility(View.VISIBLE);
                    holder.distanceView.setVisibility(View.VISIBLE);
                    // 距离单位转化
                    if(currentClassify.getRange() >= 1000) {
                        if(currentClassify.getRange() / 1000 % 1 == 0) {
                            // The cast binds to the range before the division, so integer division
                            // yields whole kilometres.
                            holder.distanceView.setText(((int)currentClassify.getRange() / 1000) + " km");
                        }
                        else holder.distanceView.setText(oneDecimalFormat.format(currentClassify.getRange() / 1000) + " km");
                    }
                    else holder.distanceView.setText(((int)Math.floor(currentClassify.getRange())) + " m");
                }
                break;

            default:
                break;
        }
    }

    /**
     * 绑定名字和徽章
     *
     * @param classify 实体
     */
    private void bindNameAndBadges(Classify classify){
        switch (classify.getCategory()) {
            case "0":	// 品牌商
                holder.nameView.setText(classify.getName());
                break;

            case "1":	// 实体商户
                // The "【店】" prefix is three characters long, so the span from 0 to 3 below colours
                // exactly the prefix.
                holder.nameView.setText("【店】" + classify.getName());
                /* 设置前三个字的颜色 */
                SpannableStringBuilder spannable = new SpannableStringBuilder(holder.nameView.getText().toString());
                ForegroundColorSpan span1 = new ForegroundColorSpan(context.getResources().getColor(R.color._333333));
                spannable.setSpan(span1, 0, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.nameView.setText(spannable);
                break;

            default:
                break;
        }

        /* 是否中奖 */
        switch (classify.getIs_win()) {
            case "0":	// 用户中奖标记位(0,1)
                holder.winBadge.setVisibility(View.GONE);
                break;

            case "1":
                holder.winBadge.setVisibility(View.VISIBLE);
                break;

            default:
                break;
        }

        /* 可视化状态标记位(0,1,2) */
        switch (classify.getVisual_status()) {
            case "0":
                holder.visualStatusImage.setVisibility(View.GONE);
                break;
            case "1":	// 场景
                holder.visualStatusImage.setVisibility(View.VISIBLE);
                holder.visualStatusImage.setImageResource(R.mipmap.list_scene);
                break;
            case "2":
                holder.visualStatusImage.setVisibility(View.VISIBLE);
                holder.visualStatusImage.setImageResource(R.mipmap.list_share);
                break;

            default:
                break;
        }
    }

    /**
     * 绑定活动状态
     *
     * @param classify 实体
     */
    public void bindActivityStatus(Classify classify) {
        // Computed before the switch, even for statuses that do not display it.
        progress = ProgressUtils.computeProgress(classify.getPart_number(), classify.getAttend_number());
        // Each known status shows one of the three panels and hides the other two. With no default
        // branch, an unknown status leaves the recycled panels untouched.
        switch (classify.getActivity_status()) {
            case "0":	// 预约中
                holder.progressLayout.setVisibility(View.GONE);
                holder.startTimeLayout.setVisibility(View.VISIBLE);
                holder.endNumberLayout.setVisibility(View.GONE);
                holder.priceView.setText(DateUtil.toShortDateTime(classify.getStart_time()));
                holder.immediateButton.setImageResource(R.mipmap.huodong_yuyue);
                break;

            case "1":	// 抽奖
                holder.progressLayout.setVisibility(View.VISIBLE);
                holder.startTimeLayout.setVisibility(View.GONE);
                holder.endNumberLayout.setVisibility(View.GONE);

                // Red drawables and text colour mark a running draw; the label shows the same
                // progress with a % suffix.
                holder.progressBar.setBackground(context.getResources().getDrawable(R.drawable.classification_progressbar_red));
                holder.progressBar.setProgressDrawable(context.getResources().getDrawable(R.drawable.shape_progressbar_red));
                holder.soldNumView.setText(progress + "%");
                holder.soldNumView.setTextColor(context.getResources().getColor(R.color._f86825));
                holder.progressBar.setProgress(progress);

                // Win status only chooses the button image; other values keep the recycled image.
                switch (classify.getWin_status()) {
                    case "0":	// 抽奖进行中
                        holder.immediateButton.setImageResource(R.mipmap.huodong_jinxing);
                        break;

                    case "1": // 开奖中
                        holder.immediateButton.setImageResource(R.mipmap.huodong_kaijiang);
                        break;

                    default:
                        break;
                }
                break;

            case "2":	// 已开奖
                holder.progressLayout.setVisibility(View.GONE);
                holder.startTimeLayout.setVisibility(View.GONE);
                holder.endNumberLayout.setVisibility(View.VISIBLE);
                // Shows win_num with the 人 suffix in place of the progress bar.
                holder.startTimeView.setText(classify.getWin_num() + "人");
                holder.immediateButton.setImageResource(R.mipmap.huodong_end);
                break;
        }
    }

    // 流式布局的每一项格式结构体
    class ViewHolder {
        private TextView nameView, distanceView;
        private TextView priceView;
        private TextView startTimeView;
        private TextView soldNumView, priceTextView;
        private LinearLayout progressLayout;
        private LinearLayout startTimeLayout;
        private ImageView image;
        private ImageView immediateButton;
        private ProgressBar progressBar;
        private ImageView visualStatusImage;
        private ImageView winBadge;
        private ImageView locationIcon;
        private LinearLayout endNumberLayout;
    }
}
