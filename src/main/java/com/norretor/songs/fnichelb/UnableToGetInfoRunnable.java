/*
 * Does the same two steps as TrackInfoErrorTask and holds no state besides its owner activity.
 */
package com.norretor.songs.fnichelb;

import android.widget.Toast;

/**
 * Runnable to notify the user that it was not possible to get further details on the track he just selected
 */
final class UnableToGetInfoRunnable implements Runnable {
    final Audioplayer_1589305403_76e5df0257 owner;

    UnableToGetInfoRunnable(final Audioplayer_1589305403_76e5df0257 caller) {
        this.owner = caller;
    }

    @Override
    public final void run() {
        // The progress dialog is removed first. The owner is the Context for the long toast.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
