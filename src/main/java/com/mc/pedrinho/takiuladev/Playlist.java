package com.mc.pedrinho.takiuladev;

import android.content.Context;
import android.support.v4.util.ObjectsCompat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of a screen with their play order, modes and current track. It is built from the
 * resource arrays (Builder), saved and loaded by the playlist manager (PlaylistLoader) and
 * rebuilt from the arrays by it (PlaylistExpander).
 */
public class Playlist {

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum LoadMode { AUTOMATIC }

	// MANUAL is a next request by the user, COMPLETED the end of the current track.
	public enum AdvanceReason { MANUAL, COMPLETED }

	// Shared by every shuffle; created by ensureInitialized.
	private static Random random;

	String id;
	String name;
	String title;
	// Folder of asset tracks; null when they sit at the top of the assets.
	String folder;
	String ownerClassName;
	ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	RepeatMode repeatMode = RepeatMode.OFF;
	LoadMode loadMode = LoadMode.AUTOMATIC;
	List<AudioItem> items = new ArrayList<>();
	// The play order as indexes into items while shuffled; null until shuffle().
	List<Integer> shuffledItems;
	AudioService.State playerState = AudioService.State.Stopped;
	// Passed through expansion unchanged.
	String tracks;
	String metadata;
	String options;
	String source;
	String extras;

	private int currentIndex = -1;

	private Playlist() {
	}

	/**
	 * Builds the playlist that the loader has read.
	 */
	public Playlist(PlaylistLoader loader, Context context) {
		Playlist loaded = loader.playlist;
		id = loaded.id;
		name = loaded.name;
		title = loaded.title;
		folder = loaded.folder;
		ownerClassName = loaded.ownerClassName;
		shuffleMode = loaded.shuffleMode;
		repeatMode = loaded.repeatMode;
		loadMode = loaded.loadMode;
		items = loaded.items;
		shuffledItems = loaded.shuffledItems;
		currentIndex = loaded.currentIndex;
	}

	public static synchronized void ensureInitialized() {
		if (random == null) {
			random = new Random();
		}
	}

	// Whether the app keeps its playlist through the playlist manager (a setting in the resources).
	public static boolean isExpandable(Context context) {
		return context.getResources().getBoolean(R.bool.playlist_expandable);
	}

	public int size() {
		return items.size();
	}

	// Two playlists match when they carry the same id, whatever their contents.
	public boolean matches(Playlist other) {
		return other != null && ObjectsCompat.equals(id, other.id);
	}

	public int currentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	// A valid index whose item has a URI to play.
	public boolean isPlayableIndex(int index) {
		String uri = uriAt(index);
		return uri != null && uri.length() > 0;
	}

	public AudioItem itemAt(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String uriAt(int index) {
		AudioItem item = itemAt(index);
		return item != null ? item.uri : null;
	}

	public AudioItem currentItem() {
		return itemAt(currentIndex);
	}

	/**
	 * Makes a new random play order of all items.
	 */
	public void shuffle() {
		ensureInitialized();
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			order.add(i);
		}
		Collections.shuffle(order, random);
		shuffledItems = order;
	}

