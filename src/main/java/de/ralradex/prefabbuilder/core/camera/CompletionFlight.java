/*
 * Plays a camera flight for a site's owner once the site is complete. siteCompleted checks the
 * per-player switch and waits DELAY_MS on the shared executor. It then checks again that the owner
 * is online and in the site's world, and hands play to that world's thread. play reads the owner's
 * position, head rotation and eye height from the entity store and turns the blueprint bounds into
 * a world box. It gets the circle from OrbitPath and sends one camera sequence that ends back at
 * the eye with the earlier view.
 */
package de.ralradex.prefabbuilder.core.camera;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.protocol.EasingType;
import com.hypixel.hytale.server.core.modules.camera.CameraSequenceBuilder;
import com.hypixel.hytale.server.core.modules.entity.component.HeadRotation;
import com.hypixel.hytale.server.core.modules.entity.component.ModelComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.ralradex.prefabbuilder.core.blueprint.Blueprint;
import de.ralradex.prefabbuilder.core.site.BuildSite;
import de.ralradex.prefabbuilder.core.world.WorldThread;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.joml.Vector3d;

/**
 * Kameraflug um ein Projekt, sobald es fertig ist. Die Kamera kreist einmal um das Projekt und
 * fährt danach zurück auf die Augenposition des Besitzers.
 */
public final class CompletionFlight {

    /** So weit darf der Besitzer höchstens von der Baustelle weg sein. */
    private static final double MAX_DISTANCE = 96.0;

    /** Verzögerung vor dem Flug. */
    private static final long DELAY_MS = 800L;

    /** Rückfahrt zur ursprünglichen Kameraposition. */
    private static final float RETURN_SECONDS = 1.6f;

    /** Letzter Keyframe am Ziel. */
    private static final float END_HOLD_SECONDS = 0.3f;

    /**
     * Used only to delay the flight; once it rejects tasks, completions pass without a flight.
     */
    private final ScheduledExecutorService executor;
    /** Ob die Kamera für diesen Spieler fliegen soll. */
    private final Predicate<UUID> enabled;

    public CompletionFlight(ScheduledExecutorService executor, Predicate<UUID> enabled) {
        this.executor = executor;
        this.enabled = enabled;
    }

    /**
     * Der Besitzer bekommt seinen Flug, solange er online ist und in der Welt der Baustelle steht.
     */
    public void siteCompleted(BuildSite site) {
        // The switch is read once, when the site completes; the delayed task does not ask it
        // again.
        if (!this.enabled.test(site.owner)) return;
        try {
            this.executor.schedule(() -> {
                // Everything is looked up again after the delay, because the owner may have left
                // or changed world in the meantime; any failed check drops the flight without a
                // message.
                PlayerRef player = Universe.get().getPlayer(site.owner);
                if (player == null) return;
                World world = WorldThread.worldOf(player);
                if (world == null || !world.getName().equals(site.world)) return;
                // play reads entity components, so it runs on the world's own thread rather than
                // on the executor thread; its boolean result is not used here.
                WorldThread.run(world, "Kameraflug", () -> play(player, site));
            }, DELAY_MS, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException ignored) {
            // Executor nimmt nichts mehr an – dann eben kein Flug
        }
    }

    /**
     * Baut den Bogen um das Projekt und schickt ihn an den Client des Besitzers.
     *
     * @return {@code true}, wenn der Flug gesendet wurde
     */
    public static boolean play(PlayerRef player, BuildSite site) {
        Blueprint bp = site.blueprint();
        Ref<EntityStore> ref = player.getReference();
        // An empty blueprint gives no box to circle, and a stale entity ref cannot be read, so
        // both end the flight before any store access.
        if (bp == null || bp.size() == 0 || ref == null || !ref.isValid()) return false;

        Store<EntityStore> store = ref.getStore();
        TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
        HeadRotation head = store.getComponent(ref, HeadRotation.getComponentType());
        if (transform == null || head == null) return false;

        // Auge = Füße + Eye-Height des Player-Models
        Vector3d pos = transform.getPosition();
        // Squared distances avoid a square root: the limit is 96 * 96 = 9216, so an owner 100
        // blocks from the site bounds (10000) gets no flight.
        if (site.distanceSqToBounds(pos.x(), pos.y(), pos.z()) > MAX_DISTANCE * MAX_DISTANCE) return false;
        ModelComponent model = store.getComponent(ref, ModelComponent.getComponentType());
        // Without a model component the eye is assumed 1.6 blocks above the feet.
        float eyeHeight = model != null ? model.getModel().getEyeHeight(ref, store) : 1.6f;
        Vector3d eye = new Vector3d(pos.x(), pos.y() + eyeHeight, pos.z());
        // The view direction at the time of the flight is the one the camera returns to at the
        // end.
        Rotation3f look = new Rotation3f(head.getRotation());

        // Projektbox in Weltkoordinaten – siehe OrbitPath
        int[] box = {
                site.originX + bp.minX(), site.originY + bp.minY(), site.originZ + bp.minZ(),
                bp.sizeX(), bp.sizeY(), bp.sizeZ()
        };
        // The box layout is the one OrbitPath.orbit expects, and passing the eye's x/z places the
        // approach point on the side of the circle facing the owner.
        List<OrbitPath.Point> path = OrbitPath.orbit(box, eye.x(), eye.z());

        // Anfahrt weich, Kreis linear, Ende weich auslaufen
        CameraSequenceBuilder seq = new CameraSequenceBuilder().addFlag((byte) 1).addFlag((byte) 4);
        for (int i = 0; i < path.size(); i++) {
            OrbitPath.Point p = path.get(i);
            // With 25 points, index 0 is the approach (SineInOut), index 1 starts the circle
            // speeding up, index 24 slows it down, and indices 2 to 23 run at even speed.
            EasingType easing = i == 0 ? EasingType.SineInOut
                    : i == 1 ? EasingType.SineIn
                    : i == path.size() - 1 ? EasingType.SineOut
                    : EasingType.Linear;
            // Every orbit keyframe looks at the project centre; p.seconds() is how long the camera
            // takes to reach this point from the previous one.
            seq.keyframeLookingAt(new Vector3d(p.x(), p.y(), p.z()),
                    new Vector3d(p.lookX(), p.lookY(), p.lookZ()), p.seconds(), easing);
        }
        // Zum Schluss zurück auf die Augenposition und dort kurz halten
        seq.keyframe(eye, look, RETURN_SECONDS, EasingType.SineInOut)
                .keyframe(eye, look, END_HOLD_SECONDS, EasingType.Linear)
                .sendTo(player);
        // true is returned only after the sequence has been handed to sendTo.
        return true;
    }

}
