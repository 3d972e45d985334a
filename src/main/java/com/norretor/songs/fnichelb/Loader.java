/*
 * Each call loads one track. A file already in the cache is handed back at once, on the caller's
 * thread. Otherwise a one-shot local broadcast receiver waits for this URL's status change while
 * the cache downloads it. Every failure also shows a long toast with the same text that is passed
 * to the listener.
 */
package com.norretor.songs.fnichelb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;

/**
 * Finds the cached file of a track, or has the audio cache download it, and tells a
 * {@link TrackLoadListener}: onLoaded with the file, or onMessage with a text the user is shown,
 * code -1 when the download failed and -3 when none could start.
 */
final class Loader {
    interface TrackLoadListener {
        void onLoaded(LoadResult result);

        void onMessage(String message, int code);
    }

    private final Context context;
    private final AudioCacheApi cache;

    Loader(final Context context, final AudioCacheApi cache) {
        this.context = context;
        this.cache = cache;
    }

    void load(final AudioItem item, final TrackLoadListener listener) {
        final String cached = cachedFile(cache, item.url);
        if (cached != null) {
            listener.onLoaded(new LoadResult(cached));
            return;
        }
        final LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(context);
        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context receiverContext, final Intent intent) {
                // Status changes for other URLs are ignored, so several loads can wait at once.
                if (!item.url.equals(intent.getStringExtra(AudioCacheService.EXTRA_FILE))) {
                    return;
                }
                final String status = intent.getStringExtra(AudioCacheService.EXTRA_STATUS);
                // Only DOWNLOADED and ERROR end the wait; any other status keeps the receiver
                // registered.
                if (CacheItem.CacheStatus.DOWNLOADED.name().equals(status)) {
                    // Unregistered before the listener runs, so each load reports at most once.
                    broadcasts.unregisterReceiver(this);
                    listener.onLoaded(new LoadResult(cache.getFilePath(item.url)));
                } else if (CacheItem.CacheStatus.ERROR.name().equals(status)) {
                    broadcasts.unregisterReceiver(this);
                    fail(item, listener, -1);
                }
            }
        };
        final IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the download is asked for, so a status sent as soon as the download
        // starts or ends is not missed.
        broadcasts.registerReceiver(receiver, filter);
        // false means no download could start; the receiver is removed and the listener gets -3.
        if (!cache.download(item.url)) {
            broadcasts.unregisterReceiver(receiver);
            fail(item, listener, -3);
        }
    }

    /**
     * The path of the track's file when the cache holds it and it is there, else null.
     */
    static String cachedFile(final AudioCacheApi cache, final String url) {
        final String path = cache.getFilePath(url);
        // The cache's flag and the file on disk must both hold; a flagged URL whose file was
        // deleted counts as not cached, so load downloads it again.
        return cache.isCached(url) && new File(path).exists() ? path : null;
    }

    private void fail(final AudioItem item, final TrackLoadListener listener, final int code) {
        final String message = context.getString(R.string.unable_to_load_track, item.title);
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        listener.onMessage(message, code);
    }
}
