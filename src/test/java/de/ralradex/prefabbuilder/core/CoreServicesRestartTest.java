/*
 * Admin server settings and player prefs survive a restart: what one CoreServices saves, the next
 * one built on the same data folder reads back. A broken settings file must not stop the start.
 */
package de.ralradex.prefabbuilder.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test gets its own temporary data folder, so the two CoreServices in the restart test share
 * one folder and nothing carries over from one test to the other.
 */
class CoreServicesRestartTest {

    @TempDir
    Path data;

    @Test
    void settingsAndPrefsSurviveARestart() throws Exception {
        UUID player = UUID.randomUUID();
        // The first instance gets this executor, and it is drained before the second instance is
        // built. Anything the first instance scheduled on it has then run before the files are
        // read back. Without the await, the second read could race those writes.
        ScheduledExecutorService io = Executors.newSingleThreadScheduledExecutor();
        CoreServices first = new CoreServices(data, name -> null, io);
        CoreSettings s = new CoreSettings();
        s.maxSitesPerPlayer = 9;
        s.autoBuildChests = true;
        first.updateSettings(s);
        first.prefs().get(player).language = "de";
        first.prefs().get(player).lastView = "SITES";
        first.prefs().save();
        io.shutdown();
        io.awaitTermination(10, TimeUnit.SECONDS);

        // A new executor is needed here because io has already been shut down.
        CoreServices second = new CoreServices(data, name -> null, Executors.newSingleThreadScheduledExecutor());
        assertEquals(9, second.settings().maxSitesPerPlayer);
        assertEquals(true, second.settings().autoBuildChests);
        assertEquals("de", second.prefs().get(player).language);
        assertEquals("SITES", second.prefs().get(player).lastView);
    }

    @Test
    void brokenSettingsFileStartsWithDefaults() throws Exception {
        // The JSON breaks off after "maxMarkers": and cannot be parsed. The check expects the
        // default chestRadius rather than 99, so the readable field before the break must not be
        // taken over on its own.
        Files.writeString(data.resolve("settings.json"), "{\"chestRadius\": 99, \"maxMarkers\": ");
        CoreServices core = new CoreServices(data, name -> null, Executors.newSingleThreadScheduledExecutor());
        assertEquals(new CoreSettings().chestRadius, core.settings().chestRadius);
    }
}
