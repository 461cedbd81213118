/*
 * Exercises the playlist manager service alone and through the screen's launch, stop, restart and
 * refresh. Two observers record what happens: a local broadcast receiver appends each manager
 * broadcast as a short string such as LOADED FRESH to seen, and a preference listener appends the
 * status read back at each change of the manager's preferences to steps. Tests remember an index
 * in seen and compare the slice after it, either after run handles one request on the test thread
 * or after flow pumps Host until the expected last broadcast arrives. onStep lets a test act
 * mid-request, between status changes.
 */
package com.mc.pedrinho.takiuladev;

import android.app.Application;
import android.content.*;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;

import static com.mc.pedrinho.takiuladev.PlaylistManagerStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Prefix of the manager's actions and broadcasts; without its trailing dot it is the name of
	 * the manager's preferences file.
	 */
	private static final String P = "com.example.musicapp.Audio486557.PlaylistManager.";
	/**
	 * Prefix of the manager's extra keys.
	 */
	private static final String X = "com.example.musicapp.PlaylistManager.extra.";
	private static final String FILE = "Audio486557_playlist.json";
	/**
	 * One day in milliseconds, the max age the tests load with.
	 */
	private static final long DAY = 86400000L;
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = app.getSharedPreferences(P.substring(0, P.length() - 1), 0);
	// Broadcasts: name without PLAYLIST_, STATUS extra (for LOADED the status on arrival)
	private final List<String> seen = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Drops the prefix and broadcast. (ten characters), then PLAYLIST_, so
			// broadcast.PLAYLIST_LOADED becomes LOADED and broadcast.ERROR stays ERROR.
			String name = intent.getAction().substring(P.length() + 10).replace("PLAYLIST_", "");
			// LOADED is recorded with the status read from preferences on arrival; the rest use
			// the STATUS extra, or the name alone when it is absent.
			String status = name.equals("LOADED") ? status().name() : intent.getStringExtra(X + "STATUS");
			seen.add(status == null ? name : name + " " + status);
		}
	};
	// readStatus at each change of the manager's prefs
	private final List<PlaylistManagerStatus> steps = new ArrayList<>();
	/**
	 * Runs after each recorded step; a test replaces it to act between status changes.
	 */
	private Runnable onStep = () -> { };
	private final SharedPreferences.OnSharedPreferenceChangeListener listener = (p, key) -> {
		steps.add(status());
		onStep.run();
	};
	/**
	 * Every launched screen, kept so tearDown can destroy those still alive.
	 */
	private final List<ActivityController<Audio486557>> screens = new ArrayList<>();
	private Host host;

	@Before
	public void setUp() {
		// Host comes first: it clears the LocalBroadcastManager singleton, so the receiver
		// registers with the instance this test's screens will use.
		host = new Host();
		IntentFilter filter = new IntentFilter();
		for (String name : "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED ERROR".split(" ")) {
			filter.addAction(P + "broadcast." + name);
		}
		// An IntentFilter matches only when it holds every category of the intent, so DEFAULT is
		// added for broadcasts that carry it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		prefs.registerOnSharedPreferenceChangeListener(listener);
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		prefs.unregisterOnSharedPreferenceChangeListener(listener);
		for (ActivityController<Audio486557> c : screens) {
			// Screens that stop(true) already destroyed are skipped.
			if (!c.get().isDestroyed()) {
				c.pause().stop().destroy();
			}
		}
	}

	private PlaylistManagerStatus status() {
		return Audio486557_PlaylistManager.readStatus(app);
	}

	/**
	 * Joins with commas the broadcasts recorded from index from on, for example EXPANDED,SAVED.
	 */
	private String since(int from) {
		return String.join(",", seen.subList(from, seen.size()));
	}

	// Pumps until the broadcasts since from end with last
	private String flow(int from, String last) {
		// endsWith waits only for the last broadcast and returns the whole slice, so callers can
		// assert the full sequence; until fails after ten seconds.
		host.until(() -> since(from).endsWith(last));
		return since(from);
	}

	private Audio486557 launch() {
		screens.add(host.launch(null));
		return screens.get(screens.size() - 1).get();
	}

	// Stops the last screen; waits for onStop's save
	private void stop(boolean destroy) {
		int from = seen.size();
		// from is taken before pause and stop, so only the save triggered by this stop is matched.
		ActivityController<Audio486557> c = screens.get(screens.size() - 1).pause().stop();
		if (destroy) {
			c.destroy();
		}
		flow(from, "SAVED");
	}

	private static Playlist shown(Audio486557 a) {
		// The adapter's playlist is the one the rows show.
		return ((TrackListAdapter) ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter()).playlist;
	}

	private Path path() {
		return app.getFileStreamPath(FILE).toPath();
	}

	private Playlist read() throws Exception {
		// Reads the saved file through the loader directly, without the manager, to check what was
		// written.
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(app, FILE);
		return new Playlist(loader, app);
	}

	private interface Change {
		void apply(JSONObject json) throws Exception;
	}

	/**
	 * Rewrites the saved JSON in place so a test can change a title or the timestamp.
	 */
	private void edit(Change change) throws Exception {
		JSONObject json = new JSONObject(new String(Files.readAllBytes(path()), StandardCharsets.UTF_8));
		change.apply(json);
		Files.write(path(), json.toString().getBytes(StandardCharsets.UTF_8));
	}

	private void savedAt(long shift) throws Exception {
		// Sets the save time relative to now: a shift below minus DAY makes a load stale, a
		// positive one puts it in the future.
		edit(json -> json.put("timestamp", System.currentTimeMillis() + shift));
	}

	private Intent intent(String action, String file) {
		return new Intent(P + "action." + action, null, app, Audio486557_PlaylistManager.class).putExtra(X + "FILENAME", file);
	}

	private Intent expand(boolean save) {
		return intent("EXPAND", FILE).putExtra(X + "FILES_RES_ID", R.array.Audio486557_track_files)
				.putExtra(X + "TITLES_RES_ID", R.array.Audio486557_track_titles)
				.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio486557_track_descriptions)
				.putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio486557_track_types)
				.putExtra(X + "SAVE_AFTER_EXPANDING", save);
	}

	// One request run on this thread by a new manager
	private String run(Intent intent) {
		int from = seen.size();
		// create, handleIntent and destroy run the request on the test thread; the idle then
		// delivers the local broadcasts posted to the main looper.
		Robolectric.buildIntentService(Audio486557_PlaylistManager.class, intent).create().handleIntent().destroy();
		shadowOf(Looper.getMainLooper()).idle();
		return since(from);
	}

	private Playlist playlist(String title) {
		Playlist.Builder builder = new Playlist.Builder(app);
		builder.key = "id";
		// A one-track playlist with a known title and the key id.
		builder.setTracks(new String[]{"a.wav"}, new String[]{title}, new String[]{"d"}, new String[]{"asset"});
		return builder.build();
	}

	// A start within a day shows the saved playlist with the user's modes, an older file is
	// expanded again; a restart expands or reloads by the status
	@Test
	public void secondStartLoadsTheSavedPlaylistUnlessStale() throws Exception {
		launch();
		// The first start ends with a SAVED broadcast, leaving a file to edit.
		flow(0, "SAVED");
		stop(true);
		// A changed title shows that the next start uses the file rather than the resources.
		edit(json -> json.getJSONArray("items").getJSONObject(0).put("title", "Saved Track"));
		app.getSharedPreferences("com.example.musicapp.AudioActivity", 0).edit()
				.putString("REPEAT_MODE", "ALL_TRACKS").putString("PLAYLIST_MODE", "SHUFFLE").commit();
		int from = seen.size();
		Audio486557 a = launch();
		// A fresh file loads and is saved again.
		assertEquals("LOADED FRESH,SAVED", flow(from, "SAVED"));
		for (Playlist p : new Playlist[]{shown(a), read()}) {
			assertEquals("Saved Track", p.itemAt(0).title);
			assertEquals(Playlist.RepeatMode.ALL_TRACKS, p.repeatMode);
			assertEquals(Playlist.ShuffleMode.SHUFFLE, p.shuffleMode);
		}
		stop(true);

		// One hour past a day: the load reports STALE and the resources are expanded again,
		// restoring the first title.
		savedAt(-DAY - 3600000L);
		from = seen.size();
		a = launch();
		assertEquals("NOT_LOADED STALE,EXPANDED,SAVED", flow(from, "SAVED"));
		assertEquals("Asset Track", shown(a).itemAt(0).title);

		// Another caller expands (no save) while the screen is stopped
		stop(false);
		from = seen.size();
		// SAVE is false, so the manager ends EXPANDED without writing the file.
		app.startService(expand(false));
		flow(from, "EXPANDED");
		assertEquals(EXPANDED, status());
		// On restart the third screen finds the status EXPANDED, expands again and saves, giving a
		// second EXPANDED before SAVED.
		screens.get(2).restart().resume();
		assertEquals("EXPANDED,EXPANDED,SAVED", flow(from, "SAVED"));
		stop(false);
		from = seen.size();
		// After that save the status has changed, so this restart loads the file instead.
		screens.get(2).restart().resume();
		assertEquals("LOADED FRESH,SAVED", flow(from, "SAVED"));
	}

	// Refresh spins the item, expands, saves, renews rows and service; the spinner stops, also
	// on failure
	@Test
	public void refreshExpandsAgainWhileTheSpinnerShows() {
		Audio486557 a = launch();
		flow(0, "SAVED");
		// Rebuilding the menu and idling lets the shadow activity hold the options menu, so the
		// refresh item can be read.
		a.invalidateOptionsMenu();
		shadowOf(Looper.getMainLooper()).idle();
		MenuItem refresh = shadowOf(a).getOptionsMenu().findItem(R.id.refresh);
		Playlist before = shown(a);
		AudioService s = host.service(AudioService.class);
		// Row 1 plays before the refresh, to check that the renewed playlist keeps the service's
		// place.
		a.startService(new Intent(s.actionPlay(), null, a, AudioService.class).putExtra("com.example.musicapp.extra.TRACK_INDEX", 1));
		host.pump();
		int from = seen.size();
		shadowOf(a).clickMenuItem(R.id.refresh);
		// The action view is expanded, showing the spinner, until the request finishes; this check
		// runs before any pump.
		assertTrue(refresh.isActionViewExpanded());
		assertEquals("EXPANDED,SAVED", flow(from, "SAVED"));
		assertFalse(refresh.isActionViewExpanded());
		Playlist after = shown(a);
		assertNotSame(before, after);
		// The same new object goes to the rows and to the service.
		assertSame(after, s.getPlaylist());
		// The renewed list keeps the track the service plays
		assertEquals(1, after.currentIndex());

		// The manager has no current playlist when the EXPAND runs
		from = seen.size();
		shadowOf(a).clickMenuItem(R.id.refresh);
		assertTrue(refresh.isActionViewExpanded());
		// Cleared after the click but before any pump, so the EXPAND finds nothing to expand and
		// ends with ERROR_EXPANDING, leaving the rows as they were.
		Audio486557_PlaylistManager.setCurrentPlaylist(null);
		assertEquals("ERROR ERROR_EXPANDING", flow(from, "ERROR_EXPANDING"));
		assertFalse(refresh.isActionViewExpanded());
		assertSame(after, shown(a));
	}

	// SAVE; LOAD by age, missing, unreadable; AudioService takes a reloaded copy of its playlist
	@Test
	public void saveAndLoadFollowTheFileAndItsAge() throws Exception {
		Playlist saved = playlist("A");
		Audio486557_PlaylistManager.setCurrentPlaylist(saved);
		assertEquals("SAVED", run(intent("SAVE", FILE)));
		// One entry per preference change: the status passes through SAVING to SAVED.
		assertEquals(List.of(SAVING, SAVED), steps);

		AudioService s = host.service(AudioService.class);
		// The service holds the saved object, so the test can see whether a load replaces it.
		s.setPlaylist(saved);
		Intent load = intent("LOAD", FILE).putExtra(X + "MAX_AGE_MILLISECS", DAY);
		steps.clear();
		assertEquals("LOADED FRESH", run(load));
		assertEquals(List.of(LOADING, FRESH), steps);
		Playlist loaded = Audio486557_PlaylistManager.getCurrentPlaylist();
		// The load builds a new object with equal items and hands it to AudioService too.
		assertNotSame(saved, loaded);
		assertEquals(saved.items, loaded.items);
		assertSame(loaded, s.getPlaylist());

		savedAt(-DAY - 60000L);
		assertEquals("NOT_LOADED STALE", run(load));
		// A stale load leaves the current playlist in place.
		assertSame(loaded, Audio486557_PlaylistManager.getCurrentPlaylist());
		// createLoadIntent's max age 0 takes any age
		assertEquals("LOADED FRESH", run(Audio486557_PlaylistManager.createLoadIntent(app, FILE)));
		// A future save time is too old
		savedAt(60000L);
		assertEquals("NOT_LOADED STALE", run(load));
		// A truncated JSON document, so parsing fails.
		Files.write(path(), "{\"id\":".getBytes(StandardCharsets.UTF_8));
		assertEquals("NOT_LOADED ERROR_LOADING", run(load));
		Files.delete(path());
		assertEquals("NOT_LOADED NOT_FOUND", run(load));
	}

	// EXPAND with and without SAVE (AudioService gets the expanded playlist); empty names
	@Test
	public void expandSavesOnlyWhenAskedAndEmptyNamesFail() throws Exception {
		AudioService s = host.service(AudioService.class);
		s.setPlaylist(playlist("Old"));
		Playlist seed = playlist("Seed");
		// The current playlist's metadata is carried into the expanded one.
		seed.metadata = "m";
		Audio486557_PlaylistManager.setCurrentPlaylist(seed);
		assertEquals("EXPANDED", run(expand(false)));
		assertEquals(List.of(EXPANDING, EXPANDED), steps);
		assertFalse(Files.exists(path()));
		Playlist expanded = Audio486557_PlaylistManager.getCurrentPlaylist();
		assertSame(expanded, s.getPlaylist());
		assertEquals("m", expanded.metadata);
		assertEquals("Asset Track", expanded.itemAt(0).title);
		// The three tracks from the resource arrays replace the seed's one.
		assertEquals(3, expanded.size());

		steps.clear();
		assertEquals("EXPANDED,SAVED", run(expand(true)));
		assertEquals(List.of(EXPANDING, EXPANDED, SAVING, SAVED), steps);
		assertEquals(Audio486557_PlaylistManager.getCurrentPlaylist().items, read().items);

		// An empty file name ends with an ERROR broadcast carrying the operation's error status,
		// not NOT_LOADED.
		assertEquals("ERROR ERROR_LOADING", run(intent("LOAD", "")));
		assertEquals("ERROR ERROR_SAVING", run(intent("SAVE", "")));
	}

	// A CANCEL (main thread) while a LOAD or an EXPAND is handled stops it
	@Test
	public void cancelStopsARunningLoadOrExpansion() {
		Playlist current = playlist("A");
		Audio486557_PlaylistManager.setCurrentPlaylist(current);
		// A saved file gives the LOAD something to read.
		run(intent("SAVE", FILE));
		for (String action : new String[]{"LOAD", "EXPAND"}) {
			IntentServiceController<Audio486557_PlaylistManager> manager = Robolectric.buildIntentService(Audio486557_PlaylistManager.class,
					action.equals("LOAD") ? Audio486557_PlaylistManager.createLoadIntent(app, FILE) : expand(true)).create();
			// action plus ING gives LOADING or EXPANDING; when the status shows it, a CANCEL is
			// delivered from inside the preference callback, so it arrives while the request is
			// running.
			onStep = () -> {
				if (status().name().equals(action + "ING")) {
					manager.get().onStartCommand(intent("CANCEL", null), 0, 2);
				}
			};
			int from = seen.size();
			manager.handleIntent();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("ERROR CANCELLED_" + action + "ING", since(from));
			assertEquals("CANCELLED_" + action + "ING", status().name());
			// A cancelled request leaves the current playlist unchanged.
			assertSame(current, Audio486557_PlaylistManager.getCurrentPlaylist());
		}
	}
}
