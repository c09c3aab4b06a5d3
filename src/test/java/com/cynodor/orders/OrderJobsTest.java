/*
 * Drives the draw and prize screens end to end under Robolectric against an in-process test
 * server. Each test seeds the server's State (joins, bookings, wins, shipments) directly, logs in
 * from the home screen's Mine tab, and walks the screens by clicking and following the activities
 * they start. It then checks both the shown text and the server records those screens changed.
 * Screen loads are asynchronous, so every check after an action waits with idleUntil on a
 * condition instead of asserting at once. Results that one activity returns to another are
 * delivered by hand with receiveResult, using the intent peeked before the child was followed.
 */
package com.cynodor.orders;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.cynodor.AppTestCase;
import com.cynodor.R;
import com.cynodor.account.MessageCountDao;
import com.cynodor.getui.GtntentService;
import com.cynodor.view.activity.Experience_CredentialsActivity;
import com.cynodor.view.activity.HomeFragmentActivity;
import com.cynodor.view.activity.LoginActivity;
import com.cynodor.view.activity.LogisticsShowActivity;
import com.cynodor.view.activity.MyAppointFragmentActivity;
import com.cynodor.view.activity.PartFragmentActivity;
import com.cynodor.view.activity.WinOrderDetailActivity;
import com.cynodor.view.activity.WinOrderFragmentActivity;
import com.cynodor.view.activity.WindialogActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.net.URL;

import javax.imageio.ImageIO;

import apiserver.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * My draws and prizes, each from the Mine tab of the home screen after logging in there as 小明.
 * The joins, bookings and wins other jobs leave are put into the server's state directly.
 */
public class OrderJobsTest extends AppTestCase {

    /** Taps a tab of a pager screen's tab row. */
    private void tab(Activity activity, int index) throws Exception {
        ((ViewGroup) activity.findViewById(R.id.hsv_content)).getChildAt(index).performClick();
        // Lets 500 ms of idle time pass so the page switch and the new page's load can run before
        // the caller looks up that page's list.
        idleFor(500);
    }

    @Test
    public void joinedDrawShowsUnderParticipationsThenUnderAnnounced() throws Exception {
        join("2");
        HomeFragmentActivity home = mineLoggedIn(PHONE);
        click(home, R.id.landed_recore_layout);
        PartFragmentActivity parts = follow(home, PartFragmentActivity.class);
        // The first page lists every joined draw, so the single seeded join gives exactly one row.
        ListView all = pageList(parts, com.cynodor.view.ready.announced.ReadyAnnouncedFragment.class);
        idleUntil(() -> rows(all) == 1);
        assertTrue(rowText(all, 0).contains("小米手环"));

        // the draw ends and the server draws it
        server.state().draw("2").endMillis = System.currentTimeMillis() - 1;
        // Index 2 of the tab row is the announced page.
        tab(parts, 2);
        ListView announced = pageList(parts, com.cynodor.view.ready.announced.ReadyListFragment.class);
        idleUntil(() -> rows(announced) == 1);
        assertTrue(rowText(announced, 0).contains("小米手环"));
        assertTrue(server.state().draw("2").drawn());
    }

    @Test
    public void bookedDrawShowsUnderBookings() throws Exception {
        // Adding "1" to the booked set counts as the logged-in user's booking, so this test relies
        // on that user having id "1".
        server.state().draw("5").bookedUserIds.add("1");
        HomeFragmentActivity home = mineLoggedIn(PHONE);
        click(home, R.id.landed_make_an_appointment_layout);
        MyAppointFragmentActivity bookings = follow(home, MyAppointFragmentActivity.class);
        ListView all = pageList(bookings, com.cynodor.view.appoint.AppointAllFragment.class);
        idleUntil(() -> rows(all) == 1);
        assertTrue(rowText(all, 0).contains("苹果平板"));
        // not started: under "未开始" too
        tab(bookings, 1);
        ListView unstarted = pageList(bookings, com.cynodor.view.appoint.AppointUnstartFragment.class);
        idleUntil(() -> rows(unstarted) == 1);
    }

