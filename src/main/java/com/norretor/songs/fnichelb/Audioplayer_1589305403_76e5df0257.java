/*
 * Lists the playlist, plays a tapped track and shows a long-pressed track's tags. onCreate
 * registers for playlist broadcasts, starts the load from
 * Audioplayer_1589305403_76e5df0257_PlaylistManager and binds AudioCacheService. A NOT_FOUND
 * answer expands and saves a base playlist from resources, and a loaded or expanded playlist fills
 * the list. Taps go through a Loader on the bound cache and end in AudioService. Long presses run
 * requestTrackInfo, whose callback, timeout and fallback share the info fields, trackInfoReady and
 * managed dialogs 2 (details) and 3 (progress).
 */
package com.norretor.songs.fnichelb;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The player: lists the playlist's tracks, plays a track on a tap and shows its tags on a long
 * press.
 */
public class Audioplayer_1589305403_76e5df0257 extends Activity {
    /**
     * Playlist file name used for the first load and for saving an expanded base playlist.
     */
    static final String PLAYLIST_FILE = "playlist.json";
    /**
     * Cache file the bound cache service is switched to on each connection.
     */
    static final String CACHE_FILE = "audio_cache";
    /**
     * Milliseconds, ten seconds, before the info timeout runnable runs unless it is cancelled
     * first.
     */
    static final long INFO_TIMEOUT_MILLIS = 10000;
    private static final int COLUMNS = 1;

    /**
     * Fields of the detail dialog, written by the info callbacks and runnables and read by
     * trackInfoText; null or empty ones are left out of the text.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoNotes;
    String infoDescription;
    String trackLoadError;
    /**
     * Cleared when a request starts and set just before dialog 2 is shown.
     */
    boolean trackInfoReady;

