/*
 * Keeps per-URL cache records in insertion order, evicting the oldest past a fixed capacity, and
 * turns them into a stream and back. Every accessor and setter takes the map's monitor. Setters
 * create a record on first use through itemFor, and that insertion is what can trigger eviction
 * and deletion of the evicted entry's file. Only setStatus calls out, to statusListener, after
 * releasing the lock. writeTo and readFrom share one field order, and the loader, saver and
 * updater depend on it.
 */
package com.norretor.songs.fnichelb;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Maps each track URL to its {@link CacheItem}. It holds at most {@code capacity} entries: past
 * that the eldest entry is dropped, its cached file deleted and {@link #deleteListener} told.
 * The files live in one folder on external storage, since the map has no Context.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onFileDeleted(String fromUri, String toPath, boolean success);
    }

    /**
     * With capacity 0, each insert evicts the entry just added, so setters change nothing lasting
     * here and getters always answer CacheItem.empty().
     */
    static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    /**
     * Both listeners are volatile so a listener set on one thread is seen by the others; each use
     * reads the field once into a local.
     */
    volatile StatusListener statusListener;
    volatile DeleteListener deleteListener;
    private final int capacity;
    /**
     * The no-argument LinkedHashMap keeps insertion order, so eldest is the URL inserted first,
     * not the least used; reading an entry does not protect it.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>() {
        @Override
        protected boolean removeEldestEntry(final Map.Entry<String, CacheItem> eldest) {
            // Runs after each put: with capacity 3, a fourth new URL makes size 4 and the first
            // URL inserted is removed.
            if (size() <= capacity) {
                return false;
            }
            final CacheItem item = eldest.getValue();
            // Only an entry marked cached with a file name has a file to delete; the entry is
            // dropped either way.
            if (item.cached && item.fileName.length() > 0) {
                final String path = pathOf(item);
                final boolean success = new File(path).delete();
                final DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onFileDeleted(eldest.getKey(), path, success);
                }
            }
            return true;
        }
    };

    public AudioCacheMap(final int capacity, final DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    private CacheItem itemFor(final String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    synchronized boolean contains(final String url) {
        return items.containsKey(url);
    }

    synchronized CacheItem getItem(final String url) {
        final CacheItem item = items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    synchronized CacheItem.CacheStatus getStatus(final String url) {
        return getItem(url).status;
    }

    synchronized boolean isCached(final String url) {
        return getItem(url).cached;
    }

    synchronized String getFileName(final String url) {
        return getItem(url).fileName;
    }

    /**
     * Answers "" both for an untracked URL and for a tracked one with no file name yet.
     */
    synchronized String getFilePath(final String url) {
        final CacheItem item = items.get(url);
        return item == null || item.fileName.length() == 0 ? "" : pathOf(item);
    }

    private String pathOf(final CacheItem item) {
        return new File(getCacheDirectory(), item.fileName).getPath();
    }

    String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "fnichelb/audio_cache").getPath();
    }

    /**
     * A name unique to the URL: the SHA-1 of the URL in hex, with the extension of the URL's last
     * path segment, if any.
     */
    String createFileName(final String url) {
        String extension = "";
        String path = url;
        final int end = firstIndexOf(path, '?', '#');
        if (end >= 0) {
            path = path.substring(0, end);
        }
        final String segment = path.substring(path.lastIndexOf('/') + 1);
        final int dot = segment.lastIndexOf('.');
        if (dot >= 0) {
            extension = segment.substring(dot);
        }
        try {
            final byte[] digest = MessageDigest.getInstance("SHA-1").digest(url.getBytes(StandardCharsets.UTF_8));
            // SHA-1 gives 20 bytes; signum 1 keeps the number positive, and %040x restores the
            // leading zeros BigInteger drops, so the name is always 40 hex digits plus the
            // extension.
            return String.format("%040x", new BigInteger(1, digest)) + extension;
        } catch (final NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Index of whichever character comes first, or -1 if neither occurs: for "a#b?c" it returns 1.
     */
    private static int firstIndexOf(final String text, final char first, final char second) {
        final int a = text.indexOf(first);
        final int b = text.indexOf(second);
        return a < 0 ? b : (b < 0 ? a : Math.min(a, b));
    }

    synchronized void setFileName(final String url, final String fileName) {
        itemFor(url).fileName = fileName;
    }

    synchronized void setSize(final String url, final int size) {
        itemFor(url).size = size;
    }

    synchronized void setCached(final String url, final boolean cached) {
        itemFor(url).cached = cached;
    }

    void setStatus(final String url, final CacheItem.CacheStatus status) {
        synchronized (this) {
            itemFor(url).status = status;
        }
        // The listener runs after the monitor is released, so threads waiting on the map are not
        // held up while it runs.
        final StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(url, status);
        }
    }

    void setSizeAndStatus(final String url, final int size, final CacheItem.CacheStatus status) {
        setSize(url, size);
        setStatus(url, status);
    }

    /**
     * Takes in the other map's entries that this one lacks.
     */
    void mergeFrom(final AudioCacheMap other) {
        // The other map is snapshotted under its own lock, which is released before this map's
        // lock is taken, so the two monitors are never held together.
        final Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            for (final Map.Entry<String, CacheItem> entry : copy.entrySet()) {
                // URLs this map already has keep their values; new ones are appended in the other
                // map's order and may evict this map's oldest entries, deleting their files.
                if (!items.containsKey(entry.getKey())) {
                    final CacheItem item = itemFor(entry.getKey());
                    item.fileName = entry.getValue().fileName;
                    item.size = entry.getValue().size;
                    item.cached = entry.getValue().cached;
                    item.status = entry.getValue().status;
                }
            }
        }
    }

    synchronized void writeTo(final OutputStream stream) throws IOException {
        // Layout: an int count, then per entry the URL, file name, size, cached flag and status
        // name, the order readFrom reads them in.
        final DataOutputStream out = new DataOutputStream(stream);
        out.writeInt(items.size());
        for (final Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.fileName);
            out.writeInt(item.size);
            out.writeBoolean(item.cached);
            out.writeUTF(item.status.name());
        }
        out.flush();
    }

    synchronized void readFrom(final InputStream stream) throws IOException {
        final DataInputStream in = new DataInputStream(stream);
        // Entries go through itemFor in file order, so the saved order is restored. A count of
        // zero or less reads nothing, and a repeated URL keeps its first position with its last
        // values. More entries than capacity evict the earliest, deleting their files.
        for (int count = in.readInt(); count > 0; count--) {
            final CacheItem item = itemFor(in.readUTF());
            item.fileName = in.readUTF();
            item.size = in.readInt();
            item.cached = in.readBoolean();
            item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
        }
    }
}
