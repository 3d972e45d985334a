/*
 * Ties a track load to one item: a finished load goes to the activity's onTrackLoaded with that
 * item, and failure messages with codes -3 or -1 go into the activity's trackLoadError, where the
 * last one replaces any before it.
 */
package com.norretor.songs.fnichelb;

final class Audioplayer_1589305232_4f56b9f32e_TrackLoadCallback implements Loader.TrackLoadListener {
    final Audioplayer_1589305403_76e5df0257 activity;
    final AudioItem audioItem;

    Audioplayer_1589305232_4f56b9f32e_TrackLoadCallback(Audioplayer_1589305403_76e5df0257 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        activity.onTrackLoaded(audioItem, result);
    }

    @Override
    public final void onMessage(String message, int errorCode) {
        // Only codes -3 and -1 record the message. Any other code leaves trackLoadError as it
        // was.
        switch (errorCode) {
            case -3:
                // Remember why the track could not be loaded.
                activity.trackLoadError = message;
                break;
            case -1:
                // Remember why the track could not be loaded.
                activity.trackLoadError = message;
                break;
            default:
                break;
        }
    }
}
