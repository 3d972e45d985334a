package com.norretor.songs.fnichelb;

/**
 * Shows dialog 2 with only the item's title and URL, clearing every field that track info would
 * otherwise fill.
 */
final class ShowTrackDialogTask implements Runnable {
	final Audioplayer_1589306196_5696912526 outer;
	final AudioItem item;
	
	ShowTrackDialogTask(Audioplayer_1589306196_5696912526 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		
		Audioplayer_1589306196_5696912526.access$5300(outer);
		Audioplayer_1589306196_5696912526.access$5500(outer);
		outer.trackTitle = item.title;
		outer.trackImageUrl = "";
		outer.trackDescription = "";
		outer.trackPageUrl = "";
		outer.trackNotes = "";
		outer.trackUrl = item.url;
		Audioplayer_1589306196_5696912526.access$5100(outer);
		outer.trackInfoReady = true;
		outer.showDialog(2);
	}
}
