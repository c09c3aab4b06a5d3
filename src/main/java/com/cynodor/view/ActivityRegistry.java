package com.cynodor.view;

import android.app.Activity;

import com.cynodor.callback.QuadStringListener;
import com.cynodor.callback.TripleStringCallback;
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

    private final EventCenter eventCenter = new EventCenter();

    public EventCenter getEventCenter() {
        return eventCenter;
    }

    /**
     * Called when an activity is created.
     */
    public void onActivityCreated(Activity activity) {
        // The screens other screens refresh register here by type.
        if (activity instanceof HomeFragmentActivity) {
            setHomeActivity((HomeFragmentActivity) activity);
        } else if (activity instanceof MessageCenterActivity) {
            setMessageCenterActivity((MessageCenterActivity) activity);
        } else if (activity instanceof DetailsFragmentActivity) {
            setDetailsActivity((DetailsFragmentActivity) activity);
        } else if (activity instanceof WinOrderDetailActivity) {
            setWinOrderDetailActivity((WinOrderDetailActivity) activity);
        }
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
        // Cleared only if it is still the registered one; a newer screen of the same type stays.
        if (activity == homeActivity) {
            setHomeActivity(null);
        } else if (activity == messageCenterActivity) {
            setMessageCenterActivity(null);
        } else if (activity == detailsActivity) {
            setDetailsActivity(null);
        } else if (activity == winOrderDetailActivity) {
            setWinOrderDetailActivity(null);
        }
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

    /**
     * Passes the home screen's activity results (a chosen city, a draw's new state) to the home
     * page, which registers itself each time its view is made: the latest registration wins.
     */
    public static class EventCenter implements TripleStringCallback, QuadStringListener {
        private TripleStringCallback cityCallback;
        private QuadStringListener stateListener;

        public void addTripleStringCallback(TripleStringCallback callback) {
            cityCallback = callback;
        }

        public void addQuadStringListener(QuadStringListener listener) {
            stateListener = listener;
        }

        @Override
        public void onResult(String name, String cityId, String cityLevel) {
            cityCallback.onResult(name, cityId, cityLevel);
        }

        @Override
        public void onQuadEvent(String activityId, String partNumber, String winStatus, String activityStatus) {
            stateListener.onQuadEvent(activityId, partNumber, winStatus, activityStatus);
        }
    }
}
