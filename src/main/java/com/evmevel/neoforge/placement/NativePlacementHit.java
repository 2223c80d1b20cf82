/*
 * Static helpers that turn a BlockPlaceContext into the clicked block and a click point local to
 * that block, clamped into the unit cube.
 */
package com.evmevel.neoforge.placement;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.phys.Vec3;

/**
 * The click as the legacy placement rules read it: the point on the clicked block's face relative to
 * that block's corner, each coordinate 0 to 1 (the top face is y 1, a west face x 0).
 */
public final class NativePlacementHit {
    private NativePlacementHit() {
    }

    /** The block the player clicked: the placement position itself when it replaces that block. */
    public static BlockPos clicked(BlockPlaceContext context) {
        return context.replacingClickedOnBlock() ? context.getClickedPos()
                : context.getClickedPos().relative(context.getClickedFace().getOpposite());
    }

    public static Vec3 hit(BlockPlaceContext context) {
        BlockPos pos = clicked(context);
        Vec3 click = context.getClickLocation();
        // Example: a click at x 10.25 on block x 10 gives 0.25, and a click at x 11.0 on that
        // block gives 1.
        return new Vec3(unit(click.x - pos.getX()), unit(click.y - pos.getY()), unit(click.z - pos.getZ()));
    }

    private static double unit(double value) {
        // Offsets outside 0..1 are clamped to the nearest bound; NaN or infinite offsets fall back
        // to the midpoint 0.5.
        return Double.isFinite(value) ? Math.max(0.0D, Math.min(1.0D, value)) : 0.5D;
    }
}
