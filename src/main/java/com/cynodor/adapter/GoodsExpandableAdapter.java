/*
 * Builds a two-level list whose groups come from groupNames: a group named "活动" lists products,
 * and any other name lists stores. Each child row is inflated fresh with the layout for its
 * group's type, filled through a ViewHolder, and bound by bindProductView or bindStoreView. Store
 * rows carry a follow button whose click posts a signed request through followShop. A success
 * reply updates that store's is_follow and redraws the list. currentProduct, progressPercent and
 * followStatus are shared scratch fields that each bind or click overwrites.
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
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cynodor.R;
import com.cynodor.bean.ProtocolResultMsg;
import com.cynodor.bean.ProtocolSearchGoods;
import com.cynodor.request.RequestSigner;
import com.cynodor.network.GsonSerializer;
import com.cynodor.network.NetworkErrorHandler;
import com.cynodor.network.ProgressUtils;
import com.cynodor.tools.DateUtil;
import com.cynodor.tools.StringUtil;
import com.cynodor.tools.ToastUtil;
import com.cynodor.view.BaseActivity;
import com.cynodor.view.DDApplication;
import com.cynodor.view.widget.CircleImageView;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FastCallback;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;

/**
 * 活动、店铺分类Adapter（expandablelistview）
 */
public class GoodsExpandableAdapter extends BaseExpandableListAdapter {

    private Context context;
    private DDApplication app;

    private List<ProtocolSearchGoods.Data.Product> products = new ArrayList<>();//活动列表
    /**
     * Product being bound. Each bindProductView call overwrites it, so it only has meaning during
     * that call.
     */
    private ProtocolSearchGoods.Data.Product currentProduct;
    private List<ProtocolSearchGoods.Data.Store> stores = new ArrayList<>();//店铺列表

    /**
     * Used only to expand each group as its header is drawn.
     */
    private ExpandableListView listView;
    private List<String> groupNames; //组名
    private BaseActivity activity;

    private final int TYPE_ACTIVITY = 0;
    private final int TYPE_STORE = 1;

    private DecimalFormat priceFormat = new DecimalFormat("#.000");
    /**
     * Keeps one decimal digit for kilometre distances, e.g. 1234 m gives 1.234, shown as "1.2".
     */
    private DecimalFormat rangeFormat = new DecimalFormat("#.0");
    /**
     * Percent from ProgressUtils.computeProgress for the product being bound, shown by the
     * progress bar and its label.
     */
    private int progressPercent = 0;
    /**
     * Type value sent by the next follow request: "1" to follow, "0" to unfollow.
     */
    private String followStatus = "";

    public GoodsExpandableAdapter(Context mContext, List<String> msortlist
            , List<ProtocolSearchGoods.Data.Product> mproduct_activity
            , List<ProtocolSearchGoods.Data.Store> mshop
            , ExpandableListView listview) {

        this.context = mContext;
        this.products = mproduct_activity;
        this.listView = listview;
        this.groupNames = msortlist;
        this.stores = mshop;
        // The context must be a BaseActivity whose application is a DDApplication, or these casts
        // throw ClassCastException. The activity later shows and hides the loading indicator
        // around follow requests.
        this.activity = (BaseActivity) mContext;
        this.app = (DDApplication) activity.getApplication();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        int type = getItemType(groupPosition);
        // The group type picks the list and childPosition indexes into it, so a product group's
        // children are products and every other group's children are stores.
        return type == TYPE_ACTIVITY ? products.get(childPosition) : stores.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        ViewHolder holder = null;
        int type = getItemType(groupPosition);
        // A new holder and a new row are made on every call, whatever convertView holds, so a
        // recycled row of the other type is never reused. The tag is set and read back only to
        // keep the holder with its view.
        holder = new ViewHolder();
        switch (type) {
            case TYPE_ACTIVITY:
                convertView = LayoutInflater.from(context).inflate(R.layout.sort_detail_service, null);
                holder.distance = (TextView) convertView.findViewById(R.id.service_distance);
                holder.mapIcon = (ImageView) convertView.findViewById(R.id.ditu);
                holder.endNumberLayout = (LinearLayout) convertView.findViewById(R.id.ll_end_number);
                holder.endNumber = (TextView) convertView.findViewById(R.id.end_number);
                break;
            case TYPE_STORE:
                convertView = LayoutInflater.from(context).inflate(R.layout.slide_user_conner, null);
                holder.avatar = (CircleImageView) convertView.findViewById(R.id.networkImageView);
                holder.nickName = (TextView) convertView.findViewById(R.id.nickName);
                holder.concern = (TextView) convertView.findViewById(R.id.concern);
                holder.line = convertView.findViewById(R.id.line);
                // Every store row in this list hides its divider.
                holder.line.setVisibility(View.GONE);
                break;
        }
        // Both types share these lookups. findViewById gives null for ids a layout lacks, and
        // bindStoreView touches only the store fields.
        holder.description = (TextView) convertView.findViewById(R.id.goods_description);
        holder.progressLayout = (LinearLayout) convertView.findViewById(R.id.ll_progress);
        holder.startTimeLayout = (LinearLayout) convertView.findViewById(R.id.ll_start_time);
        holder.startTime = (TextView) convertView.findViewById(R.id.start_time);
        holder.soldNum = (TextView) convertView.findViewById(R.id.sold_num);
        holder.price = (TextView) convertView.findViewById(R.id.goods_price);
        holder.participateImg = (ImageView) convertView.findViewById(R.id.immediately_participation);
        holder.goodsImg = (ImageView) convertView.findViewById(R.id.goods_img);
        holder.progressBar = (ProgressBar) convertView.findViewById(R.id.cpb_progresbar);
        holder.visualStatusImg = (ImageView) convertView.findViewById(R.id.visual_status_img);
        convertView.setTag(holder);
        holder = (ViewHolder) convertView.getTag();
        if (type != TYPE_STORE) {
            bindProductView(holder, type, groupPosition, childPosition);
        } else {
            bindStoreView(holder, childPosition);
        }
        return convertView;
    }

