/*
 * Runnable that removes dialog 3 from the player and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.norretor.songs.fnichelb;

import android.widget.Toast;

final class ToastFailureTask implements Runnable {
	final Audioplayer_1589305403_76e5df0257 outer;
	
	ToastFailureTask(Audioplayer_1589305403_76e5df0257 outer) {
		this.outer = outer;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
			.show();
	}
}
