/*
 * Names each stage of a playlist's load, expand and save with its outcomes; since values persist
 * by name, renaming a constant breaks matching.
 */
package com.norretor.songs.fnichelb;

/**
 * The status of the playlist that the PlaylistManager services persist in their shared
 * preferences, stored by name.
 */
enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
