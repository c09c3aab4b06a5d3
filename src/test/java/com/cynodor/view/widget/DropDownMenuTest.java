/*
 * Builds a DropDownMenu with four tab titles and one panel per title. Tapping a tab must open the
 * matching panel and report its index. setTabText must rename the open tab before closeMenu hides
 * the panel. The fourth tab must open no panel and instead flip a list/grid mode on each tap. The
 * tab row is found by id, and its children are taken to be the tabs in title order.
 */
package com.cynodor.view.widget;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cynodor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DropDownMenuTest {

    @Test
    public void tabClickOpensItsPanelAndTheLastTabSwitchesListAndGrid() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DropDownMenu menu = new DropDownMenu(activity, null);
        activity.setContentView(menu);

        // Built as ClassificationDetail*Activity builds it: four titles, the fourth empty, and
        // the brand panel given twice.
        View sortList = new ListView(activity);
        View authPanel = new FrameLayout(activity);
        View brandPanel = new FrameLayout(activity);
        // The panel list is kept the same length as the titles, so the brand panel also fills the
        // fourth tab's slot.
        List<View> panels = new ArrayList<>(Arrays.asList(sortList, authPanel, brandPanel, brandPanel));
        menu.setDropDownMenu(Arrays.asList("综合排序", "认证", "品牌", ""), panels, new FrameLayout(activity));

        final List<Integer> tabs = new ArrayList<>();
        final List<Boolean> modes = new ArrayList<>();
        menu.setOnTabClickListener(new DropDownMenu.TabClickListener() {
            @Override
            public void onTabClick(int position) {
                tabs.add(position);
            }
        });
        menu.setOnSwitchListGridListener(new DropDownMenu.SwitchListGridListener() {
            @Override
            public void onSwitchListGrid(boolean isGridView) {
                modes.add(isGridView);
            }
        });
        ViewGroup tabRow = (ViewGroup) menu.findViewById(R.id.dropdownmenu_tabs);

        tabRow.getChildAt(1).performClick();
        assertEquals(Arrays.asList(1), tabs);
        assertTrue(menu.isShowing());
        assertEquals(View.VISIBLE, authPanel.getVisibility());

        // A pick in the panel renames the open tab and closes the menu.
        menu.setTabText("已认证");
        menu.closeMenu();
        assertFalse(menu.isShowing());
        assertEquals(View.GONE, authPanel.getVisibility());
        assertEquals("已认证", ((TextView) tabRow.getChildAt(1)).getText().toString());

        // Two taps on the fourth tab switch to grid and then back to list. The tab listener does
        // not hear them, so tabs still holds only the earlier 1.
        tabRow.getChildAt(3).performClick();
        tabRow.getChildAt(3).performClick();
        assertEquals(Arrays.asList(true, false), modes);
        assertEquals(Arrays.asList(1), tabs);
    }
}
