/*
 * Drives the audio screen end to end under Robolectric. Each test builds a fresh Host, launches
 * the screen and waits until its list shows three rows. It then taps views, clicks menu items or
 * advances the main looper's clock, and checks the AudioService state alongside the panel's text
 * and visibility. Every interaction is followed by a pump, so intents it started reach the service
 * and posted work runs before the asserts. The service read in start is the instance Host cached
 * and bound the screen to, so its state reflects every tap.
 */
package com.mc.pedrinho.takiuladev;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	/**
	 * Titles of the three rows in order, compared by index with the panel and the service.
	 */
	private static final String[] TITLES = {"Asset Track", "Remote Track", "Live Radio"};
	/**
	 * Set anew by start; tearDown uses controller and s, so each test calls start before anything
	 * else.
	 */
	private Host host;
	private ActivityController<Audio486557> controller;
	private Audio486557 a;
	private AudioService s;

	// Launches the screen and waits for its rows and the bound service
	private void start(Intent extras) {
		// A new Host clears the shared statics and registers the bindings before the screen
		// exists, so the launch binds to services created for this test.
		host = new Host();
		controller = host.launch(extras);
		a = controller.get();
		RecyclerView list = a.findViewById(R.id.recycler);
		// The rows may appear only after more looper and service work, so until keeps pumping, for
		// up to ten seconds, until the adapter holds all three tracks.
		host.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
		// Returns the instance Host cached when it registered the binding, the same one the screen
		// talks to.
		s = host.service(AudioService.class);
	}

	// LocalBroadcastManager is a static singleton: the screen's receivers must not reach later tests
	@After
	public void tearDown() {
		// The service was not built through a controller kept here, so its onDestroy is called
		// directly after the screen is torn down.
		controller.pause().stop().destroy();
		s.onDestroy();
	}

	private View row(int index) {
		RecyclerView list = a.findViewById(R.id.recycler);
		// findViewHolderForAdapterPosition only finds laid-out holders, so the list is measured
		// and laid out at a fixed 480 by 800 before each lookup.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		// A row with no laid-out holder gives null here, which fails the caller with a
		// NullPointerException.
		return list.findViewHolderForAdapterPosition(index).itemView;
	}

	private void tap(View view) {
		view.performClick();
		// performClick runs the listener at once; the pump then delivers any intents it started
		// and drains the looper.
		host.pump();
	}

	private void click(int id) {
		tap(a.findViewById(id));
	}

	private void menu(int id) {
		// Goes through the activity's options-item handling as if the user had chosen the item.
		shadowOf(a).clickMenuItem(id);
		host.pump();
	}

	private String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private void elapse(long ms) {
		// Moves the main looper's clock forward, which advances the shadow MediaPlayer's position
		// and fires its completion when a track ends.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		host.pump();
	}

	private int visibility(int id) {
		return a.findViewById(id).getVisibility();
	}

	// A tapped row plays; asset, remote file and live stream each reach Playing in the panel
	@Test
	public void tappingRowPlaysTrack() {
		start(null);
		// Row 0 is the asset and plays locally; the remote file and the live stream are streamed.
		boolean[] streaming = {false, true, true};
		for (int i = 0; i < 3; i++) {
			tap(row(i));
			assertEquals(AudioService.State.Playing, s.getState());
			assertEquals(i, s.getPlaylist().currentIndex());
			assertEquals(streaming[i], s.isStreaming());
			assertEquals(TITLES[i], text(R.id.track_title));
			// Host's media info gives every source 180000 ms, shown as minutes and two-digit
			// seconds, 3:00.
			assertEquals("3:00", text(R.id.time_total));
			assertEquals(View.VISIBLE, visibility(R.id.pause));
			assertEquals(View.GONE, visibility(R.id.play));
			assertEquals(View.VISIBLE, row(i).findViewById(R.id.track_row_state).getVisibility());
		}
		// Two seconds of looper time on the last track show as 0:02.
		elapse(2000);
		assertEquals("0:02", text(R.id.time_current));
	}

	// Downloaded tracks play from the cached file; a track that can't be played reports an error
	@Test
	public void cachedFileAndUnplayableTrack() throws Exception {
		start(null);
		String remote = "http://127.0.0.1:8765/track2.wav";
		File file = new File(a.getFilesDir(), "track2.wav");
		assertTrue(file.createNewFile());
		// The map marks the remote URL as downloaded to an empty file in the app's files
		// directory, so the service can play that file in place of the URL.
		AudioCacheMap map = new AudioCacheMap(null);
		map.setFilePath(remote, file.getPath());
		map.setDownloaded(remote, true);
		AudioCacheService.registerCache("audio_cache.dat", map);
		try {
			tap(row(1));
			assertTrue(s.isPlaying());
			assertFalse(s.isStreaming());
		} finally {
			// Removed in finally so the cache does not reach the rest of the test when an
			// assertion fails.
			AudioCacheService.registerCache("audio_cache.dat", null);
		}
		// The shadow MediaPlayer throws this IOException when the live stream's URL is set as its
		// data source.
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:8765/stream"), new IOException("refused"));
		tap(row(2));
		// The failure leaves the service Stopped with no track, and the title shows an error
		// naming the track.
		assertEquals(AudioService.State.Stopped, s.getState());
		assertFalse(s.hasTrack());
		assertEquals("Unable to play Live Radio", text(R.id.track_title));
		assertEquals(View.VISIBLE, visibility(R.id.play));
	}

	// Pause, resume, next, previous, seek and Stop in the menu
	@Test
	public void controlsPauseResumeSkipSeekStop() {
		start(null);
		tap(row(0));
		elapse(2000);
		click(R.id.pause);
		assertEquals(AudioService.State.Paused, s.getState());
		assertEquals(View.VISIBLE, visibility(R.id.play));
		click(R.id.play);
		assertEquals(AudioService.State.Playing, s.getState());
		// Resume continues from the paused point, so the position stays at or past the two elapsed
		// seconds.
		assertTrue(s.getPosition() >= 2000);
		click(R.id.next);
		assertEquals("Remote Track", text(R.id.track_title));
		assertEquals(1, s.getPlaylist().currentIndex());
		click(R.id.prev);
		assertEquals("Asset Track", s.getTrackTitle());
		assertEquals(0, s.getPlaylist().currentIndex());
		SeekBar bar = a.findViewById(R.id.seekbar);
		// Calling the registered listener with fromUser true acts as a user drag to 60000 ms,
		// shown as 1:00.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 60000, true);
		host.pump();
		assertEquals(60000, s.getPosition());
		assertEquals("1:00", text(R.id.time_current));
		menu(R.id.stop);
		assertEquals(AudioService.State.Stopped, s.getState());
		assertEquals("", text(R.id.track_title));
		assertEquals(View.VISIBLE, visibility(R.id.play));
	}

	// At a track's end the next one follows the repeat mode, in shuffled order when shuffled
	@Test
	public void trackEndFollowsRepeatAndShuffle() {
		start(null);
		// From here on every prepared track lasts 1000 ms, so each elapse of 1100 runs just past a
		// track's end.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		tap(row(1));
		elapse(1100);
		// With the default repeat mode the remote track ends and the next row, the live radio,
		// starts.
		assertEquals("Live Radio", s.getTrackTitle());
		elapse(1100);
		// At the end of the last row with repeat off playback stops and the index stays on row 2.
		assertEquals(AudioService.State.Stopped, s.getState());
		assertEquals(2, s.getPlaylist().currentIndex());
		menu(R.id.repeat_mode_single);
		tap(row(1));
		elapse(1100);
		assertEquals("Remote Track", s.getTrackTitle());
		// Repeat all wraps from the last row back to the first.
		menu(R.id.repeat_mode_all);
		tap(row(2));
		elapse(1100);
		assertEquals("Asset Track", s.getTrackTitle());
		menu(R.id.shuffle_mode_on);
		// shuffledItems holds row indexes in play order: the track tapped second in that order
		// should be followed by the third.
		List<Integer> order = s.getPlaylist().shuffledItems;
		tap(row(order.get(1)));
		elapse(1100);
		assertEquals(order.get(2).intValue(), s.getPlaylist().currentIndex());
		assertTrue(s.isPlaying());
	}

	/**
	 * The screen's own preferences, read to check what each toggle stored.
	 */
	private SharedPreferences prefs() {
		return a.getSharedPreferences("com.example.musicapp.AudioActivity", Context.MODE_PRIVATE);
	}

	// The shuffle indicator switches the mode, stores it, toasts, and next follows the order
	@Test
	public void shuffleIndicatorToggles() {
		start(null);
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, s.getShuffleMode());
		List<Integer> order = s.getPlaylist().shuffledItems;
		// Starting at the first index in the shuffled order, next moves to the second in that
		// order rather than the next row.
		tap(row(order.get(0)));
		click(R.id.next);
		assertEquals(order.get(1).intValue(), s.getPlaylist().currentIndex());
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		assertEquals("SEQUENTIAL", prefs().getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, s.getShuffleMode());
	}

	// The repeat indicator cycles with a toast each; the menu sets a mode too
	@Test
	public void repeatIndicatorCycles() {
		start(null);
		// Three presses step from off through one track and all tracks back to off, one toast
		// each.
		String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
		Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
		for (int i = 0; i < 3; i++) {
			click(R.id.indicator_repeat);
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			assertEquals(modes[i].name(), prefs().getString("REPEAT_MODE", null));
			assertEquals(modes[i], s.getRepeatMode());
		}
		// The menu sets a mode directly instead of stepping the cycle.
		menu(R.id.repeat_mode_all);
		assertEquals("ALL_TRACKS", prefs().getString("REPEAT_MODE", null));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, s.getRepeatMode());
	}

	// Share in the menu sends the playing track with its URI; a row's Share sends that track
	@Test
	public void shareSendsTrackText() {
		start(null);
		tap(row(1));
		menu(R.id.share);
		Intent sent = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("text/plain", sent.getType());
		// For a remote track the shared text carries its URL after the title.
		assertEquals("Listening to Remote Track http://127.0.0.1:8765/track2.wav", sent.getStringExtra(Intent.EXTRA_TEXT));
		// A long press opens a dialog of row actions; Share is found by its label rather than
		// assumed at a fixed position.
		assertTrue(row(0).performLongClick());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = dialog.getListView();
		int share = 0;
		while (!"Share".equals(String.valueOf(items.getAdapter().getItem(share)))) {
			share++;
		}
		shadowOf(dialog).clickOnItem(share);
		host.pump();
		// The asset track's text has its title only.
		assertEquals("Listening to Asset Track", shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	// The AutoPlayTrack extra plays that track once the service is bound, and only once
	@Test
	public void autoPlayTrackPlaysOnce() {
		start(new Intent().putExtra("AutoPlayTrack", 1));
		// Playback starts only after the screen's binding to the service is delivered, so until
		// waits for it.
		host.until(() -> s.isPlaying());
		assertEquals("Remote Track", s.getTrackTitle());
		menu(R.id.stop);
		// Coming back through restart and resume must not play the extra's track again: the state
		// stays Stopped.
		controller.pause().stop().restart().resume();
		host.pump();
		assertEquals(AudioService.State.Stopped, s.getState());
	}

	// A PLAY for a playlist the service does not hold loads it and then plays the track
	@Test
	public void playOfUnknownPlaylistLoadsItFirst() {
		start(null);
		// The service gets a different playlist, keyed other, so the id in the PLAY no longer
		// matches what it holds.
		Playlist shown = s.getPlaylist();
		String id = shown.id;
		Playlist.Builder other = new Playlist.Builder(a);
		other.key = "other";
		s.setPlaylist(other.build());
		// Wrapped in a PendingIntent, this request to load the saved file lets the service fetch
		// the playlist named by the PLAY before it plays index 1.
		Intent load = Audio486557_PlaylistManager.createLoadIntent(a, "Audio486557_playlist.json");
		Intent play = new Intent(s.actionPlay(), null, a, AudioService.class)
				.putExtra("com.example.musicapp.extra.TRACK_INDEX", 1)
				.putExtra("com.example.musicapp.extra.PLAYLIST_ID", id)
				.putExtra("com.example.musicapp.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(a, 1, load, PendingIntent.FLAG_IMMUTABLE));
		a.startService(play);
		host.until(() -> s.isPlaying());
		// A new object carrying the shown playlist's id replaces the other one, and the requested
		// track plays.
		assertNotSame(shown, s.getPlaylist());
		assertEquals(id, s.getPlaylist().id);
		assertEquals(1, s.getPlaylist().currentIndex());
		assertEquals("Remote Track", s.getTrackTitle());
	}
}
