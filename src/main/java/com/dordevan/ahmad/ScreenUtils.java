/*
 * Both values come from resources, so a device's configuration can choose them without code;
 * nothing is cached, and each call reads the resource again.
 */
package com.dordevan.ahmad;

import android.content.Context;

// Screen settings read from the app's resources
public class ScreenUtils {
    // Whether grid columns follow the width
    static boolean useAdaptiveColumns(Context context) {
        return context.getResources().getBoolean(R.bool.use_adaptive_columns);
    }

    // The width, in pixels, that a grid's proposed column count is meant for
    static int getMaxWidth(Context context) {
        // getDimensionPixelSize converts the dimension to whole pixels for the current display
        // density.
        return context.getResources().getDimensionPixelSize(R.dimen.max_width);
    }
}
