/*
 * Shows one playlist as a scrollable track list with a now-playing panel, and drives playback,
 * caching, sharing and ringtone setting for its tracks through a bound AudioService and a bound,
 * started AudioCacheService. onCreate either builds the playlist from resource arrays or asks
 * Audio486557_PlaylistManager to load or expand it, and the manager answers with local broadcasts
 * that replace the playlist field, sync it into the service and redraw the adapter. onStart binds
 * both services and registers the receivers, the service connections hand the playlist over and
 * run any pending auto-play, and onStop saves, cancels the cache pass and undoes every binding and
 * registration. The playlist field, audioService and the pending auto-play and permission fields
 * are shared by all of these paths, so each path checks them for null or -1 before acting.
 */
package com.mc.pedrinho.takiuladev;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ObjectsCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as the click listener for the panel buttons and as the row click and row menu listener that
 * TrackListAdapter calls with a track index.
 */
public class Audio486557 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener {
	/**
	 * Filled in from the binder when the connection comes up and cleared in onDestroy;
	 * onServiceDisconnected only clears serviceBound, so this can stay set afterwards, and callers
	 * test it for null rather than relying on the flag.
	 */
	private AudioService audioService;
	/**
	 * Set from the cache binder when connected; while it is null, cache actions fall back to start
	 * intents sent to AudioCacheService.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * True from the cache connection until disconnect or onStop, and checked by onStart so the
	 * cache service is bound at most once per start.
	 */
	private boolean cacheBound;
	/**
	 * True while the track info dialog is up; it is saved with the instance state, and in onCreate
	 * it makes loadPlaylist ask for a max age of 0 instead of one day.
	 */
	boolean showingTrackInfo;

	/**
	 * The trackInfo fields are filled by fillTrackInfo, read by onPrepareDialog to show or hide
	 * each section, and saved and restored across recreation so a shown dialog keeps its text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the info dialog: reset to 0 for each newly fetched track, captured from
	 * the live scroll view in onSaveInstanceState and reapplied after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Track whose details are being fetched; set before the progress dialog is shown, saved as a
	 * parcelable so the fetch starts again after recreation, and cleared once the result is shown
	 * or the fetch is cancelled or fails to open.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running metadata fetch, kept so the progress dialog's cancel listener and onDestroy can
	 * cancel it.
	 */
	MetadataTask trackInfoTask;
	/**
	 * URI of the last live stream whose metadata fetch failed; isNewTrackInfoHtml compares against
	 * it so the same stream is not fetched again and is shown without stream details. Being
	 * volatile, a write from one thread is visible to reads on another.
	 */
	volatile String lastBadHtml;

	/**
	 * At most one cache pass is kept here; startCacheSync cancels the previous one before storing
	 * a new one, and onStop cancels and clears it.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Last text given to the title view, kept even when the view is missing; several paths compare
	 * it with the no_track string before overwriting, and it is saved under "StatusText".
	 */
	private String currentTrackTitle;

	/**
	 * View of the track info dialog, inflated in onCreateDialog and filled in onPrepareDialog;
	 * onSaveInstanceState reads its scroll view.
	 */
	private View trackInfoView;

	/**
	 * Each of these flags both adds its entry in onCreateTrackMenu and is checked again in
	 * onContextItemSelected before the action runs.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * Decides in onCreateOptionsMenu whether the toolbar share item is kept and shown as an
	 * action.
	 */
	private boolean shareMenuEnabled = true;
	/**
	 * True when the playlist comes through the playlist manager rather than straight from resource
	 * arrays; decided in onCreate, saved across recreation, and checked by onRestart and onStop
	 * before reloading or saving.
	 */
	private boolean playlistExpandable = false;
	/**
	 * Asks for playback from track 0 once both the playlist and the service are ready; whichever
	 * of the service connection and refreshAdapter consumes it clears it.
	 */
	private boolean autoPlayPending = false;
	private boolean retainingInstance = false;

	/**
	 * Playlist on screen; after the service connects it may be the very object the service holds,
	 * in which case index changes made here are seen by the service too.
	 */
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Position of this class in the activity_000_classes array, -1 until onCreate finds it; used
	 * to pick the label for a fallback share message.
	 */
	int activityIndex = -1;
	/**
	 * Ringtone request waiting on the write-settings screen or the storage permission prompt: the
	 * PERMISSION_ code and the track index. -1 means nothing pending, and every outcome of the
	 * flow resets both to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Toolbar color from onToolbarSwatchReady, applied as the background of the controls panel.
	 */
	private int toolbarColor;
	/**
	 * Tint colors for the panel views; both start at a fixed default and applyThemeColors replaces
	 * them from the toolbar theme or a given color.
	 */
	private int themeColor = -536870913;
	private int accentColor = -536870913;

	private PlayerType playerType = PlayerType.STREAM;
	private MenuItem refreshMenuItem;
	/**
	 * Whether the refresh progress should show once a refresh menu item exists;
	 * updateRefreshAction sets it only when the item is still missing, and it is saved across
	 * recreation so onCreateOptionsMenu can start the progress later.
	 */
	private boolean progressRunning;
	/**
	 * Whether the options menu keeps the refresh item; set in onCreate when the playlist is
	 * expandable.
	 */
	private boolean refreshNeeded;
	/**
	 * One Toast reused by showToast so a new message replaces the previous one instead of queueing
	 * behind it.
	 */
	private Toast toast = null;
	private static boolean sendAnalytics = true;
	/**
	 * Shared by all instances; isParentReachable delegates to it.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * bindRequested is set as soon as bindService is called and serviceBound only when the
	 * connection arrives; onStart checks both so a second bind is not made while the first is
	 * pending, and onStop unbinds when either is set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private CacheClient cacheClient;
	/**
	 * Visibility the next blink tick applies; flipped on each tick.
	 */
	private boolean blinkVisible = false;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Created with the activity, so it posts to the main thread the activity is built on; metadata
	 * callbacks use it to touch dialogs from there.
	 */
	private final Handler handler = new Handler();
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private int rotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; it takes
	 * precedence over autoPlayPending and is consumed once by the first of the service connection
	 * or refreshAdapter that has both playlist and service.
	 */
	private int autoPlayTrackIndex = -1;

	// Views in the now playing panel, cached for quick access
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	protected static final int ACTIVITY_REQUEST_MANAGE_WRITE_SETTINGS = 50;

	/**
	 * These codes serve both as pendingRequestCode values and as runtime permission request codes;
	 * each maps to one RingtoneManager type in requestRingtonePermission and
	 * onRequestPermissionsResult.
	 */
	protected static final int PERMISSION_SET_RINGTONE = 1;
	protected static final int PERMISSION_SET_NOTIFICATION = 2;
	protected static final int PERMISSION_SET_ALARM = 3;

	/**
	 * Ids for showDialog, onCreateDialog and onPrepareDialog: the info dialog and the progress
	 * dialog shown while details are fetched.
	 */
	protected static final int DIALOG_TRACK_INFO = 2;
	protected static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	/**
	 * Context menu group ids name the action while each item's id carries the track index, so
	 * onContextItemSelected gets both from the MenuItem.
	 */
	protected static final int RINGTONE_MENU_GROUP = 1;
	protected static final int NOTIFICATION_MENU_GROUP = 2;
	protected static final int ALARM_MENU_GROUP = 3;
	protected static final int SHARE_MENU_GROUP = 4;
	protected static final int TRACK_INFO_MENU_GROUP = 6;
	protected static final int TRACK_CACHE_AND_PLAY_MENU_GROUP = 11;
	protected static final int TRACK_DOWNLOAD_MENU_GROUP = 12;
	protected static final int TRACK_CANCEL_DOWNLOAD_MENU_GROUP = 13;
	protected static final int TRACK_PLAY_MENU_GROUP = 14;
	protected static final int TRACK_AUTO_PLAY_MENU_GROUP = 15;
	protected static final int TRACK_PAUSE_MENU_GROUP = 16;
	protected static final int TRACK_STOP_MENU_GROUP = 17;
	protected static final int TRACK_RESET_MENU_GROUP = 18;
	protected static final int TRACK_DELETE_MENU_GROUP = 19;

