/*
 * Walks the app from its launcher screen to home, with the phone's position set through system
 * properties around each test and the server's draws filtered the same way the server does.
 * startToHome waits for the located city with awaitAnswer, which lets the network answer without
 * advancing the app's clock, and then follows the started activity. The tests then check home
 * paging, pull-to-refresh, the notice ticker, the lottery tab order, offline behaviour and the
 * update offer. The expected lists are derived from the server state so they stay in step with the
 * seeded data.
 */
package com.cynodor.start;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cynodor.AppTestCase;
import com.cynodor.R;
import com.cynodor.dialog.VersionDialog;
import com.cynodor.service.DownloadService;
import com.cynodor.view.DDApplication;
import com.cynodor.view.activity.HomeFragmentActivity;
import com.cynodor.view.activity.NavigateActivity;
import com.cynodor.view.widget.FragmentTabHost;
import com.cynodor.view.widget.view_switcher.UpDownViewSwitcher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import apiserver.State;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app starts from its launcher and reaches home with the city's draws. */
public class StartJobsTest extends AppTestCase {
    /**
     * The city id the server must return for the position set below. The draw filters also use it.
     */
    private static final String SHENZHEN = "4403";

    @Before
    public void placePhoneInShenzhen() {
        // Set before every test and cleared after it, so the position never carries over to other
        // tests in the same JVM.
        System.setProperty("location.lat", "22.5333");
        System.setProperty("location.lng", "113.9304");
        System.setProperty("location.province", "广东省");
        System.setProperty("location.city", "深圳市");
        System.setProperty("location.district", "南山区");
    }

    @After
    public void clearPlace() {
        // Clears the same five keys that placePhoneInShenzhen sets.
        for (String key : new String[]{"lat", "lng", "province", "city", "district"}) {
            System.clearProperty("location." + key);
        }
    }

    @Test
    public void firstStartShowsSplashThenGuideWhoseLastPageOpensHome() throws Exception {
        Activity splash = launch();
        assertEquals("跳过", text(splash, R.id.countdown));
        // the located city comes back from the server while the splash shows
        DDApplication app = (DDApplication) splash.getApplication();
        awaitAnswer(() -> app.getCityId() != null);
        assertEquals(SHENZHEN, app.getCityId());
        assertEquals("深圳", app.getLocationName());
        // Nothing has started even after the city arrived, because awaitAnswer never advanced the
        // clock. The splash leaves on its own timer, not on the server's answer.
        assertTrue(shadowOf(splash).peekNextStartedActivity() == null);
        idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);

