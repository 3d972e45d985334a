/*
 * IntentService whose single worker thread handles queued requests one after another. A cancel is
 * recorded in the shared cancelled map as soon as it arrives, and the running download checks that
 * map between chunks. The same cancel intent is later handled in queue order to clear its entry. A
 * download request needs both a URL and a target path and is dropped silently without them.
 */
package com.norretor.songs.fnichelb;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads EXTRA_FROM_URI to EXTRA_TO_PATH over HTTP(S), one request at a time, and reports
 * through local broadcasts: DOWNLOADING, PROGRESS, then DOWNLOADED, ERROR or CANCELLED. The bytes
 * go to a ".part" file that is renamed to TO_PATH only when complete.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.norretor.songs.fnichelb.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.norretor.songs.fnichelb.FileDownloader.broadcast.";
    private static final String EXTRA_ACCEPT_HEADER = "com.norretor.songs.fnichelb.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.norretor.songs.fnichelb.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "com.norretor.songs.fnichelb.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.norretor.songs.fnichelb.extra.TOTAL_BYTES";
    /**
     * Minimum gap between PROGRESS broadcasts, in uptime milliseconds; the final PROGRESS after
     * the rename ignores it.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    /**
     * URL to the time of its cancel request. It is set on the main thread in onStartCommand, so a
     * download under way sees it, and cancels every download of that URL requested before it.
     */
    private final Map<String, Long> cancelled = new ConcurrentHashMap<>();

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel is
        // recorded at once even while the worker thread is busy with that URL.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            final String url = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if (url != null) {
                // A cancel with no timestamp uses Long.MAX_VALUE, which covers every request of
                // that URL.
                cancelled.put(url, intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, Long.MAX_VALUE));
            }
        }
        // The cancel intent is still queued, so onHandleIntent later clears its entry once the
        // downloads before it are done.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String url = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Every download requested before this cancel has been handled by now.
            cancelled.remove(url, intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, Long.MAX_VALUE));
            return;
        }
        final String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        if (url == null || toPath == null) {
            return;
        }
        // A request with no timestamp counts as time 0, so any recorded cancel of its URL stops
        // it.
        final long requested = intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, 0);
        final File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            broadcast(intent, "DOWNLOADING");
            connection = (HttpURLConnection) new URL(url).openConnection();
            final String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            final int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            final String contentType = connection.getContentType();
            final ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // Only the media type is compared, trimmed and lower-cased: "Audio/MPEG; charset=x"
            // becomes "audio/mpeg", so entries in the refused list must be lower case to match.
            if (contentType != null && refused != null
                    && refused.contains(contentType.split(";")[0].trim().toLowerCase())) {
                broadcastError(intent, "Unacceptable content type " + contentType);
                return;
            }
            // -1 when the server gives no length; it is passed on as the total in PROGRESS
            // broadcasts.
            final long total = connection.getContentLengthLong();
            long progress = 0;
            // Half of Long.MIN_VALUE makes the first chunk report at once, since now minus it is
            // large, without the overflow that now minus Long.MIN_VALUE would give.
            long lastReport = Long.MIN_VALUE / 2;
            final File folder = part.getParentFile();
            if (folder != null) {
                // The mkdirs result is not checked; if the folder cannot be made, opening the part
                // file throws an IOException, handled below.
                folder.mkdirs();
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                final byte[] buffer = new byte[8192];
                for (int read; (read = in.read(buffer)) >= 0; ) {
                    if (isCancelled(url, requested)) {
                        // Closed before the delete so the part file is no longer held open;
                        // try-with-resources then closes it again, which FileOutputStream ignores.
                        out.close();
                        part.delete();
                        broadcast(intent, "CANCELLED");
                        return;
                    }
                    out.write(buffer, 0, read);
                    progress += read;
                    final long now = SystemClock.uptimeMillis();
                    // Example: chunks read at 0, 100, 200 and 300 ms are reported at 0 and 300
                    // only.
                    if (now - lastReport >= PROGRESS_INTERVAL_MILLIS) {
                        lastReport = now;
                        broadcast(intent, "PROGRESS", progress, total);
                    }
                }
            }
            // A cancel that arrived during or after the last read is caught here, before the
            // rename puts the file at its final path.
            if (isCancelled(url, requested)) {
                part.delete();
                broadcast(intent, "CANCELLED");
            } else if (part.renameTo(new File(toPath))) {
                // A last PROGRESS with the full count is sent, since the throttle may have skipped
                // the final chunks.
                broadcast(intent, "PROGRESS", progress, total);
                broadcast(intent, "DOWNLOADED");
            } else {
                part.delete();
                broadcastError(intent, "Unable to write " + toPath);
            }
        } catch (final IOException e) {
            // Network, stream and file failures all land here; the part file is removed and the
            // exception's text becomes the error message.
            part.delete();
            broadcastError(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(final String url, final long requested) {
        final Long cancelTime = cancelled.get(url);
        // A download stops when it was requested at or before the cancel: with a cancel at 500,
        // requests at 400 or 500 stop and one at 600 goes on.
        return cancelTime != null && requested <= cancelTime;
    }

    private void broadcastError(final Intent request, final String message) {
        final Intent reply = reply(request, "ERROR");
        reply.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    private void broadcast(final Intent request, final String what, final long progress, final long total) {
        final Intent reply = reply(request, what);
        reply.putExtra(EXTRA_PROGRESS_BYTES, progress);
        reply.putExtra(EXTRA_TOTAL_BYTES, total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    private void broadcast(final Intent request, final String what) {
        final Intent reply = reply(request, what);
        if ("DOWNLOADED".equals(what)) {
            reply.putExtra(AudioCacheService.EXTRA_AUTOPLAY, request.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
            final PendingIntent autoplayIntent = request.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
            reply.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    private static Intent reply(final Intent request, final String what) {
        // The action is the prefix plus the status word; the request's URL, target path and cache
        // file name are copied so receivers can tell which download it is.
        final Intent reply = new Intent(BROADCAST_PREFIX + what);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheService.EXTRA_FROM_URI, request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        reply.putExtra(AudioCacheService.EXTRA_TO_PATH, request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        reply.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME));
        return reply;
    }
}
