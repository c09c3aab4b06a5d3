/*
 * Drives the app's browse screens under Robolectric against a fake server whose State the tests
 * read to work out expected counts, ids and names. Each test starts from a loaded home screen and
 * moves between activities through the intents they start, using helpers inherited from
 * AppTestCase such as follow, tap, type and idleUntil. The private helpers build shared paths,
 * like searching from home and opening the first shop found, that several tests reuse. Tab
 * fragments, dropdown panels and dialogs are reached through view ids. The share test sets a
 * system property that the @After method clears.
 */
package com.cynodor.browse;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cynodor.AppTestCase;
import com.cynodor.R;
import com.cynodor.bean.ProtocolClassifyFilter;
import com.cynodor.dialog.ShareCallbackDialog;
import com.cynodor.view.activity.CityPickerActivity;
import com.cynodor.view.activity.ClassificationActivity;
import com.cynodor.view.activity.ClassificationDetailActivity;
import com.cynodor.view.activity.DetailsFragmentActivity;
import com.cynodor.view.activity.HomeFragmentActivity;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import apiserver.State;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** City, categories, search, win notices and shop pages. */
public class BrowseJobsTest extends AppTestCase {
    @After
    public void clearShareUser() {
        // Runs after every test, including failed ones, so the share user id set by the share test
        // never reaches a later test.
        System.clearProperty("share.user.id");
    }

    /** Home as the splash opens it, once its list has loaded. */
    private HomeFragmentActivity loadedHome() throws Exception {
        HomeFragmentActivity home = home().get();
        ListView list = (ListView) home.findViewById(R.id.load_more_grid_view);
        // Waits until the load-more list shows at least one name, so callers get rows and not a
        // list still waiting on the server.
        idleUntil(() -> !names(list).isEmpty());
        return home;
    }

    /** The tab of a DropDownMenu (0 sort, 1 auth, 2 brand, 3 list/grid switch), once its last animation has ended. */
    private void tapMenuTab(Activity activity, int index) throws InterruptedException {
        LinearLayout tabs = (LinearLayout) activity.findViewById(R.id.dropdownmenu_tabs);
        // Advances the main looper clock by 1100 ms before tapping, so the tab is tapped only
        // after that much animation time has passed.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1100));
        tap(tabs.getChildAt(index));
    }

