/*
 * Listens for track loading on behalf of one AudioItem: each load result is passed with that item
 * to the player's onTrackLoaded, and messages with codes -3 or -1 become its trackLoadError.
 */
package com.norretor.songs.fnichelb;

final class PlaylistLoadCallback implements
		Loader.TrackLoadListener {
	final Audioplayer_1589305403_76e5df0257 outer;
	final AudioItem item;
	
	PlaylistLoadCallback(Audioplayer_1589305403_76e5df0257 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadResult result) {
		outer.onTrackLoaded(item, result);
	}
	
    @Override
    public final void onMessage(String message, int code) {
        // Only codes -3 and -1 record the message. Other codes leave trackLoadError unchanged.
        if (code == -3 || code == -1) 
            outer.trackLoadError = message;
        
    }
}
