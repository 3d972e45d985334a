/*
 * Operations a bound client runs on the audio cache, keyed by track URL: starting and cancelling
 * downloads, setting size, keep flag and status, querying items, paths and the cache folder, and
 * switching or merging the backing cache file.
 */
package com.norretor.songs.fnichelb;

/**
 * What a bound client can ask of the audio cache.
 */
public interface AudioCacheApi {
    boolean download(String url);

    void cancelDownload(String url);

    void setSize(String url, int size);

    void setKeep(String url, boolean keep);

    void setStatus(String url, CacheItem.CacheStatus newStatus);

    void setStatusWithSize(String url, int size, CacheItem.CacheStatus newStatus);

    boolean deleteCached(String url);

    CacheItem getCacheItem(String url);

    boolean isTracked(String url);

    boolean isCached(String url);

    String getFilePath(String url);

    String getFileName(String url);

    String getCacheDirectory();

    void switchToFile(String filename);

    void requestMergeAndDelete(String filename);
}