	/**
	 * Runs when the audio service binding completes: refreshes the panel, reconciles the
	 * activity's playlist with the service's, and runs any pending auto-play.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The service comes through a reference held by the binder, so audioService may still
			// be null afterwards and the steps below test it.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			// The panel is drawn from the service's current state before any playlist handover.
			updateServiceUi();

			// A service paused on this playlist makes the elapsed time blink, as the Paused
			// broadcast would.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused) {
				startBlinking();
			}

			// We've now got a reference to the audio service. If we've got a playlist here
			// then make sure the service has the right one
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				// A service with a non-empty playlist keeps it; when it matches ours, the activity
				// and adapter adopt the service's object so both share current index and player
				// state. A non-matching service playlist is left untouched here.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Both activity and service have playlists selected, so see if they're the
					// same playlist.
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						// isAutoStartEnabled returns false, so auto-start is switched off whenever
						// the playlist is handed over here.
						audioService.setAutoStart(isAutoStartEnabled());
						TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// The service has no playlist yet
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(isAutoStartEnabled());
				}

				// Are we anticipating auto-play at a specific index?
				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Shuffle and repeat icons follow the saved modes once the service is known.
			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Runs when the cache service binding completes: points the service at the shared cache file,
	 * asks to merge this screen's own cache file into it, then starts a cache pass.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;

			// Make sure the cache service is using the shared cache file
			String cacheFileName = "audio_cache.dat";
			// When the service already holds a map for a differently named file, that map is
			// registered and saved under its old name before the switch. Otherwise the service
			// just switches, passing true only when it holds a map but no file name, and false
			// when it has no map at all.
			if (cacheFileName != null && cacheFileName.length() > 0) {
				if (audioCacheService.cacheMap != null) {
					if (!cacheFileName.equals(audioCacheService.currentFile)) {
						if (audioCacheService.currentFile != null && audioCacheService.currentFile.length() > 0) {
							AudioCacheService.registerCache(audioCacheService.currentFile, audioCacheService.cacheMap);
							audioCacheService.saveCache(audioCacheService.currentFile);
							audioCacheService.setCurrentFile(cacheFileName, false);
						} else {
							audioCacheService.setCurrentFile(cacheFileName, true);
						}
					}
				} else {
					audioCacheService.setCurrentFile(cacheFileName, false);
				}
			}
			// Merge this activity's own cache file into the shared one
			// This activity's own cache file is merged into the shared one by AudioCacheLoader and
			// then deleted. It is skipped when the file was already found missing or is the shared
			// file itself.
			String migrateFrom = "Audio486557_cache.dat";
			if (migrateFrom != null && migrateFrom.length() > 0 && !AudioCacheService.wasNotFound(audioCacheService, migrateFrom) && !migrateFrom.equals(audioCacheService.currentFile)) {
				Intent loadIntent = new Intent(audioCacheService, AudioCacheLoader.class);
				loadIntent.putExtra("com.example.audioapp.extra.FILENAME", migrateFrom);
				loadIntent.putExtra("com.example.audioapp.extra.MERGE_AND_DELETE", true);
				audioCacheService.startService(loadIntent);
			}
			// Needs both the cache service and a playlist; refreshAdapter also calls it, so
			// whichever of the two finishes second starts a pass that sees both.
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// cacheClient is dropped along with the binding.
			cacheBound = false;
			cacheClient = null;
		}
	};

	// Blinks the current time while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick applies blinkVisible and then flips it, so successive ticks alternate
			// between hidden and shown; startBlinking schedules the runnable, and stopBlinking
			// removes it and leaves the time visible.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service once a second while it plays, moving the seek bar and elapsed time; it
	 * reposts itself only while the service reports playing, and stops once the service or the
	 * seek bar is gone, which onStop causes by clearing seekBar.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}

			if (seekBar == null) {
				return;
			}

			int position = audioService.getPosition();

			// -1 means the service has no position; the label then reads 0:00.
			if (position != -1) {
				seekBar.setProgress(position);
				String progressString = TimeFormatter.format(position);
				setCurrentTime(progressString);
			} else {
				seekBar.setProgress(position);
				setCurrentTime("0:00");
			}

			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressRunnable, 1000);
			}
		}
	};

	/**
	 * Fixed to false; passed to setAutoStart when the playlist is handed to the service on
	 * connect.
	 */
	private static boolean isAutoStartEnabled() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared checker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio486557_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Builds the share text for one item: the title, then any non-empty artist, album and year in
	 * parentheses joined by ", ", then the URI when the item is shareable, all wrapped by the
	 * listening_to format. For example title "Song", artist "Band", no album and year "1999" give
	 * "Song (Band, 1999)". A null item gives the format with an empty name.
	 */
	private String buildTrackTitle(AudioItem item) {
		String trackName = "";
		if (item != null) {
			trackName = item.title;
			String artist = item.artist;
			String album = item.album;
			String year = item.year;
			boolean haveArtist = artist != null && artist.length() > 0;
			boolean haveAlbum = album != null && album.length() > 0;
			boolean haveYear = year != null && year.length() > 0;

			// The parentheses appear only when at least one detail is non-empty, so a bare title
			// stays bare.
			if (trackName != null && trackName.length() > 0) {
				if (haveArtist || haveAlbum || haveYear) {
					trackName += " (";

					if (haveArtist) {
						trackName += artist;
						if (haveAlbum) {
							trackName += ", " + album;
							if (haveYear) {
								trackName += ", " + year;
							}
						} else if (haveYear) {
							trackName += ", " + year;
						}
					} else if (haveAlbum) {
						trackName += album;
						if (haveYear) {
							trackName += ", " + year;
						}
					} else if (haveYear) {
						trackName += year;
					}

					trackName += ")";
				}

				// Shareable items get their URI after a space.
				if (item.isShareable()) {
					if (trackName.length() > 0) {
						trackName += " ";
					}
					trackName += item.uri;
				}
			} else {
				// Without a title the URI stands alone, with no details and no second copy of it.
				if (item.uri != null && item.uri.length() > 0) {
					trackName = item.uri;
				} else {
					trackName = "";
				}
			}
		} else {
			trackName = "";
		}
		return getString(R.string.listening_to, trackName);
	}

