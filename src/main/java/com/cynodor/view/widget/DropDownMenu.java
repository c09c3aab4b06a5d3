/*
 * Builds a tab bar and a content area from the dropdownmenu layout. setDropDownMenu creates one
 * tab per text and puts every tab's panel except the last into the popup frame at the same index.
 * It then places the content view beneath. A tab click goes to onTabClicked, which either flips
 * list/grid mode through the last tab or opens, switches or closes panels. currentTabPosition
 * records the open panel, with -1 meaning none. closeMenu, a click on the mask and a second click
 * on the same tab all set it back to -1. Tab and panel indices must line up, because both are
 * looked up by position.
 */
package com.cynodor.view.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynodor.R;

import java.util.List;

/**
 * A row of tabs over a content view. Each tab but the last opens its own panel over the content
 * (a second click, a click on the dimmed content or closeMenu closes it); the last tab switches
 * the content between list and grid.
 */
public class DropDownMenu extends LinearLayout {

    private static final int TEXT_SELECTED = Color.parseColor("#f3511d");
    private static final int TEXT_UNSELECTED = Color.parseColor("#333333");

    private final LinearLayout tabMenuView;
    private final FrameLayout containerView;
    private final View maskView;
    private final FrameLayout popupMenuViews;
    private TextView switchTab;
    /**
     * Index of the tab whose panel is open, which is also its panel's index in popupMenuViews; -1
     * when all panels are closed.
     */
    private int currentTabPosition = -1;
    /**
     * Starts false, so the switch tab first shows the grid label.
     */
    private boolean gridMode;
    private SwitchListGridListener switchListGridListener;
    private TabClickListener tabClickListener;

    public DropDownMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.dropdownmenu, this, true);
        tabMenuView = (LinearLayout) findViewById(R.id.dropdownmenu_tabs);
        containerView = (FrameLayout) findViewById(R.id.dropdownmenu_container);
        maskView = findViewById(R.id.dropdownmenu_mask);
        popupMenuViews = (FrameLayout) findViewById(R.id.dropdownmenu_popup);
        maskView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeMenu();
            }
        });
    }

    /**
     * tabTexts and popupViews go by index; the last tab is the list/grid switch, so its view is
     * not used.
     */
    public void setDropDownMenu(List<String> tabTexts, List<View> popupViews, View contentView) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Meant to be called once; a second call appends another set of tabs and panels after the
        // first set.
        for (int i = 0; i < tabTexts.size(); i++) {
            final int position = i;
            TextView tab = (TextView) inflater.inflate(R.layout.dropdownmenu_tab, tabMenuView, false);
            tab.setText(tabTexts.get(i));
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTabClicked(position);
                }
            });
            tabMenuView.addView(tab);
            // popupViews needs an entry for every tab except the last, and entries beyond that are
            // ignored. With a single text, that tab is the switch and there are no panels.
            if (i < tabTexts.size() - 1) {
                View popup = popupViews.get(i);
                // Panels start hidden, and only the clicked tab's panel is shown.
                popup.setVisibility(GONE);
                popupMenuViews.addView(popup, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            } else {
                switchTab = tab;
                switchTab.setText(R.string.dropdownmenu_grid);
            }
        }
        // Index 0 puts the content beneath anything the layout already holds in the container, so
        // those views draw over it.
        containerView.addView(contentView, 0, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void onTabClicked(int position) {
        TextView tab = (TextView) tabMenuView.getChildAt(position);
        if (tab == switchTab) {
            // The switch tab shuts any open panel first. It then flips the mode and shows the
            // label of the mode it would switch to next.
            closeMenu();
            gridMode = !gridMode;
            switchTab.setText(gridMode ? R.string.dropdownmenu_list : R.string.dropdownmenu_grid);
            if (switchListGridListener != null) {
                switchListGridListener.onSwitchListGrid(gridMode);
            }
            return;
        }
        // A second click on the open tab shuts its panel.
        if (position == currentTabPosition) {
            closeMenu();
            return;
        }
        // When moving from one panel to another, with panel 0 open, clicking tab 1 greys tab 0 and
        // hides panel 0. It then marks tab 1 and shows panel 1 while the mask stays up.
        if (currentTabPosition != -1) {
            ((TextView) tabMenuView.getChildAt(currentTabPosition)).setTextColor(TEXT_UNSELECTED);
            popupMenuViews.getChildAt(currentTabPosition).setVisibility(GONE);
        }
        currentTabPosition = position;
        tab.setTextColor(TEXT_SELECTED);
        popupMenuViews.getChildAt(position).setVisibility(VISIBLE);
        popupMenuViews.setVisibility(VISIBLE);
        maskView.setVisibility(VISIBLE);
        // The listener hears only about panels being opened, not about panels closing or the
        // switch tab.
        if (tabClickListener != null) {
            tabClickListener.onTabClick(position);
        }
    }

    /**
     * Sets the label of the open tab.
     */
    public void setTabText(String text) {
        // Does nothing when no panel is open.
        if (currentTabPosition != -1) {
            ((TextView) tabMenuView.getChildAt(currentTabPosition)).setText(text);
        }
    }

    public boolean isShowing() {
        return currentTabPosition != -1;
    }

    public void closeMenu() {
        // Does nothing when the menu is already closed.
        if (currentTabPosition == -1) {
            return;
        }
        ((TextView) tabMenuView.getChildAt(currentTabPosition)).setTextColor(TEXT_UNSELECTED);
        popupMenuViews.getChildAt(currentTabPosition).setVisibility(GONE);
        popupMenuViews.setVisibility(GONE);
        maskView.setVisibility(GONE);
        // Setting -1 makes isShowing report false, and the next tab click opens a panel from
        // scratch.
        currentTabPosition = -1;
    }

    public void setOnSwitchListGridListener(SwitchListGridListener listener) {
        this.switchListGridListener = listener;
    }

    public void setOnTabClickListener(TabClickListener listener) {
        this.tabClickListener = listener;
    }

    public interface SwitchListGridListener {
        void onSwitchListGrid(boolean isGridView);
    }

    public interface TabClickListener {
        void onTabClick(int position);
    }
}
