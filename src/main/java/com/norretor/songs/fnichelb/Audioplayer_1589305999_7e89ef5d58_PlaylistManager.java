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
public class Audioplayer_1589305999_7e89ef5d58_PlaylistManager extends IntentService {
	// Actions this IntentService can perform, e.g. ACTION_LOAD_PLAYLIST
	private static final String ACTION_LOAD_PLAYLIST = "com.norretor.songs.fnichelb.Audioplayer_1589305999_7e89ef5d58.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = "com.norretor.songs.fnichelb.Audioplayer_1589305999_7e89ef5d58.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = "com.norretor.songs.fnichelb.Audioplayer_1589305999_7e89ef5d58.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.norretor.songs.fnichelb.Audioplayer_1589305999_7e89ef5d58.PlaylistManager.action.CANCEL";
	
	// Broadcast actions this Service can send back to the sender.
	private static final String BCAST_PLAYLIST_SAVED = "com.norretor.songs.fnichelb.Audioplayer_1589305999_7e89ef5d58.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BCAST_PLAYLIST_LOADED = "com.norretor.songs.fnichelb.Audioplayer_1589305999_7e89ef5d58.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BCAST_PLAYLIST_NOT_LOADED = "com.norretor.songs.fnichelb.Audioplayer_1589305999_7e89ef5d58.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BCAST_PLAYLIST_EXPANDED = "com.norretor.songs.fnichelb.Audioplayer_1589305999_7e89ef5d58.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BCAST_PLAYLIST_ERROR = "com.norretor.songs.fnichelb.Audioplayer_1589305999_7e89ef5d58.PlaylistManager.broadcast.ERROR";
	
	// Playlist filename is to be provided as an extra.
	private static final String EXTRA_FILENAME = "com.norretor.songs.fnichelb.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.norretor.songs.fnichelb.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.norretor.songs.fnichelb.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.norretor.songs.fnichelb.PlaylistManager.extra.STATUS";
	// Resource ids of the string arrays used to expand a playlist.
	private static final String EXTRA_FILES_RES_ID = "com.norretor.songs.fnichelb.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.norretor.songs.fnichelb.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.norretor.songs.fnichelb.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.norretor.songs.fnichelb.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.norretor.songs.fnichelb.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Used only when a load intent has no max-age extra: 1000 * 60 * 60 * 24 = 86,400,000 ms.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;					// Default max age is one day.
	
	/**
	 * Static, so the playlist outlives this service instance and the static accessors can reach it
	 * after the service stops.
	 */
	private static Playlist loadedPlaylist = null;
	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread, while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled = false;

