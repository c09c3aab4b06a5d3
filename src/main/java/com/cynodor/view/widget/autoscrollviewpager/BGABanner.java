/*
 * Builds a ViewPager and a dot row in code. setData creates one ImageView and one dot per model
 * and installs a new PagerAdapter over those views. The Adapter fills each page when ViewPager
 * instantiates it, and each page change recolours the dots. Auto-play is a Runnable that posts
 * itself again after each run. startOrStopPlay removes it and posts it again whenever the flag or
 * the data changes or the banner is attached, so at most one is pending.
 */
package com.cynodor.view.widget.autoscrollviewpager;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Image banner: a pager of ImageViews (one per model, filled by the Adapter) with a row of dots,
 * that turns to the next page by itself when auto-play is on and wraps from the last to the
 * first. A tap on a page goes to the Delegate.
 */
public class BGABanner extends FrameLayout {

    /**
     * Milliseconds between automatic page turns, and also before the first turn.
     */
    private static final int PLAY_INTERVAL = 3000;

    private final ViewPager viewPager;
    private final LinearLayout pointContainer;
    /**
     * Built once per setData. ViewPager adds and removes these same views as it pages.
     */
    private final List<ImageView> pages = new ArrayList<>();
    /**
     * Read by page position in the click and fill callbacks, so its size must match pages as built
     * in setData.
     */
    private List<?> models = new ArrayList<>();
    private boolean autoPlayAble;
    private Adapter adapter;
    private Delegate delegate;

    private final Runnable playNext = new Runnable() {
        @Override
        public void run() {
            // A single page never moves, though the runnable keeps posting itself.
            if (pages.size() > 1) {
                // Example with 4 pages: from page 3, (3 + 1) % 4 = 0, so the banner wraps to the
                // first page with a smooth scroll.
                viewPager.setCurrentItem((viewPager.getCurrentItem() + 1) % pages.size(), true);
            }
            // Posts itself after every run, so playing goes on until startOrStopPlay or detaching
            // removes it.
            postDelayed(this, PLAY_INTERVAL);
        }
    };

    public BGABanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        viewPager = new ViewPager(context);
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        pointContainer = new LinearLayout(context);
        LayoutParams pointParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        pointParams.bottomMargin = dp(8);
        addView(pointContainer, pointParams);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Swipes and auto-play turns both update the dots through this listener.
                selectPoint(position);
            }
        });
    }

    /**
     * Read each time a page is instantiated, so pages already filled are not refilled when it
     * changes.
     */
    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    public void setAutoPlayAble(boolean autoPlayAble) {
        this.autoPlayAble = autoPlayAble;
        // Also restarts the countdown to the next turn.
        startOrStopPlay();
    }

    /**
     * One page per model. tips are captions, which this banner does not show.
     */
    public void setData(List<?> models, List<String> tips) {
        // Kept as given. The callbacks read it by position later.
        this.models = models;
        // Drops the old views and dots before building new ones. The old PagerAdapter is replaced
        // below.
        pages.clear();
        pointContainer.removeAllViews();
        for (int i = 0; i < models.size(); i++) {
            ImageView page = new ImageView(getContext());
            page.setScaleType(ImageView.ScaleType.CENTER_CROP);
            pages.add(page);
            View point = new View(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(6), dp(6));
            params.leftMargin = dp(3);
            params.rightMargin = dp(3);
            pointContainer.addView(point, params);
        }
        // A single page gets no indicator.
        pointContainer.setVisibility(models.size() > 1 ? VISIBLE : GONE);
        // A new adapter each time, so ViewPager drops its old pages and shows the new list from
        // the first position.
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, final int position) {
                ImageView page = pages.get(position);
                // Set again each time the page is instantiated. position is fixed for this
                // ImageView, since each view belongs to one index.
                page.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (delegate != null) {
                            delegate.onBannerItemClick(BGABanner.this, v, BGABanner.this.models.get(position), position);
                        }
                    }
                });
                container.addView(page);
                // Without an Adapter the page stays an empty ImageView.
                if (adapter != null) {
                    adapter.fillBannerItem(BGABanner.this, page, BGABanner.this.models.get(position), position);
                }
                // The view itself is the key, matching the identity check in isViewFromObject and
                // the cast in destroyItem.
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        // The new data starts on page 0, so the first dot is lit directly.
        selectPoint(0);
        startOrStopPlay();
    }

    private void selectPoint(int position) {
        for (int i = 0; i < pointContainer.getChildCount(); i++) {
            // A new oval for every dot on each change: opaque white for the selected position,
            // translucent white for the others.
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(i == position ? 0xffffffff : 0x88ffffff);
            pointContainer.getChildAt(i).setBackground(dot);
        }
    }

    private void startOrStopPlay() {
        // Removes the pending runnable first, so repeated calls never queue a second one.
        removeCallbacks(playNext);
        if (autoPlayAble && pages.size() > 1) {
            postDelayed(playNext, PLAY_INTERVAL);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the loop while the banner is off screen. onAttachedToWindow starts it again.
        removeCallbacks(playNext);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startOrStopPlay();
    }

    private int dp(int value) {
        // Example: at density 2.625, dp(6) = round(15.75) = 16 pixels.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public interface Adapter {
        void fillBannerItem(BGABanner banner, View itemView, Object model, int position);
    }

    public interface Delegate {
        void onBannerItemClick(BGABanner banner, View itemView, Object model, int position);
    }
}
