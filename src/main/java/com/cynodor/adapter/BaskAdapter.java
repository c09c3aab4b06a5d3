/*
 * Adapts a list of bask posts into list rows. Each row shows the poster's avatar and name, a date
 * or review status, expandable comment text, a nine-cell image grid, an optional linked activity,
 * and a like area with a grid of liker avatars. getView binds one post at a time through the
 * shared viewHolder field and calls updateLikeState, bindImages and updateLikeGridWidth for that
 * row. Tapping the like area posts a signed toggle request. On a success code, the callback edits
 * the cached post's like flag, count and liker list in place, then calls notifyDataSetChanged so
 * the row is redrawn from that edited data.
 */
package com.cynodor.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cynodor.R;
import com.cynodor.bean.ImageInfo;
import com.cynodor.bean.ProtocolBask;
import com.cynodor.bean.ProtocolShowLaud;
import com.cynodor.dialog.ImagePreviewDialog;
import com.cynodor.network.BannerSizer;
import com.cynodor.network.GsonSerializer;
import com.cynodor.network.NetworkErrorHandler;
import com.cynodor.request.RequestSigner;
import com.cynodor.tools.StringUtil;
import com.cynodor.tools.ToastUtil;
import com.cynodor.view.BaseActivity;
import com.cynodor.view.DDApplication;
import com.cynodor.view.activity.DetailsFragmentActivity;
import com.cynodor.view.activity.PersonActivity;
import com.cynodor.view.widget.CircleImageView;
import com.cynodor.view.widget.Store_ExpandableTextView;
import com.cynodor.view.widget.NineGridlayout;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FastCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;

/**
 * 晒单
 */
