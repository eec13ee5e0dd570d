// Stand-in of the game server API: runs a plugin's one-shot and periodic tasks on a scheduled executor.
package com.hypixel.hytale.server.core.task;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class TaskRegistry {

    private static final AtomicInteger THREADS = new AtomicInteger();

    private final ScheduledExecutorService executor = new ScheduledThreadPoolExecutor(2, r -> {
        Thread t = new Thread(r, "task-" + THREADS.incrementAndGet());
        t.setDaemon(true);
        return t;
    });

    public ScheduledFuture<?> schedule(Runnable task, long delay, TimeUnit unit) {
        try {
            return executor.schedule(task, delay, unit);
        } catch (RejectedExecutionException e) {
            throw new IllegalStateException("Task registry is shut down", e);
        }
    }

    public ScheduledFuture<?> scheduleAtFixedRate(Runnable task, long initialDelay, long period, TimeUnit unit) {
        try {
            return executor.scheduleAtFixedRate(task, initialDelay, period, unit);
        } catch (RejectedExecutionException e) {
            throw new IllegalStateException("Task registry is shut down", e);
        }
    }

    public ScheduledFuture<?> scheduleWithFixedDelay(Runnable task, long initialDelay, long delay, TimeUnit unit) {
        try {
            return executor.scheduleWithFixedDelay(task, initialDelay, delay, unit);
        } catch (RejectedExecutionException e) {
            throw new IllegalStateException("Task registry is shut down", e);
        }
    }

    /** Stops the tasks: queued ones do not run any more, running ones get up to five seconds. */
    public void shutdown() {
        executor.shutdownNow();
        try {
            executor.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
