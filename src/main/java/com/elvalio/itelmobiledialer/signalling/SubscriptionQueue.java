/*
 * Drains a sorted map of pending SUBSCRIBE and unsubscribe requests on a daemon thread, oldest id
 * first, pausing 50 ms between sends. When the map is empty the thread sleeps for up to a minute,
 * so a caller that adds an entry interrupts it to have the entry sent at once. finish, or
 * SIPProvider.active turning false, ends the loop, and a finished queue cannot be restarted.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Sends the queued presence SUBSCRIBE requests one by one, a little apart so that a whole
 * address book does not go out in one burst. Callers put a Subscription under nextId++ and
 * interrupt the thread while it runs; it waits for more until stopped.
 */
public final class SubscriptionQueue extends Thread {

    /** Pause between two SUBSCRIBE requests, in milliseconds. */
    private static final long PACE = 50L;

    private final SIPProvider provider;
    /** Waiting subscriptions, sent in the order of their ids. */
    public final ConcurrentSkipListMap<Integer, Subscription> subscriptions = new ConcurrentSkipListMap<Integer, Subscription>();
    /**
     * Key for the next entry; because keys rise, the lowest key polled first is the oldest
     * request.
     */
    public int nextId = 0;
    /** True while the loop runs. */
    public volatile boolean running = false;
    /** True once the queue has been stopped; a new queue is needed then. */
    public volatile boolean finished = false;

    /** A number to subscribe to; type 0 asks for its presence, any other type ends that subscription. */
    public final class Subscription {
        final int type;
        final String number;

        public Subscription(int type, String number) {
            this.type = type;
            this.number = number;
        }
    }

    SubscriptionQueue(SIPProvider provider) {
        super("SubscriptionQueue");
        this.provider = provider;
        setDaemon(true);
    }

    void finish() {
        finished = true;
        interrupt();
    }

    @Override
    public void run() {
        running = true;
        try {
            while (!finished && SIPProvider.active) {
                // Removes the entry as it is read, so a request that fails in sendSubscribe is not
                // retried.
                Map.Entry<Integer, Subscription> next = subscriptions.pollFirstEntry();
                try {
                    if (next == null) {
                        // Idle wait; an interrupt from a caller adding work or from finish ends it
                        // early.
                        Thread.sleep(60000L);
                        continue;
                    }
                    Subscription subscription = next.getValue();
                    // Entries with an empty number are dropped without sending.
                    if (subscription.number.length() > 0) {
                        // Type 0 sends SUBSCRIPTION_EXPIRES, and any other type sends expiry 0,
                        // which ends that subscription.
                        provider.sendSubscribe(subscription.number, subscription.type == 0 ? SIPProvider.SUBSCRIPTION_EXPIRES : 0);
                    }
                    Thread.sleep(PACE);
                } catch (InterruptedException e) {
                    // new work or a stop
                }
            }
        } catch (Exception e) {
            Log.e(getName(), "subscription loop ended", e);
        } finally {
            running = false;
            // Set here too so that a loop ended by inactivity or an exception is also seen as
            // finished, since a Thread cannot be started twice.
            finished = true;
        }
    }
}
