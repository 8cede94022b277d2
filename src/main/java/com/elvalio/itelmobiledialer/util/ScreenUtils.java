package com.elvalio.itelmobiledialer.util;

import android.content.Context;

/**
 * Display measures.
 */
public final class ScreenUtils {

    /** Height of the display in pixels. */
    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
