/*
 * Immutable; Loader builds it from the cache's file path for the item.
 */
package com.norretor.songs.fnichelb;

/**
 * What a {@link Loader} hands back: the path of the track's cached file.
 */
final class LoadResult {
    final String path;

    LoadResult(final String path) {
        this.path = path;
    }
}
