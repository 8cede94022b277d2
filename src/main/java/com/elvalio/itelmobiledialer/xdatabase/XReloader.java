/*
 * Turns a reload type into a service start: reload reads the softly held context, builds an intent
 * for CommonDataLoaderService with a boolean extra named after the type, and starts the service.
 */
package com.elvalio.itelmobiledialer.xdatabase;

import android.content.Context;
import android.content.Intent;

import com.elvalio.itelmobiledialer.service.contact.CommonDataLoaderService;

import java.lang.ref.SoftReference;

/**
 * Asks CommonDataLoaderService to reload one of its in-memory caches after a table changed.
 */
public final class XReloader {

    public enum ReloadType {
        BLOCKED_CONTACT_DATA
    }

    /**
     * Set by XDatabaseManager.prepareForOperation. Held softly, so it may be cleared; a reload
     * asked for then is skipped.
     */
    static SoftReference<Context> contextReference;

    /**
     * Starts the loader with the extra "RELOAD_" + the type's name, for example
     * RELOAD_BLOCKED_CONTACT_DATA, which the service handles in onStartCommand.
     */
    public static void reload(ReloadType type) {
        Context context = contextReference.get();
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, CommonDataLoaderService.class);
        // The extra's name comes from the constant's name, so renaming a ReloadType constant
        // changes the extra the service must look for.
        intent.putExtra("RELOAD_" + type.name(), true);
        context.startService(intent);
    }
}
