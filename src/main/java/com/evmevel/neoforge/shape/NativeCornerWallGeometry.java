/*
 * Wraps one precomputed corner shape and its joined-ends mask as a NativeWallGeometry, reporting
 * the corner's facing, depth 0, a unit layout and no fluid regions.
 */
package com.evmevel.neoforge.shape;

import com.evmevel.neoforge.fluid.NativeFluidRegions;
import com.evmevel.render.CornerGlassGeometry;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

/** Immutable runtime publication for one corner wall body. */
public record NativeCornerWallGeometry(
        CornerGlassGeometry corner,
        int joined,
        List<AABB> boxes,
        AABB bounds
) implements NativeWallGeometry {
    public NativeCornerWallGeometry {
        // Stores the boxes as an unmodifiable copy; List.copyOf also rejects null elements.
        boxes = List.copyOf(boxes);
    }

    @Override
    public Direction facing() {
        return Direction.from2DDataValue(corner.turn());
    }

    @Override
    public int depth() {
        return 0;
    }

    @Override
    public NativePanelLayout layout() {
        return NativePanelLayout.UNIT;
    }

    @Override
    public NativeWallGeometry withLayout(NativePanelLayout layout) {
        // The layout is fixed at UNIT, so the same instance is returned.
        return this;
    }

    @Override
    public int side(double x, double y, double z) {
        return corner.side(x, y, z);
    }

    @Override
    public NativeFluidRegions fluidRegions(boolean porthole) {
        return NativeFluidRegions.empty();
    }

    @Override
    public boolean sameFluidGeometry(NativeWallGeometry other) {
        // Fluid geometry matches whenever both wrap the same CornerGlassGeometry instance,
        // whatever their joined masks.
        return other instanceof NativeCornerWallGeometry value
                && value.corner == corner;
    }

    @Override
    public boolean equals(Object other) {
        // Identity replaces record value equality. The block caches one instance per slot and
        // mask, so a given slot and mask always yields the same object.
        return this == other;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }
}
