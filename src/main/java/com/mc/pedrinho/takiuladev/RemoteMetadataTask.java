package com.mc.pedrinho.takiuladev;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags and bitrate of a remote audio file, given by its URL.
 */
public class RemoteMetadataTask extends MetadataTask<String> {

	public RemoteMetadataTask(Listener listener) {
		super(listener);
	}

	@Override
	protected StreamInfo doInBackground(String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(uris[0], new HashMap<String, String>());
			return readTags(retriever);
		} catch (RuntimeException e) {
			// unreachable or unreadable file
			return null;
		} finally {
			release(retriever);
		}
	}
}
