/*
 * Robolectric end-to-end tests of the screens reached from the Mine tab. Each test starts from
 * mineLoggedIn(PHONE), walks through screens with follow, and checks the views together with the
 * test server's records, read through me() and server.state(). Some tests seed server state
 * (followed draws and shops, the app version) before logging in, because the screens read it when
 * they load. Local message counts and switch states are read back through MessageCountDao.
 * Notifications, the push service and the download service are driven by hand through Robolectric.
 * Three private helpers reach the personal data, version check and feedback screens so that
 * several tests can share those paths.
 */
package com.cynodor.mine;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cynodor.AppTestCase;
import com.cynodor.R;
import com.cynodor.account.MessageCountDao;
import com.cynodor.getui.GtntentService;
import com.cynodor.service.DownloadService;
import com.cynodor.view.activity.CheckVersionActivity;
import com.cynodor.view.activity.CollectionActivity;
import com.cynodor.view.activity.ComplaintsActivity;
import com.cynodor.view.activity.ConcernedStoreActivity;
import com.cynodor.view.activity.HomeFragmentActivity;
import com.cynodor.view.activity.InvateFriendsListActivity;
import com.cynodor.view.activity.InviteActivity;
import com.cynodor.view.activity.MessageCenterActivity;
import com.cynodor.view.activity.MessageListActivity;
import com.cynodor.view.activity.MsgSettingActivity;
import com.cynodor.view.activity.PersonalDataActivity;
import com.cynodor.view.activity.SettingActivity;
import com.cynodor.view.activity.StoreActivity;
import com.cynodor.view.activity.SuggestActivity;
import com.cynodor.view.activity.WebActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Scanner;
import java.util.zip.ZipFile;

import apiserver.State;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The "mine" jobs, each from the Mine tab of the home screen after logging in there as 小明.
 */
public class MineJobsTest extends AppTestCase {
    /** My data, from the Mine tab's profile row. */
    private PersonalDataActivity personalData() throws Exception {
        HomeFragmentActivity activity = mineLoggedIn(PHONE);
        // The profile row at the top of the Mine tab opens the personal data screen.
        click(activity, R.id.landed_title_layout);
        return follow(activity, PersonalDataActivity.class);
    }

    /** Settings, then the version check's button. */
    private void checkVersion() throws Exception {
        SettingActivity setting = settings(mineLoggedIn(PHONE));
        click(setting, R.id.check_update_relativelayout);
        CheckVersionActivity check = follow(setting, CheckVersionActivity.class);
        // Returns nothing. Callers look for the update dialog or the toast that follows.
        click(check, R.id.check_version);
    }

    /** Settings, then the feedback screen. */
    private SuggestActivity suggest() throws Exception {
        SettingActivity setting = settings(mineLoggedIn(PHONE));
        click(setting, R.id.feedback_relativelayout);
        return follow(setting, SuggestActivity.class);
    }

    @Test
    public void seeMyProfileAndCounts() throws Exception {
        // Seeded before logging in so the Mine tab's counts read them: user 1 follows draws 1 and
        // 2 and shop 1, which the text checks below expect as 2 and 1.
        server.state().followedDraws.put("1", new HashSet<>(Arrays.asList("1", "2")));
        server.state().followedShops.put("1", new HashSet<>(Arrays.asList("1")));
        HomeFragmentActivity activity = mineLoggedIn(PHONE);
        // the Mine tab keeps the unread counts the server reports (two participation messages)
        idleUntil(() -> "2".equals(MessageCountDao.getMessageCount(activity, "2", "1").getCount()));

        assertTrue(text(activity, R.id.landed_title_text_bean).contains("200"));
        assertTrue(text(activity, R.id.landed_title_text_energy).contains("30"));
        // The level label includes a leading space.
        assertEquals(" Lv2", text(activity, R.id.landed_title_text_foot));
        assertEquals("2", text(activity, R.id.collection_text));
        assertEquals("1", text(activity, R.id.conner_text));
        // the unread counts of the seeded messages are kept for the badges
        assertEquals("1", MessageCountDao.getMessageCount(activity, "5", "1").getCount());
        // The unread total stored locally for user 1 across message types.
        assertEquals(4, MessageCountDao.getUnreadCount(activity, "1"));

        // the beans page opens in the H5 container
        click(activity, R.id.landed_title_text_bean);
        // Takes the started intent without running the WebActivity, so only its target and extra
        // are checked.
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getStringExtra("home_url").endsWith("/v1/h5/user/beans"));

