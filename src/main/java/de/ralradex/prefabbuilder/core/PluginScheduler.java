/*
 * Adapts the host TaskRegistry to a ScheduledExecutorService so core components can use standard
 * executor calls. One-shot futures, including those from execute and the Callable overload, go
 * into the once set. Repeating futures go into the periodic set. Both sets are pruned of finished
 * futures on every add. The shutdown flag rejects new work with RejectedExecutionException.
 * shutdown cancels only the periodic tasks, awaitTermination waits for the one-shot tasks, and
 * shutdownNow also cancels those with interruption. An IllegalStateException from the registry is
 * rethrown as RejectedExecutionException, the exception that executor callers handle.
 */
package de.ralradex.prefabbuilder.core;

import com.hypixel.hytale.server.core.task.TaskRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Delayed;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Zeitplaner auf Basis des vom Host bereitgestellten {@link TaskRegistry}.
 * Er merkt sich einmalige und periodische Aufträge getrennt, damit sie beim
 * Beenden storniert bzw. abgewartet werden können.
 */
public final class PluginScheduler extends AbstractExecutorService
        implements ScheduledExecutorService {

    private final TaskRegistry registry;
    /**
     * Concurrent key sets, because tasks are scheduled from several threads while shutdown and
     * awaitTermination iterate over them.
     */
    private final Set<ScheduledFuture<?>> once = ConcurrentHashMap.newKeySet();
    private final Set<ScheduledFuture<?>> periodic = ConcurrentHashMap.newKeySet();
    /**
     * Set once by shutdown and never cleared, so the scheduler cannot be reopened.
     */
    private volatile boolean shutdown;

    public PluginScheduler(TaskRegistry registry) {
        this.registry = registry;
    }

    private void checkOpen() {
        if (shutdown) {
            throw new RejectedExecutionException("PrefabBuilder-Zeitplaner ist beendet");
        }
    }

    private static RejectedExecutionException rejected(IllegalStateException e) {
        return new RejectedExecutionException(e.getMessage(), e);
    }

    private <F extends ScheduledFuture<?>> F trackOnce(F f) {
        // Done futures are removed before each add, so the set holds only pending or running work
        // rather than every task ever scheduled.
        once.removeIf(Future::isDone);
        once.add(f);
        return f;
    }

    private <F extends ScheduledFuture<?>> F trackPeriodic(F f) {
        periodic.removeIf(Future::isDone);
        periodic.add(f);
        // A shutdown between the open check and the add has already cleared the set, so the task
        // is cancelled here instead.
        if (shutdown) f.cancel(false);
        return f;
    }

    // java.util.concurrent.Executor

    @Override
    public void execute(Runnable command) {
        // Turns execute into a zero-delay one-shot, so it is tracked in once and counts toward
        // awaitTermination.
        schedule(command, 0, TimeUnit.MILLISECONDS);
    }

    // ScheduledExecutorService

    @Override
    public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
        checkOpen();
        try {
            return trackOnce(registry.schedule(command, delay, unit));
        } catch (IllegalStateException e) {
            throw rejected(e);
        }
    }

    @Override
    public <V> ScheduledFuture<V> schedule(Callable<V> callable, long delay, TimeUnit unit) {
        // The Callable is wrapped in a FutureTask, which runs as the scheduled Runnable and keeps
        // the result. The returned CallableFuture gives access to that result through the timer's
        // scheduling, and it stands in the once set for the timer, so shutdownNow cancels the
        // FutureTask too and a waiting get ends.
        FutureTask<V> task = new FutureTask<>(callable);
        ScheduledFuture<?> timer = schedule(task, delay, unit);
        once.remove(timer);
        return trackOnce(new CallableFuture<>(task, timer));
    }

    @Override
    public ScheduledFuture<?> scheduleAtFixedRate(
            Runnable command, long initialDelay, long period, TimeUnit unit) {
        checkOpen();
        try {
            return trackPeriodic(registry.scheduleAtFixedRate(command, initialDelay, period, unit));
        } catch (IllegalStateException e) {
            throw rejected(e);
        }
    }

    @Override
    public ScheduledFuture<?> scheduleWithFixedDelay(
            Runnable command, long initialDelay, long delay, TimeUnit unit) {
        checkOpen();
        try {
            return trackPeriodic(registry.scheduleWithFixedDelay(command, initialDelay, delay, unit));
        } catch (IllegalStateException e) {
            throw rejected(e);
        }
    }

    // ExecutorService

    @Override
    public void shutdown() {
        // Periodic tasks are cancelled without interruption. One-shot tasks keep running or stay
        // queued, so awaitTermination can drain them.
        shutdown = true;
        for (ScheduledFuture<?> f : periodic) {
            f.cancel(false);
        }
        periodic.clear();
    }

    @Override
    public List<Runnable> shutdownNow() {
        shutdown();
        for (ScheduledFuture<?> f : once) {
            // Pending one-shot tasks are cancelled with interruption allowed.
            f.cancel(true);
        }
        once.clear();
        // Always returns an empty list.
        return new ArrayList<>();
    }

    @Override
    public boolean isShutdown() {
        return shutdown;
    }

    @Override
    public boolean isTerminated() {
        // Counts as terminated only after shutdown, and once every tracked one-shot future is done
        // or cancelled.
        return shutdown && once.stream().allMatch(Future::isDone);
    }

    @Override
    public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        // A single deadline is computed up front, so the total wait across all futures stays
        // within the timeout.
        long deadline = System.nanoTime() + unit.toNanos(timeout);
        // Iterates a snapshot, because tasks may finish or be pruned from the set during the wait.
        for (ScheduledFuture<?> f : List.copyOf(once)) {
            long left = deadline - System.nanoTime();
            if (left <= 0) {
                return isTerminated();
            }
            try {
                // A task's failure or cancellation is ignored here, but running out of time
                // returns false immediately.
                f.get(left, TimeUnit.NANOSECONDS);
            } catch (ExecutionException | CancellationException ignored) {
                // einzelnes Fehlschlagen beendet nicht – hier geht es ums Leerlaufen
            } catch (TimeoutException e) {
                return false;
            }
        }
        return isTerminated();
    }

    /** Verbindet das Ergebnis eines Callable mit dem Timer, der es ausführt. */
    private record CallableFuture<V>(FutureTask<V> task, ScheduledFuture<?> timer)
            implements ScheduledFuture<V> {
        @Override public long getDelay(TimeUnit unit) { return timer.getDelay(unit); }
        @Override public int compareTo(Delayed o) { return timer.compareTo(o); }

        @Override
        public boolean cancel(boolean mayInterrupt) {
            timer.cancel(mayInterrupt);
            // Both are cancelled: the timer so the task never starts, and the FutureTask so get
            // reports cancellation.
            return task.cancel(mayInterrupt);
        }
        @Override public boolean isCancelled() { return task.isCancelled(); }
        /**
         * A timer cancelled before it ran means the task will never complete, so that case also
         * counts as done.
         */
        @Override public boolean isDone() { return task.isDone() || timer.isCancelled(); }
        @Override public V get() throws InterruptedException, ExecutionException { return task.get(); }
        @Override
        public V get(long t, TimeUnit u) throws InterruptedException, ExecutionException, TimeoutException {
            return task.get(t, u);
        }
    }
}
