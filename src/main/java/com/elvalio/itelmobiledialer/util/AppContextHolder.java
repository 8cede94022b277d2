/*
 * Holds one static Context that static code reads in place of a passed one; it is null until
 * start-up code assigns it.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;

/**
 * The application context for code that is not handed one (static helpers, string lookups in
 * the service). It must be set once at start-up, before any of that code runs.
 */
public final class AppContextHolder {
    public static Context context;
}
