/*
 * Drives the prize-show features through the real screens against a local API server whose state
 * the tests seed and then inspect. Helpers seed a received prize or extra accounts, open screens
 * by following the intent each click starts, and read list rows by building fresh adapter views.
 * Each test waits with idleUntil for the server state or the view to settle before asserting,
 * because requests answer on another thread. The last test covers list reloading after an error
 * reply by swapping the server route.
 */
package com.cynodor.shows;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.cynodor.AppTestCase;
import com.cynodor.R;
import com.cynodor.cube.PtrFrameLayout;
import com.cynodor.dialog.ImagePreviewDialog;
import com.cynodor.view.activity.BaskActivity;
import com.cynodor.view.activity.DetailsFragmentActivity;
import com.cynodor.view.activity.Edit_BaskActivity;
import com.cynodor.view.activity.HomeFragmentActivity;
import com.cynodor.view.activity.MineBaskActivity;
import com.cynodor.view.activity.PersonActivity;
import com.cynodor.view.activity.WinOrderDetailActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import apiserver.Reply;
import apiserver.ShowRoutes;
import apiserver.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shows of won prizes, from the home screen after logging in there as 小明. The win
 * (the server's drawing, then the shop's delivery) and other users' likes are put into the
 * server's state directly: the app can't make them.
 */
public class ShowJobsTest extends AppTestCase {

    /** A prize of draw 6 won by 小明 and received (status "3"), as the drawing and the delivery leave it. */
    private State.Order received() {
        // Assumes won marks the order with the logged-in user as winner; only the status is
        // changed here, to the value the prize detail shows as "待评价".
        State.Order order = won("6");
        order.status = "3";
        return order;
    }

    /** Another account, as registering leaves it. */
    private String user(String name) {
        // A fresh id from the server state keeps the account distinct from every seeded user, so
        // likers can be told apart by nick name.
        State.User user = new State.User();
        user.id = server.state().newId();
        user.nick_name = name;
        user.head = "head0";
        server.state().users.put(user.id, user);
        return user.id;
    }

    /** My prizes from the Mine tab, then the first prize's detail. */
    private WinOrderDetailActivity prize(HomeFragmentActivity home) throws Exception {
        WinOrderDetailActivity detail = openFirstPrize(home);
        // The detail loads its order asynchronously, so the status text is the sign that the
        // screen is ready to be tapped.
        idleUntil(() -> "待评价".equals(text(detail, R.id.win_order_status)));
        return detail;
    }

    private static View row(ListView list, int row) {
        // List adapters count header views as positions, so the data row is shifted by
        // getHeaderViewsCount. A null convertView builds a new view each call, so every call
        // reflects the adapter's current data, which the like tests rely on when they call row
        // again after the server answers.
        return list.getAdapter().getView(row + list.getHeaderViewsCount(), null, list);
    }

    private static ListView list(Activity activity) {
        return activity.findViewById(R.id.load_more_list_view);
    }

    /** A picture in the phone's storage, as the gallery offers it. */
    private Uri picture(String name) throws Exception {
        // The file goes in the app's external files directory so that a file Uri points at a real,
        // readable image.
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
        // A 40×30 blank PNG is enough for the picker and the upload; its content is never checked.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", file);
        return Uri.fromFile(file);
    }

    /** Everyone's shows, from the home tab. */
    private BaskActivity allShows(HomeFragmentActivity home) throws Exception {
        homeTab(home, 0);
        // The home tab fills its layout after loading, so the entry view may be missing until
        // then.
        idleUntil(() -> home.findViewById(R.id.home_single_layout) != null);
        home.findViewById(R.id.home_single_layout).performClick();
        return follow(home, BaskActivity.class);
    }

    /** The show screen of a received prize, opened from its detail. */
    private Edit_BaskActivity editor(WinOrderDetailActivity detail) {
        click(detail, R.id.bask);
        return follow(detail, Edit_BaskActivity.class);
    }

