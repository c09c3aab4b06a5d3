/*
 * A swipe-menu ListView with a load-more footer. onScroll sets atBottom when the last row's bottom
 * meets the list's bottom, and passes scroll offsets to optional tab, alpha and scroll listeners.
 * When scrolling stops at the last position with atBottom set and no load running, a what 1
 * message is posted after 200 ms and calls onLoadMore. The caller reports results through
 * setLoadingFinished, showNetworkError and setNoMoreFooter, which switch the footer between its
 * animation and its text messages on messageHandler.
 */
package com.cynodor.view.widget;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cynodor.R;
import com.cynodor.network.LoadingAnimation;
import com.cynodor.network.ScrollPositionTracker;
import com.cynodor.swipemenulistviews.SwipeMenuListView;

public class SwipeMenuLoadMoreListView extends SwipeMenuListView implements AbsListView.OnScrollListener {
	private Context context;
	private ScrolltopListener scrolltopListener;
	private TabListener tabListener;
	private ScrollPositionTracker scrollHelper;
	private RefreshListener refreshListener;
	private LoadMoreListener loadMoreListener;
	private ScrollAlphaListener scrollAlphaListener;
	private LinearLayout footer;
	private View footerView;
	private LinearLayout animLayout;
	private ImageView footerAnim;
	private TextView loadText;
	private TextView noInternetText;
	private LayoutInflater inflater;
	private LoadingAnimation footerAnimator;

	/**
	 * Set true only by onScroll and reset only by the network-error message, so later loads also
	 * rely on it.
	 */
	private boolean atBottom = false;
	/**
	 * While true, a stop at the bottom does not request another load.
	 */
	private boolean loading = false;
	private boolean noMoreData = false;

	private int selectionPosition;
	private ViewGroup parentGroup;

	public SwipeMenuLoadMoreListView(Context context) {
		super(context);
		this.context = context;
		parentGroup = (ViewGroup) getParent();
		scrollHelper = new ScrollPositionTracker(this.context);
		initScroll();
	}

	public SwipeMenuLoadMoreListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		parentGroup = (ViewGroup) getParent();
		scrollHelper = new ScrollPositionTracker(this.context);
		initScroll();
	}

	public int getmSelectionPosition() {
		return selectionPosition;
	}

	public void setmSelectionPosition(int mSelectionPosition) {
		this.selectionPosition = mSelectionPosition;
	}

	private void initScroll() {
		setOnScrollListener(this);
		initFooter();
	}

	/**
	 * The footer is added as a non-selectable footer view but starts GONE. setNoMoreFooter(false)
	 * shows it. Inflation errors are printed and leave the footer fields null.
	 */
	private void initFooter() {
		try {
			inflater = LayoutInflater.from(context);
			footerView = inflater.inflate(R.layout.home_footer_two, null);
			footerAnim = (ImageView) footerView.findViewById(R.id.footer_anim);
			loadText = (TextView) footerView.findViewById(R.id.load);
			noInternetText = (TextView) footerView.findViewById(R.id.no_internet);
			animLayout = (LinearLayout) footerView.findViewById(R.id.anim_layout);
			footerAnimator = new LoadingAnimation(context, footerAnim);
			footerView.invalidate();
			footer = (LinearLayout) footerView.findViewById(R.id.footer);
			addFooterView(footerView, null, false);
			footer.setVisibility(View.GONE);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
    public void onScroll(AbsListView mHdListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The last adapter row, which can be the footer, is visible when first plus visible equals
        // total: first 10, visible 5, total 15. Its bottom must also equal the list height
        // exactly.
        int lastItem = firstVisibleItem + visibleItemCount;
        if (lastItem == totalItemCount) {
        	View lastItemView = mHdListView.getChildAt(mHdListView.getChildCount()-  1);
			if (lastItemView != null && mHdListView.getHeight() == lastItemView.getBottom()) {
				atBottom = true;
			}
        }
        
        if (tabListener != null) {
			// The tab state is true once the tracker's scroll Y reaches computeListOffset for
			// position 0, and false otherwise. It is reported on every scroll callback.
			if (scrollHelper.getScrollY(firstVisibleItem, (ListView) mHdListView) >= scrollHelper
						.computeListOffset(0, (ListView) mHdListView)) {
				tabListener.onTabSelected(true);
			} else {
				tabListener.onTabSelected(false);
			}
		}

		if (scrollAlphaListener != null) {
			// When the list's top is below its parent's top, the negative of that top is passed.
			// Otherwise the tracker's scroll Y is passed.
			if (-mHdListView.getTop() < 0) {
				scrollAlphaListener.onScrollAlpha(-mHdListView.getTop());
			}else {
				scrollAlphaListener.onScrollAlpha(scrollHelper
						.getScrollY(firstVisibleItem, (ListView) mHdListView));
			}
		}

		if (scrolltopListener != null) {
			scrolltopListener.onScrolled(
					scrollHelper.getScrollY(firstVisibleItem, (ListView) mHdListView),
					scrollHelper.updateListScroll(firstVisibleItem, (ListView) mHdListView));
		}
    }

    @Override
    public void onScrollStateChanged(AbsListView mHdListView, int scrollState) {
        switch (scrollState) {
            // 当不滚动时
            case OnScrollListener.SCROLL_STATE_IDLE:
                //记录第一个显示条目的索引
            	selectionPosition = mHdListView.getFirstVisiblePosition();
              //判断滚动到底部
                if (mHdListView.getLastVisiblePosition() == (mHdListView.getCount() - 1)) {
                	// The footer animation starts at any idle stop on the last position. The load
                	// message is sent only with atBottom set and no load running, after the footer
                	// is switched back to its animation.
                	footerAnimator.start();
                	Message msg = new Message();
                	if (atBottom && !loading) {
                		msg.what = 1;
                		noInternetText.setVisibility(View.GONE);
    					animLayout.setVisibility(View.VISIBLE);
                    	messageHandler.sendMessageDelayed(msg, 200);
					}
                }
                break;
          //自由滚动
            case OnScrollListener.SCROLL_STATE_FLING:
            	footerAnimator.start();
                break;
            default:
                break;
        }
    }
	
	/**
	 * Passing true marks a load as running and, after 200 ms, shows the load-finished text in
	 * place of the animation. Passing false allows new loads and shows the animation again unless
	 * noMoreData is set.
	 */
	public void setLoadingFinished(boolean loaded) {
		loading = loaded;
		if(loading){
			messageHandler.sendEmptyMessageDelayed(3, 200);
		}else{
			if (!noMoreData) {
				noInternetText.setVisibility(View.GONE);
				animLayout.setVisibility(View.VISIBLE);
			}
		}
	}
	
	public void setFooterHidden(boolean loaded) {
		loading = loaded;
		footer.setVisibility(View.GONE);
	}
	
	/**
	 * When true, the footer and both of its parts are hidden. When false, the footer and its
	 * animation are shown.
	 */
	public void setNoMoreFooter(boolean noMore) {
		noMoreData = noMore;
		if (noMore) {
			noInternetText.setVisibility(View.GONE);
    		animLayout.setVisibility(View.GONE);
    		footer.setVisibility(View.GONE);
		}else{
			animLayout.setVisibility(View.VISIBLE);
    		footer.setVisibility(View.VISIBLE);
		}
	}
	
	public void showNetworkError() {
		messageHandler.sendEmptyMessageDelayed(2, 200);
	}

	public void setScrolltopListener(ScrolltopListener ScrolltopListener) {
		this.scrolltopListener = ScrolltopListener;
	}

	public void setOnRefreshListener(RefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	public void setOnLoadMoreListener(LoadMoreListener loadMoreListener) {
		this.loadMoreListener = loadMoreListener;
	}

	public void setScrollAphaListener(ScrollAlphaListener scrollAphaListener) {
		this.scrollAlphaListener = scrollAphaListener;
	}

	public void setTabListener(TabListener tabListener) {
		this.tabListener = tabListener;
	}

	public interface ScrolltopListener {
		public void onScrolled(int scrollY, int lastScrollY);
	}

	public interface RefreshListener {

	}

	public interface LoadMoreListener {
		public void onLoadMore();
	}

	public interface ScrollAlphaListener {
		public void onScrollAlpha(int y);
	}

	public interface TabListener {
		public void onTabSelected(boolean isSelected);
	}

	/**
	 * Created without a Looper, so it handles messages on the thread that built the view. Each
	 * case only toggles footer views or calls the load listener.
	 */
	Handler messageHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (loadMoreListener != null) {
					loadMoreListener.onLoadMore();
				}
				break;
			
			case 2:
				try {
					noInternetText.setText(getResources().getString(R.string.network_poor));
					noInternetText.setVisibility(View.VISIBLE);
					animLayout.setVisibility(View.GONE);
					footerAnimator.stop();
					// Clearing atBottom means a later stop requires onScroll to reach the bottom
					// again before another load is requested.
					atBottom = false;
				} catch (Resources.NotFoundException e) {
					e.printStackTrace();
				}
				break;
			case 3:
				try {
					noInternetText.setText(getResources().getString(R.string.load_data_finish));
					noInternetText.setVisibility(View.VISIBLE);
					animLayout.setVisibility(View.GONE);
					footerAnimator.stop();
				} catch (Resources.NotFoundException e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		final int action = event.getAction();
		switch (action) {
		// On a down event, the stored parent is asked to stop intercepting, so gestures stay with
		// this list. Cancel releases it. The null checks skip this when no parent was found at
		// construction.
		case MotionEvent.ACTION_DOWN:
			if (parentGroup != null) {
				parentGroup.requestDisallowInterceptTouchEvent(true);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			if (parentGroup != null) {
				parentGroup.requestDisallowInterceptTouchEvent(false);
			}
			break;
		}
		return super.dispatchTouchEvent(event);
	}
	
}
