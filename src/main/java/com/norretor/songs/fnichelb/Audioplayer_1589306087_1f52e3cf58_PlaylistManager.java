/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, while a cancel request is handled at once in onStartCommand on the main thread so it can
 * stop work already under way. Each step records its progress through updateStatus, which keeps an
 * in-memory copy for broadcast extras and commits the same name to shared preferences, where the
 * static readStatus helpers let other components query it. A single static playlist links the
 * actions: a successful load stores it, expansion reads and replaces it, and a save writes it out,
 * so expanding or saving needs a playlist from an earlier load or from setCurrentPlaylist.
 * Outcomes reach listeners as local broadcasts, and AudioService is told directly about loaded and
 * expanded playlists.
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
 * A service that can be used to (asynchronously) load, save, and expand playlists.
 * 
 * @see Playlist
 */
public class Audioplayer_1589306087_1f52e3cf58_PlaylistManager extends IntentService {
    
    /**
     * The load action
     */
    private static final String ACTION_LOAD = 
            "com.norretor.songs.fnichelb.Audioplayer_1589306087_1f52e3cf58.PlaylistManager.action.LOAD"; 

    /**
     * The save action
     */       
    private static final String ACTION_SAVE =   
            "com.norretor.songs.fnichelb.Audioplayer_1589306087_1f52e3cf58.PlaylistManager.action.SAVE";

    /**
     * The expand action
     */
    private static final String ACTION_EXPAND = 
            "com.norretor.songs.fnichelb.Audioplayer_1589306087_1f52e3cf58.PlaylistManager.action.EXPAND";
        
    /**
     * The cancel action
     */
    private static final String ACTION_CANCEL = 
            "com.norretor.songs.fnichelb.Audioplayer_1589306087_1f52e3cf58.PlaylistManager.action.CANCEL";

    /**
     * The name of the preferences in which the status is stored.
     */
    private static final String PREFS_NAME =
            "com.norretor.songs.fnichelb.Audioplayer_1589306087_1f52e3cf58.PlaylistManager";
        
    /**
     * The playlist file name.
     */
    private static final String EXTRA_FILENAME = 
            "com.norretor.songs.fnichelb.PlaylistManager.extra.FILENAME";
        
    /**
     * The maximum age of a playlist in milliseconds.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = 
            "com.norretor.songs.fnichelb.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * The default maximum age of a playlist: one day in milliseconds.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000L;

    /**
     * Resource id of the string array of track files.
     */
    private static final String EXTRA_TRACK_FILES_RES_ID = 
            "com.norretor.songs.fnichelb.PlaylistManager.extra.FILES_RES_ID";
        
    /**
     * Resource id of the string array of track titles.
     */
    private static final String EXTRA_TRACK_TITLES_RES_ID = 
            "com.norretor.songs.fnichelb.PlaylistManager.extra.TITLES_RES_ID"; 
        
    /**
     * Resource id of the string array of track descriptions.
     */
    private static final String EXTRA_TRACK_DESCRIPTIONS_RES_ID = 
            "com.norretor.songs.fnichelb.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        
    /**
     * Resource id of the string array of track types.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = 
            "com.norretor.songs.fnichelb.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        
    /**
     * The flag that indicates whether to save a playlist after it has been expanded.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.norretor.songs.fnichelb.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
        
    /**
     * The playlist not loaded action
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
            "com.norretor.songs.fnichelb.Audioplayer_1589306087_1f52e3cf58.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"; 
    
    /**
     * The playlist loaded action
     */
    public static final String BROADCAST_PLAYLIST_LOADED = 
            "com.norretor.songs.fnichelb.Audioplayer_1589306087_1f52e3cf58.PlaylistManager.broadcast.PLAYLIST_LOADED"; 

    /**
     * The playlist saved action
     */
    public static final String BROADCAST_PLAYLIST_SAVED = 
            "com.norretor.songs.fnichelb.Audioplayer_1589306087_1f52e3cf58.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * The error action
     */
    public static final String BROADCAST_ERROR = 
            "com.norretor.songs.fnichelb.Audioplayer_1589306087_1f52e3cf58.PlaylistManager.broadcast.ERROR";
        
    /**
     * The playlist expanded action
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = 
            "com.norretor.songs.fnichelb.Audioplayer_1589306087_1f52e3cf58.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
        

    /**
     * Carries the playlist id on loaded and expanded broadcasts, and on error broadcasts when an
     * id is known.
     */
    public static final String EXTRA_PLAYLIST_ID = 
    		"com.norretor.songs.fnichelb.PlaylistManager.extra.PLAYLIST_ID";
    
