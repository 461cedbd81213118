package com.mc.pedrinho.takiuladev;

import android.net.Uri;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Cache items by track URI. The methods are synchronized because the screen's sync task and the
 * loader, saver and updater threads use a map while the main thread changes it. Listeners are
 * called outside the lock.
 */
public class AudioCacheMap {

    public interface AudioCacheFileDeleteListener {
        void onDelete(String fromUri, String toPath, boolean deleted);
    }

    // Shared map with no items; it must never receive listeners
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private final Map<String, CacheItem> items = new HashMap<>();
    AudioCacheStatusListener statusListener;
    AudioCacheFileDeleteListener deleteListener;

    public AudioCacheMap(AudioCacheFileDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    // Returns the item for the URI, adding a new one if there is none
    private CacheItem obtain(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(fromUri, item);
        }
        return item;
    }

    synchronized boolean hasItem(String fromUri) {
        return items.containsKey(fromUri);
    }

    /**
     * The item itself, or a new empty item (not added to the map) when the URI has none.
     */
    synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    synchronized CacheItem.ItemStatus getStatus(String fromUri) {
        return getItem(fromUri).status;
    }

    /**
     * Adds the item if needed. statusListener hears of it only when the status really changes.
     */
    void setItemStatus(String fromUri, CacheItem.ItemStatus status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(fromUri);
            changed = item.status != status;
            item.status = status;
        }
        AudioCacheStatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onItemStatusChanges(fromUri, status);
        }
    }

    /**
     * Sets the flag that confirms the item's file is complete.
     */
    synchronized void setDownloaded(String fromUri, boolean downloaded) {
        obtain(fromUri).flagged = downloaded;
    }

    /**
     * Stores the playback progress of a track the map holds; other URIs are ignored.
     */
    synchronized void setItemProgress(String fromUri, int progress) {
        CacheItem item = items.get(fromUri);
        if (item != null) {
            item.progress = progress;
        }
    }

    synchronized boolean isCached(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null && item.flagged;
    }

    /**
     * "" when the URI has no file.
     */
    synchronized String getFilePath(String fromUri) {
        return getItem(fromUri).filePath;
    }

    synchronized void setFilePath(String fromUri, String path) {
        obtain(fromUri).filePath = path;
    }

    /**
     * A file in getFolder() named after the URI's last path segment, prefixed with the hash of the
     * whole URI so tracks of the same name from different places do not collide.
     */
    String createFilePath(String fromUri) {
        String name = Uri.parse(fromUri).getLastPathSegment();
        if (name == null) {
            name = "";
        }
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getFolder(), Integer.toHexString(fromUri.hashCode()) + "_" + name).getAbsolutePath();
    }

    /**
     * "AudioCache" in the app's own folder on external storage (getExternalFilesDir): it needs no
     * storage permission from Android 4.4 on and is removed with the app. It is reached through the
     * application context NetworkChecker holds.
     */
    String getFolder() {
        return new File(NetworkChecker.context.getExternalFilesDir(null), "AudioCache").getAbsolutePath();
    }

    /**
     * Copies the other map's items into this one; where both hold a URI, the other's item wins.
     * The items are copied, so the two maps never share an item.
     */
    void merge(AudioCacheMap other) {
        Map<String, CacheItem> copy = new HashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                CacheItem from = entry.getValue();
                CacheItem item = CacheItem.empty();
                item.flagged = from.flagged;
                item.status = from.status;
                item.filePath = from.filePath;
                item.progress = from.progress;
                copy.put(entry.getKey(), item);
            }
        }
        synchronized (this) {
            items.putAll(copy);
        }
    }

    /**
     * The cache file format shared by AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater:
     * the item count, then per item URI, flag, status name, file path and progress.
     */
    synchronized void write(DataOutputStream out) throws IOException {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeBoolean(item.flagged);
            out.writeUTF(item.status.name());
            out.writeUTF(item.filePath);
            out.writeInt(item.progress);
        }
    }

    /**
     * Reads what write wrote into a new map without listeners.
     */
    static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            CacheItem item = CacheItem.empty();
            String uri = in.readUTF();
            item.flagged = in.readBoolean();
            item.status = CacheItem.ItemStatus.valueOf(in.readUTF());
            item.filePath = in.readUTF();
            item.progress = in.readInt();
            map.items.put(uri, item);
        }
        return map;
    }
}
