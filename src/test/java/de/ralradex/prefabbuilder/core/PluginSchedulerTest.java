/*
 * The plugin's scheduler over the host task registry: a delayed Callable that shutdownNow cancels
 * before it ran ends a waiting get with a cancellation instead of blocking.
 */
package de.ralradex.prefabbuilder.core;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.hypixel.hytale.server.core.task.TaskRegistry;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class PluginSchedulerTest {

    @Test
    void shutdownNowCancelsADelayedCallable() {
        TaskRegistry registry = new TaskRegistry();
        PluginScheduler scheduler = new PluginScheduler(registry);
        ScheduledFuture<String> later = scheduler.schedule(() -> "ran", 1, TimeUnit.HOURS);
        scheduler.shutdownNow();
        assertThrows(CancellationException.class, () -> later.get(2, TimeUnit.SECONDS));
        registry.shutdown();
    }
}