    /**
     * Carries the enum name of the status at the moment of sending, on error and not-loaded
     * broadcasts, so receivers can tell the causes apart.
     */
    public static final String EXTRA_STATUS =
    		"com.norretor.songs.fnichelb.PlaylistManager.extra.STATUS";
        
    /**
     * The current playlist, may be null
     */
    private static Playlist playlist;

    /**
     * Sends every result broadcast; it is set in onCreate, which runs before any intent reaches
     * onHandleIntent.
     */
    private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because the worker thread replaces it while onStartCommand and onDestroy read it on
	 * the main thread to cancel a load or save in progress.
	 */
	private volatile Playlist.PlaylistLoader loader = null;

	/**
	 * Holds the expander of the latest expansion so the main thread can cancel it; the load branch
	 * also checks it, so an expansion cancelled earlier in the same service instance makes a later
	 * load report CANCELLED_LOADING.
	 */
	private volatile Playlist.PlaylistExpander expander = null;

	/**
	 * Set by a cancel intent on the main thread and checked by the load and expand branches;
	 * nothing in this class sets it back to false, so it holds for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Mirror of the last value passed to updateStatus; sendError and the not-loaded broadcast read
	 * it, so it must be updated before they are called.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Creates an intent that can be used to load a playlist.
     * 
     * @param ctx the context for the new Intent
     * @param filename the playlist file
     * @return the load playlist intent
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        // The explicit component makes the intent start this service, and the action alone selects
        // the branch in onHandleIntent.
        Intent playlistLoadIntent = new Intent(ACTION_LOAD, 
                null, ctx, Audioplayer_1589306087_1f52e3cf58_PlaylistManager.class);
        playlistLoadIntent.putExtra(EXTRA_FILENAME, filename);
        // An age of 0 turns off the age check in loadPlaylist, so loads started from this intent
        // accept a file of any age; the one-day default applies only when the extra is absent.
        playlistLoadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return playlistLoadIntent;
    }
    
    /**
     * Returns null, with the status already set, when the file is missing, unreadable or stale, or
     * when open left the loader failed; a cancelled loader is reported by the caller. With maxAge
     * 86400000, a file modified 25 hours ago is STALE, and so is one whose timestamp lies ahead of
     * now.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAge) {        
        Playlist loadedPlaylist = null;
        // Stored in the field before load runs so a cancel intent or onDestroy on the main thread
        // can mark this loader cancelled mid-load.
        this.loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load, so the age is measured from the start of the request rather
                // than after load returns.
                long now = System.currentTimeMillis();
                loader.load(this, playlistFilename);
                
                // A loader cancelled without failing falls through both branches, leaving the
                // status at LOADING and returning null; the caller's cancel check then sets
                // CANCELLED_LOADING.
                if (this.loader.isCancelled() == false && this.loader.hasFailed() == false) {
                    long delta = now - loader.timestamp;
                    
                    // A maxAge of 0 or less skips the age check entirely.
                    if (maxAge > 0) {
                        // Disallow stale files or files with future timestamps
                        if (delta < 0 || delta > maxAge) {
                            updateStatus(PlaylistStatus.STALE);
                            return loadedPlaylist;
                        }
                    }
                    // The playlist is taken from the loader only after the age check passes, so a
                    // stale file never becomes the current playlist.
                    loadedPlaylist = loader.getPlaylist(this);
                    updateStatus(PlaylistStatus.FRESH);
                    
                    // AudioService receives the playlist here, before onHandleIntent stores it in
                    // the static field and broadcasts it.
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                } else if (this.loader.hasFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // first to report NOT_FOUND rather than ERROR_LOADING.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
            
        }
        return loadedPlaylist;   
    }
    
    /**
     * Read the status of the playlist manager from persistent storage.
     * 
     * @param ctx the current context
     * @return the status of the playlist manager
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        // Stays UNKNOWN when the key was never written, for example before the service has handled
        // any request.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        SharedPreferences prefs = 
                ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
   
        if (prefs != null && prefs.contains("STATUS")) { 
            String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());  
            // valueOf throws IllegalArgumentException for a name that is not a constant;
            // storeStatus only writes names taken from the enum.
            status = PlaylistStatus.valueOf(name); 
        } 
        
        return status;
    }
    
    /**
     * Get the preferences name of this manager, followed by a dot.
     * 
     * @return the preferences name prefix
     */
    public static String getPrefsName() {
        // Same text as PREFS_NAME plus a trailing dot; the two literals must be changed together.
        return "com.norretor.songs.fnichelb.Audioplayer_1589306087_1f52e3cf58.PlaylistManager.";
    }
    
