/*
 * Bridges Android's CountDownTimer to a Handler. Each tick sends a message with what 1 and the
 * remaining milliseconds as obj, and finishing sends what -1, so the Handler's owner updates its
 * UI from messages instead of subclassing the timer.
 */
package com.cynodor.view.widget;

import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;

public class CountdownTickTimer extends CountDownTimer {
	private Handler handler;
	
	public CountdownTickTimer(long millisInFuture, long countDownInterval, Handler handler) {  
		super(millisInFuture, countDownInterval);  
		this.handler = handler;
	}

	@Override  
	public void onTick(long millisUntilFinished) { 
		if (handler != null) {
			Message msg = new Message();
			msg.what = 1;
			msg.obj = millisUntilFinished;
			handler.sendMessage(msg);
		}
	}

	@Override  
	public void onFinish() {  
		if (handler != null) {
			Message msg = new Message();
			msg.what = -1;
			handler.sendMessage(msg);
		}
	}
	
	/**
	 * Cancelling a CountDownTimer does not run onFinish, so it is called directly here to make the
	 * handler still receive the -1 message.
	 */
	public void cancelAndFinish(){
		this.cancel();
		this.onFinish();
	}
}
