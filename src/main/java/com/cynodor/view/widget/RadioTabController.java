/*
 * Keeps a row of five radio-button tabs mutually exclusive, saves which tab is active under the
 * "radiotattus" preference key, and reports every tab click to a caller-supplied Handler as a
 * Message whose what code names the tab. Tabs 4 and 5 also toggle an up or down arrow on their
 * check box, driven by static click counters whose value goes into the "upordown" key. The
 * constructor loads the arrow icons and then calls bindViews to attach the click listener to each
 * tab's layout. restoreSelection later rebuilds the checked states and icons from the saved keys
 * without sending any message.
 */
package com.cynodor.view.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.cynodor.R;
import com.cynodor.network.LoginPrefs;
import com.cynodor.tools.StringUtil;

public class RadioTabController {

    private View rootView;// root view 用于findviewbyid
    private Handler handler;
    private Context context;

    /**
     * Click counters for the two sortable tabs; odd means up and even means down. Being static,
     * they are shared by every instance, and clicking any other tab resets them to 0.
     */
    static public int tab4ClickCount = 0;
    static public int tab5ClickCount = 0;
    /**
     * These are final fields set to constants, which makes them constant variables; that is what
     * lets restoreSelection use them as switch case labels.
     */
    private final String tabCode1 = "1";
    private final String tabCode2 = "2";
    private final String tabCode3 = "3";
    private final String tabCode4 = "4";
    private final String tabCode5 = "5";
    /**
     * Scratch copies of preference values; each is reloaded from LoginPrefs before it is read.
     */
    private String selectedTab;
    private String savedTab;
    private String savedUpDown;

    private RadioButton radioButton1;
    private RadioButton radioButton2;
    private RadioButton radioButton3;
    private RadioButton radioButton4;
    private RadioButton radioButton5;
    private CheckBox checkBox4;
    private CheckBox checkBox5;
    private Resources resources;
    /**
     * Neutral, up and down icons, assigned to checkBox4 and checkBox5 with setCompoundDrawables.
     */
    private Drawable defaultIcon;
    private Drawable upArrow;
    private Drawable downArrow;

    /**
     * The icons are loaded before bindViews runs, so the click listener can use them as soon as it
     * is attached.
     */
    public RadioTabController(Context context, View root, Handler handler) {
        this.context = context;
        resources = root.getResources();
        defaultIcon = resources.getDrawable(R.mipmap.down_or_up_default);
        // setCompoundDrawables draws a drawable only within its own bounds, so each icon gets its
        // minimum size here; with empty bounds it would not show.
        defaultIcon.setBounds(0, 0, defaultIcon.getMinimumWidth(), defaultIcon.getMinimumHeight());
        upArrow = resources.getDrawable(R.mipmap.up_tab);
        upArrow.setBounds(0, 0, upArrow.getMinimumWidth(), upArrow.getMinimumHeight());
        downArrow = resources.getDrawable(R.mipmap.down_tab);
        downArrow.setBounds(0, 0, downArrow.getMinimumWidth(), downArrow.getMinimumHeight());
        this.bindViews(root, handler);
    }

    /**
     * <p>方法描述：绑定控件</p>
     * <p>方法名称：bindViews</p>
     *
     * @param root    根视图
     */
    public void bindViews(View root, Handler handler) {
        // The ids must exist in root with the cast types, or the casts or the later
        // setOnClickListener calls fail. Calling this again rebinds to a new root and handler.
        this.rootView = root;
        this.handler = handler;
        LinearLayout radio_layout1 = (LinearLayout) rootView.findViewById(R.id.radio_layout1);
        LinearLayout radio_layout2 = (LinearLayout) rootView.findViewById(R.id.radio_layout2);
        LinearLayout radio_layout3 = (LinearLayout) rootView.findViewById(R.id.radio_layout3);
        LinearLayout radio_layout4 = (LinearLayout) rootView.findViewById(R.id.radio_layout4);
        LinearLayout radio_layout5 = (LinearLayout) rootView.findViewById(R.id.radio_layout5);
        radioButton1 = (RadioButton) rootView.findViewById(R.id.radio_1);
        radioButton2 = (RadioButton) rootView.findViewById(R.id.radio_2);
        radioButton3 = (RadioButton) rootView.findViewById(R.id.radio_3);
        radioButton4 = (RadioButton) rootView.findViewById(R.id.radio_4);
        radioButton5 = (RadioButton) rootView.findViewById(R.id.radio_5);
        checkBox4 = (CheckBox) rootView.findViewById(R.id.check_4);
        checkBox5 = (CheckBox) rootView.findViewById(R.id.check_5);

        // Clicks go to the layouts, not to the buttons themselves. clickListener is already
        // non-null here because field initializers run before the constructor body.
        radio_layout1.setOnClickListener(clickListener);
        radio_layout2.setOnClickListener(clickListener);
        radio_layout3.setOnClickListener(clickListener);
        radio_layout4.setOnClickListener(clickListener);
        radio_layout5.setOnClickListener(clickListener);
        //设置默认选中第一栏
        savedTab = LoginPrefs.getString(context, "radiotattus", "");
        if (StringUtil.isEmpty(savedTab)) {
            if (radioButton1.isChecked()) {
                Message msg = new Message();
                LoginPrefs.putString(context, "radiotattus", tabCode1);
                msg.what = 1111;
                // An uptime of 0 is already in the past, so the message is dispatched as soon as
                // the handler's looper reaches it, with no delay.
                this.handler.sendMessageAtTime(msg, 0);// 交给handler处理
            }
        }

    }

