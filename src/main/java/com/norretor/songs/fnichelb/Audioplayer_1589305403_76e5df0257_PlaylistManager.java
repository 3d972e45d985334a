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
 * An {@link IntentService} subclass that loads, expands and saves the
 * playlist. Requests are queued up and handled one at a time.
 * <p/>
 * If the Intent's action is the cancel action, the currently running
 * loading or expanding of the {@link Playlist} is cancelled, if applicable.
 */
public class Audioplayer_1589305403_76e5df0257_PlaylistManager extends IntentService {
    /**
     * Intents sent to this service must carry one of these exact action strings, or onHandleIntent
     * ignores them.
     */
    private static final String ACTION_LOAD = "com.norretor.songs.fnichelb.Audioplayer_1589305403_76e5df0257.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.norretor.songs.fnichelb.Audioplayer_1589305403_76e5df0257.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.norretor.songs.fnichelb.Audioplayer_1589305403_76e5df0257.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.norretor.songs.fnichelb.Audioplayer_1589305403_76e5df0257.PlaylistManager.action.CANCEL";

    /**
     * Actions this service broadcasts upon completion of the corresponding
     * request.
     */
    static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.norretor.songs.fnichelb.Audioplayer_1589305403_76e5df0257.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.norretor.songs.fnichelb.Audioplayer_1589305403_76e5df0257.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.norretor.songs.fnichelb.Audioplayer_1589305403_76e5df0257.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.norretor.songs.fnichelb.Audioplayer_1589305403_76e5df0257.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_PLAYLIST_ERROR = "com.norretor.songs.fnichelb.Audioplayer_1589305403_76e5df0257.PlaylistManager.broadcast.ERROR";

    /**
     * Used to prefix load Intent extras
     */
    private static final String LOAD_PREFIX = "com.norretor.songs.fnichelb.PlaylistManager.";

    /**
     * All broadcast actions start with this prefix, so receivers can match on it. Extras use
     * LOAD_PREFIX instead, which differs.
     */
    public static String getBroadcastPrefix() {
        return "com.norretor.songs.fnichelb.Audioplayer_1589305403_76e5df0257.PlaylistManager.";
    }

    /**
     * Used to name the extra field in load Intents and broadcasts
     */
    static final String EXTRA_FILENAME = LOAD_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = LOAD_PREFIX + "extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RESID = LOAD_PREFIX + "extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RESID = LOAD_PREFIX + "extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RESID = LOAD_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RESID = LOAD_PREFIX + "extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = LOAD_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = LOAD_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = LOAD_PREFIX + "extra.PLAYLIST_ID";

    /**
     * The playlist that was last loaded or expanded.
     */
    private static Playlist currentPlaylist;