    @Test
    public void readTheWinNotices() throws Exception {
        HomeFragmentActivity home = loadedHome();
        tap(home.findViewById(R.id.zhongjiang));
        WinAnnouncementActivity notices = follow(home, WinAnnouncementActivity.class);
        ListView list = (ListView) notices.findViewById(R.id.load_more_list_view);
        // Counts rows minus the load-more footer; more than zero means the first page has arrived.
        idleUntil(() -> list.getCount() - list.getFooterViewsCount() > 0);
        // the drawn draws with winners, latest first, as the server keeps them
        List<State.Draw> drawn = new ArrayList<>();
        // Rebuilds the expected list from server state, keeping only draws that are drawn and have
        // at least one winner.
        for (State.Draw d : server.state().draws) {
            if (d.drawn() && !d.winners.isEmpty()) {
                drawn.add(d);
            }
        }
        // Sorts by negated openWinMillis, which puts larger times first: times 300 and 500 become
        // keys -300 and -500, so 500 comes first.
        drawn.sort(Comparator.comparingLong((State.Draw d) -> -d.openWinMillis));
        assertEquals(drawn.size(), list.getCount() - list.getFooterViewsCount());

        // Tapping row 0 must open the detail of the latest draw, which is checked through the
        // activity_id extra.
        tapRow(list, 0);
        Intent detail = shadowOf(notices).getNextStartedActivity();
        assertEquals(DetailsFragmentActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(drawn.get(0).id, detail.getStringExtra("activity_id"));
    }

    /** The list of one of the shop page's tab fragments. */
    private ListView tabList(StoreActivity store, int tab) {
        ViewPager pager = (ViewPager) store.findViewById(R.id.viewpager);
        // Asks the pager's adapter for the fragment at the tab index and searches its view; that
        // fragment's view must already exist or getView returns null.
        Fragment page = ((FragmentPagerAdapter) pager.getAdapter()).getItem(tab);
        return (ListView) page.getView().findViewById(R.id.load_more_list_view);
    }

    /**
     * Counts the server's draws for one shop; a null status counts all of them, otherwise only
     * those whose status right now equals it, so drawsOfShop("2", "2") counts shop 2's draws with
     * status "2".
     */
    private int drawsOfShop(String shopId, String status) {
        int count = 0;
        // Reads the clock once so every draw is judged at the same instant.
        long now = System.currentTimeMillis();
        for (State.Draw d : server.state().draws) {
            if (d.shop_id.equals(shopId) && (status == null || status.equals(d.status(now)))) {
                count++;
            }
        }
        return count;
    }

    /** Searches a word from home and taps the first shop found; the shop page as it opens. */
    private ActivityController<StoreActivity> shopFromSearch(String word) throws Exception {
        SearchResultActivity result = searchFromHome(word);
        ExpandableListView groups = (ExpandableListView) result.findViewById(R.id.sort_exListView);
        // Group 0 holds the matching draws and group 1 the shops, so two groups means both parts
        // of the result have loaded.
        idleUntil(() -> groups.getExpandableListAdapter().getGroupCount() == 2);
        // the user scrolls down to the first shop; each group opens as it is drawn
        long firstShop = ExpandableListView.getPackedPositionForChild(1, 0);
        // Scrolls half a list height per step and idles the looper so the scroll and group
        // expansion take effect, stopping once group 1 is open and the shop row is within the
        // visible range, or after 20 steps.
        for (int i = 0; i < 20 && !(groups.isGroupExpanded(1)
                && groups.getFlatListPosition(firstShop) <= groups.getLastVisiblePosition()); i++) {
            groups.scrollListBy(groups.getHeight() / 2);
            shadowOf(getMainLooper()).idle();
        }
        int shop = groups.getFlatListPosition(firstShop);
        // Clicks the row with a freshly built child view and its flat position, as a real tap on
        // that row would.
        groups.performItemClick(groups.getExpandableListAdapter().getChildView(1, 0, false, null, groups), shop, 0);
        Intent opened = shadowOf(result).getNextStartedActivity();
        assertEquals(StoreActivity.class.getName(), opened.getComponent().getClassName());
        // Builds the shop page from the captured intent and runs it through setup; the controller
        // lets the caller pause and resume it later.
        return Robolectric.buildActivity(StoreActivity.class, opened).setup();
    }

    @Test
    public void openAShopSwitchItsTabsFollowAndUnfollowIt() throws Exception {
        State.User user = me();
        // Shop 2 is marked followed on the server beforehand, so the unfollow label after login
        // shows that the page reads this user's own state, while before login it shows the plain
        // follow label.
        server.state().followedShops.computeIfAbsent(user.id, k -> new HashSet<>()).add("2");
        ActivityController<StoreActivity> controller = shopFromSearch("火锅");
        StoreActivity store = controller.get();
        idleUntil(() -> text(store, R.id.store_name).equals("福田火锅店"));
        assertEquals("关注", text(store, R.id.coner_text));
        FlowTagLayout tags = (FlowTagLayout) store.findViewById(R.id.single_click_flow_layout);
        assertEquals(1, tags.getChildCount());

        // the first tab lists all the shop's draws, the last its ended ones
        idleUntil(() -> tabList(store, 0).getAdapter().getCount() - tabList(store, 0).getFooterViewsCount() == drawsOfShop("2", null));
        LinearLayout tabRow = (LinearLayout) store.findViewById(R.id.hsv_content);
        // Clicking the fourth child of the tab row switches the pager to tab 3.
        tabRow.getChildAt(3).performClick();
        // Tab 3's list may not have its adapter yet, so the wait checks for null before comparing
        // its count with shop 2's draws of status "2".
        idleUntil(() -> tabList(store, 3).getAdapter() != null
                && tabList(store, 3).getAdapter().getCount() - tabList(store, 3).getFooterViewsCount() == drawsOfShop("2", "2"));
        assertTrue(tabRow.getChildAt(3).findViewById(R.id.name).isSelected());

        // following asks for login first; back on the page it shows the user's own follow state
        tap(store.findViewById(R.id.conner_layout));
        // Pausing the store while the login screen runs and resuming it afterwards mirrors one
        // activity covering another; the label is then expected to refresh after the resume.
        controller.pause();
        logIn(follow(store, LoginActivity.class), PHONE, PASSWORD);
        controller.resume();
        idleUntil(() -> text(store, R.id.coner_text).equals("取消关注"));
        // Following does not change the number of tags.
        assertEquals(1, tags.getChildCount());

        // Each tap toggles the follow state, checked both on the label and in the server state, so
        // a label that changes without the server call fails the test.
        tap(store.findViewById(R.id.conner_layout));
        idleUntil(() -> text(store, R.id.coner_text).equals("关注"));
        assertFalse(server.state().followsShop(user.id, "2"));
        tap(store.findViewById(R.id.conner_layout));
        idleUntil(() -> text(store, R.id.coner_text).equals("取消关注"));
        assertTrue(server.state().followsShop(user.id, "2"));
    }

    @Test
    public void aShopsAddressOpensTheInstalledMapApp() throws Exception {
        StoreActivity store = shopFromSearch("咖啡").get();
        idleUntil(() -> text(store, R.id.store_name).equals("南山咖啡馆"));
        // Registers a package under the map app's name with the shadow package manager, so the
        // app's installed check finds it.
        PackageInfo map = new PackageInfo();
        map.packageName = "com.autonavi.minimap";
        shadowOf(store.getPackageManager()).installPackage(map);

        tap(store.findViewById(R.id.address_layout));
        // The started intent must target the map package and carry shop 1's latitude in the lat
        // query parameter of its data URI.
        Intent navigation = shadowOf(store).getNextStartedActivity();
        assertEquals("com.autonavi.minimap", navigation.getPackage());
        assertEquals(server.state().shop("1").lat, navigation.getData().getQueryParameter("lat"));
    }

    private Dialog reward() {
        // Scans every dialog shown so far and returns the first ShareCallbackDialog, or null if
        // none has appeared; it serves as a wait condition.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ShareCallbackDialog) {
                return dialog;
            }
        }
        return null;
    }

    @Test
    public void sharingAShopShowsTheRewardItEarned() throws Exception {
        State.User user = me();
        // Gives the app a server token for this user, so the share is credited to them without
        // going through login.
        app().setToken(server.state().newToken(user));
        // The share path reads the share user id from this system property; clearShareUser removes
        // it after the test.
        System.setProperty("share.user.id", "wx-openid-1");
        // The bean count is taken before sharing so the reward can be compared afterwards.
        int beans = user.beans;
        StoreActivity store = shopFromSearch("咖啡").get();
        idleUntil(() -> text(store, R.id.store_name).equals("南山咖啡馆"));

        tap(store.findViewById(R.id.share));
        // The latest dialog is the share dialog opened by the tap above.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.wechat));
        idleUntil(() -> reward() != null);
        // the growth it earned rises first, then the beans, which stay last
        idleFor(1600);
        assertEquals("+5", ((TextView) reward().findViewById(R.id.textView)).getText().toString());
        // The server updates the same State user object, so with 20 beans before, 25 is expected
        // after.
        assertEquals(beans + 5, user.beans);
    }

    /** Searches a word from home's search box: types it and presses the keyboard's search key. */
    private SearchResultActivity searchFromHome(String word) throws Exception {
        HomeFragmentActivity home = loadedHome();
        tap(home.findViewById(R.id.search_edit));
        SearchActivity search = follow(home, SearchActivity.class);
        type(search, R.id.search_edit, word);
        ((TextView) search.findViewById(R.id.search_edit)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Idling lets the search activity start the result screen before follow reads the started
        // intent.
        shadowOf(getMainLooper()).idle();
        return follow(search, SearchResultActivity.class);
    }

    @Test
    public void searchAWordSeeItsDrawsAndShopsThenTheShopList() throws Exception {
        SearchResultActivity result = searchFromHome("咖啡");
        ExpandableListView groups = (ExpandableListView) result.findViewById(R.id.sort_exListView);
        idleUntil(() -> groups.getExpandableListAdapter().getGroupCount() == 2);
        // draws 3 and 9 and shop 1 hold the word
        assertEquals(2, groups.getExpandableListAdapter().getChildrenCount(0));
        assertEquals(1, groups.getExpandableListAdapter().getChildrenCount(1));

        // Flat position of group 1's header; clicking the shop group's header opens the full shop
        // list.
        int shopsGroup = groups.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(1));
        groups.performItemClick(groups.getExpandableListAdapter().getGroupView(1, false, null, groups), shopsGroup, 1);
        Store_PersonActivity shops = follow(result, Store_PersonActivity.class);
        ListView shopList = (ListView) shops.findViewById(R.id.load_more_list_view);
        idleUntil(() -> shopList.getCount() - shopList.getFooterViewsCount() > 0);
        // An extra 300 ms after the first row appears gives any further load time to land before
        // the exact count of one is checked.
        idleFor(300);
        assertEquals(1, shopList.getCount() - shopList.getFooterViewsCount());
        // Builds row 0's view from the adapter directly, so its name can be read whether or not
        // the row is laid out.
        View row = shopList.getAdapter().getView(0, null, shopList);
        assertEquals("南山咖啡馆", ((TextView) row.findViewById(R.id.nickName)).getText().toString());
    }

    /** Items of a paged list or grid, without its footer. */
    private List<ProtocolClassifyFilter.Data.Classify> shown(AbsListView list) {
        List<ProtocolClassifyFilter.Data.Classify> items = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Keeps only Classify items, which drops the footer and any other entry; the result
            // follows list order.
            if (list.getItemAtPosition(i) instanceof ProtocolClassifyFilter.Data.Classify) {
                items.add((ProtocolClassifyFilter.Data.Classify) list.getItemAtPosition(i));
            }
        }
        return items;
    }

    @Test
    public void openACategoryFilterAndSortItSwitchToGridAndPageOn() throws Exception {
        for (int i = 0; i < 5; i++) {
            // Adds five copies of draw 2 with new ids, names and prices 100 to 104, giving the
            // category more items to page through and the brand filter five more matches.
            server.state().copyDraw("2", "band" + i, "小米手环 " + i).price = 100 + i;
        }
        HomeFragmentActivity home = loadedHome();
        tap(home.findViewById(R.id.home_kind_layout));
        ClassificationActivity categories = follow(home, ClassificationActivity.class);
        GridView grid = (GridView) categories.findViewById(R.id.gridView);
        // Waits until the grid has one cell per server category.
        idleUntil(() -> grid.getCount() == server.state().classifies.size());
        tapRow(grid, 0);
        ClassificationDetailActivity detail = follow(categories, ClassificationDetailActivity.class);
        assertEquals("数码", text(detail, R.id.title_center));
        ListView list = (ListView) detail.findViewById(R.id.app_list);
        // A full first page holds State.PAGE_SIZE items.
        idleUntil(() -> shown(list).size() == State.PAGE_SIZE);

        // sort by price, high to low
        tapMenuTab(detail, 0);
        // The popup holds one panel per menu tab, in tab order; row 4 of the sort panel is the
        // price order named above.
        ViewGroup panels = (ViewGroup) detail.findViewById(R.id.dropdownmenu_popup);
        tapRow((ListView) panels.getChildAt(0), 4);
        // The top item priced 4999 shows the new order has arrived.
        idleUntil(() -> shown(list).size() == State.PAGE_SIZE && shown(list).get(0).getPrice().equals("4999"));
        // page on at the end of the list: the next page keeps the order
        for (int i = 0; i < 20 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
            list.scrollListBy(list.getHeight() / 2);
        }
        // Thirteen items in all once the next page is appended.
        idleUntil(() -> shown(list).size() == 13);
        // Each neighbouring pair, across both pages, must not rise in price; prices arrive as
        // strings and are parsed as ints.
        for (int i = 1; i < 13; i++) {
            assertTrue(Integer.parseInt(shown(list).get(i - 1).getPrice()) >= Integer.parseInt(shown(list).get(i).getPrice()));
        }

        // only the Xiaomi brand: draws 2, 8, 15 and the five copies
        tapMenuTab(detail, 2);
        View brands = panels.getChildAt(2);
        GridView brandGrid = (GridView) brands.findViewById(R.id.gridview);
        int xiaomi = -1;
        // Finds the brand cell by its Auth name; if several match the last one wins.
        for (int i = 0; i < brandGrid.getCount(); i++) {
            if ("小米".equals(((ProtocolClassifyFilter.Data.Auth) brandGrid.getItemAtPosition(i)).getName())) {
                xiaomi = i;
            }
        }
        // Ticking the checkbox only marks the brand; the confirm button applies the filter.
        tap(brandGrid.getChildAt(xiaomi).findViewById(R.id.checkBox1));
        tap(brands.findViewById(R.id.confirm_filter));
        idleUntil(() -> shown(list).size() == 8);
        // Each shown item's draw on the server must have brand id 2.
        for (ProtocolClassifyFilter.Data.Classify item : shown(list)) {
            assertEquals("2", server.state().draw(item.getId()).brand_id);
        }

        // the grid shows the same draws
        tapMenuTab(detail, 3);
        GridView gridView = (GridView) detail.findViewById(R.id.app_grid);
        assertEquals(View.VISIBLE, gridView.getVisibility());
        assertEquals(View.GONE, list.getVisibility());
        // The grid is read through the same shown helper and must hold the same eight items.
        assertEquals(8, shown(gridView).size());
    }

    @Test
    public void pickAnotherCityAndHomeReloadsForIt() throws Exception {
        HomeFragmentActivity home = loadedHome();
        tap(home.findViewById(R.id.city_linearlayout));
        CityPickerActivity picker = follow(home, CityPickerActivity.class);
        // on first use the picker's city table comes from the server
        ListView cities = (ListView) picker.findViewById(R.id.listview_all_city);
        // More than three rows means the city table has arrived from the server.
        idleUntil(() -> cities.getAdapter().getCount() > 3);
        type(picker, R.id.search_edit, "广州");
        ListView found = (ListView) picker.findViewById(R.id.listview_search_result);
        assertEquals(1, found.getAdapter().getCount());
        tapRow(found, 0);
        // Picking a city finishes the picker with a result.
        assertTrue(picker.isFinishing());

        // The picker's result reaches home only when handed to it here with the picker's intent,
        // result code and data.
        shadowOf(home).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("广州", text(home, R.id.cityname));
        State state = server.state();
        long now = System.currentTimeMillis();
        List<String> guangzhou = new ArrayList<>();
        Set<String> running = new HashSet<>();
        for (State.Draw d : state.draws) {
            // Expected draws are those whose shop lies in the picked city code at level "2";
            // running ones have status "1" now.
            if (state.shopIn(state.shop(d.shop_id), "4401", "2")) {
                guangzhou.add(d.name);
                if ("1".equals(d.status(now))) {
                    running.add(d.id);
                }
            }
        }
        // Both lists are sorted by name, so the order on screen does not matter while duplicate
        // names still count.
        Collections.sort(guangzhou);
        ListView list = (ListView) home.findViewById(R.id.load_more_grid_view);
        idleUntil(() -> {
            List<String> shown = names(list);
            Collections.sort(shown);
            return shown.equals(guangzhou);
        });
        // Lets remaining loads settle before the slots are clicked.
        idleUntilQuiet();

        // all four recommendation slots open a running draw: 广州's first, then others of 广东
        List<String> slots = new ArrayList<>();
        for (int slot : new int[] {R.id.imageView1, R.id.imageView2, R.id.imageView3, R.id.imageView4}) {
            click(home, slot);
            Intent draw = shadowOf(home).getNextStartedActivity();
            assertEquals(DetailsFragmentActivity.class.getName(), draw.getComponent().getClassName());
            slots.add(draw.getStringExtra("activity_id"));
        }
        // The four slots must open four different draws.
        assertEquals(4, new HashSet<>(slots).size());
        // The first slots, as many as the city has running draws, must be exactly those draws in
        // any order; subList needs that count to be at most four.
        assertEquals(running, new HashSet<>(slots.subList(0, running.size())));
        for (String id : slots) {
            assertEquals("1", state.draw(id).status(now));
            // Every slot's draw must be running and its shop inside region "44" at level "1".
            assertTrue(state.shopIn(state.shop(state.draw(id).shop_id), "44", "1"));
        }
    }

    @Test
    public void anEmptySearchWordSearchesTheBoxHint() throws Exception {
        SearchResultActivity result = searchFromHome("");
        // home hands its hint, the server's preset, to the search box
        assertEquals(server.state().searchPreset, result.getIntent().getStringExtra("content"));
        // Waits for the background layout to show, then expects the result list to have no groups.
        idleUntil(() -> result.findViewById(R.id.background_layout).getVisibility() == View.VISIBLE);
        ExpandableListView groups = (ExpandableListView) result.findViewById(R.id.sort_exListView);
        assertEquals(0, groups.getExpandableListAdapter().getGroupCount());
    }
}
