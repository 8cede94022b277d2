/*
 * Runs a daemon loop that decides when to send the next REGISTER through SIPProvider: once
 * SIPProvider.registered holds, it waits until shortly before the granted expiry, and otherwise it
 * backs off from the last attempt sent. The timing state it reads lives on the provider, along
 * with the static active flag. It therefore sleeps in slices of at most a second and re-checks
 * that state each time. stopRunning sets the stop flag and interrupts the sleep.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.util.Log;

/**
 * Keeps the SIP registration alive: sends REGISTER every few seconds until the switch has
 * answered 200 OK, then again shortly before the granted time runs out. It ends when stopRunning
 * is called (pause, shutdown) or the switch refuses the credentials.
 */
public final class SipRegistrationThread extends Thread {

    /** Seconds before expiry at which the registration is refreshed. */
    private static final int REFRESH_MARGIN = 10;
    /** Seconds between attempts while no 200 OK has come. */
    private static final int RETRY_INTERVAL = 5;

    private final SIPProvider provider;
    /** True while the loop runs. */
    public volatile boolean running = false;
    /** Set to end the loop. */
    public volatile boolean stopped = false;

    SipRegistrationThread(SIPProvider provider) {
        super("SipRegistrationThread");
        this.provider = provider;
        setDaemon(true);
    }

    void stopRunning() {
        stopped = true;
        interrupt();
    }

    @Override
    public void run() {
        running = true;
        try {
            while (!stopped && SIPProvider.active) {
                long now = System.currentTimeMillis();
                long due;
                if (SIPProvider.registered) {
                    // Example: with registrationExpires 60 the refresh falls due 50 s after
                    // lastRegistrationTime, and grants of 15 s or less still wait at least 5 s.
                    due = provider.lastRegistrationTime + Math.max(provider.registrationExpires - REFRESH_MARGIN, RETRY_INTERVAL) * 1000L;
                } else {
                    // The wait grows with retryCount: 5 s after the last attempt at count 0, 10 s
                    // at count 1, and a cap of 30 s from count 5 on.
                    due = provider.lastRegistrationSent + RETRY_INTERVAL * 1000L * Math.min(provider.retryCount + 1, 6);
                }
                if (now >= due && !provider.credentialsRefused) {
                    provider.sendRegistration(SIPProvider.REGISTRATION_EXPIRES);
                    continue;
                }
                try {
                    // The sleep lasts at most 1 s so flag changes are seen soon, and at least 100
                    // ms so a past-due time with refused credentials does not spin.
                    Thread.sleep(Math.max(100L, Math.min(due - now, 1000L)));
                } catch (InterruptedException e) {
                    // woken to look again: a new attempt, a pause or a stop
                }
            }
        } catch (Exception e) {
            Log.e("SipRegistrationThread", "registration loop ended", e);
        } finally {
            running = false;
        }
    }
}
