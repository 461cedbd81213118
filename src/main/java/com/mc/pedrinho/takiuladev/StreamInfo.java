package com.mc.pedrinho.takiuladev;

/**
 * What a metadata task found about a track: the Shoutcast numbers of a live stream, or the tagged
 * song and bitrate of a file. none() is the shared "no info" instance, compared by identity.
 */
public class StreamInfo {
	private static final StreamInfo NONE = new StreamInfo("");

	/** Stream status, 0 = offline. */
	public int status;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	/** kbit/s */
	public int bitrate;
	private final String currentSong;

	StreamInfo(String currentSong) {
		this.currentSong = currentSong != null ? currentSong : "";
	}

	public static StreamInfo none() {
		return NONE;
	}

	/** The song now playing, "" when unknown. */
	public String getCurrentSong() {
		return currentSong;
	}
}