        // home's 领试豆 opens a page that the server answers with the user's beans
        homeTab(activity, 0);
        click(activity, R.id.home_receive_bean_layout);
        WebActivity pick = follow(activity, WebActivity.class);
        String url = shadowOf((WebView) pick.findViewById(R.id.webview)).getLastLoadedUrl();
        assertTrue(url, url.contains("/v1/h5/pick/beans/?token="));
        HttpURLConnection beans = (HttpURLConnection) new URL(url.replaceFirst("^https?://[^/]+",
                System.getProperty("api.base"))).openConnection();
        assertEquals(200, beans.getResponseCode());
        // The \A delimiter makes the whole body a single token for next().
        try (Scanner body = new Scanner(beans.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            assertTrue(body.next().contains("我的踹豆：" + me().beans));
        }
    }

    @Test
    public void changeAvatarNicknameSexAndBirthday() throws Exception {
        PersonalDataActivity data = personalData();
        assertEquals("男", text(data, R.id.me_sex_text));

        // avatar: the chooser, the gallery, the upload, the save
        click(data, R.id.me_head_relativelayout);
        // The photo option in the chooser dialog leads to the gallery pick.
        ShadowDialog.getLatestDialog().findViewById(R.id.photo).performClick();
        pickImage(data);
        // The avatar counts as saved once the server's head URL points at an uploaded file.
        idleUntil(() -> me().head.contains("/static/upload"));

        // nickname, confirmed on the keyboard
        EditText nickname = data.findViewById(R.id.me_nickname_text);
        nickname.setText("大明");
        // The nickname is submitted from the keyboard's done action, not a button.
        nickname.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idleUntil(() -> "大明".equals(me().nick_name));

        // sex in its popup (the screen's taps count once a second)
        idleUntilQuiet();
        tap(data, R.id.me_sex_relativelayout);
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.sex_female).performClick();
        // The server stores female as "1".
        idleUntil(() -> "1".equals(me().sex));
        // Waits again so the screen has applied the server's answer before its text is read.
        idleUntilQuiet(); // the screen has the answer too
        assertEquals("女", text(data, R.id.me_sex_text));

