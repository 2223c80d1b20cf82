/*
 * Forwards unchanged to MountedControlGeometry.point, so card and chip slots share one placement
 * rule with the other mounted controls; a change to that rule belongs there.
 */
package com.evmevel.blocks;

import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.Vec3d;

/** Points on a card or chip slot's mounting face, as MountedControlGeometry places every mounted control. */
public final class TokenSlotGeometry {
    private TokenSlotGeometry() {}

    /** u across and v along the face, turned by the slot's quarter turns on floors and ceilings; outward from the support. */
    public static Vec3d point(EnumFacing face, int rotation, double u, double v, double outward) {
        return MountedControlGeometry.point(face, rotation, u, v, outward);
    }
}
