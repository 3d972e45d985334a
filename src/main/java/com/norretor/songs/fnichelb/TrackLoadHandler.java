package com.norretor.songs.fnichelb;

final class TrackLoadHandler implements Loader.TrackLoadListener {
    final Audioplayer_1589305403_76e5df0257 outer;
    final AudioItem item;

    TrackLoadHandler(Audioplayer_1589305403_76e5df0257 paramAudioplayer, AudioItem paramAudioItem) {
        outer = paramAudioplayer;
        item = paramAudioItem;
    }

    @Override
    public final void onLoaded(LoadResult paramTrackResult) {
        outer.onTrackLoaded(item, paramTrackResult);
    }

    @Override
    public final void onMessage(String paramString, int paramInt) {
        // Only codes -3 and -1 record the message. Any other code is ignored and nothing reaches
        // the activity.
        if (paramInt == -3 || paramInt == -1) {
            outer.trackLoadError = paramString;
        }
    }
}