    static void setCurrentPlaylist(Playlist current) {
    	// Lets callers outside the service set the playlist that the expand and save actions
    	// operate on.
    	Audioplayer_1589306087_1f52e3cf58_PlaylistManager.playlist = current;
    }
    
    private void savePlaylist(Playlist expandedPlaylist, String filename) {
        // A missing playlist or an empty or null filename fails at once with ERROR_SAVING; the
        // error broadcast then carries no filename when it was null.
        if (expandedPlaylist == null || 
                filename == null || 
                "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, null);
            return;
        }
        
        updateStatus(PlaylistStatus.SAVING);
        // Replaces the loader field so onDestroy can see a save in progress; onDestroy leaves it
        // alone while the status is SAVING.
        loader = new Playlist.PlaylistLoader(expandedPlaylist);
        if (loader != null) {
            try {
                loader.save(this, filename);  
                // SAVED is committed before the broadcast, so a receiver that calls readStatus
                // already sees it.
                updateStatus(PlaylistStatus.SAVED);
                
                sendPlaylistSaved(filename);
            } 
            catch (IOException ioe) {
                ioe.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_SAVING);
                sendError(filename, null);
            }
        }
    }

	private void updateStatus(PlaylistStatus newStatus) {
    	// The field is set first because sendError and the broadcasts read it, and the stored copy
    	// serves readStatus across components.
    	this.status = newStatus;
    	storeStatus("STATUS", newStatus);
	}

    private void sendPlaylistSaved(String filename) {
        Intent playlistSavedIntent = new Intent();
        playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(playlistSavedIntent);
    }
    
    private void storeStatus(String key, PlaylistStatus value) {
        
        SharedPreferences.Editor editor = null;
        
        SharedPreferences prefs = 
             this.getSharedPreferences(
                  PREFS_NAME, 
                  Context.MODE_PRIVATE
         );
        
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the new status is stored before any broadcast
                // that the caller sends next.
                editor.commit();
            }
        }
    }
    	
    private void sendError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, this.status.name()); 
        // Filename and id are added only when known, so receivers must treat both extras as
        // optional.
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }
     
    public Audioplayer_1589306087_1f52e3cf58_PlaylistManager() {
        // The name given to IntentService labels its worker thread.
        super("Audioplayer_1589306087_1f52e3cf58_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return playlist;
    }
    
    static boolean isExpanding(ContextWrapper ctx) {
    	// These helpers read the stored status, not the running service, so they report whatever
    	// status was last committed.
    	return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
    	PlaylistStatus status = readStatus(ctx);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
    @Override
    public void onCreate() {
        super.onCreate();
        
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
 
    @Override
    public void onDestroy() {
    	// A load or save in progress is marked cancelled, except while the status is SAVING, so
    	// the loader is left uncancelled during a save.
    	if (status !=  PlaylistStatus.SAVING && 
    		loader != null && 
    		(loader.isLoading() || loader.isSaving())) {
    		
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	
    	if (expander != null && 
    		(expander.isRunning() || expander.isPending())) {
    		
    		// Both a running and a pending expansion are cancelled.
    		expander.cancel();
    	}
    	
    	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService delivers intents here on its worker thread one at a time, so a load, an
        // expand and a save queued together run in that order.
        if (intent !=  null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action) == true) {
                // LOADING is recorded before the filename is checked, so an invalid request still
                // passes through LOADING to ERROR_LOADING.
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, files older than one day, 86400000 ms, are rejected as STALE.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                        DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && "".equals(filename) == false) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                    
                    // Cancellation is checked before the result, so a cancelled load reports
                    // CANCELLED_LOADING even when loadPlaylist returned a playlist.
                    if (cancelled ||
                    		(loader != null && loader.isCancelled()) ||
    						(expander != null && expander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(filename, null);
                    }
                    else if (loadedPlaylist != null) {
                        // Broadcast the loaded playlist and its filename
                        if (loadedPlaylist != null) {
                            Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT); 
    						// The static field is set before sending, so a receiver calling
    						// getCurrentPlaylist gets this playlist.
    						playlist = loadedPlaylist;
                            playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(playlistLoadedIntent); 
                        }
                    }
                    else {
                        // The status tells receivers why nothing was loaded.
                        Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        playlistNotLoadedIntent.putExtra(EXTRA_STATUS, this.status.name()); 
                        playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(playlistNotLoadedIntent); 
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                }    
            } else if (ACTION_EXPAND.equals(action) == true) {
            	// EXPANDING is committed first so isExpanding and the related helpers report true
            	// while the arrays are read and expanded.
            	updateStatus(PlaylistStatus.EXPANDING);

            	Playlist expandedPlaylist = null;
            	// Read once into a local so the whole expansion uses one playlist even if
            	// setCurrentPlaylist changes the field meanwhile.
            	Playlist currentPlaylist = playlist;
            	if (currentPlaylist == null) {
            	    updateStatus(PlaylistStatus.ERROR_EXPANDING);
            	    sendError(null, null);
            	    return;
            	}
            	String playlistId = currentPlaylist.id;
                
                // An absent extra reads as 0 and is passed unchanged to getStringArray below.
                int filesRes = intent.getIntExtra(EXTRA_TRACK_FILES_RES_ID, 0);
                int titlesRes = intent.getIntExtra(EXTRA_TRACK_TITLES_RES_ID, 0);
                int descriptionsRes = intent.getIntExtra(EXTRA_TRACK_DESCRIPTIONS_RES_ID, 0);
                int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                
                // Saving is only considered with a filename: an empty string forces false, while a
                // null filename still reads the flag and then fails in savePlaylist with
                // ERROR_SAVING.
                boolean saveAfterExpanding = "".equals(filename) == false ?
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) :
                            false;
		                
		        // A cancel received before this point stops the request before any resources are
		        // read.
		        if (this.cancelled) {
		        	updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, currentPlaylist.id);
                    return;
		        }
		        else if (currentPlaylist != null) {
		            Resources resources = this.getResources();
		            if (resources != null) {
		            	String[] files = null;
		            	String[] titles = null;
		            	String[] descriptions = null;
		            	String[] trackTypes = null;
		            	
		                // Stored in the field so a cancel intent or onDestroy can cancel it from
		                // the main thread; id and name come through the constructor, the other
		                // metadata is copied below.
		                expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
		                if (expander != null) {
			            	files = resources.getStringArray(filesRes);
			            	titles = resources.getStringArray(titlesRes);
			            	descriptions = resources.getStringArray(descriptionsRes);
			            	trackTypes = resources.getStringArray(trackTypesRes);
			            	
                            expander.description = currentPlaylist.description;
                            expander.title = currentPlaylist.title;
                            expander.artwork = currentPlaylist.artwork;
                            
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
		                }
		            
		            }
		        }
		        
		        // Cancellation wins over a result: an expander cancelled during expand reports
		        // CANCELLED_EXPANDING and the playlist is discarded.
		        if (this.expander != null && this.expander.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, playlistId);
                }
                else if (expandedPlaylist != null) {

                    updateStatus(PlaylistStatus.EXPANDED);
                    
                    // The service gets the expanded playlist, which replaces the static field just
                    // after.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    
    				// Broadcast the expanded playlist
    				if (expandedPlaylist != null) {
    					Intent playlistExpandedIntent = new Intent();
    					playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
    					playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT); 
    					// Replaces the current playlist before the broadcast, so any receiver and
    					// later saves or expansions use the expanded version.
    					playlist = expandedPlaylist;

    					playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(playlistExpandedIntent); 
    				}
                
                    // The save runs after the expanded broadcast, so the status moves EXPANDED,
                    // SAVING, SAVED and receivers get a separate saved or error broadcast.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else {
                    // Reached when the resources could not be obtained and no playlist was
                    // produced.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action) == true) {
                // Saves the current static playlist; savePlaylist sets SAVING again and fails with
                // ERROR_SAVING if no playlist is loaded or the filename is missing.
                updateStatus(PlaylistStatus.SAVING);
                savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }
    

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        
        // Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
        // effect while the worker is still busy with an earlier request.
        if(intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                	// The loader is cancelled by setting its state directly; the load branch then
                	// sees isCancelled once load returns.
                	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                	expander.cancel();
                }
                this.stopSelf();
            }
        }

       // The cancel intent is still passed on here; onHandleIntent has no branch for its action,
       // so it does nothing there.
       return super.onStartCommand(intent, flags, startId);
    }
}
