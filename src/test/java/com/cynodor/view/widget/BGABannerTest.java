/*
 * Drives a BGABanner inside a Robolectric activity. The adapter fills one page per data entry,
 * auto-play moves the ViewPager forward as the main looper's clock advances, and a click on a page
 * reports that page's model and position to the delegate. The banner's first child is taken to be
 * its ViewPager, and the pager's second child is taken to be the page for index 1.
 */
package com.cynodor.view.widget;

import android.app.Activity;
import android.app.Application;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.cynodor.view.widget.autoscrollviewpager.BGABanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BGABannerTest {

    @Test
    public void pagesAreFilledPlayOnAndATapReportsTheModel() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BGABanner banner = new BGABanner(activity, null);
        activity.setContentView(banner);
        final List<Object> filled = new ArrayList<>();
        final List<Object> clicked = new ArrayList<>();
        // Set up as HomeFragment.showGallery does.
        banner.setDelegate(new BGABanner.Delegate() {
            @Override
            public void onBannerItemClick(BGABanner b, View itemView, Object model, int position) {
                clicked.add(model);
                clicked.add(position);
            }
        });
        banner.setAdapter(new BGABanner.Adapter() {
            @Override
            public void fillBannerItem(BGABanner b, View itemView, Object model, int position) {
                filled.add(model);
            }
        });
        banner.setAutoPlayAble(true);
        banner.setData(Arrays.asList("http://img/1.jpg", "http://img/2.jpg"), null);
        // Running the main looper until idle lets any page setup posted by setData finish before
        // the filled list is checked.
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.<Object>asList("http://img/1.jpg", "http://img/2.jpg"), filled);

        ViewPager pager = (ViewPager) banner.getChildAt(0);
        assertEquals(0, pager.getCurrentItem());
        // The assertion expects exactly one auto-play step, from page 0 to page 1, within three
        // seconds of simulated looper time.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(1, pager.getCurrentItem());

        // The delegate gets the model and its index, so a tap on page 1 records the second data
        // entry followed by the number 1.
        ImageView page = (ImageView) pager.getChildAt(1);
        page.performClick();
        assertEquals(Arrays.<Object>asList("http://img/2.jpg", 1), clicked);
    }
}
