package com.mc.pedrinho.takiuladev;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files into a new map and registers it with
 * AudioCacheService.registerCache. Broadcasts LOADED, FILE_NOT_FOUND, CANCELLED (the service was
 * stopped before the map was registered) or ERROR, each with FILENAME and the MERGE_AND_DELETE
 * flag it was given.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST = "com.example.audioapp.AudioCacheLoader.broadcast.";
    private static final String EXTRA = "com.example.audioapp.extra.";

    private volatile boolean stopped;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Reads a file written by AudioCacheSaver.writeCache.
     */
    static AudioCacheMap readCache(Context context, String filename) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            return AudioCacheMap.read(in);
        } finally {
            in.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false);
        String result;
        if (!getFileStreamPath(filename).exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheMap map = readCache(this, filename);
                if (stopped) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.registerCache(filename, map);
                    result = "LOADED";
                }
            } catch (IOException | IllegalArgumentException e) {
                // IllegalArgumentException: a status name this app does not know
                result = "ERROR";
            }
        }
        Intent reply = new Intent(BROADCAST + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA + "FILENAME", filename);
        reply.putExtra(EXTRA + "MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }
}
