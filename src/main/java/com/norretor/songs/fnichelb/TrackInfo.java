/*
 * Carries artist, album and genre as one value; TrackInfoResultCallback copies the three fields
 * into the activity's info fields.
 */
package com.norretor.songs.fnichelb;

/**
 * The tags read from a track's file; each is null when the file has none.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String genre;

    TrackInfo(final String artist, final String album, final String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
