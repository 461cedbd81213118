/*
 * Drives the audio cache service and its helper services against a local HTTP server on loopback,
 * then checks what they leave behind: item statuses, broadcasts, cache files in app storage and
 * downloaded files. The receiver registered in setUp appends each matching local broadcast to
 * heard, and the heard and statuses helpers search that list after host.until has waited for a
 * condition. The server sends the same random song on three paths that differ only in content type
 * and in whether the answer stops halfway until the release latch opens.
 */
package com.mc.pedrinho.takiuladev;

import static com.mc.pedrinho.takiuladev.CacheItem.ItemStatus.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The cache service with its downloader, loader, saver and updater, joined as in the app
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	/**
	 * A prefixes every action the test sends or listens for; X prefixes every extra key, so an
	 * extra named FILENAME is read and written as X + "FILENAME".
	 */
	private static final String A = "com.example.audioapp.";
	private static final String X = A + "extra.";
	private static final String OLD = "Audio486557_cache.dat";
	/**
	 * 150000 bytes, so a held answer that has sent only its first 1000 bytes leaves the download
	 * mid-transfer.
	 */
	private final byte[] song = new byte[150000];
	/**
	 * Count of one: every held answer blocks on it, and tearDown counts it down so no server
	 * thread stays blocked after a test.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private final List<Intent> heard = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			heard.add(intent);
		}
	};
	private HttpServer server;
	private String base;
	private Host host;
	private Application app;
	private AudioCacheService cache;

	@Before
	public void setUp() throws Exception {
		// The fixed seed gives the same bytes on each run; the tests compare downloaded files
		// against this array byte for byte.
		new Random(7).nextBytes(song);
		// Port 0 lets the system choose a free port; base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/song.mp3", ex -> answer(ex, "audio/mpeg", false));
		server.createContext("/page.mp3", ex -> answer(ex, "text/html; charset=utf-8", false));
		// Contexts match by path prefix, so /held1.mp3, /held2.mp3 and /held.mp3 all get the held
		// answer, while a path such as /none.mp3 matches no context and the server answers 404.
		server.createContext("/held", ex -> answer(ex, "audio/mpeg", true));
		// The default executor handles exchanges one at a time, so a held answer would stall every
		// other request; a pool lets them run side by side.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		host = new Host();
		app = host.app;
		cache = host.service(AudioCacheService.class);
		IntentFilter filter = new IntentFilter();
		for (String action : new String[]{"AudioCache.broadcast.STATUS_CHANGE", "AudioCache.broadcast.ERROR",
				"AudioCache.broadcast.LOADED", "AudioCacheSaver.broadcast.SAVED", "AudioCacheSaver.broadcast.CANCELLED",
				"AudioCacheLoader.broadcast.LOADED", "AudioCacheLoader.broadcast.FILE_NOT_FOUND",
				"AudioCacheUpdater.broadcast.SAVED", "AudioCacheUpdater.broadcast.CANCELLED"}) {
			filter.addAction(A + action);
		}
		// The app's broadcasts carry CATEGORY_DEFAULT, and an intent matches a filter only if the
		// filter lists every category the intent has.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown() {
		release.countDown();
		server.stop(0);
	}

	// Sends the song in two parts; a held answer waits for release between them
	private void answer(HttpExchange ex, String type, boolean held) {
		try {
			ex.getResponseHeaders().set("Content-Type", type);
			// Announcing the full length up front and flushing after 1000 bytes lets the client
			// receive part of the body and see the download as running before the rest arrives.
			ex.sendResponseHeaders(200, song.length);
			OutputStream out = ex.getResponseBody();
			out.write(song, 0, 1000);
			out.flush();
			if (held) {
				// Waits at most 10 seconds; after that the rest is sent even if the latch was
				// never released.
				release.await(10, TimeUnit.SECONDS);
			}
			out.write(song, 1000, song.length - 1000);
		} catch (Exception e) {
			// the client went away
		} finally {
			ex.close();
		}
	}

	private boolean heard(String action, String extra, String value) {
		for (Intent intent : heard) {
			if ((A + action).equals(intent.getAction()) && value.equals(intent.getStringExtra(X + extra))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The status sequence for one URI in arrival order, for example QUEUED, DOWNLOADING,
	 * DOWNLOADED for a completed download.
	 */
	private List<String> statuses(String uri) {
		List<String> statuses = new ArrayList<>();
		for (Intent intent : heard) {
			if (intent.getAction().endsWith("STATUS_CHANGE") && uri.equals(intent.getStringExtra(X + "FILE"))) {
				statuses.add(intent.getStringExtra(X + "STATUS"));
			}
		}
		return statuses;
	}

	/**
	 * Extras come as name and value pairs: start(cls, act, "FROM_URI", uri) puts X + "FROM_URI" =
	 * uri; an odd count throws on the missing value.
	 */
	private void start(Class<?> service, String action, String... extras) {
		Intent intent = new Intent(action, null, app, service);
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(X + extras[i], extras[i + 1]);
		}
		app.startService(intent);
	}

	// At service level, a real download over loopback, the cache file saved, then the delete
	@Test
	public void downloadsSavesAndDeletes() throws Exception {
		cache.setCurrentFile("audio_cache.dat", true);
		String uri = base + "/song.mp3";
		assertTrue(cache.download(uri));
		host.until(() -> cache.isCached(uri) && app.getFileStreamPath("audio_cache.dat").exists());
		assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
		File file = new File(cache.getItemPath(uri));
		assertEquals(new File(app.getExternalFilesDir(null), "AudioCache"), file.getParentFile());
		assertArrayEquals(song, Files.readAllBytes(file.toPath()));
		// The download goes through a file named with a .part suffix, which must be gone once the
		// final file is complete.
		assertFalse(new File(file + ".part").exists());
		assertTrue(AudioCacheLoader.readCache(app, "audio_cache.dat").isCached(uri));
		// A request for a file in cache downloads nothing and leaves no notification
		assertTrue(cache.download(uri));
		// The second request returns true and the service has left the foreground, so no download
		// notification remains.
		assertTrue(shadowOf(cache).isForegroundStopped());

		assertTrue(cache.deleteItem(uri));
		// That request set READY already: the delete's end is the item no longer cached
		host.until(() -> !cache.isCached(uri));
		assertEquals(READY, cache.getItem(uri).status);
		assertFalse(file.exists());
	}

	// A refused type, a non-200 answer, a cancel while waiting and one while running
	@Test
	public void failedAndCancelledDownloadsLeaveNoFile() {
		cache.setCurrentFile("b.dat", true);
		String page = base + "/page.mp3", missing = base + "/none.mp3";
		String running = base + "/held1.mp3", waiting = base + "/held2.mp3";
		cache.download(page);
		cache.download(missing);
		// The page path is refused for its text/html type and the missing path gets 404, so both
		// end as ERROR, each with its own message.
		host.until(() -> cache.getItem(page).status == ERROR && cache.getItem(missing).status == ERROR);
		assertTrue(heard("AudioCache.broadcast.ERROR", "ERROR_MESSAGE", app.getString(R.string.download_error_mime, "text/html")));
		assertTrue(heard("AudioCache.broadcast.ERROR", "ERROR_MESSAGE", app.getString(R.string.download_error_http, 404, "Not Found")));

		cache.download(running);
		cache.download(waiting);
		host.until(() -> cache.getItem(running).status == DOWNLOADING);
		start(FileDownloader.class, FileDownloader.ACTION_CANCEL, "FROM_URI", waiting);
		host.until(() -> cache.getItem(waiting).status == CANCELLED);
		start(FileDownloader.class, FileDownloader.ACTION_CANCEL, "FROM_URI", running);
		// Lets the cancel be handled while the running download is still blocked mid-body; only
		// then is the rest of the answer released, and the item must still end CANCELLED.
		host.pump();
		release.countDown();
		host.until(() -> cache.getItem(running).status == CANCELLED);
		// The waiting download never reached DOWNLOADING: its cancel arrived while it was still
		// queued.
		assertEquals(Arrays.asList("QUEUED", "CANCELLED"), statuses(waiting));
		for (String uri : new String[]{page, missing, running, waiting}) {
			String path = cache.getItemPath(uri);
			// Neither a final nor a partial file exists for any of the four URIs, whether refused,
			// missing or cancelled.
			assertFalse(new File(path).exists() || new File(path + ".part").exists());
		}
	}

	@Test
	public void saverAndLoaderRoundTrip() {
		AudioCacheMap map = new AudioCacheMap(null);
		map.setFilePath("u1", "/x/u1.mp3");
		map.setDownloaded("u1", true);
		map.setItemStatus("u1", DOWNLOADED);
		map.setItemProgress("u1", 42);
		// u2 has only a status, so after the round trip it keeps QUEUED but does not count as
		// cached.
		map.setItemStatus("u2", QUEUED);
		AudioCacheService.registerCache("rt.dat", map);
		start(AudioCacheSaver.class, null, "FILENAME", "rt.dat");
		// No map is registered under a.dat, so the saver reports CANCELLED and writes no file.
		start(AudioCacheSaver.class, null, "FILENAME", "a.dat");
		host.until(() -> heard("AudioCacheSaver.broadcast.SAVED", "FILENAME", "rt.dat")
				&& heard("AudioCacheSaver.broadcast.CANCELLED", "FILENAME", "a.dat"));
		assertFalse(app.getFileStreamPath("a.dat").exists());

		// Clearing the registration makes the loader build a new map from the file, which
		// assertNotSame then confirms.
		AudioCacheService.registerCache("rt.dat", null);
		start(AudioCacheLoader.class, null, "FILENAME", "rt.dat");
		start(AudioCacheLoader.class, null, "FILENAME", "a.dat");
		host.until(() -> heard("AudioCacheLoader.broadcast.LOADED", "FILENAME", "rt.dat")
				&& heard("AudioCacheLoader.broadcast.FILE_NOT_FOUND", "FILENAME", "a.dat"));
		AudioCacheMap loaded = AudioCacheService.getCacheMap("rt.dat");
		assertNotSame(map, loaded);
		CacheItem u1 = loaded.getItem("u1");
		// setDownloaded(true) before saving reads back as the flagged field after loading.
		assertTrue(u1.flagged);
		assertEquals(DOWNLOADED, u1.status);
		assertEquals("/x/u1.mp3", u1.filePath);
		assertEquals(42, u1.progress);
		assertFalse(loaded.isCached("u2"));
		assertEquals(QUEUED, loaded.getStatus("u2"));

		// LOAD_CACHE of a file that is not the current one reports it, and may be asked again
		for (int i = 0; i < 2; i++) {
			heard.clear();
			start(AudioCacheService.class, A + "AudioCache.action.LOAD_CACHE", "FILENAME", "rt.dat");
			host.until(() -> heard("AudioCache.broadcast.LOADED", "FILENAME", "rt.dat"));
		}
	}

	// A download that finishes after the service moved to another cache file
	@Test
	public void updaterRecordsDownloadInItsOwnCacheFile() throws Exception {
		cache.setCurrentFile("a.dat", true);
		String uri = base + "/held.mp3";
		cache.download(uri);
		host.until(() -> cache.getItem(uri).status == DOWNLOADING);
		String path = cache.getItemPath(uri);
		// Switches away while the download is still blocked mid-body, so it finishes after a.dat
		// stopped being the current file.
		cache.setCurrentFile("b.dat", true);
		release.countDown();
		host.until(() -> heard("AudioCacheUpdater.broadcast.SAVED", "KEY", uri));
		AudioCacheMap saved = AudioCacheLoader.readCache(app, "a.dat");
		assertTrue(saved.isCached(uri));
		assertEquals(path, saved.getFilePath(uri));
		assertArrayEquals(song, Files.readAllBytes(new File(path).toPath()));
		// The result went only into a.dat on disk; the map of b.dat now in memory has no entry for
		// the URI.
		assertFalse(cache.cacheMap.hasItem(uri));

		// The file it belonged to is gone: nothing to update
		start(AudioCacheUpdater.class, AudioCacheUpdater.ACTION_SET_DOWNLOADED,
				"AUDIO_CACHE_FILENAME", "rt.dat", "KEY", "k", "PATH", path);
		host.until(() -> heard("AudioCacheUpdater.broadcast.CANCELLED", "KEY", "k"));
	}

	// The screen's old cache file is merged into the shared one and deleted
	@Test
	public void mergesAndDeletesOldCacheFile() throws Exception {
		AudioCacheMap old = new AudioCacheMap(null);
		old.setDownloaded("old", true);
		// Both maps hold "both", as ERROR here and as READY in memory, to show which one wins the
		// merge.
		old.setItemStatus("both", ERROR);
		AudioCacheSaver.writeCache(app, OLD, old);
		cache.setCurrentFile("audio_cache.dat", true);
		host.pump();
		cache.setItemStatus("new", QUEUED);
		cache.setItemStatus("both", READY);
		Intent load = new Intent(app, AudioCacheLoader.class).putExtra(X + "FILENAME", OLD);
		app.startService(load.putExtra(X + "MERGE_AND_DELETE", true));
		host.until(() -> heard("AudioCache.broadcast.LOADED", "FILENAME", OLD) && !app.getFileStreamPath(OLD).exists());
		assertSame(cache.cacheMap, AudioCacheService.getCacheMap("audio_cache.dat"));
		assertTrue(cache.isCached("old"));
		assertEquals(QUEUED, cache.cacheMap.getStatus("new"));
		// The in-memory status READY is kept over the file's ERROR, while the file's own entry old
		// is added as cached.
		assertEquals(READY, cache.cacheMap.getStatus("both"));
		assertNull(AudioCacheService.getCacheMap(OLD));
		// After the merge the old file is deleted, no map stays registered under its name, and the
		// service records it as not found.
		assertTrue(AudioCacheService.wasNotFound(app, OLD));
	}
}
