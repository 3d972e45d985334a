/*
 * A single callback that carries the URL and its new CacheStatus.
 */
package com.norretor.songs.fnichelb;

/**
 * Told by an {@link AudioCacheMap} of every status change of one of its URLs.
 */
interface StatusListener {
    void onStatusChanged(String url, CacheItem.CacheStatus newStatus);
}
