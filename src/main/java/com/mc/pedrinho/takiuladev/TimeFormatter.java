package com.mc.pedrinho.takiuladev;

import java.util.Locale;

public class TimeFormatter {

	/**
	 * Milliseconds as minutes and seconds, for example 75000 gives "1:15".
	 */
	static String format(int ms) {
		int seconds = ms / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
