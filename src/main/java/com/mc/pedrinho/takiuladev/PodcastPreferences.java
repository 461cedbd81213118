package com.mc.pedrinho.takiuladev;

import android.content.Context;

public class PodcastPreferences {

	/**
	 * The app has one player, which streams or plays local files alike.
	 */
	static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
