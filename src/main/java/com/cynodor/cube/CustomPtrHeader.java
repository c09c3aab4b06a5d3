/*
 * Shows pull-to-refresh progress as a spinner and a line of text. The frame drives it through four
 * package-private calls: onUIReset when a pull starts or ends, onUIPositionChange on every move,
 * onUIRefreshBegin when loading starts and onUIRefreshComplete when it ends. Linking the frame is
 * optional and only lets position changes be ignored while a refresh runs.
 */
package com.cynodor.cube;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cynodor.R;

/**
 * The app's pull-to-refresh header: a spinner and a line of text that follow the pull of its frame.
 * The frame reports to it once added with PtrFrameLayout.addPtrUIHandler.
 */
public class CustomPtrHeader extends LinearLayout {
    private final TextView textView;
    private final ProgressBar progressBar;
    private PtrFrameLayout frame;

    public CustomPtrHeader(Context context) {
        super(context);
        setGravity(android.view.Gravity.CENTER);
        LayoutInflater.from(context).inflate(R.layout.ptr_header, this);
        textView = (TextView) findViewById(R.id.ptr_header_text);
        progressBar = (ProgressBar) findViewById(R.id.ptr_header_progress);
        // Starts in the idle look: spinner hidden, pull-down text.
        onUIReset();
    }

    /** The frame whose pull this header shows. */
    public void setPtrFrameLayout(PtrFrameLayout frame) {
        this.frame = frame;
    }

    void onUIReset() {
        progressBar.setVisibility(View.GONE);
        textView.setText(R.string.ptr_pull_down);
    }

    /** The pull moved: the text says whether letting go now refreshes. */
    void onUIPositionChange(boolean overRefreshLine) {
        // During a refresh the header keeps its refreshing text; without this check, header moves
        // while loading would overwrite it with pull or release text.
        if (frame != null && frame.isRefreshing()) {
            return;
        }
        textView.setText(overRefreshLine ? R.string.ptr_release : R.string.ptr_pull_down);
    }

    void onUIRefreshBegin() {
        progressBar.setVisibility(View.VISIBLE);
        textView.setText(R.string.ptr_refreshing);
    }

    void onUIRefreshComplete() {
        progressBar.setVisibility(View.GONE);
        textView.setText(R.string.ptr_complete);
    }
}
