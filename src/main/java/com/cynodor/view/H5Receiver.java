package com.cynodor.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cynodor.view.activity.MessageListActivity;

/**
 * Any broadcast opens MessageListActivity; the intent's contents are ignored.
 */
public class H5Receiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        BaseActivity.showActivity(context, MessageListActivity.class);
    }
}