    /**
     * Every branch follows the same pattern: save the tab code, check the clicked button and
     * uncheck the other four, send that tab's message code, and reset the icons and counters of
     * the tabs it leaves.
     */
    private ClickDebounceListener clickListener = new ClickDebounceListener() {

        @Override
        public void onDebouncedClick(View v) {
            Message msg = new Message();
            switch (v.getId()) {
                // Tabs 1 to 3 have no sort direction, so both arrow check boxes go back to the
                // neutral icon and both counters go back to 0.
                case R.id.radio_layout1:
                    LoginPrefs.putString(context, "radiotattus", tabCode1);
                    radioButton1.setChecked(true);
                    msg.what = 1111;
                    handler.sendMessageAtTime(msg, 0);
                    radioButton2.setChecked(false);
                    radioButton3.setChecked(false);
                    radioButton4.setChecked(false);
                    radioButton5.setChecked(false);
                    checkBox4.setCompoundDrawables(defaultIcon, null, null, null);
                    checkBox5.setCompoundDrawables(defaultIcon, null, null, null);
                    // Zeroing the counters means a later click on tab 4 or 5 starts again at count
                    // 1, which is up.
                    tab4ClickCount = 0;
                    tab5ClickCount = 0;
                    break;

                case R.id.radio_layout2:
                    LoginPrefs.putString(context, "radiotattus", tabCode2);
                    radioButton2.setChecked(true);
                    msg.what = 11111;
                    handler.sendMessageAtTime(msg, 0);
                    radioButton1.setChecked(false);
                    radioButton3.setChecked(false);
                    radioButton4.setChecked(false);
                    radioButton5.setChecked(false);
                    checkBox4.setCompoundDrawables(defaultIcon, null, null, null);
                    checkBox5.setCompoundDrawables(defaultIcon, null, null, null);
                    tab4ClickCount = 0;
                    tab5ClickCount = 0;
                    break;

                case R.id.radio_layout3:
                    LoginPrefs.putString(context, "radiotattus", tabCode3);
                    radioButton3.setChecked(true);
                    msg.what = 111111;
                    handler.sendMessageAtTime(msg, 0);
                    radioButton2.setChecked(false);
                    radioButton1.setChecked(false);
                    radioButton4.setChecked(false);
                    radioButton5.setChecked(false);
                    checkBox4.setCompoundDrawables(defaultIcon, null, null, null);
                    checkBox5.setCompoundDrawables(defaultIcon, null, null, null);
                    tab4ClickCount = 0;
                    tab5ClickCount = 0;
                    break;

                case R.id.radio_layout4:
                    // The counter goes up before its parity is tested. First click: 1, odd, up
                    // arrow with 1111111. Second click: 2, even, down arrow with 2222222. Third
                    // click: 3, up again.
                    tab4ClickCount++;
                    LoginPrefs.putString(context,"radiotattus", tabCode4);
                    // "upordown" holds the raw count, not a direction, and tabs 4 and 5 share this
                    // key. restoreSelection only needs its parity.
                    LoginPrefs.putString(context, "upordown", "" + tab4ClickCount);
                    radioButton4.setChecked(true);
                    if (tab4ClickCount % 2 == 1) {
                        msg.what = 1111111;
                        handler.sendMessageAtTime(msg, 0);
                        checkBox4.setCompoundDrawables(upArrow, null, null, null);
                    } else {
                        msg.what = 2222222;
                        handler.sendMessageAtTime(msg, 0);
                        checkBox4.setCompoundDrawables(downArrow, null, null, null);
                    }
                    radioButton2.setChecked(false);
                    radioButton3.setChecked(false);
                    radioButton1.setChecked(false);
                    radioButton5.setChecked(false);
                    checkBox5.setCompoundDrawables(defaultIcon, null, null, null);
                    // Leaving tab 5 for tab 4 resets tab 5, so returning to tab 5 starts at up.
                    tab5ClickCount = 0;
                    break;

                case R.id.radio_layout5:
                    // Same toggle as tab 4, with its own counter and the message codes 11111111
                    // for up and 22222222 for down.
                    tab5ClickCount++;
                    LoginPrefs.putString(context, "radiotattus", tabCode5);
                    LoginPrefs.putString(context, "upordown", "" + tab5ClickCount);
                    radioButton5.setChecked(true);
                    if (tab5ClickCount % 2 == 1) {
                        msg.what = 11111111;
                        checkBox5.setCompoundDrawables(upArrow, null, null, null);
                        handler.sendMessageAtTime(msg, 0);
                    } else {
                        msg.what = 22222222;
                        checkBox5.setCompoundDrawables(downArrow,null,null,null);
                        handler.sendMessageAtTime(msg, 0);
                    }
                    radioButton2.setChecked(false);
                    radioButton3.setChecked(false);
                    radioButton4.setChecked(false);
                    radioButton1.setChecked(false);
                    checkBox4.setCompoundDrawables(defaultIcon, null, null, null);
                    // Mirror of tab 4's case: tab 4's icon and counter go back to neutral.
                    tab4ClickCount = 0;
                    break;

            }
        }
    };

