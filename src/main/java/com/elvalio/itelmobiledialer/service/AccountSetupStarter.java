/*
 * A one-shot thread that asks Android to start DialerService with an explicit intent built from
 * the given activity; like any Thread, it can be started only once.
 */
package com.elvalio.itelmobiledialer.service;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts DialerService for the operator-code screen, so that the service is running to take the
 * restart request the screen sends once the code and credentials are entered.
 */
public final class AccountSetupStarter extends Thread {

    private final Activity activity;

    public AccountSetupStarter(Activity activity) {
        super("AccountSetupStarter");
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.startService(new Intent(activity, DialerService.class));
    }
}
