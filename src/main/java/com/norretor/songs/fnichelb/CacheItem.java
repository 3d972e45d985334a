/*
 * Plain mutable holder; its package-private fields are read and written directly, with no checks.
 */
package com.norretor.songs.fnichelb;

/**
 * One URL's entry in an {@link AudioCacheMap}: the name of its file in the cache directory, its
 * size, whether the file is kept in the cache, and its download status.
 */
public class CacheItem {
    public enum CacheStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    /**
     * A new item starts with an empty file name, size 0, not cached and READY.
     */
    String fileName = "";
    int size;
    boolean cached;
    CacheStatus status = CacheStatus.READY;

    /**
     * A new item of its own for a URL the cache does not track.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
