// Stands in for PushManager of the getui push SDK (com.igexin.sdk). There is no push server here:
// initialize gives this install a client id (kept in the app's preferences), starts the app's push
// service and hands the id to the registered intent service; aliases are kept in the preferences.
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushManager {
    private static final String PREFS = "getui";
    private static final String KEY_CLIENT_ID = "client_id";
    private static final String KEY_ALIAS = "alias";
    private static final PushManager INSTANCE = new PushManager();

    private Class<? extends GTIntentService> intentService;
    private String clientId;

    private PushManager() {
    }

    public static PushManager getInstance() {
        return INSTANCE;
    }

    /** The service that receives the client id. */
    public void registerPushIntentService(Context context, Class<? extends GTIntentService> service) {
        intentService = service;
    }

    public void initialize(Context context, Class<?> pushService) {
        SharedPreferences prefs = prefs(context);
        clientId = prefs.getString(KEY_CLIENT_ID, null);
        if (clientId == null) {
            clientId = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_CLIENT_ID, clientId).apply();
        }
        context.startService(new Intent(context, pushService));
        if (intentService != null) {
            context.startService(new Intent(context, intentService).putExtra(GTIntentService.EXTRA_CLIENT_ID, clientId));
        }
    }

    /** The client id, or null before initialize. */
    public String getClientid(Context context) {
        return clientId;
    }

    public boolean bindAlias(Context context, String alias) {
        prefs(context).edit().putString(KEY_ALIAS, alias).apply();
        return true;
    }

    /** Drops the alias when it is the bound one; isSelf: only this device (the only one here). */
    public boolean unBindAlias(Context context, String alias, boolean isSelf) {
        SharedPreferences prefs = prefs(context);
        if (alias == null || !alias.equals(prefs.getString(KEY_ALIAS, null))) {
            return false;
        }
        prefs.edit().remove(KEY_ALIAS).apply();
        return true;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
