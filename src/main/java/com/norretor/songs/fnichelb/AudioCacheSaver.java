/*
 * Writes a registered cache map to its app-private file while running as a foreground service.
 * onHandleIntent looks the map up by file name, writes it through save and broadcasts the result.
 * AudioCacheUpdater also calls save directly, and notification supplies both services' foreground
 * notice under the one shared id.
 */
package com.norretor.songs.fnichelb;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under EXTRA_FILENAME to that app-private file, as a foreground
 * service, and answers SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        // Foreground is entered before any work and left, with its notification removed, only
        // after the reply has been sent.
        startForeground(NOTIFICATION_ID, notification(this));
        final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result = "ERROR";
        final AudioCacheMap map = AudioCacheService.getMap(filename);
        // A file name with no registered map is answered ERROR without touching the file.
        if (map != null) {
            try {
                save(this, filename, map);
                result = "SAVED";
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        final Intent reply = new Intent("com.norretor.songs.fnichelb.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
        stopForeground(true);
    }

    /**
     * Writes a file beside it first and renames that, so a reader never sees half a map. The
     * saver and the updater run on threads of their own, so writes are taken one at a time.
     */
    static synchronized void save(final Context context, final String filename, final AudioCacheMap map) throws IOException {
        // writeTo holds the map's own monitor for the whole write, so its entries cannot change
        // mid-write.
        try (OutputStream out = new BufferedOutputStream(context.openFileOutput(filename + ".new", Context.MODE_PRIVATE))) {
            map.writeTo(out);
        }
        // If the rename fails, the previous file stays as it was and the caller gets an
        // IOException.
        if (!context.getFileStreamPath(filename + ".new").renameTo(context.getFileStreamPath(filename))) {
            throw new IOException("Unable to replace " + filename);
        }
    }

    /**
     * The foreground notification of the cache's workers, on the "audio_cache" channel that
     * AudioCacheService creates.
     */
    static Notification notification(final Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
    }
}
