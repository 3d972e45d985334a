/*
 * Plays one track at a time. Each start that carries a data Uri releases the current player and
 * prepares a new one asynchronously, and the new player starts itself once prepared. The service
 * cannot be bound. The static playlist field holds whatever the two playlist callbacks last passed
 * in.
 */
package com.norretor.songs.fnichelb;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the audio file of the Uri it is started with, and keeps the playlist that a
 * PlaylistManager last told it about.
 */
public class AudioService extends Service {
    /**
     * Volatile, so a playlist set on one thread is seen by every other.
     */
    static volatile Playlist playlist;
    MediaPlayer player;

    static void onPlaylistLoaded(final Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(final Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final Uri uri = intent == null ? null : intent.getData();
        // A start without a Uri leaves the current player as it is.
        if (uri != null) {
            release();
            player = new MediaPlayer();
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(final MediaPlayer preparedPlayer) {
                    preparedPlayer.start();
                }
            });
            try {
                player.setDataSource(this, uri);
                // prepareAsync returns at once; playback begins in onPrepared.
                player.prepareAsync();
            } catch (final IOException e) {
                e.printStackTrace();
                release();
            }
        }
        // The system does not restart this service with a null intent after killing it.
        return START_NOT_STICKY;
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }
}
