/*
 * Answers two questions from the current resources with no state of its own: whether the
 * screen-size bucket is large or bigger, and how wide the display is in pixels.
 */
package com.norretor.songs.fnichelb;

import android.content.Context;
import android.content.res.Configuration;

/**
 * What ColumnGridLayoutManager asks of the screen.
 */
final class ScreenUtils {
    private ScreenUtils() {
    }

    /**
     * A tablet has a large or extra-large screen.
     */
    static boolean isTablet(final Context context) {
        // The mask keeps only the size bits of screenLayout. The size values rise from small to
        // xlarge, so >= LARGE accepts both large and xlarge.
        final int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The width of the screen in pixels.
     */
    static int getScreenWidth(final Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
