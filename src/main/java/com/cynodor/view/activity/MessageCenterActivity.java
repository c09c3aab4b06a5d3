/*
 * Shows a message center with five rows, each opening one message type and carrying a badge drawn
 * from counts held in a local count store. On creation, initViews builds the count DAO, draws the
 * badges through showMessageCounts, then wires the title bar and the rows to one debounced click
 * listener. A row click hides its badge and resets that type's stored count. It then asks the home
 * activity to refresh its own badge and opens MessageListActivity with the row's title and type
 * code in the shared extras bundle. refreshMessageCounts lets other code redraw the badges from
 * the store.
 */
package com.cynodor.view.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.bingoogolapple.badgeview.BGABadgeTextView;

import com.cynodor.R;
import com.cynodor.account.MessageCountDao;
import com.cynodor.bean.MessageBean;
import com.cynodor.view.ActivityRegistry;
import com.cynodor.view.BaseActivity;
import com.cynodor.view.DDApplication;
import com.cynodor.view.widget.ClickDebounceListener;
import com.zhy.http.okhttp.OkHttpUtils;

import java.util.List;

public class MessageCenterActivity extends BaseActivity {
    private ImageView backButton;
    private TextView titleView;
    private TextView settingButton;
    private MessageCountDao messageDao;
    private DDApplication app;

    /**
     * Row containers looked up in initViews; they are the click targets that open each message
     * list.
     */
    private RelativeLayout winLayout,participationLayout,messageLayout,systemLayout,startBuyLayout;

    /**
     * Kept as fields so the click handler can hide a row's badge at once; showMessageCounts fills
     * the badges array instead.
     */
    private BGABadgeTextView winBadge,participationBadge,startBuyBadge,messageBadge,systemBadge;
    private int[] rowIds = new int[]{R.id.message_center_win_relativelayout,R.id.message_center_participation_relativelayout ,R.id.message_center_message_relativelayout,R.id.message_center_system_relativelayout,R.id.message_center_startbuy_relativelayout};
    private RelativeLayout[] rowLayouts = new RelativeLayout[rowIds.length];
    /**
     * Badge i is driven by entry i of the count list after its first entry is removed, so this
     * order decides which count lands on which row: index 2 feeds the startbuy badge and index 3
     * the message badge.
     */
    private int[] badgeIds = new int[]{R.id.message_center_win,R.id.message_center_participation,R.id.message_center_startbuy,R.id.message_center_message,R.id.message_center_system};
    private BGABadgeTextView[] badges = new BGABadgeTextView[badgeIds.length];

