/*
 * Walks a LoadMoreListView through paging. Reaching the last row in the idle state asks the
 * listener for the next page once. A repeat at the same end asks nothing until new rows arrive and
 * setNoMoreData(false) is called. setNoMoreData(true) stops further requests and changes the
 * footer text. The rows list and the pagesAsked counter are fields shared by the helpers and the
 * listener.
 */
package com.cynodor.view.widget;

import android.app.Activity;
import android.app.Application;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cynodor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LoadMoreListViewTest {
    /**
     * This is the adapter's backing list. addPage appends to it, and its size sets the row that
     * scrollToEnd selects.
     */
    private final List<String> rows = new ArrayList<>();
    private int pagesAsked;

    @Test
    public void asksForTheNextPageOnceAtTheEndAndStopsAtNoMore() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final LoadMoreListView list = new LoadMoreListView(activity);
        activity.setContentView(list);
        addPage(20);
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, rows);
        // as the list screens do: the screen is the listener and asks its server for the page
        list.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                pagesAsked++;
            }
        });
        list.setAdapter(adapter);
        // Idling the looper lets the first layout run; showing twenty rows without scrolling must
        // not ask for a page.
        shadowOf(getMainLooper()).idle();
        assertEquals(0, pagesAsked);

        scrollToEnd(list);
        assertEquals(1, pagesAsked);
        TextView footerText = (TextView) list.findViewById(R.id.load_more_footer_text);
        assertEquals("加载中...", footerText.getText().toString());
        // still at the end, the page not yet in: no second request
        scrollToEnd(list);
        assertEquals(1, pagesAsked);

        // the page arrives with more behind it, so the new end asks again
        addPage(20);
        adapter.notifyDataSetChanged();
        // Reporting that more data remains, after the new rows are in, is what lets the list ask
        // again at the new end.
        list.setNoMoreData(false);
        scrollToEnd(list);
        assertEquals(2, pagesAsked);

        // the last page: the footer says so and the end asks no more
        addPage(5);
        adapter.notifyDataSetChanged();
        list.setNoMoreData(true);
        scrollToEnd(list);
        assertEquals(2, pagesAsked);
        assertEquals("没有更多了", footerText.getText().toString());
    }

    private void addPage(int count) {
        int start = rows.size();
        for (int i = 0; i < count; i++) {
            rows.add("row " + (start + i));
        }
    }

    /**
     * Selecting the last row and then reporting SCROLL_STATE_IDLE by hand mimics the end of a user
     * scroll. The looper is idled in between so the selection is laid out before the list hears
     * that scrolling stopped.
     */
    private void scrollToEnd(LoadMoreListView list) {
        list.setSelection(rows.size() - 1);
        shadowOf(getMainLooper()).idle();
        list.onScrollStateChanged(list, android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }
}
