/*
 * Builds the review row shown on a detail screen, using the first entry of baskList for every
 * field no matter which index getView is given. getView inflates one row once and keeps it and its
 * holder in fields; updateLaudIcon and updateLikeGrid read that holder, so they need getView to
 * have run first. Tapping the like block shows a loading state and posts a toggled like to the
 * server. On code "0" the callback flips is_laud, adjusts laud_num and user_list in the shared
 * list, then notifyChanged redraws the row and calls the registered listener. The context must be
 * an Activity for the constructor and a BaseFragmentActivity for the like flow.
 */
package com.cynodor.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.util.Util;
import com.cynodor.R;
import com.cynodor.bean.ImageInfo;
import com.cynodor.bean.ProtocolDetail;
import com.cynodor.bean.ProtocolShowLaud;
import com.cynodor.dialog.ImagePreviewDialog;
import com.cynodor.network.BannerSizer;
import com.cynodor.network.DensityUtils;
import com.cynodor.network.GsonSerializer;
import com.cynodor.network.NetworkErrorHandler;
import com.cynodor.request.RequestSigner;
import com.cynodor.callback.SimpleCallback;
import com.cynodor.tools.DateUtil;
import com.cynodor.tools.ToastUtil;
import com.cynodor.view.BaseActivity;
import com.cynodor.view.BaseFragmentActivity;
import com.cynodor.view.DDApplication;
import com.cynodor.view.activity.DetailsFragmentActivity;
import com.cynodor.view.widget.CircleImageView;
import com.cynodor.view.widget.ClickDebounceListener;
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

/***
 * 晒好评
 */
public class BaskAdapter2 extends BaseListAdapter {
    private Context context;
    private List<ProtocolDetail.Info.Bask> baskList;

    /**
     * The one inflated row; every getView call after the first returns this same view.
     */
    private View itemView;
    /**
     * Holder of the cached row, read by getView, updateLaudIcon and updateLikeGrid.
     */
    private ViewHolder holder;
    /**
     * Set on each like tap so the request callbacks can dismiss the loading state and report
     * errors.
     */
    private BaseFragmentActivity fragmentActivity;
    private DDApplication app;
    /**
     * Replaced on each bind that has images; the grid is given whatever this holds.
     */
    private ImageViewAdapter imageAdapter;
    private SimpleCallback changeListener;
    private LikeUserAdapter likeAdapter;
    /**
     * Rebuilt on each image tap from the large-size URLs.
     */
    private List<ImageInfo> imageInfos;

    /**
     * The context is cast to Activity to reach DDApplication, which supplies the token, user id
     * and small head image used by the like flow.
     */
    public BaskAdapter2(Context context, List<ProtocolDetail.Info.Bask> list) {
        super(context, list);
        this.context = context;
        this.baskList = list;
        this.app = (DDApplication) ((Activity) context).getApplication();
    }

    @Override
    public int getCount() {
        return baskList.size();
    }

    @Override
    public Object getItem(int i) {
        return baskList.get(i);
    }

   /**
    * Attached to the activity block, which opens the draw's details screen, and to the like
    * button.
    */
   private ClickDebounceListener clickListener = new ClickDebounceListener() {
       @Override
       public void onClick(View v) {
           switch (v.getId()) {
               case R.id.activity_info: //进入活动详情
                  android.os.Bundle bundle = new android.os.Bundle();
                  // Like the row itself, this opens the activity of the first bask in the list.
                  bundle.putString("activity_id", baskList.get(0).getActivity_id());
                  BaseActivity.showActivity(context, DetailsFragmentActivity.class, bundle);
                   break;
               case R.id.like_ll: // 点赞
                   onLikeClick();
                   break;
               default:
                   break;
           }
       }
   };