	// The shuffled order while shuffle is on (made now if missing or stale), else the item order.
	private List<Integer> playOrder() {
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			if (shuffledItems == null || shuffledItems.size() != items.size()) {
				shuffle();
			}
			return shuffledItems;
		}
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			order.add(i);
		}
		return order;
	}

	/**
	 * Moves to the next track in play order. A completed track under ONE_TRACK stays current. At the
	 * end of the order ALL_TRACKS wraps to the first; otherwise the index stays and false is
	 * returned. True means there is a track to play.
	 */
	public boolean advance(AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		List<Integer> order = playOrder();
		int position = order.indexOf(currentIndex) + 1;
		if (position >= order.size()) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			position = 0;
		}
		currentIndex = order.get(position);
		return true;
	}

	/**
	 * Moves one track back in play order. At the start ALL_TRACKS wraps to the last; otherwise the
	 * index stays and false is returned.
	 */
	public boolean previous() {
		if (items.isEmpty()) {
			return false;
		}
		List<Integer> order = playOrder();
		int position = order.indexOf(currentIndex) - 1;
		if (position < 0) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			position = order.size() - 1;
		}
		currentIndex = order.get(position);
		return true;
	}

	public static class Builder {

		public enum Origin { RESOURCES }

		String key;
		Origin origin;
		LoadMode loadMode = LoadMode.AUTOMATIC;
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		RepeatMode repeatMode = RepeatMode.OFF;
		String className;

		private final List<AudioItem> items = new ArrayList<>();
		// Set when an expander made this builder; its pass-through fields go into the playlist.
		private PlaylistExpander expander;

		public Builder(Context context) {
		}

		/**
		 * Adds one item per entry. The four arrays are read in parallel.
		 */
		public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			for (int i = 0; i < files.length; i++) {
				items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Source.fromType(types[i])));
			}
		}

		public Playlist build() {
			Playlist playlist = new Playlist();
			playlist.id = key;
			playlist.name = key;
			playlist.ownerClassName = className;
			playlist.loadMode = loadMode;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.items = new ArrayList<>(items);
			playlist.source = origin != null ? origin.name() : null;
			if (expander != null) {
				playlist.tracks = expander.tracks;
				playlist.metadata = expander.metadata;
				playlist.options = expander.options;
				playlist.source = expander.source;
				playlist.extras = expander.extras;
			}
			return playlist;
		}
	}

	/**
	 * Reads and writes a playlist as JSON in an app-private file. The manager's other thread cancels
	 * it by setting the state to CANCELLED.
	 */
	public static class PlaylistLoader {

		public enum LoaderState { LOADING, SAVING, SAVED, CANCELLED, FAILED }

		volatile LoaderState state;
		// When the playlist was saved, in ms.
		long timestamp;
		// The playlist to write, or the one read by load.
		Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		/**
		 * Reads the file saved by write. A missing file throws FileNotFoundException, an unreadable
		 * one IOException. A cancelled load returns with nothing read.
		 */
		public void load(Context context, String filename) throws IOException {
			state = LoaderState.LOADING;
			String text;
			try (InputStream in = context.openFileInput(filename)) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1 && !isCancelled()) {
					bytes.write(buffer, 0, count);
				}
				text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
			} catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			}
			if (isCancelled()) {
				return;
			}
			try {
				JSONObject json = new JSONObject(text);
				Playlist read = new Playlist();
				read.id = string(json, "id");
				read.name = string(json, "name");
				read.title = string(json, "title");
				read.folder = string(json, "folder");
				read.ownerClassName = string(json, "ownerClassName");
				read.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				read.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				read.loadMode = LoadMode.valueOf(json.getString("loadMode"));
				JSONArray items = json.getJSONArray("items");
				for (int i = 0; i < items.length(); i++) {
					JSONObject entry = items.getJSONObject(i);
					AudioItem item = new AudioItem(string(entry, "uri"), string(entry, "title"),
							string(entry, "description"), AudioItem.Source.valueOf(entry.getString("source")));
					item.artist = string(entry, "artist");
					item.album = string(entry, "album");
					item.year = string(entry, "year");
					read.items.add(item);
				}
				JSONArray order = json.optJSONArray("shuffledItems");
				if (order != null) {
					read.shuffledItems = new ArrayList<>();
					for (int i = 0; i < order.length(); i++) {
						read.shuffledItems.add(order.getInt(i));
					}
				}
				read.currentIndex = json.getInt("currentIndex");
				timestamp = json.getLong("timestamp");
				playlist = read;
			} catch (JSONException | IllegalArgumentException e) {
				state = LoaderState.FAILED;
				throw new IOException("Unreadable playlist " + filename, e);
			}
			if (!isCancelled()) {
				// What is in memory is now what is saved.
				state = LoaderState.SAVED;
			}
		}

		/**
		 * Writes the playlist as UTF-8 JSON with the current time, which becomes timestamp.
		 */
		public void write(DataOutputStream out) throws IOException {
			timestamp = System.currentTimeMillis();
			try {
				JSONObject json = new JSONObject();
				json.put("id", nullable(playlist.id));
				json.put("name", nullable(playlist.name));
				json.put("title", nullable(playlist.title));
				json.put("folder", nullable(playlist.folder));
				json.put("ownerClassName", nullable(playlist.ownerClassName));
				json.put("shuffleMode", playlist.shuffleMode.name());
				json.put("repeatMode", playlist.repeatMode.name());
				json.put("loadMode", playlist.loadMode.name());
				JSONArray items = new JSONArray();
				for (AudioItem item : playlist.items) {
					JSONObject entry = new JSONObject();
					entry.put("uri", nullable(item.uri));
					entry.put("title", nullable(item.title));
					entry.put("description", nullable(item.description));
					entry.put("source", item.source.name());
					entry.put("artist", nullable(item.artist));
					entry.put("album", nullable(item.album));
					entry.put("year", nullable(item.year));
					items.put(entry);
				}
				json.put("items", items);
				if (playlist.shuffledItems != null) {
					json.put("shuffledItems", new JSONArray(playlist.shuffledItems));
				}
				json.put("currentIndex", playlist.currentIndex);
				json.put("timestamp", timestamp);
				out.write(json.toString().getBytes(StandardCharsets.UTF_8));
			} catch (JSONException e) {
				throw new IOException("Playlist not written", e);
			}
		}

		private static Object nullable(String value) {
			return value != null ? value : JSONObject.NULL;
		}

		private static String string(JSONObject json, String key) throws JSONException {
			return json.isNull(key) ? null : json.getString(key);
		}
	}

	/**
	 * Rebuilds a playlist from the resource arrays, one item per entry, under the same id. The
	 * manager keeps it in a field so that another thread can cancel it while it runs.
	 */
	public static class PlaylistExpander {

		public enum ExpanderState { PENDING, RUNNING, FINISHED, CANCELLED }

		volatile ExpanderState state = ExpanderState.PENDING;
		final String id;
		String tracks;
		String metadata;
		String options;
		String source;
		String extras;

		public PlaylistExpander(String id, String tracks) {
			this.id = id;
			this.tracks = tracks;
		}

		/**
		 * Returns a builder of the expanded playlist: one item per entry of the four parallel
		 * arrays. A cancelled expander stays CANCELLED, which the manager checks afterwards.
		 */
		public Builder expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			if (!isCancelled()) {
				state = ExpanderState.RUNNING;
			}
			Builder builder = new Builder(null);
			builder.key = id;
			builder.expander = this;
			builder.setTracks(files, titles, descriptions, types);
			if (!isCancelled()) {
				state = ExpanderState.FINISHED;
			}
			return builder;
		}

		public void cancel() {
			state = ExpanderState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == ExpanderState.CANCELLED;
		}
	}
}