    @Test
    public void wonPrizeShowsUnderPrizesAndOpens() throws Exception {
        won("6");
        // With a single win on the server, the first prize row is this order.
        WinOrderDetailActivity detail = openFirstPrize(mineLoggedIn(PHONE));
        assertEquals("待领取", text(detail, R.id.win_order_status));
        assertEquals("华为手机 Mate", text(detail, R.id.shop_name));
        assertEquals("立即领取", text(detail, R.id.experience_credentials));
    }

    @Test
    public void claimPrizeToMyAddress() throws Exception {
        // The returned order is the server's own record, so the later checks read the status and
        // location the claim wrote into it.
        State.Order order = won("6");
        // The second argument "1" makes this the default address, which the detail offers without
        // being asked.
        address("科技园路1号", "1");
        WinOrderDetailActivity detail = openFirstPrize(mineLoggedIn(PHONE));
        assertTrue(text(detail, R.id.receive_address).contains("科技园路1号"));
        click(detail, R.id.experience_credentials);
        // Status "1" is what the claim leaves on a physical prize; the remind button appearing
        // shows the detail has reloaded into that state.
        idleUntil(() -> "1".equals(order.status));
        idleUntil(() -> detail.findViewById(R.id.remind_goods).getVisibility() == View.VISIBLE);
        // The stored location is the region followed by one space and the street, and the detail
        // shows the same string.
        assertEquals("广东省深圳南山区 科技园路1号", order.location);
        assertEquals("广东省深圳南山区 科技园路1号", text(detail, R.id.receive_address));
    }

