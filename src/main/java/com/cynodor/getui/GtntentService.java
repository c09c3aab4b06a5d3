/*
 * Handles each pass-through push message inside one try block: it parses the payload, counts it as
 * unread for the current user, may open the win screen, posts a notification and finally redraws
 * the badges. Any failure, such as a payload that is not JSON, is printed, and the steps after the
 * failing one do not run.
 */
package com.cynodor.getui;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import com.cynodor.account.MessageCountDao;
import com.cynodor.view.ActivityRegistry;
import com.cynodor.view.DDApplication;
import com.cynodor.view.H5Receiver;
import com.cynodor.view.activity.WindialogActivity;
import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.message.GTTransmitMessage;

import org.json.JSONObject;

/**
 * Hears the push SDK. A transparent message carries a JSON payload {"type": message type,
 * "title", "content", "order_id": order of a win}: the type's unread count goes up by one, the
 * message badges are redrawn and the message is shown in the notification bar, whose tap reaches
 * H5Receiver (the message list); a win (type "1") with an order opens WindialogActivity.
 */
public class GtntentService extends GTIntentService {

    @Override
    public void onReceiveMessageData(Context context, GTTransmitMessage msg) {
        try {
            // The payload bytes are decoded as UTF-8; a payload that is not a JSON object throws
            // here, before anything is counted.
            JSONObject payload = new JSONObject(new String(msg.getPayload(), "UTF-8"));
            // optString does not throw for a missing type, so such a message is still counted and
            // notified.
            String type = payload.optString("type");
            DDApplication app = (DDApplication) getApplication();
            // The count is kept per user through the application's uid, so a message counts for
            // whoever is signed in now.
            MessageCountDao.increaseCount(context, type, 1, app.getUid());
            if ("1".equals(type) && payload.has("order_id")) {
                Intent intent = new Intent(context, WindialogActivity.class);
                intent.putExtra("order_id", payload.getString("order_id"));
                // NEW_TASK is needed because the start comes from a service context, not from an
                // activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
            notifyMessage(context, payload);
            // The screens showing counts are redrawn on the main thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Either screen may be absent from the registry, so each is checked for null
                    // before being redrawn.
                    if (ActivityRegistry.getInstance().getHomeActivity() != null) {
                        ActivityRegistry.getInstance().getHomeActivity().refreshMessageBadge();
                    }
                    if (ActivityRegistry.getInstance().getMessageCenterActivity() != null) {
                        ActivityRegistry.getInstance().getMessageCenterActivity().refreshMessageCounts();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void notifyMessage(Context context, JSONObject payload) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            // From API 26 a notification needs a channel; creating one with an existing id does
            // not reset it.
            manager.createNotificationChannel(new NotificationChannel("message", "消息", NotificationManager.IMPORTANCE_DEFAULT));
        }
        // A tap sends a broadcast to H5Receiver; with request code 0 and UPDATE_CURRENT all these
        // notifications share one PendingIntent.
        PendingIntent open = PendingIntent.getBroadcast(context, 0, new Intent(context, H5Receiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The id is the type's hash, so a new message of the same type replaces the previous
        // notification instead of stacking.
        manager.notify(payload.optString("type").hashCode(), new NotificationCompat.Builder(context, "message")
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(payload.optString("title"))
                .setContentText(payload.optString("content"))
                .setContentIntent(open)
                .setAutoCancel(true)
                .build());
    }
}