    /**
     * One bundle reused for every row click; each click overwrites both title_center and
     * message_type, so the list screen never receives a previous row's values.
     */
    private Bundle extras = new Bundle();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_center);

        app = (DDApplication) getApplication();
        initViews();
        ActivityRegistry.getInstance().onActivityCreated(this);
    }

    /**
     * Reads the current user's counts and draws the five badges. The first entry is a header whose
     * status picks the style; the remaining entries line up index for index with badgeIds. Any
     * exception, such as fewer than six entries or a count that is not an integer, is caught and
     * printed, leaving badges drawn before the failure as they are.
     */
    private void showMessageCounts() {
        try{
            List<MessageBean> messageList = messageDao.getMessageCounts(this,app.getUid());
            MessageBean mFirstMessage = messageList.get(0);
            // Removing the header shifts the rest down, so index 0 becomes the first badge's
            // entry.
            messageList.remove(0);
            int i;
            for(i = 0; i < badgeIds.length; i++) {
                // Badges are found here rather than through the fields, because initViews calls
                // this method before it assigns those fields.
                badges[i] = (BGABadgeTextView) findViewById(badgeIds[i]);
            }

            // Header status "0": every row with a positive count gets a plain dot, whatever its
            // own status. Example: counts 3, 0, 0, 1, 0 give dots on the first and fourth badges
            // and hide the other three.
            if ("0".equals(mFirstMessage.getStatus())) {
                for (i = 0; i < badgeIds.length; i++) {
                    if (Integer.parseInt(messageList.get(i).getCount()) > 0) {
                        badges[i].showCirclePointBadge();
                    }else{
                        badges[i].hiddenBadge();
                    }
                }
            } else if ("1".equals(mFirstMessage.getStatus())) {
                // Header status "1": each row's own status decides. Status "1" with count "7"
                // shows the text "7"; status "0" with a positive count shows a dot; a row with any
                // other status is left untouched. A header with neither status leaves every badge
                // as it was.
                for (i = 0; i < badgeIds.length; i++) {
                    if (("1").equals(messageList.get(i).getStatus())) {
                        if (Integer.parseInt(messageList.get(i).getCount()) > 0) {
                            badges[i].showTextBadge(messageList.get(i).getCount());
                        }else{
                            badges[i].hiddenBadge();
                        }
                    }else if (("0").equals(messageList.get(i).getStatus())) {
                        if (Integer.parseInt(messageList.get(i).getCount()) > 0) {
                            badges[i].showCirclePointBadge();
                        }else{
                            badges[i].hiddenBadge();
                        }
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The count store is read and the badges drawn before the title bar and rows are set up.
     */
    private void initViews() {
        // The DAO must exist before showMessageCounts runs on the next line.
        messageDao = new MessageCountDao();
        showMessageCounts();
        backButton = (ImageView) findViewById(R.id.back);
        backButton.setOnClickListener(clickListener);
        titleView = (TextView) findViewById(R.id.title_center);
        titleView.setText(R.string.message_center);
        settingButton = (TextView) findViewById(R.id.title_right);

        settingButton.setText(R.string.setting);
        settingButton.setOnClickListener(clickListener);
        winLayout = (RelativeLayout)findViewById(R.id.message_center_win_relativelayout);
        participationLayout = (RelativeLayout)findViewById(R.id.message_center_participation_relativelayout);
        messageLayout = (RelativeLayout)findViewById(R.id.message_center_message_relativelayout);
        systemLayout = (RelativeLayout)findViewById(R.id.message_center_system_relativelayout);
        startBuyLayout = (RelativeLayout)findViewById(R.id.message_center_startbuy_relativelayout);
        winBadge = (BGABadgeTextView) findViewById(R.id.message_center_win);
        participationBadge = (BGABadgeTextView) findViewById(R.id.message_center_participation);
        startBuyBadge = (BGABadgeTextView) findViewById(R.id.message_center_startbuy);
        messageBadge = (BGABadgeTextView) findViewById(R.id.message_center_message);
        systemBadge = (BGABadgeTextView) findViewById(R.id.message_center_system);
        winLayout.setOnClickListener(clickListener);
        participationLayout.setOnClickListener(clickListener);
        messageLayout.setOnClickListener(clickListener);
        systemLayout.setOnClickListener(clickListener);
        startBuyLayout.setOnClickListener(clickListener);
    }

    /**
     * One debounced listener serves the back button, the settings text and all five rows,
     * switching on the clicked view's id.
     */
    ClickDebounceListener clickListener = new ClickDebounceListener(){
        @Override
        public void onDebouncedClick(View v) {
            switch (v.getId()) {
                case R.id.back:
                    exit();
                    break;
                case R.id.title_right:
                    showActivity(MessageCenterActivity.this, MsgSettingActivity.class);
                    break;
                // Every row case follows this order: hide its badge, fill the shared extras,
                // update the stored count for its type code ("1" here) with "0", call the home
                // activity's badge refresh, then open the list. The store is updated before that
                // refresh call.
                case R.id.message_center_win_relativelayout:
                    winBadge.hiddenBadge();
                    extras.putString("title_center", getResources().getString(R.string.message_center_win));
                    extras.putString("message_type","1");
                    messageDao.updateCount(MessageCenterActivity.this,"1","0",app.getUid());
                    ActivityRegistry.getInstance().getHomeActivity().refreshMessageBadge();
                    showActivity(MessageCenterActivity.this,MessageListActivity.class,extras);
                    break;
                case R.id.message_center_participation_relativelayout:
                    participationBadge.hiddenBadge();
                    extras.putString("title_center", getResources().getString(R.string.message_center_participation));
                    extras.putString("message_type","2");
                    messageDao.updateCount(MessageCenterActivity.this,"2","0",app.getUid());
                    ActivityRegistry.getInstance().getHomeActivity().refreshMessageBadge();
                    showActivity(MessageCenterActivity.this,MessageListActivity.class,extras);
                    break;
                case R.id.message_center_startbuy_relativelayout:
                    startBuyBadge.hiddenBadge();
                    extras.putString("title_center", getResources().getString(R.string.message_center_startbuy));
                    extras.putString("message_type","3");
                    messageDao.updateCount(MessageCenterActivity.this,"3","0",app.getUid());
                    ActivityRegistry.getInstance().getHomeActivity().refreshMessageBadge();
                    showActivity(MessageCenterActivity.this,MessageListActivity.class,extras);
                    break;
                case R.id.message_center_message_relativelayout:
                    messageBadge.hiddenBadge();
                    extras.putString("title_center", getResources().getString(R.string.message_center_message));
                    extras.putString("message_type","4");
                    messageDao.updateCount(MessageCenterActivity.this,"4","0",app.getUid());
                    ActivityRegistry.getInstance().getHomeActivity().refreshMessageBadge();
                    showActivity(MessageCenterActivity.this,MessageListActivity.class,extras);
                    break;
                case R.id.message_center_system_relativelayout:
                    systemBadge.hiddenBadge();
                    extras.putString("title_center", getResources().getString(R.string.message_center_system));
                    extras.putString("message_type","5");
                    messageDao.updateCount(MessageCenterActivity.this,"5","0",app.getUid());
                    ActivityRegistry.getInstance().getHomeActivity().refreshMessageBadge();
                    showActivity(MessageCenterActivity.this,MessageListActivity.class,extras);
                    break;
            }
        }
    };

    /**
     * Public entry for other code to redraw the badges; each call rereads the store.
     */
    public void refreshMessageCounts() {
        showMessageCounts();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels OkHttp requests tagged with this activity, so pending calls stop once the screen
        // is destroyed.
        OkHttpUtils.getInstance().cancelTag(this);
    }

}
