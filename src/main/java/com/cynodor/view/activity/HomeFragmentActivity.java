/*
 * Hosts the main screen as three tabs built from parallel arrays: fragmentTags, tabTitles,
 * tabIcons and tabClasses share an index, so tab i uses entry i of each. On creation the activity
 * registers itself with ActivityRegistry, builds the tabs and restores the selected tab from the
 * saved state under tabKey. It keeps one badge view per tab, of which refreshMessageBadge drives
 * only the third, and notifies a single registered EmptyCallback after each refresh. A second back
 * press within two seconds exits the app, and RESULT_OK results are routed to the registry's event
 * center.
 */
package com.cynodor.view.activity;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import cn.bingoogolapple.badgeview.BGABadgeTextView;

import com.cynodor.R;
import com.cynodor.account.MessageCountDao;
import com.cynodor.callback.EmptyCallback;
import com.cynodor.network.LoginPrefs;
import com.cynodor.tools.ToastUtil;
import com.cynodor.view.ActivityRegistry;
import com.cynodor.view.ActivityStack;
import com.cynodor.view.BaseFragmentActivity;
import com.cynodor.view.DDApplication;
import com.cynodor.view.detail.HomeFragment;
import com.cynodor.view.detail.LotteryFragment;
import com.cynodor.view.detail.MineFragment;
import com.cynodor.view.widget.FragmentTabHost;

public class HomeFragmentActivity extends BaseFragmentActivity {

    private FragmentTabHost tabHost;

    public static String tabKey = "tab";
    /**
     * Tab tags; their order must match tabTitles, tabIcons and tabClasses, and the saved state
     * selects a tab by one of these strings.
     */
    public static final String[] fragmentTags = new String[]
            {
                    "HomeFragment",
                    "LotteryFragment",
                    "MineFragment"
            };

    final int[] tabTitles = {
            R.string.fragment_home,
            R.string.fragment_lottery,
            R.string.fragment_mine};

    final int[] tabIcons = {
            R.drawable.home_tab_icon,
            R.drawable.open_tab_icon,
            R.drawable.mine_tab_icon
    };

    final Class<?>[] tabClasses = {
            HomeFragment.class,
            LotteryFragment.class,
            MineFragment.class
    };
    /**
     * Time of the last back press that showed the exit toast; 0 means none yet.
     */
    private long lastBackTime = 0;

    /**
     * One badge per tab, filled in initTabs; only index 2 is changed by refreshMessageBadge.
     */
    private BGABadgeTextView[] badgeViews;
    private DDApplication app;
    private View tabView;

    private EmptyCallback numListener;

