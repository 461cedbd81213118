package com.mc.pedrinho.takiuladev;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs the given blink step every interval on the main thread while running is set.
 */
public class BlinkTimer {
	boolean running;
	final long interval = 500;
	final Handler handler = new Handler(Looper.getMainLooper());
	final Runnable runnable;

	BlinkTimer(final Runnable blink) {
		runnable = new Runnable() {
			@Override
			public void run() {
				blink.run();
				if (running) {
					handler.postDelayed(this, interval);
				}
			}
		};
	}
}
