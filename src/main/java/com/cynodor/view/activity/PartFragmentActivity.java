/*
 * Shows three tabs over a swipeable pager of three fragments, and keeps a cursor image under the
 * tab that matches the visible page. onCreate measures the screen and sizes each tab to a third of
 * its width and the cursor to the tab width less 60dp. initTabs then builds the tab views and the
 * pager adapter from tabTitles and pages, which are matched by index. A tab click moves the pager
 * to the index stored in that tab's tag. PageChangeListener then highlights the tab through
 * selectTab and moves the cursor with zero-length TranslateAnimations, sharing cursorStart,
 * cursorTarget, currentPosition and isDragging as pixel and state fields.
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
import com.cynodor.view.ready.announced.ReadyAnnouncedFragment;
import com.cynodor.view.ready.announced.ReadyListFragment;
import com.cynodor.view.ready.announced.UserPartFragment;
import com.cynodor.view.widget.ClickDebounceListener;
import com.cynodor.view.widget.ScrollbleViewPager;

import java.util.ArrayList;

public class PartFragmentActivity extends BaseFragmentActivity  implements View.OnClickListener{

    /**
     * Title views of the tabs, indexed like tabTitles and pages; selectTab toggles their selected
     * state.
     */
    private TextView[] tabViews;
    private LinearLayout tabContainer;
    //页面容器
    private ScrollbleViewPager viewPager;

    /**
     * Index of the tab now marked as selected; it starts at 0, so the first selectTab call clears
     * tab 0 before marking the chosen one.
     */
    private int selectedTab;

    /**
     * tabTitles and pages must keep the same length and order, because initTabs pairs them by
     * index; tab widths use a fixed divisor of 3, not this length.
     */
    final int[] tabTitles = { R.string.all, R.string.wait_announced, R.string.ready_announced};

    /**
     * These fragments are created once per activity instance, and the list handed to the pager
     * holds these same objects.
     */
    final Fragment[] pages = { new ReadyAnnouncedFragment(), new UserPartFragment(),  new ReadyListFragment()};

    private ArrayList<Fragment> fragments = new ArrayList<>();

    private int initialItem = 0;

    /**
     * Last page reported by onPageSelected; the scroll listener measures cursor movement from this
     * page's x offset.
     */
    private int currentPosition;

    /**
     * Cursor x offset in pixels from its laid-out spot, as last placed during a drag;
     * onPageSelected animates from here.
     */
    private int cursorStart;

    /**
     * Cursor x offset at which the last animation ended; the next drag frame animates from it, so
     * the cursor moves without a jump.
     */
    private int cursorTarget;

    private int tabWidth;

    private boolean isDragging;

    private ImageView cursor;

    private HorizontalScrollView tabScroller;

    private int screenWidth;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recored);
        //获取屏幕宽
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        this.screenWidth = dm.widthPixels;

        this.tabScroller = ((HorizontalScrollView)this.findViewById(R.id.hsv_view));

        this.tabContainer = ((LinearLayout)this.findViewById(R.id.hsv_content));

        this.cursor = ((ImageView)this.findViewById(R.id.img1));

        // A third of the screen, rounded: a 1080 px screen gives 360.0 + 0.5, truncated to 360 px
        // per tab.
        this.tabWidth = ((int)(this.screenWidth / 3.0D + 0.5D));

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)this.cursor.getLayoutParams();

        // 30dp margins on both sides and a width of tabWidth minus 60dp centre the cursor under
        // its tab; at density 3 with tabWidth 360 the cursor is 360 - 180 = 180 px wide.
        lp.setMargins(DensityUtils.dp2px(this, 30.0F), 0, DensityUtils.dp2px(this, 30.0F), 0);

        lp.width = (tabWidth - DensityUtils.dp2px(this, 60.0F));

        this.cursor.setLayoutParams(lp);

        this.viewPager = ((ScrollbleViewPager)this.findViewById(R.id.viewpager));

        this.viewPager.setScanScroll(true);

        initTitleBar();

        initTabs();

        selectTab(initialItem);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    private void initTitleBar()
    {
        ImageView mBtnLeft = ((ImageView)this.findViewById(R.id.back));
        TextView mTitleCenter = ((TextView)this.findViewById(R.id.title_center));
        mTitleCenter.setText(getResources().getString(R.string.record));
        mBtnLeft.setOnClickListener(this.tabClickListener);
    }

    private void initTabs()
    {
        this.fragments = new ArrayList<>();

        this.tabViews = new TextView[tabTitles.length];

        for (int i = 0; i < this.tabTitles.length; i++)
        {
            // Each tab is the inflated item centred in a RelativeLayout, and that RelativeLayout
            // receives the clicks and carries the index tag.
            View mTabsView = LayoutInflater.from(this).inflate(R.layout.tread_tab_item, null);

            TextView textView = (TextView)mTabsView.findViewById(R.id.name);
            textView.setText(tabTitles[i]);

            RelativeLayout layout = new RelativeLayout(this);

            this.tabViews[i] = textView;

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            params.addRule(RelativeLayout.CENTER_IN_PARENT);

            layout.addView(mTabsView, params);

            // Each tab cell is a third of the screen wide, using integer division so 1080 gives
            // 360, and 50dp tall.
            tabContainer.addView(layout, (int)(this.screenWidth / 3 + 0.5F), DensityUtils.dp2px(this, 50));

            layout.setOnClickListener(this);

            // the tab index is read back in onClick
            layout.setTag(Integer.valueOf(i));

            this.fragments.add(pages[i]);
        }

        // The adapter gets the same list object as fragments, so replaceFragments below removes
        // and then reinstalls these very pages.
        FragmentAdapter fragmentPagerAdapter = new FragmentAdapter(getSupportFragmentManager(), this.fragments);

        this.viewPager.setAdapter(fragmentPagerAdapter);

        // Removes each listed fragment from the manager, applies the removals at once, then
        // notifies the pager; because the list passed in is the adapter's own, the same three
        // fragments stay as its pages.
        fragmentPagerAdapter.replaceFragments(this.fragments);

        this.viewPager.addOnPageChangeListener(new PageChangeListener());

        this.viewPager.setCurrentItem(initialItem);

        // Keeps one page on each side of the current one; with three pages the middle page keeps
        // all three, while page 0 or 2 lets the far page go.
        this.viewPager.setOffscreenPageLimit(1);
    }

    ClickDebounceListener tabClickListener = new ClickDebounceListener()
    {
        @Override
        public void onDebouncedClick(View v)
        {
            switch (v.getId())
            {
                case R.id.back:
                    exit();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Moves the selected state from the old tab to the given index; an index outside the array
     * throws, the exception is caught and logged, and selectedTab keeps its old value.
     */
    private void selectTab(int index)
    {
        try
        {
            this.tabViews[this.selectedTab].setSelected(false);

            this.tabViews[index].setSelected(true);

            this.selectedTab = index;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public class PageChangeListener implements ViewPager.OnPageChangeListener
    {
        public PageChangeListener()
        {

        }

        @Override
        public void onPageSelected(int position)
        {
            PartFragmentActivity.this.selectTab(position);

            // A zero-length animation with fillAfter jumps the cursor to the new tab and keeps it
            // there; position 2 with tabWidth 360 puts it at x 720.
            Animation animation = new TranslateAnimation(PartFragmentActivity.this.cursorStart, PartFragmentActivity.this.tabWidth * position, 0.0F, 0.0F);

            PartFragmentActivity.this.cursorTarget = (PartFragmentActivity.this.tabWidth * position);

            PartFragmentActivity.this.currentPosition = position;

            if (animation != null)
            {
                animation.setFillAfter(true);

                animation.setDuration(0L);

                PartFragmentActivity.this.cursor.startAnimation(animation);

                // Scrolls the tab strip so that the tab left of the selected one sits at the left
                // edge: position 2 with tabWidth 360 scrolls to 360.
                PartFragmentActivity.this.tabScroller.smoothScrollTo((PartFragmentActivity.this.currentPosition - 1) * PartFragmentActivity.this.tabWidth, 0);
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
        {
            // move the cursor along with the finger while the pager is being dragged
            if (!PartFragmentActivity.this.isDragging)
            {
                // Swiping toward the next page: position equals currentPosition and the cursor
                // leads by the offset, so page 1 with offset 0.25 and tabWidth 360 gives 360 + 90
                // = 450.
                if (PartFragmentActivity.this.currentPosition == position) {
                    PartFragmentActivity.this.cursorStart = (PartFragmentActivity.this.tabWidth * PartFragmentActivity.this.currentPosition + (int)(PartFragmentActivity.this.tabWidth * positionOffset));
                }

                // Swiping back: position is one below currentPosition and the cursor trails by the
                // rest of the offset, so page 1 with offset 0.75 gives 360 - 90 = 270.
                if (PartFragmentActivity.this.currentPosition == position + 1) {
                    PartFragmentActivity.this.cursorStart = (PartFragmentActivity.this.tabWidth * PartFragmentActivity.this.currentPosition - (int)(PartFragmentActivity.this.tabWidth * (1.0F - positionOffset)));
                }

                // Moves from the last end point to the new one in zero time; if neither case
                // matched, cursorStart is unchanged and the cursor stays where it is.
                Animation mAnimation = new TranslateAnimation(PartFragmentActivity.this.cursorTarget, PartFragmentActivity.this.cursorStart, 0.0F, 0.0F);

                mAnimation.setFillAfter(true);

                mAnimation.setDuration(0L);

                PartFragmentActivity.this.cursor.startAnimation(mAnimation);

                PartFragmentActivity.this.tabScroller.invalidate();

                // Saved so the next frame starts where this one ended.
                PartFragmentActivity.this.cursorTarget = PartFragmentActivity.this.cursorStart;
            }
        }

        @Override
        public void onPageScrollStateChanged(int state)
        {
            // isDragging is true only while settling, so onPageScrolled moves the cursor only
            // before the finger is released.
            if (state == ViewPager.SCROLL_STATE_DRAGGING)
            {
                PartFragmentActivity.this.isDragging = false;
            }
            else if (state == ViewPager.SCROLL_STATE_SETTLING)
            {
                PartFragmentActivity.this.isDragging = true;

                // After release the drag position is dropped, and the cursor is measured from the
                // tab at currentPosition again.
                PartFragmentActivity.this.cursorTarget = (PartFragmentActivity.this.currentPosition * PartFragmentActivity.this.tabWidth);
                // When the current item still equals currentPosition, the swipe is settling on the
                // page it started from, so the cursor goes back to that tab over 1 ms; when the
                // page changes, onPageSelected moves the cursor instead.
                if (PartFragmentActivity.this.viewPager.getCurrentItem() == PartFragmentActivity.this.currentPosition)
                {
                    PartFragmentActivity.this.cursor.clearAnimation();

                    Animation animation = new TranslateAnimation(PartFragmentActivity.this.cursorStart, PartFragmentActivity.this.currentPosition * PartFragmentActivity.this.tabWidth, 0.0F, 0.0F);

                    animation.setFillAfter(true);

                    animation.setDuration(1L);

                    PartFragmentActivity.this.cursor.startAnimation(animation);

                    PartFragmentActivity.this.tabScroller.invalidate();

                    // Reset so a later onPageSelected animates from this tab's x instead of from
                    // the last drag point.
                    PartFragmentActivity.this.cursorStart = (PartFragmentActivity.this.currentPosition * PartFragmentActivity.this.tabWidth);
                }
            }
        }
    }

    private class FragmentAdapter extends FragmentPagerAdapter
    {
        private FragmentManager fragmentManager;
        private ArrayList<Fragment> fragments;

        public FragmentAdapter(FragmentManager fm, ArrayList<Fragment> fragments)
        {
            super(fm);

            this.fragmentManager = fm;

            this.fragments = fragments;
        }

        @Override
        public int getCount()
        {
            return this.fragments.size();
        }

        @Override
        public Fragment getItem(int position)
        {
            return (Fragment)this.fragments.get(position);
        }

        @Override
        public int getItemPosition(Object object)
        {
            // -2 is PagerAdapter.POSITION_NONE, so after notifyDataSetChanged the pager treats
            // every current page as removed and instantiates them again.
            return -2;
        }

        public void replaceFragments(ArrayList<Fragment> fragments)
        {
            if (this.fragments != null)
            {
                FragmentTransaction ft = this.fragmentManager.beginTransaction();

                for (Fragment f : this.fragments)
                {
                    ft.remove(f);
                }

                ft.commit();

                // Applies the removals at once, before notifyDataSetChanged makes the pager
                // rebuild its pages.
                this.fragmentManager.executePendingTransactions();
            }

            this.fragments = fragments;

            notifyDataSetChanged();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            Object obj = super.instantiateItem(container, position);

            return obj;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return true;
    }

    @Override
    public void onClick(View v) {
        // The tag is the tab index set in initTabs; jumping without smooth scrolling still fires
        // onPageSelected when the index differs, and that call moves the highlight and the cursor.
        this.viewPager.setCurrentItem(((Integer)v.getTag()).intValue(), false);
        switch (((Integer)v.getTag()).intValue()) {
            default:
                break;
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
