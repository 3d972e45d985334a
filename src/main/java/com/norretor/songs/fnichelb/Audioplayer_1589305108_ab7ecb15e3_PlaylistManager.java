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
 * An {@link android.app.IntentService} subclass for handling playlist loading,
 * saving and expanding requests in a background thread.  IntentService requests
 * are invoked by other classes via Intents.
 *
 * This class maintains a single playlist that can be the subject of Intents for
 * loading, saving, and expanding.
 */
public class Audioplayer_1589305108_ab7ecb15e3_PlaylistManager
        extends IntentService {

    /**
     * This is not final, but the ACTION_ constants copy it when the class initializes. Changing it
     * later would alter getActionPrefix but not the actions.
     */
    private static String ACTIONS_PREFIX =
            "com.norretor.songs.fnichelb.Audioplayer_1589305108_ab7ecb15e3.PlaylistManager.";

    public static String getActionPrefix() { return ACTIONS_PREFIX; }

    // Identifies playlist manager actions that can be received via Intent.
    private final static String ACTION_LOAD =
            ACTIONS_PREFIX + "action.LOAD";
    private final static String ACTION_SAVE =
            ACTIONS_PREFIX + "action.SAVE";
    private final static String ACTION_EXPAND =
            ACTIONS_PREFIX + "action.EXPAND";
    private final static String ACTION_CANCEL =
            ACTIONS_PREFIX + "action.CANCEL";

    // Identifies broadcast Intents sent by the playlist manager, which
    // can be received and handled by activities or other consumer
    // classes.
    public final static String ACTION_PLAYLIST_LOADED =
            ACTIONS_PREFIX + "broadcast.PLAYLIST_LOADED";
    public final static String ACTION_PLAYLIST_NOT_LOADED =
            ACTIONS_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public final static String ACTION_PLAYLIST_SAVED =
            ACTIONS_PREFIX + "broadcast.PLAYLIST_SAVED";
    public final static String ACTION_PLAYLIST_EXPANDED =
            ACTIONS_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public final static String ACTION_ERROR =
            ACTIONS_PREFIX + "broadcast.ERROR";

    // Extra data keys for Intents received by the playlist manager.
    final static String EXTRA_FILENAME = "com.norretor.songs.fnichelb.PlaylistManager.extra.FILENAME";
    private final static String EXTRA_MAX_AGE_MILLISECS =
            "com.norretor.songs.fnichelb.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private final static String EXTRA_FILES_RES_ID =
            "com.norretor.songs.fnichelb.PlaylistManager.extra.FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID =
            "com.norretor.songs.fnichelb.PlaylistManager.extra.TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID =
            "com.norretor.songs.fnichelb.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID =
            "com.norretor.songs.fnichelb.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private final static String EXTRA_SAVE_AFTER_EXPANDING =
            "com.norretor.songs.fnichelb.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Extra data keys for Intents sent by the playlist manager.
    public final static String EXTRA_PLAYLIST_ID =
            "com.norretor.songs.fnichelb.PlaylistManager.extra.PLAYLIST_ID";
    public final static String EXTRA_STATUS =
            "com.norretor.songs.fnichelb.PlaylistManager.extra.STATUS";

    // The key for storing the current status in the shared
    // preferences.  (Using shared preferences makes it easy for
    // consumers to get status using an instance of Context.)
    private final static String KEY_STATUS = "STATUS";

    // The status of the current playlist loading or saving operation.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // The object that loads or saves playlists.
    private volatile Playlist.PlaylistLoader loader = null;

    /**
     * This reads the persisted status rather than the field, so it needs no service instance. A
     * status written before the process ended is still returned.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return
                playlistStatus == PlaylistStatus.LOADING ||
                playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return  playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return
                playlistStatus == PlaylistStatus.SAVING ||
                playlistStatus == PlaylistStatus.EXPANDING;
    }

    // Gets the current status of the playlist manager from the shared
    // preferences, which are written by the manager.
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        // Using shared preferences enables consumers to get the
        // status by providing their context.
        SharedPreferences preferences =
                context.getSharedPreferences(
                        "com.norretor.songs.fnichelb.Audioplayer_1589305108_ab7ecb15e3.PlaylistManager",
                        Context.MODE_PRIVATE
                );
        // A stored name that matches no PlaylistStatus constant makes valueOf throw
        // IllegalArgumentException, so renaming a constant affects values saved earlier.
        if (preferences != null && preferences.contains(KEY_STATUS)) {
            String statusString = preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            playlistStatus = PlaylistStatus.valueOf(statusString);
        }
        return playlistStatus;
    }

    // Maintains the loaded or expanded playlist in memory
    // after the PlaylistLoader or PlaylistExpander finishes.
    private static Playlist currentPlaylist = null;

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    // Indicates that the service should cancel the current load or expand operation.
    private volatile boolean cancelled = false;

    // The object that sends local broadcasts.
    private LocalBroadcastManager broadcaster;

    // The object that expands playlist items into tracks in a
    // background thread.
    private volatile Playlist.PlaylistExpander expander = null;

    /**
     * Creates and returns an Intent to load a playlist from the
     * file at the given path.
     * @param context The Context in which the Intent will be processed.
     * @param path The path to the file containing the playlist resource.
     * @return An Intent object formatted to load a playlist.
     */
    static Intent createLoadIntent(Context context, String path) {
        Intent load =
                new Intent(
                        ACTION_LOAD,
                        null,
                        context,
                        Audioplayer_1589305108_ab7ecb15e3_PlaylistManager.class
                );
        load.putExtra(Audioplayer_1589305108_ab7ecb15e3_PlaylistManager.EXTRA_FILENAME, path);
        // A maximum age of 0 disables the age check in loadPlaylist, so this intent loads the
        // playlist however old it is. Without this extra, the 24-hour default would apply.
        load.putExtra(Audioplayer_1589305108_ab7ecb15e3_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return load;
    }

    public Audioplayer_1589305108_ab7ecb15e3_PlaylistManager() {
        super(Audioplayer_1589305108_ab7ecb15e3_PlaylistManager.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String playlistPath = intent.getStringExtra(EXTRA_FILENAME);
                // 86400000 = 24 × 60 × 60 × 1000 ms. This default applies only when the intent has
                // no max-age extra.
                long playlistMaxAge =
                        intent.getLongExtra(
                                EXTRA_MAX_AGE_MILLISECS,
                                86400000L       // 24 hours
                        );
                if (playlistPath != null && (! "".equals(playlistPath))) {
                    Playlist playlist = loadPlaylist(playlistPath, playlistMaxAge);
                    // Cancellation is checked before the result, so a playlist returned by a
                    // cancelled load is dropped. An expander cancelled during an earlier expand on
                    // this instance also counts.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled()) ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistPath, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast, so receivers that call
                            // getCurrentPlaylist see the new playlist. Being static, it outlives
                            // this service instance, and EXPAND and SAVE work on it.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, playlistPath);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                    } else {
                        // The playlist has not been loaded.
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // This carries the status loadPlaylist left, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, telling receivers why nothing was loaded.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, playlistPath);
                        broadcaster.sendBroadcast(broadcast);
                    }
                } else {
                    // A null or empty path is reported as ERROR_LOADING without touching the
                    // loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistPath, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is read once, so the whole expand works on the same source even
                // if currentPlaylist is replaced meanwhile.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String sourcePlaylistId = sourcePlaylist.id;
                    // A missing extra gives 0, which is never a valid resource ID, so the
                    // getStringArray calls below would throw Resources.NotFoundException.
                    int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String playlistPath = intent.getStringExtra(EXTRA_FILENAME);
                    // "".equals(null) is false, so a null path still asks for a save. savePlaylist
                    // then reports ERROR_SAVING.
                    boolean savePlaylist =
                            (! "".equals(playlistPath)) &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander =
                                    new Playlist.PlaylistExpander(
                                            sourcePlaylist.id,
                                            sourcePlaylist.title
                                    );
                            if (expander != null) {
                                String[] files = resources
                                        .getStringArray(filesResourceId);
                                String[] titles = resources
                                        .getStringArray(titlesResourceId);
                                String[] descriptions = resources
                                        .getStringArray(descriptionsResourceId);
                                String[] trackTypes = resources
                                        .getStringArray(trackTypesResourceId);
                                expander.description = sourcePlaylist.description;
                                expander.author = sourcePlaylist.author;
                                expander.artwork = sourcePlaylist.artwork;
                                expandedPlaylist = expander.expand(
                                        files,
                                        titles,
                                        descriptions,
                                        trackTypes
                                ).build();
                            }
                        }
                    }
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the source before the broadcast and
                            // before saving, so a later SAVE writes the expanded version.
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                        // Saving runs after the EXPANDED broadcast, so receivers hear of the
                        // expansion first. The status then moves to SAVING, and isExpanding
                        // returns false.
                        if (savePlaylist) {
                            savePlaylist(expandedPlaylist, playlistPath);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // This saves whatever currentPlaylist holds. If it is null, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String playlistPath = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, playlistPath);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this instance. onCreate runs before any intent reaches
        // onHandleIntent.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Nothing in this class clears this flag again, so every later load or expand on
                // this instance takes its cancelled branch.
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
        // The superclass also queues CANCEL intents for onHandleIntent. They match no branch there
        // and do nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A running save is not cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Loads a playlist into memory blocking the calling thread until
     * the operation completes.
     * @param path The path to the file containing the playlist resource.
     * @param playlistMaxAgeMillis The maximum age of the playlist.  If the
     * playlist was saved more than this many milliseconds before the
     * current time, or its save time lies in the future, then this method
     * will not load it.  A value of 0 or less means the playlist will always
     * be loaded, regardless of how old it is.
     * @return A Playlist object containing the loaded playlist, or null
     * if the playlist was not loaded.
     */
    private Playlist loadPlaylist(String path, long playlistMaxAgeMillis) {
        Playlist playlist = null;
        // The loader is stored in the field before load starts, so onStartCommand and onDestroy,
        // running on the main thread, can cancel it mid-load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.load(this, path);
                if (loader.isCancelled() || loader.hasFailed()) {
                    // The playlist was cancelled, or failed, while loading. The caller reports a
                    // cancel; a failure is ERROR_LOADING.
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Age is measured from when loading started. With the default 86400000 ms, a
                    // playlist saved 25 hours earlier has age 90000000, is not fresh, and is
                    // reported STALE. A save time in the future gives a negative age, which also
                    // counts as stale whenever the maximum age is positive.
                    long playlistAge = now - loader.timestamp;
                    boolean playlistIsFresh =
                            (playlistMaxAgeMillis < 0 ||
                                    (playlistAge >= 0 && playlistAge <= playlistMaxAgeMillis));
                    // A maximum age of 0 reaches the else branch even when not fresh, so the
                    // playlist always loads. A negative maximum age makes playlistIsFresh true,
                    // with the same result.
                    if ((! playlistIsFresh) && playlistMaxAgeMillis > 0) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // This must stay before the IOException catch: FileNotFoundException is a
                // subclass, and Java rejects a catch that an earlier one already covers.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        // The field is updated before persisting because broadcastError reads status.name().
        // commit writes synchronously, so readStatus sees the new value once this returns.
        saveStatus(KEY_STATUS, status);
    }

    private void savePlaylist(Playlist playlist, String path) {
        if (playlist == null || path == null || "".equals(path)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(path, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The field now holds a saving loader. onDestroy leaves it running while status is
            // SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, path);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(path);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(path, null);
                }
            }
        }
    }

    private void broadcastPlaylistSaved(String path) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, path);
        broadcaster.sendBroadcast(broadcast);
    }

    private void broadcastError(String playlistPath, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // This sends whatever status holds at send time, so callers set the status before calling
        // here.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (playlistPath != null) {
            broadcast.putExtra(EXTRA_FILENAME, playlistPath);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcast);
    }

    // Static methods do not have access to the instance object
    // variables, but they have access to Context, which can be used
    // to retrieve the current status.
    private void saveStatus(String key, PlaylistStatus status) {
        // This file name must match the one in readStatus, or readers will only ever see UNKNOWN.
        SharedPreferences preferences =
                getSharedPreferences(
                        "com.norretor.songs.fnichelb.Audioplayer_1589305108_ab7ecb15e3.PlaylistManager",
                        Context.MODE_PRIVATE
                );
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

}
