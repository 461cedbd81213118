/*
 * Keeps the audio cache of one current cache file in memory and drives downloading, saving and
 * loading of it through other services, which reply by local broadcast. Clients start it with
 * action intents or bind to it and call its AudioCacheApi methods. startDownload sends work to
 * FileDownloader, and four receivers registered in onCreate turn the FileDownloader,
 * AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater replies into map updates and AudioCache
 * broadcasts. The shared state is cacheMap with currentFile, the static registry of maps by file
 * name, the pending save and load names, and the set and count of running downloads. When that
 * count falls back to zero, the map is saved if it changed and the foreground notification is
 * removed.
 */
package com.mc.pedrinho.takiuladev;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs as a started service through onStartCommand and as a bound one: onBind wraps this instance
 * in a ServiceBinder, so bound clients call the AudioCacheApi methods directly on the same state
 * the broadcast receivers change.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    
    /* Static Vars */
    // The HashMap must be stored in a static variable so that it is accessible outside the Service
    private static Map<String, AudioCacheMap> cacheRegistry;

    /* Private Constants */
    private final static String CHANNEL_ID = "audio_cache";

    /* Private Vars */
    private int activeDownloads;
    /**
     * The four receivers are created and registered with broadcastManager once in onCreate, where
     * the null checks stop a second registration, and are unregistered and cleared in onDestroy.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Compared by hasUnsavedChanges: lastChangeTime moves on every item status change and every
     * handled load, while lastSavedTime moves only when this service's own save reports SAVED.
     */
    private long lastChangeTime;
    private long lastSavedTime;
    /**
     * URIs whose downloads this service started, or saw as DOWNLOADING for the current map. The
     * set is kept null rather than empty after the last removal, so every reader checks for null
     * first. isQueued on it decides whether a reply decrements activeDownloads.
     */
    private Set<String> queuedDownloads;
    /**
     * Set in onCreate and used by the PROGRESS handler to update the foreground notification in
     * place.
     */
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused, so each progress update changes only the
     * text and bar of the same notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    private AudioCacheStatusListener externalListener;
    /**
     * Name of the cache file whose save is in flight, or "" when there is none. Only saver replies
     * carrying this name are handled, and startSaver will not start a second save for it
     * meanwhile.
     */
    private String pendingSaveFile;
    /**
     * Plays the same role for loads: the name of the file being loaded, or "". It keeps startLoad
     * from repeating a load and filters the loader replies.
     */
    private String pendingLoadFile;
    // Load request that is started once the pending save operation is finished
    // (the SAVED, CANCELLED or ERROR messages are received)
    private String deferredLoadFile = "";

    /* Package Vars */
    LocalBroadcastManager broadcastManager;
    /**
     * Name under which cacheMap is registered and saved. It is stamped into each download intent
     * so that replies can be matched against it.
     */
    String currentFile = "";

    // Listener
    private AudioCacheMap.AudioCacheFileDeleteListener deleteListener = new AudioCacheMap.AudioCacheFileDeleteListener() {
        // Given to every map this service makes current, either through the constructor or through
        // its deleteListener field. Deletions the map reports become DELETED broadcasts, or an
        // error naming the path.
        @Override
        public final void onDelete(String fromUri, String toPath, boolean deleted) {
            if (deleted) {
                sendDeletedBroadcast(fromUri, toPath);
            } else {
                // Cannot delete file
                sendErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };
    // Cache of the current file
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);
    /**
     * Attached to every map made current. Each status change it hears stamps lastChangeTime, which
     * is what later makes saveIfChanged write the file, and is rebroadcast as STATUS_CHANGE before
     * reaching the optional external listener.
     */
    private AudioCacheStatusListener statusListener = new AudioCacheStatusListener() {
        @Override
        public void onItemStatusChanges(String fromUri, CacheItem.ItemStatus status) {
            lastChangeTime = System.currentTimeMillis();
            sendItemStatusBroadcast(fromUri, status);
            if (externalListener != null) {
                externalListener.onItemStatusChanges(fromUri, status);
            }
        }
    };

    /**
     * Handles FileDownloader replies; each action is tested by its own if. A reply is processed
     * when it was tagged with the current file name or when the current map holds its URI.
     * activeDownloads is decremented only when the reply is for the current file or the URI is
     * queued here.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME");
            // The tag is the value currentFile had when startDownload ran. Example: a download
            // starts while the current file is "a.cache" and finishes after a switch to "b.cache".
            // sameFile is false, the local map is updated only if it holds the URI, and a
            // DOWNLOADED reply is also forwarded to AudioCacheUpdater for "a.cache".
            boolean sameFile = false;
            if (filename != null && filename.equals(currentFile)) {
                sameFile = true;
            }
            if ("com.example.audioapp.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
                // A download launched for another cache file is still processed
                // if the current cache contains the item
                if (fromUri != null && fromUri.length() > 0 &&
                        (sameFile || cacheMap.hasItem(fromUri))) {
                    final String toPath = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");
                    cacheMap.setItemStatus(fromUri, CacheItem.ItemStatus.DOWNLOADING);
                    // Queuing here as well means the later DOWNLOADED, CANCELLED or ERROR reply
                    // for this URI decrements activeDownloads even when the tag names another
                    // file.
                    addQueued(fromUri);
                    sendDownloadingBroadcast(fromUri, toPath);
                }
            }
            if ("com.example.audioapp.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (sameFile || cacheMap.hasItem(fromUri)) {
                        final String toPath = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setItemStatus(fromUri, CacheItem.ItemStatus.DOWNLOADED);
                        // When the reply asks for autoplay, the PendingIntent it carries is sent.
                        // A CanceledException means that intent was cancelled and is ignored.
                        if (intent.getBooleanExtra("com.example.audioapp.extra.AUTOPLAY", false)) {
                            // Start the "autoplay" intent to play the downloaded file
                            PendingIntent autoplay = intent.getParcelableExtra("com.example.audioapp.extra.AUTOPLAY_INTENT");
                            if (autoplay != null) {
                                try {
                                    autoplay.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // The intent has been canceled
                                }
                            }
                        }
                        // The download count is only decreased for the current file
                        // or for downloads queued by the service
                        boolean processFlags = (sameFile || isQueued(fromUri));
                        // The URI is removed only after processFlags has been computed, since
                        // afterwards isQueued would answer false for it.
                        if (queuedDownloads != null) {
                            queuedDownloads.remove(fromUri);
                            if (queuedDownloads.isEmpty()) {
                                queuedDownloads = null;
                            }
                        }
                        sendDownloadedBroadcast(fromUri, toPath);
                        if (processFlags) {
                            // Example: with two downloads running the count is 2. The first
                            // DOWNLOADED brings it to 1 and the notification stays. The second
                            // reply brings it to 0, the map is saved if it changed, and
                            // stopForeground(true) removes the notification. A count below zero is
                            // clamped back to 0.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs even when the branch above already updated the current map, so a URI
                    // present in both the current map and the tagged file's map is recorded in
                    // both.
                    if (! sameFile) {
                        final String toPath = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");
                        // Forwarding needs all three values: the target file name, the URI sent as
                        // KEY and the path sent as PATH. A reply missing any of them is not
                        // forwarded.
                        if (filename != null && ! filename.isEmpty() &&
                                fromUri != null && ! fromUri.isEmpty() &&
                                toPath != null && ! toPath.isEmpty()) {
                            // The download belongs to another cache file, so the message is
                            // forwarded to AudioCacheUpdater, which updates that cache file
                            Intent downloadedIntent = new Intent("com.example.audioapp.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // The original extras, including any autoplay flag and
                                // PendingIntent, are copied first, and the three extras below are
                                // put after them.
                                downloadedIntent.putExtras(intent.getExtras());
                            }
                            downloadedIntent.putExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME", filename);
                            downloadedIntent.putExtra("com.example.audioapp.extra.KEY", fromUri);
                            downloadedIntent.putExtra("com.example.audioapp.extra.PATH", toPath);
                            // AudioCacheUpdaterReceiver below listens for the broadcasts
                            // AudioCacheUpdater sends about this request.
                            ContextCompat.startForegroundService(AudioCacheService.this, downloadedIntent);
                        }
                    }
                }
            }
            if ("com.example.audioapp.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (sameFile || cacheMap.hasItem(fromUri))) {
                    // Missing byte counts default to 0. Both are cast to int for the
                    // notification's progress bar, with total as its maximum.
                    long bytes = intent.getLongExtra("com.example.audioapp.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("com.example.audioapp.extra.TOTAL_BYTES", 0L);
                    String name = "";
                    String toPath = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");
                    if (toPath != null) {
                        // Show only the file name
                        int index = toPath.lastIndexOf('/');
                        if (index < 0) {
                            index = toPath.lastIndexOf('\\');
                        }
                        if (index >= 0) {
                            name = toPath.substring(index + 1);
                        } else {
                            name = toPath;
                        }
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(name)
                            .setProgress((int)total, (int)bytes, false).build();
                    // Uses the id passed to startForeground, so the update replaces the foreground
                    // notification instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            // The status becomes CANCELLED for any matching URI, but the queue and the count are
            // touched only for the current file or a queued URI.
            if ("com.example.audioapp.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (sameFile || cacheMap.hasItem(fromUri))) {
                    cacheMap.setItemStatus(fromUri, CacheItem.ItemStatus.CANCELLED);
                    boolean processFlags = (sameFile || isQueued(fromUri));
                    if (processFlags) {
                        if (queuedDownloads != null) {
                            queuedDownloads.remove(fromUri);
                            if (queuedDownloads.isEmpty()) {
                                queuedDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.example.audioapp.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (sameFile || cacheMap.hasItem(fromUri))) {
                    cacheMap.setItemStatus(fromUri, CacheItem.ItemStatus.ERROR);
                    // An ERROR reply without text produces sendError's generic error, whose FILE
                    // extra is empty, instead of an error naming the URI.
                    String message = intent.getStringExtra("com.example.audioapp.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        // Forward the returned message
                        sendErrorMessage(fromUri, message);
                    } else {
                        // Send a generic error
                        sendError();
                    }
                    boolean processFlags = (sameFile || isQueued(fromUri));
                    if (processFlags) {
                        if (queuedDownloads != null) {
                            queuedDownloads.remove(fromUri);
                            if (queuedDownloads.isEmpty()) {
                                queuedDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }

    }

    /**
     * Handles AudioCacheLoader replies. A LOADED reply is one of three things: the second step of
     * a merge and delete, the load of the current file, or a load of another file requested
     * through startLoad. Replies for any other name are ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.example.audioapp.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                // The broadcast might be received either because a client requested the loading,
                // or because of a "merge and delete" operation
                if (filename != null && filename.length() > 0) {
                    // Here the loaded file's map absorbs the current map and takes over the
                    // current file. The LOADED broadcast is sent only if a map was registered for
                    // the loaded name.
                    if (intent.getBooleanExtra("com.example.audioapp.extra.MERGE_AND_DELETE", false)) {
                        boolean processed = mergeAndDeleteCache(filename);
                        if (processed) {
                            lastChangeTime = System.currentTimeMillis();
                            sendLoadedBroadcast(filename);
                        }
                    }
                    else if (filename.equals(currentFile)) {
                        // Called before pendingLoadFile is cleared. If no map is registered under
                        // this name, setCurrentFile creates one and calls startLoad, which is then
                        // skipped because this file is still pending. If a map is registered, the
                        // items gathered while loading are merged into it and it becomes cacheMap.
                        setCurrentFile(filename, true);
                        // The deferred load request for this file is no longer needed
                        if (filename.equals(deferredLoadFile)) {
                            deferredLoadFile = "";
                        }
                        // Stamped so that the merged result counts as unsaved and the next
                        // saveIfChanged writes it.
                        lastChangeTime = System.currentTimeMillis();
                        sendLoadedBroadcast(filename);
                        pendingLoadFile = "";
                    }
                    else if (filename.equals(pendingLoadFile)) {
                        // A load of another file leaves its map in the registry
                        sendLoadedBroadcast(filename);
                        pendingLoadFile = "";
                    }
                }
            }
            else if ("com.example.audioapp.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                // We might receive this broadcast due to a request originated outside the service
                if (filename != null && filename.equals(pendingLoadFile)) {
                    sendCancelledBroadcast(filename);
                    pendingLoadFile = "";
                }
            }
            else if ("com.example.audioapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                // We might receive this broadcast due to a request originated outside the service
                if (intent.getBooleanExtra("com.example.audioapp.extra.MERGE_AND_DELETE", false)) {
                    // A failed merge and delete still records the file as not found, so
                    // wasNotFound answers true for it afterwards.
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(pendingLoadFile)) {
                    sendError();
                    pendingLoadFile = "";
                }
            }
            else if ("com.example.audioapp.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                // We might receive this broadcast due to a request originated outside the service
                if (! intent.getBooleanExtra("com.example.audioapp.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(pendingLoadFile)) {
                        sendError();
                        pendingLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver replies to the save this service started. All three outcomes clear
     * pendingSaveFile and then start any load that was deferred until the save ended.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.audioapp.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                // Only the save requested by this service is processed
                if (filename != null && filename.equals(pendingSaveFile)) {
                    // Marks everything changed before now as saved, so hasUnsavedChanges stays
                    // false until lastChangeTime moves again.
                    lastSavedTime = System.currentTimeMillis();
                    sendSavedBroadcast(filename);
                    pendingSaveFile = "";
                    // startLoad already clears deferredLoadFile when it matches. The clear after
                    // it covers a load that startLoad skipped because that file was already
                    // pending.
                    if (deferredLoadFile != null && deferredLoadFile.length() > 0) {
                        startLoad(deferredLoadFile);
                        deferredLoadFile = "";
                    }
                }
            }
            else if ("com.example.audioapp.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFile)) {
                    sendCancelledBroadcast(filename);
                    pendingSaveFile = "";
                    if (deferredLoadFile != null && deferredLoadFile.length() > 0) {
                        startLoad(deferredLoadFile);
                        deferredLoadFile = "";
                    }
                }
            }
            else if ("com.example.audioapp.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFile)) {
                    sendError();
                    pendingSaveFile = "";
                    if (deferredLoadFile != null && deferredLoadFile.length() > 0) {
                        startLoad(deferredLoadFile);
                        deferredLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies for downloads forwarded by the DOWNLOADED handler; the URI
     * arrives as KEY and the path as PATH. Every SAVED reply produces a DOWNLOADED broadcast,
     * while the queue and the count change only for a URI still queued here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.audioapp.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.example.audioapp.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    final String toPath = intent.getStringExtra("com.example.audioapp.extra.PATH");
                    if (intent.getBooleanExtra("com.example.audioapp.extra.AUTOPLAY", false)) {
                        // Start the "autoplay" intent to play the downloaded file
                        PendingIntent autoplay = intent.getParcelableExtra("com.example.audioapp.extra.AUTOPLAY_INTENT");
                        if (autoplay != null) {
                            try {
                                autoplay.send();
                            } catch (PendingIntent.CanceledException e) {
                                // The intent has been canceled
                            }
                        }
                    }
                    // The download count is only decreased for downloads queued by the service
                    if (isQueued(fromUri)) {
                        // Example: a download starts while the current file is "a.cache" and
                        // finishes after a switch to "b.cache", whose map lacks the URI. The
                        // DOWNLOADED handler skipped its local branch, so the URI is still queued,
                        // and this SAVED reply is where activeDownloads drops.
                        if (queuedDownloads != null) {
                            queuedDownloads.remove(fromUri);
                            if (queuedDownloads.isEmpty()) {
                                queuedDownloads = null;
                            }
                        }
                        sendDownloadedBroadcast(fromUri, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        sendDownloadedBroadcast(fromUri, toPath);
                    }
                }
            }
            else if ("com.example.audioapp.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.example.audioapp.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    // A cancelled update changes only the bookkeeping; no broadcast is sent.
                    if (isQueued(fromUri)) {
                        if (queuedDownloads != null) {
                            queuedDownloads.remove(fromUri);
                            if (queuedDownloads.isEmpty()) {
                                queuedDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.example.audioapp.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.example.audioapp.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    // Errors from the updater are likewise counted without any broadcast.
                    boolean processFlags = isQueued(fromUri);
                    if (processFlags) {
                        if (queuedDownloads != null) {
                            queuedDownloads.remove(fromUri);
                            if (queuedDownloads.isEmpty()) {
                                queuedDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

            }
        }
    }


    /* Public Methods */

    public boolean download(String fromUri) {
        // A plain request: no overwrite, no autoplay and no PendingIntent.
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Like the accessors below, this delegates to cacheMap and falls back to an empty result when
     * there is no map, as after onDestroy.
     */
    @Override
    public CacheItem getItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    @Override
    public void setItemProgress(String fromUri, int progress) {
        if (cacheMap != null) {
            cacheMap.setItemProgress(fromUri, progress);
        }
    }

    @Override
    public void setItemStatus(String fromUri, CacheItem.ItemStatus status) {
        if (cacheMap != null) {
            cacheMap.setItemStatus(fromUri, status);
        }
    }

    @Override
    public boolean isCached(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isCached(fromUri);
        }
        return false;
    }

    /**
     * True once the map has an entry for the URI, whether or not the file is downloaded, unlike
     * isCached.
     */
    @Override
    public boolean isAvailable(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.hasItem(fromUri);
        }
        return false;
    }

    /**
     * Returns "" when there is no map.
     */
    public String getItemPath(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(fromUri);
        }
        return "";
    }

    /**
     * The flag set here is the map's downloaded flag.
     */
    @Override
    public void setItemFlag(String fromUri, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(fromUri, flag);
        }
    }

    /**
     * Returns true once the request is accepted, before any deletion finishes. For an existing
     * file the outcome comes later, through the FileDeleteTask callback, as a DELETED broadcast or
     * an error. Returns false for a null or empty URI, no map, no network reported by
     * NetworkChecker, or an item that is not cached.
     */
    public boolean deleteItem(final String fromUri) {
        if (cacheMap != null &&
                fromUri != null && fromUri.length() > 0 &&
                NetworkChecker.isAvailable() &&
                cacheMap.isCached(fromUri)) {
            final String filePath = cacheMap.getFilePath(fromUri);
            if (filePath == null || filePath.length() <= 0) {
                // Nothing to do
                return true;
            }
            final File file = new File(filePath);
            if (file.exists()) {
                // The downloaded flag and the READY status are reset only in the success callback,
                // so a failed deletion leaves the item marked as cached.
                FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onDelete(boolean deleted) {
                        if (deleted) {
                            // Must only be done if the file deletion succeeds, to maintain consistency
                            cacheMap.setDownloaded(fromUri, false);
                            cacheMap.setItemStatus(fromUri, CacheItem.ItemStatus.READY);
                            sendDeletedBroadcast(fromUri, filePath);

                        } else {
                            sendErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
                        }
                    }
                });
                deleteTask.execute(filePath);
            } else {
                // With the file already gone, the flags are reset at once and no DELETED broadcast
                // is sent.
                cacheMap.setDownloaded(fromUri, false);
                cacheMap.setItemStatus(fromUri, CacheItem.ItemStatus.READY);
            }

            return true;
        }

        return false;
    }

    /**
     * Returns true when the URI is already queued, already cached with its file on disk, or a
     * download was started. Returns false for no map, a null or empty URI, or no network. The
     * overwrite argument only skips the cached check; the downloader is always sent OVERWRITE
     * false.
     */
    public boolean startDownload(final String fromUri, boolean overwrite,
                                 boolean autoplay, PendingIntent autoplayIntent) {
        if (isQueued(fromUri)) {
            return true;
        }
        final AudioCacheMap cache = cacheMap;
        // Built before the checks with empty text; the PROGRESS handler fills in the file name
        // later.
        final Notification notification = getNotificationBuilder().setContentText("").build();
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            if (!overwrite && cache.isCached(fromUri)) {
                // With "overwrite" turned off, if the file has already been downloaded and placed in cache,
                // nothing more is done
                final String filePath = cache.getFilePath(fromUri);
                final File file = new File(filePath);
                // If the file doesn't exist, it will be downloaded anyway
                if (file.exists()) {
                    // The URI is reported with its existing path through ALREADY_IN_CACHE, and no
                    // download or foreground notification is started.
                    cache.setItemStatus(fromUri, CacheItem.ItemStatus.READY);
                    sendAlreadyInCacheBroadcast(fromUri, filePath);
                    return true;
                }
            }
            if (NetworkChecker.isAvailable()) {
                // The item is marked as queued, waiting for the downloader to fetch the file
                cache.setItemStatus(fromUri, CacheItem.ItemStatus.QUEUED);
                // The cache folder is created if missing. A path for this URI is then generated
                // and stored in the map before the downloader is told to write there.
                File folder = new File(cache.getFolder());
                folder.mkdirs();
                final String filePath = cache.createFilePath(fromUri);
                cache.setFilePath(fromUri, filePath);

                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.example.audioapp.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.example.audioapp.extra.TO_PATH", cache.getFilePath(fromUri));
                downloadIntent.putExtra("com.example.audioapp.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.example.audioapp.extra.AUTOPLAY", autoplay);
                // Lets the reply be recognised as sameFile, or routed to AudioCacheUpdater if the
                // current file has changed by then.
                downloadIntent.putExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME", currentFile);
                downloadIntent.putExtra("com.example.audioapp.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.example.audioapp.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                downloadIntent.putExtra("com.example.audioapp.extra.OVERWRITE", false);

                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.example.audioapp.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableMimeTypes);

                // Counted and shown only for a download that is started
                activeDownloads++;
                // Called for every started download; because the id is shared, later calls just
                // refresh the same notification.
                startForeground(R.id.audio_download_notification, notification);
                startService(downloadIntent);

                // Queued last. Until a reply removes the URI, repeat requests for it return true
                // at the top without starting a second download.
                addQueued(fromUri);
                return true;
            }
        }
        return false;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Created lazily on the service channel. The notification stays ongoing and alerts only
        // once, so progress updates don't alert again.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /* Methods */
    static public AudioCacheMap getCacheMap(String filename) {
        // Returns null for a null or empty name, before any registration, or when nothing is
        // registered under the name.
        if (filename != null && filename.length() > 0 && cacheRegistry != null) {
            return cacheRegistry.get(filename);
        }
        return null;
    }

    static public void registerCache(String filename, AudioCacheMap cache) {
        // A null map removes the name's entry, and a null or empty name is ignored. The registry
        // is created on first use.
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cacheRegistry != null) {
                if (cache != null) {
                    cacheRegistry.put(filename, cache);
                } else {
                    cacheRegistry.remove(filename);
                }
            }
        }
    }

    static boolean wasNotFound(Context context, String filename) {
        // Reads the flag that markNotFound writes to the service's private preferences under
        // "notfound_" plus the file name. Returns false when the file was never marked.
        if (filename.length() > 0) {
            SharedPreferences sharedPref = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (sharedPref != null) {
                return sharedPref.getBoolean("notfound_" + filename, false);
            }
        }
        return false;
    }

    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPref = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (sharedPref != null) {
                SharedPreferences.Editor edit = sharedPref.edit();
                if (edit != null) {
                    edit.putBoolean("notfound_" + filename, true);
                    // apply() stores the flag asynchronously.
                    edit.apply();
                }
            }
        }
    }

    // Sets the active file to the specified filename.
    // If no cache is registered for it, an empty cache is used and the file is loaded.
    // If "merge" is true, the items of the previous cacheMap are merged into the registered cache.
    void setCurrentFile(String filename, boolean merge) {
        AudioCacheMap newCache = getCacheMap(filename);
        // A name with no registered map gets a fresh map, registered before its load starts.
        // startLoad skips the load when that file's load is already pending.
        if (newCache == null) {
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = statusListener;
            registerCache(filename, cacheMap);
            startLoad(filename);
        } else {
            // A registered map may have been built without this service's listeners, so both are
            // attached before it becomes current.
            newCache.deleteListener = deleteListener;
            newCache.statusListener = statusListener;
            if (merge) {
                // The same-object check keeps a map from being merged into itself.
                if (cacheMap != null && newCache != cacheMap) {
                    newCache.merge(cacheMap);
                }
            }
            cacheMap = newCache;
        }
        // Set last; downloads started from now on are tagged with this name.
        currentFile = filename;
    }

    // Merges the current cache into the loaded cache of another file, which then becomes the
    // cache of the current file. The other file is deleted and marked as not found.
    // Returns false if no cache is registered for that file.
    private boolean mergeAndDeleteCache(String filename) {
        // The current file can't be merged into itself, and a name without a registered map
        // returns false.
        if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
            AudioCacheMap loadedCache = getCacheMap(filename);
            if (loadedCache != null) {
                loadedCache.deleteListener = deleteListener;
                loadedCache.statusListener = statusListener;
                if (loadedCache != cacheMap && cacheMap != null) {
                    loadedCache.merge(cacheMap);
                }
                cacheMap = loadedCache;
                // Example: with current file "a" and loaded file "b", b's map receives a's items,
                // is registered as "a" and becomes cacheMap. Then file "b" is deleted, marked not
                // found and dropped from the registry.
                registerCache(currentFile, cacheMap);
                // getFileStreamPath resolves the name in the app's private files directory. The
                // deletion runs asynchronously and its result is ignored.
                File file = getFileStreamPath(filename);
                String filePath = file.getAbsolutePath();
                if (file.exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDelete(boolean deleted) {
                            // The result is ignored
                        }
                    }).execute(filePath);
                }
                // Marked whether or not the file existed.
                markNotFound(this, filename);
                if (filename != null && filename.length() > 0 && cacheRegistry != null) {
                    cacheRegistry.remove(filename);
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any receiver registers or any broadcast is sent, since every send and
        // registration uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. This one is low importance, hidden on
        // the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The user-visible name of the channel.
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

            channel.setShowBadge(false);
            channel.enableLights(false);

            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }
        // Ensures the service starts with its own map carrying the status listener, replacing the
        // shared EMPTY map if that is what the field holds.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        if (cacheMap != null) {
            cacheMap.statusListener = statusListener;
        }

        if (downloaderReceiver == null) {
            IntentFilter downloaderIntentFilter = new IntentFilter("com.example.audioapp.FileDownloader.broadcast.DOWNLOADED");
            downloaderIntentFilter.addAction("com.example.audioapp.FileDownloader.broadcast.DOWNLOADING");
            downloaderIntentFilter.addAction("com.example.audioapp.FileDownloader.broadcast.PROGRESS");
            downloaderIntentFilter.addAction("com.example.audioapp.FileDownloader.broadcast.CANCELLED");
            downloaderIntentFilter.addAction("com.example.audioapp.FileDownloader.broadcast.ERROR");
            // Each filter adds CATEGORY_DEFAULT, the category this service's own broadcasts also
            // carry.
            downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderIntentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverIntentFilter = new IntentFilter("com.example.audioapp.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction("com.example.audioapp.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("com.example.audioapp.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverIntentFilter);
                // Each pending name is reset to "" when its receiver registers, so no stale name
                // matches a reply.
                pendingSaveFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderIntentFilter = new IntentFilter("com.example.audioapp.AudioCacheLoader.broadcast.LOADED");
            loaderIntentFilter.addAction("com.example.audioapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderIntentFilter.addAction("com.example.audioapp.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction("com.example.audioapp.AudioCacheLoader.broadcast.ERROR");
            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderIntentFilter);
                pendingLoadFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterIntentFilter = new IntentFilter("com.example.audioapp.AudioCacheUpdater.broadcast.SAVED");
            updaterIntentFilter.addAction("com.example.audioapp.AudioCacheUpdater.broadcast.CANCELLED");
            updaterIntentFilter.addAction("com.example.audioapp.AudioCacheUpdater.broadcast.ERROR");
            updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterIntentFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action; START and SET_ITEM only keep the service started.
        // START_NOT_STICKY means the system won't recreate the service with a null intent after
        // killing it.
        final String action = intent.getAction();
        if (action.equals("com.example.audioapp.AudioCache.action.START")) {
        }
        else if (action.equals("com.example.audioapp.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
            // Without a name the current file is used. If both are empty, nothing is saved,
            // because startSaver ignores empty names.
            if (filename == null || filename.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }
            // With ONLY_IF_CHANGED the save happens only when hasUnsavedChanges is true; without
            // it, the save always happens.
            if (! intent.getBooleanExtra("com.example.audioapp.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveCache(filename);
            }
        }
        else if (action.equals("com.example.audioapp.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                // As with saving, an empty name with no current file makes startLoad do nothing.
                if (currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }
            startLoad(filename);
        }
        else if (action.equals("com.example.audioapp.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.example.audioapp.AudioCache.action.DOWNLOAD")) {
            final String fromUri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
            // The request extras map one to one onto startDownload's arguments.
            startDownload(fromUri,
                    intent.getBooleanExtra("com.example.audioapp.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.example.audioapp.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.example.audioapp.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals("com.example.audioapp.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
            // deleteItem's result is not reported back here.
            deleteItem(fromUri);
        }
        return Service.START_NOT_STICKY;
    }

    void saveCache(String filename) {
        // Saves the current map under the given name, which need not be currentFile; startSaver
        // registers the map under that name.
        startSaver(filename, cacheMap);
    }

    void startLoad(String filename) {
        // A load for the file already pending is not started again. Starting a load also clears
        // that file as the deferred load.
        if (filename != null && filename.length() > 0) {
            // A load of the same file is not started twice
            if (!filename.equals(pendingLoadFile)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.example.audioapp.extra.FILENAME", filename);
                pendingLoadFile = filename;
                startService(loadIntent);
                if (filename.equals(deferredLoadFile)) {
                    deferredLoadFile = "";
                }
            }
        }
    }

    private void startSaver(String filename, AudioCacheMap cache) {
        // The map is registered under the name before starting, since the intent carries only the
        // file name. A second save of a file whose save is pending is skipped.
        // ContextCompat.startForegroundService uses startForegroundService on Android O and later
        // and startService before that.
        if (filename != null && filename.length() > 0 &&
            cache != null) {
            if (!filename.equals(pendingSaveFile)) {
                Intent saveIntent = new Intent(this, AudioCacheSaver.class);
                registerCache(filename, cache);
                saveIntent.putExtra("com.example.audioapp.extra.FILENAME", filename);
                pendingSaveFile = filename;
                ContextCompat.startForegroundService(this, saveIntent);

            }
        }
    }

    void sendLoadedBroadcast(String filename) {
        // Each of the send methods below posts a local broadcast with CATEGORY_DEFAULT through
        // broadcastManager, so it reaches only receivers registered with it in this process.
        Intent messageIntent = new Intent();
        messageIntent.setAction("com.example.audioapp.AudioCache.broadcast.LOADED");
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra("com.example.audioapp.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(messageIntent);
    }

    void sendError() {
        Intent messageIntent = new Intent();
        messageIntent.setAction("com.example.audioapp.AudioCache.broadcast.ERROR");
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Empty file, this is a generic error
        messageIntent.putExtra("com.example.audioapp.extra.FILE", "");
        broadcastManager.sendBroadcast(messageIntent);
    }

    void sendErrorMessage(String fromUri, String message) {
        Intent messageIntent = new Intent();
        messageIntent.setAction("com.example.audioapp.AudioCache.broadcast.ERROR");
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Unlike sendError, the FILE extra here names the URI the message is about.
        messageIntent.putExtra("com.example.audioapp.extra.ERROR_MESSAGE", message);
        messageIntent.putExtra("com.example.audioapp.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(messageIntent);
    }

    void sendAlreadyInCacheBroadcast(String fromUri, String toPath) {
        Intent alreadyInCacheIntent = new Intent();
        alreadyInCacheIntent.setAction("com.example.audioapp.AudioCache.broadcast.ALREADY_IN_CACHE");
        alreadyInCacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
        alreadyInCacheIntent.putExtra("com.example.audioapp.extra.FROM_URI", fromUri);
        alreadyInCacheIntent.putExtra("com.example.audioapp.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(alreadyInCacheIntent);
    }

    void sendCancelledBroadcast(String filename) {
        Intent messageIntent = new Intent();
        messageIntent.setAction("com.example.audioapp.AudioCache.broadcast.CANCELLED");
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra("com.example.audioapp.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(messageIntent);
    }

    void sendSavedBroadcast(String filename) {
        Intent messageIntent = new Intent();
        messageIntent.setAction("com.example.audioapp.AudioCache.broadcast.SAVED");
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra("com.example.audioapp.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(messageIntent);
    }

    void sendDownloadedBroadcast(String fromUri, String toPath) {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("com.example.audioapp.AudioCache.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra("com.example.audioapp.extra.FROM_URI", fromUri);
        downloadedIntent.putExtra("com.example.audioapp.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(downloadedIntent);
    }

    void sendDownloadingBroadcast(String fromUri, String toPath) {
        Intent downloadingIntent = new Intent();
        downloadingIntent.setAction("com.example.audioapp.AudioCache.broadcast.DOWNLOADING");
        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadingIntent.putExtra("com.example.audioapp.extra.FROM_URI", fromUri);
        downloadingIntent.putExtra("com.example.audioapp.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(downloadingIntent);
    }

    void sendDeletedBroadcast(String fromUri, String toPath) {
        Intent deletedIntent = new Intent();
        deletedIntent.setAction("com.example.audioapp.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra("com.example.audioapp.extra.FROM_URI", fromUri);
        deletedIntent.putExtra("com.example.audioapp.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(deletedIntent);
    }

    void sendItemStatusBroadcast(String fromUri, CacheItem.ItemStatus status) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.example.audioapp.AudioCache.broadcast.STATUS_CHANGE");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as its enum name.
        statusIntent.putExtra("com.example.audioapp.extra.STATUS", status.name());
        statusIntent.putExtra("com.example.audioapp.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(statusIntent);
    }

    boolean isQueued(String fromUri) {
        // False for a null URI or when nothing is queued.
        if (queuedDownloads == null || fromUri == null) {
            return false;
        } else {
            return queuedDownloads.contains(fromUri);
        }
    }

    private void addQueued(String fromUri) {
        if (queuedDownloads == null) {
            // Created lazily, because a finished download sets the set back to null once it
            // empties.
            queuedDownloads = new ArraySet<>();
        }
        queuedDownloads.add(fromUri);
    }

    private boolean hasUnsavedChanges() {
        // Example: a status change at time 5000 after a save reported at 4000 gives true; once the
        // next save reports at 6000 it gives false.
        return lastChangeTime > lastSavedTime;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder holding this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onDestroy() {
        // The receivers go first, so no reply arrives once teardown has started.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            pendingLoadFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs before cacheMap is cleared, because saveIfChanged reads currentFile and cacheMap.
        // startSaver registers the map, so it stays reachable by name afterwards.
        saveIfChanged();
        if (cacheMap != null) {
            // The listeners are detached because the map may stay in the static registry after
            // this service is gone.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    private void saveIfChanged() {
        // Saves under currentFile; with an empty name startSaver does nothing.
        if (hasUnsavedChanges()) {
            startSaver(currentFile, cacheMap);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved (Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind rather than onBind when clients bind again
        // after all have unbound.
        return true;
    }

}
