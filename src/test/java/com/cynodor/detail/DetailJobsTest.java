/*
 * End-to-end Robolectric tests of the draw detail screen, run against a test server whose state
 * (server.state()) the tests read back and compare with the views. Each test reaches a detail the
 * way a user would, through openFromLottery or openFromHome, which end in loaded. Helpers then log
 * in on the login screen the detail opens and type on the pay dialog's keypad. Assertions check
 * both the screen and the server's draws, users and joins. State that outlives a test is reset on
 * both sides of each test: the static pay password before it, and the share and location system
 * properties after it.
 */
package com.cynodor.detail;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.cynodor.AppTestCase;
import com.cynodor.R;
import com.cynodor.bean.ProtocolClassifyFilter;
import com.cynodor.dialog.ConfirmDialog;
import com.cynodor.dialog.PartScheduleDialog;
import com.cynodor.dialog.PayDialog;
import com.cynodor.dialog.QrStoreDialog;
import com.cynodor.dialog.ShareCallbackDialog;
import com.cynodor.view.activity.DetailsFragmentActivity;
import com.cynodor.view.activity.HomeFragmentActivity;
import com.cynodor.view.activity.LoginActivity;
import com.cynodor.view.activity.PhaseActivity;
import com.cynodor.view.activity.RecoredActivity;
import com.cynodor.view.activity.TheWinnersActivity;
import com.cynodor.view.activity.WebActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import apiserver.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A draw's detail: see it, join it, follow, book, share, past issues, records and winners. */
public class DetailJobsTest extends AppTestCase {
    /** Seeded accounts (seed.json): 小明 has 200 beans and pay password 123456, 小红 has 3 beans. */
    private static final String RICH = "13800000001";
    /**
     * The account with too few beans to join RUNNING.
     */
    private static final String POOR = "13800000002";
    /** Running, costs 10 beans, 36 of 200 joined; its period 1 (draw 6) has ended. */
    private static final String RUNNING = "1";
    /** Running, a scene draw: joined only near its shop (福田火锅店, 22.5431, 114.0579). */
    private static final String SCENE = "4";
    /** Running, costs 5 beans. */
    private static final String OTHER_RUNNING = "2";
    /**
     * Shows the book button instead of join. It is reached from the home grid, because the lottery
     * tab lists running draws.
     */
    private static final String NOT_STARTED = "5";
    /**
     * The past period of RUNNING. The past-issue and winners tests compare their screens with this
     * draw.
     */
    private static final String ENDED = "6";

    /**
     * Clears the static field so each test starts as a fresh process would, with nothing left over
     * from an earlier test's payment.
     */
    @Before
    public void freshProcess() {
        // the pay password is kept in a static field for the life of the process
        DetailsFragmentActivity.password = "";
    }

    /**
     * These properties are set by the share and scene tests and would otherwise carry into later
     * tests in the same JVM.
     */
    @After
    public void clearSettings() {
        System.clearProperty("share.user.id");
        System.clearProperty("location.lat");
        System.clearProperty("location.lng");
    }

    /**
     * A draw's detail as a user opens it: home as the splash starts it, the lottery tab (running
     * draws, paged), the draw's row.
     */
    private DetailsFragmentActivity openFromLottery(String id) throws Exception {
        HomeFragmentActivity home = home().get();
        // Tab index 1 is the lottery tab.
        homeTab(home, 1);
        idleUntil(() -> home.findViewById(R.id.winners_layout_load_more_list_view) != null);
        ListView list = home.findViewById(R.id.winners_layout_load_more_list_view);
        // scrolls down, which loads the next page, until the draw is listed
        idleUntil(() -> {
            // Selecting the last data row (the count less the footers, less one) scrolls to the
            // bottom, which asks for the next page. This repeats on every poll until the draw's
            // row shows up.
            list.setSelection(list.getCount() - list.getFooterViewsCount() - 1);
            return row(list, id) >= 0;
        });
        int row = row(list, id);
        tapRow(list, row);
        return loaded(follow(home, DetailsFragmentActivity.class));
    }