    /**
     * These fields are volatile because onStartCommand sets them on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    private static final String PLAYLIST_PREFERENCE_FILE = "com.norretor.songs.fnichelb.Audioplayer_1589305403_76e5df0257.PlaylistManager";
    private static final String STATUS = "STATUS";
    /**
     * This is the in-memory copy of the persisted status. broadcastError sends this value, so
     * callers set the status before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Builds the {@link Intent} to be sent to this service to load a playlist
     * from a permanent storage file.
     *
     * @param context
     *            the context to use to create the {@link Intent}
     *
     * @param filename
     *            the name of a file to load the playlist from
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1589305403_76e5df0257_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns the staleness check off. Without this extra, onHandleIntent would
        // apply its one-day default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when loading is cancelled, fails, is stale, or throws. A cancel returns without
     * changing the status, and the caller reports it.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        // This local shadows the field. Only the catch blocks write it, and setStatus below
        // persists their result.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        if (loader != null) {
            try {
                // Age counts from the start of this request back to loader.timestamp. For example,
                // a timestamp 90,000,000 ms earlier with a max age of 86,400,000 is stale.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return result;
                }
                final long age = now - loader.timestamp;
                // A timestamp later than now gives a negative age, which also counts as stale.
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return result;
                }
                result = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before the caller sets currentPlaylist and broadcasts.
                AudioService.onPlaylistLoaded(result);
                return result;
            } catch (final FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch has to come
                // first to compile.
                status = PlaylistStatus.NOT_FOUND;
            } catch (final IOException e) {
                status = PlaylistStatus.ERROR_LOADING;
                e.printStackTrace();
            }
            setStatus(status);
        }
        return result;
    }

    /**
     * Reads the status from shared preferences, so activities can check progress without binding.
     * A missing key gives UNKNOWN. Values are stored as enum names, so renaming a PlaylistStatus
     * constant makes older stored values fail in valueOf.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus checkStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences playlistPreferences = contextWrapper.getSharedPreferences(PLAYLIST_PREFERENCE_FILE, Context.MODE_PRIVATE);
        if (playlistPreferences != null) {
            if (playlistPreferences.contains(STATUS)) {
                checkStatus = PlaylistStatus.valueOf(playlistPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return checkStatus;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        Audioplayer_1589305403_76e5df0257_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
     * broadcast. This replaces the loader field, so a later cancel or onDestroy sees the saver.
     */
    private void savePlaylist(final Playlist playlist, final String saveFilename) {
        if (playlist != null && saveFilename != null && !"".equals(saveFilename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, saveFilename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(saveFilename);
                return;
            } catch (final IOException e) {
                e.printStackTrace();
                // follow on and broadcast the ERROR_SAVING status
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(saveFilename, null);
    }

    /**
     * commit writes synchronously on the calling thread, so readStatus in another component sees
     * the new value once this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS, status);
    }

    /**
     * Broadcasts go through LocalBroadcastManager, so only receivers in this process registered
     * with it get them.
     */
    private void broadcastPlaylistSaved(final String saveFilename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, saveFilename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void saveStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences playlistPreferences = this.getSharedPreferences(PLAYLIST_PREFERENCE_FILE, Context.MODE_PRIVATE);
        if (playlistPreferences != null) {
            final SharedPreferences.Editor editPreferences = playlistPreferences.edit();
            if (editPreferences != null) {
                editPreferences.putString(key, status.name());
                editPreferences.commit();
            }
        }
    }

    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns the playlist that was loaded or just expanded, if any.
     *
     * @return the currently loaded playlist which might have expanded items
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns {@code true} if the current playlist is being expanded or
     * {@code false} otherwise.
     *
     * @param contextWrapper
     *            the context (typically the {@link Activity} from which the
     *            check about playlist expansion is being made), so that the
     *            playlist status can be retrieved from the storage this
     *            service used to save it
     *
     * @return {@code true} if the playlist is being expanded or {@code false}
     *         otherwise.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns {@code true} if the current playlist is being loaded or
     * expanded or {@code false} otherwise.
     *
     * @param contextWrapper
     *            the context (typically the {@link Activity} from which the
     *            check about playlist expansion or loading is being made), so
     *            that the playlist status can be retrieved from the storage
     *            this service used to save it
     *
     * @return {@code true} if the playlist is being loaded or expanded or
     *         {@code false} otherwise.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns {@code true} if the current playlist is being saved or
     * expanded or {@code false} otherwise.
     *
     * @param contextWrapper
     *            the context (typically the {@link Activity} from which the
     *            check about playlist expansion or saving is being made), so
     *            that the playlist status can be retrieved from the storage
     *            this service used to save it
     *
     * @return {@code true} if the playlist is being saved or expanded or
     *         {@code false} otherwise.
     */
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The name becomes the name of the IntentService worker thread.
     */
    public Audioplayer_1589305403_76e5df0257_PlaylistManager() {
        super(Audioplayer_1589305403_76e5df0257_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this, so no request can be handled before onCreate has run.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save already marked SAVING is left to finish. Any other running load or save is marked
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isLoading() || loader.isSaving()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Handles the 'work request' passed in the delivered {@link Intent}. When
     * the work request is handled, the result of the work is sent back to any
     * living listener via a local broadcast. Depending on the request, the
     * result can be an 'OK' or an error, notified via different (broadcast)
     * {@link Intent}s. The status of the work is also stored into the
     * {@code SharedPreferences} system.
     *
     * @param intent
     *            the intent containing all the necessary information to
     *            process the work request
     *
     * @see IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        // Runs on the single worker thread, one queued Intent at a time.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before validation. Every exit below overwrites it.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 86400000 ms is 24 × 60 × 60 × 1000, one day. It applies only when the extra is
                // absent.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    // filename is a mandatory extra for the load action
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked after loading, so a cancel that arrives mid-load ends as
                // CANCELLED_LOADING even if a playlist was read.
                if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                    if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only by a load that succeeded and was
                            // not cancelled.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells listeners why, for example STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy keeps the whole request on one playlist even if setCurrentPlaylist
                // runs meanwhile.
                final Playlist currentPlaylist = Audioplayer_1589305403_76e5df0257_PlaylistManager.currentPlaylist;
                if (currentPlaylist == null) {
                    // expanding a playlist which has not been loaded
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = currentPlaylist == null ? null : currentPlaylist.id;
                // All four resource ids are required. getStringArray throws
                // Resources.NotFoundException for an id such as the default 0.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RESID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);
                final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename disables saving even when the flag is set. A null filename
                // still reaches savePlaylist, which reports ERROR_SAVING.
                final boolean saveAfterExpanding = "".equals(saveFilename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                final Playlist expandedPlaylist;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    expandedPlaylist = null;
                    return;
                } else if (currentPlaylist == null) {
                    // some serious error occurred, expanding a playlist which has not been loaded
                    expandedPlaylist = null;
                } else {
                    final Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.title = currentPlaylist.title;
                            expander.author = currentPlaylist.author;
                            expander.description = currentPlaylist.description;
                            expander.artwork = currentPlaylist.artwork;
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes)
                                    .build();
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                }
                // Checked after expand, because onStartCommand can cancel the expander from the
                // main thread while it runs.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist, which also replaces
                        // currentPlaylist just below.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expandedPlaylist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // Saving follows the EXPANDED broadcast, so the status moves from EXPANDED
                        // to SAVING, then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, saveFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist was last loaded or expanded. If there is none, the
                // result is ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, saveFilename);
            } else if (ACTION_CANCEL.equals(action)) {
                // do nothing, action is already cancelled inside onStartCommand(Intent, int, int)
            }
        }
    }

    /**
     * Runs on the main thread before the Intent is queued, so a cancel reaches running work at
     * once. The CANCEL Intent is still queued and does nothing in onHandleIntent.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            // only the cancel action is handled here, before the request gets queued
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service triggers onDestroy, which cancels anything still pending.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
