/*
 * Computes a gate mask for each row of a segmented door column, taking the columns on either side
 * into account. The tile overload finds and qualifies the side neighbours, collects per-row gate
 * styles for each column, and passes everything to a SegmentedGateContext. Its prepare step must
 * run before preparedMask is read for any row.
 */
package com.evmevel.segmented;

import net.minecraft.util.EnumFacing;

/** Per-row gate masks for one segmented door column and its side neighbors. */
public final class SegmentedDoorGateRays {
    /**
     * One scratch object per thread, reused on every call so the prepared state of concurrent
     * callers never mixes.
     */
    private static final ThreadLocal<SegmentedGateContext.Scratch> SCRATCH = ThreadLocal.withInitial(SegmentedGateContext.Scratch::new);

    private SegmentedDoorGateRays() {}

    /** Horizontal neighbors are independently optional; a missing one is passed as NaN. */
    public static void masks(SegmentedGateContext context, double fraction, double leftFraction, double rightFraction, int xRotation, int[] out) {
        SegmentedGateContext.Scratch scratch = SCRATCH.get();
        // prepare fills the scratch that the reads below depend on, so the two calls must stay in
        // this order on one thread.
        context.prepare(fraction, leftFraction, rightFraction, xRotation, scratch);
        for (int row = 0; row < out.length; row++) {
            // out may be longer than the door; rows at or past the context height are set to 0.
            out[row] = row < context.height() ? context.preparedMask(row, scratch) : 0;
        }
    }

    private static int[] styles(SegmentedDoorTile column) {
        int[] result = new int[column.height];
        for (int row = 0; row < result.length; row++) {
            SegmentedDoorTile tile = SegmentedDoorTile.at(column.func_145831_w(), column.func_174877_v().func_177979_c(row));
            // A row keeps its gate style only if a tile exists there with topOffset equal to the
            // row and the column's height; otherwise it is -1.
            result[row] = tile != null && tile.topOffset == row && tile.height == column.height
                    ? SegmentedArtwork.gate(tile.effectiveTexture()) : -1;
        }
        return result;
    }

    /**
     * A neighbour counts only if it is a ready root of the same block and shape, sits exactly
     * delta columns away, and shares facing, direction, straightness, depth position and timing.
     */
    private static boolean compatible(SegmentedDoorTile root, SegmentedDoorTile candidate, int delta, EnumFacing facing) {
        return candidate != null && candidate.ready() && candidate.isRoot()
                && root.func_145838_q() == candidate.func_145838_q() && root.height == candidate.height
                && root.columns == candidate.columns && root.column + delta == candidate.column
                && candidate.facing() == facing && root.settings.direction == candidate.settings.direction
                && root.settings.straight == candidate.settings.straight
                && root.settings.position == candidate.settings.position
                && root.ticksPerSection == candidate.ticksPerSection;
    }

    private static boolean moving(SegmentedDoorTile a, SegmentedDoorTile b) {
        // from is compared by bits, so NaN matches NaN while 0.0 and -0.0 differ; a null identity
        // on a never counts as moving.
        return a.motionIdentity != null && a.motionIdentity.equals(b.motionIdentity)
                && a.started == b.started && a.duration == b.duration
                && a.targetOpen == b.targetOpen
                && Double.doubleToLongBits(a.from) == Double.doubleToLongBits(b.from);
    }

    /** Qualifies the side neighbors, then evaluates the masks through a gate context. */
    public static void masks(SegmentedDoorTile root, double fraction, int[] out) {
        EnumFacing facing = root.facing();
        EnumFacing right = facing.func_176746_e();
        SegmentedDoorTile left = root.column > 0 ? SegmentedDoorTile.at(root.func_145831_w(), root.func_174877_v().func_177967_a(right, -1)) : null;
        SegmentedDoorTile next = root.column + 1 < root.columns ? SegmentedDoorTile.at(root.func_145831_w(), root.func_174877_v().func_177972_a(right)) : null;
        boolean hasLeft = compatible(root, left, -1, facing); boolean hasRight = compatible(root, next, 1, facing);
        boolean leftMoving = hasLeft && moving(root, left), rightMoving = hasRight && moving(root, next);
        SegmentedGateContext context = new SegmentedGateContext(root.height, root.columns, root.column, root.settings.direction,
                root.settings.straight, root.settings.depthOffset(), root.motionIdentity != null, (hasLeft ? 1 : 0) | (hasRight ? 2 : 0),
                (leftMoving ? 1 : 0) | (rightMoving ? 2 : 0), styles(root), hasLeft ? styles(left) : null, hasRight ? styles(next) : null);
        // A neighbour moving with the root shares its fraction, one at rest uses pose(0.0), and a
        // missing one becomes NaN. The rotation maps the angle to 0..3, e.g. 90 gives 1, 0 gives
        // 2, and 270 gives -1 & 3 = 3.
        masks(context, fraction,
                hasLeft ? (leftMoving ? fraction : left.pose(0.0)) : Double.NaN,
                hasRight ? (rightMoving ? fraction : next.pose(0.0)) : Double.NaN,
                (int) (180.0F - facing.func_185119_l()) / 90 & 3, out);
    }
}