    /**
     * Chooses the image source by count: none hides the grid; exactly one applies nine-grid sizing
     * and uses the middling-size URLs; two or more use the little-size URLs. A tap on any cell
     * opens a preview of the large-size URLs that starts at the tapped position.
     */
    private void bindImages(final ViewHolder holder, final ProtocolDetail.Info.Bask bask) {
        if (bask.getImg_little().isEmpty()) { // 没有图片
            holder.imageGrid.setVisibility(View.GONE);
        } else if (bask.getImg_little().size() == 1) { // 只有一张图
            BannerSizer.applyNineGrid(context, holder.imageGrid);
            holder.imageGrid.setVisibility(View.VISIBLE);
            imageAdapter = new ImageViewAdapter(context, bask.getImg_middling());
        } else {
            holder.imageGrid.setVisibility(View.VISIBLE);
            imageAdapter = new ImageViewAdapter(context, bask.getImg_little());// 多张图片
        }
        holder.imageGrid.setAdapter(imageAdapter);
        holder.imageGrid.setOnItemClickListerner(new NineGridlayout.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                // The preview list is built at tap time, so it always reflects the bask's current
                // large URLs; each ImageInfo gets a fixed 200 by 200 size. For example, three
                // large URLs give three entries, and tapping the second cell opens the preview at
                // index 1.
                imageInfos = new ArrayList<ImageInfo>();
                String[] strings = new String[bask.getImg_large().size()];
                for (int i = 0; i <bask.getImg_large().size() ; i++) {
                    strings[i]= bask.getImg_large().get(i);
                    ImageInfo imageInfo = new ImageInfo(strings[i], 200, 200);
                    imageInfos.add(imageInfo);
                }
                ImagePreviewDialog previewDialog = new ImagePreviewDialog(context, imageInfos,position);
                previewDialog.show();
            }
        });
    }

    /**
     * Gives the like type to send: "1" (liked) gives "0", "0" gives "1", and any other value gives
     * an empty string.
     */
    private String getOppositeLaud(ProtocolDetail.Info.Bask bask) {
        if ("1".equals(bask.getIs_laud())) {
            return "0";
        } else if ("0".equals(bask.getIs_laud())) {
            return "1";
        }
        return "";
    }

    /**
     * Only "1" and "0" change the visuals; any other value leaves the background and icon as they
     * were.
     */
    private void updateLaudIcon(ProtocolDetail.Info.Bask bask) {
        if ("1".equals(bask.getIs_laud())) {
            holder.likeLayout.setBackgroundResource(R.drawable.like_selected);
            holder.likeBackground.setImageResource(R.mipmap.zan_selected);
        } else if ("0".equals(bask.getIs_laud())) {
            holder.likeLayout.setBackgroundResource(R.drawable.like_unselected);
            holder.likeBackground.setImageResource(R.mipmap.zan_unselected);
        }
    }

    /**
     * 点赞
     */
    public void onLikeClick() {
        // The loading state is shown here and dismissed in both the response and error callbacks.
        fragmentActivity = ((BaseFragmentActivity) context);
        fragmentActivity.showLoading();
        // Always toggles the first bask, at position 0, which is the one getView displays.
        postLaud(app.getToken(), baskList.get(0).getId(), getOppositeLaud(baskList.get(0)), 0 );
    }

    /**
     * Sends token, show_id and type as a signed text/plain body. The reply is parsed with Gson
     * into ProtocolShowLaud, and position selects which bask in the list is updated.
     */
    private void postLaud(String token, final String show_id, final String type,final int position) {
        Map<String, Object> params = new HashMap<>();
        params.put("token", token);
        params.put("show_id", show_id);
        params.put("type", type);
        // The request is tagged with this adapter, which ties it to this adapter for OkHttpUtils.
        OkHttpUtils.postString().tag(this)
                .url("https://api.shop.example/v1/show/laud/")
                .mediaType(MediaType.parse("text/plain; charset=utf-8"))
                .content(RequestSigner.sign(context, params))
                .build().execute(new FastCallback<ProtocolShowLaud>(new GsonSerializer()) {
            @Override
            public void onResponse(ProtocolShowLaud response, int id) {
                handleLaudResponse(response, id);
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                // On a network failure only the loading state is cleared; the local like data is
                // left as it was.
                fragmentActivity.dismissLoading();
                NetworkErrorHandler.showNetworkError(id,e.getMessage(),fragmentActivity);
            }

            public void handleLaudResponse(ProtocolShowLaud response, int id) {
                // The server message is shown as a toast for any non-null reply, including
                // failures; the list is changed only on code "0".
                fragmentActivity.dismissLoading();
                if (response != null) {
                    ToastUtil.showToast(context, response.getMsg());
                }
                if (response != null && response.getCode() .equals( "0")) {
                    ProtocolDetail.Info.Bask bask = baskList.get(position);
                    List<ProtocolDetail.Info.Bask.User> userlist = bask.getUser_list();
                    // laud_num must be a decimal integer; otherwise parseInt throws inside the
                    // callback before any state changes.
                    Integer count = Integer.parseInt(bask.getLaud_num());
                    // Unlike branch: liker entries whose id matches the current user are removed
                    // (null entries are skipped), and the count drops by one, for example "7" to
                    // "6".
                    if("1".equals(bask.getIs_laud())){
                        for (int i =0; i < userlist.size(); i++) {
                            if(userlist.get(i)== null) continue;
                            if (userlist.get(i).getId().equals(app.getUid() )) {
                                userlist.remove(i);
                            }
                        }
                        bask.setIs_laud("0");
                        bask.setLaud_num(""+ (count- 1));
                    }else if ("0".equals(bask.getIs_laud())){
                        // User is an inner class of Bask, which is inside Info and ProtocolDetail,
                        // so each enclosing instance must be created in order.
                        ProtocolDetail.Info.Bask.User user =  new ProtocolDetail().new Info(). new Bask(). new User();
                        user.setId(app.getUid());
                        user.setHead_little(app.getHeadLittle());
                        // The liker list holds at most five entries: with five, the last one is
                        // dropped before the current user is put first. For example [A,B,C,D,E]
                        // becomes [me,A,B,C,D], and "4" becomes "5".
                        if(userlist.size()==5){
                            userlist.remove(userlist.size()-1);
                        }
                        userlist.add(0, user);
                        bask.setIs_laud("1");
                        bask.setLaud_num(""+(count +1));
                    }
                    // Redraws the rows and tells the registered listener.
                    notifyChanged();
                }
            }
        });

    }

    /**
     * 根据点赞人数调整点赞头像列表的列数和宽度
     */
    private void updateLikeGrid(ProtocolDetail.Info.Bask bask) {
        // Gives one 35dp column per liker, plus one more for the count cell when there are four or
        // five likers and laud_num is at least 5. For example, five likers with "12" give 6
        // columns, 210dp wide; three likers give 3 columns, 105dp. This matches the cell count
        // LikeUserAdapter reports for lists of up to five.
        ViewGroup.LayoutParams params = holder.likeGrid.getLayoutParams();
        if (bask.getUser_list().size() == 5 && Integer.parseInt(bask.getLaud_num()) >= 5) {
            holder.likeGrid.setNumColumns(bask.getUser_list().size() + 1);
            params.width = (bask.getUser_list().size() + 1) * DensityUtils.dp2px(context, 35F);
        } else if (bask.getUser_list().size() == 4 && Integer.parseInt(bask.getLaud_num()) >= 5) {
            holder.likeGrid.setNumColumns(bask.getUser_list().size() + 1);
            params.width = (bask.getUser_list().size() + 1) * DensityUtils.dp2px(context, 35F);
        } else {
            holder.likeGrid.setNumColumns(bask.getUser_list().size());
            params.width = (bask.getUser_list().size() ) * DensityUtils.dp2px(context, 35F);
        }
        holder.likeGrid.setLayoutParams(params);
    }

    /**
     * Inflates the row and finds its views only on the first call. Later calls reuse the same view
     * and holder and rebind them from the first bask; i is only passed to the expandable text.
     */
    public View getView(int i) {
        if (itemView == null) {
            itemView = LayoutInflater.from(context).inflate(R.layout.bask_item, null);
            holder = new ViewHolder();
            holder.nickname = (TextView) itemView.findViewById(R.id.aa_item_title_name);
            holder.date = (TextView) itemView.findViewById(R.id.aa_item_title_date);
            holder.content = (Store_ExpandableTextView) itemView.findViewById(R.id.aa_item_content_text);
            holder.imageGrid = (NineGridlayout) itemView.findViewById(R.id.iv_ngrid_layout);
            holder.avatar = (CircleImageView) itemView.findViewById(R.id.item_listview_date_img1);
            holder.likeBackground = (ImageView) itemView.findViewById(R.id.like_bg);
            holder.activityImage = (ImageView) itemView.findViewById(R.id.activity_img);
            holder.likeLayout = (LinearLayout) itemView.findViewById(R.id.like_ll);
            holder.activityLayout = (LinearLayout) itemView.findViewById(R.id.activity_info);
            holder.activityName = (TextView) itemView.findViewById(R.id.activity_name);
            holder.likeGrid = (GridView) itemView.findViewById(R.id.gridview_bask);
            holder.winMoreLayout = (LinearLayout) itemView.findViewById(R.id.win_more_ll);
            itemView.setTag(holder);
        } else {
            holder = (ViewHolder) itemView.getTag();

        }
        // Any exception while binding is logged, and the row is still returned, possibly only
        // partly filled.
        try {
            // The win-more block is hidden on every bind.
            holder.winMoreLayout.setVisibility(View.GONE);
            ProtocolDetail.Info.Bask bask = baskList.get(0);
            // Glide loads are started only on the main thread; otherwise the avatar keeps its
            // earlier image.
            if (Util.isOnMainThread()) {
                Glide.with(context.getApplicationContext()).load(bask.getUser_info().getHead_little()).placeholder(R.mipmap.head_icon).dontAnimate().into(holder.avatar);
            }
            holder.nickname.setText(bask.getUser_info().getNick_name());
            holder.date.setText(DateUtil.toChineseDate(bask.getCreate_time()));
            holder.content.bindText(bask.getComment(), i);

            // 活动信息
            if(bask.getActivity()==null){
                holder.activityLayout.setVisibility(View.GONE);
            } else {
                holder.activityLayout.setVisibility(View.VISIBLE);
                holder.activityName.setText(bask.getActivity().getName());
                if (Util.isOnMainThread()) {
                    Glide.with(context).load(bask.getActivity().getImg_little())
                            .placeholder(R.mipmap.default_try)
                            .dontAnimate().into(holder.activityImage);
                }
            }
            // 点赞信息
            updateLaudIcon(bask);
            // 晒图片信息
            bindImages(holder, bask);
            //点赞人员信息
            likeAdapter = new LikeUserAdapter(context, bask.getUser_list(), bask.getLaud_num());
            // The grid is sized from the same liker list and count that were just given to the new
            // LikeUserAdapter, so its column count matches the cells that adapter produces.
            updateLikeGrid(bask);
            holder.likeGrid.setAdapter(likeAdapter);
            // One shared debounce listener handles both blocks and tells them apart by view id.
            holder.activityLayout.setOnClickListener(clickListener);
            holder.likeLayout.setOnClickListener(clickListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return itemView;
    }

    private  final  class ViewHolder {
        private GridView likeGrid;
        private CircleImageView avatar;
        private TextView nickname;
        private TextView date;
        private TextView  activityName;
        private Store_ExpandableTextView content;
        private NineGridlayout imageGrid;
        private ImageView likeBackground;
        private ImageView activityImage;
        private LinearLayout likeLayout,activityLayout;
        private LinearLayout winMoreLayout;

    }

    /**
     * Holds one listener; a later call replaces the earlier one.
     */
    public void setChangeListener(SimpleCallback changedIF) {
        this.changeListener = changedIF;
    }
    /**
     * Called after a successful like toggle: redraws the data, then tells the listener if one is
     * set.
     */
    public void notifyChanged() {
        notifyDataSetChanged();
        if (changeListener != null) {
            changeListener.onAction();
        }
    }
}
