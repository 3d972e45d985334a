/*
 * Passes a track load result for one audio item on to the player, and may store a load message as
 * the player's track load error.
 */
package com.norretor.songs.fnichelb;

final class TrackLoadCallback implements Loader.TrackLoadListener {
    final Audioplayer_1589305403_76e5df0257 audioPlayer;
    final AudioItem item;

    TrackLoadCallback(final Audioplayer_1589305403_76e5df0257 player, AudioItem audioItem)
    {
        audioPlayer = player;
        item = audioItem;
    }

    @Override
    public final void onLoaded(LoadResult result)
    {
        audioPlayer.onTrackLoaded(item, result);
    }

    @Override
    public final void onMessage(String errMsg, int errSubCode)
    {
        // Only sub-codes -3 and -1 are stored. A message with any other sub-code is dropped.
        if (errSubCode == -3 || errSubCode == -1) {
            audioPlayer.trackLoadError = errMsg;
        }
    }
}