    /** A draw's detail from the home tab's grid of the city's draws (two a row, paged). */
    private DetailsFragmentActivity openFromHome(String id) throws Exception {
        HomeFragmentActivity home = home().get();
        ListView grid = home.findViewById(R.id.load_more_grid_view);
        // Grid cells are matched by their description text, so the draw's name is taken from the
        // server's state.
        String name = server.state().draw(id).name;
        // A one-element array, because the lambda can only capture effectively final locals but
        // has to hand back the cell it finds.
        View[] cell = new View[1];
        idleUntil(() -> {
            grid.setSelection(grid.getCount() - grid.getFooterViewsCount() - 1);
            for (int i = grid.getHeaderViewsCount(); i < grid.getCount() - grid.getFooterViewsCount(); i++) {
                // Each row view is built fresh from the adapter with no convertView, so rows
                // scrolled off screen are searched too.
                ViewGroup row = (ViewGroup) grid.getAdapter().getView(i, null, grid);
                for (int c = 0; c < row.getChildCount(); c++) {
                    // Each row child wraps the cell as its first child. A wrapper with no child
                    // gives null and is skipped.
                    View item = ((ViewGroup) row.getChildAt(c)).getChildAt(0);
                    TextView description = item == null ? null : item.findViewById(R.id.goods_description);
                    // A later match overwrites an earlier one, so the last cell whose description
                    // contains the name is the one clicked.
                    if (description != null && description.getText().toString().contains(name)) {
                        cell[0] = item;
                    }
                }
            }
            return cell[0] != null;
        });
        // Clicks a view built by the adapter rather than one on screen, which still fires the
        // click listener the adapter set on it.
        cell[0].performClick();
        return loaded(follow(home, DetailsFragmentActivity.class));
    }

    private static int row(ListView list, String drawId) {
        // Returns the adapter position of drawId among the rows before the footers, or -1 when the
        // draw isn't loaded yet.
        for (int i = 0; i < list.getCount() - list.getFooterViewsCount(); i++) {
            if (drawId.equals(((ProtocolClassifyFilter.Data.Classify) list.getAdapter().getItem(i)).getId())) {
                return i;
            }
        }
        return -1;
    }

    /** Waits for the detail's first answer. */
    private DetailsFragmentActivity loaded(DetailsFragmentActivity detail) throws Exception {
        // The content layout has to exist and be visible. Visibility is what marks the detail's
        // first answer as shown.
        idleUntil(() -> detail.findViewById(R.id.content_layout) != null
                && detail.findViewById(R.id.content_layout).getVisibility() == View.VISIBLE);
        return detail;
    }

    /** Logs in on the login screen the detail opened, and lets it finish. */
    private void logInFrom(Activity from, String phone) throws Exception {
        // The login screen is the next activity the given screen started. The password is the
        // suite's shared test password.
        logIn(follow(from, LoginActivity.class), phone, PASSWORD);
        // the detail reloads for the new session
        idleFor(500);
    }

    /** Taps join while logged out, and logs in on the login screen that opens. */
    private void joinLoggedOutThenLogIn(DetailsFragmentActivity detail, String phone) throws Exception {
        // Tapping join while logged out is what opens the login screen.
        tap(detail, R.id.Immediately_flag_layout);
        idleFor(500);
        logInFrom(detail, phone);
    }

    /** Types a pay password on the keyboard of the pay dialog. */
    private void typePayPassword(Dialog pay, String digits) {
        // The array is indexed by digit value, so keys[d] is the key for d. For example, "123456"
        // clicks keys[1] through keys[6]. Only characters 0 to 9 map to a key.
        int[] keys = {R.id.pay_keyboard_zero, R.id.pay_keyboard_one, R.id.pay_keyboard_two, R.id.pay_keyboard_three,
                R.id.pay_keyboard_four, R.id.pay_keyboard_five, R.id.pay_keyboard_sex, R.id.pay_keyboard_seven,
                R.id.pay_keyboard_eight, R.id.pay_keyboard_nine};
        for (char digit : digits.toCharArray()) {
            pay.findViewById(keys[digit - '0']).performClick();
        }
    }

    /** Logs in from the detail's join button and taps it again: the pay dialog the server asks for. */
    private Dialog joinUntilPayDialog(DetailsFragmentActivity detail) throws Exception {
        joinLoggedOutThenLogIn(detail, RICH);
        // The second tap, now logged in as RICH, reaches the payment step.
        tap(detail, R.id.Immediately_flag_layout);
        // Waits until the newest dialog is a PayDialog and is on screen.
        idleUntil(() -> latestDialog() instanceof PayDialog && latestDialog().isShowing());
        return latestDialog();
    }

