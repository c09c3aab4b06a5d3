/*
 * Logs a failed request's id and message, then shows the user one fixed poor-network toast,
 * whatever the cause.
 */
package com.cynodor.network;

import android.content.Context;

import com.cynodor.R;
import com.cynodor.tools.LogUtil;
import com.cynodor.tools.ToastUtil;

/**
 * The one place a failed request is reported to the user.
 */
public class NetworkErrorHandler {

    /** Logs the failure of request id and shows the poor-network toast on context. */
    public static void showNetworkError(int id, String message, Context context) {
        LogUtil.logError("network", "request " + id + " failed: " + message);
        // The message goes only to the log; the user always sees the same text.
        ToastUtil.showToastById(context, R.string.network_poor);
    }
}
