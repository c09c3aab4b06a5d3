/*
 * Binds classify items in one of two modes fixed at construction. Grid mode alternates left and
 * right tile layouts by position parity, and list mode uses a single row layout with distance,
 * price and end-count views. getView inflates or reuses a row, fills the shared holder field, then
 * sets the name color, image and badge, and in list mode also the distance and the struck-through
 * price. It then dispatches to bindPingpuStatus for the grid or bindListStatus for the list, and
 * both read the holder field that getView just set. Exceptions during binding are printed and the
 * row is still returned.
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
import com.cynodor.bean.ProtocolClassifyFilter;
import com.cynodor.network.ProgressUtils;
import com.cynodor.tools.DateUtil;

import java.text.DecimalFormat;
import java.util.List;

/**
 * 显示服务栏Adapter
 */
public class ClassifyServiceAdapter2 extends BaseAdapter {

    /**
     * Holder of the row currently being bound; reassigned on every getView call and read by the
     * private bind methods.
     */
    private ClassifyServiceViewHolder holder;
    private Context context;
    private List<ProtocolClassifyFilter.Data.Classify> classifyList;
    private DecimalFormat threeDecimalFormat = new DecimalFormat("#.000");
    /**
     * Formats kilometre distances that are not whole, e.g. 2.5 becomes "2.5".
     */
    private DecimalFormat oneDecimalFormat = new DecimalFormat("#.0");
    private ProtocolClassifyFilter.Data.Classify currentClassify;
    private int progressPercent = 0;
    /**
     * Chooses the layout set and which fields are bound; it cannot change after construction, so
     * rows recycled within this adapter always match the mode.
     */
    private boolean isGridView;

    public ClassifyServiceAdapter2(Context context, List<ProtocolClassifyFilter.Data.Classify> beans, boolean isGridView) {
        this.classifyList = beans;
        this.context = context;
        this.isGridView = isGridView;
    }

    @Override
    public int getCount() {
        // A null list yields an empty adapter instead of an exception.
        return classifyList == null ? 0 : classifyList.size();
    }

    @Override
    public Object getItem(int position) {
        // A null list gives null, but a position outside a non-null list still throws from get().
        return classifyList == null ? null : classifyList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // In list mode both types map to the same layout, so the split only matters for the grid.
        return position % 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A ViewHolder keeps references to children views to avoid unnecessary calls to findViewById() on each row.
        if (convertView == null) {
            holder = new ClassifyServiceViewHolder();
            // Grid rows use the left or right tile by parity; list rows use one layout and also
            // look up the list-only views.
            if (isGridView) {
                switch (position % 2) {
                    case 0:
                        convertView = LayoutInflater.from(context).inflate(R.layout.classification_pingpu_detail_service_left, parent, false);
                        break;
                    case 1:
                        convertView = LayoutInflater.from(context).inflate(R.layout.classification_pingpu_detail_service_right, parent, false);
                        break;
                }
            } else {
                // The distance, map, price and end-number views are only looked up in list mode;
                // in grid mode these holder fields stay null, which is why each use of them below
                // sits behind a !isGridView check.
                convertView = LayoutInflater.from(context).inflate(R.layout.classification_liebiao_detail_service, parent, false);
                holder.distance = (TextView) convertView.findViewById(R.id.service_distance);
                holder.mapImage = (ImageView) convertView.findViewById(R.id.ditu_img);
                holder.price = (TextView) convertView.findViewById(R.id.goods_price);
                holder.endNumberLayout = (LinearLayout) convertView.findViewById(R.id.ll_end_number);
                holder.endNumber = (TextView) convertView.findViewById(R.id.end_number);
            }
            // These ids are looked up in whichever layout was inflated, so all three layouts are
            // searched for them.
            holder.description = (TextView) convertView.findViewById(R.id.goods_description);
            holder.progressLayout = (LinearLayout) convertView.findViewById(R.id.ll_progress);
            holder.startTimeLayout = (LinearLayout) convertView.findViewById(R.id.ll_start_time);
            holder.startTime = (TextView) convertView.findViewById(R.id.start_time);
            holder.soldNum = (TextView) convertView.findViewById(R.id.sold_num);
            holder.participationImage = (ImageView) convertView.findViewById(R.id.immediately_participation);

            holder.goodsImage = (ImageView) convertView.findViewById(R.id.goods_img);
            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.cpb_progresbar);
            holder.visualStatusImage = (ImageView) convertView.findViewById(R.id.visual_status_img);
            convertView.setTag(holder);
        } else {
            holder = (ClassifyServiceViewHolder) convertView.getTag();
        }

