/*
 * Reads the current orientation and screen width from a Context's resources.
 */
package com.branenia.justianbieberoffline;

import android.content.Context;
import android.content.res.Configuration;

/**
 * The screen's orientation and width, as the context's resources report them.
 */
public final class DisplayUtils {
    private DisplayUtils() {
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * @return the screen's width in pixels
     */
    public static int getScreenWidth(Context context) {
        // widthPixels follows the current configuration, so it changes when the device rotates.
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
