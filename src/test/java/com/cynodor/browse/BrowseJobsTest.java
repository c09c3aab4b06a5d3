package com.cynodor.browse;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cynodor.AppTestCase;
import com.cynodor.R;
import com.cynodor.dialog.ShareCallbackDialog;
import com.cynodor.view.DDApplication;
import com.cynodor.view.activity.ClassificationActivity;
import com.cynodor.view.activity.ClassificationDetailActivity;
import com.cynodor.view.activity.DetailsFragmentActivity;
import com.cynodor.view.activity.LoginActivity;
import com.cynodor.view.activity.SearchActivity;
import com.cynodor.view.activity.SearchResultActivity;
import com.cynodor.view.activity.StoreActivity;
import com.cynodor.view.activity.Store_PersonActivity;
import com.cynodor.view.activity.WinAnnouncementActivity;
import com.cynodor.view.widget.flaglayout.FlowTagLayout;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import apiserver.State;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 6: city, categories, search, win notices and shop pages. */
public class BrowseJobsTest extends AppTestCase {
    /** A seeded account (seed.json). */
    private static final String PHONE = "13800000001";
    private static final String PASSWORD = "abc12345";

    @After
    public void clearShareUser() {
        System.clearProperty("share.user.id");
    }

    private DDApplication app() {
        return (DDApplication) RuntimeEnvironment.getApplication();
    }

    /** A screen as the home tab opens it (BaseFragment.launchActivity). */
    private <T extends Activity> T openFromHome(Class<T> screen, String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private long lastTap;

    /**
     * A tap a while after the last one: the screens drop taps within a second of each other, by
     * the wall clock (ClickDebounceListener).
     */
    private void tap(View view) throws InterruptedException {
        long wait = lastTap + 1100 - System.currentTimeMillis();
        if (wait > 0) {
            Thread.sleep(wait);
        }
        lastTap = System.currentTimeMillis();
        view.performClick();
        shadowOf(getMainLooper()).idle();
    }

    private void tapRow(AbsListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(getMainLooper()).idle();
    }

    /** The tab of a DropDownMenu (0 sort, 1 auth, 2 brand, 3 list/grid switch). */
    private void tapMenuTab(Activity activity, int index) throws InterruptedException {
        LinearLayout tabs = (LinearLayout) activity.findViewById(R.id.dropdownmenu_tabs);
        tap(tabs.getChildAt(index));
    }

    @Test
    public void readTheWinNotices() throws Exception {
        WinAnnouncementActivity notices = openFromHome(WinAnnouncementActivity.class);
        ListView list = (ListView) notices.findViewById(R.id.load_more_list_view);
        idleUntil(() -> list.getCount() - list.getFooterViewsCount() > 0);
        // the drawn draws with winners, latest first, as the server keeps them
        List<State.Draw> drawn = new ArrayList<>();
        for (State.Draw d : server.state().draws) {
            if (d.drawn() && !d.winners.isEmpty()) {
                drawn.add(d);
            }
        }
        drawn.sort(Comparator.comparingLong((State.Draw d) -> -d.openWinMillis));
        assertEquals(drawn.size(), list.getCount() - list.getFooterViewsCount());

        tapRow(list, 0);
        Intent detail = shadowOf(notices).getNextStartedActivity();
        assertEquals(DetailsFragmentActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(drawn.get(0).id, detail.getStringExtra("activity_id"));
    }

    /** Logs the seeded user in on the login screen a screen opened, and lets it finish. */
    private void logIn(Activity from) throws Exception {
        LoginActivity login = follow(from, LoginActivity.class);
        type(login, R.id.phone, PHONE);
        type(login, R.id.password, PASSWORD);
        tap(login.findViewById(R.id.login_bt));
        idleUntil(login::isFinishing);
    }

    /** The list of one of the shop page's tab fragments. */
    private ListView tabList(StoreActivity store, int tab) {
        ViewPager pager = (ViewPager) store.findViewById(R.id.viewpager);
        Fragment page = ((FragmentPagerAdapter) pager.getAdapter()).getItem(tab);
        return (ListView) page.getView().findViewById(R.id.load_more_list_view);
    }

    private int drawsOfShop(String shopId, String status) {
        int count = 0;
        long now = System.currentTimeMillis();
        for (State.Draw d : server.state().draws) {
            if (d.shop_id.equals(shopId) && (status == null || status.equals(d.status(now)))) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void openAShopSwitchItsTabsFollowAndUnfollowIt() throws Exception {
        State.User user = server.state().userByPhone(PHONE);
        server.state().followedShops.computeIfAbsent(user.id, k -> new HashSet<>()).add("2");
        ActivityController<StoreActivity> controller = Robolectric.buildActivity(StoreActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), StoreActivity.class).putExtra("shop_id", "2")
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS));
        StoreActivity store = controller.setup().get();
        idleUntil(() -> text(store, R.id.store_name).equals("福田火锅店"));
        assertEquals("关注", text(store, R.id.coner_text));
        FlowTagLayout tags = (FlowTagLayout) store.findViewById(R.id.single_click_flow_layout);
        assertEquals(1, tags.getChildCount());

        // the first tab lists all the shop's draws, the last its ended ones
        idleUntil(() -> tabList(store, 0).getAdapter().getCount() - tabList(store, 0).getFooterViewsCount() == drawsOfShop("2", null));
        LinearLayout tabRow = (LinearLayout) store.findViewById(R.id.hsv_content);
        tabRow.getChildAt(3).performClick();
        idleUntil(() -> tabList(store, 3).getAdapter() != null
                && tabList(store, 3).getAdapter().getCount() - tabList(store, 3).getFooterViewsCount() == drawsOfShop("2", "2"));
        assertTrue(tabRow.getChildAt(3).findViewById(R.id.name).isSelected());

        // following asks for login first; back on the page it shows the user's own follow state
        tap(store.findViewById(R.id.conner_layout));
        controller.pause();
        logIn(store);
        controller.resume();
        idleUntil(() -> text(store, R.id.coner_text).equals("取消关注"));
        assertEquals(1, tags.getChildCount());

        tap(store.findViewById(R.id.conner_layout));
        idleUntil(() -> text(store, R.id.coner_text).equals("关注"));
        assertFalse(server.state().followsShop(user.id, "2"));
        tap(store.findViewById(R.id.conner_layout));
        idleUntil(() -> text(store, R.id.coner_text).equals("取消关注"));
        assertTrue(server.state().followsShop(user.id, "2"));
    }

    private Dialog reward() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ShareCallbackDialog) {
                return dialog;
            }
        }
        return null;
    }

    @Test
    public void sharingAShopShowsTheRewardItEarned() throws Exception {
        State.User user = server.state().userByPhone(PHONE);
        app().setToken(server.state().newToken(user));
        System.setProperty("share.user.id", "wx-openid-1");
        int beans = user.beans;
        StoreActivity store = openFromHome(StoreActivity.class, "shop_id", "1");
        idleUntil(() -> text(store, R.id.store_name).equals("南山咖啡馆"));

        tap(store.findViewById(R.id.share));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.wechat));
        idleUntil(() -> reward() != null);
        // the growth it earned rises first, then the beans, which stay last
        idleFor(1600);
        assertEquals("+5", ((TextView) reward().findViewById(R.id.textView)).getText().toString());
        assertEquals(beans + 5, user.beans);
    }
}