    @Test
    public void remindShipping() throws Exception {
        State.Order order = won("6");
        // Puts the order straight into the claimed state with a claim time, as a claim would leave
        // it, so the detail offers the remind button.
        order.status = "1";
        order.getTime = System.currentTimeMillis();
        WinOrderDetailActivity detail = openFirstPrize(mineLoggedIn(PHONE));
        click(detail, R.id.remind_goods);
        idleUntil(() -> "已提醒".equals(text(detail, R.id.remind_goods)));
        // is_notify "1" is the server's record of the reminder; the button label alone would not
        // prove the request was sent.
        assertEquals("1", order.is_notify);
        assertEquals("已提醒商家尽快发货", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void confirmReceipt() throws Exception {
        State.Order order = won("6");
        order.status = "1";
        // ship records a shipment on the claimed order, which makes the detail offer confirm
        // receipt.
        order.ship("顺丰速运", "SF1000000001", "", System.currentTimeMillis());
        WinOrderDetailActivity detail = openFirstPrize(mineLoggedIn(PHONE));
        click(detail, R.id.sure_receive_goods);
        // Confirmation goes through a dialog; clicking its confirm view is what sends the request.
        ShadowDialog.getLatestDialog().findViewById(R.id.conner_sure).performClick();
        idleUntil(() -> "待评价".equals(text(detail, R.id.win_order_status)));
        // Status "3" is the state shown as awaiting review.
        assertEquals("3", order.status);
    }

    @Test
    public void seeTheLogistics() throws Exception {
        State.Order order = won("6");
        order.status = "1";
        order.name = "小明";
        order.location = "广东省深圳南山区 科技园路1号";
        // Name and location are written directly because no claim runs here, and the shipment
        // gives the logistics screen something to list.
        order.ship("顺丰速运", "SF1000000001", "", System.currentTimeMillis());
        WinOrderDetailActivity detail = openFirstPrize(mineLoggedIn(PHONE));
        assertEquals("查看物流", text(detail, R.id.find_logistics));
        click(detail, R.id.find_logistics);
        LogisticsShowActivity logistics = follow(detail, LogisticsShowActivity.class);
        idleUntil(() -> "SF1000000001".equals(text(logistics, R.id.logistics_id)));
        ListView steps = logistics.findViewById(R.id.listview);
        // One shipment yields two steps in the list, and row 1 holds the pickup event.
        assertEquals(2, rows(steps));
        assertTrue(rowText(steps, 1).contains("顺丰速运已揽件"));
    }

    @Test
    public void openTheVoucher() throws Exception {
        // Draw 17's prize is a service, so claiming it needs no address and gives the order an
        // experience code.
        State.Order order = won("17");
        WinOrderDetailActivity detail = openFirstPrize(mineLoggedIn(PHONE));
        // a service is claimed without an address
        click(detail, R.id.experience_credentials);
        // After the claim the same button opens the voucher rather than claiming again, so it is
        // clicked a second time.
        idleUntil(() -> "待体验".equals(text(detail, R.id.win_order_status)));
        click(detail, R.id.experience_credentials);
        Experience_CredentialsActivity voucher = follow(detail, Experience_CredentialsActivity.class);
        idleUntil(() -> order.experience_code.equals(text(voucher, R.id.experience_num)));
        assertEquals("西湖茶社", text(voucher, R.id.store_text));

        // its QR code, as the shop's scanner reads it
        BufferedImage qr = ImageIO.read(new URL("http://127.0.0.1:" + server.port() + "/v1/order/qr/" + order.experience_code));
        // Reads every pixel as packed ARGB ints row by row, the layout RGBLuminanceSource takes.
        int[] pixels = qr.getRGB(0, 0, qr.getWidth(), qr.getHeight(), null, 0, qr.getWidth());
        // Decodes with a hybrid binarizer, as a scanner would; the code holds the experience link
        // keyed by the order id, not by the experience code used to fetch the image.
        assertEquals("https://api.shop.example/v1/experience/?experience_id=" + order.id, new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText());
    }

    @Test
    public void deleteAnOrder() throws Exception {
        State.Order order = won("6");
        // Status "3" places the order among the finished ones that this fragment lists.
        order.status = "3";
        WinOrderFragmentActivity prizes = prizes(mineLoggedIn(PHONE));
        ListView all = pageList(prizes, com.cynodor.view.winorder.WinOrderAlreadyFragment.class);
        idleUntil(() -> rows(all) == 1);
        // Through a list with headers, adapter positions start after the headers, so the header
        // count is the first data row.
        View row = all.getAdapter().getView(all.getHeaderViewsCount(), null, all);
        row.findViewById(R.id.item_listview_the_evaluation_btn_d).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.conner_sure).performClick();
        idleUntil(() -> rows(all) == 0);
        // The order object is removed from the server's list, not just hidden from the screen.
        assertFalse(server.state().orders.contains(order));
    }

    // ---- the rules those jobs rest on ----

    /** Deleting from the detail opened on a tab other than "all" removes the tapped row, not the first. */
    @Test
    public void deletingFromTheDetailRemovesTheTappedRow() throws Exception {
        // Ending draw 2 a second ago and ticking the server with the current time makes it act on
        // that past end before a win is added for it.
        server.state().draw("2").endMillis = System.currentTimeMillis() - 1000;
        server.state().tick(System.currentTimeMillis());
        // Two finished prizes give the evaluate tab two rows, so the tapped one is not the first.
        won("6").status = "3";
        won("2").status = "3";
        WinOrderFragmentActivity prizes = prizes(mineLoggedIn(PHONE));
        // Index 4 is the evaluate tab.
        tab(prizes, 4);
        ListView evaluate = pageList(prizes, com.cynodor.view.winorder.WinOrderEvaluationFragment.class);
        idleUntil(() -> rows(evaluate) == 2);
        // Taps the second data row, counting past the list's headers.
        tapRow(evaluate, 1 + evaluate.getHeaderViewsCount());
        // Peeking leaves the intent queued so follow can still start the detail, and keeps it for
        // returning the detail's result to this request later.
        Intent opened = shadowOf(prizes).peekNextStartedActivity();
        WinOrderDetailActivity detail = follow(prizes, WinOrderDetailActivity.class);
        idleUntil(() -> "待评价".equals(text(detail, R.id.win_order_status)));
        // the prize is shown (the show screen's job), and the detail reloads on its return
        click(detail, R.id.bask);
        // Consumes the show screen's intent without starting it; the test writes the show into the
        // server state itself and then returns RESULT_OK.
        Intent bask = shadowOf(detail).getNextStartedActivity();
        State.Show show = new State.Show();
        show.id = server.state().newId();
        show.userId = me().id;
        show.drawId = "6";
        server.state().shows.add(show);
        shadowOf(detail).receiveResult(bask, Activity.RESULT_OK, new Intent());
        // The detail reloads on that result and now finds the show, so its status changes to
        // reviewed.
        idleUntil(() -> "已评价".equals(text(detail, R.id.win_order_status)));
        tap(detail, R.id.delete);
        ShadowDialog.getLatestDialog().findViewById(R.id.conner_sure).performClick();
        // Deleting finishes the detail; its result code and intent are then handed back to the
        // prizes screen by hand.
        idleUntil(detail::isFinishing);
        shadowOf(prizes).receiveResult(opened, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        // The single remaining row is the other draw's prize, so the row removed was the one
        // tapped rather than the first.
        assertEquals(1, rows(evaluate));
        assertTrue(rowText(evaluate, 0).contains("小米手环"));
    }

    /** Opened logged out (a win notice), the detail asks for a login and loads the order after it. */
    @Test
    public void detailLoadsAfterItsLogin() throws Exception {
        State.Order order = won("6");
        // Only an order_id extra is passed, as a notice would, and nobody has logged in yet in
        // this test.
        Intent notice = new Intent(RuntimeEnvironment.getApplication(), WinOrderDetailActivity.class).putExtra("order_id", order.id);
        WinOrderDetailActivity detail = Robolectric.buildActivity(WinOrderDetailActivity.class, notice).setup().get();
        // The detail starts the login screen itself; logging in there, without recreating the
        // detail, must be enough for it to load the order.
        logIn(follow(detail, LoginActivity.class), PHONE, PASSWORD);
        idleUntil(() -> "待领取".equals(text(detail, R.id.win_order_status)));
    }

    /** A pushed win shows the pop-up, whose claim opens the prize. */
    @Test
    public void pushedWinOpensThePrize() throws Exception {
        State.Order order = won("6");
        mineLoggedIn(PHONE);
        // Reads the stored count of type "1" messages first, so the later check allows for any
        // already there.
        int wins = Integer.parseInt(MessageCountDao.getMessageCount(app(), "1", me().id).getCount());
        // The payload is a JSON object with type "1", a title, content and the order id, sent as
        // UTF-8 bytes under the getui_payload extra.
        Intent push = new Intent(RuntimeEnvironment.getApplication(), GtntentService.class).putExtra("getui_payload",
                ("{\"type\":\"1\",\"title\":\"中奖通知\",\"content\":\"恭喜中奖\",\"order_id\":\"" + order.id + "\"}").getBytes("UTF-8"));
        // Runs the service's creation and one startCommand with flags 0 and start id 1, which is
        // when the push is handled.
        Robolectric.buildService(GtntentService.class, push).create().startCommand(0, 1);
        // the win counts among the messages, and the pop-up is for its order
        assertEquals(String.valueOf(wins + 1), MessageCountDao.getMessageCount(app(), "1", me().id).getCount());
        // The pop-up is started from the application context, so its intent is read from the
        // application's shadow.
        Intent popUp = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WindialogActivity.class.getName(), popUp.getComponent().getClassName());
        assertEquals(order.id, popUp.getStringExtra("order_id"));
        WindialogActivity dialog = Robolectric.buildActivity(WindialogActivity.class, popUp).setup().get();
        // The claim view is looked up in the window's decor view.
        dialog.getWindow().getDecorView().findViewById(R.id.win_receive).performClick();
        // Claiming finishes the pop-up at once and starts the detail for the pushed order.
        assertTrue(dialog.isFinishing());
        WinOrderDetailActivity detail = follow(dialog, WinOrderDetailActivity.class);
        idleUntil(() -> "待领取".equals(text(detail, R.id.win_order_status)));
    }
}
