/*
 * Loads a saved cache map off the main thread and reports the outcome by local broadcast.
 * IntentService hands each intent to onHandleIntent on one worker thread, one intent at a time.
 * read opens the app-private file and fills a fresh map, which is registered with
 * AudioCacheService only if the whole read succeeds. A failed read registers nothing.
 */
package com.norretor.songs.fnichelb;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app-private cache file EXTRA_FILENAME into a new map, registers it under that name and
 * answers LOADED, FILE_NOT_FOUND or ERROR, echoing EXTRA_MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result = "ERROR";
        try {
            AudioCacheService.registerMap(filename, read(this, filename));
            result = "LOADED";
        } catch (final FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (final IOException | RuntimeException e) {
            e.printStackTrace();
        }
        final Intent reply = new Intent("com.norretor.songs.fnichelb.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        reply.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * AudioCacheUpdater also calls this directly; the map it returns has the default capacity and
     * no delete listener.
     */
    static AudioCacheMap read(final Context context, final String filename) throws IOException {
        final AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        try (InputStream in = context.openFileInput(filename)) {
            map.readFrom(in);
        }
        return map;
    }
}
