package com.mc.pedrinho.takiuladev;

/**
 * One entry of an AudioCacheMap: the state of a track's cached copy.
 */
public class CacheItem {

    public enum ItemStatus {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED,
        CANCELLED,
        ERROR,
        READY
    }

    // True once the download is confirmed: the file at filePath is complete
    boolean flagged;
    ItemStatus status = ItemStatus.NONE;
    // Path of the cached file, "" while none is assigned
    String filePath = "";
    // Stored playback progress of the track
    int progress;

    /**
     * A new unflagged item with status NONE and no file. Each call returns a new object, so a
     * caller may change it freely.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
