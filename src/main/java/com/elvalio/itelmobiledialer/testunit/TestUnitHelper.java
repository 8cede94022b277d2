/*
 * Logs where it was called from, for tracing by hand.
 */
package com.elvalio.itelmobiledialer.testunit;

import android.util.Log;

/**
 * Traces for checking the service's flow by hand.
 */
public final class TestUnitHelper {

    /**
     * Logs the class, method and line that called it.
     */
    public static void trace() {
        // Index 0 is trace itself, so index 1 is its caller.
        StackTraceElement caller = new Throwable().getStackTrace()[1];
        Log.d("TestUnitHelper", caller.getClassName() + "." + caller.getMethodName() + ":" + caller.getLineNumber());
    }
}
