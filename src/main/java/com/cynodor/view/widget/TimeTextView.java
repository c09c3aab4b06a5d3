/*
 * A TextView that counts down to an absolute time in milliseconds. setTimes turns the target into
 * remaining time and starts a message on the main looper that redraws the seconds and reposts
 * itself each second until the time runs out. Detaching from the window removes the pending
 * message to end the chain.
 */
package com.cynodor.view.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeTextView extends TextView{

	SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm:ss");
	long remainingMillis;
	private boolean ticking = true;
	public TimeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TimeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Without this, the self-reposting message would keep updating the view after it left the
		// window.
		tickHandler.removeMessages(0);
	}

	@SuppressLint("NewApi")
	public void setTimes(long mT) {
		Date date = new Date();  
	    long t2 = date.getTime();  
	    // The target is compared with the current clock. A target 5500 ms ahead shows 6s, then 5s
	    // and so on down to 1s. A target already past hides the view.
	    remainingMillis = mT - t2;
	    if (remainingMillis > 0) {
	    	// Pending ticks are removed first, so calling setTimes again replaces the countdown
	    	// instead of running two chains.
	    	tickHandler.removeMessages(0);
			tickHandler.sendEmptyMessage(0);
		}else{
			setVisibility(View.GONE);
		}
	}
	
	@SuppressLint("NewApi")
	private Handler tickHandler = new Handler(Looper.getMainLooper()){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				if (ticking) {
					if (remainingMillis > 0) {
						// Shows the remaining seconds (rounded up), then subtracts 1000 per one-second
						// tick. The chain stops once the count is 0 or below.
						setText("倒计时    还有"+((remainingMillis + 999) / 1000)+"s");
						remainingMillis -= 1000;
						tickHandler.sendEmptyMessageDelayed(0, 1000);
					}
				}else{
					setVisibility(View.GONE);
				}
				break;
			}
		};
	};
	
}
