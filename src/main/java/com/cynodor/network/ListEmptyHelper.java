/*
 * Keeps a list screen's placeholder and its load-more footer in step with the data after each
 * request. Every method shows the placeholder layout with an image when the list is empty and
 * hides it otherwise. The update methods then turn the server's hasNextPage string into the
 * widget's no-more-data or finished flag. The failure path always uses a fixed image, while the
 * success paths take the image from the caller.
 */
package com.cynodor.network;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cynodor.R;
import com.cynodor.view.widget.LoadMoreGridView;
import com.cynodor.view.widget.LoadMoreListView;
import com.cynodor.view.widget.SwipeMenuLoadMoreListView;

import java.util.List;

/**
 * Shows a list screen's placeholder (image in a layout above the list) and its load-more state.
 */
public class ListEmptyHelper {

    /** After a failed request: an empty list shows the no-network image. */
    public static void showNoNetworkImage(Context context, List<?> list, ImageView image, LinearLayout layout) {
        // Only an empty list shows the image; this method never touches the list, so rows already
        // on screen stay visible and the placeholder is hidden.
        if (list.isEmpty()) {
            image.setImageDrawable(context.getResources().getDrawable(R.mipmap.un_network));
            layout.setVisibility(View.VISIBLE);
        } else {
            layout.setVisibility(View.GONE);
        }
    }

    /**
     * After a page arrived: an empty list shows emptyImage, and load-more stays available only
     * while hasNextPage is "true".
     */
    public static void updateListState(List<?> list, ImageView image, LinearLayout layout,
                                       LoadMoreListView listView, String hasNextPage, Drawable emptyImage) {
        showEmpty(list, image, layout, emptyImage);
        // Only the exact string "true" keeps load-more on; null, "false", "TRUE" or any other
        // value marks the list as having no more data.
        listView.setNoMoreData(!"true".equals(hasNextPage));
    }

    /** updateListState for the grid form of a list screen. */
    public static void updateGridState(List<?> list, ImageView image, LinearLayout layout,
                                       LoadMoreGridView gridView, String hasNextPage, Drawable emptyImage) {
        showEmpty(list, image, layout, emptyImage);
        gridView.setNoMoreData(!"true".equals(hasNextPage));
    }

    /** updateListState for a swipe-menu list: its finished state blocks further load-more. */
    public static void updateSwipeListState(List<?> list, ImageView image, LinearLayout layout,
                                            SwipeMenuLoadMoreListView listView, String hasNextPage, Drawable emptyImage) {
        showEmpty(list, image, layout, emptyImage);
        listView.setLoadingFinished(!"true".equals(hasNextPage));
    }

    /**
     * Shared by the three update methods; emptiness comes from list.isEmpty(), so a null list
     * throws a NullPointerException here.
     */
    private static void showEmpty(List<?> list, ImageView image, LinearLayout layout, Drawable emptyImage) {
        if (list.isEmpty()) {
            image.setImageDrawable(emptyImage);
            layout.setVisibility(View.VISIBLE);
        } else {
            layout.setVisibility(View.GONE);
        }
    }
}