    public void bindStoreView(final ViewHolder holder, final int position) {

        // Selected stores get the grey name colour and the others the dark one.
        if (stores.get(position).isSeleted()) {
            holder.nickName.setTextColor(context.getResources().getColor(R.color._9999999));
        } else {
            holder.nickName.setTextColor(context.getResources().getColor(R.color._333333));
        }
        holder.concern.setTag(position);
        holder.nickName.setText(stores.get(position).getBusiness_name());

        String status = stores.get(position).getIs_follow();//1为已关注
        updateFollowButton(holder.concern, status, position);

        // Loaded on every bind, so a recycled row without a usable avatar shows the placeholder.
        Glide.with(context).load(stores.get(position).getHead_img_little()).dontAnimate()
                .placeholder(R.mipmap.head_icon).into(holder.avatar);

        //关注店铺
        holder.concern.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.showLoading();
                // Flips the follow state: "0" requests following ("1"), and any other value
                // requests unfollowing ("0"). followShop's callbacks dismiss the loading indicator
                // shown above.
                if ("0".equals(stores.get(position).getIs_follow())) {
                    followStatus = "1";
                } else {
                    followStatus = "0";
                }
                followShop(app.getToken(), stores.get(position).getId(), followStatus, position);
            }
        });
    }

    public void bindProductView(final ViewHolder holder, int type, int groupPosition, int childPosition) {

        // Any exception while binding is printed and stops the rest of this row's setup, so later
        // views stay as inflated.
        try {
            currentProduct = (ProtocolSearchGoods.Data.Product) getChild(groupPosition, childPosition);

            if (currentProduct.isSeleted()) {
                holder.description.setTextColor(context.getResources().getColor(R.color._9999999));
            } else {
                holder.description.setTextColor(context.getResources().getColor(R.color._333333));
            }

            progressPercent = ProgressUtils.computeProgress(currentProduct.getPart_number(),
                    currentProduct.getAttend_number());
            Glide.with(context).load(currentProduct.getImg_little()).dontAnimate()
                    .placeholder(R.mipmap.default_try).into(holder.goodsImg);

            bindProductVisual(holder, currentProduct);
            holder.price.setText("￥" + currentProduct.getPrice());
            holder.price.getPaint().setAntiAlias(true);//抗锯齿
            // setFlags replaces the paint's flags with strike-through and anti-aliasing, so the
            // price is drawn crossed out.
            holder.price.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);//删除线
            // Category "0" hides the distance and the map icon, and "1" shows the distance. Any
            // other value leaves both as inflated.
            switch (currentProduct.getCategory()) {

                case "0":
                    holder.distance.setVisibility(View.GONE);
                    holder.mapIcon.setVisibility(View.GONE);
                    break;
                case "1":
                    // A range of 0 or less shows the distance view, sets no text on it and hides
                    // the map icon.
                    if (currentProduct.getRange() <= 0) {
                        holder.mapIcon.setVisibility(View.GONE);
                        holder.distance.setVisibility(View.VISIBLE);
                    } else {
                        holder.mapIcon.setVisibility(View.VISIBLE);
                        holder.distance.setVisibility(View.VISIBLE);
                        if (currentProduct.getRange() >= 1000) {
                            //除以1000余数为0，不保留一位小数；

                            double point = (double) currentProduct.getRange() / (double) 1000 % 1;
                            // Whole kilometres drop the decimal. 2000 gives 2000/1000 % 1 = 0 and
                            // "2 km", while 2340 gives 0.34 and rangeFormat's "2.3 km".
                            if (point == 0) {
                                // The int cast applies before the division, so this is integer
                                // division.
                                holder.distance.setText((int) currentProduct.getRange() / 1000 + " km");
                            } else {
                                holder.distance.setText(rangeFormat
                                        .format((double) currentProduct.getRange() / (double) 1000) + " km");
                            }
                        } else {
                            // Below 1000 the range is floored to whole metres, shown e.g. as "850
                            // m".
                            holder.distance.setText((int) Math.floor(currentProduct.getRange()) + " m");

                        }
                    }
                    break;
            }

            // Status "0" shows the start time and the reserve image, "1" the red progress bar with
            // its percent, and "2" the winner count. Other values leave the three layouts as
            // inflated.
            switch (currentProduct.getActivity_status()) {
                case "0":
                    holder.progressLayout.setVisibility(View.GONE);
                    holder.startTimeLayout.setVisibility(View.VISIBLE);
                    holder.endNumberLayout.setVisibility(View.GONE);
                    holder.startTime.setText(DateUtil.toShortDateTime(currentProduct.getStart_time()));
                    holder.participateImg.setImageResource(R.mipmap.huodong_yuyue);
                    break;
                case "1":
                    holder.progressLayout.setVisibility(View.VISIBLE);
                    holder.startTimeLayout.setVisibility(View.GONE);
                    holder.endNumberLayout.setVisibility(View.GONE);
                    holder.progressBar.setBackground(context.getResources().getDrawable(R.drawable.classification_progressbar_red));
                    holder.progressBar.setProgressDrawable(context.getResources().getDrawable(R.drawable.shape_progressbar_red));
                    holder.soldNum.setText(progressPercent + "%");
                    holder.soldNum.setTextColor(context.getResources().getColor(R.color._f86825));
                    holder.progressBar.setProgress(progressPercent);
                    // A win status other than "0" or "1" leaves the participate image as inflated.
                    switch (currentProduct.getWin_status()) {
                        case "0":
                            holder.participateImg.setImageResource(R.mipmap.huodong_jinxing);
                            break;
                        case "1":
                            holder.participateImg.setImageResource(R.mipmap.huodong_kaijiang);
                            break;
                    }
                    break;
                case "2":
                    holder.progressLayout.setVisibility(View.GONE);
                    holder.startTimeLayout.setVisibility(View.GONE);
                    holder.endNumberLayout.setVisibility(View.VISIBLE);
                    holder.endNumber.setText(currentProduct.getWin_num() + "人");
                    holder.participateImg.setImageResource(R.mipmap.huodong_end);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //展示图片以及顶部文字描述信息
    private void bindProductVisual(ViewHolder holder, ProtocolSearchGoods.Data.Product classify) {

        // Stays -1 for categories other than "0" and "1", and then the description text is not
        // set.
        int categoryTag = -1;
        //判断visual_status
        switch (classify.getVisual_status()) {
            case "0"://商品不支持实景
                holder.visualStatusImg.setVisibility(View.GONE);
                break;
            case "1"://商品支持实景
                holder.visualStatusImg.setVisibility(View.VISIBLE);
                holder.visualStatusImg.setImageResource(R.mipmap.list_scene);
                break;
            case "2"://商品支持晒单
                holder.visualStatusImg.setVisibility(View.VISIBLE);
                holder.visualStatusImg.setImageResource(R.mipmap.list_share);
                break;
        }

        //判断category
        switch (classify.getCategory()) {
            case "0":// type商品主题为活动
                categoryTag = 0;
                break;
            case "1":// type商品主题为店
                categoryTag = 1;
                break;
        }

        switch (categoryTag) {
            case 0:
                holder.description.setText(classify.getName());
                break;
            case 1:
                holder.description.setText("【店】" + classify.getName());
                // The prefix "【店】" is exactly 3 characters, so the span from 0 to 3 colours only
                // the prefix.
                SpannableStringBuilder builder = new SpannableStringBuilder(holder.description.getText().toString());
                ForegroundColorSpan redSpan = new ForegroundColorSpan(context.getResources().getColor(R.color._333333));
                builder.setSpan(redSpan, 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.description.setText(builder);
                break;
        }
    }

    /**
     * 更新关注状态
     */
    private void updateFollowButton(TextView concern, String status, int position) {

        // An empty status leaves the button as the freshly inflated layout has it.
        if (!StringUtil.isEmpty(status)) {

            if (status.equals("1")) {

                //品牌店已关注
                concern.setBackgroundResource(R.drawable.circle_button);
                concern.setTextColor(context.getResources().getColorStateList(R.color._f3511d));
                concern.setText(context.getResources().getString(R.string.ready_concern));
                // A disabled button no longer fires its click listener, so a followed store cannot
                // be unfollowed from this row.
                concern.setEnabled(false);

            } else {
                //品牌店未关注
                concern.setBackgroundResource(R.drawable.circle_red_button);
                concern.setTextColor(context.getResources().getColorStateList(R.color.white));
                concern.setText(context.getResources().getString(R.string.user_concern));
                concern.setEnabled(true);
            }
        }
    }

    /**
     * 品牌店内点击关注
     */
    private void followShop(String token, String shop_id, final String type, final int position) {

        // The parameters are signed by RequestSigner.sign and posted as a plain-text body. The tag
        // lets this adapter's requests be cancelled together through OkHttpUtils.
        Map<String, Object> params = new HashMap<>();
        params.put("token", token);
        params.put("shop_id", shop_id);
        params.put("type", type);

        OkHttpUtils.postString()
                .tag(this)
                .url("https://api.app.example/v1/shop/follow/")
                .mediaType(MediaType.parse("text/plain; charset=utf-8"))
                .content(RequestSigner.sign(context, params))
                .build()
                .execute(new FastCallback<ProtocolResultMsg>(new GsonSerializer()) {
                    @Override
                    public void onResponse(ProtocolResultMsg response, int id) {
                        handleResponse(response, id);
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {

                        // Both callbacks dismiss the loading indicator shown by the click.
                        activity.dismissLoading();
                        NetworkErrorHandler.showNetworkError(id, e.getMessage(), activity);
                    }

                    public void handleResponse(ProtocolResultMsg response, int id) {

                        activity.dismissLoading();
                        // The server message is shown whatever the code. Only code "0" stores the
                        // sent type as the store's is_follow, and the redraw then restyles its
                        // button.
                        if (response != null) {
                            ToastUtil.showToast(context, response.getMsg());
                            if (response.getCode().equals("0")) {
                                stores.get(position).setIs_follow(type);
                                notifyDataSetChanged();
                            }
                        }
                    }
                });
    }

    public int getItemType(int groupPosition) {
        // Only an exact "活动" group name gives the product type. Every other name gives stores.
        return groupNames.get(groupPosition).equals("活动") ? TYPE_ACTIVITY : TYPE_STORE;
    }

    private class ViewHolder {
        private ImageView goodsImg, mapIcon, visualStatusImg, participateImg;
        private TextView description, soldNum, price, startTime, distance, endNumber;
        private ProgressBar progressBar;
        private LinearLayout progressLayout, startTimeLayout, endNumberLayout;

        //店铺
        private CircleImageView avatar;
        private TextView nickName, concern;
        private View line;
    }

    @Override
    public Object getGroup(int groupPosition) {

        return groupNames.get(groupPosition);
    }

    @Override
    public int getGroupCount() {

        return groupNames.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {

        int type = getItemType(groupPosition);
        return type == TYPE_ACTIVITY ? products.size() : stores.size();
    }

    @Override
    public long getGroupId(int groupPosition) {

        return groupPosition;
    }


    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        int type = getItemType(groupPosition);

        switch (type) {

            case TYPE_ACTIVITY:
                convertView = LayoutInflater.from(context).inflate(R.layout.sort_item_layout, null);
                break;

            case TYPE_STORE:
                convertView = LayoutInflater.from(context).inflate(R.layout.sort_item_layout2, null);
                break;
        }
        // Each group is expanded every time its header is drawn, so a collapsed group opens again
        // when it is redrawn.
        listView.expandGroup(groupPosition);
        return convertView;
    }

    @Override
    public boolean hasStableIds() {

        // Ids are the positions themselves, as returned by getGroupId and getChildId.
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {

        return true;
    }

}