        try {
            currentClassify = classifyList.get(position);
            // Selected items get grey text and others dark text; setting both keeps a recycled row
            // from holding the old color.
            if (currentClassify.isSeleted()) {
                holder.description.setTextColor(context.getResources().getColor(R.color._9999999));
            } else {
                holder.description.setTextColor(context.getResources().getColor(R.color._333333));
            }
            Glide.with(context).load(currentClassify.getImg_little()).dontAnimate().placeholder(R.mipmap.default_try).into(holder.goodsImage);
            // Sets the badge and prefixes every name with the shop marker, whatever the item's
            // category.
            bindVisualStatus(currentClassify);
            if (!isGridView) {
                // A range of zero or less hides both the map icon and the distance text.
                if (currentClassify.getRange() <= 0.0) {
                    holder.mapImage.setVisibility(View.GONE);
                    holder.distance.setVisibility(View.GONE);
                } else {
                    holder.mapImage.setVisibility(View.VISIBLE);
                    holder.distance.setVisibility(View.VISIBLE);
                    // Ranges of 1000 or more are shown in km, smaller ones in whole metres rounded
                    // down. Examples: 2000 gives "2 km", 2500 gives "2.5 km", 1234 gives "1.2 km",
                    // and 850.7 gives "850 m".
                    if (currentClassify.getRange() >= 1000) {
                        // The remainder by 1 tests whether range/1000 is a whole number, so exact
                        // kilometres are shown without a decimal.
                        if ((currentClassify.getRange() / 1000) % 1 == 0) {
                            // The cast applies before the division, so this is integer division of
                            // the truncated range; it is exact here because the range is a whole
                            // multiple of 1000.
                            holder.distance.setText((int) currentClassify.getRange() / 1000 + " km");
                        } else {
                            holder.distance.setText(oneDecimalFormat.format(currentClassify.getRange() / 1000) + " km");
                        }
                    } else {
                        holder.distance.setText((int) Math.floor(currentClassify.getRange()) + " m");
                    }
                }
            }
            if (!isGridView) {
                holder.price.setText("￥" + currentClassify.getPrice());
                holder.price.getPaint().setAntiAlias(true);
                // setFlags replaces the paint's whole flag set with strike-through and anti-alias,
                // so the price is drawn crossed out.
                holder.price.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
            }
            // Grid and list rows use different status binders, because only the list layout has
            // the end-number view, and the two use different icons.
            if (isGridView) {
                bindPingpuStatus(currentClassify);
            } else {
                bindListStatus(currentClassify);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }

    /**
     * "0" hides the badge and "1" and "2" show one of two icons; other values leave the recycled
     * badge as it was, and a null status throws NullPointerException from the string switch, which
     * getView catches.
     */
    private void bindVisualStatus(ProtocolClassifyFilter.Data.Classify classify) {
        switch (classify.getVisual_status()) {
            case "0":
                holder.visualStatusImage.setVisibility(View.GONE);
                break;
            case "1":
                holder.visualStatusImage.setVisibility(View.VISIBLE);
                holder.visualStatusImage.setImageResource(R.mipmap.list_scene);
                break;
            case "2":
                holder.visualStatusImage.setVisibility(View.VISIBLE);
                holder.visualStatusImage.setImageResource(R.mipmap.list_share);
                break;
        }
        // Indices 0 to 3 of the copied text cover the three marker characters. Example: "Tea"
        // becomes "【店】Tea", and characters 0, 1 and 2 are colored.
        holder.description.setText("【店】" + classify.getName());
        SpannableStringBuilder nameBuilder = new SpannableStringBuilder(holder.description.getText().toString());
        //ForegroundColorSpan设置前景色
        ForegroundColorSpan redSpan = new ForegroundColorSpan(context.getResources().getColor(R.color._333333));
        //Span.SPAN_EXCLUSIVE_EXCLUSIVE 前后都不包括
        nameBuilder.setSpan(redSpan, 0, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        holder.description.setText(nameBuilder);
    }

    /**
     * Grid status binding: "0" shows the start time, "1" red progress with an icon chosen by
     * win_status, "2" grey progress with the end icon; other values leave the row's views as they
     * were.
     */
    private void bindPingpuStatus(ProtocolClassifyFilter.Data.Classify classify) {
        // The same percentage feeds both the label text and the progress bar.
        progressPercent = ProgressUtils.computeProgress(classify.getPart_number(), classify.getAttend_number());
        switch (classify.getActivity_status()) {
            case "0"://预约中
                holder.progressLayout.setVisibility(View.GONE);
                holder.startTimeLayout.setVisibility(View.VISIBLE);
                holder.startTime.setText(DateUtil.toShortDateTime(classify.getStart_time()));
                holder.participationImage.setImageResource(R.mipmap.list_yuyue);
                break;
            case "1"://进行中
                holder.progressLayout.setVisibility(View.VISIBLE);
                holder.startTimeLayout.setVisibility(View.GONE);
                holder.progressBar.setBackground(context.getResources().getDrawable(R.drawable.classification_progressbar_red));
                holder.progressBar.setProgressDrawable(context.getResources().getDrawable(R.drawable.shape_progressbar_red));
                holder.soldNum.setText(progressPercent + "%");
                holder.soldNum.setTextColor(context.getResources().getColor(R.color._f86825));
                holder.progressBar.setProgress(progressPercent);
                String win_status = classify.getWin_status();
                switch (win_status) {
                    case "0":
                        holder.participationImage.setImageResource(R.mipmap.list_jinxing);
                        break;
                    case "1":
                        holder.participationImage.setImageResource(R.mipmap.list_kaijiang);
                        break;
                }
                break;
            case "2"://已结束
                holder.progressLayout.setVisibility(View.VISIBLE);
                holder.startTimeLayout.setVisibility(View.GONE);
                holder.progressBar.setBackground(context.getResources().getDrawable(R.drawable.classification_progressbar_gray));
                holder.progressBar.setProgressDrawable(context.getResources().getDrawable(R.drawable.shape_progressbar_gray));
                holder.soldNum.setText(progressPercent + "%");
                holder.soldNum.setTextColor(context.getResources().getColor(R.color._797979));
                holder.progressBar.setProgress(progressPercent);
                holder.participationImage.setImageResource(R.mipmap.list_end);
                break;
        }
    }

    /**
     * List status binding. It also toggles endNumberLayout and uses list-only icons, so it needs
     * the list-only holder fields and runs only in list mode.
     */
    private void bindListStatus(ProtocolClassifyFilter.Data.Classify classify) {
        progressPercent = ProgressUtils.computeProgress(classify.getPart_number(), classify.getAttend_number());
        switch (classify.getActivity_status()) {
            // Each of the three status branches sets the visibility of all three layouts, so
            // exactly one of progress, start time or end count shows.
            case "0"://预约中
                holder.progressLayout.setVisibility(View.GONE);
                holder.startTimeLayout.setVisibility(View.VISIBLE);
                holder.endNumberLayout.setVisibility(View.GONE);
                holder.startTime.setText(DateUtil.toShortDateTime(classify.getStart_time()));
                holder.participationImage.setImageResource(R.mipmap.huodong_yuyue);
                break;
            case "1"://进行中
                holder.progressLayout.setVisibility(View.VISIBLE);
                holder.startTimeLayout.setVisibility(View.GONE);
                holder.endNumberLayout.setVisibility(View.GONE);
                holder.progressBar.setBackground(context.getResources().getDrawable(R.drawable.classification_progressbar_red));
                holder.progressBar.setProgressDrawable(context.getResources().getDrawable(R.drawable.shape_progressbar_red));
                holder.soldNum.setText(progressPercent + "%");
                holder.soldNum.setTextColor(context.getResources().getColor(R.color._f86825));
                holder.progressBar.setProgress(progressPercent);
                String win_status = classify.getWin_status();
                switch (win_status) {
                    case "0":
                        holder.participationImage.setImageResource(R.mipmap.huodong_jinxing);
                        break;
                    case "1":
                        holder.participationImage.setImageResource(R.mipmap.huodong_kaijiang);
                        break;
                }
                break;
            // Ended list rows replace the progress bar with the winner count; for example, win_num
            // 12 shows "12人".
            case "2"://已结束
                holder.progressLayout.setVisibility(View.GONE);
                holder.startTimeLayout.setVisibility(View.GONE);
                holder.endNumberLayout.setVisibility(View.VISIBLE);
                holder.endNumber.setText(classify.getWin_num() + "人");
                holder.participationImage.setImageResource(R.mipmap.huodong_end);
                break;
        }
    }

    /**
     * Holds child views for both modes; the last five fields are only filled for list rows.
     */
    class ClassifyServiceViewHolder {
        private ImageView goodsImage;
        private ImageView visualStatusImage;
        private TextView description;
        private TextView soldNum;
        private TextView startTime;
        private ProgressBar progressBar;
        private ImageView participationImage;
        private LinearLayout progressLayout;
        private LinearLayout startTimeLayout;
        private TextView price;
        private TextView distance;
        private ImageView mapImage;
        private LinearLayout endNumberLayout;
        private TextView endNumber;
    }
}
