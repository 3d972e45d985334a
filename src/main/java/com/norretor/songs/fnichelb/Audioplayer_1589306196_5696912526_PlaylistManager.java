/*
 * Runs playlist loading, expanding and saving as queued background work. Each LOAD, EXPAND or SAVE
 * intent is handled one at a time on a worker thread by onHandleIntent, while a CANCEL intent is
 * caught earlier in onStartCommand on the main thread so it can flag running work at once. Every
 * step records a PlaylistStatus through setStatus, which keeps it both in a field and in shared
 * preferences, so the static isLoading, isSaving and isExpanding checks can be called from other
 * components. Results go out as local broadcasts, and the playlist last loaded or expanded is kept
 * in a static field that EXPAND and SAVE then work on.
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

public class Audioplayer_1589306196_5696912526_PlaylistManager extends IntentService {
    /**
     * Builds the LOAD intent for startService. The max age of 0 turns off the staleness test in
     * loadPlaylist, so a file of any age is accepted; only an intent that lacks this extra falls
     * back to FILE_EXPIRATION_MILLISECS.
     */
    static Intent buildLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1589306196_5696912526_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_LOADING_MAX_AGE_MILLISECS, 0L);
        
        return intent;
    }
    
    /**
     * Returns null when the load is cancelled, fails, finds the file stale, or throws. Stale sets
     * STALE, a missing file sets NOT_FOUND and any other IOException or failure sets ERROR_LOADING.
     * On cancel the status is left as the caller set it.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
        Playlist result = null;
        PlaylistStatus savedStatus;
        
        // A new loader is made for each call and kept in the field, so onStartCommand and
        // onDestroy can mark it cancelled from the main thread while load runs here.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before loading, so the time spent reading the file does not add to its
                // age.
                final long now = System.currentTimeMillis();
                
                playlistLoader.load(this, filename);
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    // Cancelled or failed while loading: leave result as null. A failure is ERROR_LOADING.
                    if (playlistLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    final long ageOfLoadedFile = now - playlistLoader.timestamp;
                    
                    // The age test runs only when maxAgeMilliSecs is positive. Example: with the
                    // default 86,400,000 ms, a file stamped 90,000,000 ms before now is STALE, and
                    // so is one stamped after now (negative age), while one stamped an hour ago
                    // passes.
                    if ((maxAgeMilliSecs > 0) && ((ageOfLoadedFile < 0) || (ageOfLoadedFile > maxAgeMilliSecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the load before onHandleIntent sets
                        // currentPlaylist and sends PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
                return result;
                
            } catch (FileNotFoundException fnfe) {
                savedStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                savedStatus = PlaylistStatus.ERROR_LOADING;
            }
    
            // Reached only through a caught exception, since every other path in the try block
            // returns above.
            setStatus(savedStatus);
        }
        
        return result;
    }
    
    /**
     * Turns the enum name stored by writeStatus back into a constant, and gives UNKNOWN when
     * nothing is stored. Because it reads preferences rather than the status field, callers that
     * hold no service instance can use it.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(SHARED_PREFERENCES_NAME,  Context.MODE_PRIVATE);
        if ((sharedPrefs != null) && sharedPrefs.contains(PLAYLIST_STATUS_KEY)) {
            final String value = sharedPrefs.getString(PLAYLIST_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(value);
        }
        
        return result;
    }
    
    public static String getActionPrefix() { return ACTION_PREFIX; }
    
    /**
     * Replaces the playlist that later EXPAND and SAVE intents operate on.
     */
    static void setCurrentPlaylist(final Playlist value) { currentPlaylist = value; }
    
    /**
     * Writes the playlist to the named file through a loader that wraps it. A null playlist, a
     * null or empty name, or an IOException each end as ERROR_SAVING plus an error broadcast
     * carrying the name. On success, SAVED is set before PLAYLIST_SAVED goes out.
     */
    private void savePlaylist(final Playlist playlist, final String playlistFileName) {
        boolean saved = false;
        
        if ((playlist != null) && (playlistFileName != null) && !"".equals(playlistFileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field so onDestroy can see a save in progress; onDestroy does not
            // cancel it while status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, playlistFileName);
                setStatus(PlaylistStatus.SAVED);
                saved = true;
                broadcastPlaylistSaved(playlistFileName);
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFileName, null);
        }
    }
    
    /**
     * Both copies change together: broadcastError reads the field, while the static checks read
     * preferences. For that reason callers set the status before broadcasting.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        writeStatus(PLAYLIST_STATUS_KEY, status);
    }
    
    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent(BROADCAST_PLAYLIST_SAVED);
        
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    
    private void writeStatus(final String key, final PlaylistStatus status) {
        SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFERENCES_NAME,  Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
            if (sharedPrefsEditor != null) {
                sharedPrefsEditor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before the worker moves
                // on to the next step or broadcast.
                sharedPrefsEditor.commit();
            }
        }
    }
    
    /**
     * Sends the current status field, so setStatus must run first. The file name and playlist id
     * are added only when non-null, which lets load errors name the file and expand errors name
     * the playlist.
     */
    private void broadcastError(final String filename, final String id) {
        final Intent intent = new Intent(BROADCAST_ERROR);
        
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * EXPANDING counts as loading here and as saving in isSaving, so a caller waiting on either
     * one treats an expansion as busy.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    
    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }
    
    //--- PlaylistManager Overriding Methods ---//
    
    public Audioplayer_1589306196_5696912526_PlaylistManager() {
        super("Audioplayer_1589306196_5696912526_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled, since IntentService calls onCreate ahead of
        // onStartCommand. Every broadcast here goes through it and stays inside the app process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // When the service is torn down, an active load or save is marked cancelled, except while
        // the status is SAVING, so a save under way is not cut off. A pending or running expansion
        // is cancelled as well.
        if ((status != PlaylistStatus.SAVING) &&
                (playlistLoader != null) &&
                (playlistLoader.isLoading() || playlistLoader.isSaving())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((playlistExpander != null) &&
                (playlistExpander.isPending() ||  playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        // Runs on the IntentService worker thread, one intent at a time; the done flag lets only
        // one action branch run per intent.
        if (intent != null) {
            final String action = intent.getAction();
            boolean done = false;
            
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the file name is checked, so a missing name still goes
                // on to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only intents that lack this extra get the 24-hour default; those from
                // buildLoadIntent carry 0.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_LOADING_MAX_AGE_MILLISECS, FILE_EXPIRATION_MILLISECS);
                
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation takes priority over any result. The flag from onStartCommand,
                    // or a cancelled loader or expander, reports CANCELLED_LOADING even if a
                    // playlist came back.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent(BROADCAST_PLAYLIST_LOADED);
    
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Becomes the playlist that later EXPAND and SAVE intents use.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent(BROADCAST_PLAYLIST_NOT_LOADED);
    
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status left by loadPlaylist: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                done = true;
            }
            
            if (!done && ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
                // Read once into a local, so the whole expansion works on the same playlist even
                // if setCurrentPlaylist replaces the static field meanwhile.
                final Playlist playlistToExpand = currentPlaylist;
                
                if (playlistToExpand != null) {
                    final String currentPlaylistId = playlistToExpand.id;
                    boolean saveToFileAfter = false;
                    int titlesResId = 0;
                    int fileNamesResId = 0;
                    int descriptionsResId = 0;
                    int trackTypesResId = 0;
                    Playlist result = null;

                    // Callers are expected to supply all four string-array resource IDs; the
                    // arrays are read below with getStringArray.
                    fileNamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty file name turns save-after-expanding off. A null one still reaches
                    // savePlaylist, which reports ERROR_SAVING. The same name is used for the save
                    // later.
                    if (!"".equals(filename)) {
                        saveToFileAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
    
                    // A cancel that arrived before expansion starts returns here without creating
                    // an expander, so currentPlaylist stays unchanged.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) {
                        final Resources resources = getResources();

                        if (resources != null) {
                            // The new expander starts from the current playlist's id and name and
                            // also takes its description, artwork and author. expand then takes
                            // the four arrays, and build yields the new playlist.
                            playlistExpander = new Playlist.PlaylistExpander(
                                    playlistToExpand.id,
                                    playlistToExpand.name);
        
                            if (playlistExpander != null) {
                                String titles[] = resources.getStringArray(titlesResId);
                                String fileNames[] = resources.getStringArray(fileNamesResId);
                                String descriptions[] = resources.getStringArray(descriptionsResId);
                                String trackTypes[] = resources.getStringArray(trackTypesResId);
              
                                playlistExpander.description = playlistToExpand.description;
                                playlistExpander.artwork = playlistToExpand.artwork;
                                playlistExpander.author = playlistToExpand.author;
                                result = playlistExpander.expand(fileNames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    
                    // Checked after expand returns, since onStartCommand may cancel the expander
                    // while it runs. A cancelled run is reported ahead of a null result.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else if (result == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded result, which currentPlaylist becomes
                        // only below.
                        AudioService.onPlaylistExpanded(result);
                        
                        if (result != null) {
                            Intent broadcastIntent = new Intent(BROADCAST_PLAYLIST_EXPANDED);
                            
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one, so a later SAVE
                            // writes the expanded version.
                            currentPlaylist = result;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        
                        // Saving happens only after EXPANDED is set and the broadcast is sent, so
                        // the status then moves on to SAVING and ends as SAVED or ERROR_SAVING.
                        if (saveToFileAfter) {
                            savePlaylist(result, filename);
                        }
                    }
                    
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                done = true;
            }
            
            if (!done && ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds; if nothing has been loaded or expanded
                // yet, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, playlistFileName);
                done = true;
            }
            
            // The cancellation itself was done in onStartCommand when this intent arrived; here
            // the intent is only consumed so it starts no other work.
            if (!done && ACTION_CANCEL.equals(action)) {
                done = true;
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL takes effect while an
        // earlier intent is still being handled on the worker thread. It sets the flag, marks the
        // loader and expander cancelled, and asks through stopSelf for the service to end.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            
            stopSelf();
        }
        
        // The super call still queues the intent, CANCEL included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
    
    //--- Private attributes ---//
    
    private static final String ACTION_PREFIX = "com.norretor.songs.fnichelb.Audioplayer_1589306196_5696912526.PlaylistManager.";
    
    private static final String ACTION_LOAD = "com.norretor.songs.fnichelb.Audioplayer_1589306196_5696912526.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.norretor.songs.fnichelb.Audioplayer_1589306196_5696912526.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.norretor.songs.fnichelb.Audioplayer_1589306196_5696912526.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.norretor.songs.fnichelb.Audioplayer_1589306196_5696912526.PlaylistManager.action.CANCEL";
    
    private static final String BROADCAST_PLAYLIST_LOADED = "com.norretor.songs.fnichelb.Audioplayer_1589306196_5696912526.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.norretor.songs.fnichelb.Audioplayer_1589306196_5696912526.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.norretor.songs.fnichelb.Audioplayer_1589306196_5696912526.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.norretor.songs.fnichelb.Audioplayer_1589306196_5696912526.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.norretor.songs.fnichelb.Audioplayer_1589306196_5696912526.PlaylistManager.broadcast.ERROR";
    
    /**
     * Keys for extras read from incoming intents and placed in outgoing broadcasts; receivers must
     * use the same keys.
     */
    private static final String EXTRA_FILENAME = "com.norretor.songs.fnichelb.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_LOADING_MAX_AGE_MILLISECS = "com.norretor.songs.fnichelb.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.norretor.songs.fnichelb.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.norretor.songs.fnichelb.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.norretor.songs.fnichelb.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.norretor.songs.fnichelb.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.norretor.songs.fnichelb.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.norretor.songs.fnichelb.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.norretor.songs.fnichelb.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    // Default maximum age of a loaded playlist file (24 hours).
    private static final long FILE_EXPIRATION_MILLISECS = 86400000L;
    
    /**
     * Drops the last character of the action prefix, its trailing period, to get the preferences
     * file name that readStatus and writeStatus share.
     */
    private static final String SHARED_PREFERENCES_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    
    private static final String PLAYLIST_STATUS_KEY = "STATUS";
    
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Static, so the playlist outlives a single service instance. IntentService stops itself once
     * its queue empties, yet a later EXPAND or SAVE still finds this playlist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy write these fields on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
}
