/*
 * A ListView that wraps its adapter so that every row becomes a MenuRow. Each MenuRow holds the
 * app's item view at full width, with a horizontal strip of menu buttons laid out just past its
 * right edge and shown by scrolling the row left. onDown records the touch point and the row under
 * it, and closes any other open row. startSwipe turns the gesture into a swipe once it is clearly
 * horizontal, and onTouchEvent then drags the row and snaps it open or shut on release. openRow
 * names the single fully open row, and getView resets rows that the list recycles.
 */
package com.cynodor.swipemenulistviews;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

/**
 * A list whose rows slide left under the finger to show a menu made by its SwipeMenuCreator. A tap
 * on a menu item reports the row's position and the item's index, then closes the row.
 */
public class SwipeMenuListView extends ListView {

    /**
     * position is the adapter position of the row, and index is the item's place in its menu.
     */
    public interface OnMenuItemClickListener {
        void onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    /**
     * Read only when a new MenuRow is built, so recycled rows keep the menu they were created
     * with.
     */
    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener menuItemClickListener;
    private final int touchSlop;
    /**
     * Where the gesture's ACTION_DOWN landed; swipe distances are measured from this point.
     */
    private float downX, downY;
    private boolean swiping;
    /**
     * The touched row's offset at the down, so dragging an open row continues from where it sits.
     * At 200 with the finger moved 50 px right, the new offset is 200 + (downX - x) = 150.
     */
    private int startOffset;
    private MenuRow touchedRow;
    /**
     * The row left fully open after a swipe, or null; only one row is open at a time.
     */
    private MenuRow openRow;

