/*
 * Hosts five order-list fragments in a swipeable pager under a horizontal tab row with a sliding
 * cursor. onCreate takes the start page from saved state or the intent's "order" extra, sizes the
 * cursor to one fifth of the screen, then builds the tabs and the pager. PageChangeHandler keeps
 * the cursor, the selected tab and the tab scroll in step with the pager: the cursor follows the
 * finger while dragging and jumps on selection. Tab taps switch pages, and onActivityResult uses
 * the request code to pick the fragment in pages that removes a row or reloads.
 */
package com.cynodor.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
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
import com.cynodor.view.widget.ClickDebounceListener;
import com.cynodor.view.widget.ScrollbleViewPager;
import com.cynodor.view.winorder.WinOrderAlreadyFragment;
import com.cynodor.view.winorder.WinOrderEvaluationFragment;
import com.cynodor.view.winorder.WinOrderPartFragment;
import com.cynodor.view.winorder.WinOrderUnstartFragment;
import com.cynodor.view.winorder.WinnerFragment;

import java.util.ArrayList;

public class WinOrderFragmentActivity extends BaseFragmentActivity implements View.OnClickListener {

	private ImageView cursorView;	//切换时的滑块view

	/**
	 * Rounded fifth of the screen width; a 1080-pixel screen gives 216.
	 */
	private int itemWidth;	//一个item对象的宽度
	/**
	 * The cursor's current x translation in pixels, used as the start of the next selection or
	 * settle animation.
	 */
	private int cursorOffset;	//滑块位移的像素
	/**
	 * Start x of the next drag-following animation, reset to the page's slot on settle and on
	 * selection.
	 */
	private int lastCursorX;	//上一次的位移的距离

	private int currentPage;	//当前页
	/**
	 * True while the pager settles, which stops onPageScrolled from moving the cursor.
	 */
	private boolean pageScrolling;  //是否正在自动滑动

	private int screenWidth;
	private LinearLayout tabContainer;

	private TextView[] tabViews;
	/**
	 * Index of the tab currently marked selected; it starts at 0 so the first selectTab has
	 * something to clear.
	 */
	private int selectedTab;

	private ScrollbleViewPager viewPager;
	private HorizontalScrollView tabScrollView;

	/**
	 * Each index matches tabTitles and the request codes in onActivityResult. instantiateItem
	 * overwrites entries with the fragments the pager actually shows.
	 */
	final Fragment[] pages = { //各个页面的Fragment
			new WinOrderAlreadyFragment(),new WinnerFragment(),
			new WinOrderUnstartFragment(),
			new WinOrderPartFragment(),
			new WinOrderEvaluationFragment()
	};
	final int[] tabTitles = {R.string.all,R.string.wait_receive,R.string.wait_goods,R.string.wait_experience,R.string.wait_evaluation};

	private ArrayList<Fragment> fragmentList = new ArrayList<Fragment>();

	/**
	 * The page opened first. It is saved under "order" and is not updated when the user changes
	 * pages.
	 */
	private int initialOrder = 0; //默认开启第一页

	@Override
	public void onCreate(Bundle savedInstanceState) {

		//这一段是防止app进程被系统回收掉之后重新启动app，拿到的买入信息
		if (savedInstanceState != null) {
			initialOrder = savedInstanceState.getInt("order", 0);
		}
		else {
			Bundle bundle = getIntent().getExtras();
			if (bundle != null) {
				// getInt returns 0 when the extra is missing, so the first page opens.
				initialOrder = bundle.getInt("order");
			}
		}

		super.onCreate(savedInstanceState);
		setContentView(R.layout.recored);

		//设置动画跟随效果
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		tabContainer = (LinearLayout) findViewById(R.id.hsv_content);
		tabScrollView =  (HorizontalScrollView) findViewById(R.id.hsv_view);
		cursorView = (ImageView) findViewById(R.id.img1);
		// Adding 0.5 rounds to nearest: a 1082-pixel screen gives 216.4 + 0.5, which truncates to
		// 216.
		itemWidth = (int) (screenWidth / 5.0 + 0.5);
		RelativeLayout.LayoutParams mRltParams = (android.widget.RelativeLayout.LayoutParams) cursorView
				.getLayoutParams();
		mRltParams.setMargins(DensityUtils.dp2px(this, 5f), 0,DensityUtils.dp2px(this, 5f), 0);
		// The width minus 10 dp, together with the 5 dp margins on each side, centres the cursor
		// inside one tab slot.
		mRltParams.width = itemWidth - DensityUtils.dp2px(this, 10f);
		viewPager = (ScrollbleViewPager) findViewById(R.id.viewpager);
		viewPager.setScanScroll(true);
		initTitleBar();
		initTabs();
		selectTab(initialOrder);
	}
	private void initTitleBar() {
		ImageView mBtnLeft = (ImageView) findViewById(R.id.back);
		TextView mTitleCenter =(TextView) findViewById(R.id.title_center);
		mTitleCenter.setText(this.getResources().getString(R.string.fragment_win));
		mBtnLeft.setOnClickListener(tabClickListener);

	}
	ClickDebounceListener tabClickListener = new ClickDebounceListener() {
		@Override
		public void onDebouncedClick(View v) {
			switch (v.getId()) {
				case R.id.back:  exit();
					break;

			}
		}
	};

