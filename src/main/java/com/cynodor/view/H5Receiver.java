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
        // a receiver is no activity: the screen needs a task of its own
        context.startActivity(new Intent(context, MessageListActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
