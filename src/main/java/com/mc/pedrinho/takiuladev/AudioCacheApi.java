/*
 * Declares the six cache operations a bound client can call, each keyed by a track's URI string.
 */
package com.mc.pedrinho.takiuladev;

/**
 * What bound clients use of AudioCacheService.
 */
public interface AudioCacheApi {
    CacheItem getItem(String fromUri);

    void setItemProgress(String fromUri, int progress);

    void setItemStatus(String fromUri, CacheItem.ItemStatus status);

    boolean isCached(String fromUri);

    boolean isAvailable(String fromUri);

    void setItemFlag(String fromUri, boolean flag);
}
