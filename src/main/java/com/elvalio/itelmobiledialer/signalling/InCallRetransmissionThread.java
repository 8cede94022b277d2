/*
 * send records a Pending and transmits it at once, then interrupts the thread so run recomputes
 * its sleep; run wakes at most once a second, resends each entry whose nextAt has passed, and
 * drops an entry after its seventh send has gone unanswered, telling provider.onRequestTimeout.
 * The map is the only shared state and every access holds its lock. The provider must call cancel
 * when a final response arrives, or the request is still resent and finally reported as a timeout.
 * stopRunning ends the loop; a stopped thread cannot be started again, so the provider makes a new
 * one.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.util.Log;

import com.elvalio.itelmobiledialer.util.ByteArray;

import java.util.EnumMap;
import java.util.Map;

/**
 * Resends a SIP request over UDP until its answer comes (the provider then calls cancel) or it
 * has gone out seven times: after 0.5, 1, 2, 4, 4 and 4 seconds, as RFC 3261 timer E does. One
 * request per State is kept; a new one replaces the old.
 */
public final class InCallRetransmissionThread extends Thread {

    /** The kind of request being resent: the call-forwarding INFO, or the transfer REFER. */
    public enum State {
        INFO, REFER
    }

    private static final int MAX_SENDS = 7;

    private static final class Pending {
        final ByteArray request;
        int sends;
        long nextAt;

        Pending(ByteArray request) {
            this.request = request;
        }
    }

    private final SIPProvider provider;
    /**
     * At most one entry per State, guarded by its own lock; EnumMap iterates in declaration order,
     * INFO before REFER.
     */
    private final Map<State, Pending> pending = new EnumMap<State, Pending>(State.class);
    /**
     * Volatile because stopRunning is called from other threads while run reads it.
     */
    private volatile boolean stopped = false;

    InCallRetransmissionThread(SIPProvider provider) {
        super("InCallRetransmissionThread");
        this.provider = provider;
        // A daemon thread does not keep the process alive.
        setDaemon(true);
    }

    /**
     * Sends request at once and keeps resending it under state. A request whose header block is
     * not closed yet gets its closing CRLF first.
     */
    public void send(ByteArray request, State state) {
        // Closing the header block first means every resend carries the complete request.
        SIPProvider.terminate(request);
        Pending p = new Pending(request);
        synchronized (pending) {
            // A new request of the same State replaces the old one, which is then no longer resent
            // or reported.
            pending.put(state, p);
        }
        // Sent on the caller's thread before the wake-up, so the first transmission does not wait
        // for the loop.
        resend(p);
        // Breaks the current sleep so run schedules the new entry's next send.
        interrupt();
    }

    /** Stops resending the request kept under state, when its answer has come. */
    public void cancel(State state) {
        synchronized (pending) {
            pending.remove(state);
        }
    }

    void stopRunning() {
        stopped = true;
        interrupt();
    }

    private void resend(Pending p) {
        provider.send(provider.socket, p.request);
        p.sends++;
        // The wait doubles from 500 ms and is capped at 4 s: after sends 1, 2, 3, 4, 5 the next
        // send comes 500, 1000, 2000, 4000, 4000 ms later.
        p.nextAt = System.currentTimeMillis() + Math.min(500L << (p.sends - 1), 4000L);
    }

    @Override
    public void run() {
        while (!stopped) {
            long wait = 1000L;
            synchronized (pending) {
                long now = System.currentTimeMillis();
                for (State state : State.values()) {
                    Pending p = pending.get(state);
                    if (p == null) {
                        continue;
                    }
                    if (p.nextAt <= now) {
                        // Entered only once nextAt has passed after the seventh send, so the last
                        // send still gets its full 4 s before the request counts as unanswered.
                        if (p.sends >= MAX_SENDS) {
                            pending.remove(state);
                            Log.w(getName(), state + " request was not answered");
                            // Called under the map's lock, so the provider must not call send or
                            // cancel from another thread that this call waits for.
                            provider.onRequestTimeout(state);
                            continue;
                        }
                        resend(p);
                    }
                    // The sleep is at most 1 s and at least 10 ms, so a due entry never makes the
                    // loop spin.
                    wait = Math.min(wait, Math.max(10L, p.nextAt - now));
                }
            }
            try {
                // Interrupts from send and stopRunning end the sleep early; the loop then checks
                // stopped and the map again.
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                // a new request or a stop
            }
        }
    }
}
