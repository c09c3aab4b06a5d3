package com.cynodor.places;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.cynodor.AppTestCase;
import com.cynodor.R;
import com.cynodor.dialog.ScanFailDialog;
import com.cynodor.view.activity.AddressListActivity;
import com.cynodor.view.activity.CaptureActivity;
import com.cynodor.view.activity.CheckTicketActivity;
import com.cynodor.view.activity.ChooseAddress;
import com.cynodor.view.activity.DetailsFragmentActivity;
import com.cynodor.view.activity.HomeFragmentActivity;
import com.cynodor.view.activity.LoginActivity;
import com.cynodor.view.activity.NewAddressActivity;
import com.cynodor.view.activity.SettingActivity;
import com.cynodor.view.activity.TextActivity;
import com.cynodor.view.activity.WinOrderDetailActivity;
import com.cynodor.view.activity.WinOrderFragmentActivity;
import com.cynodor.view.widget.FragmentTabHost;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.imageio.ImageIO;

import apiserver.State;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Addresses (from the Mine tab's settings, or from a won prize), and the scanner behind home's scan
 * button: a draw's link, a voucher the shop checks, an image without a code.
 */
public class PlaceJobsTest extends AppTestCase {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ActivityController<HomeFragmentActivity> home;

    @After
    public void clearScanImage() {
        System.clearProperty("scan.image");
    }

    /** Opens home as the splash does, taps the Mine tab, logs in there through the login screen and comes back. */
    private HomeFragmentActivity mineLoggedIn(String phone, String name) throws Exception {
        home = Robolectric.buildActivity(HomeFragmentActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), HomeFragmentActivity.class)).setup();
        HomeFragmentActivity activity = home.get();
        tab(activity, 2);
        click(activity, R.id.landed_title_layout);
        LoginActivity login = follow(activity, LoginActivity.class);
        type(login, R.id.phone, phone);
        type(login, R.id.password, "abc12345");
        click(login, R.id.login_bt);
        idleUntil(login::isFinishing);
        home.pause().resume();
        idleUntil(() -> name.equals(text(activity, R.id.landed_title_text_name)));
        idleUntilQuiet(); // the tab's later loads (message counts) toast their answers too
        return activity;
    }

    private void tab(HomeFragmentActivity activity, int index) throws Exception {
        FragmentTabHost tabs = activity.findViewById(android.R.id.tabhost);
        tabs.getTabWidget().getChildAt(index).performClick();
        idleFor(300);
    }

    private State.User me() {
        return server.state().userByPhone("13800000001");
    }

    /** Mine tab → settings → addresses. */
    private AddressListActivity addressList() throws Exception {
        HomeFragmentActivity activity = mineLoggedIn("13800000001", "小明");
        click(activity, R.id.landed_setting_layout);
        SettingActivity settings = follow(activity, SettingActivity.class);
        click(settings, R.id.address_relativelayout);
        return follow(settings, AddressListActivity.class);
    }

    /** 小明's address, as the address screens leave it. */
    private State.Address address(String street, String isDefault) {
        State.Address a = new State.Address();
        a.id = server.state().newId();
        a.userId = me().id;
        a.name = "小明";
        a.telephone = "13800000001";
        a.province_id = "44";
        a.city_id = "4403";
        a.district_id = "440305";
        a.location = "广东省深圳南山区 ";
        a.address = street;
        a.is_default = isDefault;
        server.state().addresses.add(a);
        return a;
    }

    private static ListView rows(Activity activity, int id) {
        return activity.findViewById(id);
    }

    private static void tapRow(ListView list, int row) {
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        shadowOf(getMainLooper()).idle();
    }

    /** The row of the list whose text shows the given name, waiting for it. */
    private int rowNamed(ListView list, String name) throws Exception {
        int[] found = {-1};
        idleUntil(() -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                if (name.equals(text(row, R.id.job_name))) {
                    found[0] = i;
                }
            }
            return found[0] >= 0;
        });
        return found[0];
    }

    private static String text(View row, int id) {
        return ((android.widget.TextView) row.findViewById(id)).getText().toString();
    }

    /** Picks province, city and district in the region picker the editor opens; the editor gets its answer. */
    private void pickRegion(NewAddressActivity editor, String... names) throws Exception {
        click(editor, R.id.place_layout);
        Intent opened = shadowOf(editor).peekNextStartedActivity();
        ChooseAddress chooser = follow(editor, ChooseAddress.class);
        ListView list = rows(chooser, R.id.listview);
        for (String name : names) {
            tapRow(list, rowNamed(list, name));
        }
        idleUntil(chooser::isFinishing);
        shadowOf(editor).receiveResult(opened, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
    }

    /** Fills the editor and saves; the list it came from gets its answer. */
    private NewAddressActivity addAddress(AddressListActivity list, String name, String street, boolean isDefault) throws Exception {
        Thread.sleep(1100); // the list drops a tap within a second of the last
        click(list, R.id.new_address);
        Intent opened = shadowOf(list).peekNextStartedActivity();
        NewAddressActivity editor = follow(list, NewAddressActivity.class);
        type(editor, R.id.address_person, name);
        type(editor, R.id.address_phone, "13800000001");
        pickRegion(editor, "广东省", "深圳", "南山区");
        type(editor, R.id.detail_address, street);
        ((android.widget.CheckBox) editor.findViewById(R.id.check_select)).setChecked(isDefault);
        Thread.sleep(1100); // the editor drops a tap within a second of the last
        click(editor, R.id.title_right);
        idleUntil(editor::isFinishing);
        shadowOf(list).receiveResult(opened, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        return editor;
    }

    private static int count(ListView list) {
        return list.getAdapter().getCount();
    }

    /** The address row's text, as shown. */
    private static String shown(ListView list, int row) {
        View view = list.getAdapter().getView(row, null, list);
        return text(view, R.id.ad_name) + "|" + text(view, R.id.address) + "|"
                + (view.findViewById(R.id.isdefault).getVisibility() == View.VISIBLE ? "默认" : "");
    }

    @Test
    public void addTwoAddresses() throws Exception {
        AddressListActivity list = addressList();
        ListView rows = rows(list, R.id.choose_listView);
        idleUntil(() -> list.findViewById(R.id.network_layout).getVisibility() == View.VISIBLE); // none yet
        addAddress(list, "小明", "科技园路1号", true);
        idleUntil(() -> count(rows) == 1);
        addAddress(list, "小明妈妈", "深南大道2号", true);
        idleUntil(() -> count(rows) == 2);
        assertEquals("小明|广东省深圳南山区 科技园路1号|", shown(rows, 0));
        assertEquals("小明妈妈|广东省深圳南山区 深南大道2号|默认", shown(rows, 1));
        State.Address second = server.state().addresses.get(1);
        assertEquals("440305", second.district_id);
        assertEquals("0", server.state().addresses.get(0).is_default);
    }

    @Test
    public void editAnAddress() throws Exception {
        State.Address a = address("科技园路1号", "1");
        AddressListActivity list = addressList();
        ListView rows = rows(list, R.id.choose_listView);
        idleUntil(() -> count(rows) == 1);
        click(list, R.id.title_right); // 管理: the rows show their edit control
        assertEquals("完成", text(list, R.id.title_right));
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals(View.VISIBLE, row.findViewById(R.id.revisions).getVisibility());
        row.findViewById(R.id.revisions).performClick();
        Intent opened = shadowOf(list).peekNextStartedActivity();
        NewAddressActivity editor = follow(list, NewAddressActivity.class);
        assertEquals("修改地址", text(editor, R.id.title_center));
        assertEquals("科技园路1号", text(editor, R.id.detail_address));
        type(editor, R.id.detail_address, "科技园路9号");
        click(editor, R.id.title_right);
        idleUntil(editor::isFinishing);
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        shadowOf(list).receiveResult(opened, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        idleUntil(() -> shown(rows, 0).contains("科技园路9号"));
        assertEquals("科技园路9号", a.address);
        assertEquals("440305", a.district_id);
        assertEquals(1, server.state().addresses.size());
    }

    @Test
    public void deleteAnAddress() throws Exception {
        address("科技园路1号", "1");
        State.Address second = address("深南大道2号", "0");
        AddressListActivity list = addressList();
        ListView rows = rows(list, R.id.choose_listView);
        idleUntil(() -> rows.getChildCount() == 2);
        swipeAndTapMenu(rows, 0);
        idleUntil(() -> count(rows) == 1);
        assertTrue(shown(rows, 0).contains("深南大道2号"));
        assertEquals(1, server.state().addresses.size());
        assertEquals(second, server.state().addresses.get(0));
    }

    /** Swipes a list row to the left and taps its delete, as a finger would. */
    private static void swipeAndTapMenu(ListView list, int row) {
        View view = list.getChildAt(row);
        float y = view.getTop() + view.getHeight() / 2f;
        float right = list.getWidth();
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, right - 10, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, right - 10 - i * 25, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 120, MotionEvent.ACTION_UP, right - 260, y, 0));
        shadowOf(getMainLooper()).idle();
        down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, right - 20, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, right - 20, y, 0));
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void pickAnAddressForAPrize() throws Exception {
        State.Order order = won("6");
        address("科技园路1号", "1");
        address("深南大道2号", "0");
        HomeFragmentActivity activity = mineLoggedIn("13800000001", "小明");
        click(activity, R.id.landed_winning_record_layout);
        WinOrderFragmentActivity prizes = follow(activity, WinOrderFragmentActivity.class);
        ListView all = null;
        for (android.support.v4.app.Fragment page : prizes.getSupportFragmentManager().getFragments()) {
            if (page instanceof com.cynodor.view.winorder.WinOrderAlreadyFragment) {
                all = page.getView().findViewById(R.id.winners_layout_load_more_list_view);
            }
        }
        ListView orders = all;
        idleUntil(() -> orders.getAdapter() != null && orders.getAdapter().getCount() > orders.getHeaderViewsCount() + orders.getFooterViewsCount());
        tapRow(orders, orders.getHeaderViewsCount());
        WinOrderDetailActivity detail = follow(prizes, WinOrderDetailActivity.class);
        idleUntil(() -> text(detail, R.id.receive_address).contains("科技园路1号")); // the default is offered

        click(detail, R.id.address_ll);
        Intent opened = shadowOf(detail).peekNextStartedActivity();
        AddressListActivity picker = follow(detail, AddressListActivity.class);
        ListView rows = rows(picker, R.id.choose_listView);
        idleUntil(() -> count(rows) == 2);
        tapRow(rows, 1);
        assertTrue(picker.isFinishing());
        shadowOf(detail).receiveResult(opened, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("广东省深圳南山区 深南大道2号", text(detail, R.id.receive_address));

        Thread.sleep(1100); // the detail drops a tap within a second of the last
        click(detail, R.id.experience_credentials);
        idleUntil(() -> "1".equals(order.status));
        idleUntil(() -> detail.findViewById(R.id.remind_goods).getVisibility() == View.VISIBLE);
        assertEquals("广东省深圳南山区 深南大道2号", order.location);
    }

    /** A prize of an ended draw won by 小明, as the server's drawing leaves it. */
    private State.Order won(String drawId) {
        State.Draw d = server.state().draw(drawId);
        State.Join join = new State.Join();
        join.userId = me().id;
        join.nick_name = me().nick_name;
        join.head = me().head;
        join.ip = "127.0.0.1";
        join.address = me().location;
        join.time = d.endMillis - 1000;
        join.take_no = String.valueOf(10000001 + d.joins.size());
        d.joins.add(join);
        d.winners.add(join.take_no);
        State.Order order = new State.Order();
        order.id = server.state().newId();
        order.userId = me().id;
        order.drawId = drawId;
        order.time = d.openWinMillis;
        server.state().orders.add(order);
        return order;
    }

    @Test
    public void anEmptyFieldIsRefused() throws Exception {
        AddressListActivity list = addressList();
        click(list, R.id.new_address);
        NewAddressActivity editor = follow(list, NewAddressActivity.class);
        assertEquals("新增地址", text(editor, R.id.title_center));
        type(editor, R.id.address_person, "小明");
        type(editor, R.id.address_phone, "13800000001");
        pickRegion(editor, "广东省", "深圳", "南山区");
        assertEquals("广东省 深圳 南山区 ", text(editor, R.id.place));
        Thread.sleep(1100); // the editor drops a tap within a second of the last
        click(editor, R.id.title_right);
        assertEquals("请填写详细地址", ShadowToast.getTextOfLatestToast());
        idleFor(300);
        assertFalse(editor.isFinishing());
        assertTrue(server.state().addresses.isEmpty());
    }

    // ---- the scanner ----

    /** A PNG of a QR code of the text, as a phone's camera would see it. */
    private File qr(String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        BufferedImage image = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 240; x++) {
            for (int y = 0; y < 240; y++) {
                image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xffffff);
            }
        }
        File file = folder.newFile();
        ImageIO.write(image, "png", file);
        return file;
    }

    /** Points the camera at the image and taps home's scan button; the scanner has read it once idle. */
    private CaptureActivity scan(HomeFragmentActivity activity, File image) throws Exception {
        System.setProperty("scan.image", image.getAbsolutePath());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Thread.sleep(1100); // home drops a tap within a second of the last
        click(activity, R.id.zxing_img);
        CaptureActivity scanner = follow(activity, CaptureActivity.class);
        shadowOf(getMainLooper()).idle();
        return scanner;
    }

    private HomeFragmentActivity homeScreen() {
        home = Robolectric.buildActivity(HomeFragmentActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), HomeFragmentActivity.class)).setup();
        return home.get();
    }

    @Test
    public void scanADrawLinkOpensTheDraw() throws Exception {
        CaptureActivity scanner = scan(homeScreen(), qr("https://api.shop.example/v1/h5/share/?activity_id=6"));
        assertTrue(scanner.isFinishing());
        DetailsFragmentActivity detail = follow(scanner, DetailsFragmentActivity.class);
        idleUntil(() -> text(detail, R.id.detail_title).contains("华为手机 Mate"));
    }

    /** 小明's claimed service prize, as the claim leaves it; its QR code is the one his voucher screen shows. */
    private File voucher(State.Order order) throws Exception {
        order.status = "1";
        order.getTime = System.currentTimeMillis();
        order.experience_code = "123456789012";
        File file = folder.newFile();
        try (InputStream in = new URL("http://127.0.0.1:" + server.port() + "/v1/order/qr/" + order.experience_code).openStream()) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }

    @Test
    public void shopChecksAVoucherOnce() throws Exception {
        State.Order order = won("17");
        File code = voucher(order);
        // the shop's 小红 logs in and scans it from home
        HomeFragmentActivity activity = mineLoggedIn("13800000002", "小红");
        tab(activity, 0);
        CaptureActivity scanner = scan(activity, code);
        idleUntil(scanner::isFinishing);
        CheckTicketActivity check = follow(scanner, CheckTicketActivity.class);
        assertEquals("西湖茶社", text(check, R.id.store_text));
        assertEquals("茶艺体验课", text(check, R.id.shop_name));
        assertEquals("小明", text(check, R.id.experience_person));
        assertEquals("小红", text(check, R.id.check_person));
        click(check, R.id.check_ticket);
        idleUntil(check::isFinishing);
        assertEquals("验票成功", ShadowToast.getTextOfLatestToast());
        assertTrue(order.experienceUsed);
        assertEquals("3", order.status);

        // a second check of the same voucher is refused, and the screen stays
        CaptureActivity again = scan(activity, code);
        idleUntil(again::isFinishing);
        CheckTicketActivity second = follow(again, CheckTicketActivity.class);
        click(second, R.id.check_ticket);
        idleUntil(() -> "该体验凭证已使用".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(second.isFinishing());
    }

    @Test
    public void scanAnImageWithoutACode() throws Exception {
        File blank = folder.newFile();
        ImageIO.write(new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB), "png", blank);
        HomeFragmentActivity activity = homeScreen();
        CaptureActivity scanner = scan(activity, blank);
        // the scanner closes without opening anything
        assertTrue(scanner.isFinishing());
        assertNull(shadowOf(scanner).getNextStartedActivity());
        assertNull(ShadowDialog.getLatestDialog());
    }

    // ---- the rules those jobs rest on ----

    /** A voucher the server doesn't know shows the fail dialog, whose button closes the scanner. */
    @Test
    public void unknownVoucherShowsTheFailDialog() throws Exception {
        HomeFragmentActivity activity = mineLoggedIn("13800000002", "小红");
        tab(activity, 0);
        CaptureActivity scanner = scan(activity, qr("https://api.shop.example/v1/experience/?experience_id=999"));
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof ScanFailDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("扫描失败：无效的体验凭证", ((android.widget.TextView) dialog.findViewById(R.id.dialog_msg)).getText().toString());
        dialog.findViewById(R.id.conner_sure).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(scanner.isFinishing());
    }

    /** A link to a file (by its extension) is shown as text. */
    @Test
    public void aFileLinkIsShownAsText() throws Exception {
        CaptureActivity scanner = scan(homeScreen(), qr("http://files.example/manual.txt"));
        TextActivity shown = follow(scanner, TextActivity.class);
        assertEquals("http://files.example/manual.txt", shown.getIntent().getStringExtra("text"));
    }
}