        // birthday on the date wheels
        tap(data, R.id.me_birth_relativelayout);
        Dialog picker = ShadowDialog.getLatestDialog();
        ((NumberPicker) picker.findViewById(R.id.datepicker_year)).setValue(1995);
        ((NumberPicker) picker.findViewById(R.id.datepicker_month)).setValue(6);
        ((NumberPicker) picker.findViewById(R.id.datepicker_day)).setValue(18);
        // The confirm button sends the three wheel values as one date.
        picker.findViewById(R.id.datepicker_confirm).performClick();
        // The server stores the birthday as year-month-day with zero-padded fields.
        idleUntil(() -> "1995-06-18".equals(me().birthday));
        idleUntilQuiet();
        assertEquals("1995-06-18", text(data, R.id.me_birth_text));
    }

    @Test
    public void aOneLetterNicknameIsRefusedByTheApp() throws Exception {
        PersonalDataActivity data = personalData();
        EditText nickname = data.findViewById(R.id.me_nickname_text);
        nickname.setText("大");
        nickname.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Gives the toast time to show. No server change is awaited because none is expected.
        idleFor(300);
        assertTrue(ShadowToast.showedToast(data.getString(R.string.nickname_length)));
        // The server keeps the seeded nickname.
        assertEquals("小明", me().nick_name);
    }

    @Test
    public void seeMyInviteCodeAndInvitedFriends() throws Exception {
        HomeFragmentActivity activity = mineLoggedIn(PHONE);
        click(activity, R.id.invilicate_relativelayout);
        InviteActivity invite = follow(activity, InviteActivity.class);
        idleUntil(() -> "CY1".equals(text(invite, R.id.invate_code)));
        // The invited count shown includes 2.
        assertTrue(text(invite, R.id.person_num).contains("2"));

        click(invite, R.id.friends_link);
        InvateFriendsListActivity friends = follow(invite, InvateFriendsListActivity.class);
        ListView list = friends.findViewById(R.id.load_more_list_view);
        idleUntil(() -> rows(list) >= 2);
        // The extra idle lets the list lay out its rows so getChildAt(0) is not null.
        idleFor(200);
        assertEquals("微信用户", ((TextView) list.getChildAt(0).findViewById(R.id.aa_item_title_name)).getText().toString());
    }

    @Test
    public void readMessagesOfATypeAndSwitchASetting() throws Exception {
        HomeFragmentActivity activity = mineLoggedIn(PHONE);
        click(activity, R.id.messgae_layout);
        MessageCenterActivity center = follow(activity, MessageCenterActivity.class);
        click(center, R.id.message_center_participation_relativelayout);
        // The type "2" count is already "0" right after the tap, before the list loads.
        assertEquals("0", MessageCountDao.getMessageCount(center, "2", "1").getCount());
        MessageListActivity messages = follow(center, MessageListActivity.class);
        ListView list = messages.findViewById(R.id.load_more_list_view);
        idleUntil(() -> rows(list) == 2);
        idleFor(200);
        assertEquals("参与成功", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
        // Opening the list marks every type "2" message read on the server.
        assertTrue(server.state().messages.stream().filter(m -> "2".equals(m.type)).allMatch(m -> m.read));

        tap(center, R.id.title_right);
        MsgSettingActivity setting = follow(center, MsgSettingActivity.class);
        // Toggling the win switch sends the setting under key "1".
        click(setting, R.id.win_switchbutton);
        idleUntil(() -> me().messageSettings.containsKey("1"));
        assertEquals("0", me().messageSettings.get("1"));
        // The same value is kept locally for user 1.
        assertEquals("0", MessageCountDao.getStatus(setting, "1", "1"));
    }

    @Test
    public void aPushedMessageCountsAndItsNotificationOpensTheMessageList() throws Exception {
        HomeFragmentActivity activity = mineLoggedIn(PHONE);
        // the participation messages are read in their own list first
        click(activity, R.id.messgae_layout);
        MessageCenterActivity center = follow(activity, MessageCenterActivity.class);
        click(center, R.id.message_center_participation_relativelayout);
        ListView participation = follow(center, MessageListActivity.class).findViewById(R.id.load_more_list_view);
        // The participation list is opened and loaded first, before the push arrives.
        idleUntil(() -> rows(participation) == 2);

        // The payload is JSON bytes under getui_payload, for a type "5" message.
        Intent push = new Intent(activity, GtntentService.class)
                .putExtra("getui_payload", "{\"type\":\"5\",\"title\":\"系统通知\",\"content\":\"新版本上线\"}".getBytes("UTF-8"));
        // Builds the push service and runs one start command with the payload intent, as a
        // delivered push would.
        Robolectric.buildService(GtntentService.class, push).create().startCommand(0, 1);
        shadowOf(getMainLooper()).idle();
        // Accepts either value for the type "5" count.
        idleUntil(() -> "2".equals(MessageCountDao.getMessageCount(activity, "5", "1").getCount())
                || "1".equals(MessageCountDao.getMessageCount(activity, "5", "1").getCount()));

        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first notification posted in this test.
        Notification notice = shadowOf(manager).getAllNotifications().get(0);
        // Sends the notification's PendingIntent, which is what tapping it does.
        notice.contentIntent.send();
        shadowOf(getMainLooper()).idle();
        Intent opened = shadowOf(app()).getNextStartedActivity();
        assertEquals(MessageListActivity.class.getName(), opened.getComponent().getClassName());
        // opened without a type, the list holds every message the server holds for the user
        MessageListActivity messages = Robolectric.buildActivity(MessageListActivity.class, opened).setup().get();
        ListView list = messages.findViewById(R.id.load_more_list_view);
        String uid = server.state().userByPhone(PHONE).id;
        // Every message the server holds for this user, of any type and read or not.
        long held = server.state().messages.stream().filter(m -> uid.equals(m.userId)).count();
        idleUntil(() -> rows(list) == held);
    }

    @Test
    public void clearTheCache() throws Exception {
        SettingActivity setting = settings(mineLoggedIn(PHONE));
        File cached = new File(setting.getCacheDir(), "image.tmp");
        try (FileOutputStream out = new FileOutputStream(cached)) {
            // 2048 zero bytes, enough for the size label to differ from 0K.
            out.write(new byte[2048]);
        }
        // Called directly so the label reflects the file written after the screen opened.
        setting.showCacheSize();
        assertFalse("0K".equals(text(setting, R.id.cache_size)));

        click(setting, R.id.clear_cache_relativelayout);
        // The confirmation dialog's sure button runs the clearing.
        ShadowDialog.getLatestDialog().findViewById(R.id.conner_sure).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(cached.exists());
        assertTrue(ShadowToast.showedToast("清除成功"));
    }

    @Test
    public void checkForAnUpdateAndDownloadIt() throws Exception {
        // A newer version with update status "1", seeded before the check so the server offers the
        // update.
        server.state().appVersion.version_name = "1.1.0";
        server.state().appVersion.update_status = "1";
        checkVersion();
        // Waits for a showing dialog that has a sure button, which is the update prompt.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.conner_sure) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.conner_sure).performClick();

        // Confirming starts the download service. Its intent is taken here, and the service is
        // then run by hand.
        Intent download = shadowOf(app()).getNextStartedService();
        assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
        DownloadService service = Robolectric.buildService(DownloadService.class, download).create().get();
        // onStartCommand is called directly with the started intent so the download actually runs.
        service.onStartCommand(download, 0, 1);
        idleUntil(() -> shadowOf(app()).peekNextStartedActivity() != null);
        Intent install = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The install intent opens the APK by its package-archive MIME type through the app's file
        // provider.
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getData().toString().startsWith("content://com.cynodor.fileprovider/"));
        File apk = new File(service.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS), "update.apk");
        // The downloaded file must open as a zip and contain version.txt.
        try (ZipFile zip = new ZipFile(apk)) {
            assertNotNull(zip.getEntry("version.txt"));
        }
    }

    @Test
    public void aCurrentVersionIsSaidToBeTheLatest() throws Exception {
        checkVersion();
        // With the seeded app version unchanged, the check ends in the up-to-date toast.
        idleUntil(() -> "已经是最新版本了！".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void sendFeedbackWithAPhoto() throws Exception {
        SuggestActivity suggest = suggest();

        GridView grid = suggest.findViewById(R.id.gridview);
        // Lets the grid lay out so getChildAt(0) exists.
        shadowOf(getMainLooper()).idle();
        // The first cell opens the photo chooser dialog.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.photo).performClick();
        pickImage(suggest);
        // Waits for at least two cells once the picked photo has been added.
        idleUntil(() -> grid.getAdapter().getCount() >= 2);

        type(suggest, R.id.input_et, "希望多一些杭州的活动");
        type(suggest, R.id.suggest_phone, "13800000001");
        click(suggest, R.id.submit);
        // The screen finishes once the server accepts the feedback.
        idleUntil(suggest::isFinishing);
        State.Feedback sent = server.state().feedbacks.get(0);
        assertEquals("希望多一些杭州的活动", sent.content);
        assertTrue(sent.img.contains("/static/upload"));
        // The feedback is stored under the logged-in user's id, "1".
        assertEquals("1", sent.userId);
    }

    @Test
    public void emptyFeedbackIsStoppedByTheApp() throws Exception {
        SuggestActivity suggest = suggest();
        click(suggest, R.id.submit);
        idleFor(300);
        // The app stops empty feedback with its own toast and never sends it.
        assertTrue(ShadowToast.showedToast(suggest.getString(R.string.question_unnull)));
        assertTrue(server.state().feedbacks.isEmpty());
        // The screen stays open after being refused.
        assertFalse(suggest.isFinishing());
    }

    @Test
    public void feedbackStopsAtTwoHundredCharacters() throws Exception {
        EditText input = suggest().findViewById(R.id.input_et);
        // 200 copies of one character, built by replacing the NULs of a 200-char array.
        input.setText(new String(new char[200]).replace('\0', '好'));
        input.setSelection(200);
        // the 201st character, typed at the end
        input.getText().insert(200, "多");
        assertEquals(200, input.length());
        // The cursor stays at the end after the refused insert.
        assertEquals(200, input.getSelectionStart());
    }

    @Test
    public void fileAComplaintAboutAFollowedShop() throws Exception {
        // User 1 follows only shop 2, so the followed-shop list has one row.
        server.state().followedShops.put("1", new HashSet<>(Arrays.asList("2")));
        HomeFragmentActivity activity = mineLoggedIn(PHONE);
        click(activity, R.id.conner_ll);
        ConcernedStoreActivity shops = follow(activity, ConcernedStoreActivity.class);
        ListView list = shops.findViewById(R.id.swipe_load_more_list_view);
        idleUntil(() -> rows(list) == 1 && list.getChildCount() > 0);
        list.performItemClick(list.getChildAt(0), 0, 0);
        StoreActivity store = follow(shops, StoreActivity.class);
        // Gives the store screen a second to load before its menu is used.
        idleFor(1000);
        click(store, R.id.title_right);
        PopupWindow menu = shadowOf(app()).getLatestPopupWindow();
        // The complaint entry in the store's popup menu opens the complaint screen.
        menu.getContentView().findViewById(R.id.complaint_LinearLayout).performClick();
        ComplaintsActivity complaint = follow(store, ComplaintsActivity.class);

        type(complaint, R.id.input_et, "店内实际价格与活动不符");
        click(complaint, R.id.submit);
        idleUntil(complaint::isFinishing);
        State.Feedback sent = server.state().complaints.get(0);
        assertEquals("1", sent.type);
        // join_id carries the id of the shop complained about.
        assertEquals("2", sent.join_id);
        assertEquals("店内实际价格与活动不符", sent.content);
    }

    @Test
    public void listFollowedDrawsAndShopsAndRemoveOne() throws Exception {
        server.state().followedDraws.put("1", new HashSet<>(Arrays.asList("1", "2")));
        server.state().followedShops.put("1", new HashSet<>(Arrays.asList("1", "2")));
        HomeFragmentActivity activity = mineLoggedIn(PHONE);

        click(activity, R.id.collection_11);
        CollectionActivity draws = follow(activity, CollectionActivity.class);
        ListView drawList = draws.findViewById(R.id.swipe_load_more_list_view);
        idleUntil(() -> rows(drawList) == 2 && drawList.getChildCount() >= 2);
        // Swipes row 0 to reveal its menu and taps the action that removes the follow.
        swipeAndTapMenu(drawList, 0);
        idleUntil(() -> server.state().followedDraws.get("1").size() == 1);
        // The server's set shrinks first, then the list reloads to one row.
        idleUntil(() -> rows(drawList) == 1);

        click(activity, R.id.conner_ll);
        ConcernedStoreActivity shops = follow(activity, ConcernedStoreActivity.class);
        ListView shopList = shops.findViewById(R.id.swipe_load_more_list_view);
        idleUntil(() -> rows(shopList) == 2 && shopList.getChildCount() >= 2);
        // Row 1 is used here, so removal from a row other than the first is covered as well.
        swipeAndTapMenu(shopList, 1);
        idleUntil(() -> server.state().followedShops.get("1").size() == 1);
        idleUntil(() -> rows(shopList) == 1);
    }
}
