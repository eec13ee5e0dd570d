/*
 * Runs tasks on a world's own thread and looks up worlds, turning failures into false or null
 * instead of exceptions. guarded() wraps a task so its runtime and linkage errors are logged with
 * a label, and run() uses that wrapper for both inline and queued execution.
 */
package de.ralradex.prefabbuilder.core.world;

import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;

import javax.annotation.Nullable;

public final class WorldThread {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    private WorldThread() {
    }

    public static Runnable guarded(String what, Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (RuntimeException | LinkageError e) {

                LOGGER.atWarning().withCause(e).log("PrefabBuilder: Fehler in %s", what);
            }
        };
    }

    /**
     * Runs the task immediately when already on the world's thread, and otherwise queues it with
     * execute(). True means the task ran or was queued, not that it succeeded, because guarded()
     * swallows its errors. False means there is no live world or the queue refused the task.
     */
    public static boolean run(@Nullable World world, String what, Runnable task) {
        if (world == null || !world.isAlive()) {
            return false;
        }
        Runnable guarded = guarded(what, task);
        if (world.isInThread()) {

            guarded.run();
            return true;
        }
        try {
            world.execute(guarded);
            return true;
        } catch (RuntimeException e) {

            return false;
        }
    }

    /**
     * Resolves the player's current world by UUID; returns null for a missing player or world
     * UUID, or when the lookup throws.
     */
    @Nullable
    public static World worldOf(@Nullable PlayerRef player) {
        if (player == null || player.getWorldUuid() == null) {
            return null;
        }
        try {
            return Universe.get().getWorld(player.getWorldUuid());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Same as worldOf(), but looks the world up by name; a null name or a failed lookup gives
     * null.
     */
    @Nullable
    public static World worldByName(@Nullable String name) {
        if (name == null) {
            return null;
        }
        try {
            return Universe.get().getWorld(name);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