    final List<AudioItem> items = new ArrayList<>();
    AudioCacheApi cache;
    /**
     * Bound to the main looper, so the tag thread's result and the timeout and fallback runnables
     * all run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept so each can be removed from the handler; null when nothing is pending.
     */
    private Runnable infoTimeout;
    private Runnable infoFallback;
    /**
     * Set when dialog 2 is first built; updateTrackInfoDialog refreshes it on later shows.
     */
    private AlertDialog trackInfoDialog;
    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // NOT_LOADED with any status other than NOT_FOUND is ignored; LOADED and EXPANDED both
            // show the current playlist.
            if (Audioplayer_1589305403_76e5df0257_PlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                if (PlaylistStatus.NOT_FOUND.name().equals(intent.getStringExtra(Audioplayer_1589305403_76e5df0257_PlaylistManager.EXTRA_STATUS))) {
                    expandBasePlaylist();
                }
            } else {
                showPlaylist(Audioplayer_1589305403_76e5df0257_PlaylistManager.getCurrentPlaylist());
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            // The binder is used only if it is a ServiceBinder, and the service it returns is cast
            // to AudioCacheApi.
            if (binder instanceof ServiceBinder) {
                cache = (AudioCacheApi) ((ServiceBinder<?>) binder).getService();
                cache.switchToFile(CACHE_FILE);
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // While cache is null, taps do nothing and info requests show only title and
            // description.
            cache = null;
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final RecyclerView list = new RecyclerView(this);
        list.setLayoutManager(new ColumnGridLayoutManager(this, COLUMNS));
        adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
                final TextView view = new TextView(parent.getContext());
                view.setPadding(32, 32, 32, 32);
                view.setTextSize(18);
                return new RecyclerView.ViewHolder(view) {
                };
            }

            @Override
            public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
                // Listeners are reset on every bind, so a recycled view acts on the item it now
                // shows.
                final AudioItem item = items.get(position);
                ((TextView) holder.itemView).setText(item.title);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        playTrack(item);
                    }
                });
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(final View view) {
                        requestTrackInfo(item);
                        // Returning true consumes the long press, so it does not also fire the
                        // click.
                        return true;
                    }
                });
            }

            @Override
            public int getItemCount() {
                return items.size();
            }
        };
        list.setAdapter(adapter);
        setContentView(list);

        // The receiver is registered before the load starts, so an early reply is not missed.
        final IntentFilter filter = new IntentFilter(Audioplayer_1589305403_76e5df0257_PlaylistManager.BROADCAST_ACTION_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1589305403_76e5df0257_PlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1589305403_76e5df0257_PlaylistManager.BROADCAST_ACTION_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1589305403_76e5df0257_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        // Pending timeout and fallback are removed so neither runs against a destroyed activity.
        cancelInfoTimeout();
        cancelInfoFallback();
        super.onDestroy();
    }

    /**
     * Without a saved playlist, a base playlist is expanded from the resource arrays and saved.
     */
    private void expandBasePlaylist() {
        // The current playlist is set before the expand service starts; a later EXPANDED broadcast
        // makes the receiver show it.
        Audioplayer_1589305403_76e5df0257_PlaylistManager.setCurrentPlaylist(
                new Playlist.PlaylistExpander(getPackageName(), getString(R.string.app_name)).build());
        final Intent intent = new Intent(Audioplayer_1589305403_76e5df0257_PlaylistManager.ACTION_EXPAND, null, this,
                Audioplayer_1589305403_76e5df0257_PlaylistManager.class);
        intent.putExtra(Audioplayer_1589305403_76e5df0257_PlaylistManager.EXTRA_FILES_RESID, R.array.track_files);
        intent.putExtra(Audioplayer_1589305403_76e5df0257_PlaylistManager.EXTRA_TITLES_RESID, R.array.track_titles);
        intent.putExtra(Audioplayer_1589305403_76e5df0257_PlaylistManager.EXTRA_DESCRIPTIONS_RESID, R.array.track_descriptions);
        intent.putExtra(Audioplayer_1589305403_76e5df0257_PlaylistManager.EXTRA_TRACK_TYPES_RESID, R.array.track_types);
        // Asks for the expansion to be saved under PLAYLIST_FILE, the same file loaded at start.
        intent.putExtra(Audioplayer_1589305403_76e5df0257_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        intent.putExtra(Audioplayer_1589305403_76e5df0257_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        startService(intent);
    }

    private void showPlaylist(final Playlist playlist) {
        items.clear();
        if (playlist != null) {
            // The arrays are read in parallel by index, so titles and descriptions must be at
            // least as long as trackFiles; a null playlist leaves the list empty.
            for (int i = 0; i < playlist.trackFiles.length; i++) {
                items.add(new AudioItem(playlist.trackTitles[i], playlist.trackDescriptions[i], playlist.trackFiles[i]));
            }
        }
        adapter.notifyDataSetChanged();
    }

    void playTrack(final AudioItem item) {
        if (cache != null) {
            new Loader(this, cache).load(item, new TrackLoadCallback(this, item));
        }
    }

    void onTrackLoaded(final AudioItem item, final LoadResult result) {
        // The loaded file is handed over as a file Uri; AudioService releases whatever it was
        // playing first.
        startService(new Intent(this, AudioService.class).setData(Uri.fromFile(new File(result.path))));
    }

    /**
     * Dialog 3 waits while the tags of a cached track are read off the main thread; a track not
     * cached yet shows its title and description at once.
     */
    void requestTrackInfo(final AudioItem item) {
        // Resetting the flag and cancelling earlier runnables first keeps a previous request's
        // timeout or fallback from acting on this one.
        trackInfoReady = false;
        cancelInfoTimeout();
        cancelInfoFallback();
        showDialog(3);
        // A null path, from an unbound cache or from Loader.cachedFile, takes the fallback.
        final String path = cache == null ? null : Loader.cachedFile(cache, item.url);
        if (path != null) {
            final TrackInfoCallback callback = new TrackInfoCallback(this, item);
            infoTimeout = new ShowTrackInfoErrorRunnable(this);
            // Posted before the reader thread starts, so it is pending however fast the read is.
            handler.postDelayed(infoTimeout, INFO_TIMEOUT_MILLIS);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final TrackInfo info = readTags(path);
                    if (info != null) {
                        // The callback runs on the main thread through handler, not on the reader
                        // thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onTrackInfo(info);
                            }
                        });
                    }
                }
            }).start();
        } else {
            infoFallback = new ShowTrackInfoRunnable(this, item);
            // Posted, not run inline, so it runs on a later turn of the main loop and
            // cancelInfoFallback can still remove it until then.
            handler.post(infoFallback);
        }
    }

    /**
     * Returns null when the file cannot be read, so that the timeout answers.
     */
    private static TrackInfo readTags(final String path) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            // extractMetadata gives null for a missing tag; trackInfoText skips null lines.
            return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
        } catch (final RuntimeException e) {
            return null;
        } finally {
            try {
                // Released in finally so the retriever is freed after success and failure alike;
                // an exception from release is ignored.
                retriever.release();
            } catch (final Exception e) {
                // nothing left to free
            }
        }
    }

    void cancelInfoTimeout() {
        // Removing and nulling the runnable makes repeated calls harmless.
        if (infoTimeout != null) {
            handler.removeCallbacks(infoTimeout);
            infoTimeout = null;
        }
    }

    void cancelInfoFallback() {
        if (infoFallback != null) {
            handler.removeCallbacks(infoFallback);
            infoFallback = null;
        }
    }

    void updateTrackInfoDialog() {
        // showDialog builds dialog 2 once through onCreateDialog and then reuses it, so later
        // requests need this refresh; before the first show there is nothing to update and
        // onCreateDialog reads the fields itself.
        if (trackInfoDialog != null) {
            trackInfoDialog.setTitle(infoTitle);
            trackInfoDialog.setMessage(trackInfoText());
        }
    }

    private String trackInfoText() {
        final StringBuilder text = new StringBuilder();
        // Example: artist "A", album null, genre "", notes "" and description "D" give "A\nD",
        // with a newline only between lines that are kept.
        for (final String line : new String[]{infoArtist, infoAlbum, infoGenre, infoNotes, infoDescription}) {
            if (line != null && line.length() > 0) {
                text.append(text.length() > 0 ? "\n" : "").append(line);
            }
        }
        return text.toString();
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        if (id == 2) {
            // A null listener on OK just dismisses the dialog.
            trackInfoDialog = new AlertDialog.Builder(this)
                    .setTitle(infoTitle)
                    .setMessage(trackInfoText())
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            return trackInfoDialog;
        } else if (id == 3) {
            // Indeterminate and without a message; it is built anew after each removeDialog(3).
            final ProgressDialog waiting = new ProgressDialog(this);
            waiting.setIndeterminate(true);
            return waiting;
        }
        return super.onCreateDialog(id);
    }
}
