package com.mc.pedrinho.takiuladev;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Started intents carry the commands, bound
 * clients read the state, and every change is announced by local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum State { Preparing, Playing, Paused, Stopped }

	private static final String ACTION_PREFIX = "com.example.musicapp.audio.action.";
	private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
	private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
	private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
	private static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
	private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";

	private static final String EXTRA_TRACK_INDEX = "com.example.musicapp.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYLIST_ID = "com.example.musicapp.extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.example.musicapp.extra.PLAYLIST_LOAD_INTENT";
	private static final String EXTRA_STATE = "com.example.musicapp.extra.STATE";
	private static final String EXTRA_PLAYER_TYPE = "com.example.musicapp.extra.PLAYER_TYPE";
	private static final String EXTRA_SEEK_POSITION = "com.example.musicapp.extra.SEEK_POSITION";
	private static final String EXTRA_NOW_PLAYING_TEXT = "com.example.musicapp.extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE = "com.example.musicapp.extra.ERROR_MESSAGE";

	private static final String BROADCAST_PREFIX = "com.example.musicapp.broadcast.";

	// The cache file whose downloaded tracks are played from storage
	private static final String CACHE_FILENAME = "audio_cache.dat";

	// The running instance, reached by the playlist manager's static calls
	private static volatile AudioService runningService;

	/**
	 * The index played when the playlist has no current track: by a PLAY without a track index
	 * and when auto-start is switched on.
	 */
	public int startIndex;

	private Playlist playlist;
	private MediaPlayer player;
	private AudioItem currentItem;
	private boolean streaming;
	private State state = State.Stopped;
	private LocalBroadcastManager broadcaster;

	// A PLAY for a playlist that is being loaded; it plays once onPlaylistLoaded delivers it.
	private String pendingPlaylistId;
	private int pendingIndex;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
		runningService = this;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (ACTION_PLAY.equals(action)) {
			handlePlay(intent);
		} else if (ACTION_PAUSE.equals(action)) {
			if (state == State.Playing) {
				player.pause();
				setState(State.Paused);
			}
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null && playlist.previous()) {
				play(playlist.currentIndex());
			}
		} else if (ACTION_NEXT.equals(action)) {
			if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
				play(playlist.currentIndex());
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		if (runningService == this) {
			runningService = null;
		}
		super.onDestroy();
	}

	public String actionPlay() {
		return ACTION_PLAY;
	}

	public String actionPause() {
		return ACTION_PAUSE;
	}

	public String actionStop() {
		return ACTION_STOP;
	}

	public String actionPrevious() {
		return ACTION_PREVIOUS;
	}

	public String actionNext() {
		return ACTION_NEXT;
	}

	public State getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == State.Playing;
	}

	public boolean isPaused() {
		return state == State.Paused;
	}

	// Loaded means idle: nothing is preparing, playing or paused, so a new track interrupts nothing.
	public boolean isLoaded() {
		return state == State.Stopped;
	}

	public boolean hasTrack() {
		return currentItem != null;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getTrackTitle() {
		return currentItem != null ? currentItem.title : null;
	}

	// Position in ms, -1 while no prepared track is playing or paused
	public int getPosition() {
		return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
	}

	// Duration in ms, -1 while no prepared track is playing or paused
	public int getDuration() {
		return isPlaying() || isPaused() ? player.getDuration() : -1;
	}

	public void seekTo(int position) {
		if (isPlaying() || isPaused()) {
			player.seekTo(position);
			Intent intent = broadcastIntent("POSITION_CHANGED");
			intent.putExtra(EXTRA_SEEK_POSITION, position);
			broadcaster.sendBroadcast(intent);
		}
	}

	// True when the current track comes from the network, not from an asset or a cached file
	public boolean isStreaming() {
		return hasTrack() && streaming;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	// Switching auto-start on while idle starts the playlist by itself.
	public void setAutoStart(boolean autoStart) {
		if (autoStart && isLoaded()) {
			playCurrent();
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	// Called on the playlist manager's worker thread after it loaded a playlist
	static void onPlaylistLoaded(Playlist loaded) {
		postAdopt(loaded);
	}

	// Called on the playlist manager's worker thread with the playlist it has expanded
	static void onPlaylistExpanded(Playlist playlist) {
		postAdopt(playlist);
	}

	private static void postAdopt(final Playlist playlist) {
		final AudioService service = runningService;
		if (service != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					service.adoptPlaylist(playlist);
				}
			});
		}
	}

	/**
	 * A playlist a pending PLAY waits for is taken and played. A reloaded copy of the service's
	 * own playlist replaces it, keeping the current track and state. A playlist without tracks
	 * has nothing to offer and is not taken.
	 */
	private void adoptPlaylist(Playlist loaded) {
		if (loaded.size() == 0) {
			return;
		}
		if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id)) {
			pendingPlaylistId = null;
			playlist = loaded;
			play(pendingIndex);
		} else if (loaded.matches(playlist)) {
			for (int i = 0; i < loaded.size(); i++) {
				if (AudioItem.isSameTrack(loaded.itemAt(i), currentItem)) {
					loaded.setCurrentIndex(i);
					break;
				}
			}
			loaded.playerState = state;
			playlist = loaded;
		}
	}

	private void handlePlay(Intent intent) {
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
			// The playlist is not held here. Its load intent makes the playlist manager load it,
			// and onPlaylistLoaded then plays the track.
			pendingPlaylistId = playlistId;
			pendingIndex = index;
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			try {
				loadIntent.send();
			} catch (PendingIntent.CanceledException e) {
				pendingPlaylistId = null;
			}
		} else if (isPaused() && (!intent.hasExtra(EXTRA_TRACK_INDEX)
				|| (playlist != null && AudioItem.isSameTrack(playlist.itemAt(index), currentItem)))) {
			// A PLAY of the paused track resumes it
			player.start();
			setState(State.Playing);
		} else if (intent.hasExtra(EXTRA_TRACK_INDEX)) {
			play(index);
		} else {
			playCurrent();
		}
	}

	private void playCurrent() {
		if (playlist != null) {
			int index = playlist.currentIndex();
			play(index != -1 ? index : startIndex);
		}
	}

	// Prepares the track at index; onPrepared starts it.
	private void play(int index) {
		AudioItem item = playlist != null ? playlist.itemAt(index) : null;
		if (item == null) {
			return;
		}
		playlist.setCurrentIndex(index);
		releasePlayer();
		currentItem = item;
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			setDataSource(item);
		} catch (IOException | RuntimeException e) {
			fail();
			return;
		}
		setState(State.Preparing);
		Intent textIntent = broadcastIntent("NOW_PLAYING_TEXT_CHANGED");
		textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, item.title);
		broadcaster.sendBroadcast(textIntent);
		broadcaster.sendBroadcast(broadcastIntent("TRACK_CHANGED"));
		player.prepareAsync();
	}

	// An asset plays from the assets folder, a downloaded track from its cached file, anything
	// else from its URL.
	private void setDataSource(AudioItem item) throws IOException {
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILENAME);
		String cachedPath = cacheMap != null && cacheMap.isCached(item.uri) ? cacheMap.getFilePath(item.uri) : null;
		streaming = false;
		if (item.isAsset()) {
			String folder = playlist.folder;
			String path = folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri;
			AssetFileDescriptor descriptor = getAssets().openFd(path);
			try {
				player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
			} finally {
				descriptor.close();
			}
		} else if (cachedPath != null && new File(cachedPath).exists()) {
			player.setDataSource(cachedPath);
		} else {
			player.setDataSource(item.uri);
			streaming = true;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		mediaPlayer.start();
		setState(State.Playing);
	}

	// At a track's end the playlist picks the next one by its repeat and shuffle modes.
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
			play(playlist.currentIndex());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		fail();
		return true;
	}

	// The track cannot be played: the player stops and the error names the track.
	private void fail() {
		String title = currentItem.title;
		stop();
		Intent intent = broadcastIntent("ERROR");
		intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_error_cannot_play, title));
		broadcaster.sendBroadcast(intent);
	}

	private void stop() {
		releasePlayer();
		currentItem = null;
		streaming = false;
		setState(State.Stopped);
		stopSelf();
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	// The playlist's player state follows the service's, so its rows show it.
	private void setState(State newState) {
		state = newState;
		if (playlist != null) {
			playlist.playerState = newState;
		}
		Intent intent = broadcastIntent("STATE_CHANGED");
		intent.putExtra(EXTRA_STATE, newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, 0);
		broadcaster.sendBroadcast(intent);
	}

	private static Intent broadcastIntent(String name) {
		Intent intent = new Intent(BROADCAST_PREFIX + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}
}
