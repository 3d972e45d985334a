/*
 * Callback for a track-info result; implementations here also handle a null TrackInfo.
 */
package com.norretor.songs.fnichelb;

interface InfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
