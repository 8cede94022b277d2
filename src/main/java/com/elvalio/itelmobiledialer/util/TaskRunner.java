/*
 * Queues Task objects on one shared background thread, so they run one at a time in the order run
 * was called.
 */
package com.elvalio.itelmobiledialer.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs tasks one after another on a background thread.
 */
public final class TaskRunner {

    /**
     * A task that blocks holds up every task queued after it.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    /** Work to run off the main thread; a task that overrides nothing does nothing. */
    public static class Task implements Runnable {
        @Override
        public void run() {
        }
    }

    public static void run(Task task) {
        EXECUTOR.execute(task);
    }
}
