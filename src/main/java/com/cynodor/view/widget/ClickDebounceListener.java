/*
 * Forwards a click to onDebouncedClick, which subclasses override, only if more than one second
 * has passed since the last accepted click.
 */
package com.cynodor.view.widget;

import android.view.View;

/**
 * 防止重复点击
 */

public class ClickDebounceListener implements View.OnClickListener {
    /**
     * 最后一次单击的时间
     */
    private long lastClickTime;

    @Override
    public void onClick(View v) {
        if (isClickAllowed()){
            onDebouncedClick(v);
        }
    }

    /**
     * 是否允许点击
     */
    private boolean isClickAllowed() {
        long currentTime = System.currentTimeMillis();
        // lastClickTime starts at 0, so the first click passes. A rejected click does not move the
        // timer, so clicks at 0.6 s and 1.2 s give reject, then accept.
        if (currentTime - lastClickTime <= 1000) {// 不允许点击
            return false;
        }
        lastClickTime = System.currentTimeMillis();// 记录上一次点击的时间
        return true;// 允许点击
    }

    /**
     * 处理自己的点击事件
     * @param v 被点击的控件
     */
    public void onDebouncedClick(View v) {

    }
}
