/*
 * Checks Playlist's navigation, index checks, builder, file loader and expander, and AudioItem's
 * parceling and comparison, under Robolectric so that an Android Context is available. Most tests
 * start from three(), a fresh three-track playlist, so each test changes only its own instance and
 * shares no state with the others. The loader test writes a playlist to the app's private files
 * and then reads it back through a second loader, which is the order the round trip needs.
 */
package com.mc.pedrinho.takiuladev;

import static org.junit.Assert.*;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	/**
	 * Robolectric's application context, which both the builder and the loader's file calls need.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Builds one asset, one remote and one live-stream track. The four arrays are read index by
	 * index, so the i-th title, description and source belong to the i-th URI; the key also
	 * becomes the id and the name.
	 */
	private Playlist three() {
		Playlist.Builder builder = new Playlist.Builder(context);
		builder.key = "k";
		builder.className = "Owner";
		builder.setTracks(new String[] { "a.wav", "http://h/b.wav", "http://h/s" }, new String[] { "A", "B", "S" },
				new String[] { "dA", "dB", "dS" }, new String[] { "asset", "remote", "stream" });
		return builder.build();
	}

	@Test
	public void advanceAndPreviousFollowTheRepeatMode() {
		Playlist p = three();
		// OFF: from no track to the first, stops at the last and at the first
		assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, p.currentIndex());
		// Jumping to the last index lets the completed advance test the end of the list in OFF
		// mode: it returns false and the index stays at 2.
		p.setCurrentIndex(2);
		assertFalse(p.advance(Playlist.AdvanceReason.COMPLETED));
		assertEquals(2, p.currentIndex());
		// Two steps back reach index 0, and a third previous fails because OFF mode has nowhere to
		// go.
		assertTrue(p.previous());
		assertTrue(p.previous());
		assertFalse(p.previous());
		assertEquals(0, p.currentIndex());

		// ALL_TRACKS wraps both ways
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// From index 0, where the OFF checks left it, previous wraps to the last index 2, and
		// completing that track wraps back to 0.
		assertTrue(p.previous());
		assertEquals(2, p.currentIndex());
		assertTrue(p.advance(Playlist.AdvanceReason.COMPLETED));
		assertEquals(0, p.currentIndex());

		// ONE_TRACK repeats a completed track; a manual next moves on but does not wrap
		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		p.setCurrentIndex(1);
		// The completed advance keeps index 1 but still returns true, because the track is
		// replayed.
		assertTrue(p.advance(Playlist.AdvanceReason.COMPLETED));
		assertEquals(1, p.currentIndex());
		assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(2, p.currentIndex());
		// At the last index a manual next fails rather than wrapping to 0.
		assertFalse(p.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(2, p.currentIndex());
	}

	@Test
	public void shuffleModeFollowsTheShuffledOrder() {
		Playlist p = three();
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// Setting the order by hand keeps the test deterministic: playback goes 2, then 0, then 1.
		p.shuffledItems = new ArrayList<>(Arrays.asList(2, 0, 1));
		p.setCurrentIndex(2);
		// Advance moves to the next position in shuffledItems, not to the next index: index 2 is
		// at position 0, so the next track is item 0.
		assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, p.currentIndex());
		assertTrue(p.advance(Playlist.AdvanceReason.COMPLETED));
		assertEquals(1, p.currentIndex());
		// Item 1 holds the last shuffled position, so the completed advance fails, and previous
		// then steps back to item 0.
		assertFalse(p.advance(Playlist.AdvanceReason.COMPLETED));
		assertTrue(p.previous());
		assertEquals(0, p.currentIndex());

		// shuffle() makes a permutation of all items; with no order yet one is made on demand
		p.shuffle();
		ArrayList<Integer> sorted = new ArrayList<>(p.shuffledItems);
		Collections.sort(sorted);
		assertEquals(Arrays.asList(0, 1, 2), sorted);
		// With no order and no current track, the first manual advance must both create
		// shuffledItems and land on its first entry.
		p.shuffledItems = null;
		p.setCurrentIndex(-1);
		assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(p.shuffledItems.get(0).intValue(), p.currentIndex());
	}

	@Test
	public void indexChecksAndMatching() {
		Playlist p = three();
		// A fourth item with an empty URI; it counts as a valid index but not as a playable one.
		p.items.add(new AudioItem("", "Empty", null, AudioItem.Source.REMOTE));
		// After build no track is current yet, so currentItem gives null.
		assertNull(p.currentItem());
		// One below zero, and one past the last index 3, both fall outside the list.
		for (int bad : new int[] { -1, 4 }) {
			assertNull(p.itemAt(bad));
			assertNull(p.uriAt(bad));
			assertFalse(p.isValidIndex(bad));
			assertFalse(p.isPlayableIndex(bad));
		}
		assertTrue(p.isValidIndex(3));
		assertFalse(p.isPlayableIndex(3));
		assertTrue(p.isPlayableIndex(2));
		assertEquals("http://h/s", p.uriAt(2));

		assertFalse(p.matches(null));
		// Two independently built playlists with the same key match; changing only the id breaks
		// the match, and null does not match.
		assertTrue(p.matches(three()));
		Playlist other = three();
		other.id = "other";
		assertFalse(p.matches(other));
	}

	@Test
	public void builderReadsTheParallelArrays() {
		Playlist p = three();
		assertEquals("k", p.id);
		assertEquals("k", p.name);
		assertEquals("Owner", p.ownerClassName);
		assertEquals(AudioService.State.Stopped, p.playerState);
		assertEquals(3, p.size());
		AudioItem asset = p.itemAt(0), remote = p.itemAt(1), stream = p.itemAt(2);
		assertEquals("http://h/b.wav", remote.uri);
		assertEquals("B", remote.title);
		assertEquals("dB", remote.description);
		// The source string sets the flags: an asset is neither cacheable nor shareable, a remote
		// file is both, and a live stream is shareable but not cacheable.
		assertTrue(asset.isAsset() && !asset.canCache() && !asset.isShareable());
		assertTrue(remote.canCache() && remote.isShareable() && !remote.source.isLiveStream());
		assertTrue(stream.source.isLiveStream() && !stream.canCache() && stream.isShareable());
	}

	@Test
	public void loaderRoundTripKeepsTheDataAndTheSaveTime() throws Exception {
		Playlist p = three();
		p.title = "Title";
		p.folder = "music";
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// Shuffling before the save puts a real permutation into the file, so the shuffledItems
		// check below compares saved data and not null.
		p.shuffle();
		p.setCurrentIndex(2);
		p.itemAt(1).artist = "Band";
		p.itemAt(1).year = "1999";

		Playlist.PlaylistLoader writer = new Playlist.PlaylistLoader(p);
		// Reading the clock before and after the write brackets the timestamp that the writer
		// records.
		long before = System.currentTimeMillis();
		try (DataOutputStream out = new DataOutputStream(context.openFileOutput("p.json", Context.MODE_PRIVATE))) {
			writer.write(out);
		}
		assertTrue(writer.timestamp >= before && writer.timestamp <= System.currentTimeMillis());

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		// A fresh loader reads the same name from the private files directory; its state becomes
		// SAVED and its timestamp equals the writer's.
		loader.load(context, "p.json");
		assertEquals(Playlist.PlaylistLoader.LoaderState.SAVED, loader.state);
		assertEquals(writer.timestamp, loader.timestamp);
		// loadMode comes back as AUTOMATIC even though the test never set it.
		Playlist q = new Playlist(loader, context);
		assertEquals(Arrays.asList("k", "k", "Title", "music", "Owner"), Arrays.asList(q.id, q.name, q.title, q.folder, q.ownerClassName));
		assertEquals(p.items, q.items);
		assertEquals(p.shuffledItems, q.shuffledItems);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, q.repeatMode);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, q.shuffleMode);
		assertEquals(Playlist.LoadMode.AUTOMATIC, q.loadMode);
		assertEquals(2, q.currentIndex());
	}

	@Test
	public void loaderReportsMissingAndUnreadableFiles() throws Exception {
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		try {
			loader.load(context, "missing.json");
			fail();
		} catch (FileNotFoundException expected) {
		}
		// Broken JSON, and valid JSON that holds only an id, must both fail with a plain
		// IOException and leave the loader FAILED.
		for (String content : new String[] { "{not json", "{\"id\":\"k\"}" }) {
			try (FileOutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
				out.write(content.getBytes("UTF-8"));
			}
			try {
				loader.load(context, "bad.json");
				fail(content);
			} catch (FileNotFoundException e) {
				fail(content);
			} catch (IOException expected) {
				assertEquals(Playlist.PlaylistLoader.LoaderState.FAILED, loader.state);
			}
		}
	}

	@Test
	public void expanderMakesOneItemPerEntryUnlessCancelled() {
		// Expand makes one item per array entry, and the metadata and extras set on the expander
		// pass through to the built playlist.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("k", null);
		expander.metadata = "m";
		expander.extras = "x";
		Playlist p = expander.expand(new String[] { "a.wav", "http://h/s" }, new String[] { "A", "S" },
				new String[] { "dA", "dS" }, new String[] { "asset", "stream" }).build();
		assertFalse(expander.isCancelled());
		assertEquals("k", p.id);
		assertEquals(2, p.size());
		assertEquals(new AudioItem("http://h/s", "S", "dS", AudioItem.Source.STREAM), p.itemAt(1));
		assertEquals("m", p.metadata);
		assertEquals("x", p.extras);

		// A cancel (by the manager's other thread) is not undone by expand
		Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("k", null);
		// The cancel comes before expand, and expand must leave the state at CANCELLED.
		cancelled.cancel();
		cancelled.expand(new String[0], new String[0], new String[0], new String[0]).build();
		assertTrue(cancelled.isCancelled());
		assertEquals(Playlist.PlaylistExpander.ExpanderState.CANCELLED, cancelled.state);
	}

	@Test
	public void audioItemParcelsAndCompares() {
		AudioItem item = new AudioItem("http://h/b.wav", "B", "dB", AudioItem.Source.REMOTE);
		item.artist = "Band";
		item.album = "LP";
		item.year = "1999";
		// Round trip: write, rewind to position 0 so the creator reads from the start, then
		// recycle the parcel.
		Parcel parcel = Parcel.obtain();
		item.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		assertEquals(item, copy);
		assertEquals(item.hashCode(), copy.hashCode());

		// equals compares the metadata; isSameTrack only the URI (case and trailing slash ignored)
		AudioItem renamed = new AudioItem("HTTP://h/b.wav/", "Other", "dB", AudioItem.Source.REMOTE);
		copy.year = "2000";
		assertNotEquals(item, copy);
		assertTrue(AudioItem.isSameTrack(item, copy));
		assertTrue(AudioItem.isSameTrack(item, renamed));
		assertFalse(AudioItem.isSameTrack(item, null));
		// Two empty items do not count as the same track.
		assertFalse(AudioItem.isSameTrack(AudioItem.empty(), AudioItem.empty()));
	}
}
