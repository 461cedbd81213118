package com.mc.pedrinho.takiuladev;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubs.StreamServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// The cache jobs through the screen, the remote track on the stand-in server
@RunWith(RobolectricTestRunner.class)
public class CacheJobsTest {
	static final String REMOTE = "http://127.0.0.1:8765/track2.wav";
	private final StreamServer server = new StreamServer(8765, new File("stubs/media"), 8, 64);
	private Host host;
	private ActivityController<Audio486557> controller;
	private Audio486557 a;
	private AudioCacheService cache;

	@Before
	public void setUp() throws Exception {
		server.start();
		host = new Host();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private void launch() {
		controller = host.launch(null);
		a = controller.get();
		cache = host.service(AudioCacheService.class);
		RecyclerView list = a.findViewById(R.id.recycler);
		host.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
	}

	// Long-presses the row; chooses the entry with that label when one is given. Gives the labels.
	private List<String> menu(int row, String choose) {
		RecyclerView list = a.findViewById(R.id.recycler);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		list.findViewHolderForAdapterPosition(row).itemView.performLongClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListAdapter entries = dialog.getListView().getAdapter();
		List<String> labels = new ArrayList<>();
		for (int i = 0; i < entries.getCount(); i++) {
			labels.add(entries.getItem(i).toString());
		}
		if (choose != null) {
			shadowOf(dialog).clickOnItem(labels.indexOf(choose));
			shadowOf(Looper.getMainLooper()).idle();
		} else {
			dialog.dismiss();
		}
		return labels;
	}

	// Whether the saved cache file holds the URI as downloaded
	private boolean fileCaches(String uri) {
		try {
			return AudioCacheLoader.readCache(a, "audio_cache.dat").isCached(uri);
		} catch (java.io.IOException e) {
			return false;
		}
	}

	@Test
	public void downloadCancelDeleteAndReset() throws Exception {
		launch();
		assertFalse(menu(0, null).contains("Download"));
		assertFalse(menu(2, null).contains("Download"));
		// Cancelled while waiting for the downloader: CANCELLED, no file
		menu(1, "Download");
		assertEquals(CacheItem.ItemStatus.QUEUED, cache.getItem(REMOTE).status);
		menu(1, "Cancel download");
		host.until(() -> cache.getItem(REMOTE).status == CacheItem.ItemStatus.CANCELLED);
		assertFalse(new File(cache.getItem(REMOTE).filePath).exists());

		menu(1, "Download");
		host.until(() -> cache.getItem(REMOTE).status == CacheItem.ItemStatus.DOWNLOADED);
		File cached = new File(cache.getItem(REMOTE).filePath);
		assertArrayEquals(Files.readAllBytes(new File("stubs/media/track2.wav").toPath()), Files.readAllBytes(cached.toPath()));
		// The cancel's save wrote the file already: this waits for the download's save
		host.until(() -> fileCaches(REMOTE));

		cache.setItemProgress(REMOTE, 5000);
		menu(1, "Reset progress");
		assertEquals(0, cache.getItem(REMOTE).progress);

		menu(1, "Delete downloaded file");
		host.until(() -> cache.getItem(REMOTE).status == CacheItem.ItemStatus.READY);
		assertFalse(cached.exists());
		assertTrue(menu(1, null).contains("Download"));
	}

	@Test
	public void cacheAndPlayPlaysTheCachedFileAlsoWithoutTheScreen() {
		launch();
		menu(1, "Cache and play");
		AudioService audio = host.service(AudioService.class);
		host.until(() -> audio.isPlaying() && REMOTE.equals(audio.getCurrentItem().uri));
		assertFalse(audio.isStreaming());

		// The screen is gone and the player with it: the download's play intent reloads the
		// playlist through the playlist manager
		menu(1, "Delete downloaded file");
		host.until(() -> !cache.isCached(REMOTE));
		menu(1, "Cache and play");
		controller.pause().stop().destroy();
		host.forget(AudioService.class);
		host.until(() -> host.service(AudioService.class).isPlaying());
		AudioService restarted = host.service(AudioService.class);
		assertEquals(REMOTE, restarted.getCurrentItem().uri);
		assertFalse(restarted.isStreaming());
	}

	@Test
	public void startTakesTheCacheFileMergesTheOldOneAndSyncs() throws Exception {
		File folder = new File(host.app.getExternalFilesDir(null), "AudioCache");
		folder.mkdirs();
		File kept = new File(folder, "kept.wav");
		Files.write(kept.toPath(), new byte[]{1});
		AudioCacheMap shared = new AudioCacheMap(null);
		// The asset's entry is flagged but its file is gone; the stream's download is confirmed
		shared.setFilePath("track1.wav", new File(folder, "gone.wav").getPath());
		shared.setDownloaded("track1.wav", true);
		shared.setFilePath("http://127.0.0.1:8765/stream", kept.getPath());
		shared.setItemStatus("http://127.0.0.1:8765/stream", CacheItem.ItemStatus.DOWNLOADED);
		AudioCacheSaver.writeCache(host.app, "audio_cache.dat", shared);
		// The old per-screen file holds a queued download of the remote track
		AudioCacheMap old = new AudioCacheMap(null);
		old.setItemStatus(REMOTE, CacheItem.ItemStatus.QUEUED);
		AudioCacheSaver.writeCache(host.app, "Audio486557_cache.dat", old);

		launch();
		host.until(() -> !host.app.getFileStreamPath("Audio486557_cache.dat").exists());
		assertTrue(AudioCacheService.wasNotFound(host.app, "Audio486557_cache.dat"));
		// A playlist change runs the sync task over the merged map
		a.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.refresh));
		host.until(() -> cache.getItem(REMOTE).status == CacheItem.ItemStatus.DOWNLOADED);
		host.until(() -> !cache.getItem("track1.wav").flagged && cache.isCached("http://127.0.0.1:8765/stream"));

		// SAVE_CACHE writes the map; LOAD_CACHE adds the file's entries under those in memory
		a.startService(new Intent("com.example.audioapp.AudioCache.action.SAVE_CACHE", null, a, AudioCacheService.class));
		host.until(() -> fileCaches("http://127.0.0.1:8765/stream"));
		// An earlier save can meet that wait: the file is written once the saver has finished
		shadowOf((Looper) ReflectionHelpers.getField(host.service(AudioCacheSaver.class), "mServiceLooper")).idle();
		AudioCacheMap file = new AudioCacheMap(null);
		file.setDownloaded("other.wav", true);
		file.setDownloaded("http://127.0.0.1:8765/stream", false);
		AudioCacheSaver.writeCache(host.app, "audio_cache.dat", file);
		a.startService(new Intent("com.example.audioapp.AudioCache.action.LOAD_CACHE", null, a, AudioCacheService.class));
		host.until(() -> cache.isCached("other.wav"));
		assertTrue(cache.isCached("http://127.0.0.1:8765/stream"));
	}
}
