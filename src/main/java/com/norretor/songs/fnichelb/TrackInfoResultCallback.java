/*
 * Takes the tag lookup result for one AudioItem, fills the activity's info fields from the tags
 * and the item, and shows dialog 2.
 */
package com.norretor.songs.fnichelb;

final class TrackInfoResultCallback implements InfoCallback {
	final Audioplayer_1589305403_76e5df0257 outer;
	final AudioItem item;
	
	TrackInfoResultCallback(Audioplayer_1589305403_76e5df0257 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo result) {
		outer.removeDialog(3);
		
		outer.cancelInfoTimeout();
		
		outer.infoTitle = item.title;
		
		// A missing result still shows the dialog, with empty artist, album and genre fields
		// rather than values left from the previous track.
		if (result != null) {
			outer.infoArtist = result.artist;
			outer.infoAlbum = result.album;
			outer.infoGenre = result.genre;
		} else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
		}
		// Notes are always cleared, since neither the result nor the item gives a value for them.
		outer.infoNotes = "";
		outer.infoDescription = item.description;
		
		outer.updateTrackInfoDialog();
		
		// trackInfoReady becomes true only on this success path and in ShowTrackInfoTask, never in
		// the error runnables.
		outer.trackInfoReady = true;
		outer.cancelInfoFallback();
		outer.showDialog(2);
	}
}
