package com.mc.pedrinho.takiuladev;

/**
 * Told by AudioCacheMap whenever an item's status changes.
 */
public interface AudioCacheStatusListener {
    void onItemStatusChanges(String fromUri, CacheItem.ItemStatus status);
}
