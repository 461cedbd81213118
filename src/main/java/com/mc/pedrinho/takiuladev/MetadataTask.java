package com.mc.pedrinho.takiuladev;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Fetches a track's metadata in the background and hands it to the listener on the main thread.
 * doInBackground returns null on failure, which the listener gets as onMetadataFailed. A cancelled
 * task calls neither.
 */
public abstract class MetadataTask<P> extends AsyncTask<P, Void, StreamInfo> {

	public interface Listener {
		void onMetadataReady(StreamInfo info);

		void onMetadataFailed();
	}

	private final Listener listener;

	protected MetadataTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected void onPostExecute(StreamInfo info) {
		if (info != null) {
			listener.onMetadataReady(info);
		} else {
			listener.onMetadataFailed();
		}
	}

	/**
	 * Reads the tags of the retriever's data source: the song is "artist - title", or the title
	 * alone without an artist; the bitrate is given in kbit/s.
	 */
	static StreamInfo readTags(MediaMetadataRetriever retriever) {
		String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
		String song = title;
		if (title != null && title.length() > 0 && artist != null && artist.length() > 0) {
			song = artist + " - " + title;
		}
		StreamInfo info = new StreamInfo(song);
		if (bitrate != null) {
			info.bitrate = Integer.parseInt(bitrate) / 1000;
		}
		return info;
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException e) {
			// nothing more to free
		}
	}
}
