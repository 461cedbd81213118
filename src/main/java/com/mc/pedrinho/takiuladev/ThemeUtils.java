package com.mc.pedrinho.takiuladev;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours and references from themes. A colour a theme does not set reads as -1.
 */
public class ThemeUtils {

	/**
	 * The colours of one theme: its primary, its accent and its secondary text colour.
	 */
	static class Swatch {
		int primary;
		int accent;
		int secondary;
	}

	static int resolveColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		context.getTheme().resolveAttribute(attr, value, true);
		return value.data;
	}

	/**
	 * Gives 0 when the attribute is not set.
	 */
	static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	static Swatch getSwatch(Context context, int themeRes) {
		Swatch swatch = new Swatch();
		swatch.primary = readColor(context, themeRes, R.attr.colorPrimary);
		swatch.accent = readColor(context, themeRes, R.attr.colorAccent);
		swatch.secondary = readColor(context, themeRes, android.R.attr.textColorSecondary);
		return swatch;
	}

	private static int readColor(Context context, int themeRes, int attr) {
		TypedArray array = context.obtainStyledAttributes(themeRes, new int[]{attr});
		int color = array.getColor(0, -1);
		array.recycle();
		return color;
	}

	static int getPrimaryColor(Swatch swatch) {
		return swatch.primary;
	}

	static int getSecondaryColor(Swatch swatch, int fallback) {
		return swatch.secondary != -1 ? swatch.secondary : fallback;
	}
}
