/*
 * Drives address management and the home screen's QR scanner under Robolectric against the
 * in-process test server. Address tests go from settings to the address list, the editor and the
 * region picker, passing each child's result back to its parent by hand with receiveResult on the
 * intent peeked before the child was followed. They then check the list's rows and the server's
 * State records. Scanner tests write a QR image into a temporary folder and point the scanner at
 * it through the scan.image system property. They also grant the camera permission and tap home's
 * scan button. The property is cleared after every test so no image path carries into the next.
 */
package com.cynodor.places;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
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
import com.cynodor.view.activity.NewAddressActivity;
import com.cynodor.view.activity.SettingActivity;
import com.cynodor.view.activity.TextActivity;
import com.cynodor.view.activity.WinOrderDetailActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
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
    /**
     * Holds the generated and downloaded PNGs; JUnit deletes the folder after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void clearScanImage() {
        // Runs even when a test fails, so a leftover path cannot feed a later scan.
        System.clearProperty("scan.image");
    }

    /** Mine tab → settings → addresses. */
    private AddressListActivity addressList() throws Exception {
        SettingActivity settings = settings(mineLoggedIn(PHONE));
        click(settings, R.id.address_relativelayout);
        return follow(settings, AddressListActivity.class);
    }

    /** The row of the list whose text shows the given name, waiting for it. */
    private int rowNamed(ListView list, String name) throws Exception {
        // A one-element array lets the lambda record the index, since captured locals must be
        // effectively final; -1 means not found yet.
        int[] found = {-1};
        idleUntil(() -> {
            // Checks every adapter row on each poll; if the name appears more than once, the last
            // matching index wins.
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                // Rows are built fresh from the adapter, so rows that are not laid out on screen
                // are checked too.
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
        // Fails with an exception if the row lacks the id or the view is not a TextView.
        return ((android.widget.TextView) row.findViewById(id)).getText().toString();
    }

    /** Picks province, city and district in the region picker the editor opens; the editor gets its answer. */
    private void pickRegion(NewAddressActivity editor, String... names) throws Exception {
        click(editor, R.id.place_layout);
        // Peeking keeps the intent queued so follow can start the picker, and keeps it for
        // returning the picker's result.
        Intent opened = shadowOf(editor).peekNextStartedActivity();
        ChooseAddress chooser = follow(editor, ChooseAddress.class);
        ListView list = chooser.findViewById(R.id.listview);
        // Names go top level first; each tap swaps in the next level's rows, which rowNamed waits
        // for before matching.
        for (String name : names) {
            tapRow(list, rowNamed(list, name));
        }
        // After the last level the picker finishes on its own with the chosen region.
        idleUntil(chooser::isFinishing);
        shadowOf(editor).receiveResult(opened, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
    }

    /** Fills the editor and saves; the list it came from gets its answer. */
    private NewAddressActivity addAddress(AddressListActivity list, String name, String street, boolean isDefault) throws Exception {
        tap(list, R.id.new_address);
        Intent opened = shadowOf(list).peekNextStartedActivity();
        NewAddressActivity editor = follow(list, NewAddressActivity.class);
        type(editor, R.id.address_person, name);
        type(editor, R.id.address_phone, "13800000001");
        pickRegion(editor, "广东省", "深圳", "南山区");
        type(editor, R.id.detail_address, street);
        ((android.widget.CheckBox) editor.findViewById(R.id.check_select)).setChecked(isDefault);
        // The title bar's right view saves the address.
        tap(editor, R.id.title_right);
        idleUntil(editor::isFinishing);
        // The list only learns of the new address through this hand-delivered result.
        shadowOf(list).receiveResult(opened, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        return editor;
    }

    private static int count(ListView list) {
        return list.getAdapter().getCount();
    }

    /** The address row's text, as shown. */
    private static String shown(ListView list, int row) {
        // Joins the name, the address and a 默认 marker, when the default flag view is visible, with
        // "|", so one string compares all three.
        View view = list.getAdapter().getView(row, null, list);
        return text(view, R.id.ad_name) + "|" + text(view, R.id.address) + "|"
                + (view.findViewById(R.id.isdefault).getVisibility() == View.VISIBLE ? "默认" : "");
    }

    @Test
    public void addTwoAddresses() throws Exception {
        AddressListActivity list = addressList();
        ListView rows = list.findViewById(R.id.choose_listView);
        idleUntil(() -> list.findViewById(R.id.network_layout).getVisibility() == View.VISIBLE); // none yet
        addAddress(list, "小明", "科技园路1号", true);
        idleUntil(() -> count(rows) == 1);
        // Adding a second default takes the flag from the first: its row loses the marker and its
        // server record gets is_default "0".
        addAddress(list, "小明妈妈", "深南大道2号", true);
        idleUntil(() -> count(rows) == 2);
        assertEquals("小明|广东省深圳南山区 科技园路1号|", shown(rows, 0));
        assertEquals("小明妈妈|广东省深圳南山区 深南大道2号|默认", shown(rows, 1));
        State.Address second = server.state().addresses.get(1);
        // The district is stored by the id the region picker gave for the third name.
        assertEquals("440305", second.district_id);
        assertEquals("0", server.state().addresses.get(0).is_default);
    }

    @Test
    public void backWhileTheCitiesLoadKeepsTheProvinces() throws Exception {
        AddressListActivity list = addressList();
        tap(list, R.id.new_address);
        NewAddressActivity editor = follow(list, NewAddressActivity.class);
        click(editor, R.id.place_layout);
        ChooseAddress chooser = follow(editor, ChooseAddress.class);
        ListView rows = chooser.findViewById(R.id.listview);
        int province = rowNamed(rows, "广东省");
        int provinces = count(rows);
        // a province, then back before its cities arrive
        rows.performItemClick(rows.getAdapter().getView(province, null, rows), province, province);
        // Only an ACTION_DOWN back key is sent.
        chooser.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Drains the pending city load; the province count must survive it, so the late reply must
        // not replace the list after back.
        idleUntilQuiet();
        assertEquals(provinces, count(rows));
    }

    @Test
    public void editAnAddress() throws Exception {
        State.Address a = address("科技园路1号", "1");
        AddressListActivity list = addressList();
        ListView rows = list.findViewById(R.id.choose_listView);
        idleUntil(() -> count(rows) == 1);
        click(list, R.id.title_right); // 管理: the rows show their edit control
        assertEquals("完成", text(list, R.id.title_right));
        View row = rows.getAdapter().getView(0, null, rows);
        // The edit control only shows in management mode.
        assertEquals(View.VISIBLE, row.findViewById(R.id.revisions).getVisibility());
        row.findViewById(R.id.revisions).performClick();
        Intent opened = shadowOf(list).peekNextStartedActivity();
        NewAddressActivity editor = follow(list, NewAddressActivity.class);
        assertEquals("修改地址", text(editor, R.id.title_center));
        assertEquals("科技园路1号", text(editor, R.id.detail_address));
        type(editor, R.id.detail_address, "科技园路9号");
        click(editor, R.id.title_right);
        idleUntil(editor::isFinishing);
        // The toast is read before the result goes back, since the editor shows it on saving.
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        shadowOf(list).receiveResult(opened, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        idleUntil(() -> shown(rows, 0).contains("科技园路9号"));
        // The same server record changes in place, keeps its district, and no record is added.
        assertEquals("科技园路9号", a.address);
        assertEquals("440305", a.district_id);
        assertEquals(1, server.state().addresses.size());
    }

    @Test
    public void deleteAnAddress() throws Exception {
        address("科技园路1号", "1");
        State.Address second = address("深南大道2号", "0");
        AddressListActivity list = addressList();
        ListView rows = list.findViewById(R.id.choose_listView);
        // getChildCount counts laid-out views, so this waits until both rows are on screen, which
        // the swipe needs.
        idleUntil(() -> rows.getChildCount() == 2);
        // Swiping row 0 reveals its menu, and tapping the menu deletes that address.
        swipeAndTapMenu(rows, 0);
        idleUntil(() -> count(rows) == 1);
        assertTrue(shown(rows, 0).contains("深南大道2号"));
        assertEquals(1, server.state().addresses.size());
        // The remaining record is the second one, so the deleted one was the swiped row.
        assertEquals(second, server.state().addresses.get(0));
    }

    @Test
    public void pickAnAddressForAPrize() throws Exception {
        State.Order order = won("6");
        address("科技园路1号", "1");
        address("深南大道2号", "0");
        WinOrderDetailActivity detail = openFirstPrize(mineLoggedIn(PHONE));
        idleUntil(() -> text(detail, R.id.receive_address).contains("科技园路1号")); // the default is offered

        click(detail, R.id.address_ll);
        Intent opened = shadowOf(detail).peekNextStartedActivity();
        AddressListActivity picker = follow(detail, AddressListActivity.class);
        ListView rows = picker.findViewById(R.id.choose_listView);
        idleUntil(() -> count(rows) == 2);
        // Picking a row in this mode finishes the list at once and hands back the chosen address.
        tapRow(rows, 1);
        assertTrue(picker.isFinishing());
        shadowOf(detail).receiveResult(opened, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // A saved address picked from the list is shown with the region joined and one space
        // before the street.
        assertEquals("广东省深圳南山区 深南大道2号", text(detail, R.id.receive_address));

        tap(detail, R.id.experience_credentials);
        idleUntil(() -> "1".equals(order.status));
        idleUntil(() -> detail.findViewById(R.id.remind_goods).getVisibility() == View.VISIBLE);
        assertEquals("广东省深圳南山区 深南大道2号", order.location);
    }

    /** With no saved address the prize offers the address row; the first address is added from there. */
    @Test
    public void claimAPrizeWithTheFirstAddress() throws Exception {
        State.Order order = won("6");
        WinOrderDetailActivity detail = openFirstPrize(mineLoggedIn(PHONE));
        // Without a saved address the detail shows its prompt and the address row, and
        // start_answer stays hidden.
        assertEquals("请选择您的收货地址", text(detail, R.id.receive_address));
        assertTrue(detail.findViewById(R.id.address_ll).isShown());
        assertFalse(detail.findViewById(R.id.start_answer).isShown());
        // Claiming without an address is refused with a toast, and the server order stays at
        // status "0".
        click(detail, R.id.experience_credentials);
        assertEquals("请选择您的收货地址", ShadowToast.getTextOfLatestToast());
        assertEquals("0", order.status);

        tap(detail, R.id.address_ll);
        Intent opened = shadowOf(detail).peekNextStartedActivity();
        AddressListActivity picker = follow(detail, AddressListActivity.class);
        idleUntil(() -> picker.findViewById(R.id.network_layout).getVisibility() == View.VISIBLE); // none yet
        addAddress(picker, "小明", "科技园路1号", true);
        assertTrue(picker.isFinishing()); // the new address is the pick
        shadowOf(detail).receiveResult(opened, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // A newly added address comes back with spaces between each region part, unlike a saved
        // one picked from the list.
        assertEquals("广东省 深圳 南山区 科技园路1号", text(detail, R.id.receive_address));

        tap(detail, R.id.experience_credentials);
        idleUntil(() -> "1".equals(order.status));
        // Only the street end is checked, since the stored prefix may follow either of the two
        // formats.
        assertTrue(order.location.endsWith("科技园路1号"));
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
        // The region field keeps a trailing space after the district.
        assertEquals("广东省 深圳 南山区 ", text(editor, R.id.place));
        tap(editor, R.id.title_right);
        assertEquals("请填写详细地址", ShadowToast.getTextOfLatestToast());
        // Idles 300 ms so a delayed save or finish would have happened before the checks.
        idleFor(300);
        assertFalse(editor.isFinishing());
        assertTrue(server.state().addresses.isEmpty());
    }

    // ---- the scanner ----

    /** A PNG of a QR code of the text, as a phone's camera would see it. */
    private File qr(String text) throws Exception {
        // Encodes the text into a 240 by 240 matrix that already includes ZXing's quiet zone.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        BufferedImage image = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 240; x++) {
            for (int y = 0; y < 240; y++) {
                // One image pixel per matrix bit: black where set, white elsewhere.
                image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xffffff);
            }
        }
        File file = folder.newFile();
        ImageIO.write(image, "png", file);
        return file;
    }

    /** Points the camera at the image and taps home's scan button; the scanner has read it once idle. */
    private CaptureActivity scan(HomeFragmentActivity activity, File image) throws Exception {
        // The path goes in a system property that the scanner reads in place of a camera frame.
        System.setProperty("scan.image", image.getAbsolutePath());
        // Granting the camera permission first means tapping scan opens the scanner directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        tap(activity, R.id.zxing_img);
        CaptureActivity scanner = follow(activity, CaptureActivity.class);
        // Idling the main looper lets the scanner decode the image and act on it before this
        // returns.
        shadowOf(getMainLooper()).idle();
        return scanner;
    }

    @Test
    public void scanADrawLinkOpensTheDraw() throws Exception {
        // A share link carrying activity_id 6 closes the scanner and opens that draw's detail.
        CaptureActivity scanner = scan(home().get(), qr("https://api.shop.example/v1/h5/share/?activity_id=6"));
        assertTrue(scanner.isFinishing());
        DetailsFragmentActivity detail = follow(scanner, DetailsFragmentActivity.class);
        idleUntil(() -> text(detail, R.id.detail_title).contains("华为手机 Mate"));
    }

    /** 小明's claimed service prize, as the claim leaves it; its QR code is the one his voucher screen shows. */
    private File voucher(State.Order order) throws Exception {
        // Puts the order into the claimed state with a fixed twelve-digit code, as a claim would
        // leave it.
        order.status = "1";
        order.getTime = System.currentTimeMillis();
        order.experience_code = "123456789012";
        File file = folder.newFile();
        // Downloads the server's QR image for that code, so the scan reads exactly what the
        // voucher screen shows; try-with-resources closes the stream.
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
        HomeFragmentActivity activity = mineLoggedIn("13800000002");
        // Switches back to home's first tab, where the scan button is, and lets the switch settle.
        homeTab(activity, 0);
        idleFor(300);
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
        // Checking marks the voucher used on the server and moves the order to status "3".
        assertTrue(order.experienceUsed);
        assertEquals("3", order.status);

        // a second check of the same voucher is refused, and the screen stays
        CaptureActivity again = scan(activity, code);
        idleUntil(again::isFinishing);
        CheckTicketActivity second = follow(again, CheckTicketActivity.class);
        click(second, R.id.check_ticket);
        idleUntil(() -> "该体验凭证已使用".equals(ShadowToast.getTextOfLatestToast()));
        // The refusal leaves the check screen open.
        assertFalse(second.isFinishing());
    }

    @Test
    public void scanAnImageWithoutACode() throws Exception {
        File blank = folder.newFile();
        // A fresh TYPE_INT_RGB image is all black, so it holds no code.
        ImageIO.write(new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB), "png", blank);
        HomeFragmentActivity activity = home().get();
        CaptureActivity scanner = scan(activity, blank);
        // the scanner closes without opening anything
        assertTrue(scanner.isFinishing());
        // Nothing is started and no dialog is shown; the scanner only closes.
        assertNull(shadowOf(scanner).getNextStartedActivity());
        assertNull(ShadowDialog.getLatestDialog());
    }

    // ---- the rules those jobs rest on ----

    /** A voucher the server doesn't know shows the fail dialog, whose button closes the scanner. */
    @Test
    public void unknownVoucherShowsTheFailDialog() throws Exception {
        HomeFragmentActivity activity = mineLoggedIn("13800000002");
        homeTab(activity, 0);
        idleFor(300);
        // An experience link whose id no order in the server state has.
        CaptureActivity scanner = scan(activity, qr("https://api.shop.example/v1/experience/?experience_id=999"));
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof ScanFailDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("扫描失败：无效的体验凭证", ((android.widget.TextView) dialog.findViewById(R.id.dialog_msg)).getText().toString());
        dialog.findViewById(R.id.conner_sure).performClick();
        // Idles so the dismissal and the scanner's finish run.
        shadowOf(getMainLooper()).idle();
        assertTrue(scanner.isFinishing());
    }

    /** A link to a file (by its extension) is shown as text. */
    @Test
    public void aFileLinkIsShownAsText() throws Exception {
        // A .txt link opens the text screen rather than a draw or a check, and carries the whole
        // scanned text in its text extra.
        CaptureActivity scanner = scan(home().get(), qr("http://files.example/manual.txt"));
        TextActivity shown = follow(scanner, TextActivity.class);
        assertEquals("http://files.example/manual.txt", shown.getIntent().getStringExtra("text"));
    }
}
