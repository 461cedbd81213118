package com.mc.pedrinho.takiuladev;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download in a cache file other than AudioCacheService's current one. Action
 * SET_DOWNLOADED marks KEY downloaded at PATH in the cache AUDIO_CACHE_FILENAME and saves that
 * file. A map registered under the name is updated and written (so a later save of that map keeps
 * the change); otherwise the file is read, updated and written. Broadcasts SAVED (KEY, PATH,
 * AUTOPLAY, AUTOPLAY_INTENT), CANCELLED (neither a registered map nor the file exists any more,
 * e.g. it was merged into another and deleted) or ERROR, each with KEY.
 */
public class AudioCacheUpdater extends IntentService {

    static final String ACTION_SET_DOWNLOADED = "com.example.audioapp.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST = "com.example.audioapp.AudioCacheUpdater.broadcast.";
    private static final String EXTRA = "com.example.audioapp.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_update_notification, AudioCacheSaver.savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        Intent reply = new Intent();
        String result;
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null && getFileStreamPath(filename).exists()) {
                map = AudioCacheLoader.readCache(this, filename);
            }
            if (map == null) {
                result = "CANCELLED";
            } else {
                map.setFilePath(key, path);
                map.setDownloaded(key, true);
                map.setItemStatus(key, CacheItem.ItemStatus.DOWNLOADED);
                AudioCacheSaver.writeCache(this, filename, map);
                result = "SAVED";
                reply.putExtra(EXTRA + "PATH", path);
                reply.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
                Parcelable autoplayIntent = intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
                reply.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
            }
        } catch (IOException | IllegalArgumentException e) {
            // IllegalArgumentException: a status name this app does not know
            result = "ERROR";
        }
        reply.setAction(BROADCAST + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA + "KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