        NavigateActivity guide = follow(splash, NavigateActivity.class);
        assertTrue(splash.isFinishing());
        ViewPager pager = guide.findViewById(R.id.viewPager);
        assertEquals(3, pager.getAdapter().getCount());
        // The guide has three pages, and the button that leaves it is on the last one, index 2.
        pager.setCurrentItem(2);
        click(guide, R.id.splash);
        // Leaving the guide stores the app version in the default preferences, which marks the
        // guide as seen for later starts.
        assertEquals("1.0.0", prefs().getString("version", "0"));
        follow(guide, HomeFragmentActivity.class);
        assertTrue(guide.isFinishing());
    }

    @Test
    public void aSecondStartGoesStraightToHome() throws Exception {
        returningUser();
        Activity splash = launch();
        idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        follow(splash, HomeFragmentActivity.class);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void homeListsTheCitysDrawsAndLoadsTheNextPageAtTheEnd() throws Exception {
        // Ten copies of draw "1" push the city's list past one page. The size check below fails if
        // the copies don't land in the city.
        for (int i = 0; i < 10; i++) {
            server.state().copyDraw("1", "copy" + i, "华为手机 Mate " + i);
        }
        List<String> city = cityDrawNames();
        assertTrue(city.size() > 20);
        HomeFragmentActivity home = startToHome();
        ListView list = home.findViewById(R.id.load_more_grid_view);
        // home's pages hold 20
        idleUntil(() -> names(list).size() == 20);
        assertTrue(city.containsAll(names(list)));

        // the user scrolls down to the end of the list
        for (int i = 0; i < 50 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
            list.scrollListBy(list.getHeight() / 2);
            shadowOf(getMainLooper()).idle();
        }
        idleUntil(() -> names(list).size() == city.size());
        // Equality after sorting also proves that no draw was lost or repeated across pages.
        assertEquals(city, sorted(names(list)));
    }

    @Test
    public void pullToRefreshReloadsHome() throws Exception {
        HomeFragmentActivity home = startToHome();
        ListView list = home.findViewById(R.id.load_more_grid_view);
        // Counted before the new draw is added, so the first wait is for the original list.
        int count = cityDrawNames().size();
        idleUntil(() -> names(list).size() == count);
        server.state().copyDraw("2", "new", "新上架的抽奖");

        pullDown(home.findViewById(R.id.rotate_header_web_view_frame));
        idleUntil(() -> names(list).contains("新上架的抽奖"));
        // The refreshed list equals the whole city list, so a refresh replaces the items instead
        // of appending a duplicate page.
        assertEquals(cityDrawNames(), sorted(names(list)));
    }

    @Test
    public void aRefreshWithNoWinNoticesLeftKeepsTheTickerRunning() throws Exception {
        HomeFragmentActivity home = startToHome();
        UpDownViewSwitcher ticker = home.findViewById(R.id.home_view_switcher);
        // Two children mean the switcher has built its views from the first notice list.
        idleUntil(() -> ticker.getChildCount() == 2);
        // With no winners left, the refresh brings back an empty notice list.
        for (State.Draw d : server.state().draws) {
            d.winners.clear();
        }

        pullDown(home.findViewById(R.id.rotate_header_web_view_frame));
        idleUntilQuiet();
        // the ticker moves on every 3 s, now over an empty notice list
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertFalse(home.isFinishing());
    }

    @Test
    public void theLotteryTabListsRunningDrawsEndingSoonestFirst() throws Exception {
        HomeFragmentActivity home = startToHome();
        homeTab(home, 1);
        // Tab index 1 must be the one tagged "LotteryFragment", so the list checked below belongs
        // to that tab.
        assertEquals("LotteryFragment", ((FragmentTabHost) home.findViewById(android.R.id.tabhost)).getCurrentTabTag());
        ListView list = home.findViewById(R.id.winners_layout_load_more_list_view);
        idleUntil(() -> !names(list).isEmpty());

        long now = System.currentTimeMillis();
        List<State.Draw> running = new ArrayList<>();
        for (State.Draw d : server.state().draws) {
            // Keeps draws whose status at this moment is "1" and whose shop lies in the city, the
            // same set the tab should show.
            if ("1".equals(d.status(now)) && inShenzhen(d)) {
                running.add(d);
            }
        }
        // Long.compare avoids the overflow that subtracting end times could cause. The expectation
        // is the first page of draws ending soonest.
        running.sort((a, b) -> Long.compare(a.endMillis, b.endMillis));
        List<String> expected = new ArrayList<>();
        for (State.Draw d : running.subList(0, Math.min(State.PAGE_SIZE, running.size()))) {
            expected.add(d.name);
        }
        assertEquals(expected, names(list));
    }

    @Test
    public void withoutTheServerHomeShowsTheNoNetworkState() throws Exception {
        // The server is stopped before launch, so every request fails, from the splash onward.
        server.stop();
        HomeFragmentActivity home = startToHome();
        idleUntil(() -> home.getString(R.string.network_poor).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(names(home.findViewById(R.id.load_more_grid_view)).isEmpty());

        // The lottery tab shows its no-network layout instead of an empty list, and the app stays
        // open.
        homeTab(home, 1);
        View noNetwork = home.findViewById(R.id.background_layout);
        idleUntil(() -> noNetwork.getVisibility() == View.VISIBLE);
        assertFalse(home.isFinishing());
    }

    @Test
    public void aNewerVersionOnTheServerOffersTheUpdate() throws Exception {
        // A newer version name with both flags set makes the startup check offer the update
        // dialog.
        server.state().appVersion.version_name = "1.1.0";
        server.state().appVersion.update_status = "1";
        server.state().appVersion.is_remind = "1";
        HomeFragmentActivity home = startToHome();
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof VersionDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.check_version_hint),
                ((TextView) dialog.findViewById(R.id.dialog_msg)).getText().toString());
        // Services started during startup are cleared first, so the next started service is the
        // one the confirm button starts.
        shadowOf(home.getApplication()).clearStartedServices();
        dialog.findViewById(R.id.conner_sure).performClick();
        Intent download = shadowOf(home.getApplication()).getNextStartedService();
        assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
        assertEquals(server.state().appVersion.update_url, download.getStringExtra("url"));
    }

    /**
     * returningUser makes the splash skip the guide. The city is awaited before the clock moves,
     * so home starts with a known city.
     */
    private HomeFragmentActivity startToHome() throws Exception {
        returningUser();
        Activity splash = launch();
        DDApplication app = (DDApplication) splash.getApplication();
        awaitAnswer(() -> app.getCityId() != null);
        idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        return follow(splash, HomeFragmentActivity.class);
    }

    /**
     * Waits for the server's answer without moving the app's clock (the splash's 2.5 s timer
     * races the location upload only when the clock runs ahead of the network).
     */
    private static void awaitAnswer(Callable<Boolean> condition) throws Exception {
        // A ten-second wall-clock limit. Each 10 ms sleep gives the server thread time to reply,
        // and idle then runs only main-looper work that is already due.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("no answer in time", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
    }

    private static android.content.SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private boolean inShenzhen(State.Draw d) {
        // Uses the server's own shopIn check with the city id, so the expectations follow the same
        // rule the server applies.
        return server.state().shopIn(server.state().shop(d.shop_id), SHENZHEN, "2");
    }

    private List<String> cityDrawNames() {
        List<String> names = new ArrayList<>();
        for (State.Draw d : server.state().draws) {
            if (inShenzhen(d)) {
                names.add(d.name);
            }
        }
        return sorted(names);
    }

    private static List<String> sorted(List<String> names) {
        // Sorts the given list in place and returns that same list, so callers get their own list
        // back reordered.
        Collections.sort(names);
        return names;
    }

    /** A finger drags the refresh frame down and lets go. */
    private static void pullDown(View frame) {
        // One drag: down at y 50, moves every 20 px from 70 to 650, then up at 650. Event times
        // grow with y, so the frame sees a steady 600 px pull over 700 ms.
        long down = SystemClock.uptimeMillis();
        float x = frame.getWidth() / 2f;
        frame.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, 50, 0));
        for (int y = 70; y <= 650; y += 20) {
            frame.dispatchTouchEvent(MotionEvent.obtain(down, down + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        frame.dispatchTouchEvent(MotionEvent.obtain(down, down + 700, MotionEvent.ACTION_UP, x, 650, 0));
        // Runs the work the release queued, which starts the refresh request.
        shadowOf(getMainLooper()).idle();
    }
}
