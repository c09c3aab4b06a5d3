/*
 * Keeps the last Context and its Toast in static fields. makeToast compares contexts by identity
 * and either rewrites that Toast or creates and stores a new one. The public show methods wrap
 * everything in try blocks, so failures are only printed.
 */
package com.cynodor.tools;

import android.content.Context;
import android.widget.Toast;

/**
 * 同一Context下复用Toast,更新文字而不是使Toast队列重复显示
 */
public class ToastUtil {

    private static Context lastContext = null;
    private static Toast lastToast = null;

    private static Toast makeToast(Context context, String string) {
        Toast toast = null;
        try {
            if (lastContext == context) {
                lastToast.setText(string);
                lastToast.setDuration(Toast.LENGTH_SHORT);
                toast = lastToast;
            } else {
                lastContext = context;
                toast = Toast.makeText(context, string, Toast.LENGTH_SHORT);
                lastToast = toast;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return toast;
    }

    /**
     * 显示Toast提示
     */
    public static void showToast(Context context, String content) {
        try {
            if (!StringUtil.isEmpty(content)) {
                // Null or empty text shows nothing. If makeToast failed and returned null, the
                // resulting exception is caught below.
                makeToast(context, content).show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 显示Toast提示
     */
    public static void showToastById(Context context, int id) {
        try {
            // Resolves the string resource first, so an unknown id is caught here and nothing is
            // shown.
            String content = context.getResources().getString(id);
            showToast(context, content);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
