package com.norretor.songs.fnichelb;

final class PlaylistLoadCallback implements
		ResultListener.TrackLoadListener {
	final Audioplayer_1589306196_5696912526 outer;
	final AudioItem item;
	
	PlaylistLoadCallback(Audioplayer_1589306196_5696912526 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(TrackResult result) {
		// Hands the result back to the player together with the item it was requested for.
		Audioplayer_1589306196_5696912526.access$3300(outer, item, result);
	}
	
    @Override
    public final void onStatus(String url, int responseOK) {
        // Only codes -3 and -1 record the URL as failing. Other codes leave errorUrl unchanged.
        if (responseOK == -3 || responseOK == -1) 
            outer.errorUrl = url;
        
    }
}
