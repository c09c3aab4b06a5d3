/*
 * Binds a list of classify items into tiles that alternate between a left and a right layout, with
 * even positions using one and odd positions the other. getView inflates or reuses a row and
 * caches its child views in the shared holder field. It then colors the name by the selected flag,
 * loads the small image with Glide, and hands off to bindNameAndStatus and bindActivityStatus.
 * Both bind methods read the holder field that getView has just set, so they only work when called
 * after it within the same getView call. Any exception thrown while binding is printed, and the
 * row is returned with whatever was set so far.
 */
package com.cynodor.adapter;

import android.content.Context;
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
 * 平铺显示Adapter
 */
public class ClassifyPingpuAdapter extends BaseAdapter {

    /**
     * Holder of the row being bound right now; getView reassigns it on every call, and the bind
     * methods write through it instead of taking it as a parameter.
     */
    private ClassifyPingpuViewHolder holder;
    private Context context;
    /**
     * Backing list read by getCount, getItem and getView; it must not be null, since size() and
     * get() are called on it directly.
     */
    private List<ProtocolClassifyFilter.Data.Classify> classifyList;
    private DecimalFormat threeDecimalFormat = new DecimalFormat("#.000");
    private DecimalFormat oneDecimalFormat = new DecimalFormat("#.0");
    private ProtocolClassifyFilter.Data.Classify currentClassify;
    /**
     * Last computed progress value, overwritten by bindActivityStatus before each use.
     */
    private int progressPercent = 0;

    public ClassifyPingpuAdapter(Context context, List<ProtocolClassifyFilter.Data.Classify> couponList) {
        this.context = context;
        this.classifyList = couponList;
    }

    @Override
    public int getCount() {
        return classifyList.size();
    }

    @Override
    public Object getItem(int position) {
        return classifyList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Two view types let the list recycle left-layout rows only into even positions and
        // right-layout rows only into odd ones, matching getItemViewType below.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Example: position 4 gives type 0 and the left layout, and position 7 gives type 1 and
        // the right layout.
        return position % 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A ViewHolder keeps references to children views to avoid unnecessary calls to findViewById() on each row.
        if (convertView == null) {
            holder = new ClassifyPingpuViewHolder();
            // A fresh row picks its layout by parity here; a recycled convertView already has the
            // right layout, because the framework only hands back views of the same view type.
            switch (position % 2) {
                case 0:
                    convertView = LayoutInflater.from(context).inflate(R.layout.classification_pingpu_detail_service_left, parent, false);
                    break;
                case 1:
                    convertView = LayoutInflater.from(context).inflate(R.layout.classification_pingpu_detail_service_right, parent, false);
                    break;
            }
            holder.description = (TextView) convertView.findViewById(R.id.goods_description);
            holder.progressLayout = (LinearLayout) convertView.findViewById(R.id.ll_progress);
            holder.startTimeLayout = (LinearLayout) convertView.findViewById(R.id.ll_start_time);
            holder.startTime = (TextView) convertView.findViewById(R.id.start_time);
            holder.soldNum = (TextView) convertView.findViewById(R.id.sold_num);
            holder.participationImage = (ImageView) convertView.findViewById(R.id.immediately_participation);

            holder.goodsImage = (ImageView) convertView.findViewById(R.id.goods_img);
            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.cpb_progresbar);
            holder.visualStatusImage = (ImageView) convertView.findViewById(R.id.visual_status_img);
            // The holder is stored as the row's tag so the else branch can get it back without
            // another round of findViewById.
            convertView.setTag(holder);
        } else {
            holder = (ClassifyPingpuViewHolder) convertView.getTag();
        }

        try {
            currentClassify = classifyList.get(position);
            // Selected items get the lighter grey text and the others dark text; both branches set
            // a color so a recycled row never keeps the previous item's color.
            if (currentClassify.isSeleted()) {
                holder.description.setTextColor(context.getResources().getColor(R.color._9999999));
            } else {
                holder.description.setTextColor(context.getResources().getColor(R.color._333333));
            }
            // Glide shows the default_try placeholder until the small image loads, and dontAnimate
            // suppresses the fade-in.
            Glide.with(context).load(currentClassify.getImg_little()).dontAnimate().placeholder(R.mipmap.default_try).into(holder.goodsImage);
            bindNameAndStatus(currentClassify);
            bindActivityStatus(currentClassify);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }

    private void bindNameAndStatus(ProtocolClassifyFilter.Data.Classify classify) {
        // "0" hides the badge, and "1" and "2" show one of two icons; any other value leaves the
        // badge as the recycled row had it. A null status throws NullPointerException from the
        // string switch, which getView catches.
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
        // Category "0" shows the plain name and category "1" prefixes the shop marker and colors
        // it; other values leave the description text untouched.
        switch (classify.getCategory()) {
            case "0":
                holder.description.setText(classify.getName());
                break;
            case "1"://商户(1)
                holder.description.setText("【店】" + classify.getName());
                // The span is built over a string copy of the text just set, so indices 0 to 3
                // cover exactly the three marker characters. Example: name "Tea" becomes "【店】Tea",
                // and the span colors characters 0, 1 and 2.
                SpannableStringBuilder builder = new SpannableStringBuilder(holder.description.getText().toString());
                //ForegroundColorSpan为文字前景色，BackgroundColorSpan为文字背景色
                ForegroundColorSpan redSpan = new ForegroundColorSpan(context.getResources().getColor(R.color._333333));
                //setSpan时需要指定的3种参数，Span.SPAN_EXCLUSIVE_EXCLUSIVE两端都不动态扩展
                builder.setSpan(redSpan, 0, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.description.setText(builder);
                break;
        }
    }

    /**
     * Shows either the start time or the progress bar depending on activity status, and picks the
     * participation icon. It is public, but it relies on the holder field, so it only targets the
     * right row when called right after getView has set that holder.
     */
    public void bindActivityStatus(final ProtocolClassifyFilter.Data.Classify bean) {
        // The same percentage is used both as the label text and as the progress bar value.
        progressPercent = ProgressUtils.computeProgress(bean.getPart_number(), bean.getAttend_number());
        switch (bean.getActivity_status()) {
            // Status "0" hides the progress views and shows the start time as formatted by
            // DateUtil.
            case "0"://预约中
                holder.progressLayout.setVisibility(View.GONE);
                holder.startTimeLayout.setVisibility(View.VISIBLE);
                holder.startTime.setText(DateUtil.toShortDateTime(bean.getStart_time()));
                holder.participationImage.setImageResource(R.mipmap.list_yuyue);
                break;
            // Status "1" shows progress with red drawables and an orange label, and its icon
            // depends on win_status "0" or "1"; other win_status values leave the icon unchanged.
            case "1"://进行中
                holder.progressLayout.setVisibility(View.VISIBLE);
                holder.startTimeLayout.setVisibility(View.GONE);
                holder.progressBar.setBackground(context.getResources().getDrawable(R.drawable.classification_progressbar_red));
                holder.progressBar.setProgressDrawable(context.getResources().getDrawable(R.drawable.shape_progressbar_red));
                holder.soldNum.setText(progressPercent + "%");
                holder.soldNum.setTextColor(context.getResources().getColor(R.color._f86825));
                holder.progressBar.setProgress(progressPercent);
                String win_status = bean.getWin_status();
                switch (win_status) {
                    case "0":
                        holder.participationImage.setImageResource(R.mipmap.list_jinxing);
                        break;
                    case "1":
                        holder.participationImage.setImageResource(R.mipmap.list_kaijiang);
                        break;
                }
                break;
            // Status "2" shows the same progress widgets with grey drawables and the end icon;
            // statuses other than "0", "1" and "2" leave the row's views as they were.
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
     * Caches one row's child views; both tile layouts are searched for the same ids.
     */
    private final class ClassifyPingpuViewHolder {
        private ImageView goodsImage;
        private ImageView visualStatusImage;
        private TextView description;
        private TextView soldNum;
        private TextView startTime;
        private ProgressBar progressBar;
        private ImageView participationImage;
        private LinearLayout progressLayout;
        private LinearLayout startTimeLayout;
    }
}
