/*
 * Keeps a cache of downloaded audio files, indexed by a named cache file, and runs the helper
 * services that load, save, download, update and delete it. Clients bind or send start commands;
 * the service hands work to AudioCacheLoader, AudioCacheSaver, FileDownloader, AudioCacheUpdater
 * or FileDeleteTask. Their local broadcasts come back to four inner receivers, which update the
 * current AudioCacheMap and re-broadcast results under this class's own action names. Maps live in
 * a static registry keyed by cache filename, so they outlive any one service instance. onCreate
 * must run first, since it sets the broadcast manager that every helper uses. A count of active
 * downloads keeps the service in the foreground until the last reply arrives.
 */
package com.norretor.songs.fnichelb;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds one current map (currentMap, named by currentFilename) at a time, and switches between
 * maps through the static registry. Outstanding work is tracked by three markers: savingFilename,
 * loadingFilename and pendingUrls. Each marker lets a reply for the same item be matched, and
 * rejects a second request for that item while the first is in progress.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Actions accepted by onStartCommand; ACTION_START and ACTION_SET_ITEM reach branches that do
     * nothing beyond the service having been started.
     */
    public static final String ACTION_START = "com.norretor.songs.fnichelb.AudioCache.action.START";
    public static final String ACTION_LOAD_CACHE = "com.norretor.songs.fnichelb.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SAVE_CACHE = "com.norretor.songs.fnichelb.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_SET_ITEM = "com.norretor.songs.fnichelb.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.norretor.songs.fnichelb.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.norretor.songs.fnichelb.AudioCache.action.DELETE";

    /**
     * Extras read from incoming commands; the autoplay pair travels with a download request and
     * returns in the downloader's reply.
     */
    public static final String EXTRA_OVERWRITE = "com.norretor.songs.fnichelb.extra.OVERWRITE";
    public static final String EXTRA_AUTOPLAY = "com.norretor.songs.fnichelb.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.norretor.songs.fnichelb.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.norretor.songs.fnichelb.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_MERGE_AND_DELETE = "com.norretor.songs.fnichelb.extra.MERGE_AND_DELETE";
    /**
     * EXTRA_AUDIO_CACHE_FILENAME tags each download or cancel request with the cache file that was
     * current when it was sent, so replies can be compared with currentFilename later.
     */
    static final String EXTRA_FILENAME = "com.norretor.songs.fnichelb.extra.FILENAME";
    static final String EXTRA_TIMESTAMP = "com.norretor.songs.fnichelb.extra.TIMESTAMP";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.norretor.songs.fnichelb.extra.AUDIO_CACHE_FILENAME";

    /**
     * Result broadcasts sent through broadcastManager, each with CATEGORY_DEFAULT added.
     */
    static final String BROADCAST_SAVED = "com.norretor.songs.fnichelb.AudioCache.broadcast.SAVED";
    static final String BROADCAST_LOADED = "com.norretor.songs.fnichelb.AudioCache.broadcast.LOADED";
    static final String BROADCAST_DOWNLOADED = "com.norretor.songs.fnichelb.AudioCache.broadcast.DOWNLOADED";
    static final String BROADCAST_DOWNLOADING = "com.norretor.songs.fnichelb.AudioCache.broadcast.DOWNLOADING";
    static final String BROADCAST_ERROR = "com.norretor.songs.fnichelb.AudioCache.broadcast.ERROR";
    static final String BROADCAST_ALREADY_IN_CACHE = "com.norretor.songs.fnichelb.AudioCache.broadcast.ALREADY_IN_CACHE";
    static final String BROADCAST_DELETED = "com.norretor.songs.fnichelb.AudioCache.broadcast.DELETED";
    static final String BROADCAST_STATUS_CHANGE = "com.norretor.songs.fnichelb.AudioCache.broadcast.STATUS_CHANGE";
    static final String BROADCAST_CANCELLED = "com.norretor.songs.fnichelb.AudioCache.broadcast.CANCELLED";

    static final String EXTRA_FROM_URI = "com.norretor.songs.fnichelb.extra.FROM_URI";
    static final String EXTRA_TO_PATH = "com.norretor.songs.fnichelb.extra.TO_PATH";
    static final String EXTRA_ERROR_MESSAGE = "com.norretor.songs.fnichelb.extra.ERROR_MESSAGE";
    static final String EXTRA_STATUS = "com.norretor.songs.fnichelb.extra.STATUS";
    static final String EXTRA_FILE = "com.norretor.songs.fnichelb.extra.FILE";

    /**
     * Assigned in onCreate; every broadcast helper dereferences it, so none of them may run before
     * onCreate.
     */
    LocalBroadcastManager broadcastManager;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * URLs handed to FileDownloader or reported as downloading and not yet answered. Reset to null
     * whenever it becomes empty; isPending treats null as empty.
     */
    private Set<String> pendingUrls;
    /**
     * Number of downloads started under the foreground notification and not yet finished,
     * cancelled or failed. Raised in showForegroundNotification, lowered by the receivers, clamped
     * at zero.
     */
    private int activeCount;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Millisecond timestamps compared by hasUnsavedChanges; lastChangeTime is bumped on status
     * changes and loads, lastSaveTime when a save is confirmed.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    /**
     * An empty name means the current map has no cache file yet; switchToFile then merges it into
     * the first file selected.
     */
    private String currentFilename = "";
    /**
     * Name of the cache file whose save is outstanding, or empty; startSaving skips a second save
     * of the same name and the saver receiver ignores replies for other names.
     */
    private String savingFilename;
    /**
     * Name of the cache file whose load is outstanding, or empty; used by requestLoad for
     * duplicates and by the loader receiver to match replies.
     */
    private String loadingFilename;
    /**
     * A cache file to load once the outstanding save has been answered; the saver receiver loads
     * it and clears it.
     */
    private String queuedFilename = "";

    /**
     * Static, so maps registered by one service instance are found again by a later one; created
     * lazily as a ConcurrentHashMap in registerMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Declared before currentMap because field initializers run in textual order, and currentMap's
     * initializer passes this callback in. Reports the outcome of a file delete performed by the
     * map as DELETED or ERROR.
     */
    private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener() {
        @Override
        public void onFileDeleted(String fromUri, String toPath, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, toPath);
            } else {
                String message = getString(R.string.unable_to_delete_file, toPath);
                broadcastErrorMessage(fromUri, message);
            }
        }
    };
    /**
     * Starts as a fresh map with the default capacity. statusListener is declared below, so it is
     * attached in onCreate instead.
     */
    private AudioCacheMap currentMap = new AudioCacheMap(getDefaultCapacity(), deleteCallback);
    /**
     * Optional extra receiver of status changes, called after the broadcast when it is set.
     */
    private StatusListener listener;
    /**
     * Attached to every map that becomes current. It stamps lastChangeTime so the next
     * saveIfChanged writes the map out, then broadcasts STATUS_CHANGE with the status name and
     * URL.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String filename, CacheItem.CacheStatus newStatus) {
            lastChangeTime = System.currentTimeMillis();
            Intent statusIntent = new Intent();
            statusIntent.setAction(BROADCAST_STATUS_CHANGE);
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            statusIntent.putExtra(EXTRA_STATUS, newStatus.name());
            statusIntent.putExtra(EXTRA_FILE, filename);
            broadcastManager.sendBroadcast(statusIntent);
            if (listener != null) {
                listener.onStatusChanged(filename, newStatus);
            }
        }
    };

    /**
     * Initial capacity passed to every AudioCacheMap this class creates.
     */
    static int getDefaultCapacity() {
        return 1024;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Gives bound clients access to this instance through the AudioCacheApi methods below.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before any receiver is registered or any broadcast is sent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkUtils.setContext(getApplicationContext());
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Android O and later require a channel; "audio_cache" is the same id used by
        // getNotificationBuilder, and low importance with lights, vibration and badge off keeps
        // the progress notification quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "audio_cache";
            String channelDescription = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(channelId, channelDescription, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Recreates the map if a previous onDestroy left it null, so later calls find a usable
        // map.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY_MAP) {
            currentMap = new AudioCacheMap(getDefaultCapacity(), deleteCallback);
        }

        // The field initializer for currentMap could not attach this listener, so status changes
        // only reach the broadcast from this point on.
        currentMap.statusListener = statusListener;

        // Each receiver is registered once per instance; the null checks prevent a duplicate
        // registration if onCreate ran again on the same object.
        if (downloaderReceiver == null) {
            IntentFilter filterDownloader = new IntentFilter("com.norretor.songs.fnichelb.FileDownloader.broadcast.DOWNLOADED");
            filterDownloader.addAction("com.norretor.songs.fnichelb.FileDownloader.broadcast.DOWNLOADING");
            filterDownloader.addAction("com.norretor.songs.fnichelb.FileDownloader.broadcast.PROGRESS");
            filterDownloader.addAction("com.norretor.songs.fnichelb.FileDownloader.broadcast.CANCELLED");
            filterDownloader.addAction("com.norretor.songs.fnichelb.FileDownloader.broadcast.ERROR");
            filterDownloader.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filterDownloader);
            }
        }
        // Listens for AudioCacheSaver's replies; savingFilename starts empty, so no save is
        // considered outstanding.
        if (saverReceiver == null) {
            IntentFilter filterSaver = new IntentFilter("com.norretor.songs.fnichelb.AudioCacheSaver.broadcast.SAVED");
            filterSaver.addAction("com.norretor.songs.fnichelb.AudioCacheSaver.broadcast.CANCELLED");
            filterSaver.addAction("com.norretor.songs.fnichelb.AudioCacheSaver.broadcast.ERROR");
            filterSaver.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filterSaver);
                savingFilename = "";
            }
        }
        // Listens for AudioCacheLoader's replies, including FILE_NOT_FOUND, which the merge path
        // records as a tombstone.
        if (loaderReceiver == null) {
            IntentFilter filterLoader = new IntentFilter("com.norretor.songs.fnichelb.AudioCacheLoader.broadcast.LOADED");
            filterLoader.addAction("com.norretor.songs.fnichelb.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filterLoader.addAction("com.norretor.songs.fnichelb.AudioCacheLoader.broadcast.CANCELLED");
            filterLoader.addAction("com.norretor.songs.fnichelb.AudioCacheLoader.broadcast.ERROR");
            filterLoader.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filterLoader);
                loadingFilename = "";
            }
        }
        // Listens for AudioCacheUpdater's replies to downloads that were recorded into a
        // non-current cache file.
        if (updaterReceiver == null) {
            IntentFilter filterUpdater = new IntentFilter("com.norretor.songs.fnichelb.AudioCacheUpdater.broadcast.SAVED");
            filterUpdater.addAction("com.norretor.songs.fnichelb.AudioCacheUpdater.broadcast.CANCELLED");
            filterUpdater.addAction("com.norretor.songs.fnichelb.AudioCacheUpdater.broadcast.ERROR");
            filterUpdater.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filterUpdater);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no reply can change state while the service is being
        // torn down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFilename before saveIfChanged matters: otherwise a still-outstanding
            // save of the same name would make startSaving skip this final save.
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Writes the current map if it changed since the last confirmed save; this starts
        // AudioCacheSaver, whose reply no longer reaches this instance.
        saveIfChanged();

        // The map may stay in the static registry, so its listeners are detached to stop it
        // calling back into this destroyed instance.
        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }
        // With no current map, the API getters return their empty defaults and the mutators do
        // nothing.
        currentMap = null;

        super.onDestroy();
    }

    /**
     * No cache-specific handling; only the platform default runs.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * No cache-specific handling; only the platform default runs.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent's action; any unlisted action falls through to the return.
        String action = intent.getAction();
        if (action.equals(AudioCacheService.ACTION_START)) {
        } else if (action.equals(AudioCacheService.ACTION_SAVE_CACHE)) {
            // A save or load without a filename falls back to the current file; if both are empty,
            // startSaving or requestLoad receives an empty or null name and does nothing.
            String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            // With EXTRA_ONLY_IF_CHANGED set, the save runs only when lastChangeTime is later than
            // lastSaveTime; without it, the save always runs.
            boolean changedOnly = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if (!changedOnly || hasUnsavedChanges()) {
                startSaving(filename, currentMap);
            }
        } else if (action.equals(AudioCacheService.ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            // Loads the file asynchronously; the loader receiver makes it current only if its name
            // equals currentFilename when the reply arrives.
            requestLoad(filename);
        } else if (action.equals(AudioCacheService.ACTION_SET_ITEM)) {
        } else if (action.equals(AudioCacheService.ACTION_DOWNLOAD)) {
            // Unpacks a start-command download; the autoplay PendingIntent is carried to
            // FileDownloader and fired from the DOWNLOADED reply.
            String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
            enqueueDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals(AudioCacheService.ACTION_DELETE)) {
            // The result arrives later as a DELETED or ERROR broadcast, unless the file was
            // already missing.
            String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            deleteCached(fromUri);
        }

        // START_NOT_STICKY: if the process is killed, the service is not restarted until a new
        // command arrives.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the platform to call onRebind when a client binds again.
        return true;
    }

    @Override
    public boolean download(String url) {
        // Plain bound-client download: no overwrite and no autoplay.
        return enqueueDownload(url, false, false, null);
    }

    @Override
    public void cancelDownload(String url) {
        // Only QUEUED or DOWNLOADING URLs are cancelled. FileDownloader answers with a CANCELLED
        // broadcast, and FileDownloaderReceiver then clears pending state and lowers activeCount.
        if (currentMap != null && url != null && url.length() > 0) {
            CacheItem.CacheStatus status = currentMap.getStatus(url);
            if (status == CacheItem.CacheStatus.QUEUED
                    || status == CacheItem.CacheStatus.DOWNLOADING) {
                // Carries currentFilename, so the reply's isCurrent check matches if the cache has
                // not been switched meanwhile.
                Intent intentCancel = new Intent("com.norretor.songs.fnichelb.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intentCancel.putExtra(AudioCacheService.EXTRA_FROM_URI, url);
                intentCancel.putExtra(AudioCacheService.EXTRA_TIMESTAMP, System.currentTimeMillis());
                intentCancel.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                startService(intentCancel);
            }
        }
    }

    /**
     * The setters below forward to the current map and do nothing after onDestroy has cleared it.
     */
    @Override
    public void setSize(String url, int size) {
        if (currentMap != null) {
            currentMap.setSize(url, size);
        }
    }

    @Override
    public void setKeep(String url, boolean keep) {
        if (currentMap != null) {
            currentMap.setCached(url, keep);
        }
    }

    @Override
    public void setStatus(String url, CacheItem.CacheStatus newStatus) {
        if (currentMap != null) {
            currentMap.setStatus(url, newStatus);
        }
    }

    @Override
    public void setStatusWithSize(String url, int size, CacheItem.CacheStatus newStatus) {
        if (currentMap != null) {
            currentMap.setSizeAndStatus(url, size, newStatus);
        }
    }

    /**
     * Returns true whenever the URL is marked cached in the current map, before any file is
     * touched. The real outcome of an existing file's deletion comes later as DELETED or ERROR. A
     * null, empty or uncached URL returns false.
     */
    @Override
    public boolean deleteCached(final String url) {
        if (currentMap != null && url != null && url.length() > 0) {
            if (currentMap.isCached(url)) {
                final String path = currentMap.getFilePath(url);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        // Captured so the callback updates the map that held the file, even if
                        // currentMap is replaced before the delete finishes.
                        final AudioCacheMap map = currentMap;
                        FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onResult(boolean success) {
                                // Runs after the asynchronous delete and acts on the map that held
                                // the file, even if the service has since switched or gone.
                                if (success) {
                                    map.setCached(url, false);
                                    map.setStatus(url, CacheItem.CacheStatus.READY);
                                    broadcastDeleted(url, path);
                                } else {
                                    String message = getString(R.string.unable_to_delete_file, path);
                                    broadcastErrorMessage(url, message);
                                }
                            }
                        };
                        // The file is removed off the calling thread; callers must not assume it
                        // is gone when this method returns.
                        new FileDeleteTask(callback).execute(path);
                    } else {
                        // The file is already missing, so the entry is reset to not-cached and
                        // READY at once and no DELETED broadcast is sent.
                        currentMap.setCached(url, false);
                        currentMap.setStatus(url, CacheItem.CacheStatus.READY);
                    }
                }
                // Also reached when the cached entry has no path: nothing is deleted, but true is
                // still returned.
                return true;
            }
        }
        return false;
    }

    /**
     * The read-only queries below answer from the current map, or return an empty item, false or
     * "" after onDestroy.
     */
    @Override
    public CacheItem getCacheItem(String url) {
        if (currentMap != null) {
            return currentMap.getItem(url);
        }
        return CacheItem.empty();
    }

    @Override
    public boolean isTracked(String url) {
        if (currentMap != null) {
            return currentMap.contains(url);
        }
        return false;
    }

    @Override
    public boolean isCached(String url) {
        if (currentMap != null) {
            return currentMap.isCached(url);
        }
        return false;
    }

    @Override
    public String getFilePath(String url) {
        if (currentMap != null) {
            return currentMap.getFilePath(url);
        }
        return "";
    }

    @Override
    public String getFileName(String url) {
        if (currentMap != null) {
            return currentMap.getFileName(url);
        }
        return "";
    }

    @Override
    public String getCacheDirectory() {
        if (currentMap != null) {
            return currentMap.getCacheDirectory();
        }
        return "";
    }

    /**
     * Makes filename the current cache. An empty name is ignored, as is the name already current.
     * From an unnamed cache, the unnamed map is merged into the target. From a named cache, the
     * old map is registered and saved before moving to the target unmerged.
     */
    @Override
    public void switchToFile(String filename) {
        if (filename.length() > 0) {
            if (currentMap == null) {
                selectCache(filename, false);
            } else if (filename.equals(currentFilename)) {

            } else {
                // The current map has no name to be saved under, so its entries are carried into
                // the selected map instead of being dropped.
                if (currentFilename == null || currentFilename.length() <= 0) {
                    selectCache(filename, true);
                } else {
                    // Registration comes first so the map stays reachable by name. saveCache uses
                    // currentMap, so it must run before selectCache replaces it.
                    registerMap(currentFilename, currentMap);
                    saveCache(currentFilename);
                    selectCache(filename, false);
                }
            }
        }
    }

    /**
     * Asks AudioCacheLoader to load another cache file for merging into the current one. The
     * loader receiver's merge branch then deletes the file and tombstones its name.
     */
    @Override
    public void requestMergeAndDelete(String filename) {
        if (filename.length() > 0) {
            boolean tombstone = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    // A "notfound_" flag written by markNotFound means this file was already
                    // merged or missing, so it is not loaded again.
                    tombstone = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            // Merging the current file into itself is skipped, as is any tombstoned file.
            if (!tombstone && !filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                startService(intent);
            }
        }
    }

    /**
     * Makes filename current, and always sets currentFilename even when the map is not loaded yet.
     * With no registered map, an empty placeholder is registered and a load is started. The LOADED
     * reply then calls selectCache again, with mergeOld true.
     */
    private void selectCache(String filename, boolean mergeOld) {
        AudioCacheMap next = getMap(filename);
        if (next == null) {
            currentMap = new AudioCacheMap(getDefaultCapacity(), deleteCallback);
            currentMap.statusListener = statusListener;
            registerMap(filename, currentMap);
            // Later edits go into the placeholder until LOADED arrives. If the registry then holds
            // a different map for this name, the placeholder's entries are merged into it.
            requestLoad(filename);
        } else {
            // Listeners are reattached because a registered map may have been detached by an
            // earlier onDestroy.
            next.deleteListener = deleteCallback;
            next.statusListener = statusListener;
            // Copies the old current map's entries into the selected one; skipped when both are
            // the same object, for example when the placeholder itself is still registered.
            if (mergeOld && (currentMap != null) && (next != currentMap)) {
                next.mergeFrom(currentMap);
            }
            currentMap = next;
        }
        currentFilename = filename;
    }

    /**
     * Stores map under filename, or removes the entry when map is null; a null or empty filename
     * leaves the registry unchanged.
     */
    static public void registerMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, or when nothing is registered under it.
     */
    static public AudioCacheMap getMap(String filename) {
        AudioCacheMap data = null;
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                data = cacheMaps.get(filename);
            }
        }
        return data;
    }

    /**
     * Saves under currentFilename; when that is empty, startSaving does nothing.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFilename, currentMap);
        }
    }

    /**
     * Example: a change at 1000 ms followed by a confirmed save at 1500 gives false; another
     * change at 2000 gives true until the next SAVED reply.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Each helper below posts one local broadcast built from its arguments, with CATEGORY_DEFAULT
     * so receivers filtering on it match.
     */
    void broadcastDownloading(String fromUrl, String toPath) {
        Intent downloadIntent = new Intent();
        downloadIntent.setAction(BROADCAST_DOWNLOADING);
        downloadIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadIntent.putExtra(EXTRA_FROM_URI, fromUrl);
        downloadIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(downloadIntent);
    }

    void broadcastDeleted(String fromUrl, String toPath) {
        Intent deleteIntent = new Intent();
        deleteIntent.setAction(BROADCAST_DELETED);
        deleteIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deleteIntent.putExtra(EXTRA_FROM_URI, fromUrl);
        deleteIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(deleteIntent);
    }

    private void broadcastAlreadyInCache(String fromUrl, String toPath) {
        Intent alreadyIntent = new Intent();
        alreadyIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
        alreadyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        alreadyIntent.putExtra(EXTRA_FROM_URI, fromUrl);
        alreadyIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(alreadyIntent);
    }

    void broadcastDownloaded(String fromUrl, String toPath) {
        Intent downloadIntent = new Intent();
        downloadIntent.setAction(BROADCAST_DOWNLOADED);
        downloadIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadIntent.putExtra(EXTRA_FROM_URI, fromUrl);
        downloadIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(downloadIntent);
    }

    /**
     * Error without details; EXTRA_FILE is set to "" so receivers reading it get an empty string.
     */
    void broadcastError() {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(errorIntent);
    }

    void broadcastErrorMessage(String filename, String errorMessage) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        errorIntent.putExtra(EXTRA_FILE, filename);
        broadcastManager.sendBroadcast(errorIntent);
    }

    void broadcastCancelled(String filename) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction(BROADCAST_CANCELLED);
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    /**
     * Only here is lastSaveTime advanced, so a save counts as done when the saver confirms it, not
     * when it is requested.
     */
    void broadcastSaved(String filename) {
        lastSaveTime = System.currentTimeMillis();
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    void broadcastLoaded(String filename) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction(BROADCAST_LOADED);
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(loadedIntent);
    }

    /**
     * Handles AudioCacheSaver's replies. SAVED, CANCELLED and ERROR each end the outstanding save,
     * re-broadcast the result and then start any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.norretor.songs.fnichelb.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                // Replies for a name other than savingFilename are ignored, so a late reply cannot
                // end a newer save.
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastSaved(filename);
                    savingFilename = "";
                    // The queued load runs only after the save ends, whether it succeeded or not.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        requestLoad(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.norretor.songs.fnichelb.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        requestLoad(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.norretor.songs.fnichelb.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        requestLoad(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader's replies, either for a normal load of the current file or for a
     * merge-and-delete request flagged with EXTRA_MERGE_AND_DELETE.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.norretor.songs.fnichelb.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    // Merge-and-delete: the loaded map must differ from the current file and
                    // already be in the registry; otherwise nothing changes and no LOADED is sent.
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                        boolean loaded = false;
                        if (filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap next = getMap(filename);
                            if (next != null) {
                                next.deleteListener = deleteCallback;
                                next.statusListener = statusListener;
                                // The loaded map receives the current map's entries and then takes
                                // over as the current map.
                                if ((next != currentMap) && (currentMap != null)) {
                                    next.mergeFrom(currentMap);
                                }
                                currentMap = next;

                                // The merged map is registered under the current filename, so that
                                // name now resolves to the merged data.
                                registerMap(currentFilename, currentMap);

                                // The merged source file lives in the app's private files
                                // directory; its deletion result is ignored.
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean success) {
                                        }
                                    };
                                    new FileDeleteTask(callback).execute(path);
                                }
                                // Tombstones the merged name so requestMergeAndDelete skips it
                                // from now on, then removes it from the registry.
                                markNotFound(AudioCacheService.this, filename);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                loaded = true;
                            }
                        }
                        // The change time is bumped so the next saveIfChanged writes the merged
                        // map under the current name.
                        if (loaded) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else
                        if (filename.equals(currentFilename)) {
                            // Normal load: applied only if the file is still current, so a load
                            // finishing after a switch is ignored. mergeOld true folds any edits
                            // made while loading into the loaded map.
                            selectCache(filename, true);
                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                }
            } else if ("com.norretor.songs.fnichelb.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // A cancelled load is reported only if it matches the outstanding load.
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.norretor.songs.fnichelb.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                // A missing merge source is tombstoned so it is not requested again; a missing
                // normal load is reported as an error.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.norretor.songs.fnichelb.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                // Failed merge loads are dropped silently; failed normal loads are reported if
                // they match the outstanding load.
                if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader's replies. It updates the current map, tracks pending URLs and the
     * foreground count, drives the progress notification, and passes downloads for other cache
     * files to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
            // True when the reply belongs to a request made while the same cache file was current.
            final boolean isCurrent = (filename != null && filename.equals(currentFilename));
            if ("com.norretor.songs.fnichelb.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (url != null && url.length() > 0) {
                    // Each branch acts on the current map when the reply is for the current file,
                    // or when the current map also tracks that URL.
                    if (isCurrent || currentMap.contains(url)) {
                        String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                        currentMap.setStatus(url, CacheItem.CacheStatus.DOWNLOADING);
                        // Also records URLs that were not started by enqueueDownload, so the
                        // terminal reply finds them pending.
                        addPendingUrl(url);
                        broadcastDownloading(url, path);
                    }
                }
            }
            if ("com.norretor.songs.fnichelb.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (url != null && url.length() > 0) {
                    if (isCurrent || currentMap.contains(url)) {
                        String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                        // The entry is marked cached and DOWNLOADED; each status change also
                        // stamps lastChangeTime.
                        currentMap.setCached(url, true);
                        currentMap.setStatus(url, CacheItem.CacheStatus.DOWNLOADED);
                        // Autoplay is fired by the receiver that handles the finished download; a
                        // cancelled PendingIntent is ignored.
                        if (intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Read before the URL is removed from pendingUrls below; reading it
                        // afterwards would always give false for non-current replies.
                        boolean isPending = isCurrent || isPending(url);
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        broadcastDownloaded(url, path); // tell the UI
                        // Example: two downloads raise activeCount to 2; the first reply lowers it
                        // to 1 and the notification stays; the second lowers it to 0, saves if
                        // changed and drops the foreground notification.
                        if (isPending) {
                            if (--activeCount <= 0) {
                                activeCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // A download for another cache file is recorded there by AudioCacheUpdater.
                    // Its SAVED reply sends DOWNLOADED again and fires autoplay again when that
                    // extra is set.
                    if (!isCurrent) { // not from the current playlist
                        String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                        if (filename != null && filename.length() > 0 && url != null && url.length() > 0 && path != null && path.length() > 0) {
                            Intent intentCopy = new Intent("com.norretor.songs.fnichelb.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies all the downloader's extras, including the autoplay pair,
                                // then names the target cache and the key and path the updater
                                // expects.
                                intentCopy.putExtras(intent.getExtras());
                            }
                            intentCopy.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
                            intentCopy.putExtra("com.norretor.songs.fnichelb.extra.KEY", url);
                            intentCopy.putExtra("com.norretor.songs.fnichelb.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, intentCopy);
                        }
                    }
                }
            } else if ("com.norretor.songs.fnichelb.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (url != null && url.length() > 0) {
                    if (isCurrent || currentMap.contains(url)) {
                        // Both byte counts default to 0 when missing, and are cast to int for
                        // setProgress.
                        long progress = intent.getLongExtra("com.norretor.songs.fnichelb.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.norretor.songs.fnichelb.extra.TOTAL_BYTES", 0);
                        final String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                        String filenameOnly = "";
                        if (path != null) {
                            // Only the file name is shown. Example: "/data/cache/a.mp3" gives
                            // "a.mp3"; a backslash is tried only when no forward slash exists; a
                            // path with neither is shown whole.
                            int slash = path.lastIndexOf('/');
                            if (slash < 0) {
                                slash = path.lastIndexOf('\\');
                            }
                            filenameOnly = path;
                            if (slash >= 0) {
                                filenameOnly = path.substring(slash + 1);
                            }
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(filenameOnly)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // Uses the same id as startForeground, so it updates the foreground
                        // notification in place instead of adding another.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.norretor.songs.fnichelb.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (url != null && url.length() > 0) {
                    if (isCurrent || currentMap.contains(url)) {
                        // Unlike DOWNLOADED, the pending set is cleared only for current or
                        // pending URLs.
                        currentMap.setStatus(url, CacheItem.CacheStatus.CANCELLED);
                        if (isCurrent || isPending(url)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(url);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            if (--activeCount <= 0) {
                                activeCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.norretor.songs.fnichelb.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (url != null && url.length() > 0) {
                    if (isCurrent || currentMap.contains(url)) {
                        currentMap.setStatus(url, CacheItem.CacheStatus.ERROR);
                        // The downloader's message, when present, is forwarded in EXTRA_FILE;
                        // otherwise broadcastError sends an empty one.
                        String error = intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
                        if (error != null && error.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(BROADCAST_ERROR);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(EXTRA_FILE, error);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        // Failed downloads end their share of activeCount just as completed and
                        // cancelled ones do.
                        if (isCurrent || isPending(url)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(url);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            if (--activeCount <= 0) {
                                activeCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Saves the current map under the given name.
     */
    private void saveCache(String filename) {
        startSaving(filename, currentMap);
    }

    /**
     * Does nothing for a null or empty name or a null map. It registers the map before starting
     * the saver, so the saver can find it by name through the static registry.
     */
    private void startSaving(String filename, AudioCacheMap data) {
        if (filename != null && filename.length() > 0 && data != null) {
            // A second request for a save already outstanding under this name is dropped; a
            // different name replaces savingFilename, and replies for the first save are then
            // ignored.
            if (!filename.equals(savingFilename)) {
                Intent intentSave = new Intent(this, AudioCacheSaver.class);
                registerMap(filename, data);
                intentSave.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
                savingFilename = filename;
                // Started as a foreground service so the save can run while the app is in the
                // background.
                ContextCompat.startForegroundService(this, intentSave);
            }
        }
    }

    /**
     * A null, empty or already-loading name is ignored. loadingFilename is set before the loader
     * starts, so replies can be matched to it.
     */
    final void requestLoad(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intentLoad = new Intent(this, AudioCacheLoader.class);
            intentLoad.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
            loadingFilename = filename;
            startService(intentLoad);
            // A load started directly also satisfies the queued one, so the saver receiver will
            // not repeat it.
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /**
     * Each call counts one more active download, and re-posts the shared notification as the
     * foreground one under the progress id.
     */
    private void showForegroundNotification(Notification notification) {
        ++activeCount;
        this.startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Built once and reused. Later setContentText or setProgress calls change this shared builder,
     * so enqueueDownload resets the text to "" each time.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Creates the set lazily, matching the invariant that it is null when empty.
     */
    private void addPendingUrl(String url) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<String>();
        }
        pendingUrls.add(url);
    }

    /**
     * False for a null URL or when nothing is pending.
     */
    final boolean isPending(String url) {
        return (pendingUrls != null && url != null && pendingUrls.contains(url));
    }

    /**
     * Returns true when the URL is already pending, already cached with its file present (READY
     * plus ALREADY_IN_CACHE), or newly queued. Returns false for a null or empty URL, after
     * onDestroy, or when NetworkUtils reports no network.
     */
    public final boolean enqueueDownload(String fromUrl, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(fromUrl)) { // already in the works
            return true;
        }

        if (currentMap != null && fromUrl != null && fromUrl.length() > 0) {
            // The overwrite argument only decides whether this check is skipped. An entry marked
            // cached whose file has vanished falls through and is downloaded again.
            if (!overwrite && currentMap.isCached(fromUrl)) {
                String toPath = currentMap.getFilePath(fromUrl);
                File file = new File(toPath);
                if (file.exists()) {
                    currentMap.setStatus(fromUrl, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(fromUrl, toPath);
                    return true;
                }
            }
            if (NetworkUtils.isAvailable()) {
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Shown only for a download that is handed to FileDownloader, whose reply lowers
                // activeCount again.
                showForegroundNotification(notification); // download progress filled in its Receiver

                // Only after this point, when the network is available, is the status set to
                // QUEUED; a request refused for lack of network leaves the status as it was.
                currentMap.setStatus(fromUrl, CacheItem.CacheStatus.QUEUED);
                File cacheDirectory = new File(currentMap.getCacheDirectory());
                cacheDirectory.mkdirs();

                // The map generates the file name, and getFilePath then supplies the full target
                // path sent to the downloader.
                String path = currentMap.createFileName(fromUrl);
                currentMap.setFileName(fromUrl, path);
                Intent intentDownloader = new Intent(this, FileDownloader.class);
                intentDownloader.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUrl);
                intentDownloader.putExtra(AudioCacheService.EXTRA_TO_PATH, currentMap.getFilePath(fromUrl));
                intentDownloader.putExtra("com.norretor.songs.fnichelb.extra.ACCEPT_HEADER", "audio/*");
                intentDownloader.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
                intentDownloader.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                intentDownloader.putExtra(AudioCacheService.EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intentDownloader.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }

                // The downloader is always told not to overwrite, whatever value the caller
                // passed.
                intentDownloader.putExtra(AudioCacheService.EXTRA_OVERWRITE, false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intentDownloader.putStringArrayListExtra("com.norretor.songs.fnichelb.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intentDownloader);

                // Added after the downloader is started, so the receivers and a repeated
                // enqueueDownload both see it as pending.
                addPendingUrl(fromUrl);
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the "notfound_<name>" flag that requestMergeAndDelete checks; apply() writes it
     * asynchronously. A null or empty name is ignored.
     */
    static private void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }


    /**
     * Handles AudioCacheUpdater's replies for downloads recorded into another cache file,
     * releasing their pending state and their share of activeCount.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.norretor.songs.fnichelb.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String url = intent.getStringExtra("com.norretor.songs.fnichelb.extra.KEY");
                if (url != null && url.length() > 0) {
                    String path = intent.getStringExtra("com.norretor.songs.fnichelb.extra.PATH");
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Only pending URLs lower activeCount; DOWNLOADED is broadcast in both
                    // branches, so listeners hear about every saved download.
                    if (isPending(url)) {
                        pendingUrls.remove(url);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                        broadcastDownloaded(url, path);

                        if (--activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(url, path);
                    }
                }
            } else if ("com.norretor.songs.fnichelb.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancellation and errors from the updater only release pending bookkeeping; no
                // result broadcast is sent.
                String url = intent.getStringExtra("com.norretor.songs.fnichelb.extra.KEY");
                if (url != null && url.length() > 0) {
                    if (isPending(url)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        if (--activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.norretor.songs.fnichelb.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.norretor.songs.fnichelb.extra.KEY");
                if (url != null && url.length() > 0) {
                    if (isPending(url)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        if (--activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

}
