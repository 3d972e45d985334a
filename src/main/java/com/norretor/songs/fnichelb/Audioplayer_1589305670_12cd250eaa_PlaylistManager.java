/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time, chosen by the intent action in onHandleIntent. Progress is tracked as a PlaylistStatus
 * held both in a field and in private SharedPreferences, so the static getStatus, isLoading,
 * isExpanding and isSaving methods can read it from other components. Results go out as local
 * broadcasts carrying file name, playlist id or status extras. The active playlist lives in a
 * static field shared by the static accessors, the load and expand paths, and SAVE. A CANCEL
 * intent is acted on in onStartCommand on the main thread, flagging the worker and marking the
 * active loader and expander cancelled.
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

public class Audioplayer_1589305670_12cd250eaa_PlaylistManager extends IntentService {
   /**
    * Every action and broadcast string in this class starts with this prefix; the extra keys use a
    * shorter prefix without the class token.
    */
   public static String getActionPrefix() {
      return "com.norretor.songs.fnichelb.Audioplayer_1589305670_12cd250eaa.PlaylistManager.";
   }

   /**
    * Static, so it is shared by all instances and outlives the service; it is replaced after a
    * successful load or expand, and SAVE writes whatever it holds.
    */
   private static Playlist currentPlaylist;
   /**
    * Volatile because the worker thread assigns it while onStartCommand and onDestroy read and
    * cancel it from the main thread.
    */
   private volatile Playlist.PlaylistExpander expander;
   private volatile Playlist.PlaylistLoader loader;
   /**
    * Mirrors the last value written by setStatus; broadcastError and the not-loaded broadcast read
    * it for their STATUS extra.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Set by CANCEL in onStartCommand and checked by the LOAD and EXPAND branches of
    * onHandleIntent.
    */
   private volatile boolean cancelled;
   /**
    * Assigned in onCreate, which the framework runs before any intent is handled; every broadcast
    * method depends on it.
    */
   private LocalBroadcastManager broadcastManager;

   public Audioplayer_1589305670_12cd250eaa_PlaylistManager() {
      super("Audioplayer_1589305670_12cd250eaa_PlaylistManager");
   }

