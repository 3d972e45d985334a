package com.norretor.songs.fnichelb;

/**
 * Shows dialog 2 with only the item's title and description, clearing every field that track info would
 * otherwise fill.
 */
final class ShowTrackDialogTask implements Runnable {
	final Audioplayer_1589305403_76e5df0257 outer;
	final AudioItem item;
	
	ShowTrackDialogTask(Audioplayer_1589305403_76e5df0257 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		
		outer.cancelInfoTimeout();
		outer.cancelInfoFallback();
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoNotes = "";
		outer.infoDescription = item.description;
		outer.updateTrackInfoDialog();
		outer.trackInfoReady = true;
		outer.showDialog(2);
	}
}
