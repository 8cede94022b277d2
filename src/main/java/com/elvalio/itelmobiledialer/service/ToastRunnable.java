/*
 * Shows the stored message as a long Toast, with the service as context. Toast.makeText needs a
 * thread with a Looper, so this must run on such a thread, for example through a main-thread
 * handler.
 */
package com.elvalio.itelmobiledialer.service;

import android.widget.Toast;

final class ToastRunnable implements Runnable {

    private final DialerService service;

    private final String message;

    ToastRunnable(final DialerService service, final String message) {
        super();
        this.service = service;
        this.message = message;
    }

    @Override
    public final void run() {
        Toast.makeText(service,
                message,
                Toast.LENGTH_LONG).show();
    }
}
