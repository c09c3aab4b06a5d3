package com.cynodor.view;

import android.app.Activity;

import com.cynodor.view.activity.DetailsFragmentActivity;
import com.cynodor.view.activity.HomeFragmentActivity;
import com.cynodor.view.activity.MessageCenterActivity;
import com.cynodor.view.activity.WinOrderDetailActivity;

/**
 * Singleton that tracks state of different activities.
 */
public class ActivityRegistry {
    /**
     * Created eagerly at class load, so getInstance never returns null.
     */
    private static ActivityRegistry instance = new ActivityRegistry();
    public static ActivityRegistry getInstance() {
        return instance;
    }

    private ActivityRegistry() {}

    /**
     * Each activity field holds a strong reference until its setter is called again, for example
     * with null.
     */
    private Activity currentActivity;
    private HomeFragmentActivity homeActivity;
    private MessageCenterActivity messageCenterActivity;
    private DetailsFragmentActivity detailsActivity;
    private WinOrderDetailActivity winOrderDetailActivity;

    public MessageCenterActivity getMessageCenterActivity() {
        return messageCenterActivity;
    }

    public DetailsFragmentActivity getDetailsActivity() {
        return detailsActivity;
    }

    public WinOrderDetailActivity getWinOrderDetailActivity() {
        return winOrderDetailActivity;
    }

    public HomeFragmentActivity getHomeActivity() {
        return homeActivity;
    }

    /**
     * Called when an activity is created.
     */
    public void onActivityCreated(Activity activity) {
    }

    /**
     * Called when an activity is resumed.
     */
    public void onActivityResumed(Activity activity) {
        // Points to whichever BaseFragmentActivity resumed last.
        currentActivity = activity;
    }

    /**
     * Called when an activity is paused.
     */
    public void onActivityPaused(Activity activity) {
        // Cleared on every pause, so it is null between one activity pausing and the next
        // resuming.
        currentActivity = null;
    }

    /**
     * Called when an activity is destroyed.
     */
    public void onActivityDestroyed(Activity activity) {
    }

    public void setHomeActivity(HomeFragmentActivity homeActivity) {
        this.homeActivity = homeActivity;
    }

    public void setMessageCenterActivity(MessageCenterActivity messageCenterActivity) {
        this.messageCenterActivity = messageCenterActivity;
    }

    public void setDetailsActivity(DetailsFragmentActivity detailsActivity) {
        this.detailsActivity = detailsActivity;
    }

    public void setWinOrderDetailActivity(WinOrderDetailActivity winOrderDetailActivity) {
        this.winOrderDetailActivity = winOrderDetailActivity;
    }
}
