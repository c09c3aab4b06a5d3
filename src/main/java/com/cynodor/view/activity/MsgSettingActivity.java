/*
 * Shows and saves the user's message notification switches: one master switch and five per-type
 * switches. On start it reads the stored statuses for the current uid from MessageCountDao and
 * sets the switches, hiding the per-type group when the master entry is on. Each user toggle posts
 * that switch's type ("0" to "5") and new value to the server. A "0" reply writes the value to the
 * local store and asks the home and message-center screens, if registered, to refresh, while any
 * other reply or a network error reloads the stored values. The ignoreCheckChange flag lets the
 * next switch callback after such a reload pass without sending a request.
 */
package com.cynodor.view.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynodor.R;
import com.cynodor.account.MessageCountDao;
import com.cynodor.bean.MessageBean;
import com.cynodor.bean.ProtocolResultMsg;
import com.cynodor.request.RequestSigner;
import com.cynodor.network.GsonSerializer;
import com.cynodor.network.NetworkErrorHandler;
import com.cynodor.view.ActivityRegistry;
import com.cynodor.view.BaseActivity;
import com.cynodor.view.DDApplication;
import com.cynodor.view.widget.ClickDebounceListener;
import com.cynodor.view.widget.switchbutton.SwitchButton;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FastCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;

/**
 * @关键词 消息设置界面
 */
public class MsgSettingActivity extends BaseActivity {

    private ImageView backView;
    private TextView titleView;
    private SwitchButton allMessageSwitch;
    private SwitchButton winSwitch;
    private SwitchButton participationSwitch;
    private SwitchButton baskSwitch;
    private SwitchButton lotterySwitch;
    private SwitchButton systemSwitch;
    private MessageCountDao messageStore;
    private LinearLayout switchLayout;
    private DDApplication app;


    /**
     * Order matters: index i lines up with entry i of the stored list and with the type value i
     * sent by the listener, and index 0 is the master switch.
     */
    private int[] switchIds = new int[] {R.id.all_message_switchbutton,
            R.id.win_switchbutton, R.id.participation_switchbutton,
            R.id.bask_switchbutton, R.id.lottery_switchbutton,
            R.id.system_switchbutton};
    /**
     * Filled by showSwitchStates, not by initViews.
     */
    private SwitchButton[] switchButtons = new SwitchButton[switchIds.length];
    private int currentIndex = 0;

