/*
 * Decides whether a ramp part has a fixed top. That requires no belt, no moat, no vertical layout,
 * and a single box at both motion 0.0 and 1.0. The box must span the whole cell in x and z, reach
 * y = 1, and be the same in both snapshots.
 */
package com.evmevel.neoforge.ramp;

import java.util.List;

import net.minecraft.world.phys.AABB;

/** Detects ramp parts whose single full-width top box stays fixed between both motion extremes. */
public final class NativeRampPartSupport {
    public static boolean stationaryTop(NativeRampGeometry.Spec spec, int beltMode) {
        if (beltMode != 0
                || spec.moat() || spec.verticalLayout()) return false;
        List<NativeRampGeometry.Piece> off = NativeRampGeometry.snapshot(spec, 0.0).pieces();
        List<NativeRampGeometry.Piece> on = NativeRampGeometry.snapshot(spec, 1.0).pieces();
        if (off.size() != 1 || on.size() != 1) return false;
        AABB a = off.get(0).box(), b = on.get(0).box();
        // Each cell bound is checked within 1e-8. The two boxes must differ by less than 1e-8
        // summed over all six coordinates. minY is otherwise free.
        return Math.abs(a.minX) < 1.0E-8 && Math.abs(a.minZ) < 1.0E-8
                && Math.abs(a.maxX - 1.0) < 1.0E-8 && Math.abs(a.maxZ - 1.0) < 1.0E-8
                && Math.abs(a.maxY - 1.0) < 1.0E-8
                && Math.abs(a.minX - b.minX) + Math.abs(a.minY - b.minY)
                + Math.abs(a.minZ - b.minZ) + Math.abs(a.maxX - b.maxX)
                + Math.abs(a.maxY - b.maxY) + Math.abs(a.maxZ - b.maxZ) < 1.0E-8;
    }

    private NativeRampPartSupport() {}
}
