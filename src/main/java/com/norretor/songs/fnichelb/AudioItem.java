/*
 * Holds a playlist track's title, description and URL in final fields set once by the constructor.
 */
package com.norretor.songs.fnichelb;

/**
 * One track of the playlist as the player lists it.
 */
final class AudioItem {
    final String title;
    final String description;
    final String url;

    AudioItem(final String title, final String description, final String url) {
        this.title = title;
        this.description = description;
        this.url = url;
    }
}