public class BaskAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

    private Context context;
    /**
     * Backing list, held by reference. handleLaudResponse edits its elements, and the click
     * listeners look posts up by position only when they fire.
     */
    private List<ProtocolBask.Data.Bask> baskList;
    private DDApplication app;

    private BaseActivity activity;

    /**
     * The context must be an Activity that is also a BaseActivity, and its Application must be a
     * DDApplication; otherwise the casts below throw ClassCastException.
     */
    public BaskAdapter(Context context, List<ProtocolBask.Data.Bask> couponList) {
        this.context = context;
        baskList = couponList;
        app = (DDApplication) ((Activity) this.context).getApplication();
        activity = (BaseActivity) context;
    }


    @Override
    public int getCount() {
        // A null list reports zero rows.
        return baskList == null ? 0 : baskList.size();
    }

    @Override
    public Object getItem(int position) {
        return baskList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are plain positions, so they change when posts are inserted or removed.
        return position;
    }

    /**
     * Holder of the row being bound, reassigned on every getView call. updateLikeState and
     * updateLikeGridWidth read this field instead of taking a parameter, so they must only run
     * inside getView after it is set.
     */
    private BaskViewHolder viewHolder;

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Views are inflated and looked up only for a new row; recycled rows reuse the holder
        // stored in their tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.bask_item, parent, false);

            viewHolder = new BaskViewHolder();
            viewHolder.nameText = (TextView) convertView.findViewById(R.id.aa_item_title_name);
            viewHolder.dateText = (TextView) convertView.findViewById(R.id.aa_item_title_date);
            viewHolder.contentText = (Store_ExpandableTextView) convertView.findViewById(R.id.aa_item_content_text);
            viewHolder.imageGrid = (NineGridlayout) convertView.findViewById(R.id.iv_ngrid_layout);
            viewHolder.avatar = (CircleImageView) convertView.findViewById(R.id.item_listview_date_img1);
            viewHolder.likeBgIcon = (ImageView) convertView.findViewById(R.id.like_bg);
            viewHolder.activityImage = (ImageView) convertView.findViewById(R.id.activity_img);
            viewHolder.likeLayout = (LinearLayout) convertView.findViewById(R.id.like_ll);
            viewHolder.activityLayout = (LinearLayout) convertView.findViewById(R.id.activity_info);
            viewHolder.activityNameText = (TextView) convertView.findViewById(R.id.activity_name);
            viewHolder.gridView = (GridView) convertView.findViewById(R.id.gridview_bask);
            viewHolder.moreLayout = (LinearLayout) convertView.findViewById(R.id.win_more_ll);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (BaskViewHolder) convertView.getTag();
        }
        try {
            // The more area is hidden on every bind, including for recycled rows.
            viewHolder.moreLayout.setVisibility(View.GONE);
            final ProtocolBask.Data.Bask bask = baskList.get(position);

            Glide.with(context).load(bask.getUser_info().getHead_little()).dontAnimate().placeholder(R.mipmap.head_icon).into(viewHolder.avatar);

            viewHolder.nameText.setText(bask.getUser_info().getNick_name());
            // Status decides the date line: empty or "1" shows the formatted create time; "0"
            // shows the under-review label; any other value shows the review-failed label. Both
            // labels use the _f3511d colour.
            if(StringUtil.isEmpty(bask.getStatus())){
                viewHolder.dateText.setText(com.cynodor.tools.DateUtil.toChineseDate(bask.getCreate_time()));
            }else {
                if("0".equals(bask.getStatus())){
                    viewHolder.dateText.setText("审核中");
                    viewHolder.dateText.setTextColor(context.getResources().getColor(R.color._f3511d));
                }else if("1".equals(bask.getStatus())){
                    viewHolder.dateText.setText(com.cynodor.tools.DateUtil.toChineseDate(bask.getCreate_time()));
                }else {
                    viewHolder.dateText.setText("审核失败");
                    viewHolder.dateText.setTextColor(context.getResources().getColor(R.color._f3511d));
                }
            }

            viewHolder.contentText.bindText(bask.getComment(), position);

            // getActivity() must be non-null; only its name decides whether the activity block is
            // shown.
            if (StringUtil.isEmpty(bask.getActivity().getName())) {
                viewHolder.activityLayout.setVisibility(View.GONE);
            } else {
                viewHolder.activityLayout.setVisibility(View.VISIBLE);
                viewHolder.activityNameText.setText(bask.getActivity().getName());
                Glide.with(context).load(bask.getActivity().getImg_little()).dontAnimate().placeholder(R.mipmap.default_try).into(viewHolder.activityImage);
            }

            // Maps the like flag to the like area's background and icon; a flag other than "0" or
            // "1" changes neither.
            updateLikeState(bask);

            // Image的事件都要自行设置
            bindImages(viewHolder, bask);

            // A new liker-avatar adapter is built on every bind from the post's user_list and
            // laud_num, and kept in the likeAdapter field.
            likeAdapter = new LikeAvatarAdapter(context, bask.getUser_list(), bask.getLaud_num());
            updateLikeGridWidth(bask);
            viewHolder.gridView.setAdapter(likeAdapter);
            // The row position is stored on the grid, and the item listener reads it back from the
            // grid's tag when a cell is tapped.
            viewHolder.gridView.setTag(position);
            viewHolder.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int p, long id) {
                    // Only a cell whose more_layout is visible opens PersonActivity, passing the
                    // post id as show_id; taps on other cells do nothing.
                    if (view.findViewById(R.id.more_layout).getVisibility() == View.VISIBLE) {
                        int position = (int) parent.getTag();
                        android.os.Bundle bundle = new android.os.Bundle();
                        bundle.putString("show_id", baskList.get(position).getId());
                        BaseActivity.showActivity(activity, PersonActivity.class, bundle);
                    }
                }
            });

            viewHolder.likeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The loading indicator shown here is dismissed in both the response and error
                    // callbacks of requestLaud.
                    activity.showLoading();
                    // Sends the opposite of the current flag, e.g. a liked post ("1") sends "0".
                    requestLaud(app.getToken(), baskList.get(position).getId(), getToggledLaudState(baskList.get(position)), position);
                }
            });

            viewHolder.activityLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    android.os.Bundle bundle = new android.os.Bundle();
                    bundle.putString("activity_id", baskList.get(position).getActivity_id());
                    BaseActivity.showActivity(context, DetailsFragmentActivity.class, bundle);
                }
            });

        } catch (Resources.NotFoundException e) {
            // Only Resources.NotFoundException is caught here; any other runtime exception thrown
            // while binding leaves getView.
            e.printStackTrace();
        }

        return convertView;
    }

    /**
     * 点赞选中/未选中状态 切换
     *
     * @param token
     * @param show_id
     * @param type
     */
    private void requestLaud(String token, String show_id, String type, final int position) {
        // The three parameters are signed by RequestSigner.sign into one string, which is posted
        // as a text/plain UTF-8 body.
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("token", token);
        parameters.put("show_id", show_id);
        parameters.put("type", type);
        String url1 = "https://api.service.example/v1/show/laud/";
        // The request is tagged with this adapter instance; FastCallback with GsonSerializer hands
        // onResponse the parsed object, which is cast to ProtocolShowLaud.
        OkHttpUtils
                .postString()
                .tag(this)
                .url(url1)
                .mediaType(MediaType.parse("text/plain; charset=utf-8"))
                .content(RequestSigner.sign(context, parameters))
                .build()
                .execute(new FastCallback(new GsonSerializer()) {

                    @Override
                    public void onResponse(Object response, int id) {
                        handleLaudResponse((ProtocolShowLaud) response, id);
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // On failure the post is left unchanged; only the loading indicator is
                        // dismissed and the error is passed to NetworkErrorHandler.
                        activity.dismissLoading();
                        NetworkErrorHandler.showNetworkError(id, e.getMessage(), activity);
                    }

                    public void handleLaudResponse(ProtocolShowLaud response, int id) {
                        activity.dismissLoading();

                        if (response != null) {
                            // The server message is toasted for any non-null response, whatever
                            // its code.
                            ToastUtil.showToast(context, response.getMsg());
                        }

                        // Only code "0" changes local state, and the post is looked up by the
                        // position captured when the click listener was created.
                        if (response != null && response.getCode().equals("0")) {

                            ProtocolBask.Data.Bask bask = baskList.get(position);
                            laudUsers = bask.getUser_list();
                            // laud_num must be a decimal string; Integer.parseInt throws
                            // NumberFormatException on anything else.
                            Integer laudNum = Integer.parseInt(bask.getLaud_num());
                            // Un-like path: entries whose id equals the current uid are removed,
                            // the flag becomes "0" and the count drops by one, e.g. "12" becomes
                            // "11".
                            if ("1".equals(bask.getIs_laud())) {
                                //点过赞，删除自己头像
                                for (int i = 0; i < laudUsers.size(); i++) {
                                    if (laudUsers.get(i) != null) {
                                        if (laudUsers.get(i).getId().equals(app.getUid())) {
                                            laudUsers.remove(i);
                                        }
                                    }
                                }
                                bask.setIs_laud("0");
                                bask.setLaud_num((laudNum - 1) + "");
                                bask.setUser_list(laudUsers);
                            } else if ("0".equals(bask.getIs_laud())) {
                                // User is an inner class nested inside Bask, Data and
                                // ProtocolBask, so each enclosing instance has to be created to
                                // build one.
                                ProtocolBask.Data.Bask.User user = new ProtocolBask().new Data().new Bask().new User();
                                user.setId(app.getUid());
                                user.setHead_little(app.getHeadLittle());
                                //没点过赞，头像最大为5个
                                if (laudUsers.size() == 5) {
                                    laudUsers.remove(laudUsers.size() - 1);
                                }
                                laudUsers.add(0, user);
                                bask.setIs_laud("1");
                                bask.setLaud_num((laudNum + 1) + "");
                                bask.setUser_list(laudUsers);
                            }

                            // Triggers getView again for the visible rows, which redraws the like
                            // state and resizes the like grid from the edited post.
                            notifyDataSetChanged();
                        }
                    }

                });
    }

    /**
     * 内部类：优化listview
     */
    private final class BaskViewHolder {
        /**
         * Row views are looked up once at inflation and kept here; the holder is stored as the row
         * view's tag.
         */
        private CircleImageView avatar;
        private TextView nameText;
        private TextView dateText;
        private Store_ExpandableTextView contentText;
        private NineGridlayout imageGrid;
        private ImageView likeBgIcon;
        private ImageView activityImage;
        private LinearLayout likeLayout;
        private LinearLayout activityLayout;
        private TextView activityNameText;
        private GridView gridView;
        private LinearLayout moreLayout;
    }

    //点赞头像适配器
    private LikeAvatarAdapter likeAdapter;
    //nineGrid适配器
    private AbstractViewAdapter nineGridAdapter;

    /**
     * Image list for the preview dialog, rebuilt from scratch on each image tap.
     */
    private List<ImageInfo> imageInfos;
    /**
     * Set from the post's getUser_list() in handleLaudResponse, edited, then written back with
     * setUser_list.
     */
    List<ProtocolBask.Data.Bask.User> laudUsers;

    private void bindImages(BaskViewHolder viewHolder, final ProtocolBask.Data.Bask bask) {

        // img_little must be non-null; an empty list hides the grid.
        if (bask.getImg_little().isEmpty()) {
            viewHolder.imageGrid.setVisibility(View.GONE);
        } else {
            // A single image uses the img_middling URLs and first resizes the grid through
            // BannerSizer.applyNineGrid; two or more images use the img_little URLs.
            if (bask.getImg_little().size() == 1) {
                BannerSizer.applyNineGrid(context, viewHolder.imageGrid);//重新设置NineGrid的大小
                viewHolder.imageGrid.setVisibility(View.VISIBLE);
                nineGridAdapter = new ImageViewAdapter(context, bask.getImg_middling());
            } else {
                viewHolder.imageGrid.setVisibility(View.VISIBLE);
                nineGridAdapter = new ImageViewAdapter(context, bask.getImg_little());
            }
        }
        viewHolder.imageGrid.setAdapter(nineGridAdapter);
        // The listener is replaced on every bind, so a tap uses the post bound in that call.
        viewHolder.imageGrid.setOnItemClickListerner(new NineGridlayout.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int i) {
                imageInfos = new ArrayList<>();
                // The preview always uses img_large. Each entry gets a fixed 200 by 200 size, and
                // the tapped index i is passed to the dialog.
                String[] msImages = new String[bask.getImg_large().size()];
                for (int p = 0; p < bask.getImg_large().size(); p++) {
                    msImages[p] = bask.getImg_large().get(p);
                    ImageInfo info = new ImageInfo(msImages[p], 200, 200);
                    imageInfos.add(info);
                }
                ImagePreviewDialog imageDialog = new ImagePreviewDialog(context, imageInfos, i);
                imageDialog.show();
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }


    private String getToggledLaudState(ProtocolBask.Data.Bask bask) {
        // Toggles the flag: "1" gives "0", "0" gives "1", and any other value, including null,
        // gives an empty string.
        return "1".equals(bask.getIs_laud()) ? "0" : "0".equals(bask.getIs_laud()) ? "1" : "";
    }

    /**
     * Works on the shared viewHolder, so it applies to the row getView is currently binding.
     */
    private void updateLikeState(ProtocolBask.Data.Bask bask) {
        if ("1".equals(bask.getIs_laud())) {
            viewHolder.likeLayout.setBackgroundResource(R.drawable.like_selected);
            viewHolder.likeBgIcon.setImageResource(R.mipmap.zan_selected);
        } else if ("0".equals(bask.getIs_laud())) {
            viewHolder.likeLayout.setBackgroundResource(R.drawable.like_unselected);
            viewHolder.likeBgIcon.setImageResource(R.mipmap.zan_unselected);
        }
    }
    /*
     设置点赞区域的显示范围
     */
    private void updateLikeGridWidth(ProtocolBask.Data.Bask bask) {
        // Each column is 33dp wide. With 4 or 5 avatars and at least 5 likes, one extra column is
        // added: 5 avatars and 12 likes give 6 columns, 6 × dp2px(33) wide. Otherwise, e.g. 3
        // avatars, there are 3 columns.
        ViewGroup.LayoutParams params = viewHolder.gridView.getLayoutParams();
        if (bask.getUser_list().size() == 5 && Integer.parseInt(bask.getLaud_num()) >= 5) {
            viewHolder.gridView.setNumColumns(bask.getUser_list().size() + 1);
            params.width = (bask.getUser_list().size() + 1)
                    * com.cynodor.network.DensityUtils.dp2px(context, 33.0F);
        } else if (bask.getUser_list().size() == 4 && Integer.parseInt(bask.getLaud_num()) >= 5) {
            viewHolder.gridView.setNumColumns(bask.getUser_list().size() + 1);
            params.width = (bask.getUser_list().size() + 1)
                    * com.cynodor.network.DensityUtils.dp2px(context, 33.0F);
        } else {
            viewHolder.gridView.setNumColumns(bask.getUser_list().size());
            params.width = bask.getUser_list().size()
                    * com.cynodor.network.DensityUtils.dp2px(context, 33.0F);
        }
        viewHolder.gridView.setLayoutParams(params);
    }
}