   /**
    * A maximum age of 0 turns off the staleness check in loadPlaylist, which only runs when
    * maxAgeMillis is above zero; LOAD intents without this extra get one day.
    */
   static Intent createLoadIntent(Context context, String fileName) {
      Intent intent = new Intent("com.norretor.songs.fnichelb.Audioplayer_1589305670_12cd250eaa.PlaylistManager.action.LOAD", null, context, Audioplayer_1589305670_12cd250eaa_PlaylistManager.class);
      intent.putExtra("com.norretor.songs.fnichelb.PlaylistManager.extra.FILENAME", fileName);
      intent.putExtra("com.norretor.songs.fnichelb.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   /**
    * Returns UNKNOWN when nothing has been stored yet; stored strings come from storeStatus, which
    * writes the enum name, so valueOf can map them back.
    */
   static PlaylistStatus getStatus(ContextWrapper wrapper) {
      PlaylistStatus result = PlaylistStatus.UNKNOWN;
      SharedPreferences preferences = wrapper.getSharedPreferences("com.norretor.songs.fnichelb.Audioplayer_1589305670_12cd250eaa.PlaylistManager", Context.MODE_PRIVATE);
      if(preferences != null && preferences.contains("STATUS")) {
         result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }

      return result;
   }

   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   static boolean isExpanding(ContextWrapper wrapper) {
      return getStatus(wrapper) == PlaylistStatus.EXPANDING;
   }

   static boolean isLoading(ContextWrapper wrapper) {
      PlaylistStatus current = getStatus(wrapper);
      // An expansion also counts as loading here and as saving in isSaving.
      return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
   }

   static boolean isSaving(ContextWrapper wrapper) {
      PlaylistStatus current = getStatus(wrapper);
      return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
   }

   /**
    * Returns null when the playlist is stale, missing or unreadable, and also when the loader
    * reports cancelled or failed. A cancel leaves the status as the caller left it, and a failure
    * sets ERROR_LOADING.
    */
   private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
      Playlist playlist = null;
      this.loader = new Playlist.PlaylistLoader();
      if(this.loader != null) {
         try {
            // The clock is read before the load starts, so age is measured from the start of the
            // read.
            long now = System.currentTimeMillis();
            this.loader.load(this, fileName);
            if(!this.loader.isCancelled() && !this.loader.hasFailed()) {
               long age = now - this.loader.timestamp;
               // a negative age means the stored time lies in the future
               if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                  this.setStatus(PlaylistStatus.STALE);
                  return null;
               }

               playlist = this.loader.getPlaylist(this);
               this.setStatus(PlaylistStatus.FRESH);
               // AudioService gets the playlist here, before onHandleIntent stores it and sends
               // PLAYLIST_LOADED.
               AudioService.onPlaylistLoaded(playlist);
            } else if(this.loader.hasFailed()) {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
         } catch (FileNotFoundException e) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return playlist;
   }

   /**
    * Callers set the status before calling, because the STATUS extra is read from the field; file
    * name and id are added only when non-null.
    */
   private void broadcastError(String fileName, String playlistId) {
      Intent intent = new Intent();
      intent.setAction("com.norretor.songs.fnichelb.Audioplayer_1589305670_12cd250eaa.PlaylistManager.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.norretor.songs.fnichelb.PlaylistManager.extra.STATUS", this.status.name());
      if(fileName != null) {
         intent.putExtra("com.norretor.songs.fnichelb.PlaylistManager.extra.FILENAME", fileName);
      }

      if(playlistId != null) {
         intent.putExtra("com.norretor.songs.fnichelb.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.broadcastManager.sendBroadcast(intent);
   }

   /**
    * A null playlist, a null or empty file name, or an IOException during save all fall through to
    * ERROR_SAVING and an error broadcast.
    */
   private void savePlaylist(Playlist playlist, String fileName) {
      if(playlist != null && fileName != null && !"".equals(fileName)) {
         this.setStatus(PlaylistStatus.SAVING);
         // Replacing the loader means a later CANCEL or onDestroy targets this save rather than an
         // earlier load.
         this.loader = new Playlist.PlaylistLoader(playlist);
         if(this.loader != null) {
            try {
               this.loader.save(this, fileName);
               this.setStatus(PlaylistStatus.SAVED);
               this.broadcastSaved(fileName);
               // Returning here skips the error tail shared by every failure path.
               return;
            } catch (IOException e) {
               e.printStackTrace();
            }
         }
      }

      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(fileName, null);
   }

   private void setStatus(PlaylistStatus newStatus) {
      this.status = newStatus;
      // Field and preferences are updated together so in-process reads and getStatus callers
      // agree.
      this.storeStatus("STATUS", newStatus);
   }

   private void storeStatus(String key, PlaylistStatus value) {
      SharedPreferences preferences = this.getSharedPreferences("com.norretor.songs.fnichelb.Audioplayer_1589305670_12cd250eaa.PlaylistManager", Context.MODE_PRIVATE);
      if(preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null) {
            editor.putString(key, value.name());
            // commit writes synchronously, so the new status is stored before setStatus returns
            // and before any broadcast that follows it.
            editor.commit();
         }
      }

   }

   private void broadcastSaved(String fileName) {
      Intent intent = new Intent();
      intent.setAction("com.norretor.songs.fnichelb.Audioplayer_1589305670_12cd250eaa.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.norretor.songs.fnichelb.PlaylistManager.extra.FILENAME", fileName);
      this.broadcastManager.sendBroadcast(intent);
   }

   @Override
   public void onCreate() {
      super.onCreate();
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // A loader is not cancelled while the status is SAVING, so destruction does not cut off a
      // save in progress.
      if(this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isLoading() || this.loader.isSaving())) {
         this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      if(this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
         this.expander.cancel();
      }

      super.onDestroy();
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // onStartCommand runs on the main thread even while onHandleIntent is busy, so the cancel
      // takes effect at once instead of waiting behind queued intents.
      if(intent != null && "com.norretor.songs.fnichelb.Audioplayer_1589305670_12cd250eaa.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
         this.cancelled = true;
         if(this.loader != null) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }

         if(this.expander != null) {
            this.expander.cancel();
         }

         this.stopSelf();
      }

      // The CANCEL intent is still queued through the superclass; its branch in onHandleIntent
      // does nothing.
      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         String action = intent.getAction();
         if("com.norretor.songs.fnichelb.Audioplayer_1589305670_12cd250eaa.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is stored before the extras are checked, so an empty file name goes LOADING
            // then ERROR_LOADING.
            this.setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.norretor.songs.fnichelb.PlaylistManager.extra.FILENAME");
            long maxAgeMillis = intent.getLongExtra("com.norretor.songs.fnichelb.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if(fileName != null && !"".equals(fileName)) {
               Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
               // A cancel from the flag, the loader or the expander overrides the load result and
               // is reported as CANCELLED_LOADING, even when a playlist was read.
               if(!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                  if(playlist != null) {
                     if(playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.norretor.songs.fnichelb.Audioplayer_1589305670_12cd250eaa.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before broadcasting, so receivers
                        // calling getCurrentPlaylist see the new one.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra("com.norretor.songs.fnichelb.PlaylistManager.extra.FILENAME", fileName);
                        loadedIntent.putExtra("com.norretor.songs.fnichelb.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(loadedIntent);
                     }
                  } else {
                     Intent notLoadedIntent = new Intent();
                     notLoadedIntent.setAction("com.norretor.songs.fnichelb.Audioplayer_1589305670_12cd250eaa.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                     notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // Carries STALE, NOT_FOUND or ERROR_LOADING.
                     notLoadedIntent.putExtra("com.norretor.songs.fnichelb.PlaylistManager.extra.STATUS", this.status.name());
                     notLoadedIntent.putExtra("com.norretor.songs.fnichelb.PlaylistManager.extra.FILENAME", fileName);
                     this.broadcastManager.sendBroadcast(notLoadedIntent);
                  }
               } else {
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  this.broadcastError(fileName, null);
               }
            } else {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               this.broadcastError(fileName, null);
            }
         } else {
            if("com.norretor.songs.fnichelb.Audioplayer_1589305670_12cd250eaa.PlaylistManager.action.EXPAND".equals(action)) {
               this.setStatus(PlaylistStatus.EXPANDING);
               // Expansion works on the current playlist; with none, ERROR_EXPANDING is broadcast
               // with no id.
               Playlist source = getCurrentPlaylist();
               if(source != null) {
                  String playlistId = source.id;
                  Playlist expanded = null;
                  boolean saveAfterExpanding = false;
                  // All four resource ids default to 0, and getStringArray throws
                  // Resources.NotFoundException for an id that does not exist, so callers must
                  // supply each one.
                  int filesResId = intent.getIntExtra("com.norretor.songs.fnichelb.PlaylistManager.extra.FILES_RES_ID", 0);
                  int titlesResId = intent.getIntExtra("com.norretor.songs.fnichelb.PlaylistManager.extra.TITLES_RES_ID", 0);
                  int descriptionsResId = intent.getIntExtra("com.norretor.songs.fnichelb.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                  int trackTypesResId = intent.getIntExtra("com.norretor.songs.fnichelb.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                  String fileName = intent.getStringExtra("com.norretor.songs.fnichelb.PlaylistManager.extra.FILENAME");
                  // A null file name passes this test, since "".equals(null) is false;
                  // savePlaylist then reports ERROR_SAVING.
                  if(!"".equals(fileName) && intent.getBooleanExtra("com.norretor.songs.fnichelb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                     saveAfterExpanding = true;
                  }

                  // A cancel that arrived before this point stops the expansion before any
                  // resources are read.
                  if(this.cancelled) {
                     this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                     this.broadcastError(null, source.id);
                     return;
                  } else if(source != null) {
                     Resources resources = this.getResources();
                     if(resources != null) {
                        // The expander takes id and name; the other metadata is copied from the
                        // source so the expanded playlist keeps it.
                        this.expander = new Playlist.PlaylistExpander(source.id, source.name);
                        if(this.expander != null) {
                           String[] files = resources.getStringArray(filesResId);
                           String[] titles = resources.getStringArray(titlesResId);
                           String[] descriptions = resources.getStringArray(descriptionsResId);
                           String[] trackTypes = resources.getStringArray(trackTypesResId);
                           this.expander.description = source.description;
                           this.expander.title = source.title;
                           this.expander.author = source.author;
                           this.expander.artwork = source.artwork;
                           expanded = this.expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                     }
                  }

                  // A cancelled expander takes precedence over any result it produced.
                  if(this.expander != null && this.expander.isCancelled()) {
                     this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                     this.broadcastError(null, playlistId);
                  } else if(expanded != null) {
                     this.setStatus(PlaylistStatus.EXPANDED);
                     // AudioService receives the expanded playlist before currentPlaylist is
                     // replaced.
                     AudioService.onPlaylistExpanded(expanded);
                     if(expanded != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.norretor.songs.fnichelb.Audioplayer_1589305670_12cd250eaa.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist changes only after AudioService has been notified
                        // above.
                        currentPlaylist = expanded;
                        expandedIntent.putExtra("com.norretor.songs.fnichelb.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        this.broadcastManager.sendBroadcast(expandedIntent);
                     }

                     // The save follows the EXPANDED broadcast, so the stored status moves
                     // EXPANDED, SAVING, then SAVED or ERROR_SAVING.
                     if(saveAfterExpanding) {
                        this.savePlaylist(expanded, fileName);
                     }
                  } else {
                     this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                     this.broadcastError(null, playlistId);
                  }
               } else {
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.broadcastError(null, null);
               }
            } else if("com.norretor.songs.fnichelb.Audioplayer_1589305670_12cd250eaa.PlaylistManager.action.SAVE".equals(action)) {
               // savePlaylist stores SAVING again only when its inputs are valid; otherwise it
               // goes straight to ERROR_SAVING.
               this.setStatus(PlaylistStatus.SAVING);
               this.savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.norretor.songs.fnichelb.PlaylistManager.extra.FILENAME"));
            } else if("com.norretor.songs.fnichelb.Audioplayer_1589305670_12cd250eaa.PlaylistManager.action.CANCEL".equals(action)) {
               // cancellation is handled in onStartCommand
            }
         }
      }

   }
}
