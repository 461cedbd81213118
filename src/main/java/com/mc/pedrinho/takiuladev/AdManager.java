package com.mc.pedrinho.takiuladev;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which this build does not include: no ad is loaded, and the ad
 * panel stays as it is.
 */
public class AdManager {

	static void loadContentAd(Context context, LinearLayout adPanel) {
	}

	static void onActivityRestart() {
	}
}
