/*
 * Hosts four appointment list fragments in a swipeable pager under a row of tab labels, with an
 * image cursor under the labels that follows the pager. onCreate measures the screen and sizes the
 * cursor to a quarter of its width. It then builds the tabs and adapter and selects the start tab.
 * PageChangeListener shares cursorOffset, lastOffset, currentIndex and the scrolling flag to move
 * the cursor with finger drags, jump it when a page is selected and snap it back when a swipe
 * settles on the same page. Tab clicks and page changes both end in selectTab, which moves the
 * selected state from the previous label to the new one.
 */
package com.cynodor.view.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cynodor.R;
import com.cynodor.network.DensityUtils;
import com.cynodor.view.BaseFragmentActivity;
import com.cynodor.view.appoint.AppointAllFragment;
import com.cynodor.view.appoint.AppointAlreadyFragment;
import com.cynodor.view.appoint.AppointPartFragment;
import com.cynodor.view.appoint.AppointUnstartFragment;
import com.cynodor.view.widget.ClickDebounceListener;
import com.cynodor.view.widget.ScrollbleViewPager;

import java.util.ArrayList;

/**
 * @类描述：我的预约
 */
public class MyAppointFragmentActivity extends BaseFragmentActivity implements View.OnClickListener {

    // 标题菜单
    private LinearLayout tabContainer;
    private HorizontalScrollView tabScrollView;
    /**
     * Label views indexed by tab position, filled by initTabs; selectTab toggles their selected
     * state.
     */
    private TextView[] tabViews;
    /**
     * Index of the label now marked selected; it starts at 0, so the first selectTab call clears
     * tab 0 before selecting the start tab.
     */
    private int selectedIndex;
    private ScrollbleViewPager viewPager;
    // 标题
    final int[] titleIds = {R.string.all, R.string.unstart, R.string.lottery_part, R.string.already_part};

    final Fragment[] fragments = new Fragment[] {
            new AppointAllFragment(), new AppointUnstartFragment(),
            new AppointPartFragment(), new AppointAlreadyFragment()
    };

    /**
     * Pages handed to the adapter, filled by initTabs from fragments in tab order.
     */
    private ArrayList<Fragment> pageFragments = new ArrayList<Fragment>();

    private ImageView cursorView;

    private int screenWidth;

    // 光标相关变量
    private int cursorWidth = 0;

    /**
     * Page the cursor was last placed on by onPageSelected; onPageScrolled compares it with the
     * pager position to tell which way the drag goes.
     */
    private int currentIndex = 0;

    /**
     * True while the pager settles after a release; onPageScrolled ignores scroll events while it
     * is set.
     */
    private boolean scrolling = false;
    /**
     * Cursor x offset last computed from a drag or reset on settle; it is the start point of the
     * next jump animation.
     */
    private int cursorOffset;
    /**
     * Start x of the next drag animation, so each zero-length TranslateAnimation continues from
     * where the previous one left the cursor.
     */
    private int lastOffset;

