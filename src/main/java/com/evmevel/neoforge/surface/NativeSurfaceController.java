/*
 * A Surface owner implements this contract to expose its identity, which positions it owns, and
 * each owned position's layout and active state. It also reports a lock flag and receives change
 * notifications. By default, artwork joins everywhere, every extension is accepted, and no
 * position is a seed.
 */
package com.evmevel.neoforge.surface;

import java.util.UUID;

import net.minecraft.core.BlockPos;

public interface NativeSurfaceController {
    UUID surfaceKey();
    boolean ownsSurface(BlockPos spot);
    NativeSurfaceLayout surfaceLayout(BlockPos spot);
    boolean surfaceActive(BlockPos spot);
    boolean surfaceLocked();
    void surfaceChanged();

    default boolean joinsArtwork() {
        return true;
    }

    default boolean joinsArtwork(BlockPos first, BlockPos second) {
        return true;
    }

    default boolean surfaceSeed(BlockPos spot) {
        return false;
    }

    default boolean acceptsExtension(BlockPos anchor, BlockPos next) {
        return true;
    }
}
