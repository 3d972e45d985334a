package com.norretor.songs.fnichelb;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs each queued intent one at a time on a worker thread, while onStartCommand and
 * onDestroy run on the main thread. Status is also written to shared preferences so the static
 * queries can read it without a service instance.
 */
public class Audioplayer_1589305313_757a569244_PlaylistManager extends IntentService {
    /**
     * Volatile because the main thread cancels the loader while the worker thread may be running
     * it.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * The expander.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * True if the loader was specifically cancelled.
     */
    private volatile boolean cancelled;

    /**
     * The {@code PlaylistStatus}.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The current, or most recently loaded, {@code Playlist}.
     */
    private static Playlist currentPlaylist;

    /**
     * Set in onCreate. Every broadcast below goes through it, so none may be sent before onCreate.
     */
    private LocalBroadcastManager broadcaster;

    private static final String ACTION_PREFIX =
            "com.norretor.songs.fnichelb.Audioplayer_1589305313_757a569244" + ".PlaylistManager.";

    private static final String PREFERENCES_NAME = "com.norretor.songs.fnichelb.Audioplayer_1589305313_757a569244" + ".PlaylistManager";

    private static final String STATUS = "STATUS";

    static final String EXTRA_FILENAME = "com.norretor.songs.fnichelb.PlaylistManager.extra.FILENAME";

    static final String EXTRA_MAX_AGE_MILLISECS =
            "com.norretor.songs.fnichelb.PlaylistManager.extra" + ".MAX_AGE_MILLISECS";

    static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.norretor.songs.fnichelb.PlaylistManager.extra" + ".SAVE_AFTER_EXPANDING";

    static final String EXTRA_PLAYLIST_ID = "com.norretor.songs.fnichelb.PlaylistManager.extra.PLAYLIST_ID";

    static final String EXTRA_FILES_RES_ID = "com.norretor.songs.fnichelb.PlaylistManager.extra.FILES_RES_ID";

    static final String EXTRA_TITLES_RES_ID = "com.norretor.songs.fnichelb.PlaylistManager.extra.TITLES_RES_ID";

    static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.norretor.songs.fnichelb.PlaylistManager.extra" + ".DESCRIPTIONS_RES_ID";

    static final String EXTRA_TRACK_TYPES_RES_ID = "com.norretor.songs.fnichelb.PlaylistManager.extra" +
                                                   ".TRACK_TYPES_RES_ID";

    static final String EXTRA_STATUS = "com.norretor.songs.fnichelb.PlaylistManager.extra.STATUS";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast" + ".PLAYLIST_LOADED";

    static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast" + ".PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast" + ".PLAYLIST_SAVED";

    private static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast" + ".PLAYLIST_EXPANDED";

    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast" + ".ERROR";

    public Audioplayer_1589305313_757a569244_PlaylistManager() {
        super("Audioplayer_1589305313_757a569244_PlaylistManager");
    }

