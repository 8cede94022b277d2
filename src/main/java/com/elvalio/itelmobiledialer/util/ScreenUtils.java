/*
 * Reads the display's pixel size from the context's resources and converts dp to pixels with the
 * same DisplayMetrics.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.util.TypedValue;

/**
 * Display measures.
 */
public final class ScreenUtils {

    /** Height of the display in pixels. */
    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /** Width of the display in pixels. */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** dp density-independent pixels in pixels on this display, e.g. 96 gives 288 at 3x. */
    public static int dpToPx(float dp, Context context) {
        // applyDimension multiplies by the display density and the cast drops the fraction: 10.5
        // dp at density 1.5 gives 15.75, then 15.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
