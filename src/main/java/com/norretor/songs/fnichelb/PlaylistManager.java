/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in a
 * field and in private shared preferences, so other components can poll it through readStatus and
 * the is… helpers. The playlist last loaded or expanded is held in a static field, and EXPAND and
 * SAVE both work on it, so a successful LOAD or a setCurrentPlaylist call has to come first. A
 * CANCEL request takes effect as soon as it is delivered, by flagging the instance and cancelling
 * the current loader and expander, instead of waiting its turn in the queue.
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

public class PlaylistManager extends IntentService {


	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread. Both
	 * broadcastError and broadcastPlaylistNotLoaded send this value, so it must be set before
	 * either is called.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so it outlives this service instance, which IntentService stops once its queue is
	 * empty. broadcastPlaylistLoaded and broadcastPlaylistExpanded write it, and EXPAND and SAVE
	 * read it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Replaced for each load or save so that onStartCommand and onDestroy, running on the main
	 * thread, can cancel whichever loader is active.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Once CANCEL sets this, it stays set for the life of the instance. Any later LOAD or EXPAND
	 * on the same instance is then reported as cancelled, while SAVE never checks it.
	 */
	private volatile boolean cancelled = false;

	private static final String PREFERENCES_NAME = "com.norretor.songs.fnichelb.Audioplayer_1589305232_4f56b9f32e.PlaylistManager";
	static final String FILES_RES_ID = "com.norretor.songs.fnichelb.PlaylistManager.extra.FILES_RES_ID";
	static final String TITLES_RES_ID = "com.norretor.songs.fnichelb.PlaylistManager.extra.TITLES_RES_ID";
	static final String DESCRIPTIONS_RES_ID = "com.norretor.songs.fnichelb.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String TRACK_TYPES_RES_ID = "com.norretor.songs.fnichelb.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String FILENAME = "com.norretor.songs.fnichelb.PlaylistManager.extra.FILENAME";
	static final String PLAYLIST_ID = "com.norretor.songs.fnichelb.PlaylistManager.extra.PLAYLIST_ID";
	static final String SAVE_AFTER_EXPANDING = "com.norretor.songs.fnichelb.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String MAX_AGE_MILLISECS = "com.norretor.songs.fnichelb.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String STATUS = "com.norretor.songs.fnichelb.PlaylistManager.extra.STATUS";
	private static final String PLAYLIST_LOADED = "com.norretor.songs.fnichelb.Audioplayer_1589305232_4f56b9f32e.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = "com.norretor.songs.fnichelb.Audioplayer_1589305232_4f56b9f32e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_SAVED = "com.norretor.songs.fnichelb.Audioplayer_1589305232_4f56b9f32e.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_EXPANDED = "com.norretor.songs.fnichelb.Audioplayer_1589305232_4f56b9f32e.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ERROR = "com.norretor.songs.fnichelb.Audioplayer_1589305232_4f56b9f32e.PlaylistManager.broadcast.ERROR";
	private static final String LOAD = "com.norretor.songs.fnichelb.Audioplayer_1589305232_4f56b9f32e.PlaylistManager.action.LOAD";
	private static final String EXPAND = "com.norretor.songs.fnichelb.Audioplayer_1589305232_4f56b9f32e.PlaylistManager.action.EXPAND";
	private static final String SAVE = "com.norretor.songs.fnichelb.Audioplayer_1589305232_4f56b9f32e.PlaylistManager.action.SAVE";
	private static final String CANCEL = "com.norretor.songs.fnichelb.Audioplayer_1589305232_4f56b9f32e.PlaylistManager.action.CANCEL";

