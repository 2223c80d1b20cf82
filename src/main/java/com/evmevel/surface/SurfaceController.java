/*
 * Methods an active turntable surface offers: a UUID key, position-based ownership and activity
 * tests, layout, lock state and change notice.
 */
package com.evmevel.surface;

import java.util.UUID;

import net.minecraft.util.math.BlockPos;

/** Shared contract for active flat turntable surfaces. */
public interface SurfaceController
{
    UUID surfaceKey();
    boolean ownsSurface(BlockPos pos);
    SquareLayout surfaceLayout(BlockPos seed);
    boolean surfaceActive(BlockPos seed);
    boolean surfaceLocked();
    void surfaceChanged();
}
