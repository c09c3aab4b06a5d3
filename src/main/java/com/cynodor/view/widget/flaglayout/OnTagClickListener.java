/*
 * Callback that FlowTagLayout calls from each tag's click listener, passing itself and the clicked
 * child view.
 */
package com.cynodor.view.widget.flaglayout;

import android.view.View;

/**
 * A tap on a tag of a FlowTagLayout; position is the tag's position in the adapter.
 */
public interface OnTagClickListener {
    void onTagClick(FlowTagLayout parent, View view, int position);
}
