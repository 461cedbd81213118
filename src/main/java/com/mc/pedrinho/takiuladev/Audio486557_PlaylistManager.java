package com.mc.pedrinho.takiuladev;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs LOAD, EXPAND and SAVE one at a time on a worker thread, while onStartCommand
 * and onDestroy run on the main thread. Every status change is persisted so other components can
 * read it through readStatus without binding to the service.
 */
public class Audio486557_PlaylistManager extends IntentService {
	
	private final static String PACKAGE_NAME = "com.example.musicapp";
	public static String getActionPrefix() { return PACKAGE_NAME + ".Audio486557.PlaylistManager."; }
	private final static String PREFERENCES_FILE_NAME = PACKAGE_NAME + ".Audio486557.PlaylistManager";
		
	private final static String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private final static String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private final static String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private final static String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	//prefix of the actions of the broadcasts sent by this service
	private final static String BROADCAST_PREFIX = getActionPrefix() + "broadcast.";

	//these names are used for extras of the broadcasts sent by this service
	public final static String EXTRA_PLAYLIST_FILENAME = PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
	public final static String EXTRA_PLAYLIST_ID = PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";
	public final static String EXTRA_STATUS = PACKAGE_NAME + ".PlaylistManager.extra.STATUS";
	
	private final static String EXTRA_FILES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * This has the same value as EXTRA_PLAYLIST_FILENAME, so either name reads the same extra.
	 */
	private final static String EXTRA_FILENAME = PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
	
	//max age is in milliseconds and it's used to control whether the saved playlist is too old
	private final static String EXTRA_MAX_AGE_MILLISECS = PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";

	private final static String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * This is volatile because it is written on the worker thread and read in onDestroy on the
	 * main thread.
	 */
	private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
	
	//the current playlist, kept so it can be expanded, saved and retrieved
	private static Playlist currentPlaylist;
	
	private android.support.v4.content.LocalBroadcastManager broadcaster;

	/**
	 * These fields are set on the main thread by onStartCommand and onDestroy while the worker
	 * thread reads them, so they are volatile.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Audio486557_PlaylistManager() {
		super("Audio486557_PlaylistManager");
	}	
	
	/*
	 * Saves the new status in order to make it persistent
	 */
	private void setStatus(PlaylistManagerStatus new_status) {
		
		this.status = new_status;
		SharedPreferences settings = getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);