	private LocalBroadcastManager broadcaster;
	
	
	public PlaylistManager() {
		super("Audioplayer_1589305232_4f56b9f32e_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// LocalBroadcastManager delivers only to receivers registered inside this app's process.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is left alone, so a save in progress is not cut
		// off when the service is destroyed.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isLoading() || loader.isSaving()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so CANCEL
			// reaches a request that is still running on the worker thread. The CANCEL intent is
			// still passed to super and queued, but onHandleIntent has no branch for it.
			if (CANCEL.equals(action)) {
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
			String action = intent.getAction();
			if (LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(FILENAME);
				// When the extra is absent the default is one day in milliseconds. loadIntent
				// passes 0, which turns the age check off.
				long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS,
						86400000L);
				// A null or empty name never reaches the loader and is reported as ERROR_LOADING.
				if (fileName != null && !"".equals(fileName)) {
					Playlist playlist = loadPlaylist(fileName, maxAge);
					// Even a playlist that was read is dropped and reported as CANCELLED_LOADING
					// if a cancel arrived or the loader was cancelled.
					if (!cancelled && (loader == null || !loader.isCancelled())
							&& (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							broadcastPlaylistLoaded(playlist, fileName);
						} else {
							// This broadcast carries the status that loadPlaylist set: NOT_FOUND,
							// ERROR_LOADING or STALE.
							broadcastPlaylistNotLoaded(fileName);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist source = PlaylistManager.currentPlaylist;
				if (source != null) {
					// The id is captured here so the error broadcasts sent after expanding can
					// still name the source playlist.
					String id = source.id;
					int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID,
							0);
					int typesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(FILENAME);
					boolean saveAfterExpanding = false;
					// An empty name forces saveAfterExpanding off, so no save is attempted.
					if (!"".equals(fileName)) {
						saveAfterExpanding = intent.getBooleanExtra(SAVE_AFTER_EXPANDING,
								false);
					}

					Playlist destination = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					} else if (source != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander is stored in the field before expand runs, so a CANCEL
							// that arrives mid-expand can reach it.
							expander = new Playlist.PlaylistExpander(source.id, source.name);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res
										.getStringArray(descriptionsResId);
								String[] types = res.getStringArray(typesResId);
								// The expander is seeded with the source's track arrays before
								// expand receives the resource arrays.
								expander.trackFiles = source.trackFiles;
								expander.trackTitles = source.trackTitles;
								expander.trackDescriptions = source.trackDescriptions;
								expander.trackTypes = source.trackTypes;
								destination = expander.expand(files, titles,
										descriptions, types).build();

							}
						}
					}
					if (expander != null) {
						// A cancel during expansion wins even if a destination was built: the
						// status becomes CANCELLED_EXPANDING and no expanded broadcast is sent.
						if (expander.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, id);
							return;
						}
					}
					if (destination != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told first. broadcastPlaylistExpanded then makes the
						// destination the current playlist, so a later SAVE writes the expanded
						// version.
						AudioService.onPlaylistExpanded(destination);
						broadcastPlaylistExpanded(destination);
						if (saveAfterExpanding) {
							// The save runs right away on the same worker thread, before the next
							// queued request, and moves the status from EXPANDED to SAVING.
							savePlaylist(destination, fileName);
						} 
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// With no current playlist there is nothing to expand, so the error carries
					// neither a file name nor an id.
					broadcastError(null, null);
				}

			} else if (SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// SAVE writes whatever playlist is current. A null playlist ends in ERROR_SAVING
				// inside savePlaylist.
				Playlist playlist = PlaylistManager.currentPlaylist;
				String fileName = intent.getStringExtra(FILENAME);
				savePlaylist(playlist, fileName);
			}
		}
	}

	/**
	 * Returns null on every failure, and the status records why: NOT_FOUND, ERROR_LOADING or
	 * STALE. If the loader is cancelled after open, it returns null and leaves the status at
	 * LOADING for the caller to report.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return playlist;
		}
		// This local shadows the field and is used only on the exception paths. It is written
		// through setStatus at the end of the method.
		PlaylistStatus status = PlaylistStatus.ERROR_LOADING;
		try {
			// Taken before load, so the time spent loading the file is not counted in the age.
			long now = System.currentTimeMillis();
			loader.load(this, fileName);
			if (loader.isCancelled() || loader.hasFailed()) {
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
			long age = now - loader.timestamp;
			// Example: maxAge 86400000 with timestamp 25 h ago gives age 90000000, so STALE. A
			// future timestamp gives a negative age and is stale too. maxAge <= 0 skips this check.
			if (maxAge > 0 && (age < 0 || age > maxAge)) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			// AudioService gets the fresh playlist here, but it becomes the current playlist only
			// later, in broadcastPlaylistLoaded, and only if no cancel arrived.
			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		} catch (FileNotFoundException e) {
			status = PlaylistStatus.NOT_FOUND;
		} catch (IOException e) {
			e.printStackTrace();
			status = PlaylistStatus.ERROR_LOADING;
		}
		setStatus(status);
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field means a CANCEL during the save targets this saving
			// loader. onDestroy skips it because the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached on a null playlist, a null or empty name, or an IOException from save. A null
		// fileName is left out of the broadcast.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	private void broadcastError(String fileName, String id) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(STATUS,
				status.name());
		if (fileName != null) {
			broadcastIntent.putExtra(FILENAME, fileName);
		}
		if (id != null) {
			broadcastIntent.putExtra(PLAYLIST_ID, id);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(FILENAME, fileName);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String fileName) {
		if (playlist == null) {
			return;
		}
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The playlist becomes current as part of the broadcast, so the next EXPAND or SAVE uses
		// it.
		PlaylistManager.currentPlaylist = playlist;
		broadcastIntent.putExtra(FILENAME, fileName);
		broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistNotLoaded(String fileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(STATUS, status.name());
		broadcastIntent.putExtra(FILENAME, fileName);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist == null) {
			return;
		}
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_EXPANDED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		PlaylistManager.currentPlaylist = playlist;
		broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The name is stored under the key "STATUS", which is the key readStatus looks up.
		putStatus("STATUS", status);
	}

	private void putStatus(String name, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(
				PlaylistManager.PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				// commit writes synchronously, so a readStatus from another component right after
				// this call sees the new value.
				editor.commit();
			}
		}
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here as well.
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	public static String getPreferencesName() {
		// A trailing dot is appended, so this differs from the name that putStatus and readStatus
		// pass to getSharedPreferences.
		return PREFERENCES_NAME + ".";
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(
				PlaylistManager.PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			String statusName = PlaylistStatus.UNKNOWN.name();
			// When no status has been stored the result is UNKNOWN. valueOf needs an exact
			// constant name, which is what putStatus writes.
			if (preferences.contains("STATUS")) {
				statusName = preferences.getString("STATUS",
						PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		PlaylistManager.currentPlaylist = playlist;
	}

	static Intent loadIntent(Context context, String fileName) {
		Intent intent = new Intent(LOAD, null, context, PlaylistManager.class);
		intent.putExtra(FILENAME, fileName);
		// A max age of 0 turns off the staleness check, so any file that loads is reported FRESH.
		intent.putExtra(MAX_AGE_MILLISECS, 0L);
		return intent;
	}

}