	/**
	 * Builds an intent that tells this service to load the given playlist file,
	 * regardless of the file's age.
	 * 
	 * @see IntentService
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		// No age limit: a max age of 0 makes loadPlaylist skip the staleness check, so the file
		// loads however old it is.
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audioplayer_1589305999_7e89ef5d58_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * @return				The playlist currently loaded by this class or {@code null} if there isn't one.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Persisted so readStatus can answer from any context, even with no service running.
		// commit() writes synchronously, so a read straight after sees the new value.
		writeStatusPref("STATUS", status);
	}
	
	static PlaylistStatus readStatus(ContextWrapper cw) {
		// The preferences name and the "STATUS" key must match writeStatusPref.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences pref = cw.getSharedPreferences("com.norretor.songs.fnichelb.Audioplayer_1589305999_7e89ef5d58.PlaylistManager", Context.MODE_PRIVATE);
		if (pref != null) {
			
			String statusName = PlaylistStatus.UNKNOWN.name();
			if (pref.contains("STATUS")) {
				statusName = pref.getString("STATUS", statusName);
			}
			
			// valueOf throws IllegalArgumentException if the stored name is not a current
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(statusName);
		}
		
		return status;
	}
	
	public static String getPrefixKey() {
		return "com.norretor.songs.fnichelb.Audioplayer_1589305999_7e89ef5d58.PlaylistManager.";
	}
	
	private void writeStatusPref(String key, PlaylistStatus status) {
		SharedPreferences pref = getSharedPreferences("com.norretor.songs.fnichelb.Audioplayer_1589305999_7e89ef5d58.PlaylistManager", Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends a message back to the sender to indicate that an error occurred.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BCAST_PLAYLIST_ERROR);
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
	 * Sends a message back to the sender to indicate that the playlist has been saved.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Tells if this class is currently expanding a playlist.
	 * 
	 * @param cw			Context in which to read the current status of this class.
	 * 
	 * @return				TRUE if this has been told to expand a playlist and hasn't finished doing so yet; otherwise FALSE.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return (readStatus(cw) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Tells if this class is currently loading a playlist.
	 * 
	 * @param cw			Context in which to read the current status of this class.
	 * 
	 * @return				TRUE if this has been told to load a playlist and hasn't finished doing so yet; otherwise FALSE.
	 */
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		// EXPANDING counts as both loading and saving, because an expand can end in a save.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Creates the service; the class name is used to name the worker thread.
	 */
	public Audioplayer_1589305999_7e89ef5d58_PlaylistManager() {
		super("Audioplayer_1589305999_7e89ef5d58_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader field holds the writer built in savePlaylist, so it is not
		// marked cancelled.
		if (status != PlaylistStatus.SAVING) {									// Don't cancel the loader of a playlist being saved.
			if ((loader != null) && ((loader.isLoading()) || (loader.isSaving()))) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && ((expander.isPending()) || (expander.isRunning()))) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Callback for the {@link #startService(Intent)} method.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here, on the main thread, because onHandleIntent only sees it after
		// the running job ends. The flags let that job see the cancel. The intent is still queued,
		// and onHandleIntent ignores it. stopSelf() also leads to onDestroy.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Nothing resets this flag, so every job still queued in this instance ends as
				// cancelled.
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
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
	
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);
					// A cancel is checked after the load and wins even if a playlist was read;
					// loadedPlaylist then stays unchanged.
					if ((cancelled) ||
					    ((loader != null) && (loader.isCancelled())) ||
					    ((expander != null) && (expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();			// Holds the message to be propagated back to the requestor.
							broadcastIntent.setAction(BCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Replaced only on a load that succeeded and was not cancelled.
							loadedPlaylist = playlist;
							
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
					else {
						final Intent broadcastIntent = new Intent();			// Holds the message to be propagated back to the requestor.
						broadcastIntent.setAction(BCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expanding works on the playlist from an earlier load, so a load must come first.
				Playlist compactedPlaylist = loadedPlaylist;
				if (compactedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = compactedPlaylist.id;
				Playlist expandedPlaylist = null;
				
				// A missing id stays 0, and getStringArray(0) throws Resources.NotFoundException.
				int filesArrayRid = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesArrayRid = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsArrayRid = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesArrayRid = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
				// A save needs the extra set to true and a non-empty name. A null name passes this
				// test, but savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = (!("".equals(saveFilename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, compactedPlaylist.id);
					return;
				}
				else if (compactedPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(compactedPlaylist.id, compactedPlaylist.name);
						if (expander != null) {
							String[] fileResArray = res.getStringArray(filesArrayRid);
							String[] titleArray = res.getStringArray(titlesArrayRid);
							String[] descriptionArray = res.getStringArray(descriptionsArrayRid);
							String[] typeArray = res.getStringArray(trackTypesArrayRid);
							
							expander.author = compactedPlaylist.author;
							expander.description = compactedPlaylist.description;
							expander.artwork = compactedPlaylist.artwork;
							
							expandedPlaylist = expander.expand(fileResArray, titleArray, descriptionArray, typeArray).build();
						}
					}
				}
				
				// A cancel is checked before success, so a cancelled expand never replaces
				// loadedPlaylist.
				if ((expander != null) && (expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					if (expandedPlaylist != null) {
						final Intent broadcastIntent = new Intent();			// Holds the message to be propagated back to the requestor.
						broadcastIntent.setAction(BCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// The expanded playlist replaces the compacted one, so a later ACTION_SAVE
						// writes the expanded form.
						loadedPlaylist = expandedPlaylist;
						
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						
						broadcaster.sendBroadcast(broadcastIntent);
					}
					
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, saveFilename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever loadedPlaylist holds now; null gives ERROR_SAVING.
				Playlist playlist = loadedPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}

	/**
	 * @param compactedPlaylist			The playlist to be saved.
	 */
	private void savePlaylist(Playlist compactedPlaylist, String filename) {
		// A null playlist, or a null or empty filename, ends in ERROR_SAVING and an error
		// broadcast with no write attempt.
		if ((compactedPlaylist != null) &&
			(filename != null) &&
			(!("".equals(filename)))) {
			
			setStatus(PlaylistStatus.SAVING);
			
			// Reuses the loader field for writing; onDestroy checks for SAVING so it leaves this
			// writer alone.
			loader = new Playlist.PlaylistLoader(compactedPlaylist);
			
			if (loader != null) {
				try {
					loader.save(this, filename);
					
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				}
				catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Load the playlist specified by the filename provided.
	 * If the file is more than the maximum age provided,
	 * the playlist is considered stale and is NOT loaded.
	 * Use an age of 0 to avoid checking the file's age.
	 * 
	 * @param filename			Name of playlist file to be loaded.
	 * @param maxAge			Maximum age of file in milliseconds, where {@code 0 -> no limit}.
	 * @return					The loaded playlist, or {@code null} if it was not loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Example: maxAge 86,400,000 and a timestamp 90,000,000 ms before now gives age
				// 90,000,000, so the file is STALE. A negative age (a timestamp in the future) is
				// also stale when maxAge > 0.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load returns null without changing the status; a failed one sets
				// ERROR_LOADING.
				if ((!loader.isCancelled()) &&
				    (!loader.hasFailed())) {
					long age = (now - loader.timestamp);
					if ((maxAge > 0) &&
						((age < 0) || (age > maxAge))) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
}
