/*
 * Walks the app from launch to its home tabs in one Robolectric run, with native graphics on a 360
 * by 640 dp xhdpi screen, saving a PNG of each screen it reaches. It starts the API server
 * replacement on a free port, publishes its URL as api.base and sets fixed location properties. It
 * then follows each started intent through started(), answering the first-run permission request
 * and paging through the guide when they appear. idle() pumps the main looper for real time so
 * answers from other threads get delivered, and save() draws the decor view into a bitmap. The
 * server is stopped in finally even when a step throws.
 */
package com.cynodor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.cynodor.view.activity.HomeFragmentActivity;
import com.cynodor.view.activity.NavigateActivity;
import com.cynodor.view.activity.SplashActivity;
import com.cynodor.view.widget.FragmentTabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import apiserver.ApiServer;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a phone would: the API server replacement on a free loopback port, the
 * launcher activity, the splash, the guide of a first run, and home with its tabs. Saves a PNG
 * of each screen it reaches under target/screens/. Kept out of the normal test run; the README
 * names the command that runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {
    private final File screens = new File("target/screens");

    @Test
    public void start() throws Exception {
        // Port 0 lets the server take any free port; the property is built from the port it
        // actually got.
        ApiServer server = new ApiServer();
        server.start(0);
        System.setProperty("api.base", "http://127.0.0.1:" + server.port());
        // where the AMap stand-in says the phone is
        System.setProperty("location.lat", "22.5333");
        System.setProperty("location.lng", "113.9304");
        System.setProperty("location.province", "广东省");
        System.setProperty("location.city", "深圳市");
        System.setProperty("location.district", "南山区");
        // save writes straight into this folder and FileOutputStream creates no parent folders, so
        // the folder is made up front.
        screens.mkdirs();
        try {
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
            idle(300);
            save(splash, "1-splash");
            // the permission dialog of a first start: the user allows all
            ShadowActivity.PermissionsRequest asked = shadowOf(splash).getLastRequestedPermission();
            if (asked != null) {
                // The system's permission screen is recorded as a started activity; taking it off
                // the queue lets started() find the app's next screen instead.
                shadowOf(splash).getNextStartedActivity();
                shadowOf(splash.getApplication()).grantPermissions(asked.requestedPermissions);
                // A new int array is all zeros, which is PERMISSION_GRANTED, so every requested
                // permission reads as allowed.
                int[] granted = new int[asked.requestedPermissions.length];
                splash.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
            }
            idle(3000);
            // Whichever screen the splash opened after the pause is built here; a NavigateActivity
            // means the guide of a first run.
            Activity next = started(splash);
            if (next instanceof NavigateActivity) {
                ViewPager pager = next.findViewById(R.id.viewPager);
                // Each guide page is set without scroll animation so the capture after 300 ms
                // shows a settled page.
                for (int page = 0; page < pager.getAdapter().getCount(); page++) {
                    pager.setCurrentItem(page, false);
                    idle(300);
                    save(next, "2-guide-" + (page + 1));
                }
                // Clicking this view on the guide leaves it, and the screen it starts is then
                // built the same way.
                next.findViewById(R.id.splash).performClick();
                idle(100);
                next = started(next);
            }
            idle(4000);
            if (next instanceof HomeFragmentActivity) {
                // the first home shows the receive-beans guide; "知道了" closes it
                View know = next.getWindow().getDecorView().findViewById(R.id.guide_view);
                if (know != null) {
                    save(next, "3-home-guide");
                    know.performClick();
                    idle(300);
                }
            }
            save(next, "3-home");
            if (next instanceof HomeFragmentActivity) {
                // the draws below the header
                ListView list = next.findViewById(R.id.load_more_grid_view);
                // Scrolling by two thirds of the list height moves the header up so the draws
                // below it appear in the capture.
                list.scrollListBy(list.getHeight() * 2 / 3);
                idle(300);
                save(next, "3-home-draws");
                FragmentTabHost tabs = next.findViewById(android.R.id.tabhost);
                // Tabs are switched directly on the tab host, with longer waits so each tab's
                // requests can answer before the capture.
                tabs.setCurrentTab(1);
                idle(3000);
                save(next, "4-lottery");
                tabs.setCurrentTab(2);
                idle(1000);
                save(next, "5-mine");
            }
        } finally {
            server.stop();
        }
    }

    /** The screen the activity started, created as the system would. */
    private static Activity started(Activity from) {
        // A null intent means the activity launched nothing, which fails the run with the
        // launching screen's name.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            throw new AssertionError(from.getClass().getSimpleName() + " started no screen");
        }
        Class<? extends Activity> type;
        try {
            // The class is resolved from the intent's component name so the activity is built with
            // its real type and the very same intent.
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Runs the main looper for a while, letting the server's answers come back. */
    private static void idle(long millis) throws InterruptedException {
        // Each round advances looper time by 50 ms and sleeps 10 ms so threads outside the looper
        // can post their answers; the loop ends by wall-clock time, so idle(300) takes roughly 300
        // ms of real time.
        ShadowLooper looper = shadowOf(getMainLooper());
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            looper.idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /** Draws the activity's window into a PNG. */
    private void save(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's size, which setup() has already laid out, and the
        // whole window is drawn into it.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File(screens, name + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen " + activity.getClass().getSimpleName() + ": " + file.getAbsolutePath());
    }
}