    private Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void openADrawAndSeeItsData() throws Exception {
        DetailsFragmentActivity detail = openFromLottery(RUNNING);
        State.Draw draw = server.state().draw(RUNNING);
        assertTrue(text(detail, R.id.detail_title).contains(draw.name));
        assertEquals(draw.period_number, text(detail, R.id.number_text));
        // Expected to read joined/total人. With RUNNING's seed of 36 joined out of 200, that is
        // 36/200人.
        assertEquals(draw.joins.size() + "/" + draw.attend_number + "人", text(detail, R.id.all_num));
        assertEquals(draw.ticket_way_name, text(detail, R.id.ticket_way_name));
        // the banner shows the draw's images
        Gallery gallery = (Gallery) detail.findViewById(R.id.homehospital_banner);
        assertNotNull(gallery.getAdapter());
        assertTrue(gallery.getAdapter().getCount() > 0);
        // The button shows the join text while the user hasn't joined.
        assertEquals(detail.getString(R.string.Immediately), text(detail, R.id.Immediately));
    }

    @Test
    public void logInAndJoinThroughThePayPassword() throws Exception {
        DetailsFragmentActivity detail = openFromLottery(RUNNING);
        State.Draw draw = server.state().draw(RUNNING);
        int joined = draw.joins.size();
        // logged out, the server asks to log in again and the app opens the login screen
        Dialog pay = joinUntilPayDialog(detail);
        typePayPassword(pay, "123456");
        idleUntil(() -> latestDialog() instanceof PartScheduleDialog);
        assertEquals("参与成功", ((TextView) latestDialog().findViewById(R.id.hint_text)).getText().toString());
        // A correct password closes the pay dialog.
        assertFalse(pay.isShowing());

        State.User user = server.state().userByPhone(RICH);
        assertEquals(joined + 1, draw.joins.size());
        assertEquals(user.id, draw.joins.get(draw.joins.size() - 1).userId);
        // The starting 200 beans less the draw's trybean. With RUNNING's cost of 10, that is 190.
        assertEquals(200 - draw.trybean, user.beans);
        // The count on screen updates only after the detail reloads, so this waits for it.
        idleUntil(() -> text(detail, R.id.all_num).startsWith((joined + 1) + "/"));
        assertEquals(detail.getString(R.string.already_recored), text(detail, R.id.Immediately));
    }