    @Test
    public void writeAShowWithTwoPhotosThenFindIt() throws Exception {
        State.Order order = received();
        HomeFragmentActivity home = mineLoggedIn(PHONE);
        WinOrderDetailActivity detail = prize(home);
        Edit_BaskActivity editor = editor(detail);
        type(editor, R.id.input_et, "收到了，很喜欢");

        // the add tile opens the chooser, whose album button asks the gallery for up to nine
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The storage permission is granted before the add tile is tapped, so the chooser goes
        // straight to the gallery instead of asking for it.
        GridView grid = editor.findViewById(R.id.gridview);
        tapRow(grid, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.photo).performClick();
        Intent gallery = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        // Two items in one ClipData stand for a multi-select from the gallery. The empty label is
        // only a ClipData requirement.
        ClipData picked = ClipData.newRawUri("", picture("a.png"));
        picked.addItem(new ClipData.Item(picture("b.png")));
        Intent result = new Intent();
        result.setClipData(picked);
        shadowOf(editor).receiveResult(gallery, Activity.RESULT_OK, result);
        // The grid reaching three items shows both pictures were taken in, and two uploads show
        // each was sent to the server before posting.
        idleUntil(() -> grid.getAdapter().getCount() == 3);
        assertEquals(2, server.state().uploads.size());

        click(editor, R.id.submit);
        idleUntil(() -> server.state().shows.size() == 1);
        State.Show show = server.state().shows.get(0);
        assertEquals("收到了，很喜欢", show.comment);
        assertEquals(2, show.images.size());
        // The stored image address must resolve to an uploaded path, tying the show to the uploads
        // rather than to the local files.
        assertTrue(server.state().uploads.containsKey(Uri.parse(show.images.get(1)).getPath()));
        // The bean total is read from the server state after posting, so it checks the reward the
        // server applied.
        assertEquals(210, me().beans);
        // the reward rises and the screen closes; the prize reads "shown"
        idleUntil(editor::isFinishing);
        // Robolectric does not return a finished activity's result to its caller, so the editor's
        // result code and intent are handed to the detail by hand. Without this the status would
        // never change to "已评价".
        shadowOf(detail).receiveResult(editor.getIntent(), shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        idleUntil(() -> "已评价".equals(text(detail, R.id.win_order_status)));

        // the draw's shows, from the prize's draw
        tap(detail, R.id.goods_ll);
        DetailsFragmentActivity draw = follow(detail, DetailsFragmentActivity.class);
        // Both conditions are waited for because the show entry may exist before the content
        // layout has loaded and become visible.
        idleUntil(() -> draw.findViewById(R.id.bask_relativelayout) != null
                && draw.findViewById(R.id.content_layout).getVisibility() == View.VISIBLE);
        click(draw, R.id.bask_relativelayout);
        BaskActivity shows = follow(draw, BaskActivity.class);
        idleUntil(() -> rows(list(shows)) == 1);
        assertTrue(rowText(list(shows), 0).contains("收到了，很喜欢"));
        // The grid layout holds one child per photo, so two children match the two uploaded
        // images.
        ViewGroup photos = row(list(shows), 0).findViewById(R.id.iv_ngrid_layout);
        assertEquals(2, photos.getChildCount());
        // a photo opens the preview of both, at that photo
        photos.getChildAt(1).performClick();
        ImagePreviewDialog preview = (ImagePreviewDialog) ShadowDialog.getLatestDialog();
        ViewPager pages = preview.findViewById(R.id.vp);
        assertEquals(2, pages.getAdapter().getCount());
        // The preview opens on the tapped photo: index 1 for the second child.
        assertEquals(1, pages.getCurrentItem());

        // my shows, from the Mine tab
        click(home, R.id.landed_the_sun_layout);
        MineBaskActivity mine = follow(home, MineBaskActivity.class);
        idleUntil(() -> rows(list(mine)) == 1);
        assertTrue(rowText(list(mine), 0).contains("收到了，很喜欢"));
    }

    /** Four others liked 小红's show: 小明's like makes five, which the row counts, and the count opens the likers. */
    @Test
    public void likeAShowThenSeeTheCountAndTheLikers() throws Exception {
        // The extra accounts give the likers list real names to show next to the logged-in user.
        State.Show show = othersShow("3", user("小刚"), user("小丽"), "2");
        BaskActivity shows = allShows(mineLoggedIn(PHONE));
        ListView list = list(shows);
        idleUntil(() -> rows(list) == 1);
        row(list, 0).findViewById(R.id.like_ll).performClick();
        // The server record is checked before the toast, so both the request and the handling of
        // its reply are covered.
        idleUntil(() -> show.lauds.containsKey("1"));
        idleUntil(() -> "点赞成功".equals(ShadowToast.getTextOfLatestToast()));

        GridView likers = row(list, 0).findViewById(R.id.gridview_bask);
        // Six cells are the five likers plus a count cell at index 5, whose text must read "5".
        assertEquals(6, likers.getAdapter().getCount());
        View count = likers.getAdapter().getView(5, null, likers);
        assertEquals("5", ((TextView) count.findViewById(R.id.zan_count)).getText().toString());
        // Clicking the count cell opens the list of all five likers, with the newest like, the
        // logged-in user's, in the first row.
        likers.performItemClick(count, 5, 5);
        PersonActivity people = follow(shows, PersonActivity.class);
        idleUntil(() -> rows(list(people)) == 5);
        assertTrue(rowText(list(people), 0).contains("小明"));
    }

    @Test
    public void unlikeAShow() throws Exception {
        // The show starts with a single like that one tap removes, which only works if that like
        // belongs to the logged-in account.
        State.Show show = othersShow("1");
        BaskActivity shows = allShows(mineLoggedIn(PHONE));
        ListView list = list(shows);
        idleUntil(() -> rows(list) == 1);
        assertEquals(1, ((GridView) row(list, 0).findViewById(R.id.gridview_bask)).getAdapter().getCount());
        row(list, 0).findViewById(R.id.like_ll).performClick();
        idleUntil(() -> show.lauds.isEmpty());
        // The likers grid must empty without reloading the screen, so the row's view is rebuilt
        // each poll.
        idleUntil(() -> ((GridView) row(list, 0).findViewById(R.id.gridview_bask)).getAdapter().getCount() == 0);
    }

    @Test
    public void postingWithoutTextIsRefused() throws Exception {
        // Called only to seed the server state. The returned order is not needed.
        received();
        Edit_BaskActivity editor = editor(prize(mineLoggedIn(PHONE)));
        click(editor, R.id.submit);
        assertEquals(editor.getString(R.string.please_descripe_base), ShadowToast.getTextOfLatestToast());
        // Waits a moment so a request sent despite the refusal would have reached the server
        // before its shows are checked.
        idleFor(300);
        assertTrue(server.state().shows.isEmpty());
        assertFalse(editor.isFinishing());
    }

    // ---- the rules those jobs rest on ----

    /** A failed answer no longer blocks the list: the next pull loads it. */
    @Test
    public void showsLoadAgainAfterAFailedAnswer() throws Exception {
        othersShow();
        // Every list request gets an error reply, so the first load ends with no rows.
        server.route("/v1/show/list/", r -> Reply.error("10001", "签名错误"));
        // The show list is built directly from an intent with no login, which is enough for a
        // public list.
        BaskActivity shows = Robolectric.buildActivity(BaskActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BaskActivity.class)).setup().get();
        PtrFrameLayout frame = shows.findViewById(R.id.rotate_header_web_view_frame);
        idleFor(1500);
        assertEquals(0, rows(list(shows)));
        // Registering the normal show routes replaces the error route, so the next pull gets real
        // data.
        ShowRoutes.register(server);
        // A pull right after a failed answer must start a new request. If the failure left loading
        // stuck, the row would never appear.
        frame.autoRefresh(true);
        idleUntil(() -> rows(list(shows)) == 1);
    }
}