    public SwipeMenuListView(Context context) {
        this(context, null);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator creator) {
        menuCreator = creator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        menuItemClickListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Null passes through unwrapped, and the app's adapter stays reachable through
        // getWrappedAdapter.
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // The same down can reach onDown twice, here and again in onTouchEvent when no row
            // child takes it. The second call finds the same row and offset, so it changes
            // nothing.
            onDown(ev);
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && startSwipe(ev)) {
            // Taking the gesture here cancels it for the child under the finger, such as a menu
            // button, and routes the rest of the gesture to onTouchEvent.
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onDown(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                // swiping is already true when interception started the swipe, so the cancel below
                // is sent only when the list itself saw the move first.
                if (!swiping && startSwipe(ev)) {
                    // the list neither scrolls nor clicks for this gesture any more
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (swiping) {
                    // A down at x = 300 and a move to x = 220 with startOffset 0 give
                    // setOffset(80), which scrolls the row 80 px left; setOffset clamps this to
                    // the menu width.
                    touchedRow.setOffset(startOffset + (int) (downX - ev.getX()));
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Release ends the swipe. With a 180 px menu, an offset of 100 snaps open to 180
                // and an offset of 90 snaps shut.
                if (swiping) {
                    swiping = false;
                    // a row left more than half open opens fully
                    if (touchedRow.offset > touchedRow.menuWidth() / 2) {
                        touchedRow.setOffset(touchedRow.menuWidth());
                        openRow = touchedRow;
                    } else {
                        touchedRow.setOffset(0);
                    }
                    // The end of a swipe is consumed so the list doesn't take it as a tap on the
                    // row.
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    private void onDown(MotionEvent ev) {
        downX = ev.getX();
        downY = ev.getY();
        swiping = false;
        // pointToPosition gives -1 off the rows, and getChildAt returns null for an index out of
        // range. touchedRow is then null, as it is for header and footer views that aren't
        // MenuRows.
        int position = pointToPosition((int) downX, (int) downY);
        View child = getChildAt(position - getFirstVisiblePosition());
        touchedRow = child instanceof MenuRow ? (MenuRow) child : null;
        // A touch anywhere but on the open row shuts that row at once.
        if (openRow != null && openRow != touchedRow) {
            openRow.setOffset(0);
            openRow = null;
        }
        startOffset = touchedRow == null ? 0 : touchedRow.offset;
    }

    private boolean startSwipe(MotionEvent ev) {
        if (swiping) {
            return true;
        }
        // A missing row never swipes, and neither does a row whose menu has no width because it
        // has no items or hasn't been measured yet.
        if (touchedRow == null || touchedRow.menuWidth() == 0) {
            return false;
        }
        float dx = Math.abs(ev.getX() - downX);
        // The move must pass the touch slop and be more horizontal than vertical. With a slop of
        // 16, dx 20 and dy 25 don't start a swipe yet, though a later move may.
        if (dx > touchSlop && dx > Math.abs(ev.getY() - downY)) {
            swiping = true;
            // Keeps parent views, such as an enclosing pager, from taking the rest of the gesture.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return swiping;
    }

    /** Wraps each row of the app's adapter in a MenuRow with that row's menu. */
    private class MenuAdapter implements WrapperListAdapter {
        private final ListAdapter adapter;

        MenuAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MenuRow row;
            // A recycled MenuRow keeps its menu. Its old content is offered to the app's adapter
            // as convertView, and setContent swaps it only if a different view comes back.
            if (convertView instanceof MenuRow) {
                row = (MenuRow) convertView;
                row.setContent(adapter.getView(position, row.content, parent));
            } else {
                // A new row gets a fresh menu from the creator. The creator is not told the
                // position, so every row's menu is built the same way.
                SwipeMenu menu = new SwipeMenu();
                if (menuCreator != null) {
                    menuCreator.create(menu);
                }
                row = new MenuRow(getContext(), adapter.getView(position, null, parent), menu);
            }
            // A recycled row that was open now shows another position, so it stops being the open
            // row and is shut below.
            if (row == openRow && row.position != position) {
                openRow = null;
            }
            row.position = position;
            // Every row is drawn closed except the open one at its own position.
            if (row != openRow) {
                row.setOffset(0);
            }
            return row;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return adapter;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return adapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            // Observers go to the app's adapter, so its notifyDataSetChanged refreshes this list.
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            adapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return adapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return adapter.isEmpty();
        }
    }

    /** A row: the app's item view, with the menu laid out to its right and scrolled into sight. */
    private class MenuRow extends ViewGroup {
        View content;
        final LinearLayout menuView;
        /**
         * Adapter position last bound by getView, which is the value reported to the click
         * listener.
         */
        int position;
        /**
         * How far the row is scrolled left: 0 is closed and menuWidth() is fully open.
         */
        int offset;

        MenuRow(Context context, View content, final SwipeMenu menu) {
            super(context);
            menuView = new LinearLayout(context);
            menuView.setOrientation(LinearLayout.HORIZONTAL);
            for (int i = 0; i < menu.getMenuItems().size(); i++) {
                final int index = i;
                View itemView = createItemView(context, menu.getMenuItems().get(i));
                // A button tap reports the row's current position, then shuts the row and clears
                // openRow.
                itemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (menuItemClickListener != null) {
                            menuItemClickListener.onMenuItemClick(position, menu, index);
                        }
                        setOffset(0);
                        openRow = null;
                    }
                });
                menuView.addView(itemView);
            }
            addView(menuView);
            setContent(content);
        }

        void setContent(View view) {
            // Returning early keeps the view in place when the app's adapter reuses the
            // convertView it was given.
            if (view == content) {
                return;
            }
            if (content != null) {
                removeView(content);
            }
            content = view;
            // Index 0 puts the content before the menu in drawing order.
            addView(view, 0);
        }

        int menuWidth() {
            // Sum of the button widths once measured, and 0 before the first measure.
            return menuView.getMeasuredWidth();
        }

        void setOffset(int value) {
            // Clamped to the menu width: with a 180 px menu, 250 becomes 180 and -30 becomes 0.
            offset = Math.max(0, Math.min(value, menuWidth()));
            // Scrolling shifts both children left, which brings the menu in from beyond the right
            // edge.
            scrollTo(offset, 0);
        }

        private View createItemView(Context context, SwipeMenuItem item) {
            LinearLayout itemView = new LinearLayout(context);
            itemView.setOrientation(LinearLayout.VERTICAL);
            itemView.setGravity(Gravity.CENTER);
            // The button is item.width pixels wide and the row's full height, so a width of 0
            // leaves it no room.
            itemView.setLayoutParams(new LinearLayout.LayoutParams(item.width, LayoutParams.MATCH_PARENT));
            itemView.setBackground(item.background);
            if (item.icon != 0) {
                ImageView icon = new ImageView(context);
                icon.setImageResource(item.icon);
                itemView.addView(icon);
            }
            if (item.title != null) {
                TextView title = new TextView(context);
                title.setText(item.title);
                title.setGravity(Gravity.CENTER);
                title.setTextColor(item.titleColor);
                if (item.titleSize > 0) {
                    title.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.titleSize);
                }
                itemView.addView(title);
            }
            return itemView;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            ViewGroup.LayoutParams lp = content.getLayoutParams();
            // A positive fixed height in the content's layout params is kept exactly.
            // match_parent, wrap_content or missing params measure the content at its natural
            // height.
            int heightSpec = lp != null && lp.height > 0
                    ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
            int height = content.getMeasuredHeight();
            // The menu takes its natural width and exactly the content's height, so the buttons
            // fill the row's height.
            menuView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int width = r - l;
            content.layout(0, 0, width, content.getMeasuredHeight());
            // The menu starts at x = width, outside the row's bounds, and appears only as the row
            // scrolls.
            menuView.layout(width, 0, width + menuView.getMeasuredWidth(), menuView.getMeasuredHeight());
        }
    }
}