    /**
     * Creates the intent to load a playlist from file in the background.
     *
     * @param  context              The context.
     * @param  filename             The name of the file to load.
     * @return  The {@code Intent}.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1589305313_757a569244_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns the age check off, so the file loads however old it is. Without
        // this extra, onHandleIntent falls back to 24 hours.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a {@code Playlist} from the local device
     * file system and returns it.
     *
     * @param filename The filename.
     * @param maxAgeMillisecs The maximum age of the playlist to be loaded,
     * in milliseconds. If it is not a positive number, the "age" is ignored.
     * @return The {@code Playlist}, or null if none was loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before the load starts, so the time the load takes does not
                // count toward the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load sets no status here and returns null. The caller reports it. A
                // failed one is ERROR_LOADING.
                if (loader.isCancelled()) {
                }
                else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                else {
                    long age = now - loader.timestamp;
                    // If the max age is 0 or negative, the age is ignored. A negative age means a
                    // timestamp in the future, and it also counts as stale. Example: max age
                    // 86,400,000 and age 90,000,000 gives STALE.
                    if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told only about fresh playlists.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Determines the last status of the {@code PlaylistManager}.
     * @param c The {@code Context} or {@code ContextWrapper}.
     * @return The status; <code>PlaylistStatus.UNKNOWN</code>, if the status is
     * not found.
     */
    static PlaylistStatus loadStatus( ContextWrapper c) {
        String statusStr;

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = c.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            statusStr = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException for an unknown name, so every stored status
            // must still be a constant of PlaylistStatus.
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Sets the specified {@code Playlist} as the
     * current one.
     *
     * @param playlist The playlist to set as
     * the current one.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves the specified playlist, but does not re-point
     * it as the current playlist.
     *
     * @param playlist The playlist to save.
     * @param filename The filename to use when saving.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // A null playlist, or a null or empty filename, fails at once with ERROR_SAVING. The error
        // broadcast carries no playlist id.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replacing loader lets onStartCommand cancel it. onDestroy leaves it alone while status
        // is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {

                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }
                catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }


        }
    }

    /**
     * Sets the status.
     *
     * @param status The new status.
     */
    private void setStatus(PlaylistStatus status) {
        // The static queries read only the stored value, so every status change must go through
        // this method to be seen by them.
        this.status = status;
        saveStatus(STATUS, status);
    }

    /**
     * Broadcasts an intent that indicates that a playlist has been saved.
     * @param filename The filename.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Saves a status value in the shared preference file.
     * @param key The key.
     * @param value The value.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the status is stored before the broadcast that
                // follows it is sent.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an intent that indicates that an error has occurred.
     * @param filename The filename.
     * @param playlistId The {@code Playlist}'s identifier.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field, so callers set the error status first and the broadcast reports
        // it.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Gets the current {@code Playlist}.
     * @return The {@code Playlist}, or
     * <code>null</code> if there is no current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Determines if the <code>PlaylistManager</code> is currently
     * expanding a <code>Playlist</code>.
     *
     * @param c The context.
     *
     * @return <code>true</code> if it is currently expanding,
     * <code>false</code> otherwise.
     *
     * @pre (c != null)
     */
    static boolean isExpanding(ContextWrapper c) {
        // Uses the last stored status. It stays as it is until the next setStatus call.
        return (loadStatus(c) == PlaylistStatus.EXPANDING);
    }

    /**
     * Determines if the <code>PlaylistManager</code> is currently
     * loading or expanding a <code>Playlist</code>.
     *
     * @param c The context.
     *
     * @return <code>true</code> if it is currently loading or expanding,
     * <code>false</code> otherwise.
     *
     * @pre (c != null)
     */
    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = loadStatus(c);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * Determines if the <code>PlaylistManager</code> is currently
     * saving or expanding a <code>Playlist</code>.
     *
     * @param c The context.
     *
     * @return <code>true</code> if it is currently saving or expanding,
     * <code>false</code> otherwise.
     *
     * @pre (c != null)
     */
    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = loadStatus(c);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels the current load or expand operation.
     */
    @Override
    public void onDestroy() {
        // A save in progress is not cancelled when the service is destroyed. Loads and expansions
        // are.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isLoading() || loader.isSaving()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 86,400,000 ms, which is 24 × 60 × 60 × 1000, or one day.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && "".equals(filename) == false) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // The cancelled flag is set only in onStartCommand and never reset in this
                    // instance. After a cancel, every later load here reports CANCELLED_LOADING.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist changes only on a successful load.
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(broadcast);
                            }
                        }
                        else {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status is STALE, NOT_FOUND or ERROR_LOADING.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcast);
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                String playlistId = null;
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the most recently loaded or expanded playlist. Without one,
                // it ends in ERROR_EXPANDING with no id.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // All four ids must be supplied. 0 is never a valid resource id, and
                    // getStringArray throws Resources.NotFoundException for it.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, but savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean saveAfter = (!"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist newPlaylist = null;
                    // A cancel that arrives before this intent starts skips the expansion
                    // entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else {
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                expander = new Playlist.PlaylistExpander(
                                        playlist.id, playlist.name);
                                if (expander != null) {
                                    String [] files = resources.getStringArray(filesResId);
                                    String [] titles = resources.getStringArray(titlesResId);
                                    String [] descriptions = resources.getStringArray(descriptionsResId);
                                    String [] trackTypes = resources.getStringArray(trackTypesResId);
                                    // The expanded playlist keeps the id, name and metadata of the
                                    // current playlist. Only its tracks come from the resource
                                    // arrays.
                                    expander.description = playlist.description;
                                    expander.author = playlist.author;
                                    newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // A cancel during expansion wins over any result, and the result is discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else {
                        if (newPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // currentPlaylist is switched to newPlaylist only below.
                            AudioService.onPlaylistExpanded(newPlaylist);
                            if (newPlaylist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = newPlaylist;
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                                broadcaster.sendBroadcast(broadcast);
                            }
                            if (saveAfter) {
                                // Saving happens after the EXPANDED broadcast, and its status then
                                // overwrites EXPANDED.
                                savePlaylist(newPlaylist, filename);
                            }
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null currentPlaylist ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here on the main thread. Work in onHandleIntent runs in sequence,
            // so a CANCEL would only be seen after the operation it is meant to stop. stopSelf
            // leads to onDestroy, which cancels again.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // super still queues the intent, including CANCEL, which onHandleIntent then ignores.
        return super.onStartCommand(intent, flags, startId);
    }
}
