/*
 * Computes the set of block cells that a ramp's moving parts sweep through between two pose
 * fractions. A validated Spec holds the ramp's origins and scalars. cells walks every origin, gets
 * swept boxes from the moat, vertical or standard geometry helper, and passes each box to add,
 * which turns it into block positions. Work, coordinate and cell budgets throw
 * IllegalArgumentException instead of letting a bad spec grow the result without limit. The set
 * returned is an unmodifiable copy.
 */
package com.evmevel.neoforge.ramp;

import com.evmevel.ramp.ControllerPlatform;
import com.evmevel.ramp.MoatGeometry;
import com.evmevel.ramp.RampGeometry;
import com.evmevel.ramp.VerticalRampGeometry;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public final class NativeRampFootprint {
    /**
     * Describes one ramp. It also implements NativeRampBeltGeometry.Profile, so a spec can be
     * passed wherever that profile is expected.
     */
    public record Spec(
            BlockPos root,
            Direction facing,
            int sourceY,
            int minimumAlong,
            int length,
            double low,
            double high,
            double start,
            double end,
            int treadPixels,
            boolean elevator,
            int travel,
            boolean extend,
            boolean fast,
            int interpolation,
            boolean verticalLayout,
            boolean moat,
            List<NativeRampGeometry.Origin> origins
    ) implements NativeRampBeltGeometry.Profile {
        /**
         * Root is made immutable and origins are copied, so later changes to the caller's list or
         * position do not alter a validated spec.
         */
        public Spec {
            root = root.immutable();
            origins = List.copyOf(origins);
            // Accepted ranges are a horizontal facing, 1 to 128 origins, length 1 to 128,
            // treadPixels 1 to 16, travel and interpolation 0 to 2, low and high within 0 to 1
            // with low strictly below high, and start and end finite with magnitude at most 16.
            if (!facing.getAxis().isHorizontal()
                    || origins.isEmpty() || origins.size() > 128 || length < 1 || length > 128
                    || treadPixels < 1 || treadPixels > 16 || travel < 0 || travel > 2
                    || interpolation < 0 || interpolation > 2 || !Double.isFinite(low)
                    || !Double.isFinite(high) || low < 0.0 || high > 1.0 || low >= high
                    || !Double.isFinite(start) || !Double.isFinite(end)
                    || Math.abs(start) > 16.0 || Math.abs(end) > 16.0) {
                throw new IllegalArgumentException("Ramp footprint scalars");
            }
            // Each origin position must be unique and lie within 64 blocks of root on every axis.
            // The long casts keep the subtraction from overflowing int.
            HashSet<BlockPos> seen = new HashSet<>();
            for (NativeRampGeometry.Origin origin : origins) {
                if (!seen.add(origin.position())) throw new IllegalArgumentException("Duplicate Ramp footprint origin");
                if (Math.abs((long)origin.position().getX() - root.getX()) > 64L
                        || Math.abs((long)origin.position().getY() - root.getY()) > 64L
                        || Math.abs((long)origin.position().getZ() - root.getZ()) > 64L) {
                    throw new IllegalArgumentException("Ramp footprint origin bounds");
                }
            }
        }
    }

    /**
     * from and to must be finite and within 0 to 1. They are handed unchanged to every sweep
     * helper as the pose range.
     */
    public static Set<BlockPos> cells(Spec spec, double from, double to) {
        if (!Double.isFinite(from) || !Double.isFinite(to)
                || from < 0.0 || from > 1.0 || to < 0.0 || to > 1.0) {
            throw new IllegalArgumentException("Ramp footprint pose");
        }
        HashSet<BlockPos> result = new HashSet<>();
        // Maps the Minecraft facing to the geometry enum by constant name. valueOf throws if no
        // constant has that name.
        RampGeometry.Direction direction = RampGeometry.Direction.valueOf(spec.facing.name());
        // Counts boxes produced across all origins. The call fails once the count passes 131072.
        long work = 0L;
        for (NativeRampGeometry.Origin source : spec.origins) {
            BlockPos position = source.position();
            // Distance of the origin along the facing, measured from minimumAlong. With EAST (step
            // x 1), x 10 and minimumAlong 7, row is 3. Only the standard tread path uses row.
            int row = position.getX() * spec.facing.getStepX()
                    + position.getZ() * spec.facing.getStepZ() - spec.minimumAlong;
            if (spec.moat) {
                // In a moat, each collision shape of the origin is split into pieces, and every
                // piece is swept separately against its whole shape.
                for (AABB nativeShape : source.shapes()) {
                    RampGeometry.Box shape = new RampGeometry.Box(nativeShape.minX, nativeShape.minY,
                            nativeShape.minZ, nativeShape.maxX, nativeShape.maxY, nativeShape.maxZ);
                    for (RampGeometry.Box piece : MoatGeometry.pieces(
                            direction, shape, spec.treadPixels)) {
                        if (++work > 131072L) {
                            throw new IllegalArgumentException("Ramp footprint work budget");
                        }
                        add(result, spec.root, MoatGeometry.sweep(direction, spec.sourceY, spec.length,
                                spec.treadPixels, spec.start, spec.end, from, to, spec.fast,
                                spec.interpolation, position.getY(),
                                MoatGeometry.step(direction, piece, spec.treadPixels),
                                MoatGeometry.world(piece, position.getX(), position.getY(), position.getZ()),
                                MoatGeometry.world(shape, position.getX(), position.getY(), position.getZ())));
                    }
                }
                // Moat origins skip the tread loop entirely.
                continue;
            }
            // An elevator sweeps a single tread, index 0. Otherwise one sweep runs per tread that
            // treadCount derives from treadPixels.
            for (int tread = 0; tread < (spec.elevator
                    ? 1 : ControllerPlatform.treadCount(spec.treadPixels)); tread++) {
                if (++work > 131072L) {
                    throw new IllegalArgumentException("Ramp footprint work budget");
                }
                // The vertical layout works from sourceY and ignores row. The standard layout
                // positions the tread by row.
                RampGeometry.Box box = spec.verticalLayout
                        ? VerticalRampGeometry.sweep(direction, position.getX(), position.getY(),
                                position.getZ(), spec.low, spec.high, spec.sourceY, spec.length,
                                spec.treadPixels, tread, spec.start, spec.end, from, to, spec.elevator,
                                spec.travel, spec.extend, spec.fast, spec.interpolation, false)
                        : RampGeometry.movingTread(direction, position.getX(), position.getY(),
                                position.getZ(), spec.low, spec.high, row, spec.length, spec.start,
                                spec.end, spec.treadPixels, tread, from, to, spec.elevator,
                                spec.travel, spec.extend, spec.fast, spec.interpolation);
                add(result, spec.root, box);
            }
        }
        // A moat footprint never claims the root cell itself.
        if (spec.moat) result.remove(spec.root);
        return Set.copyOf(result);
    }

    /**
     * Marks every block cell that the box overlaps. Because of the epsilon, a box from x 2.0 to
     * 3.0 gives x0 2 and x1 3, one column. A box from 2.5 to 3.5 gives 2 to 4, two columns.
     */
    static void add(Set<BlockPos> result, BlockPos root, RampGeometry.Box box) {
        if (!Double.isFinite(box.minX) || !Double.isFinite(box.minY) || !Double.isFinite(box.minZ)
                || !Double.isFinite(box.maxX) || !Double.isFinite(box.maxY) || !Double.isFinite(box.maxZ)) {
            throw new IllegalArgumentException("Nonfinite Ramp footprint");
        }
        // Shrink slightly so faces lying exactly on a block boundary don't claim the neighbouring cell.
        int x0 = (int)Math.floor(box.minX + 1.0e-8);
        int y0 = (int)Math.floor(box.minY + 1.0e-8);
        int z0 = (int)Math.floor(box.minZ + 1.0e-8);
        int x1 = (int)Math.ceil(box.maxX - 1.0e-8);
        int y1 = (int)Math.ceil(box.maxY - 1.0e-8);
        int z1 = (int)Math.ceil(box.maxZ - 1.0e-8);
        // Lower corners may lie 64 blocks from root and upper ones 65, because x1, y1 and z1 are
        // exclusive, one past the last cell.
        if (Math.abs((long)x0 - root.getX()) > 64L || Math.abs((long)y0 - root.getY()) > 64L
                || Math.abs((long)z0 - root.getZ()) > 64L
                || Math.abs((long)x1 - root.getX()) > 65L || Math.abs((long)y1 - root.getY()) > 65L
                || Math.abs((long)z1 - root.getZ()) > 65L) {
            throw new IllegalArgumentException("Ramp footprint coordinate bounds");
        }
        // A box that is flat on any axis adds nothing. For example, minX and maxX both 2.0 give x0
        // 2 and x1 2.
        for (int x = x0; x < x1; x++) {
            for (int y = y0; y < y1; y++) {
                for (int z = z0; z < z1; z++) {
                    result.add(new BlockPos(x, y, z));
                    // Counts distinct cells across all boxes added so far. Duplicates do not grow
                    // the set.
                    if (result.size() > 8192) {
                        throw new IllegalArgumentException("Ramp footprint cell budget");
                    }
                }
            }
        }
    }

    /**
     * Only static methods are used, so no instance is ever made.
     */
    private NativeRampFootprint() {
    }
}
