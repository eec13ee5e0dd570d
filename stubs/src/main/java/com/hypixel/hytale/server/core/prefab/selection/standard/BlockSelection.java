// Stand-in of the game server API: a set of blocks at local positions around an anchor; it can be mirrored, turned and placed into a world.
package com.hypixel.hytale.server.core.prefab.selection.standard;

import com.hypixel.hytale.math.Axis;
import com.hypixel.hytale.protocol.packets.interface_.BlockChange;
import com.hypixel.hytale.protocol.packets.interface_.EditorBlocksChange;
import com.hypixel.hytale.protocol.packets.interface_.EditorSelectionBounds;
import com.hypixel.hytale.protocol.packets.interface_.EntityChange;
import com.hypixel.hytale.protocol.packets.interface_.FluidChange;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.Rotation;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.RotationTuple;
import com.hypixel.hytale.server.core.universe.world.World;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.joml.Vector3i;

/**
 * Rotations follow RotationTuple: yaw 0 faces +Z, yaw 1 faces +X. A quarter turn about Y maps
 * (x, z) to (z, -x) and adds one to the yaw; mirroring across X maps x to -x and yaw to -yaw.
 */
public class BlockSelection {

    /** What sits at one position. */
    public record BlockHolder(int blockId, int rotation, int filler, int support) {}

    /** Visitor of every block with its local position. */
    @FunctionalInterface
    public interface BlockConsumer {
        void accept(int x, int y, int z, BlockHolder holder);
    }

    private final Map<Vector3i, BlockHolder> blocks = new LinkedHashMap<>();
    private int anchorX;
    private int anchorY;
    private int anchorZ;

    public BlockSelection() {}

    public void addBlockAtLocalPos(int x, int y, int z, int blockId, int rotation, int filler, int support) {
        blocks.put(new Vector3i(x, y, z), new BlockHolder(blockId, rotation, filler, support));
    }

    public void setAnchor(int x, int y, int z) {
        anchorX = x;
        anchorY = y;
        anchorZ = z;
    }

    public int getAnchorX() { return anchorX; }

    public int getAnchorY() { return anchorY; }

    public int getAnchorZ() { return anchorZ; }

    public int getBlockCount() { return blocks.size(); }

    public BlockSelection flip(Axis axis) {
        BlockSelection out = new BlockSelection();
        int[] a = mirror(axis, anchorX, anchorY, anchorZ);
        out.setAnchor(a[0], a[1], a[2]);
        blocks.forEach((p, h) -> {
            int[] q = mirror(axis, p.x, p.y, p.z);
            RotationTuple r = RotationTuple.get(h.rotation());
            int yaw = r.yaw().ordinal();
            int pitch = r.pitch().ordinal();
            int roll = r.roll().ordinal();
            switch (axis) {
                case X -> yaw = -yaw;
                case Z -> yaw = 2 - yaw;
                case Y -> pitch = 2 - pitch;
            }
            int rot = RotationTuple.of(Rotation.ofQuarters(yaw), Rotation.ofQuarters(pitch), Rotation.ofQuarters(roll)).index();
            out.blocks.put(new Vector3i(q[0], q[1], q[2]), new BlockHolder(h.blockId(), rot, h.filler(), h.support()));
        });
        return out;
    }

    private static int[] mirror(Axis axis, int x, int y, int z) {
        return switch (axis) {
            case X -> new int[] {-x, y, z};
            case Y -> new int[] {x, -y, z};
            case Z -> new int[] {x, y, -z};
        };
    }

    public BlockSelection rotate(Axis axis, int degrees) {
        int turns = Math.floorMod(Math.round(degrees / 90f), 4);
        BlockSelection out = new BlockSelection();
        int[] a = turn(axis, turns, anchorX, anchorY, anchorZ);
        out.setAnchor(a[0], a[1], a[2]);
        blocks.forEach((p, h) -> {
            int[] q = turn(axis, turns, p.x, p.y, p.z);
            RotationTuple r = RotationTuple.get(h.rotation());
            int yaw = r.yaw().ordinal() + (axis == Axis.Y ? turns : 0);
            int pitch = r.pitch().ordinal() + (axis == Axis.X ? turns : 0);
            int roll = r.roll().ordinal() + (axis == Axis.Z ? turns : 0);
            int rot = RotationTuple.of(Rotation.ofQuarters(yaw), Rotation.ofQuarters(pitch), Rotation.ofQuarters(roll)).index();
            out.blocks.put(new Vector3i(q[0], q[1], q[2]), new BlockHolder(h.blockId(), rot, h.filler(), h.support()));
        });
        return out;
    }

    private static int[] turn(Axis axis, int turns, int x, int y, int z) {
        for (int i = 0; i < turns; i++) {
            int t;
            switch (axis) {
                case Y -> { t = x; x = z; z = -t; }
                case X -> { t = y; y = -z; z = t; }
                case Z -> { t = x; x = -y; y = t; }
            }
        }
        return new int[] {x, y, z};
    }

    public void forEachBlock(BlockConsumer consumer) {
        blocks.forEach((p, h) -> consumer.accept(p.x, p.y, p.z, h));
    }

    /** Sets every block into the world, the anchor at the given position. */
    public void placeNoReturn(World world, Vector3i position, Object settings) {
        blocks.forEach((p, h) -> world.setBlock(position.x + p.x - anchorX, position.y + p.y - anchorY,
                position.z + p.z - anchorZ, h.blockId(), h.rotation()));
    }

    public EditorSelectionBounds toEditorSelectionBounds() {
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (Vector3i p : blocks.keySet()) {
            minX = Math.min(minX, p.x - anchorX);
            minY = Math.min(minY, p.y - anchorY);
            minZ = Math.min(minZ, p.z - anchorZ);
            maxX = Math.max(maxX, p.x - anchorX);
            maxY = Math.max(maxY, p.y - anchorY);
            maxZ = Math.max(maxZ, p.z - anchorZ);
        }
        return blocks.isEmpty() ? new EditorSelectionBounds(0, 0, 0, 0, 0, 0)
                : new EditorSelectionBounds(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /** The blocks relative to the anchor, as the editor packet carries them. */
    public EditorBlocksChange toPacket() {
        List<BlockChange> list = new ArrayList<>(blocks.size());
        blocks.forEach((p, h) -> list.add(new BlockChange(p.x - anchorX, p.y - anchorY, p.z - anchorZ,
                h.blockId(), (byte) h.rotation())));
        EditorBlocksChange packet = new EditorBlocksChange();
        packet.blocksChange = list.toArray(BlockChange[]::new);
        packet.fluidsChange = new FluidChange[0];
        packet.entityChanges = new EntityChange[0];
        return packet;
    }
}