		SharedPreferences.Editor editor;
		if ((settings != null) && ((editor = settings.edit()) != null)) {
			
			editor.putString("STATUS", new_status.name());
			// commit() writes synchronously, so a readStatus call made right after this sees the
			// new value.
			editor.commit();
		}			
	}
	
	/*
	 * Tries to load playlist from storage
	 * Note that it may return a null reference, what might happen if it doesn't exist or it fails to load
	 */
	private Playlist loadPlaylist(String loaded_playlist_filename, long loaded_playlist_max_age_millisecs) {
		
		Playlist loaded_playlist = null;
		
		boolean playlist_is_too_old = false;
		boolean error_loading_playlist = false;
		boolean playlist_not_found = false;
		boolean playlist_loaded = false;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			
			//load the playlist from storage
			try {
				
				// The time is taken before load(), so the time spent loading does not add to the
				// age.
				long loading_time = System.currentTimeMillis();
				
				loader.load(this, loaded_playlist_filename);
				if (!loader.isCancelled() && (loader.state != Playlist.PlaylistLoader.LoaderState.FAILED)) {
					
					//here we check whether the playlist age is bigger than the max age
					//(a non-positive max age disables this check)
					long age = loading_time - loader.timestamp;
					
					// A negative age means the stored timestamp is later than the loading time and
					// counts as too old. With a max age of 86,400,000, a playlist saved 90,000,000
					// ms earlier is STALE. A non-positive max age skips both tests.
					if ((loaded_playlist_max_age_millisecs > 0L) && ((age < 0L) || (age > loaded_playlist_max_age_millisecs))) {
						
						playlist_is_too_old = true;
					}
					else {
						
						loaded_playlist = new Playlist(loader, this);
						playlist_loaded = true;
					}
				}
			}
			catch (FileNotFoundException e) {
				
				playlist_not_found = true;
			}
			catch (IOException e) {
				
				e.printStackTrace();
				error_loading_playlist = true;
			}
		}			

		//we update the status to make it persistent
		if (playlist_is_too_old) {
			
			setStatus(PlaylistManagerStatus.STALE);
		}
		else if (error_loading_playlist) {
			
			setStatus(PlaylistManagerStatus.ERROR_LOADING);
		}
		else if (playlist_not_found) {
			
			setStatus(PlaylistManagerStatus.NOT_FOUND);
		}
		else if (playlist_loaded) {

			setStatus(PlaylistManagerStatus.FRESH);

			// AudioService is notified before the service checks for cancellation and before
			// currentPlaylist is replaced.
			AudioService.onPlaylistLoaded(loaded_playlist);
			
		}
		
		return loaded_playlist;
	}

	static PlaylistManagerStatus readStatus(ContextWrapper context) {
		PlaylistManagerStatus read_status = PlaylistManagerStatus.UNKNOWN; 
		
		SharedPreferences settings = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		
		if ((settings != null) && (settings.contains("STATUS"))) {			
			
			// Stored values come from name(). Renaming an enum constant makes valueOf throw
			// IllegalArgumentException for a status saved under the old name.
			read_status = PlaylistManagerStatus.valueOf(settings.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()));
		}
		
		return read_status;
	}
	
	private void broadcastError(String extra_loaded_playlist_filename, String extra_loaded_playlist_id) {
		
		Intent broadcast_intent = new Intent();
		
		broadcast_intent.setAction(BROADCAST_PREFIX + "ERROR");
		broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast_intent.putExtra(EXTRA_STATUS, status.name());
		if (extra_loaded_playlist_filename != null) {

			broadcast_intent.putExtra(EXTRA_PLAYLIST_FILENAME, extra_loaded_playlist_filename);
		}
			
		if (extra_loaded_playlist_id != null) {
			
			broadcast_intent.putExtra(EXTRA_PLAYLIST_ID, extra_loaded_playlist_id);
		}
		
		broadcaster.sendBroadcast(broadcast_intent);
	}
	
	/*
	 * Creates the intent that asks the service for a load_playlist request
	 */
	static Intent createLoadIntent(Context context, String filenameExtra) {
		
		Intent load_intent = new Intent(ACTION_LOAD, null, context, Audio486557_PlaylistManager.class);
		load_intent.putExtra(EXTRA_FILENAME, filenameExtra);
		//a max age of 0 accepts any playlist, however old it is
		load_intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return load_intent;
	}
	
	/*
	 * Gets the current playlist - PlaylistManager keeps it as "current" to be able to expand and save it
	 */
	static Playlist getCurrentPlaylist() {
		
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		
		currentPlaylist = playlist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		
		// isLoading also counts EXPANDING, and isBusy counts SAVING and EXPANDING but not LOADING.
		return (readStatus(context) == PlaylistManagerStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper context) {
		
		PlaylistManagerStatus status = readStatus(context);
		
		return (
				(status == PlaylistManagerStatus.LOADING) ||
				(status == PlaylistManagerStatus.EXPANDING) 
				);
	}

	static boolean isBusy(ContextWrapper context) {
		
		PlaylistManagerStatus status = readStatus(context);
		
		return (
				(status == PlaylistManagerStatus.SAVING) ||
				(status == PlaylistManagerStatus.EXPANDING) 
				);
	}
	
	@Override
	public void onCreate() {
		
		super.onCreate();
		
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		
		// While the status is SAVING the loader is left untouched, so a save in progress is not
		// marked cancelled when the service is destroyed.
		if (
				(status != PlaylistManagerStatus.SAVING) &&
				(loader != null) &&
				(
						(loader.state == Playlist.PlaylistLoader.LoaderState.LOADING) ||
						(loader.state == Playlist.PlaylistLoader.LoaderState.SAVING)
				)
			) {
			
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
			
		if (
				(expander != null) &&
				(
						(expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING) ||
						(expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)
				)
			) {
			
			expander.cancel();
		
		}
			
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			
			String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				
				setStatus(PlaylistManagerStatus.LOADING);
				
				String extra_loaded_playlist_filename = intent.getStringExtra(EXTRA_FILENAME);		
				// The default of 1000*60*60*24 is 86,400,000 ms, one day, and fits in an int.
				// createLoadIntent always puts 0L, so this default applies only to LOAD intents
				// built elsewhere.
				long extra_loaded_playlist_max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);
			
				if ((extra_loaded_playlist_filename == null) || ("".equals(extra_loaded_playlist_filename))) {
				
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
					broadcastError(extra_loaded_playlist_filename, null);
					return;
				}
					
				Playlist loaded_playlist = loadPlaylist(extra_loaded_playlist_filename, extra_loaded_playlist_max_age_millisecs);

				//after loading, we check whether the service, the loader or the expander has been cancelled

				boolean stopped = (
						(cancelled) ||
						((loader != null) && (loader.isCancelled())) ||
						((expander != null) && (expander.isCancelled()))
				);
				
				if (stopped) {
					
					setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
					broadcastError(extra_loaded_playlist_filename, null);
					return;					
					
				}
					
				if (loaded_playlist == null) {
					
					//we broadcast that the playlist has not been loaded
					
					Intent broadcast_intent = new Intent();
					
					broadcast_intent.setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
					broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why nothing was loaded: STALE, NOT_FOUND,
					// ERROR_LOADING or a leftover LOADING.
					broadcast_intent.putExtra(EXTRA_STATUS, status.name());
					broadcast_intent.putExtra(EXTRA_PLAYLIST_FILENAME, extra_loaded_playlist_filename);
					
					broadcaster.sendBroadcast(broadcast_intent);
					return;
				}
					
				Intent broadcast_intent = new Intent();
				
				if (loaded_playlist != null) {
					
					broadcast_intent.setAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
					broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
					//the loaded playlist becomes the current one
					currentPlaylist = loaded_playlist;				
					broadcast_intent.putExtra(EXTRA_PLAYLIST_FILENAME, extra_loaded_playlist_filename);
					broadcast_intent.putExtra(EXTRA_PLAYLIST_ID, loaded_playlist.id);

					broadcaster.sendBroadcast(broadcast_intent);
					
				}					
			}
			else if (ACTION_EXPAND.equals(action)) {
				
				setStatus(PlaylistManagerStatus.EXPANDING);

				//we take the info needed to access the playlist from the current playlist
				Playlist playlist_to_expand = currentPlaylist;
				
				if (playlist_to_expand == null) {
					
					setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				boolean playlist_to_save = false; 
				String extra_saved_playlist_filename = null;
				// The id is captured before expansion, so the error broadcasts below carry the id
				// of the source playlist.
				String extra_playlist_id = playlist_to_expand.id;
				
				Playlist expanded_playlist = null;
				
				if (cancelled) {
					
					//the service has been cancelled before expanding, so nothing is expanded
					
					setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist_to_expand.id);
					return;
				}					
				else if (playlist_to_expand != null) {						
					
					Resources resources = getResources();
					
					if (resources != null) {
						
						// All four ids must be supplied. The default 0 is not a valid resource id,
						// and getStringArray throws Resources.NotFoundException for it.
						int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
						int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
						int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
						int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
						extra_saved_playlist_filename = intent.getStringExtra(EXTRA_FILENAME);
						
						//saving is requested by an extra, and skipped when the file name is empty
						playlist_to_save = ((!"".equals(extra_saved_playlist_filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
						
						//the expander is kept in a field while the expansion is running, so then
						//it can be cancelled while it's running
						expander = new Playlist.PlaylistExpander(playlist_to_expand.id, playlist_to_expand.tracks);
	
						if (expander != null) {
							
							String[] processed_files = resources.getStringArray(files_res_id);
							String[] processed_titles = resources.getStringArray(titles_res_id);
							String[] processed_descriptions = resources.getStringArray(descriptions_res_id);
							String[] processed_types = resources.getStringArray(track_types_res_id);
							
							// These are copied from the source playlist so the expanded playlist
							// keeps them.
							expander.metadata = playlist_to_expand.metadata;
							expander.options = playlist_to_expand.options;
							expander.source = playlist_to_expand.source;
							expander.extras = playlist_to_expand.extras;
							
							expanded_playlist = expander.expand(processed_files, processed_titles, processed_descriptions, processed_types).build();
						}

					}
				}
				
				boolean stopped = ((expander != null) && expander.isCancelled());
				
				if (stopped) {
					
					setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
					broadcastError(null, extra_playlist_id);
					return;
				}
				else if (expanded_playlist == null) {
					
					//there was an error expanding the playlist
					setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					broadcastError(null, extra_playlist_id);
					return;
				}

				//at this point we have an expanded playlist
				setStatus(PlaylistManagerStatus.EXPANDED);

				// AudioService receives the expanded playlist. currentPlaylist is replaced only
				// afterwards.
				AudioService.onPlaylistExpanded(expanded_playlist);
					
				if (expanded_playlist != null) {
					
					Intent broadcast_intent = new Intent();
					
					broadcast_intent.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
					broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);					
					//the expanded playlist becomes the current one
					currentPlaylist = expanded_playlist;				
					broadcast_intent.putExtra(EXTRA_PLAYLIST_ID, expanded_playlist.id);
	
					broadcaster.sendBroadcast(broadcast_intent);
				}
					
				if (playlist_to_save) {
					
					// Saving runs within this same request, so the status moves from EXPANDED to
					// SAVING and then to SAVED or ERROR_SAVING.
					savePlaylist(expanded_playlist, extra_saved_playlist_filename);
				}
				
			}
			else if (ACTION_SAVE.equals(action)) {
				
				setStatus(PlaylistManagerStatus.SAVING);

				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_PLAYLIST_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				//cancelling is handled in onStartCommand
			}
		}

	}
	
	/*
	 * Saves the playlist passed as argument (if it's not null) into storage, using the name given by "save_playlist_filename"
	 * as filename, after setting a relevant save status 
	 */
	private void savePlaylist(Playlist playlist_to_be_saved, String save_playlist_filename) {

		// A null playlist or a null or empty name is reported as ERROR_SAVING without touching
		// storage.
		if ((playlist_to_be_saved == null) || (save_playlist_filename == null) || ("".equals(save_playlist_filename))) {
			
			setStatus(PlaylistManagerStatus.ERROR_SAVING);
			broadcastError(save_playlist_filename, null);
			return;
		}

		setStatus(PlaylistManagerStatus.SAVING);

		//at this point we have a valid playlist to be saved, and a valid playlist-filename to be used
		boolean playlist_saved = false;
		boolean error_saving_playlist = false;
		 
		loader = new Playlist.PlaylistLoader(playlist_to_be_saved);
		if (loader == null) {
			
			return;
		}
				
		DataOutputStream file_dos = null;
		
		try {
			
			loader.state = Playlist.PlaylistLoader.LoaderState.SAVING;

			try {
				
				// MODE_PRIVATE replaces any existing file with this name.
				file_dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(save_playlist_filename, Context.MODE_PRIVATE)));
				
				loader.write(file_dos);
				loader.state = Playlist.PlaylistLoader.LoaderState.SAVED;

			} catch (IOException e) {

				// The state is set to FAILED before rethrowing, so onDestroy no longer sees it as
				// SAVING.
				loader.state = Playlist.PlaylistLoader.LoaderState.FAILED;
				throw e;
			}
			//the stream is always flushed and closed; an error doing so is a saving error as well
			finally {
				
				// If write() threw and flush or close throws as well, the exception from the
				// finally block replaces the first one. Either way the error is caught below as a
				// saving error.
				if (file_dos != null) {
					
					try {
						file_dos.flush();
					} finally {
						file_dos.close();
					}
				}
			}

			playlist_saved = true;

		} catch (IOException e) {
			
			e.printStackTrace();
			error_saving_playlist = true;
		}

		//playlist has been saved
		if (playlist_saved) {

			//we update the status to make it persistent
			setStatus(PlaylistManagerStatus.SAVED);
			
			Intent broadcast_intent = new Intent();
			
			broadcast_intent.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
			broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast_intent.putExtra(EXTRA_PLAYLIST_FILENAME, save_playlist_filename);

			broadcaster.sendBroadcast(broadcast_intent);
		}			
		//we update the status to make it persistent
		else if (error_saving_playlist) {
			
			setStatus(PlaylistManagerStatus.ERROR_SAVING);
			broadcastError(save_playlist_filename, null);
		}
	}
	
	
	/*
	 * Handles the cancel action: flags the service as cancelled, cancels the running loader and expander,
	 * and stops the service
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    
	    // This runs on the main thread before the intent is queued, so a cancel takes effect while
	    // a LOAD or EXPAND is still running on the worker thread.
	    if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
	    	
	    	cancelled = true;
	    	
			if (loader != null) {
				
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
				
				
			if (expander != null) {
				
				expander.cancel();
			}
				
			
	        // Stopping the service leads to onDestroy, which repeats the cancellation of any
	        // loader or expander still marked active.
	        stopSelf();
	    } 
	    
	    return super.onStartCommand(intent, flags, startId);
	}
	


}