    @Test
    public void aWrongPayPasswordClearsTheKeyboardForAnotherTry() throws Exception {
        DetailsFragmentActivity detail = openFromLottery(RUNNING);
        int joined = server.state().draw(RUNNING).joins.size();
        Dialog pay = joinUntilPayDialog(detail);
        typePayPassword(pay, "654321");
        idleUntil(() -> "支付密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(joined, server.state().draw(RUNNING).joins.size());
        // The first password box is hidden again, meaning the wrong input was cleared from the
        // same dialog.
        assertEquals(View.INVISIBLE, pay.findViewById(R.id.pay_box1).getVisibility());

        typePayPassword(pay, "123456");
        // The second try goes into the same dialog and joins.
        idleUntil(() -> server.state().draw(RUNNING).joins.size() == joined + 1);
    }

    @Test
    public void anotherDrawsPayPasswordJoinsThatDraw() throws Exception {
        // the pay dialog of one draw, closed without a password
        Dialog first = joinUntilPayDialog(openFromLottery(RUNNING));
        // Cancelling closes the dialog with no password typed, so nothing is paid.
        first.findViewById(R.id.pay_cancel).performClick();
        int joined = server.state().draw(RUNNING).joins.size();

        DetailsFragmentActivity other = openFromLottery(OTHER_RUNNING);
        int otherJoined = server.state().draw(OTHER_RUNNING).joins.size();
        tap(other, R.id.Immediately_flag_layout);
        // Waits for a new PayDialog instance, not the cancelled one.
        idleUntil(() -> latestDialog() instanceof PayDialog && latestDialog() != first);
        typePayPassword(latestDialog(), "123456");
        idleUntil(() -> server.state().draw(OTHER_RUNNING).joins.size() == otherJoined + 1);
        // The password typed for the second draw joins only that draw.
        assertEquals(joined, server.state().draw(RUNNING).joins.size());
    }

    @Test
    public void theNextDrawAsksForThePayPasswordAgain() throws Exception {
        Dialog first = joinUntilPayDialog(openFromLottery(RUNNING));
        typePayPassword(first, "123456");
        idleUntil(() -> latestDialog() instanceof PartScheduleDialog);

        DetailsFragmentActivity other = openFromLottery(OTHER_RUNNING);
        int otherJoined = server.state().draw(OTHER_RUNNING).joins.size();
        tap(other, R.id.Immediately_flag_layout);
        idleUntil(() -> latestDialog() instanceof PayDialog && latestDialog() != first);
        // Joining the first draw doesn't join the second. Its count stays the same until a
        // password is typed on its own dialog.
        assertEquals(otherJoined, server.state().draw(OTHER_RUNNING).joins.size());
    }

    @Test
    public void aSceneDrawIsJoinedOnlyNearItsShop() throws Exception {
        DetailsFragmentActivity detail = openFromLottery(SCENE);
        int joined = server.state().draw(SCENE).joins.size();
        joinLoggedOutThenLogIn(detail, RICH);
        // far away (the other end of the city): the app asks to come to the shop and scan its code
        System.setProperty("location.lat", "22.5333");
        System.setProperty("location.lng", "113.9304");
        tap(detail, R.id.Immediately_flag_layout);
        // Out of range, the app shows the QR store dialog and no join happens.
        idleUntil(() -> latestDialog() instanceof QrStoreDialog);
        assertEquals(joined, server.state().draw(SCENE).joins.size());

        // A point just beside the shop, which passes the distance check and reaches payment.
        System.setProperty("location.lat", "22.5432");
        System.setProperty("location.lng", "114.0580");
        tap(detail, R.id.Immediately_flag_layout);
        idleUntil(() -> latestDialog() instanceof PayDialog);
        typePayPassword(latestDialog(), "123456");
        idleUntil(() -> server.state().draw(SCENE).joins.size() == joined + 1);
    }

    @Test
    public void joinWithTooFewBeans() throws Exception {
        DetailsFragmentActivity detail = openFromLottery(RUNNING);
        int joined = server.state().draw(RUNNING).joins.size();
        joinLoggedOutThenLogIn(detail, POOR);

        tap(detail, R.id.Immediately_flag_layout);
        idleUntil(() -> latestDialog() instanceof ConfirmDialog);
        // The confirm dialog's message says the beans are not enough.
        assertTrue(((TextView) latestDialog().findViewById(R.id.dialog_msg)).getText().toString().contains("踹豆已不足"));
        assertEquals(joined, server.state().draw(RUNNING).joins.size());
        // The account's 3 beans are unchanged, since 3 is less than RUNNING's cost of 10.
        assertEquals(3, server.state().userByPhone(POOR).beans);
    }

    @Test
    public void followAndUnfollow() throws Exception {
        DetailsFragmentActivity detail = openFromLottery(RUNNING);
        // logged out, the follow button opens the login screen
        tap(detail, R.id.conner_layout);
        logInFrom(detail, RICH);
        State.User user = server.state().userByPhone(RICH);
        tap(detail, R.id.conner_layout);
        // Both the server's follow set and the button label have to flip before this poll ends.
        idleUntil(() -> server.state().followsDraw(user.id, RUNNING) && "取消收藏".equals(text(detail, R.id.coner_text)));

        // Tapping again while following removes the follow.
        tap(detail, R.id.conner_layout);
        idleUntil(() -> !server.state().followsDraw(user.id, RUNNING) && "收藏".equals(text(detail, R.id.coner_text)));
    }

    @Test
    public void bookADrawThatHasNotStarted() throws Exception {
        // Opened from the home grid, since the lottery tab only lists running draws. The button
        // offers booking instead of joining.
        DetailsFragmentActivity detail = openFromHome(NOT_STARTED);
        assertEquals(detail.getString(R.string.go_appoint), text(detail, R.id.Immediately));
        joinLoggedOutThenLogIn(detail, RICH);

        tap(detail, R.id.Immediately_flag_layout);
        idleUntil(() -> latestDialog() instanceof PartScheduleDialog);
        assertEquals("预约成功", ((TextView) latestDialog().findViewById(R.id.hint_text)).getText().toString());
        // Booking is recorded in the draw's bookedUserIds, not in its joins.
        assertTrue(server.state().draw(NOT_STARTED).bookedUserIds.contains(server.state().userByPhone(RICH).id));
        assertEquals(detail.getString(R.string.already_appoint), text(detail, R.id.Immediately));
    }

    @Test
    public void shareADraw() throws Exception {
        // The share user id the share flow uses comes from this property.
        System.setProperty("share.user.id", "wx-share-1");
        DetailsFragmentActivity detail = openFromLottery(RUNNING);
        // Tapping follow while logged out is only a way to reach the login screen.
        tap(detail, R.id.conner_layout);
        logInFrom(detail, RICH);
        State.User user = server.state().userByPhone(RICH);
        // A snapshot of the beans before sharing. user is the server's live record, so it shows
        // the reward afterwards.
        int beans = user.beans;

        tap(detail, R.id.share);
        Dialog share = latestDialog();
        tap(share.findViewById(R.id.wechat));
        // the reward dialog shows what the server gave, and goes once its animation ends
        idleUntil(() -> latestDialog() instanceof ShareCallbackDialog);
        assertTrue(user.beans > beans);
    }

    @Test
    public void theMoreMenuOpensTheHelpPage() throws Exception {
        DetailsFragmentActivity detail = openFromLottery(RUNNING);
        tap(detail, R.id.title_right);
        // The more menu is a popup window, found as the application's latest popup.
        View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        tap(menu.findViewById(R.id.share_LinearLayout));
        WebActivity web = follow(detail, WebActivity.class);
        String url = shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl();
        assertTrue(url, url.contains("/v1/h5/common/problem/"));
    }

    @Test
    public void likeAShowInThePreview() throws Exception {
        // Taken from the shared test base before navigating, so its lauds map can be polled later.
        State.Show show = othersShow(); // 小红's show of the ended period

        DetailsFragmentActivity detail = openPastIssue(openFromLottery(RUNNING));
        tap(detail, R.id.conner_layout);
        logInFrom(detail, RICH);
        GridView likers = (GridView) detail.findViewById(R.id.gridview_bask);
        // Before the like, the preview's liker grid is empty.
        assertEquals(0, likers.getAdapter().getCount());
        tap(detail, R.id.like_ll);
        // the server keeps the like and the row shows the new liker
        idleUntil(() -> show.lauds.containsKey(server.state().userByPhone(RICH).id)
                && ((GridView) detail.findViewById(R.id.gridview_bask)).getAdapter().getCount() == 1);
    }

    /** The detail of draw 1's past period (draw 6), from its past issues. */
    private DetailsFragmentActivity openPastIssue(DetailsFragmentActivity detail) throws Exception {
        tap(detail, R.id.phase_out_relativelayout);
        PhaseActivity phases = follow(detail, PhaseActivity.class);
        ListView list = (ListView) phases.findViewById(R.id.load_more_list_view);
        // Waits for the first answer, then requires exactly one past period.
        idleUntil(() -> rows(list) > 0);
        assertEquals(1, rows(list));
        tapRow(list, 0);
        return loaded(follow(phases, DetailsFragmentActivity.class));
    }

    @Test
    public void openPastIssues() throws Exception {
        DetailsFragmentActivity past = openPastIssue(openFromLottery(RUNNING));
        assertEquals(server.state().draw(ENDED).period_number, text(past, R.id.number_text));
        assertEquals(past.getString(R.string.already_end), text(past, R.id.Immediately));
    }

    @Test
    public void openTheRecords() throws Exception {
        DetailsFragmentActivity detail = openFromLottery(RUNNING);
        tap(detail, R.id.recored_relativelayout);
        RecoredActivity records = follow(detail, RecoredActivity.class);
        ListView list = (ListView) records.findViewById(R.id.load_more_list_view);
        idleUntil(() -> rows(list) > 0);
        // Only the first page loads, so there are at most PAGE_SIZE rows. With fewer joins than
        // that, there is one row per join.
        assertEquals(Math.min(State.PAGE_SIZE, server.state().draw(RUNNING).joins.size()), rows(list));
    }

    @Test
    public void openTheWinners() throws Exception {
        DetailsFragmentActivity detail = openPastIssue(openFromLottery(RUNNING));
        tap(detail, R.id.winning_relativelayout);
        TheWinnersActivity winners = follow(detail, TheWinnersActivity.class);
        ListView list = (ListView) winners.findViewById(R.id.winners_layout_load_more_list_view);
        idleUntil(() -> rows(list) > 0);
        // One row per winner of the ended draw.
        assertEquals(server.state().draw(ENDED).winners.size(), rows(list));

        // the formula the winners were drawn by
        tap(winners, R.id.title_right);
        WebActivity formula = follow(winners, WebActivity.class);
        String url = shadowOf((WebView) formula.findViewById(R.id.webview)).getLastLoadedUrl();
        // The formula page's URL ends with the ended draw's id.
        assertTrue(url, url.contains("/v1/h5/calculation/formula/" + ENDED));
    }
}
