/*
 * Runs playlist loading, expanding and saving as queued requests on a background worker thread,
 * reporting each outcome as a local broadcast. The action of each request selects a branch in
 * onHandleIntent. Load and save go through a Playlist.PlaylistLoader and expand through a
 * Playlist.PlaylistExpander, both kept in fields so a cancel request arriving through
 * onStartCommand, or onDestroy, can stop them. The resulting playlist is held in a static field
 * that outlives the service instance, and later expand and save requests work from it. Every
 * status change is mirrored into SharedPreferences so other components can query progress through
 * the static helpers without a running instance.
 */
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1589305885_2d3ff77bab_PlaylistManager extends IntentService {
    /**
     * In-memory copy of the last status set. It is written on the worker thread and read in
     * onDestroy and in broadcasts, hence volatile; it starts UNKNOWN and is never read back from
     * preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load or save and left in place afterwards, so onStartCommand and onDestroy
     * may act on a loader that has already finished.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Set by a cancel request and never cleared, so every later load handled by this same
     * instance, and every later expand that has a current playlist, reports a cancellation.
     */
    private volatile boolean cancelled = false;
    private LocalBroadcastManager broadcastManager;

    /**
     * Action and broadcast names start with this prefix, which getPrefix exposes so receivers can
     * build filters. The extra keys below use their own separate prefix.
     */
    private static final String PREFIX = "com.norretor.songs.fnichelb.Audioplayer_1589305885_2d3ff77bab.PlaylistManager.";
    private static final String STATUS = "STATUS";
    /**
     * Static, so it is shared with the static accessors and survives the service being destroyed.
     * Load and expand replace it, and save reads it.
     */
    private static Playlist currentPlaylist;

    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    private static final String EXTRA_FILENAME = "com.norretor.songs.fnichelb.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.norretor.songs.fnichelb.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
            "com.norretor.songs.fnichelb.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.norretor.songs.fnichelb.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.norretor.songs.fnichelb.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.norretor.songs.fnichelb.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.norretor.songs.fnichelb.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID =
            "com.norretor.songs.fnichelb.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS =
            "com.norretor.songs.fnichelb.PlaylistManager.extra.STATUS";
    private static final String BROADCAST_PLAYLIST_LOADED =
            PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR =
            PREFIX + "broadcast.ERROR";


    public Audioplayer_1589305885_2d3ff77bab_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1589305885_2d3ff77bab_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any request is handled, because every broadcast helper sends through
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the loader is left running so the file write is not
        // interrupted; the expander is cancelled in either case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * The max age of 0 turns off the staleness check in loadPlaylist, so any successfully read
     * playlist counts as FRESH whatever its timestamp.
     */
    static Intent loadIntent(Context ctx, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx,
                Audioplayer_1589305885_2d3ff77bab_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Handles cancel requests immediately; every intent is then queued for
     * {@link #onHandleIntent(Intent)}.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread while the worker may be busy, so changing the loader state
        // and cancelling the expander lets a running operation notice.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The worker checks this after loadPlaylist returns and before expanding.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The cancel intent still goes to super below and is queued, then reaches the
                // empty ACTION_CANCEL branch.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename fails with ERROR_LOADING without creating a loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation wins over a result: a playlist that was read is dropped if any
                    // flag shows cancellation. Because the expander field persists, a previously
                    // cancelled expand also marks this load as cancelled.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent msg = new Intent();
                            msg.setAction(BROADCAST_PLAYLIST_LOADED);
                            msg.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so receivers that call
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            msg.putExtra(EXTRA_FILENAME, filename);
                            msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(msg);
                        }
                    } else {
                        // status carries the reason loadPlaylist set: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        final Intent msg = new Intent();
                        msg.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        msg.addCategory(Intent.CATEGORY_DEFAULT);
                        msg.putExtra(EXTRA_STATUS, status.name());
                        msg.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(msg);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                boolean save = false;
                // Expansion starts from the playlist in the static field; without a prior load or
                // setCurrentPlaylist it ends in ERROR_EXPANDING.
                Playlist basePlaylist = currentPlaylist;
                String playlistId = null;
                Playlist newPlaylist = null;
                if (basePlaylist != null) {
                    playlistId = basePlaylist.id;
                    // All four ids must name string-array resources; an absent extra yields 0,
                    // which getStringArray cannot resolve.
                    final int filesId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descsId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename =
                            intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so with the flag set the later save ends
                    // in ERROR_SAVING; an empty filename disables saving.
                    save = (!"".equals(filename) && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            expander =
                                    new Playlist.PlaylistExpander(
                                            basePlaylist.id,
                                            basePlaylist.name);
                            String[] files = null;
                            String[] titles = null;
                            String[] descs = null;
                            String[] types = null;
                            if (expander != null) {
                                files = res.getStringArray(filesId);
                                titles = res.getStringArray(titlesId);
                                descs = res.getStringArray(descsId);
                                types = res.getStringArray(typesId);
                                // The expanded playlist keeps the base playlist's author,
                                // description and artwork. Its id and name come from the
                                // constructor.
                                expander.author = basePlaylist.author;
                                expander.description = basePlaylist.description;
                                expander.artwork = basePlaylist.artwork;
                                newPlaylist = expander.expand(files, titles, descs, types).build();
                            }
                        }
                    }
                }
                // Outcomes are checked in order: no base playlist, then a cancelled expander, then
                // a built playlist, otherwise ERROR_EXPANDING.
                if (basePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else if ((expander != null)  && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist, before currentPlaylist is switched
                    // to it below.
                    AudioService.onPlaylistExpanded(newPlaylist);
                    if (newPlaylist != null) {
                        final Intent msg = new Intent();
                        msg.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        msg.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist;
                        msg.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(msg);
                    }
                    // Saving runs after EXPANDED is set and broadcast, so the status then moves on
                    // to SAVING and then SAVED or ERROR_SAVING.
                    if (save) {
                        savePlaylist(newPlaylist, intent.getStringExtra(
                                EXTRA_FILENAME));
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static field holds; with nothing loaded, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(
                        EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Reads the persisted status from any ContextWrapper, so callers need no service instance, and
     * returns UNKNOWN until a status has been written. valueOf matches because putStatus only ever
     * stores enum names.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = ctx.getSharedPreferences(
                "com.norretor.songs.fnichelb.Audioplayer_1589305885_2d3ff77bab.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS)) {
                result = PlaylistStatus.valueOf(prefs.getString(STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    private void putStatus(String key, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(
                "com.norretor.songs.fnichelb.Audioplayer_1589305885_2d3ff77bab.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before the next step
                // runs or any broadcast is sent.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts read the in-memory copy, while the static queries read the stored one.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS, status);
    }

    /**
     * These checks see only the last stored status, so once a request finishes with a final status
     * such as FRESH they return false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus current = getStatus(ctx);
        return (current == PlaylistStatus.LOADING ||
                current == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus current = getStatus(ctx);
        return (current == PlaylistStatus.SAVING ||
                current == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return (getStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    /**
     * The status name goes into every error so receivers can tell which step failed or was
     * cancelled; filename and id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent msg = new Intent();
        msg.setAction(BROADCAST_ERROR);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            msg.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            msg.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(msg);
    }

    private void broadcastSaved(String filename) {
        final Intent msg = new Intent();
        msg.setAction(BROADCAST_PLAYLIST_SAVED);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(msg);
    }

    /**
     * Returns the playlist only when the read succeeds and is fresh enough. Otherwise it returns
     * null and leaves the reason in status (STALE, NOT_FOUND or ERROR_LOADING), or leaves status
     * unchanged when the loader was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before loading, so time spent reading the file does not count
                // toward the age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load returns null without changing status; a failed one sets
                // ERROR_LOADING.
                if (!loader.isCancelled() &&
                        !loader.hasFailed()) {
                    // Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before now,
                    // ageMillis is 90000000, which exceeds the limit, so the result is STALE and
                    // null. A timestamp later than now gives a negative age and is also treated as
                    // stale.
                    final long ageMillis = now - loader.timestamp;
                    if (maxAgeMillis > 0L &&
                            (ageMillis < 0L || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist here, before onHandleIntent stores it
                        // in currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reports SAVED with a broadcast on success. Otherwise it reports ERROR_SAVING with an error
     * broadcast, either for missing input before any loader is created or for an IOException from
     * the write.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            boolean successful = false;
            // The new loader replaces the field, so a cancel request during the save targets it,
            // while onDestroy leaves it alone because status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    successful = true;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (final IOException e) {
                    successful = false;
                    e.printStackTrace();
                }
                if (!successful) {
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Returns the playlist set by the last successful load or expand, or by setCurrentPlaylist; it
     * is null until one of these has run in this process.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other code seed the playlist that later expand and save requests start from.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1589305885_2d3ff77bab_PlaylistManager.currentPlaylist = currentPlaylist;
    }
}
