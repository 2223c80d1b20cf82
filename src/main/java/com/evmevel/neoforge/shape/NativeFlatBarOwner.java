/*
 * Describes which bar owns the stem of a flat panel corner. An owner exists only when the join has
 * both arms of equal length and exactly one side continues straight. The stem's left edge and
 * width come from the corner geometry, and stemCut picks the cut position from the tail side.
 */
package com.evmevel.neoforge.shape;

import com.evmevel.render.PanelCornerGeometry;
import com.evmevel.render.PanelDepthPolicy;

import net.minecraft.core.Direction;

/**
 * Bar ownership of a flat corner's stem, present when both arms are equal and exactly one side
 * continues straight.
 */
public record NativeFlatBarOwner(Direction facing, double panelNear, double barNear,
                                 boolean leftTail, double stemLeft, double stemWidth) {
    public static NativeFlatBarOwner from(NativeFlatWallGeometry.Geometry geometry) {
        NativeFlatWallGeometry.Join join = geometry.join();
        // Arms count as equal within 1e-7. A missing join or arm, or both or neither side
        // straight, yields no owner.
        if (join == null || join.frontArm() == null || join.backArm() == null
                || !(Math.abs(join.frontArm() - join.backArm()) < 1e-07)
                || join.straightLeft() == join.straightRight()) return null;
        PanelCornerGeometry.FlatCorner corner = join.corner();
        return new NativeFlatBarOwner(geometry.facing(), PanelDepthPolicy.start(geometry.depth()),
                join.frontArm(), join.straightLeft(), corner.left(),
                (corner.right() - corner.left()) / 16.0);
    }

    /**
     * A left tail cuts at the bar's near edge; otherwise the cut sits 4 units further.
     */
    public double stemCut() {
        return leftTail ? barNear : barNear + 4.0;
    }
}