    /**
     * Holds a single listener: a later call replaces the earlier one, and passing null stops
     * notifications.
     */
    public void registerMessageListener(EmptyCallback numListener) {
        this.numListener = numListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any failure during setup is printed rather than thrown, leaving the activity showing
        // whatever was built before the failure.
        try {
            adjustStatusBar();
            setContentView(R.layout.home_fragment_activity);
            app = (DDApplication) getApplication();
            ActivityRegistry.getInstance().onActivityCreated(this);
            initTabs(savedInstanceState);

            if (null != savedInstanceState) {
                // Reselects the tab whose tag was saved, so a recreated activity keeps the user's
                // tab.
                tabHost.setCurrentTabByTag(savedInstanceState.getString(tabKey));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    private void adjustStatusBar() {
        // Below Lollipop, pad the content by the status bar height
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            ViewGroup rootView = (ViewGroup) this.findViewById(android.R.id.content);
            //获取到状态栏高度
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            int statusBarHeight = getResources().getDimensionPixelSize(resourceId);
            rootView.setPadding(0, statusBarHeight, 0, 0);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void initTabs(Bundle savedInstanceState) {

        tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        tabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);

        badgeViews = new BGABadgeTextView[tabTitles.length];

        for (int i = 0; i < tabTitles.length; i++) {

            // Each tab gets its own inflated indicator; the tabView field ends up holding the last
            // one.
            tabView = LayoutInflater.from(this).inflate(R.layout.mian_tab_layout, null);

            ImageView icon = (ImageView) tabView.findViewById(R.id.tabs_icon);
            badgeViews[i] = (BGABadgeTextView) tabView.findViewById(R.id.show_rot_badview);
            TextView title = (TextView) tabView.findViewById(R.id.tabs_title);

            icon.setImageResource(tabIcons[i]);
            title.setText(tabTitles[i]);

            TabHost.TabSpec mTabSpec = tabHost.newTabSpec(fragmentTags[i]);
            mTabSpec.setIndicator(tabView);

            tabHost.addTab(mTabSpec, tabClasses[i], null);
        }

        // Each indicator gets a listener that selects its own tab index directly.
        tabHost.getTabWidget().getChildAt(0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tabHost.setCurrentTab(0);
            }
        });
        tabHost.getTabWidget().getChildAt(1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tabHost.setCurrentTab(1);
            }
        });
        tabHost.getTabWidget().getChildAt(2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tabHost.setCurrentTab(2);
            }
        });
    }

    public void refreshMessageBadge() {
        try {

            // Example: 3 unread with status "1" and auto-login shows the number 3; any other
            // status shows only a dot; 0 unread or no auto-login hides the badge.
            int count = MessageCountDao.getUnreadCount(this, app.getUid());
            String type = MessageCountDao.getStatus(this, "0", app.getUid());
            if (count > 0 && isAutoLogin()) {
                if (type.equals("1")) {
                    badgeViews[2].showTextBadge(count + "");
                } else {
                    badgeViews[2].showCirclePointBadge();
                }
            } else {
                badgeViews[2].hiddenBadge();
            }
            // The listener is told after every refresh that gets this far, whether the badge was
            // shown or hidden.
            if (numListener != null) {
                numListener.onEvent();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * After sign-out: the badge follows the logged-out state and the first tab is shown.
     */
    public void onLogout() {
        refreshMessageBadge();
        // runOnUiThread runs the reset at once when already on the UI thread and posts it
        // otherwise.
        runOnUiThread(tabResetTask);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LoginPrefs.remove(this, "radiotattus");
        LoginPrefs.remove(this, "upordown");
    }

    Runnable tabResetTask = new Runnable() {

        @Override
        public void run() {
            try {
                // tabHost is null if onCreate failed before initTabs assigned it.
                if (tabHost != null) {
                    tabHost.setCurrentTab(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        long mCurrentTime = System.currentTimeMillis();
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            // Example: a first press at 10000 ms with lastBackTime 0 shows the toast and records
            // 10000; a second press at 11500 is 1500 ms later and exits, and so does one exactly
            // 2000 ms later, since the test is strictly greater.
            if (mCurrentTime - lastBackTime > 2 * 1000) {
                ToastUtil.showToastById(HomeFragmentActivity.this, R.string.exit_system);
                lastBackTime = mCurrentTime;
            } else {
                // A failure while clearing notifications is printed and does not block the exit.
                try {
                    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    notificationManager.cancelAll();// 清除所有通知栏的通知
                } catch (Exception e) {
                    e.printStackTrace();
                }
                ActivityStack.getInstance().appExit(this);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each RESULT_OK result must come with an intent, since data is read here without a null
        // check.
        if (resultCode == RESULT_OK) {
            // Request code 11 carries a city choice. Any other request code with RESULT_OK goes to
            // the registry's event center, where the home page has registered itself.
            if (requestCode == 11) {
                ActivityRegistry.getInstance().getEventCenter().onResult(data.getStringExtra("cityname"), data.getStringExtra("city_id"), data.getStringExtra("city_level"));

            } else {
                ActivityRegistry.getInstance().getEventCenter().onQuadEvent(data.getStringExtra("activity_id"), data.getStringExtra("part_number"), data.getStringExtra("win_status"), data.getStringExtra("activity_status"));
            }
        }
    }
}
