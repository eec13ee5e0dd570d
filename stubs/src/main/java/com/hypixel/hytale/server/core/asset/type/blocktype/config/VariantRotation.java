// Stand-in of the game server API: which rotations a block type has as distinct variants.
package com.hypixel.hytale.server.core.asset.type.blocktype.config;

public enum VariantRotation {
    /** One variant: every rotation is the same. */
    None,
    /** Four variants by yaw. */
    NESW,
    /** Upright or on its side (pitch 0 or 1, yaw kept for the side). */
    UpDown,
    /** Every rotation is its own variant. */
    All;

    /** The rotation this scheme keeps of the given one. */
    public RotationTuple verify(RotationTuple rotation) {
        return switch (this) {
            case None -> RotationTuple.get(0);
            case NESW -> RotationTuple.of(rotation.yaw(), Rotation.None, Rotation.None);
            case UpDown -> rotation.pitch().ordinal() % 2 == 0 ? RotationTuple.get(0)
                    : RotationTuple.of(Rotation.ofQuarters(rotation.yaw().ordinal() % 2), Rotation.Ninety, Rotation.None);
            case All -> rotation;
        };
    }
}