	/**
	 * Rebuilds the panel from the service. When the service holds this playlist the seek bar is
	 * enabled and set from its duration and position, the times and title are filled in and
	 * polling starts if playing; otherwise the panel is reset to no_track and the list redrawn so
	 * no row looks active. The seek bar is looked up again on every call because onStop clears it.
	 */
	private void updateServiceUi() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The service's title replaces the shown one only when there is no cached
					// title view, no title yet, or the no_track text, so a title set by a
					// broadcast such as an error message survives. playTrack clears trackTitleView
					// to force the replacement.
					if (trackTitleView == null || currentTrackTitle == null || currentTrackTitle.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getTrackTitle());
					}

					String progressString = "0:00";
					int position = audioService.getPosition();

					// A position of -1 shows as 0 on the bar and 0:00 in the label; the duration
					// below follows the same rule.
					if (position != -1) {
						seekBar.setProgress(position);
						progressString = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						progressString = "0:00";
					}

					setCurrentTime(progressString);

					String durationString = "0:00";
					int duration = audioService.getDuration();

					if (duration != -1) {
						durationString = TimeFormatter.format(duration);
					} else {
						durationString = "0:00";
					}

					setTotalTime(durationString);

					// Starts the one-second poll; progressRunnable stops reposting once playback
					// stops.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// A user drag seeks the service only while it holds this playlist; otherwise only
				// the elapsed label follows the thumb. The listener is replaced on each call.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
				});

				boolean isPlaying = audioService.isPlaying();
				updatePlayPauseButtons(isPlaying);

			} else {
				// The service is gone or holds another playlist.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);

				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Play shows when not playing and pause when playing; playing counts only when the service
	 * holds this playlist, so another screen's playback leaves play visible here. Buttons are
	 * looked up lazily and skipped when missing.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {

		if (isPlaying && isPlayingThisPlaylist()) {
			isPlaying = true;
		} else {
			isPlaying = false;
		}

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// Fill in the track info fields from the item and the stream information found
	private void fillTrackInfo(AudioItem item, StreamInfo streamInfo) {
		String shoutcast;
		// none() is compared by identity, so only that exact object counts as no stream
		// information. With a current song the title becomes the item title, two line separators,
		// then the song: "Radio" and "Tune" give "Radio", a blank line, then "Tune".
		if (streamInfo != null && streamInfo != StreamInfo.none()) {
			String separator = System.getProperty("line.separator");
			if (streamInfo.getCurrentSong().length() > 0) {
				trackInfoTitle = item.title + separator + separator + streamInfo.getCurrentSong();
			} else {
				trackInfoTitle = item.title;
			}
			// A status of 0 reads as offline and anything else as online. Each statistic goes on
			// its own line. A file's info has only its song, so it has no stream lines.
			shoutcast = !item.source.isLiveStream() ? "" : getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
					separator +
					getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) +
					separator +
					getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) +
					separator +
					getString(R.string.metadata_max_listeners, streamInfo.maxListeners) +
					separator +
					getString(R.string.metadata_bitrate, streamInfo.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// Artist, album and year are blanked here, so onPrepareDialog hides those sections for
		// freshly fetched tracks.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	// Show the track info dialog with the found information
	private void showTrackInfo(AudioItem audioItem, final StreamInfo streamInfo) {
		// Can run from a metadata callback; the task and pending item are cleared at once, and the
		// dialog swap is posted to the handler so it happens on the main thread. The progress
		// dialog is removed rather than dismissed so the next request builds a fresh one.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			final AudioItem item = audioItem;
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					fillTrackInfo(item, streamInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					// The analytics label depends on whether this URI is the last failed one, so
					// after a failed fetch the second label is logged.
					Analytics.logDetailEvent("Audio", "Show Track Info", isNewTrackInfoHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	// Hand the loaded playlist over to the audio service, keeping its current track
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Hands a newly loaded or expanded playlist to the service while keeping the track the
		// service is on. When the activity's current playlist differs from the service's, by
		// identity and then field by field, the new list must match the service's or the method
		// returns without change, and the service's current track is located in the new list. With
		// no playlist in the service, the new list is handed over directly.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				boolean samePlaylist = true;
				// The same object needs no field comparison; a null activity playlist counts as
				// different.
				if (playlist != servicePlaylist) {
					if (playlist != null) {
						if (!ObjectsCompat.equals(servicePlaylist.name, playlist.name)
								|| !ObjectsCompat.equals(servicePlaylist.id, playlist.id)
								|| !ObjectsCompat.equals(servicePlaylist.title, playlist.title)
								|| !ObjectsCompat.equals(servicePlaylist.folder, playlist.folder)
								|| !ObjectsCompat.equals(servicePlaylist.shuffleMode, playlist.shuffleMode)
								|| !ObjectsCompat.equals(servicePlaylist.ownerClassName, playlist.ownerClassName)
								|| !ObjectsCompat.equals(servicePlaylist.repeatMode, playlist.repeatMode)
								|| !ObjectsCompat.equals(servicePlaylist.loadMode, playlist.loadMode)
								|| !ObjectsCompat.equals(servicePlaylist.items, playlist.items)
								|| !ObjectsCompat.equals(servicePlaylist.shuffledItems, playlist.shuffledItems)) {
							samePlaylist = false;
						}
					} else {
						samePlaylist = false;
					}
				}
				if (!samePlaylist) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.currentIndex();
					// The service playlist's own index is trusted only if the item there is still
					// the service's current item; otherwise the new list is searched.
					if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.itemAt(index), audioService.getCurrentItem())) {
						index = -1;
						AudioItem serviceTrack = audioService.getCurrentItem();
						if (serviceTrack != null && newPlaylist.items != null) {
							// Look for the same item first, then for the same URI
							int size = newPlaylist.items.size();
							// Item equality is tried before a case-insensitive URI match, so an
							// item that equals rejects but whose URI matches is still found by the
							// second loop.
							for (int i = 0; i < size; i++) {
								if (serviceTrack.equals(newPlaylist.items.get(i))) {
									index = i;
									break;
								}
							}
							if (index == -1 && serviceTrack.uri != null) {
								for (int i = 0; i < size; i++) {
									if (serviceTrack.uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
										index = i;
										break;
									}
								}
							}
						}
					}
					// A -1 or out-of-range index leaves the new list's own current index in place.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The player state is copied so the new list reports the service's state, which
				// savePlaylistPosition later stores.
				newPlaylist.playerState = audioService.getState();
			}
			// Reached whenever the service exists, except after the early return for a
			// non-matching list.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	// Checks this playlist's cache entries against the files in the background
	private void startCacheSync() {
		// Runs only with both a cache service and a playlist; a running pass is cancelled, with
		// interruption allowed, before a new one takes its place.
		if (audioCacheService != null && playlist != null) {
			if (cacheSyncTask != null) {
				cacheSyncTask.cancel(true);
			}
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}

	/**
	 * Needs the cache service, a non-empty path and a file present at that path; the file check
	 * runs on the caller's thread, which is the background thread in CacheSyncTask.
	 */
	private boolean isCachedFileAvailable(String path) {
		return audioCacheService != null && path != null && path.length() > 0 && new File(path).exists();
	}

	// Track changes in cached files
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
		/**
		 * Set by startCacheSync before execute; the pass reads the playlist and both services
		 * through it.
		 */
		Audio486557 activity;

		/**
		 * Walks the activity's playlist off the main thread and brings each cache entry in line
		 * with storage and the player: flags follow the presence of the downloaded file, queued
		 * downloads resume when online, and with a bound audio service the status of the current
		 * track follows playback. It returns true when any entry was changed so onPostExecute
		 * redraws the list.
		 */
		@Override
		protected Boolean doInBackground(Object... params) {
			Playlist playlist = activity.playlist;
			boolean changed = false;
			if (playlist != null && activity.audioCacheService != null) {
				String extStorageState = Environment.getExternalStorageState();
				// Read-only media counts as available, since only the file's presence matters
				// here.
				boolean mediaAvailable = Environment.MEDIA_MOUNTED.equals(extStorageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState);
				boolean networkConnected = NetworkChecker.isConnected();
				// Without an audio service only the file checks in the second loop run.
				if (activity.audioService != null) {
					// For another screen's playlist a placeholder from AudioItem.empty() stands in
					// for the current track, and since isCurrentPlaylist is then false, every
					// PLAYING or STREAMING entry below is set to STOPPED.
					boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentTrack = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					// The loop checks isCancelled on each item, so a cancelled pass stops early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.itemAt(i);
						if (item != null) {
							String itemUri = item.uri;
							// URIs that normalizeUri maps to the same text count as one track,
							// regardless of case.
							boolean sameTrack = currentTrack != null && item.uri != null && currentTrack.uri != null && AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentTrack.uri));
							if (activity.audioCacheService.isAvailable(itemUri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
								// A flagged entry loses its flag when the file or storage is gone;
								// an unflagged DOWNLOADED entry gains the flag if its file exists
								// or drops to NONE if not, and either result marks the pass
								// changed.
								if (cacheItem.flagged) {
									if (!(mediaAvailable && activity.isCachedFileAvailable(cacheItem.filePath))) {
										activity.audioCacheService.setItemFlag(itemUri, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheItem.ItemStatus.DOWNLOADED) {
									if (mediaAvailable && activity.isCachedFileAvailable(cacheItem.filePath)) {
										activity.audioCacheService.setItemFlag(itemUri, true);
									} else {
										activity.audioCacheService.setItemStatus(itemUri, CacheItem.ItemStatus.NONE);
									}
									changed = true;
								}

								CacheItem.ItemStatus itemStatus = cacheItem.status;
								// Queued entries are handed back to the downloader only while
								// online and only for cacheable, non-live tracks; their status is
								// left as it is.
								if (networkConnected && itemStatus == CacheItem.ItemStatus.QUEUED) {
									if (item.canCache() && !item.source.isLiveStream()) {
										activity.audioCacheService.download(item.uri);
									}
								} else if ((itemStatus == CacheItem.ItemStatus.PLAYING || itemStatus == CacheItem.ItemStatus.STREAMING)
										&& (!isCurrentPlaylist || !sameTrack)) {
									// An entry still PLAYING or STREAMING that is not the
									// service's current track on this playlist is set to STOPPED.
									activity.audioCacheService.setItemStatus(itemUri, CacheItem.ItemStatus.STOPPED);
									changed = true;
								}
							}
							// The service's current track gets STREAMING, PLAYING or PAUSED from
							// the service on each pass, marking the pass changed even when the
							// status was already right.
							if (isCurrentPlaylist && sameTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(itemUri, CacheItem.ItemStatus.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(itemUri, CacheItem.ItemStatus.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(itemUri, CacheItem.ItemStatus.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Same file checks as the first loop, without any player status changes.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.itemAt(i);
						if (item != null) {
							String itemUri = item.uri;
							if (activity.audioCacheService.isAvailable(itemUri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
								if (cacheItem.flagged) {
									if (!(mediaAvailable && activity.isCachedFileAvailable(cacheItem.filePath))) {
										activity.audioCacheService.setItemFlag(itemUri, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheItem.ItemStatus.DOWNLOADED) {
									if (mediaAvailable && activity.isCachedFileAvailable(cacheItem.filePath)) {
										activity.audioCacheService.setItemFlag(itemUri, true);
									} else {
										activity.audioCacheService.setItemStatus(itemUri, CacheItem.ItemStatus.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// A cancelled pass does not redraw; the result comes from doInBackground, which always
			// returns a Boolean.
			if (!isCancelled() && result.booleanValue() && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * The title is stored even when the view is missing so it can be saved; the view is found
	 * lazily because onStop and playTrack clear the cached reference.
	 */
	private void setTrackTitle(String title) {
		currentTrackTitle = title;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTime(String at) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(at);
		}
	}

	private void setTotalTime(String at) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(at);
		}
	}

	/**
	 * Resets the bar and elapsed label to 0 without touching the total time.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			// The running flag keeps a second start from scheduling a second tick.
			if (!blinkTimer.running) {
				blinkTimer.handler.postDelayed(blinkTimer.runnable, blinkTimer.interval);
				blinkTimer.running = true;
			}
		}
	}

	private void stopBlinking() {
		// Does nothing while the time view has not been looked up, leaving the running flag as it
		// was.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.handler.removeCallbacks(blinkTimer.runnable);
			blinkTimer.running = false;
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Both modes come from saved preferences, with playlist or service values only as fallbacks.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	// A receiver to process intents sent out by AudioService
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Broadcasts are ignored entirely unless the service holds this screen's playlist, so
		 * another screen's playback does not change this panel.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.example.musicapp.broadcast.STATE_CHANGED".equals(intentAction)) {
				// Audio player state has changed
				String stateName = intent.getStringExtra("com.example.musicapp.extra.STATE");
				// The extra must hold the exact name of an AudioService.State constant for
				// valueOf.
				switch (AudioService.State.valueOf(stateName)) {
					// Preparing shows the pause button and zeroes the position ahead of playback,
					// and takes the title from the service.
					case Preparing:
						if (Audio486557.this.audioService != null) {
							String trackTitle = Audio486557.this.audioService.getTrackTitle();
							Audio486557.this.setTrackTitle(trackTitle);
						}
						Audio486557.this.updatePlayPauseButtons(true);
						Audio486557.this.stopBlinking();
						if (Audio486557.this.seekBar != null) {
							Audio486557.this.seekBar.setProgress(0);
						}
						Audio486557.this.setCurrentTime("0:00");
						break;
					case Stopped:
						// Stopped resets the position and blanks any real title, leaving no_track
						// alone.
						Audio486557.this.resetSeekBar();
						Audio486557.this.updatePlayPauseButtons(false);
						Audio486557.this.stopBlinking();
						if (Audio486557.this.currentTrackTitle != null && !Audio486557.this.currentTrackTitle.equals(getString(R.string.no_track))) {
							Audio486557.this.setTrackTitle("");
						}
						break;
					case Playing:
						// Playing rereads everything through updateServiceUi, which also picks up
						// the new duration and starts the poll.
						Audio486557.this.updateServiceUi();
						Audio486557.this.updatePlayPauseButtons(true);
						Audio486557.this.stopBlinking();
						break;
					case Paused:
						// Paused shows play and blinks the elapsed time.
						Audio486557.this.updatePlayPauseButtons(false);
						Audio486557.this.startBlinking();
						break;
					default:
						break;
				}
				// Every state change redraws the list so row status markers follow the player.
				RecyclerView.Adapter adapter = Audio486557.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.example.musicapp.broadcast.POSITION_CHANGED".equals(intentAction)) {
				// Audio position has changed
				if (Audio486557.this.seekBar != null) {
					// The service's pushed position, 0 when the extra is missing, moves the bar
					// and label between polls.
					int seekPosition = intent.getIntExtra("com.example.musicapp.extra.SEEK_POSITION", 0);
					Audio486557.this.seekBar.setProgress(seekPosition);

					String progressFormatString = TimeFormatter.format(seekPosition);
					Audio486557.this.setCurrentTime(progressFormatString);
				}
			} else if ("com.example.musicapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
				String nowPlayingText = intent.getStringExtra("com.example.musicapp.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track; while the service is stopped and a real title is
				// shown, the text is blanked instead, matching the Stopped handling.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.State.Stopped && currentTrackTitle != null && !currentTrackTitle.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				Audio486557.this.setTrackTitle(nowPlayingText);
			} else if ("com.example.musicapp.broadcast.TRACK_CHANGED".equals(intentAction)) {
			} else if ("com.example.musicapp.broadcast.ERROR".equals(intentAction)) {
				// An error message, when present, takes the title's place.
				String errorMessage = intent.getStringExtra("com.example.musicapp.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					Audio486557.this.setTrackTitle(errorMessage);
				}
			}
		}
	}

	// A receiver to process intents sent out by AudioCacheService
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	// A receiver to process intents sent out by SetRingtoneService
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	// A receiver to process intents sent out by PlaylistManager
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Handles the manager's replies to loadPlaylist, refreshPlaylist and savePlaylist. A
		 * loaded or expanded playlist takes the current modes, is synced into the service,
		 * replaces the field and is redrawn; a failed load falls back to expanding.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();

			if ("com.example.musicapp.Audio486557.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
				// Decided before the field changes: true when the service has no playlist or holds
				// one matching the list shown so far.
				boolean isCurrentPlaylist = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().matches(playlist));
				// Saved modes override whatever the loaded list carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio486557_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					loadedPlaylist.repeatMode = repeatMode;
					loadedPlaylist.shuffleMode = shuffleMode;
					// Synced before the field is replaced: the service's list is compared with the
					// one shown so far
					syncServicePlaylist(loadedPlaylist);
					playlist = loadedPlaylist;
					refreshAdapter();
					updateModeIndicators();
					// The loaded list is written back through the manager.
					savePlaylist();

					// When this screen owned playback, the service gets the new list again after
					// the sync.
					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					// The panel is redrawn and blinking resumed if the service is paused on this
					// list.
					updateServiceUi();
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused) {
						startBlinking();
					}
				}
			} else if ("com.example.musicapp.Audio486557.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
				// A saved playlist that is missing or too old is rebuilt by expanding from
				// resources.
				refreshPlaylist();
			} else if ("com.example.musicapp.Audio486557.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
				boolean isCurrentPlaylist = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio486557_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					expandedPlaylist.repeatMode = repeatMode;
					expandedPlaylist.shuffleMode = shuffleMode;
					// The expand request asked the manager to save afterwards, so no save is sent
					// here; the refresh progress stops whether or not a list came back.
					syncServicePlaylist(expandedPlaylist);
					playlist = expandedPlaylist;
					refreshAdapter();
					updateModeIndicators();

					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshAction();
			} else if ("com.example.musicapp.Audio486557.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
			} else if ("com.example.musicapp.Audio486557.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
				String status = intent.getStringExtra("com.example.musicapp.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The status must be a PlaylistManagerStatus constant name; only an expand
					// failure stops the refresh progress.
					PlaylistManagerStatus playlistStatus = PlaylistManagerStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Below API 23 writing system settings needs no grant, so true is returned.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= 23) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	/**
	 * Only a manager reporting PHONE_TYPE_NONE counts as no telephony; a missing manager counts as
	 * having it.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			hasTelephony = false;
		}
		return hasTelephony;
	}

	/**
	 * First step for a device that cannot write system settings: the pending request is stored,
	 * and OK opens the system write-settings screen for this package, whose return
	 * onActivityResult handles under ACTIVITY_REQUEST_MANAGE_WRITE_SETTINGS. Cancel, back or any
	 * other button clears the pending request.
	 */
	private void requestSettingsPermission(final int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:" + getPackageName()));
						startActivityForResult(intent, ACTIVITY_REQUEST_MANAGE_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Second step: with storage write granted the sound is set at once and the pending request
	 * cleared; otherwise a rationale dialog or the system prompt follows, and
	 * onRequestPermissionsResult finishes with the stored track index.
	 */
	private void requestRingtonePermission(final int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The code stored above becomes the permission request code, so
								// the result is routed by sound type.
								ActivityCompat.requestPermissions(Audio486557.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// An unknown code sets nothing but still clears the pending request.
			switch (requestCode) {
				case PERMISSION_SET_RINGTONE:
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSION_SET_NOTIFICATION:
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSION_SET_ALARM:
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog alert = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create();
		alert.show();
	}

	// Start playing at a given item in the playlist
	private void playTrack(int index) {
		// Marks the track current, then starts it only when the adapter's playlist has an item at
		// that index and the service is bound. The service gets this playlist, a play intent
		// carrying the index, and a binding if none exists yet, in which case the connection
		// redraws the panel.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		// The item is read from the adapter's playlist, which the service connection may have
		// switched to the service's object.
		AudioItem audioItem = adapter != null ? (adapter.playlist != null ? adapter.playlist.itemAt(index) : null) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			// The service is started as well as bound, so playback can outlive the binding.
			Intent playIntent = new Intent(audioService.actionPlay(), null, this, audioService.getClass());
			playIntent.putExtra("com.example.musicapp.extra.TRACK_INDEX", index);
			startService(playIntent);
			// Clearing the cached view makes updateServiceUi take the new title from the service.
			trackTitleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateServiceUi();
			}
		}
	}

	/**
	 * Turns a RingtoneManager type into its display name for messages; any other type throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeName(int ringtoneType) {
		int stringResource = 0;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				stringResource = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringResource = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				stringResource = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(stringResource);
	}

	// Set the given track as a ringtone
	private void setRingtone(int index, int ringtoneType) {
		// Checks run in order and each failure shows a toast: storage mounted for writing, with
		// read-only refused, a playlist, a valid index, not a live stream, and telephony for the
		// ringtone type only. SetRingtoneService then gets the item, the playlist folder and the
		// type.
		String state = Environment.getExternalStorageState();
		boolean mounted = Environment.MEDIA_MOUNTED.equals(state);
		if (mounted) {
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(index) ? playlist.itemAt(index) : null;
				if (audioItem != null) {
					if (audioItem.source.isLiveStream()) {
						Toast.makeText(Audio486557.this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(Audio486557.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent ringtoneIntent = new Intent(Audio486557.this, SetRingtoneService.class);
						ringtoneIntent.putExtra("com.example.musicapp.SetRingtoneService.AUDIO_ITEM", audioItem);
						ringtoneIntent.putExtra("com.example.musicapp.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						ringtoneIntent.putExtra("com.example.musicapp.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(ringtoneIntent);
					}
				} else {
					Toast.makeText(Audio486557.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio486557.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Audio486557.this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	// When "refreshing" the playlist, the playlist manager expands it again
	private void refreshPlaylist() {
		// Asks the manager to rebuild the playlist from the track resource arrays. A playlist with
		// this screen's key, modes and class name is set as the manager's current one first, the
		// expanded result is saved to the playlist file, and the reply arrives as
		// PLAYLIST_EXPANDED.
		Intent playlistIntent = new Intent("com.example.musicapp.Audio486557.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio486557_PlaylistManager.class);
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.key = "Audio486557/playlist_918538_437239_486557";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();
		Audio486557_PlaylistManager.setCurrentPlaylist(builder.build());
		playlistIntent.putExtra("com.example.musicapp.PlaylistManager.extra.FILES_RES_ID", R.array.Audio486557_track_files);
		playlistIntent.putExtra("com.example.musicapp.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio486557_track_titles);
		playlistIntent.putExtra("com.example.musicapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio486557_track_descriptions);
		playlistIntent.putExtra("com.example.musicapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio486557_track_types);
		playlistIntent.putExtra("com.example.musicapp.PlaylistManager.extra.FILENAME", "Audio486557_playlist.json");
		playlistIntent.putExtra("com.example.musicapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistIntent);

		// Shows refresh progress now, or marks it to start once the menu item exists.
		updateRefreshAction();
	}

	// Pump the latest playlist data into the adapter
	private void refreshAdapter() {
		// Shows the current playlist, restores the scroll position saved in savePlaylistPosition,
		// consumes any pending auto-play and starts a cache pass. The adapter is created once and
		// only has its playlist swapped afterwards.
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			TrackListAdapter adapter = new TrackListAdapter(this, this, this, playlist);
			recyclerView.setAdapter(adapter);
		} else {
			TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Are we anticipating auto-play at a specific index?
		if (playlist != null && audioService != null) {
			// Pending auto-play starts only when the service is loaded, or paused while holding a
			// different playlist; the requests are cleared either way, so each one is tried once.
			if (autoPlayTrackIndex >= 0) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean newPlaylist = playlist != null ? !playlist.matches(servicePlaylist) : true;
				if (audioService.isLoaded() || (audioService.isPaused() && newPlaylist)) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean newPlaylist = playlist != null ? !playlist.matches(servicePlaylist) : true;
				if (audioService.isLoaded() || (audioService.isPaused() && newPlaylist)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
		// Runs after the list is in place.
		startCacheSync();
	}

	@Override
	public void onTrackClick(int index) {
		// A negative index from the adapter means no row and is ignored.
		if (index < 0) {
			return;
		}

		playTrack(index);
		Analytics.logEvent("Audio", "Play", "Audio486557");
	}

	@Override
	public void onCreateTrackMenu(ContextMenu menu, int index) {
		// Item ids carry the track index and groups the action. The info entry needs an item, and
		// the ringtone entry also needs telephony.
		if (playlist == null || !playlist.isValidIndex(index)) {
			return;
		}

		AudioItem item = playlist.itemAt(index);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(TRACK_INFO_MENU_GROUP, index, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneEnabled && hasTelephony()) {
			menu.add(RINGTONE_MENU_GROUP, index, 0, R.string.audio_context_menu_ringtone);
		}

		if (notificationEnabled) {
			menu.add(NOTIFICATION_MENU_GROUP, index, 0, R.string.audio_context_menu_notification_sound);
		}

		if (alarmEnabled) {
			menu.add(ALARM_MENU_GROUP, index, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareEnabled) {
			menu.add(SHARE_MENU_GROUP, index, 0, R.string.audio_context_menu_share);
		}

		// The cache and player entries are offered where they apply to this track.
		if (item != null) {
			// Without a bound cache service the status counts as NONE and nothing counts as
			// cached, so the cache and download entries can still show while cancel, delete and
			// reset do not.
			CacheItem.ItemStatus status = audioCacheService != null ? audioCacheService.getItem(item.uri).status : CacheItem.ItemStatus.NONE;
			boolean downloading = status == CacheItem.ItemStatus.QUEUED || status == CacheItem.ItemStatus.DOWNLOADING;
			boolean cached = audioCacheService != null && audioCacheService.isCached(item.uri);
			// Cache-and-play and download show for cacheable, non-live tracks that are neither
			// cached nor in progress; cancel shows while queued or downloading, delete when
			// cached, and reset when isAvailable reports an entry for the URI.
			if (item.canCache() && !item.source.isLiveStream() && !cached && !downloading) {
				menu.add(TRACK_CACHE_AND_PLAY_MENU_GROUP, index, 0, R.string.audio_context_menu_cache_and_play);
				menu.add(TRACK_DOWNLOAD_MENU_GROUP, index, 0, R.string.audio_context_menu_download);
			}
			if (downloading) {
				menu.add(TRACK_CANCEL_DOWNLOAD_MENU_GROUP, index, 0, R.string.audio_context_menu_cancel_download);
			}
			if (cached) {
				menu.add(TRACK_DELETE_MENU_GROUP, index, 0, R.string.audio_context_menu_delete);
			}
			if (audioCacheService != null && audioCacheService.isAvailable(item.uri)) {
				menu.add(TRACK_RESET_MENU_GROUP, index, 0, R.string.audio_context_menu_reset);
			}
			// Current means the service holds this playlist and the row is its current index;
			// pause replaces play while it plays, and stop appears while it plays or is paused.
			// isPlayingThisPlaylist already ensures audioService is non-null here.
			boolean current = isPlayingThisPlaylist() && playlist.currentIndex() == index;
			if (current && audioService.isPlaying()) {
				menu.add(TRACK_PAUSE_MENU_GROUP, index, 0, R.string.audio_context_menu_pause);
			} else {
				menu.add(TRACK_PLAY_MENU_GROUP, index, 0, R.string.audio_context_menu_play);
			}
			if (current && (audioService.isPlaying() || audioService.isPaused())) {
				menu.add(TRACK_STOP_MENU_GROUP, index, 0, R.string.audio_context_menu_stop);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Items without a track id go to the base class. Every known group ends by returning true,
		// even when its checks stopped the action, and only unknown groups reach the base class.
		int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			case RINGTONE_MENU_GROUP:
				if (ringtoneEnabled) {
					// Devices that can already write settings go straight to the storage
					// permission step; otherwise the settings screen comes first and
					// onActivityResult resumes the chain.
					if (canWriteSettings()) {
						requestRingtonePermission(PERMISSION_SET_RINGTONE, trackIndex);
					} else {
						requestSettingsPermission(PERMISSION_SET_RINGTONE, trackIndex);
					}
					return true;
				}
				break;
			case NOTIFICATION_MENU_GROUP:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(PERMISSION_SET_NOTIFICATION, trackIndex);
					} else {
						requestSettingsPermission(PERMISSION_SET_NOTIFICATION, trackIndex);
					}
					return true;
				}
				break;
			case ALARM_MENU_GROUP:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(PERMISSION_SET_ALARM, trackIndex);
					} else {
						requestSettingsPermission(PERMISSION_SET_ALARM, trackIndex);
					}
					return true;
				}
				break;
			case SHARE_MENU_GROUP:
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem trackToShare = playlist.itemAt(trackIndex);
						if (trackToShare != null) {
							String shareMessage = buildTrackTitle(trackToShare);
							// Fallback share text from the activity label.
							if (shareMessage.length() == 0) {
								shareMessage = getString(R.string.listening_to, ActivityLabels.getLabel(this, activityIndex));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
						} else {
							Toast.makeText(Audio486557.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(Audio486557.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
						return true;
					}
				}
				break;
			case TRACK_INFO_MENU_GROUP:
				if (playlist != null) {
					AudioItem trackToShow = playlist.itemAt(trackIndex);
					if (trackToShow != null) {
						// The fetch itself starts in onPrepareDialog, which reads this field.
						pendingTrackInfoItem = trackToShow;
						showDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}
				return true;
			case TRACK_CACHE_AND_PLAY_MENU_GROUP:
				if (playlist != null) {
					AudioItem trackToCache = playlist.itemAt(trackIndex);
					if (trackToCache != null && trackToCache.canCache() && !trackToCache.source.isLiveStream()) {
						// Cache-and-play wraps a play request for this track in a PendingIntent
						// handed to the cache service with the download. The play intent carries
						// the index, playlist id, manager prefix, title, and a second
						// PendingIntent that loads the playlist file. Fresh request codes from
						// UniqueIds keep these PendingIntents apart from earlier ones.
						int requestCode = UniqueIds.next();
						String trackTitle = trackToCache.title;
						Intent playIntent = new Intent("com.example.musicapp.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.example.musicapp.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.example.musicapp.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							playIntent.putExtra("com.example.musicapp.extra.PLAYLIST_ID", playlist.id);
						}
						playIntent.putExtra("com.example.musicapp.extra.PLAYLIST_MANAGER_PREFIX", Audio486557_PlaylistManager.getActionPrefix());
						if (trackTitle != null && !trackTitle.isEmpty()) {
							playIntent.putExtra("com.example.musicapp.extra.TITLE", trackTitle);
						}
						Intent loadIntent = Audio486557_PlaylistManager.createLoadIntent(this, "Audio486557_playlist.json");
						playIntent.putExtra("com.example.musicapp.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, UniqueIds.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent != null) {
							// Goes through the bound service when there is one, else through a
							// start intent carrying the same URI and PendingIntent.
							if (audioCacheService != null) {
								audioCacheService.startDownload(trackToCache.uri, false, true, autoplayIntent);
							} else {
								Intent downloadIntent = new Intent("com.example.audioapp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.example.audioapp.extra.FROM_URI", trackToCache.uri);
								downloadIntent.putExtra("com.example.audioapp.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.example.audioapp.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(downloadIntent);
							}
							Analytics.logEvent("Audio", "Play", "Audio486557");
							return true;
						}
						Toast.makeText(Audio486557.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				break;
			case TRACK_DOWNLOAD_MENU_GROUP:
				if (playlist != null) {
					AudioItem trackToDownload = playlist.itemAt(trackIndex);
					if (trackToDownload != null && trackToDownload.canCache() && !trackToDownload.source.isLiveStream()) {
						// Plain download: the same two paths, without auto-play.
						if (audioCacheService != null) {
							audioCacheService.download(trackToDownload.uri);
						} else {
							Intent downloadIntent = new Intent("com.example.audioapp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.example.audioapp.extra.FROM_URI", trackToDownload.uri);
							downloadIntent.putExtra("com.example.audioapp.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
						return true;
					}
				}
				break;
			case TRACK_CANCEL_DOWNLOAD_MENU_GROUP:
				if (playlist != null && audioCacheService != null) {
					AudioItem trackToCancel = playlist.itemAt(trackIndex);
					if (trackToCancel != null) {
						String trackUri = trackToCancel.uri;
						// The cancel is sent only for a track that the cache map still lists as
						// QUEUED or DOWNLOADING at click time; FileDownloader gets the URI, the
						// click time and the cache file name.
						if (audioCacheService.cacheMap != null && trackUri != null && trackUri.length() > 0) {
							CacheItem.ItemStatus status = audioCacheService.cacheMap.getStatus(trackUri);
							if (status == CacheItem.ItemStatus.QUEUED || status == CacheItem.ItemStatus.DOWNLOADING) {
								Intent cancelIntent = new Intent("com.example.audioapp.FileDownloader.action.CANCEL", null, audioCacheService.getApplicationContext(), FileDownloader.class);
								cancelIntent.putExtra("com.example.audioapp.extra.FROM_URI", trackUri);
								cancelIntent.putExtra("com.example.audioapp.extra.TIMESTAMP", System.currentTimeMillis());
								cancelIntent.putExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME", audioCacheService.currentFile);
								audioCacheService.startService(cancelIntent);
								return true;
							}
						}
					}
				}
				break;
			case TRACK_PLAY_MENU_GROUP:
			case TRACK_AUTO_PLAY_MENU_GROUP:
				{
					playTrack(trackIndex);
					Analytics.logEvent("Audio", "Play", "Audio486557");
				}
				return true;
			case TRACK_PAUSE_MENU_GROUP:
				if (audioService != null && playlist != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					// Pause and stop act only when this playlist is the service's and the index is
					// playable; their intents carry no index, so they act on whatever the service
					// has current.
					if (playlist.matches(servicePlaylist) && playlist.isPlayableIndex(trackIndex)) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);

						Intent serviceIntent = new Intent(audioService.actionPause(), null, this, audioService.getClass());
						startService(serviceIntent);
						return true;
					}
				}
				break;
			case TRACK_STOP_MENU_GROUP:
				if (audioService != null && playlist != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (playlist.matches(servicePlaylist) && playlist.isPlayableIndex(trackIndex)) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						Intent serviceIntent = new Intent(audioService.actionStop(), null, this, audioService.getClass());
						startService(serviceIntent);
						return true;
					}
				}
				break;
			case TRACK_RESET_MENU_GROUP:
				if (audioService != null && playlist != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					boolean handled = false;
					// On the service's playlist the service also seeks to 0; in both cases the
					// cache's saved progress for the track is set to 0 and the list is redrawn.
					if (playlist.matches(servicePlaylist) && playlist.isPlayableIndex(trackIndex)) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							String trackUri = playlist.uriAt(trackIndex);
							audioCacheService.setItemProgress(trackUri, 0);
						}
						handled = true;
					} else if (audioCacheService != null) {
						String trackUri = playlist.uriAt(trackIndex);
						audioCacheService.setItemProgress(trackUri, 0);
						handled = true;
					}
					if (handled) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			case TRACK_DELETE_MENU_GROUP:
				if (playlist != null) {
					AudioItem trackToDelete = playlist.itemAt(trackIndex);
					if (trackToDelete != null) {
						// Deletes through the bound cache service, or through a DELETE start
						// intent when it is not bound.
						if (audioCacheService != null) {
							audioCacheService.deleteItem(trackToDelete.uri);
							return true;
						}
						Intent deleteIntent = new Intent("com.example.audioapp.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.example.audioapp.extra.FROM_URI", trackToDelete.uri);
						startService(deleteIntent);
						return true;
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Stores the first fully visible row, 0 when none is, and the playlist's player state and
	 * current index, in this activity's preferences. commit writes synchronously, so the values
	 * are in place before onPause returns.
	 */
	private void savePlaylistPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.currentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Shuffle and repeat modes live in one named preferences file rather than the per-activity
	 * file used for the list position.
	 */
	private SharedPreferences getModePreferences() {
		return getSharedPreferences("com.example.musicapp.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Reads the saved repeat mode, defaulting to OFF. valueOf either returns a constant or throws,
	 * so the playlist, service and OFF fallbacks are reached only when no preferences object is
	 * returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getModePreferences();
		if (prefs != null) {
			String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same as getRepeatMode, with SEQUENTIAL as default and last fallback, under the
	 * "PLAYLIST_MODE" key.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getModePreferences();
		if (prefs != null) {
			String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Sequential gets the shuffle icon in the accent color and shuffle the theme color with its
	 * icon unchanged; any other mode is drawn like sequential.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int shuffleColor;
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleColor = accentColor;
					break;
				case SHUFFLE:
					shuffleColor = themeColor;
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleButton.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a shuffle mode to both the activity's and the service's playlist, saves it and shows
	 * the message. Turning shuffle on reshuffles the activity's list and gives the service a copy
	 * of that order when the sizes agree or the service list is empty, so both follow the same
	 * order; otherwise the service shuffles on its own. Turning it off leaves the shuffled orders
	 * in place.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		boolean shuffleOrderSet = false;
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					if (playlist != null && playlist.shuffledItems != null) {
						if (servicePlaylist.items == null || servicePlaylist.items.size() == 0 || playlist.shuffledItems.size() == servicePlaylist.items.size()) {
							servicePlaylist.shuffledItems = new ArrayList<>(playlist.shuffledItems);
							shuffleOrderSet = true;
						}
					}
				}
				if (!shuffleOrderSet) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getModePreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Off uses the repeat icon in the accent color, one track the repeat-one icon and all tracks
	 * the repeat icon, both in the theme color; the final SRC_IN filter decides the tint, and
	 * unknown modes are drawn like off.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			int repeatColor;
			switch (repeatMode) {
				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatColor = accentColor;
					break;
				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatColor = themeColor;
					break;
				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatColor = themeColor;
					break;
				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatButton.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the mode on the service and the playlist, redraws the icon, saves it under
	 * "REPEAT_MODE" and shows the message when there is one.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getModePreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// Made once with an empty text, then its text is replaced on each call.
			if (toast == null) {
				toast = Toast.makeText(Audio486557.this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Collapses the refresh action view and clears the pending progress flag.
	 */
	private void stopRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressRunning = false;
	}

	/**
	 * With the menu item present the progress starts now and the flag is cleared; without it the
	 * flag is set so onCreateOptionsMenu starts the progress when the item appears.
	 */
	private void updateRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
		}
		progressRunning = refreshMenuItem == null;
	}

	/**
	 * maxAge is in milliseconds. A saved playlist older than this is not used, and callers pass
	 * DateUtils.DAY_IN_MILLIS (one day) or 0.
	 */
	private void loadPlaylist(long maxAge) {
		// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent playlistIntent = new Intent("com.example.musicapp.Audio486557.PlaylistManager.action.LOAD", null, this, Audio486557_PlaylistManager.class);
		playlistIntent.putExtra("com.example.musicapp.PlaylistManager.extra.FILENAME", "Audio486557_playlist.json");
		playlistIntent.putExtra("com.example.musicapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(playlistIntent);
	}

	private void savePlaylist() {
		Intent playlistIntent = new Intent("com.example.musicapp.Audio486557.PlaylistManager.action.SAVE", null, this, Audio486557_PlaylistManager.class);
		playlistIntent.putExtra("com.example.musicapp.PlaylistManager.extra.FILENAME", "Audio486557_playlist.json");
		// The manager saves its current playlist, so this one is set there before the request.
		Audio486557_PlaylistManager.setCurrentPlaylist(playlist);
		startService(playlistIntent);
	}

	/**
	 * True when the service holds a playlist matching this one, whether or not audio is playing.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null &&
				playlist != null &&
				playlist.matches(audioService.getPlaylist());
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Views and listeners come first, then the recycler and its layout manager, the activity
		// index and saved state, and only then the playlist source, since refreshAdapter needs the
		// recycler and layout manager in place.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio486557_activity_title);

		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// The inflated controls keep the id from their own layout.
			// onToolbarSwatchReady looks them up by R.id.music_controls.
			stub.setInflatedId(View.NO_ID);
			// A stub that yields no view is hidden.
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(Audio486557.this);
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(Audio486557.this);
		}

		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(Audio486557.this);
		}

		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(Audio486557.this);
		}

		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(Audio486557.this);
		}

		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(Audio486557.this);
		}

		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The array holds class names relative to the package, so each is compared with the
		// package name, a dot and the entry; a match sets the index and no match leaves -1.
		if (activityIndex == -1) {
			String[] activityClasses = getResources().getStringArray(R.array.activity_000_classes);
			String className = getClass().getName();
			String appName = getPackageName() + ".";
			int i = 0;
			for (String s : activityClasses) {
				if (className.equals(appName + s)) {
					activityIndex = i;
					break;
				}
				i++;
			}
		}

		// A track info request pending from before rotation sets gettingTrackInfo, which decides how
		// old a saved playlist may be.
		boolean gettingTrackInfo = false;
		// Restores what onSaveInstanceState wrote; a saved info item marks a fetch that was under
		// way.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			currentTrackTitle = savedInstanceState.getString("StatusText");
			if (currentTrackTitle != null) {
				setTrackTitle(currentTrackTitle);
			}
			progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
			pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
		}

		Intent intent = getIntent();
		if (intent != null) {
			// -1 means no track was asked for.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
		}

		autoPlayPending = false;

		// A load already running is left alone. Otherwise an expandable playlist is loaded from
		// its saved file through the manager, with a max age of 0 while track info is shown or
		// being fetched, which by the rule on loadPlaylist rejects any saved copy; a fixed
		// playlist is built at once from the resource arrays and shown.
		if (!Audio486557_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable) {
				refreshNeeded = true;
				loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
			} else {
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.key = "Audio486557/playlist_918538_437239_486557";
				builder.origin = Playlist.Builder.Origin.RESOURCES;
				Resources resources = getResources();
				builder.setTracks(resources.getStringArray(R.array.Audio486557_track_files),
						resources.getStringArray(R.array.Audio486557_track_titles),
						resources.getStringArray(R.array.Audio486557_track_descriptions),
						resources.getStringArray(R.array.Audio486557_track_types));
				builder.loadMode = Playlist.LoadMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.className = getClass().getName();
				playlist = builder.build();
				refreshAdapter();
			}
		} else {
			// After recreation the saved flags are kept; on a fresh start they are worked out
			// here, and a running expand shows refresh progress.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this);
				refreshNeeded = playlistExpandable;
			}

			if (Audio486557_PlaylistManager.isExpanding(this)) {
				updateRefreshAction();
			}
		}

		// Volume keys change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adPanel = findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adPanel);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 makes applyThemeColors resolve the colors from the toolbar theme.
		applyThemeColors(-1);
	}

	private void applyThemeColors(int defaultColor) {
		// -1 resolves the theme color from the toolbar theme's swatch when one is set, keeping the
		// previous value otherwise; any other value is used as is. The accent starts as the theme
		// color and takes the swatch's secondary color when a toolbar theme exists, and both tint
		// the panel views below.
		if (defaultColor == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getSwatch(this, toolbarTheme));
			}
		} else {
			themeColor = defaultColor;
		}
		accentColor = themeColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getSwatch(this, toolbarTheme), themeColor);
		}
		ImageView playImage = findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleText = findViewById(R.id.track_title);
		if (trackTitleText != null) {
			trackTitleText.setTextColor(themeColor);
		}
		TextView currentTimeText = findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setTextColor(themeColor);
		}
		ImageView prevImage = findViewById(R.id.prev);
		if (prevImage != null) {
			prevImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextImage = findViewById(R.id.next);
		if (nextImage != null) {
			nextImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleImage = findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null) {
			shuffleImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatImage = findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			repeatImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeText = findViewById(R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setTextColor(themeColor);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
		// -1 leaves the controls background unchanged. The accent argument shadows the field and
		// is passed on as the theme color, so a -1 accent resolves from the toolbar theme instead.
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			LinearLayout linearLayout = findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(accentColor);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Each key pairs with the restore in onCreate; the scroll offset is taken from the live
		// dialog only while it is shown.
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressRunning);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", currentTrackTitle);
		outState.putInt("PendingRequestCode", pendingRequestCode);
		outState.putInt("PendingTrackIndex", pendingTrackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only manager-backed playlists reload on restart: a last status of EXPANDED expands
		// again, and SAVED reloads a copy up to one day old.
		if (playlistExpandable) {
			AdManager.onActivityRestart();
			PlaylistManagerStatus playlistStatus = Audio486557_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistManagerStatus.EXPANDED) {
				refreshPlaylist();
			} else if (playlistStatus == PlaylistManagerStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The player type preference is read again on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// The audio service is only bound here, not started; BIND_AUTO_CREATE creates it if
		// needed, and play requests start it.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent audioIntent = new Intent("com.example.musicapp.audio.action.START", null, this, AudioService.class);
			audioIntent.putExtra("com.example.musicapp.extra.PLAYER_TYPE", 0);
			bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is started as well as bound, so downloads go on after this screen
		// stops.
		if (!cacheBound) {
			Intent cacheIntent = new Intent("com.example.audioapp.AudioCache.action.START", null, this, AudioCacheService.class);
			startService(cacheIntent);
			bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered once per start and unregistered in onStop, with the null
		// checks keeping a second registration out.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.example.musicapp.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.example.musicapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.example.musicapp.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.example.musicapp.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.example.musicapp.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.example.musicapp.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.example.musicapp.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.example.musicapp.Audio486557.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.example.musicapp.Audio486557.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.example.musicapp.Audio486557.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.example.musicapp.Audio486557.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.example.musicapp.Audio486557.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Draws the panel from whatever is known now; the connection redraws once the service
		// arrives.
		updateServiceUi();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list position is saved on every pause so refreshAdapter can scroll back to it.
		savePlaylistPosition();
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Saves an expandable playlist unless the manager is busy, then cancels the cache pass,
		// unbinds both services, unregisters all receivers and drops cached views so the next
		// start looks them up again; the cleared seekBar also stops progressRunnable.
		if (playlistExpandable) {
			if (!Audio486557_PlaylistManager.isBusy(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// A bind still pending counts too, so it is undone with the rest.
		if (serviceBound || bindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		stopRefreshAction();

	}

	@Override
	protected void onDestroy() {
		// Cancels a running metadata fetch and drops the pending item and the service reference
		// before the base teardown.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case ACTIVITY_REQUEST_MANAGE_WRITE_SETTINGS:
				if (canWriteSettings()) {
					// Back from the settings screen the permission is checked directly rather than
					// through resultCode; when granted, a pending request continues to the storage
					// permission step, otherwise it is dropped.
					if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
						requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
					}
				} else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		// A delayed ad load fills the content ad panel again.
		super.onDelayedAdLoad();
		LinearLayout adPanel = findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adPanel);
	}

	@Override
	protected Dialog onCreateDialog(int dialog) {
		switch (dialog) {
			case DIALOG_TRACK_INFO: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			}
			case DIALOG_TRACK_INFO_PROGRESS: {
				ProgressDialog trackInfoDialog = new ProgressDialog(this);
				trackInfoDialog.setMessage(getString(R.string.getting_track_info));
				trackInfoDialog.setIndeterminate(true);
				trackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
				});
				return trackInfoDialog;
			}
			default:
				break;
		}
		return super.onCreateDialog(dialog);
	}

	@Override
	protected void onPrepareDialog(int dialog, Dialog theDialog) {
		super.onPrepareDialog(dialog, theDialog);
		// Runs on each showDialog: the info dialog shows a section only when its text is
		// non-empty, and the progress dialog starts the fetch for pendingTrackInfoItem.
		if (dialog == DIALOG_TRACK_INFO && showingTrackInfo && trackInfoView != null) {
			TextView textView = trackInfoView.findViewById(R.id.title_text);
			if (textView != null) {
				// An empty title shows the track_has_no_title text.
				String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
				textView.setText(title);
			}
			View heading = trackInfoView.findViewById(R.id.artist_heading);
			View line = trackInfoView.findViewById(R.id.artist_line);
			textView = trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			heading = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			textView = trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			heading = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			textView = trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			heading = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			textView = trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);
					final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// Posted so the scroll happens after the new text is laid out.
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
		} else if (dialog == DIALOG_TRACK_INFO_PROGRESS) {
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				// Live streams get stream metadata unless this URI already failed, in which case
				// the dialog shows at once without stream details.
				if (item.source.isLiveStream()) {
					if (isNewTrackInfoHtml(item.uri)) {
						pendingTrackInfoItem = item;
						MetadataTask.Listener listener = new MetadataTask.Listener() {
							@Override
							public void onMetadataReady(StreamInfo streamInfo) {
								showTrackInfo(item, streamInfo);
							}

							@Override
							public void onMetadataFailed() {
								// The failed URI is remembered before the dialog is shown.
								lastBadHtml = item.uri;
								showTrackInfo(item, StreamInfo.none());
							}
						};
						StreamMetadataTask streamMetadataTask = new StreamMetadataTask(listener);
						trackInfoTask = streamMetadataTask;
						streamMetadataTask.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, StreamInfo.none());
					return;
				}
				pendingTrackInfoItem = item;
				MetadataTask.Listener listener = new MetadataTask.Listener() {
					@Override
					public void onMetadataReady(StreamInfo streamInfo) {
						showTrackInfo(item, streamInfo);
					}

					@Override
					public void onMetadataFailed() {
						showTrackInfo(item, StreamInfo.none());
					}
				};
				// Assets are opened from the app's assets under the playlist folder; other items
				// are fetched by URI with RemoteMetadataTask.
				if (item.isAsset()) {
					AssetMetadataTask assetMetadataTask = new AssetMetadataTask(listener);
					trackInfoTask = assetMetadataTask;
					try {
						String uri = item.uri;
						String folder = playlist.folder;
						// Folder "audio" and URI "a.mp3" give "audio/a.mp3"; a null or empty
						// folder uses the URI alone.
						String filePath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetMetadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_TRACK_INFO_PROGRESS);
								}
							});
						}
						return;
					}
				}
				RemoteMetadataTask remoteMetadataTask = new RemoteMetadataTask(listener);
				trackInfoTask = remoteMetadataTask;
				remoteMetadataTask.execute(new String[]{item.uri});
				return;
			}
			// A missing item only removes the progress dialog and logs the error.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				});
			}
			Analytics.logDetailEvent("Audio", "Show Track Info", "Error (AudioItem null)");
		}
	}

	/**
	 * True for a non-null URI other than the last one whose stream fetch failed.
	 */
	private boolean isNewTrackInfoHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressRunning) {
				updateRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the saved modes each time the menu opens.
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu menuInSubmenu = shuffleModeItem.getSubMenu();
			if (menuInSubmenu != null) {
				MenuItem itemInSubmenu = menuInSubmenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (itemInSubmenu != null) {
					itemInSubmenu.setChecked(true);
				}
			}
		}
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu menuInSubmenu = repeatModeItem.getSubMenu();
			if (menuInSubmenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				MenuItem itemInSubmenu = null;
				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				itemInSubmenu = menuInSubmenu.findItem(id);
				if (itemInSubmenu != null) {
					itemInSubmenu.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each handled item returns true; the rest go to the base class.
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.refresh:
				// The scroll position is saved before the list is rebuilt.
				savePlaylistPosition();
				refreshPlaylist();
				Analytics.logEvent("Audio", "Refresh", "Audio486557");
				Analytics.logDetailEvent("Audio", "Refresh", null);
				handled = true;
				break;
			case R.id.share:
				String shareMessage = "";
				// With a track in the service the share text is its title plus the URI when
				// shareable; otherwise the playlist's current item is formatted by
				// buildTrackTitle, and an empty result falls back to the activity label.
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getTrackTitle();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						shareMessage = getString(R.string.listening_to, trackTitle);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isShareable()) {
						if (shareMessage.length() > 0) {
							shareMessage += " ";
						}
						shareMessage += audioItem.uri;
					}
				} else if (playlist != null && playlist.currentIndex() != -1) {
					shareMessage = buildTrackTitle(playlist.currentItem());
				}
				if (shareMessage.length() == 0) {
					shareMessage = getString(R.string.listening_to, ActivityLabels.getLabel(this, activityIndex));
				}
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
				startActivity(sharingIntent);
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.actionStop(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				handled = true;
				break;
			case R.id.goto_current_track:
				// This entry only shows the no_current_track toast.
				Toast.makeText(Audio486557.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
		}
		return handled ? true : super.onOptionsItemSelected(item);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_SET_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case PERMISSION_SET_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case PERMISSION_SET_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				{
					super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				}
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			Intent serviceIntent = null;
			Playlist.RepeatMode repeatMode = null;
			Playlist.ShuffleMode shuffleMode = null;
			switch (view.getId()) {
				case R.id.play:
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						serviceIntent = new Intent(audioService.actionPlay(), null, this, audioService.getClass());
						// With no playlist the index is 0.
						int playIndex = playlist != null ? playlist.currentIndex() : 0;
						serviceIntent.putExtra("com.example.musicapp.extra.TRACK_INDEX", playIndex);
						serviceIntent.putExtra("com.example.musicapp.extra.PLAYER_TYPE", 0);
						startService(serviceIntent);
						Analytics.logEvent("Audio", "Play", "Audio486557");
					}
					break;
				case R.id.pause:
					if (audioService != null) {
						serviceIntent = new Intent(audioService.actionPause(), null, this, audioService.getClass());
						startService(serviceIntent);
					}
					break;
				case R.id.stop:
					if (audioService != null) {
						serviceIntent = new Intent(audioService.actionStop(), null, this, audioService.getClass());
						startService(serviceIntent);
					}
					break;
				case R.id.prev:
					if (isPlayingThisPlaylist()) {
						serviceIntent = new Intent(audioService.actionPrevious(), null, this, audioService.getClass());
						startService(serviceIntent);
					} else if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio486557.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.next:
					if (isPlayingThisPlaylist()) {
						serviceIntent = new Intent(audioService.actionNext(), null, this, audioService.getClass());
						startService(serviceIntent);
					} else if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio486557.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.indicator_shuffle:
					shuffleMode = getShuffleMode();
					if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					} else {
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;
				case R.id.indicator_repeat:
					repeatMode = getRepeatMode();
					switch (repeatMode) {
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						default:
							break;
					}
					break;
			}
		}
	}
}
