package com.norretor.songs.fnichelb;

final class TrackInfoCallback implements InfoCallback {
	final Audioplayer_1589306196_5696912526 outer;
	final AudioItem item;
	
	TrackInfoCallback(Audioplayer_1589306196_5696912526 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo result) {
		outer.removeDialog(3);
		
		Audioplayer_1589306196_5696912526.access$5300(outer);
		
		outer.trackTitle = item.title;
		
		// A missing result still shows the dialog, with empty image, description and page fields
		// rather than values left from the previous track.
		if (result != null) {
			outer.trackImageUrl = result.imageUrl;
			outer.trackDescription = result.description;
			outer.trackPageUrl = result.pageUrl;
		} else {
			outer.trackImageUrl = "";
			outer.trackDescription = "";
			outer.trackPageUrl = "";
		}
		outer.trackNotes = "";
		outer.trackUrl = item.url;
		
		Audioplayer_1589306196_5696912526.access$5100(outer);
		
		outer.trackInfoReady = true;
		Audioplayer_1589306196_5696912526.access$5500(outer);
		outer.showDialog(2);
	}
}
