/*
 * Static helper that must be given a context before it can report a network; it keeps no other
 * state.
 */
package com.norretor.songs.fnichelb;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether a network is up, through the ConnectivityManager of the application context that
 * AudioCacheService hands it once.
 */
final class NetworkUtils {
    private static Context context;

    private NetworkUtils() {
    }

    static void setContext(final Context applicationContext) {
        context = applicationContext;
    }

    static boolean isAvailable() {
        // Before setContext runs, no network is reported.
        if (context == null) {
            return false;
        }
        final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // A missing ConnectivityManager or no active network both count as no connection.
        return info != null && info.isConnected();
    }
}
