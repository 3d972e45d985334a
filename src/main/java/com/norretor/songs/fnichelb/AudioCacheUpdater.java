/*
 * Completes a download record in a cache map that may no longer be the active one. onHandleIntent
 * takes the map registered for the file name if there is one, else reads the saved file, else
 * starts empty. It then marks the entry, saves the whole map through AudioCacheSaver.save, which
 * also serializes it with the saver's writes, and broadcasts the outcome.
 */
package com.norretor.songs.fnichelb;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished after the cache switched to another file: marks KEY cached and
 * DOWNLOADED at PATH in the map of AUDIO_CACHE_FILENAME (the registered one, or the one in its
 * file), saves that map, and answers SAVED or ERROR. Runs as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED = "com.norretor.songs.fnichelb.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String EXTRA_KEY = "com.norretor.songs.fnichelb.extra.KEY";
    private static final String EXTRA_PATH = "com.norretor.songs.fnichelb.extra.PATH";

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Intents with any other action are dropped before the service goes foreground.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        startForeground(AudioCacheSaver.NOTIFICATION_ID, AudioCacheSaver.notification(this));
        final String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        final String key = intent.getStringExtra(EXTRA_KEY);
        final String path = intent.getStringExtra(EXTRA_PATH);
        // The reply starts as ERROR and becomes SAVED only once save has returned, so any
        // exception leaves it ERROR, carrying just the key.
        final Intent reply = new Intent("com.norretor.songs.fnichelb.AudioCacheUpdater.broadcast.ERROR");
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_KEY, key);
        try {
            AudioCacheMap map = AudioCacheService.getMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, filename);
                } catch (final FileNotFoundException e) {
                    // A missing file is not an error here: a fresh map of default capacity
                    // receives this one entry.
                    map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                }
            }
            // Only the name is kept, e.g. "abc.mp3" from "/x/audio_cache/abc.mp3"; the map
            // rebuilds paths from its own folder. A missing PATH extra makes new File throw
            // NullPointerException, answered as ERROR.
            map.setFileName(key, new File(path).getName());
            map.setCached(key, true);
            // When the map is the registered one, its status listener hears of the change.
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            AudioCacheSaver.save(this, filename, map);
            final PendingIntent autoplayIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
            reply.setAction("com.norretor.songs.fnichelb.AudioCacheUpdater.broadcast.SAVED");
            reply.putExtra(EXTRA_PATH, path);
            reply.putExtra(AudioCacheService.EXTRA_AUTOPLAY, intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
            reply.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        } catch (final IOException | RuntimeException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
        stopForeground(true);
    }
}
