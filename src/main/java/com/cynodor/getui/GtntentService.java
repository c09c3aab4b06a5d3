package com.cynodor.getui;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.cynodor.account.MessageCountDao;
import com.cynodor.view.ActivityRegistry;
import com.cynodor.view.DDApplication;
import com.cynodor.view.activity.WindialogActivity;
import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.message.GTTransmitMessage;

import org.json.JSONObject;

/**
 * Hears the push SDK. A transparent message carries a JSON payload {"type": message type,
 * "order_id": order of a win}: the type's unread count goes up by one and the message badges are
 * redrawn; a win (type "1") with an order opens WindialogActivity.
 */
public class GtntentService extends GTIntentService {

    @Override
    public void onReceiveMessageData(Context context, GTTransmitMessage msg) {
        try {
            JSONObject payload = new JSONObject(new String(msg.getPayload(), "UTF-8"));
            String type = payload.optString("type");
            DDApplication app = (DDApplication) getApplication();
            MessageCountDao.increaseCount(context, type, 1, app.getUid());
            if ("1".equals(type) && payload.has("order_id")) {
                Intent intent = new Intent(context, WindialogActivity.class);
                intent.putExtra("order_id", payload.getString("order_id"));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
            // The screens showing counts are redrawn on the main thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (ActivityRegistry.getInstance().getHomeActivity() != null) {
                        ActivityRegistry.getInstance().getHomeActivity().refreshMessageBadge();
                    }
                    if (ActivityRegistry.getInstance().getMessageCenterActivity() != null) {
                        ActivityRegistry.getInstance().getMessageCenterActivity().refreshMessageList();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
