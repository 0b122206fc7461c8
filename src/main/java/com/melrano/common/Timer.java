/*
 * Runs a callback after a delay, once or repeatedly, on one background HandlerThread shared by all
 * Timer instances. The runnable calls timeout() and then reposts itself while repeat is set,
 * reading millSecond at that moment, so later calls change a running timer.
 */
package com.melrano.common;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * Simple timer code
 */

public class Timer {
	private static final String THREAD_NAME = "timer_handler_thread";
	private static final HandlerThread handlerThread;

	static {
		handlerThread = new HandlerThread(THREAD_NAME);
	}

	private TimerCallback timerCallback;
	private Handler handler;
	private Runnable runnable;
	private long millSecond;
	private boolean repeat;

	public Timer(TimerCallback timerCallback) {
		this.timerCallback = timerCallback;
		// The first Timer built starts the shared thread, and its looper backs every handler.
		if (!handlerThread.isAlive())
			handlerThread.start();
		handler = new Handler(handlerThread.getLooper());
		runnable = new Runnable() {
			@Override
			public void run() {
				Timer.this.timerCallback.timeout();
				if (repeat)
					handler.postDelayed(runnable, millSecond);
			}
		};
	}

	public Timer(TimerCallback timerCallback, long millSecond) {
		this(timerCallback);
		startTimer(millSecond,false);
	}

	public Timer(TimerCallback timerCallback, long millSecond, boolean repeat) {
		this(timerCallback);
		startTimer(millSecond, repeat);
	}

	public void startTimer(long millSecond) {
		startTimer(millSecond, false);
	}

	public void startTimer(long millSecond, boolean repeat) {
		this.millSecond = millSecond;
		this.repeat = repeat;
		// Removing any pending run first keeps a restart from leaving two posts queued.
		handler.removeCallbacks(runnable);
		handler.postDelayed(runnable, millSecond);
	}

	public void stopTimer() {
		// Also ends a repeat, so a timeout that stops its own timer is not posted again.
		repeat = false;
		handler.removeCallbacks(runnable);
	}

	/**
	 * Posts the callback with no delay as a one-shot, ending any repeat.
	 */
	public void fireTimer() {
		startTimer(0, false);
	}

	public static interface TimerCallback {
		public void timeout();
	}

}
