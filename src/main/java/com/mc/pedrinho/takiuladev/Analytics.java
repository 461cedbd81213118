package com.mc.pedrinho.takiuladev;

import android.util.Log;

/**
 * Stand-in for the analytics service, which this build does not include: each event is written
 * to the log instead.
 */
public class Analytics {

	static void logEvent(String category, String action, String label) {
		Log.i("Analytics", category + " / " + action + " / " + label);
	}

	static void logDetailEvent(String category, String action, String detail) {
		Log.i("Analytics", category + " / " + action + " (detail) / " + detail);
	}
}