    private int startIndex = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recored);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        tabScrollView = (HorizontalScrollView) findViewById(R.id.hsv_view);
        tabContainer = (LinearLayout) findViewById(R.id.hsv_content);
        cursorView = (ImageView) findViewById(R.id.img1);

        // A quarter of the screen, rounded to nearest: 1080 pixels gives 270.0 + 0.5, truncated to
        // 270.
        cursorWidth = (int) ((screenWidth / 4.0) + 0.5);

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) cursorView.getLayoutParams();
        lp.setMargins(DensityUtils.dp2px(this, 15), 0, DensityUtils.dp2px(this, 15), 0);
        // The cursor is 30 dp narrower than its slot, and the two 15 dp margins centre it; e.g. at
        // 3 pixels per dp a 270-pixel slot gives a 180-pixel cursor inset by 45 on each side.
        lp.width = cursorWidth-DensityUtils.dp2px(this, 30);
        cursorView.setLayoutParams(lp);

        viewPager = (ScrollbleViewPager) findViewById(R.id.viewpager);
        viewPager.setScanScroll(true);
        initTitleBar();
        initTabs();
        // Must run after initTabs, since selectTab indexes tabViews.
        selectTab(startIndex);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private void initTitleBar() {
        ImageView mBtnLeft = (ImageView) findViewById(R.id.back);
        TextView mTitleCenter = (TextView) findViewById(R.id.title_center);
        mTitleCenter.setText(getResources().getString(R.string.my_appoint));
        mBtnLeft.setOnClickListener(backListener);
    }

    private void initTabs() {
        try {
            pageFragments = new ArrayList<Fragment>();
            // 设置tab
            tabViews = new TextView[titleIds.length];
            for (int i = 0; i < titleIds.length; i++) {
                // Each label comes from its own inflated item, wrapped in a RelativeLayout that
                // centres it; the wrapper, not the text, is the click target and carries the index
                // tag that onClick reads.
                View mTabsView = LayoutInflater.from(this).inflate(R.layout.tread_tab_item, null);
                TextView textView = (TextView) mTabsView.findViewById(R.id.name);
                textView.setText(titleIds[i]);
                RelativeLayout layout = new RelativeLayout(this);
                tabViews[i] = textView;
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                layout.addView(mTabsView, params);
                // Each wrapper is a quarter of the screen wide (integer division, so 1081 pixels
                // still gives 270) and 50 dp tall, matching the cursor slot width.
                tabContainer.addView(layout, (int) ((screenWidth / 4) + 0.5F), DensityUtils.dp2px(this, 50));
                layout.setOnClickListener(this);
                layout.setTag(Integer.valueOf(i));
                pageFragments.add(fragments[i]);
            }

          // The adapter is created with the list and then given it again through setFragments,
          // which first removes the fragments it holds from the fragment manager and then
          // refreshes the pager.
          TabPagerAdapter fragmentPagerAdapter = new TabPagerAdapter(getSupportFragmentManager(),
                    pageFragments);
              viewPager.setAdapter(fragmentPagerAdapter);
            fragmentPagerAdapter.setFragments(pageFragments);

            viewPager.addOnPageChangeListener(new PageChangeListener());
            viewPager.setCurrentItem(startIndex);
            // Keeps one page on each side of the current one alive while paging.
            viewPager.setOffscreenPageLimit(1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Errors such as an index outside the four tabs are caught and printed; selectedIndex is
     * updated only after both setSelected calls succeed.
     */
    private void selectTab(int index) {
        try {
            tabViews[selectedIndex].setSelected(false);
            tabViews[index].setSelected(true);
            selectedIndex = index;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    // 描述：标题菜单监听器
    @Override
    public void onClick(View v) {
        // The tag is the tab index set in initTabs; the page changes without a smooth scroll, and
        // the onPageSelected that follows moves the cursor and label.
        viewPager.setCurrentItem(((Integer) v.getTag()).intValue(), false);
        switch ((Integer) v.getTag()) {
            default:
                break;
        }
    }

    // 描述：返回监听器
    ClickDebounceListener backListener = new ClickDebounceListener() {
        @Override
        public void onDebouncedClick(View v) {
            // Only the back button's id leaves through exit(); any other view id does nothing.
            switch (v.getId()) {
                // 返回键
                case R.id.back:
                    exit();
                    break;
                default:
                    break;
            }
        }
    };

    /***
     * 描述：ViewPager适配器
     ***/
    private class TabPagerAdapter extends FragmentPagerAdapter {

        /**
         * Kept so setFragments can open its own transaction on the same manager the base adapter
         * uses.
         */
        private FragmentManager fragmentManager;
        private ArrayList<Fragment> fragments;

        public TabPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
            super(fm);
            this.fragmentManager = fm;
            this.fragments = fragments;
        }

        @Override
        public int getCount() {
            return this.fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return this.fragments.get(position);
        }

        @Override
        public int getItemPosition(Object object) {
            // Reporting every page as gone makes notifyDataSetChanged rebuild all pages instead of
            // reusing them.
            return POSITION_NONE;
        }

        public void setFragments(ArrayList<Fragment> fragments) {
            if (this.fragments != null) {
                // Old fragments are removed and the transaction is executed at once, so the
                // manager no longer holds them when the pager asks for pages from the new list.
                FragmentTransaction ft = fragmentManager.beginTransaction();
                for (Fragment f : this.fragments) {
                    ft.remove(f);
                }
                ft.commit();
                fragmentManager.executePendingTransactions();
            }

            this.fragments = fragments;
            notifyDataSetChanged();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return super.instantiateItem(container, position);
        }
    }

    /***
     * 描述：光标切换
     ***/
    public class PageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageSelected(int position) {


            selectTab(position);
            // Moves the cursor from its last drag position to the selected tab's slot; duration 0
            // with fill-after makes the move instant and keeps the cursor there.
            Animation animation = new TranslateAnimation(cursorOffset, cursorWidth * position, 0, 0);
            lastOffset = cursorWidth * position;
            currentIndex = position;

            if (animation != null) {
                animation.setFillAfter(true);// True:图片停在动画结束位置
                animation.setDuration(0);
                cursorView.startAnimation(animation);
                // Scrolls the label row so the selected tab sits one slot from the left edge, e.g.
                // position 3 with 270-pixel slots scrolls to 540; position 0 asks for -270.
                tabScrollView.smoothScrollTo((currentIndex - 1) * cursorWidth, 0);

            }

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (!scrolling) {
                // Current page equals position: the finger moves toward the next page, so the
                // cursor advances by the fraction, e.g. currentIndex 1, offset 0.4 and width 270
                // give 270 + 108 = 378.
                if (currentIndex == position) {
                    cursorOffset = cursorWidth * currentIndex + (int) (cursorWidth * positionOffset);
                }
                // Position is one below the current page: the drag goes back toward the previous
                // page, so the cursor retreats by the remaining fraction, e.g. currentIndex 2,
                // offset 0.75 and width 270 give 540 - 67 = 473.
                if (currentIndex == position + 1) {
                    cursorOffset = (cursorWidth * currentIndex) - (int) (cursorWidth * (1 - positionOffset));
                }

                // Moves from where the last event left the cursor; if neither case matched,
                // cursorOffset keeps its previous value.
                Animation mAnimation = new TranslateAnimation(lastOffset, cursorOffset, 0, 0);// 平移动画
                mAnimation.setFillAfter(true);// True:图片停在动画结束位置
                mAnimation.setDuration(0);
                cursorView.startAnimation(mAnimation);
                tabScrollView.invalidate();
                lastOffset = cursorOffset;
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Idle leaves the flag as it is.
            if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                // A new drag turns tracking in onPageScrolled back on.
                scrolling = false;

            } else if (state == ViewPager.SCROLL_STATE_SETTLING) {
                // On release, further scroll events are ignored and the next drag animation starts
                // from the current slot.
                scrolling = true;
                lastOffset = (currentIndex * cursorWidth);
                // If the pager is still on currentIndex, the swipe sprang back without
                // onPageSelected, so the cursor returns to that slot and cursorOffset is reset to
                // match.
                if (viewPager.getCurrentItem() == currentIndex) {
                    cursorView.clearAnimation();
                    Animation animation = new TranslateAnimation(cursorOffset, currentIndex * cursorWidth, 0, 0);
                    animation.setFillAfter(true);// True:图片停在动画结束位置
                    animation.setDuration(1);
                    cursorView.startAnimation(animation);
                    tabScrollView.invalidate();
                    cursorOffset = (currentIndex * cursorWidth);
                }

            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
