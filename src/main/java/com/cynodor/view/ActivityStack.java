/*
 * Keeps a process-wide list of open activities in a single instance created up front. Screens
 * register and unregister themselves. finishActivity and finishAllActivity take screens off the
 * list and call finish on each.
 */
package com.cynodor.view;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * The app's open screens (BaseActivity and BaseFragmentActivity add and remove themselves), so
 * one screen can close others or all of them.
 */
public class ActivityStack {
    private static ActivityStack instance = new ActivityStack();
    /**
     * Used as a list: entries are appended and removed by identity, never popped.
     */
    private final Stack<Activity> activities = new Stack<Activity>();

    public static ActivityStack getInstance() {
        return instance;
    }

    private ActivityStack() {}

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    /**
     * Finishes every open screen of the given class.
     */
    public void finishActivity(Class<?> cls) {
        // Iterates over a copy so that removing entries doesn't disturb the loop. Only the exact
        // class matches, not its subclasses.
        for (Activity activity : new ArrayList<Activity>(activities)) {
            if (activity.getClass().equals(cls)) {
                activities.remove(activity);
                activity.finish();
            }
        }
    }

    public void finishAllActivity() {
        List<Activity> open = new ArrayList<Activity>(activities);
        // The list is emptied before the screens are finished, so later removeActivity calls from
        // those screens remove nothing.
        activities.clear();
        for (Activity activity : open) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    /**
     * Leaves the app by finishing every open screen; the process itself is left to the system.
     */
    public void appExit(Context context) {
        finishAllActivity();
    }
}
