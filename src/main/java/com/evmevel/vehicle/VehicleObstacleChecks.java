/*
 * Checks that the scalar obstacle path in VehicleCollision gives exactly the same results as the
 * box-based path. Over 10,000 seeded cases it shifts each obstacle into the box's frame and
 * compares OrientedBox.intersects and clip with relativeIntersects and relativeClip given the
 * absolute obstacle and origin. It then makes sure an overridden offset method on an obstacle
 * subclass is still called. The legacyObstacleOffsets flag is forced off for the run and restored
 * afterward.
 */
package com.evmevel.vehicle;

import java.util.Random;

/** Deterministic equivalence proof for the scalar obstacle-slab path. */
public final class VehicleObstacleChecks {
    public static void run() {
        boolean previous = VehicleCollision.legacyObstacleOffsets;
        Random random = new Random(812733L);
        int compared = 0;
        try {
            VehicleCollision.legacyObstacleOffsets = false;
            for (int n = 0; n < 10_000; n++) {
                // Mix near-origin and very distant coordinates of both signs.
                double x = (n % 3 == 0 ? 30_000_000 : 100) * random.nextDouble() * (n % 2 == 0 ? -1 : 1);
                // Every eighth case uses negative zero for y, which the bitwise comparison below
                // treats as different from 0.0.
                double y = n % 8 == 0 ? -0.0D : random.nextDouble() * 256.0D;
                double z = -x * 0.37D;
                net.minecraft.util.math.AxisAlignedBB source = new net.minecraft.util.math.AxisAlignedBB(
                        -2.0D, -0.5D, -3.0D, 2.0D, 2.0D, 3.0D);
                // Every seventh case uses exactly a quarter turn, and the others use a random
                // angle.
                double angle = n % 7 == 0 ? Math.PI / 2.0D : random.nextDouble() * Math.PI * 2.0D;
                VehicleCollision.OrientedBox box = new VehicleCollision.OrientedBox(source, 0.25D, -0.5D,
                        Math.cos(angle), Math.sin(angle));
                double bx = random.nextDouble() * 10.0D - 5.0D;
                double by = random.nextDouble() * 6.0D - 2.0D;
                double bz = random.nextDouble() * 10.0D - 5.0D;
                // Every fifth case takes its offsets from box.broad coordinates instead of random
                // values.
                if (n % 5 == 0) { bx = box.broad.field_72336_d; by = box.broad.field_72338_b;
                    bz = box.broad.field_72339_c; }
                net.minecraft.util.math.AxisAlignedBB obstacle = new net.minecraft.util.math.AxisAlignedBB(
                        x + bx, y + by, z + bz, x + bx + 0.5D, y + by + 1.0D, z + bz + 0.75D);
                net.minecraft.util.math.AxisAlignedBB relative = obstacle.func_72317_d(-x, -y, -z);
                if (box.intersects(relative) != VehicleCollision.relativeIntersects(box, obstacle, x, y, z))
                    throw new IllegalStateException("Scalar intersection differs case=" + n);
                for (int axis = 0; axis < 3; axis++) {
                    // Include both directions, very small motions and no motion.
                    for (double amount : new double[] { -0.28D, 0.28D, -1.0E-8D, 1.0E-8D, 0.0D }) {
                        double expected = box.clip(relative, amount, axis);
                        double actual = VehicleCollision.relativeClip(box, obstacle, x, y, z, amount, axis);
                        // Comparing raw bits makes -0.0 and 0.0, or different results that print
                        // alike, count as mismatches. On success compared reaches 10,000 × 3 axes
                        // × 5 amounts = 150,000.
                        if (Double.doubleToLongBits(expected) != Double.doubleToLongBits(actual))
                            throw new IllegalStateException("Scalar clipping differs case=" + n
                                    + " axis=" + axis + " actual=" + actual + " expected=" + expected);
                        compared++;
                    }
                }
            }
            // The counting subclass shifts x by an extra 0.125, so offset(0,0,0) returns a box
            // from 1.125 to 2.125 in x; relativeClip matches only if it goes through this
            // override.
            int[] calls = { 0 };
            net.minecraft.util.math.AxisAlignedBB foreign = new net.minecraft.util.math.AxisAlignedBB(
                    1.0D, 0.0D, 0.0D, 2.0D, 1.0D, 1.0D) {
                @Override public net.minecraft.util.math.AxisAlignedBB func_72317_d(double x, double y, double z) {
                    calls[0]++;
                    return super.func_72317_d(x + 0.125D, y, z);
                }
            };
            VehicleCollision.OrientedBox box = new VehicleCollision.OrientedBox(
                    new net.minecraft.util.math.AxisAlignedBB(0.0D, 0.0D, 0.0D, 1.0D, 1.0D, 1.0D), 0.0D, 0.0D, 1.0D, 0.0D);
            double expected = box.clip(foreign.func_72317_d(0.0D, 0.0D, 0.0D), 0.28D, 0);
            // The baseline call above already bumped the counter, so before is read afterwards,
            // and exactly one more call must come from relativeClip.
            int before = calls[0];
            double actual = VehicleCollision.relativeClip(box, foreign, 0.0D, 0.0D, 0.0D, 0.28D, 0);
            if (calls[0] != before + 1 ||
                    Double.doubleToLongBits(expected) != Double.doubleToLongBits(actual))
                throw new IllegalStateException("Foreign offset override bypassed");
            boolean intersects = box.intersects(foreign.func_72317_d(0.0D, 0.0D, 0.0D));
            before = calls[0];
            if (intersects != VehicleCollision.relativeIntersects(box, foreign, 0.0D, 0.0D, 0.0D)
                    || calls[0] != before + 1)
                throw new IllegalStateException("Foreign intersection offset override bypassed");
            System.out.println("[evmevel][reprolab] vehicle-obstacle-scalars PASS exact-clips="
                    + compared + " intersections=10000 far-negative-coordinates contacts tiny-movement foreign-offset-overrides");
        } finally {
            // The flag is restored even when a check throws, so later collision code keeps its
            // previous mode.
            VehicleCollision.legacyObstacleOffsets = previous;
        }
    }
    private VehicleObstacleChecks() { }
}