    /**
     * One-shot skip: while true, the next onCheckedChanged from any switch sends nothing, and
     * every such call clears the flag again.
     */
    private boolean ignoreCheckChange = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_set);
        app = (DDApplication) getApplication();
        initViews();

    }

    private void initViews() {
        backView = (ImageView) findViewById(R.id.back);
        backView.setOnClickListener(clickListener);
        titleView = (TextView) findViewById(R.id.title_center);
        titleView.setText(R.string.message_setting);

        allMessageSwitch = (SwitchButton) findViewById(R.id.all_message_switchbutton);
        winSwitch = (SwitchButton) findViewById(R.id.win_switchbutton);
        participationSwitch = (SwitchButton) findViewById(R.id.participation_switchbutton);
        baskSwitch = (SwitchButton) findViewById(R.id.bask_switchbutton);
        lotterySwitch = (SwitchButton) findViewById(R.id.lottery_switchbutton);
        systemSwitch = (SwitchButton) findViewById(R.id.system_switchbutton);
        switchLayout = (LinearLayout) findViewById(R.id.switch_layout);
        allMessageSwitch.setOnCheckedChangeListener(checkedChangeListener);
        winSwitch.setOnCheckedChangeListener(checkedChangeListener);
        participationSwitch.setOnCheckedChangeListener(checkedChangeListener);
        baskSwitch.setOnCheckedChangeListener(checkedChangeListener);
        lotterySwitch.setOnCheckedChangeListener(checkedChangeListener);
        systemSwitch.setOnCheckedChangeListener(checkedChangeListener);

        messageStore = new MessageCountDao();
        // Stored statuses are looked up by the application's uid; the list is read as one entry
        // per switch, in switchIds order.
        final List<MessageBean> messageList = messageStore.getMessageCounts(this,app.getUid());
        showSwitchStates(messageList);


    }

    /**
     * Status "0" means checked and "1" means unchecked, the same mapping getSwitchValue produces.
     * When the master entry (index 0) is "0", the per-type group is hidden and only switch 0 is
     * set, so the others keep their state; otherwise each switch follows its own entry, and a
     * status other than "0" or "1" leaves that switch as it is. A null list, or one with fewer
     * entries than there are switches, throws inside the loop, and the catch prints the error and
     * leaves the remaining switches unchanged.
     */
    private void showSwitchStates(final List<MessageBean> messageList) {
        try{
            for (int i = 0; i < switchIds.length; i++) {
                switchButtons[i] = (SwitchButton) findViewById(switchIds[i]);
                if("0".equals(messageList.get(0).getStatus())){
                    switchLayout.setVisibility(View.GONE);
                    switchButtons[0].setChecked(true);
                } else {
                    switchLayout.setVisibility(View.VISIBLE);
                    if("0".equals(messageList.get(i).getStatus())) {
                        switchButtons[i].setChecked(true);
                    }else if ("1".equals(messageList.get(i).getStatus())){
                        switchButtons[i].setChecked(false);
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }


    }
    /**
     * 监听返回事件
     */
    ClickDebounceListener clickListener = new ClickDebounceListener(){
        // Only the back arrow is handled, and it closes the screen.
        @Override
        public void onClick(View v) {
            super.onClick(v);
            switch (v.getId()) {
                case R.id.back:
                    exit();
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * 滑竿点击时
     */
    CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {

        // Every case follows one pattern: unless a reload is being skipped, it posts the switch's
        // type number and new value with the session token, then clears the skip flag. For
        // example, turning the lottery switch on sends type "4" with is_recive "0".
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            switch (buttonView.getId()) {
                case R.id.all_message_switchbutton:
                    if(!ignoreCheckChange) {
                        saveMessageSetting("0", getSwitchValue((SwitchButton) buttonView), (SwitchButton) buttonView, app.getToken());
                    }
                    ignoreCheckChange = false;
                    break;
                case R.id.win_switchbutton:
                    if(!ignoreCheckChange) {
                        saveMessageSetting("1", getSwitchValue((SwitchButton) buttonView), (SwitchButton) buttonView, app.getToken());
                    }
                    ignoreCheckChange = false;
                    break;
                case R.id.participation_switchbutton:
                    if(!ignoreCheckChange) {
                        saveMessageSetting("2", getSwitchValue((SwitchButton) buttonView), (SwitchButton) buttonView, app.getToken());
                    }
                    ignoreCheckChange = false;
                    break;
                case R.id.bask_switchbutton:
                    if(!ignoreCheckChange) {
                        saveMessageSetting("3", getSwitchValue((SwitchButton) buttonView), (SwitchButton) buttonView, app.getToken());
                    }
                    ignoreCheckChange = false;
                    break;
                case R.id.lottery_switchbutton:
                    if(!ignoreCheckChange) {
                        saveMessageSetting("4", getSwitchValue((SwitchButton) buttonView), (SwitchButton) buttonView, app.getToken());
                    }
                    ignoreCheckChange = false;
                    break;
                case R.id.system_switchbutton:
                    if(!ignoreCheckChange) {
                        saveMessageSetting("5", getSwitchValue((SwitchButton) buttonView), (SwitchButton) buttonView, app.getToken());
                    }
                    ignoreCheckChange = false;
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 保存消息开关设置
     */
    private void saveMessageSetting(final String type, final String is_recive, final SwitchButton view, String token) {

        // type, is_recive and token become the signed POST body, and view is kept so the reply
        // handler can read the saved value from the switch itself.
        Map<String, Object> args = new HashMap<>();
        args.put("type", type);
        args.put("is_recive", is_recive);
        args.put("token", token);

        OkHttpUtils
                .postString()
                .tag(this)
                .url("https://api.app.example/v1/message/set/")
                .mediaType(MediaType.parse("text/plain; charset=utf-8"))
                .content(RequestSigner.sign(this, args))
                .build()
                .execute(new FastCallback<ProtocolResultMsg>(new GsonSerializer()){

                    @Override
                    public void onResponse(ProtocolResultMsg response, int id) {
                        handleSaveResponse(response,id);

                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        NetworkErrorHandler.showNetworkError(id, e.getMessage(), MsgSettingActivity.this);
                        // The switch the user moved stays in its new position until the stored
                        // values are loaded again, and the flag lets the callback from that reload
                        // pass without a new request.
                        ignoreCheckChange = true;
                        List<MessageBean> messageList = messageStore.getMessageCounts(MsgSettingActivity.this,app.getUid());
                        showSwitchStates(messageList);
                    }

                    public void handleSaveResponse(ProtocolResultMsg protocolVoid, int id) {
                        if (protocolVoid != null) {
                            if (protocolVoid.getCode().equals("0")) {

                                // Turning the master switch on hides the per-type group; any other
                                // successful change, including turning the master off, shows it.
                                if (type.equals("0") && is_recive.equals("0")) {
                                    switchLayout.setVisibility(View.GONE);
                                } else {
                                    switchLayout.setVisibility(View.VISIBLE);
                                }
                                // Stores the value the switch holds now, not is_recive; the two
                                // differ only if the switch moved again before the reply arrived.
                                applySwitchState(type, view);
                                ignoreCheckChange = false;
                                // Other screens are reached through ActivityRegistry, and each one
                                // is asked to refresh only if it is currently registered.
                                if(ActivityRegistry.getInstance().getHomeActivity() != null) {
                                    ActivityRegistry.getInstance().getHomeActivity().refreshMessageBadge();
                                }
                                if(ActivityRegistry.getInstance().getMessageCenterActivity() != null ) {
                                    ActivityRegistry.getInstance().getMessageCenterActivity().refreshMessageCounts();
                                }
                            } else {
                                // The server refused the change, so the switches are reset from
                                // the local store, which this request never updated.
                                ignoreCheckChange = true;
                                List<MessageBean> messageList = messageStore.getMessageCounts(MsgSettingActivity.this, app.getUid());
                                showSwitchStates(messageList);
                            }
                        }
                    }
                });
    }

    /**
     * Checked maps to "0" and unchecked to "1", the encoding used both in the request body and in
     * the local store.
     */
    private String getSwitchValue(SwitchButton status) {
        if(status.isChecked()) {
            return "0";
        }else {
            return "1";
        }
    }

    /**
     * Saves under the same uid that showSwitchStates reads from, so a later reload shows this
     * value.
     */
    private void applySwitchState(String type, SwitchButton view) {
        messageStore.updateStatus(this,type, getSwitchValue(view), app.getUid());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
