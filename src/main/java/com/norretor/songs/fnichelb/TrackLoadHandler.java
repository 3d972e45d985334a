package com.norretor.songs.fnichelb;

final class TrackLoadHandler implements TrackResolver.ResultListener {
    final AudioPlayerActivity outer;
    final AudioItem item;

    TrackLoadHandler(AudioPlayerActivity paramAudioplayer, AudioItem paramAudioItem) {
        outer = paramAudioplayer;
        item = paramAudioItem;
    }

    @Override
    public final void onResult(TrackResult paramTrackResult) {
        outer.onTrackLoadingComplete(item, paramTrackResult);
    }

    @Override
    public final void onError(String paramString, int paramInt) {
        // Only codes -3 and -1 record the message. Any other code is ignored and nothing reaches
        // the activity.
        if (paramInt == -3 || paramInt == -1) {
            outer.lastErrorMessage = paramString;
        }
    }
}
