package com.mc.pedrinho.takiuladev;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) to that file in the
 * app's files. Broadcasts SAVED, CANCELLED (no map is registered under the name) or ERROR, each
 * with FILENAME. Started as a foreground service, so it goes to the foreground at once.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST = "com.example.audioapp.AudioCacheSaver.broadcast.";
    private static final String EXTRA = "com.example.audioapp.extra.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Writes the map to filename + ".tmp" and renames it over the file, so a save that breaks off
     * leaves the previous file whole. Synchronized because the saver and the updater may write at
     * the same time.
     */
    static synchronized void writeCache(Context context, String filename, AudioCacheMap map) throws IOException {
        String tempName = filename + ".tmp";
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(tempName, Context.MODE_PRIVATE)));
        try {
            map.write(out);
        } finally {
            out.close();
        }
        File file = context.getFileStreamPath(filename);
        if (!context.getFileStreamPath(tempName).renameTo(file)) {
            throw new IOException("Cannot write " + file.getPath());
        }
    }

    /**
     * The small notification of the saver and the updater (each under its own id) while they are
     * in the foreground, on the channel AudioCacheService creates (it starts both).
     */
    static Notification savingNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_cache_saving))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_save_notification, savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result;
        if (map == null) {
            result = "CANCELLED";
        } else {
            try {
                writeCache(this, filename, map);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent reply = new Intent(BROADCAST + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA + "FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
