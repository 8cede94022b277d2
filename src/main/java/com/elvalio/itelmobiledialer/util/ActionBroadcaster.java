/*
 * Wraps a one-word signal as a boolean extra on one of two fixed actions and sends it through
 * LocalBroadcastManager. Only receivers in this process that registered for that action see it.
 * Both methods need AppContextHolder.context to be set.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Sends one-word signals: to DialerService on its GUI action, and to the screens on the
 * dashboard action.
 */
public final class ActionBroadcaster {

    /**
     * Broadcasts the dialer GUI action with the signal as an extra key set to true; DialerService
     * acts on the key alone (for example "TYPE_FORCE_LOAD_GROUP_INFO").
     */
    public static void sendAction(String signal) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        // The value true carries nothing; receivers test whether the key is present.
        intent.putExtra(signal, true);
        LocalBroadcastManager.getInstance(AppContextHolder.context).sendBroadcast(intent);
    }

    /**
     * Broadcasts the dashboard action with the signal as an extra key set to true, as
     * CommonDataLoaderService tells the screens "TYPE_CONTACT_INFO_LOADED_SIGNAL".
     */
    public static void broadcast(String signal) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dashboardintent");
        intent.putExtra(signal, true);
        LocalBroadcastManager.getInstance(AppContextHolder.context).sendBroadcast(intent);
    }
}
