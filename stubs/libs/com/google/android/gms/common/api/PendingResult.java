// Stand-in for Google Play services' PendingResult (com.google.android.gms.common.api
// .PendingResult; the app never names it, only calls setResultCallback and await on it), which no
// registry serves here.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A request under way. Its work starts at once on the requests' own thread, one request after
 * another in the order they were made, whether or not anyone asks for the answer; the answer
 * can be waited for or handed to a callback on the main thread.
 */
public final class PendingResult<R extends Result> {

    /** The work that makes a request's answer. */
    public interface Work<R extends Result> {
        R run();
    }

    private static final ExecutorService REQUESTS = Executors.newSingleThreadExecutor();

    private R result;
    private ResultCallback<? super R> callback;

    public PendingResult(final Work<R> work) {
        REQUESTS.execute(new Runnable() {
            @Override
            public void run() {
                R answer = work.run();
                synchronized (PendingResult.this) {
                    result = answer;
                    PendingResult.this.notifyAll();
                    if (callback != null) {
                        deliver(callback, answer);
                    }
                }
            }
        });
    }

    /** callback gets the answer on the main thread once it is there. */
    public synchronized void setResultCallback(ResultCallback<? super R> callback) {
        if (result != null) {
            deliver(callback, result);
        } else {
            this.callback = callback;
        }
    }

    /** Blocks until the answer is there and returns it. Not for the main thread. */
    public synchronized R await() {
        // No main-thread check here; Play services' await throws IllegalStateException when called
        // on the UI thread.
        while (result == null) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // Play services' await gives a result with an interrupted status instead of
                // throwing.
                throw new IllegalStateException(e);
            }
        }
        return result;
    }

    private static <R extends Result> void deliver(final ResultCallback<? super R> callback, final R answer) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(answer);
            }
        });
    }
}
