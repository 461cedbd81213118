package com.mc.pedrinho.takiuladev;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the public folder of a sound type, adds it to the media store and makes it
 * the default ringtone, notification sound or alarm. Started by the screen once the write-settings
 * and storage permissions are granted; the answer is a local broadcast.
 */
public class SetRingtoneService extends IntentService {

	private final static String PREFIX = "com.example.musicapp.SetRingtoneService.";
	private final static String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	private final static String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	private final static String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	private final static String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
	private final static String BROADCAST_ERROR = PREFIX + "ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

		boolean set = false;
		try {
			File file = copyTrack(item, folder, type);
			Uri soundUri = addToMediaStore(file, item.title, type);
			if (soundUri != null) {
				RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
				set = true;
			}
		} catch (IOException | SecurityException e) {
			e.printStackTrace();
		}

		Intent answer = new Intent(set ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
		answer.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
	}

	private static String publicFolder(int type) {
		switch (type) {
			case RingtoneManager.TYPE_NOTIFICATION:
				return Environment.DIRECTORY_NOTIFICATIONS;
			case RingtoneManager.TYPE_ALARM:
				return Environment.DIRECTORY_ALARMS;
			default:
				return Environment.DIRECTORY_RINGTONES;
		}
	}

	// Copies the track under its own file name into the public folder of the type
	private File copyTrack(AudioItem item, String folder, int type) throws IOException {
		File dir = Environment.getExternalStoragePublicDirectory(publicFolder(type));
		dir.mkdirs();
		File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());

		InputStream in;
		if (item.isAsset()) {
			String path = folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri;
			in = getAssets().open(path);
		} else {
			// A file already in the audio cache is copied from there instead of downloaded again
			String cachedPath = null;
			AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
			if (cacheMap != null && cacheMap.isCached(item.uri)) {
				cachedPath = cacheMap.getFilePath(item.uri);
			}
			if (cachedPath != null && new File(cachedPath).exists()) {
				in = new FileInputStream(cachedPath);
			} else {
				in = new URL(item.uri).openConnection().getInputStream();
			}
		}

		try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = input.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		}
		return file;
	}

	// Registers the file as a sound of the given type; returns its media store uri or null
	private Uri addToMediaStore(File file, String title, int type) {
		String path = file.getAbsolutePath();
		ContentValues values = new ContentValues();
		values.put(MediaStore.Audio.Media.DATA, path);
		values.put(MediaStore.Audio.Media.TITLE, title);
		values.put(MediaStore.Audio.Media.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
		values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

		// The public folders are on external storage. The store keeps one entry per file, so a file
		// set before has its entry updated.
		Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		ContentResolver resolver = getContentResolver();
		try (Cursor cursor = resolver.query(table, new String[]{MediaStore.Audio.Media._ID},
				MediaStore.Audio.Media.DATA + "=?", new String[]{path}, null)) {
			if (cursor != null && cursor.moveToFirst()) {
				Uri soundUri = ContentUris.withAppendedId(table, cursor.getLong(0));
				resolver.update(soundUri, values, null, null);
				return soundUri;
			}
		}
		return resolver.insert(table, values);
	}
}