    /**
     * Rebuilds only the views from the saved keys. It sends no message and leaves the static
     * counters as they are, so the next tab 4 or 5 click carries on from their values in memory.
     */
    public void restoreSelection() {
        selectedTab = LoginPrefs.getString(context, "radiotattus", "");
        savedUpDown = LoginPrefs.getString(context, "upordown", "");
        // An empty or unrecognised tab code falls to default, and no view changes.
        switch (selectedTab) {
            case tabCode1:
                radioButton1.setChecked(true);
                radioButton2.setChecked(false);
                radioButton3.setChecked(false);
                radioButton4.setChecked(false);
                radioButton5.setChecked(false);
                checkBox4.setCompoundDrawables(defaultIcon, null, null, null);
                checkBox5.setCompoundDrawables(defaultIcon, null, null, null);
                break;

            case tabCode2:
                radioButton2.setChecked(true);
                radioButton1.setChecked(false);
                radioButton3.setChecked(false);
                radioButton4.setChecked(false);
                radioButton5.setChecked(false);
                checkBox4.setCompoundDrawables(defaultIcon, null, null, null);
                checkBox5.setCompoundDrawables(defaultIcon, null, null, null);
                break;

            case tabCode3:
                radioButton3.setChecked(true);
                radioButton2.setChecked(false);
                radioButton1.setChecked(false);
                radioButton4.setChecked(false);
                radioButton5.setChecked(false);
                checkBox4.setCompoundDrawables(defaultIcon, null, null, null);
                checkBox5.setCompoundDrawables(defaultIcon, null, null, null);
                break;

            case tabCode4:
                radioButton4.setChecked(true);
                // For tabs 4 and 5, "upordown" must hold an integer, as their clicks store it.
                // Integer.parseInt throws NumberFormatException on anything else, including an
                // empty string. A saved count of 3 gives the up arrow; a count of 2 gives the down
                // arrow.
                if (Integer.parseInt(savedUpDown) % 2 == 1) {
                    checkBox4.setCompoundDrawables(upArrow, null, null, null);
                } else {
                    checkBox4.setCompoundDrawables(downArrow, null, null, null);
                }
                radioButton2.setChecked(false);
                radioButton3.setChecked(false);
                radioButton1.setChecked(false);
                radioButton5.setChecked(false);
                checkBox5.setCompoundDrawables(defaultIcon, null, null, null);
                break;

            case tabCode5:
                radioButton5.setChecked(true);
                if (Integer.parseInt(savedUpDown) % 2 == 1) {
                    checkBox5.setCompoundDrawables(upArrow, null, null, null);
                } else {
                    checkBox5.setCompoundDrawables(downArrow, null, null, null);
                }
                radioButton2.setChecked(false);
                radioButton3.setChecked(false);
                radioButton4.setChecked(false);
                radioButton1.setChecked(false);
                checkBox4.setCompoundDrawables(defaultIcon, null, null, null);
                break;
            default:
                break;
        }
    }
}
