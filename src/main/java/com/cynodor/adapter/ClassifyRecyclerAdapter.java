/*
 * RecyclerView adapter for Classify product entries with optional header and footer views.
 * getItemViewType marks the header row as 0, the footer row as 1 and item rows as 2.
 * onCreateViewHolder wraps the header or footer view as given and inflates an item layout
 * otherwise. onBindViewHolder fills only type 2 rows and hands the activity panel to bindItem.
 * getItemCount decides how many rows exist, and with only a footer it pads or caps the list;
 * clicks on item rows go to an optional OnItemClickListener.
 */
package com.cynodor.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cynodor.R;
import com.cynodor.bean.ProtocolClassiColletction.Classify;
import com.cynodor.network.ProgressUtils;
import com.cynodor.tools.DateUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * 产品内容列表，适配器
 */
public class ClassifyRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<Classify> classifies = new ArrayList<>();
    private Context context;
    private LayoutInflater inflater;

    private DecimalFormat oneDecimalFormat = new DecimalFormat("#.000");
    /**
     * One-fraction-digit pattern; onBindViewHolder uses it for kilometre distances that are not
     * whole.
     */
    private DecimalFormat threeDecimalFormat = new DecimalFormat("#.0");
    /**
     * Per-bind scratch state shared by onBindViewHolder and bindItem, overwritten on every bind.
     */
    private Classify currentClassify;
    private int progress = 0;
    /**
     * When set, each takes its own row, which changes both the row count and the view type of the
     * first or last position.
     */
    private View headerView, footerView;
    private OnItemClickListener itemClickListener;

    /**
     * 创建item类
     *
     * @param beans   数据实体
     * @param context 上下文对象
     */
    public ClassifyRecyclerAdapter(Context context, ArrayList<Classify> beans) {
        // 从上下文获得LayoutInflater对象
        inflater = LayoutInflater.from(context);
        this.classifies = beans;
        this.context = context;
    }

    public void setOnItemClickListener(OnItemClickListener mOnItemClickLitener){
        this.itemClickListener = mOnItemClickLitener;
    }

    /**
     * item点击接口
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    @Override
    public int getItemViewType(int position) {
        try {
            // With neither header nor footer, every row is an item row (type 2).
            if (headerView == null && footerView == null) {
                return 2;
            }
            else if (headerView != null && position == 0) {
                return 0;
            }
            else if (footerView != null && position == getItemCount() - 1) {
                return 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 2;
    }

    @Override
    public int getItemCount() {
        if (headerView == null && footerView == null) {
            return classifies.size();
        }
        else if (headerView == null && footerView != null) {
            // Footer only: an empty list still gives 3 rows (two blank item rows plus the footer).
            // More than five entries are cut to 6 rows, five items plus the footer, and 1 to 5
            // entries get one extra row. Example: 8 entries give 6 rows and 3 entries give 4.
            return classifies.size() == 0 ? 3 : (classifies.size() > 5 ? 6 : classifies.size() + 1);
        }
        else if (headerView != null && footerView == null) {
            return classifies.size() + 1;
        }
        else {
            // Both present: one extra row each for header and footer.
            return classifies.size() + 2;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder viewHolder = null;
        // 可理解为从vlist获取viewHolder
        if (headerView != null && viewType == 0) {
            viewHolder = new ViewHolder(headerView);
        }
        else if (footerView != null && viewType == 1){
            viewHolder = new ViewHolder(footerView);
        }
        else {
            View view = inflater.inflate(R.layout.cassification_item, parent, false);

            viewHolder = new ViewHolder(view);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Only item rows are bound; header and footer content belongs to the views supplied for
        // them.
        if (getItemViewType(position) == 2) {
            /**
             * 设置商品全部展示
             */
            if (classifies.size() > 0) {
                currentClassify = classifies.get(position);
                // Category "0" uses INVISIBLE, so the distance area keeps its space. Other
                // categories use GONE for a range that is not positive, which collapses it.
                if (currentClassify.getCategory().equals("0")) {
                    ((ViewHolder)holder).distanceLayout.setVisibility(View.INVISIBLE);
                }
                else {
                    if (currentClassify.getRange() <= 0) {
                        ((ViewHolder)holder).distanceLayout.setVisibility(View.GONE);
                    }
                    else {
                        ((ViewHolder)holder).distanceLayout.setVisibility(View.VISIBLE);
                        // Trace: 2000 prints "2 km" through integer division of the cast range. A
                        // fractional kilometre value gets one decimal, and below 1000 the floored
                        // metres are shown, so 850 prints "850 m".
                        if(currentClassify.getRange() >= 1000) {
                            if(currentClassify.getRange() / 1000 % 1 == 0) {
                                ((ViewHolder)holder).distanceView.setText(((int)currentClassify.getRange() / 1000) + " km");
                            }
                            else {
                                ((ViewHolder)holder).distanceView.setText(threeDecimalFormat.format(currentClassify.getRange() / 1000) + " km");
                            }
                        }
                        else((ViewHolder)holder).distanceView.setText(((int)Math.floor(currentClassify.getRange())) + " m");
                    }
                }
                /**
                 * 根据是否被选中，设置不同的字体颜色
                 */
                if (currentClassify.isSeleted()) {
                    ((ViewHolder)holder).nameView.setTextColor(context.getResources().getColor(R.color._9999999));
                }
                else {
                    ((ViewHolder)holder).nameView.setTextColor(context.getResources().getColor(R.color._333333));
                }
                // bindItem touches only the activity panel widgets, so setting the name and price
                // afterwards does not interfere with it.
                bindItem((ViewHolder)holder, currentClassify);

                Glide.with(context)
                        .load(currentClassify.getImg_little())// 图片地址
                        .dontAnimate()
                        .placeholder(R.mipmap.default_try)// 默认图片
                        .into(((ViewHolder)holder).image);
                ((ViewHolder)holder).nameView.setText(currentClassify.getName());
                ((ViewHolder)holder).priceView.setText("￥" + currentClassify.getPrice());
                ((ViewHolder)holder).priceView.getPaint().setAntiAlias(true);//抗锯齿
                ((ViewHolder)holder).priceView.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG | Paint.STRIKE_THRU_TEXT_FLAG);//中划线
            }

            /**
             * 绑定监听事件
             */
            if (itemClickListener != null) {
                ((ViewHolder)holder).itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        itemClickListener.onItemClick(((ViewHolder)holder).itemView, position);
                    }
                });
            }
        } else if (getItemViewType(position) == 0) {

        }
    }

    // 流式布局的每一项格式结构体
    class ViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private TextView startTimeView;
        private LinearLayout startTimeLayout;
        private LinearLayout immediateLayout;
        private LinearLayout distanceLayout;
        private TextView distanceView;
        private TextView soldNumView;
        private TextView priceView;
        private ImageView image;
        private ProgressBar progressBar;
        private ImageView immediateButton;

        public ViewHolder(View itemView) {
            super(itemView);
            // Header and footer views return here, leaving every widget field null;
            // onBindViewHolder casts and uses only type 2 holders.
            if(itemView == headerView || itemView == footerView) return;
            // 普通条目初始化控件
            nameView = (TextView) itemView
                    .findViewById(R.id.goods_description);
            // startTimeLayout refers to the ll_progress container and immediateLayout to
            // ll_start_time; bindItem toggles them by these ids.
            startTimeLayout = (LinearLayout) itemView
                    .findViewById(R.id.ll_progress);
            immediateLayout = (LinearLayout) itemView
                    .findViewById(R.id.ll_start_time);
            distanceLayout = (LinearLayout) itemView
                    .findViewById(R.id.service_distance_layout);
            startTimeView = (TextView) itemView
                    .findViewById(R.id.start_time);
            distanceView = (TextView) itemView
                    .findViewById(R.id.service_distance);
            soldNumView = (TextView) itemView
                    .findViewById(R.id.sold_num);
            priceView = (TextView) itemView
                    .findViewById(R.id.goods_price);

			/* 立即参与 */
            immediateButton = (ImageView) itemView
                    .findViewById(R.id.immediately_participation);
            image = (ImageView) itemView
                    .findViewById(R.id.goods_img);
            progressBar = (ProgressBar) itemView
                    .findViewById(R.id.cpb_progresbar);
        }
    }

    /**
     * 绑定活动状态
     *
     * @param classify 实体
     */
    public void bindItem(ViewHolder viewHolder, Classify classify) {
        // Computed from the part and attend numbers; only statuses "1" and "2" display it.
        progress = ProgressUtils.computeProgress(classify.getPart_number(), classify.getAttend_number());
        // Status "0" shows the start time, "1" shows the red progress panel and "2" the gray one.
        // Any other status leaves the recycled row's panels unchanged.
        switch (classify.getActivity_status()) {
            case "0":	// 预约中
                viewHolder.startTimeLayout.setVisibility(View.GONE);
                viewHolder.immediateLayout.setVisibility(View.VISIBLE);
                viewHolder.startTimeView.setText(DateUtil.toShortDateTime(classify.getStart_time()));
                viewHolder.immediateButton.setImageResource(R.mipmap.huodong_yuyue);
                break;

            case "1":	// 抽奖
                viewHolder.startTimeLayout.setVisibility(View.VISIBLE);
                viewHolder.immediateLayout.setVisibility(View.GONE);

                viewHolder.progressBar.setBackground(context.getResources().getDrawable(R.drawable.classification_progressbar_red));
                viewHolder.progressBar.setProgressDrawable(context.getResources().getDrawable(R.drawable.shape_progressbar_red));
                viewHolder.soldNumView.setText(progress + "%");
                viewHolder.soldNumView.setTextColor(context.getResources().getColor(R.color._f86825));
                viewHolder.progressBar.setProgress(progress);

                // Win status only chooses the button image; other values keep the recycled image.
                switch (classify.getWin_status()) {
                    case "0":	// 抽奖进行中
                        viewHolder.immediateButton.setImageResource(R.mipmap.huodong_jinxing);
                        break;

                    case "1":
                        viewHolder.immediateButton.setImageResource(R.mipmap.huodong_kaijiang);
                        break;

                    default:
                        break;
                }
                break;

            case "2":	// 已开奖
                viewHolder.startTimeLayout.setVisibility(View.VISIBLE);
                viewHolder.immediateLayout.setVisibility(View.GONE);

                // Gray drawables and text colour mark a finished draw, while the bar still shows
                // the final progress.
                viewHolder.progressBar.setBackground(context.getResources().getDrawable(R.drawable.classification_progressbar_gray));
                viewHolder.progressBar.setProgressDrawable(context.getResources().getDrawable(R.drawable.shape_progressbar_gray));
                viewHolder.soldNumView.setText(progress + "%");
                viewHolder.soldNumView.setTextColor(context.getResources().getColor(R.color._797979));
                viewHolder.progressBar.setProgress(progress);

                viewHolder.immediateButton.setImageResource(R.mipmap.huodong_end);
                break;
        }
    }
}