	private void initTabs() {
		fragmentList = new ArrayList<Fragment>();
		tabViews = new TextView[tabTitles.length];
		for (int i = 0; i < tabTitles.length; i++) {
			View convertView = LayoutInflater.from(this).inflate(R.layout.tread_tab_item, null);
			TextView tabView = (TextView) convertView.findViewById(R.id.name);
			tabView.setText(tabTitles[i]);

			RelativeLayout rl = new RelativeLayout(this);
			tabViews[i] = tabView;
			RelativeLayout.LayoutParams tabParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			tabParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			rl.addView(convertView, tabParams);
			// Each tab slot is screenWidth / 5 in integer division, plus 0.5f, then truncated, so
			// it equals that quotient; the height is 50 dp.
			tabContainer.addView(rl, (int) (screenWidth / 5 + 0.5f),DensityUtils.dp2px(this, 50));
			rl.setOnClickListener(this);
			// The tag holds the tab index that onClick turns into a pager page.
			rl.setTag(i);
			fragmentList.add(pages[i]);
		}
		TabPagerAdapter viewPagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), fragmentList);
		viewPager.setAdapter(viewPagerAdapter);
		// Called with the same list given to the constructor, so those fragments are first removed
		// from the FragmentManager before the adapter is notified.
		viewPagerAdapter.setFragments(fragmentList);
		viewPager.addOnPageChangeListener(new PageChangeHandler());
		viewPager.setCurrentItem(initialOrder);
		// Keeps one page on each side of the current one alive.
		viewPager.setOffscreenPageLimit(1);
	}

	/**
	 * Clears the old tab's selected state and sets the new one. An out-of-range index is caught
	 * and printed, leaving selectedTab unchanged.
	 */
	private void selectTab(int position) {
		try {
			tabViews[selectedTab].setSelected(false);
			tabViews[position].setSelected(true);
			selectedTab = position;
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * 页面切换处理事件
	 *
	 */
	public class PageChangeHandler implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int state) {
			// While dragging, the cursor follows the finger. While settling,
			// onPageScrolled stops moving it; if the pager stays on the same page, the cursor
			// snaps back to currentPage * itemWidth.
			switch (state) {
				case ViewPager.SCROLL_STATE_DRAGGING:
					// While the finger drags, the cursor is free to follow.
					pageScrolling = false;
					break;
				case ViewPager.SCROLL_STATE_SETTLING:
					pageScrolling = true;
					lastCursorX = currentPage * itemWidth;
					if (viewPager.getCurrentItem() == currentPage) {
						cursorView.clearAnimation();
						Animation animation = new TranslateAnimation(
								cursorOffset, currentPage * itemWidth,0f, 0f);
						animation.setFillAfter(true);
						// A 1 ms animation with fillAfter moves the cursor almost at once and
						// leaves it there.
						animation.setDuration(1);
						cursorView.startAnimation(animation);
						tabScrollView.invalidate();
						cursorOffset = currentPage * itemWidth;
					}

					break;
			}
		}

		@Override
		public void onPageScrolled(int position, float percent, int positionPixels) {

			// With itemWidth 216 and currentPage 1, dragging toward page 2 gives position 1 and
			// percent 0.25, so 216 + 54 = 270. Dragging toward page 0 gives position 0 and percent
			// 0.75, so 216 - 54 = 162.
			if (!pageScrolling) {
				if (currentPage == position) {
					cursorOffset = itemWidth * currentPage+ (int) (itemWidth * percent);
				}
				if (currentPage == position + 1) {
					cursorOffset = itemWidth * currentPage- (int) (itemWidth * (1 - percent));
				}
				// A zero-length animation from the previous x to the new one, with fillAfter,
				// places the cursor under the finger on each callback.
				Animation mAnimation = new TranslateAnimation(lastCursorX,cursorOffset, 0f, 0f);
				mAnimation.setFillAfter(true);
				mAnimation.setDuration(0);
				cursorView.startAnimation(mAnimation);
				tabScrollView.invalidate();
				lastCursorX = cursorOffset;
			}

		}

		@Override
		public void onPageSelected(int position) {
			selectTab(position);
			// Jumps the cursor from cursorOffset to the selected slot and records that slot as the
			// new drag start and current page.
			Animation animation = new TranslateAnimation(cursorOffset, itemWidth * position, 0f, 0f);
			lastCursorX = itemWidth * position;
			currentPage = position;
			if (animation != null) {
				animation.setFillAfter(true);
				animation.setDuration(0);
				cursorView.startAnimation(animation);
				// Scrolls the tab row so that the tab before the selected one is at the left edge.
				tabScrollView.smoothScrollTo((currentPage - 1)* itemWidth, 0);
			}

		}
	}

	@Override
	public void onClick(View v) {
		// Switching without smooth scroll still fires onPageSelected, which moves the cursor and
		// tab state.
		viewPager.setCurrentItem((Integer) v.getTag(), false);
		switch ((Integer) v.getTag()) {
			case 0:
				break;
		}
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// The request code picks the page. An order_position extra removes that row from the page;
		// without it, the page's refreshList is called.
		if (resultCode == RESULT_OK) {
			if (data.hasExtra("order_position")) {
				// Removes the row at this index, or row 0 if the extra carries no int.
				int orderPosition = data.getIntExtra("order_position",0);
				if (requestCode == 0) {
					((WinOrderAlreadyFragment)(pages[0])).removeItem(orderPosition);
				}else if (requestCode == 1) {
					((WinnerFragment)(pages[1])).removeItem(orderPosition);
				}else if (requestCode == 2) {
					((WinOrderUnstartFragment)(pages[2])).removeItem(orderPosition);
				}
				else if (requestCode == 3) {
					((WinOrderPartFragment)(pages[3])).removeItem(orderPosition);
				}
				else if (requestCode == 4) {
					((WinOrderEvaluationFragment)(pages[4])).removeItem(orderPosition);
				}
			}
			else {
				if (requestCode == 0) {
					((WinOrderAlreadyFragment)(pages[0])).refreshList();
				}
				else if (requestCode == 1) {
					((WinnerFragment)(pages[1])).refreshList();
				}
				else if (requestCode == 2) {
					((WinOrderUnstartFragment)(pages[2])).refreshList();
				}
				else if (requestCode == 3) {
					((WinOrderPartFragment)(pages[3])).refreshList();
				}
				else if (requestCode == 4) {
					((WinOrderEvaluationFragment)(pages[4])).refreshList();
				}
			}
		}

		// The parent is called after routing so it still receives every result.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the page the activity opened with, which onCreate reads back after a restart.
		outState.putInt("order", initialOrder);
	}

	/**
	 * ViewPager 适配器
	 *
	 */
	private class TabPagerAdapter extends FragmentPagerAdapter {

		/**
		 * Kept so setFragments can run its own remove transaction.
		 */
		private FragmentManager fragmentManager;
		private ArrayList<Fragment> fragments;

		public TabPagerAdapter(FragmentManager fm,ArrayList<Fragment>fragments) {
			super(fm);
			this.fragmentManager = fm;
			this.fragments = fragments;
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		//与下一句代码一起防止pageradapter不刷新
		@Override public int getItemPosition(Object object) {
			return PagerAdapter.POSITION_NONE;
		}

		public void setFragments(ArrayList<Fragment> fragments) {
			if(this.fragments != null){
				FragmentTransaction ft = fragmentManager.beginTransaction();
				for(Fragment f:this.fragments){
					ft.remove(f);
				}
				ft.commit();
				// Runs the removal synchronously so it is finished before notifyDataSetChanged
				// rebuilds the pages.
				fragmentManager.executePendingTransactions();
			}
			this.fragments = fragments;
			notifyDataSetChanged();
		}

		@Override public Object instantiateItem(ViewGroup container, int position) {
			// FragmentPagerAdapter may return a fragment it finds already in the FragmentManager
			// instead of calling getItem. Storing that fragment keeps pages pointing at the
			// displayed one, which onActivityResult uses.
			Object obj = super.instantiateItem(container, position);
			pages[position] = (Fragment) obj;
			return obj;
		}

	}

}
