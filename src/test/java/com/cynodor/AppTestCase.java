/*
 * Base of the Robolectric tests. Each test gets a fresh API server replacement on a free port with
 * api.base pointing at it, and FileProvider's static root cache is cleared around every test.
 * Helpers build screens from recorded intents, press views, and pump the main looper until answers
 * arrive. Other helpers read what screens show or write joins, wins, addresses and shows into the
 * server's State before the app asks for them. lastClick is shared by click and tap so that taps
 * keep the debounce spacing.
 */
package com.cynodor;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.cynodor.view.DDApplication;
import com.cynodor.view.activity.HomeFragmentActivity;
import com.cynodor.view.activity.LoginActivity;
import com.cynodor.view.activity.SettingActivity;
import com.cynodor.view.activity.SplashActivity;
import com.cynodor.view.activity.WinOrderDetailActivity;
import com.cynodor.view.activity.WinOrderFragmentActivity;
import com.cynodor.view.winorder.WinOrderAlreadyFragment;
import com.zhy.http.okhttp.OkHttpUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import apiserver.ApiServer;
import apiserver.State;
import okhttp3.Dispatcher;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the job tests: the app's API server replacement on a free loopback port, api.base
 * pointed at it, and helpers to follow the app from screen to screen as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    /** 小明, a seeded account (seed.json), and the password of the seeded accounts. */
    protected static final String PHONE = "13800000001";
    /**
     * Shared by all seeded accounts, so mineLoggedIn can log any seeded phone in with it.
     */
    protected static final String PASSWORD = "abc12345";

    protected ApiServer server;
    /** When the last click (click or tap) was made, by the wall clock. */
    private long lastClick;

    @Before
    public void startServer() throws Exception {
        // Clearing before the test as well as after means a test never starts on roots cached by
        // an earlier one.
        forgetSharedRoots();
        server = new ApiServer();
        server.start(0);
        System.setProperty("api.base", "http://127.0.0.1:" + server.port());
    }

    @After
    public void stopServer() throws Exception {
        // the calls still in flight belong to this test: their answers must not reach the next one
        OkHttpUtils.getInstance().getOkHttpClient().dispatcher().cancelAll();
        server.stop();
        // The property is removed so nothing built later points at this stopped port.
        System.clearProperty("api.base");
        forgetSharedRoots();
    }

    /**
     * Robolectric keeps one class loader for all tests but gives each test new folders, so the
     * roots FileProvider caches (statically, once per process on a device) would point at an
     * earlier test's folders.
     */
    private static void forgetSharedRoots() throws Exception {
        // sCache is private and static, so it is reached by reflection; the map itself is the
        // lock, so clearing does not interleave with another thread holding it.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        synchronized (cache.get(null)) {
            ((Map<?, ?>) cache.get(null)).clear();
        }
    }

    /** Idles until no request is in flight (none for three rounds, so answers that ask again are awaited too). */
    protected void idleUntilQuiet() throws Exception {
        Dispatcher calls = OkHttpUtils.getInstance().getOkHttpClient().dispatcher();
        // A one-element array lets the lambda keep a count across calls; any running or queued
        // call resets it to 0, so three quiet checks in a row, each about 100 ms of looper time
        // apart, are needed.
        int[] quiet = {0};
        idleUntil(() -> {
            quiet[0] = calls.runningCallsCount() + calls.queuedCallsCount() == 0 ? quiet[0] + 1 : 0;
            return quiet[0] >= 3;
        });
    }

    /** Runs the main looper (and its delayed messages) until the condition holds, for at most ten seconds. */
    protected void idleUntil(Callable<Boolean> condition) throws Exception {
        ShadowLooper looper = shadowOf(getMainLooper());
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Pending work runs before every check so that a condition set by a just-posted
            // message is seen at once.
            looper.idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws, so the loop ends here once ten seconds of wall-clock time have
                // passed.
                fail("condition not met in time");
            }
            // Advancing looper time by 100 ms runs due delayed messages, and the sleep gives
            // network threads time to post their answers.
            looper.idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** Lets the requests in flight come back: idles the main looper for a while. */
    protected void idleFor(long millis) throws Exception {
        ShadowLooper looper = shadowOf(getMainLooper());
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            looper.idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /** Starts the screen that the given activity asked for last, as the system would. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T follow(Activity from, Class<T> expected) {
        // The started intent is consumed here, so following from the same screen twice needs two
        // starts.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen was started from " + from.getClass().getSimpleName(), next);
        // Comparing class names fails fast, naming both screens, when the app opened a different
        // one.
        if (!next.getComponent().getClassName().equals(expected.getName())) {
            fail("started " + next.getComponent().getClassName() + ", expected " + expected.getName());
        }
        // setup() drives the activity through create, start, post-create, resume and visible, so
        // the returned screen is laid out and showing.
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    /** Clicks a view of the screen, as a tap would. */
    protected void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull("no view " + activity.getResources().getResourceEntryName(id), view);
        view.performClick();
        // The time is stored so that the next tap waits out the debounce.
        lastClick = System.currentTimeMillis();
        // Idling runs whatever the click posted, such as a started request or a fragment change.
        shadowOf(getMainLooper()).idle();
    }

    /** Clicks a view over a second after the last click: ClickDebounceListener drops taps within a second of its last. */
    protected void tap(View view) throws InterruptedException {
        // Sleeps until 1100 ms after the last click, 100 ms past the one second debounce: a click
        // 300 ms ago means an 800 ms sleep, and a click 2 s ago means none.
        Thread.sleep(Math.max(0, lastClick + 1100 - System.currentTimeMillis()));
        view.performClick();
        lastClick = System.currentTimeMillis();
        shadowOf(getMainLooper()).idle();
    }

    protected void tap(Activity activity, int id) throws InterruptedException {
        // Same wait as tap(View); click then records the new time.
        Thread.sleep(Math.max(0, lastClick + 1100 - System.currentTimeMillis()));
        click(activity, id);
    }

    /** Clicks the item at this adapter position of a list or grid. */
    protected static void tapRow(AbsListView list, int position) {
        // The row view is built fresh from the adapter and passed with its position as the id; in
        // a list with headers the position must come after them, as openFirstPrize passes it.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Sets the text directly, with no key events or input method involved; text-change listeners
     * still fire through setText.
     */
    protected void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static DDApplication app() {
        return (DDApplication) RuntimeEnvironment.getApplication();
    }

    /** 小明's account on the server. */
    protected State.User me() {
        // Read from the live server state, so changes the app made through the API show here.
        return server.state().userByPhone(PHONE);
    }

    /** A user who has been through both guides and granted the permissions. */
    protected static void returningUser() {
        // These preference entries and the granted permissions are what this helper relies on for
        // a returning user; commit writes them at once, before any activity reads them.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString("version", "1.0.0").putString("guideversion", "1.0.0").commit();
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Starts the launcher; a first start asks for the permissions, and the user allows them. */
    protected static Activity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(splash).getLastRequestedPermission();
        // Only a start without the permissions asks; otherwise the splash is returned as set up.
        if (asked != null) {
            // the system's permission screen, answered
            shadowOf(splash).getNextStartedActivity();
            shadowOf(splash.getApplication()).grantPermissions(asked.requestedPermissions);
            // A new int array holds only zeros, which is PERMISSION_GRANTED, answering yes to
            // every permission.
            splash.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[asked.requestedPermissions.length]);
        }
        return splash;
    }

    /** Home as the splash opens it (BaseActivity.showActivity). */
    protected static ActivityController<HomeFragmentActivity> home() {
        // Built from an explicit intent for home and fully set up; the controller is returned so
        // callers can pause and resume it.
        return Robolectric.buildActivity(HomeFragmentActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), HomeFragmentActivity.class)).setup();
    }

    /** Taps a tab of home's tab bar (0 home, 1 lottery, 2 mine). */
    protected static void homeTab(Activity home, int index) {
        ((TabHost) home.findViewById(android.R.id.tabhost)).getTabWidget().getChildAt(index).performClick();
        // Runs the tab change that the click posted before the caller looks at the tab.
        shadowOf(getMainLooper()).idle();
    }

    /** Types the phone and password on a login screen, logs in and waits for the screen to close. */
    protected void logIn(LoginActivity login, String phone, String password) throws Exception {
        type(login, R.id.phone, phone);
        type(login, R.id.password, password);
        click(login, R.id.login_bt);
        // isFinishing turning true shows that the login answer arrived and the screen closed
        // itself.
        idleUntil(login::isFinishing);
    }

    /** Opens home, taps the Mine tab, logs the account in through the login screen and comes back. */
    protected HomeFragmentActivity mineLoggedIn(String phone) throws Exception {
        ActivityController<HomeFragmentActivity> home = home();
        HomeFragmentActivity activity = home.get();
        homeTab(activity, 2);
        idleFor(300);
        // While logged out, this title area opens the login screen that follow then builds.
        click(activity, R.id.landed_title_layout);
        logIn(follow(activity, LoginActivity.class), phone, PASSWORD);
        // Home goes through pause and resume as it would beneath the closing login screen; the
        // wait below then requires the Mine tab to show the account's nick name.
        home.pause().resume();
        String name = server.state().userByPhone(phone).nick_name;
        idleUntil(() -> name.equals(text(activity, R.id.landed_title_text_name)));
        idleUntilQuiet(); // the tab's later loads (message counts) toast their answers too
        return activity;
    }

    /** The settings screen of the Mine tab. */
    protected SettingActivity settings(HomeFragmentActivity home) {
        click(home, R.id.landed_setting_layout);
        return follow(home, SettingActivity.class);
    }

    /** My prizes, from the Mine tab. */
    protected WinOrderFragmentActivity prizes(HomeFragmentActivity home) {
        click(home, R.id.landed_winning_record_layout);
        return follow(home, WinOrderFragmentActivity.class);
    }

    /** My prizes, then the first order of the "all" tab, once it has loaded. */
    protected WinOrderDetailActivity openFirstPrize(HomeFragmentActivity home) throws Exception {
        WinOrderFragmentActivity prizes = prizes(home);
        ListView all = pageList(prizes, WinOrderAlreadyFragment.class);
        // The list loads from the server, so rows are awaited; the first order sits right after
        // the header views.
        idleUntil(() -> rows(all) > 0);
        tapRow(all, all.getHeaderViewsCount());
        WinOrderDetailActivity detail = follow(prizes, WinOrderDetailActivity.class);
        // The detail request fills the status text, so a non-empty value marks the screen as
        // loaded.
        idleUntil(() -> !text(detail, R.id.win_order_status).isEmpty());
        return detail;
    }

    /** The list of the pager screen's page that a fragment of this class shows. */
    protected static ListView pageList(FragmentActivity activity, Class<? extends Fragment> type) {
        // Only fragments already in the manager are searched, so the page must have been created
        // by the pager.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment.getView().findViewById(R.id.winners_layout_load_more_list_view);
            }
        }
        throw new AssertionError("no page " + type.getSimpleName());
    }

    /** The rows a list shows, without its header and footer views. */
    protected static int rows(ListView list) {
        // A null adapter counts as 0 rows; for example, 10 adapter items with one header and one
        // footer give 8.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** The texts of a row's visible views, each followed by '|'. */
    protected static String rowText(ListView list, int row) {
        StringBuilder text = new StringBuilder();
        // Row indexes skip the header views, so row 0 is the first data row.
        collectTexts(list.getAdapter().getView(row + list.getHeaderViewsCount(), null, list), text);
        return text.toString();
    }

    private static void collectTexts(View view, StringBuilder text) {
        // Hidden text views are skipped but the walk still visits everything else, so a row
        // showing "A" and "B" gives "A|B|".
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            text.append(((TextView) view).getText()).append('|');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    /** The draw names a home or lottery list's rows show, every row bound as the list binds it. */
    protected static List<String> names(ListView list) {
        // The list must carry header or footer views so that ListView wrapped its adapter in a
        // HeaderViewListAdapter; the wrapped adapter holds only the rows.
        ListAdapter adapter = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            collectNames(adapter.getView(i, null, list), names);
        }
        return names;
    }

    private static void collectNames(View view, List<String> names) {
        // An invisible or gone view hides its whole subtree from the names.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // The description view is treated as a leaf: its text is the draw name and nothing below
        // it is searched.
        if (view.getId() == R.id.goods_description) {
            // a shop's own draw shows as "【店】name"
            names.add(((TextView) view).getText().toString().replace("【店】", ""));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectNames(((ViewGroup) view).getChildAt(i), names);
            }
        }
    }

    /** Swipes a list row to the left and taps the last item of its menu, as a finger would. */
    protected static void swipeAndTapMenu(ListView list, int row) {
        // row counts visible child views, not adapter positions, so the row must be on screen.
        View view = list.getChildAt(row);
        float y = view.getTop() + view.getHeight() / 2f;
        float right = list.getWidth();
        long down = SystemClock.uptimeMillis();
        // The finger goes down 10 px from the right edge, moves 25 px left every 10 ms ten times
        // (250 px in all), and lifts 260 px left of the edge at 120 ms.
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, right - 10, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, right - 10 - i * 25, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 120, MotionEvent.ACTION_UP, right - 260, y, 0));
        shadowOf(getMainLooper()).idle();
        // A second, separate tap 20 px from the right edge of the same row lands on the menu now
        // open there, on its last item.
        down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, right - 20, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, right - 20, y, 0));
        shadowOf(getMainLooper()).idle();
    }

    /** Allows the storage permission a pick may ask for, then answers the gallery with a small PNG. */
    protected static void pickImage(Activity activity) throws Exception {
        // The permission is answered only when one was requested; otherwise the gallery was
        // started directly.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        if (asked != null) {
            shadowOf(app()).grantPermissions(asked.requestedPermissions);
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[asked.requestedPermissions.length]);
        }
        // The pick must have been started for a result, and with GET_CONTENT.
        Intent gallery = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        // A 20 by 20 PNG is written to the app's files folder and returned as a file Uri, the data
        // a gallery answer carries.
        File file = new File(activity.getFilesDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** 小明's join of a draw, as the detail screen's join leaves it. */
    protected State.Join join(String drawId) {
        State.Draw d = server.state().draw(drawId);
        State.Join join = new State.Join();
        join.userId = me().id;
        join.nick_name = me().nick_name;
        join.head = me().head;
        join.ip = "127.0.0.1";
        join.address = me().location;
        join.time = System.currentTimeMillis();
        // Take numbers count up from 10000001 by the joins already on the draw; with two joins
        // present, the next is 10000003.
        join.take_no = String.valueOf(10000001 + d.joins.size());
        d.joins.add(join);
        return join;
    }

    /** A prize of an ended draw won by 小明, as the server's drawing leaves it. */
    protected State.Order won(String drawId) {
        State.Draw d = server.state().draw(drawId);
        State.Join join = join(drawId);
        // The join is dated one second before the draw's end so it falls inside the draw; the
        // order is dated at the draw's opening time.
        join.time = d.endMillis - 1000;
        d.winners.add(join.take_no);
        State.Order order = new State.Order();
        order.id = server.state().newId();
        order.userId = me().id;
        order.drawId = drawId;
        order.time = d.openWinMillis;
        server.state().orders.add(order);
        return order;
    }

    /** 小明's address in 深圳南山区, as the address screens leave it. */
    protected State.Address address(String street, String isDefault) {
        State.Address a = new State.Address();
        a.id = server.state().newId();
        a.userId = me().id;
        a.name = "小明";
        a.telephone = PHONE;
        a.province_id = "44";
        a.city_id = "4403";
        a.district_id = "440305";
        a.location = "广东省深圳南山区 ";
        a.address = street;
        a.is_default = isDefault;
        server.state().addresses.add(a);
        return a;
    }

    /** 小红's show of draw 6, liked by the given users. */
    protected State.Show othersShow(String... likers) {
        State.Show show = new State.Show();
        show.id = server.state().newId();
        show.userId = "2";
        show.drawId = "6";
        show.comment = "手机很好用";
        show.time = System.currentTimeMillis();
        // Each liker id maps to its like time, so a repeated id overwrites its entry and counts
        // once.
        for (String liker : likers) {
            show.lauds.put(liker, System.currentTimeMillis());
        }
        server.state().shows.add(show);
        return show;
    }
}
