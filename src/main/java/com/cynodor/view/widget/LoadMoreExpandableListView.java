/*
 * Expandable list with the shared load-more footer at its end, but with no paging logic of its
 * own: the footer only displays what two flags say. Every setter calls updateFooter, so the footer
 * always reflects the latest pair of flags.
 */
package com.cynodor.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cynodor.R;

/**
 * An expandable list with the load-more footer. Without auto load its results come in one page,
 * so the footer reads "no more" once shown.
 */
public class LoadMoreExpandableListView extends ExpandableListView {
    private final View footerContent;
    private final TextView footerText;
    private final ProgressBar footerProgress;
    private boolean autoLoad = true;
    private boolean loadMoreEnabled;

    public LoadMoreExpandableListView(Context context) {
        this(context, null);
    }

    public LoadMoreExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Passing this as parent supplies the layout params; false keeps the footer detached until
        // addFooterView adds it as a row that cannot be selected.
        View footer = LayoutInflater.from(context).inflate(R.layout.load_more_footer, this, false);
        footerContent = footer.findViewById(R.id.load_more_footer_content);
        footerText = (TextView) footer.findViewById(R.id.load_more_footer_text);
        footerProgress = (ProgressBar) footer.findViewById(R.id.load_more_footer_progress);
        addFooterView(footer, null, false);
        // loadMoreEnabled starts false, so the footer content starts hidden.
        updateFooter();
    }

    /** false: the list holds all results, and the footer says there are no more. */
    public void setAutoLoad(boolean autoLoad) {
        this.autoLoad = autoLoad;
        updateFooter();
    }

    /** Shows the footer under the results. */
    public void setLoadMoreEnabled(boolean enabled) {
        loadMoreEnabled = enabled;
        updateFooter();
    }

    private void updateFooter() {
        footerContent.setVisibility(loadMoreEnabled ? VISIBLE : GONE);
        footerProgress.setVisibility(autoLoad ? VISIBLE : GONE);
        // autoLoad picks both the spinner and the text, so the spinner shows only next to the
        // loading text.
        footerText.setText(autoLoad ? R.string.load_more_loading : R.string.load_more_no_more);
    }
}
