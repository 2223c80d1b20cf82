/*
 * Runs parity checks between VehicleCollision's current box-building code and its private
 * reference paths, failing with an IllegalStateException on the first mismatch. run first looks up
 * the private members by reflection. It then builds the saved craft's collision in four
 * quarter-turns and seventeen canopy and gear poses, and compares the boxes, bounds and oriented
 * broad boxes against the reference constructor. Next it feeds handmade box lists and stair-ramp
 * treads through raw, which checks deduplicate against a LinkedHashSet and then merge against
 * legacyMerge. Counters gathered by equal are printed in a final PASS line.
 */
package com.evmevel.client;

import com.evmevel.compat.RampStairs;
import com.evmevel.ramp.RampGeometry;
import com.evmevel.tiles.TileEntityCanopy;
import com.evmevel.tiles.TileEntityLandingGear;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleCollision;
import com.evmevel.vehicle.VehicleRotation;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleWorld;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;

import net.minecraft.block.BlockStairs;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.state.IBlockState;
import net.minecraft.init.Blocks;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;

final class VehicleCollisionMergeRuntimeChecks {
    /**
     * These reflective handles are static and set only inside run, so raw and the reference
     * construction must not be used before run has assigned them.
     */
    private static Constructor<VehicleCollision> REFERENCE;
    private static Method DEDUPLICATE;
    private static Method MERGE;
    private static Method OLD_MERGE;
    /**
     * These are running totals for the PASS line: checks counts successful equal calls and
     * compared sums the list sizes they matched; they are never reset, so a second run adds to the
     * first.
     */
    private static int checks;
    private static long compared;

    private static void require(boolean value, String what) {
        if (!value) throw new IllegalStateException("collision primitive parity: " + what);
    }

    /**
     * The input goes first and the extras are appended, so invoke(MERGE, list, 1) calls
     * merge(list, 1); the null receiver requires a static target, and any exception it throws
     * arrives wrapped by Method.invoke.
     */
    private static List<AxisAlignedBB> invoke(Method method, List<AxisAlignedBB> input,
        Object... extra) throws Exception {
        Object[] args = new Object[extra.length + 1];
        args[0] = input;
        System.arraycopy(extra, 0, args, 1, extra.length);
        @SuppressWarnings("unchecked")
        List<AxisAlignedBB> output = (List<AxisAlignedBB>) method.invoke(null, args);
        return output;
    }

    private static void equal(List<AxisAlignedBB> actual, List<AxisAlignedBB> expected,
        String context) {
        // The scan finds the first differing index, and the check passes only when that index
        // equals both sizes, so order matters as much as content; for example, [a,b] against
        // [a,b,c] fails with first-difference=2 sizes=2/3.
        int first = 0;
        while (first < Math.min(actual.size(), expected.size())
            && actual.get(first).equals(expected.get(first))) first++;
        require(first == actual.size() && first == expected.size(),
            context+" first-difference="+first+" sizes="+actual.size()+"/"+expected.size());
        checks++;
        compared += actual.size();
    }

    private static void raw(List<AxisAlignedBB> input, String context) throws Exception {
        // LinkedHashSet keeps the first copy of each box in input order under AxisAlignedBB's own
        // equals and hashCode, so deduplicate must keep the same first copies in the same order
        // and agree on which boxes count as equal.
        List<AxisAlignedBB> expectedUnique = new ArrayList<>(new LinkedHashSet<>(input));
        List<AxisAlignedBB> actual = invoke(DEDUPLICATE, input);
        List<AxisAlignedBB> expected = expectedUnique;
        equal(actual, expected, context+" dedup");
        // Each axis consumes the previous axis's output on both sides, so the chain 0, 1, 2 is
        // compared step by step, and a difference is reported at the axis where it first appears.
        for (int axis = 0; axis < 3; axis++) {
            actual = invoke(MERGE, actual, axis);
            expected = invoke(OLD_MERGE, expected, axis);
            equal(actual, expected, context+" axis="+axis);
        }
    }

    static void run(EntityGroundVehicle saved) throws Exception {
        // The constructor taking (VehicleWorld, boolean) is the reference build used below with
        // TRUE; setAccessible is needed because these members are private.
        REFERENCE = VehicleCollision.class.getDeclaredConstructor(VehicleWorld.class,
            Boolean.TYPE);
        REFERENCE.setAccessible(true);
        DEDUPLICATE = VehicleCollision.class.getDeclaredMethod("deduplicate", List.class);
        DEDUPLICATE.setAccessible(true);
        MERGE = VehicleCollision.class.getDeclaredMethod("merge", List.class,
            Integer.TYPE);
        MERGE.setAccessible(true);
        OLD_MERGE = VehicleCollision.class.getDeclaredMethod("legacyMerge", List.class,
            Integer.TYPE);
        OLD_MERGE.setAccessible(true);

        // identity wraps the unrotated structure and serves as the base for every rotation, while
        // each turn gets a fresh world over its rotated copy.
        VehicleWorld identity = new VehicleWorld(saved.field_70170_p, saved.structure);
        for (int turn = 0; turn < 4; turn++) {
            VehicleStructure oriented = VehicleRotation.rotate(saved.structure, identity, turn);
            VehicleWorld world = new VehicleWorld(saved.field_70170_p, oriented);

            // Sample canopy poses from closed to open together with several gear positions.
            for (int canopySample = 0; canopySample <= 16; canopySample++) {
                for (TileEntity tile : world.tiles.values()) {
                    if (tile instanceof TileEntityCanopy) {
                        TileEntityCanopy canopy = (TileEntityCanopy) tile;
                        // Only drawn, opening canopies are posed.
                        if (canopy.draws() && canopy.opening())
                            canopy.progress = canopySample / 16.0F;
                    }
                    // Gear progress cycles through (canopySample % 5) / 2 = 0, 0.5, 1, 1.5 and 2;
                    // for example, sample 7 gives 2 / 2 = 1.0, and these tiles are changed in
                    // place before either collision is built.
                    if (tile instanceof TileEntityLandingGear)
                        // Cycle the landing gear through several progress values.
                        ((TileEntityLandingGear) tile).progress = (canopySample % 5) / 2.0F;
                }

                // Both collisions read the same posed world, so any difference comes from the
                // build code alone; the boxes are compared in order, then the full bounds, then
                // the bounds and poses at five yaws.
                VehicleCollision current = new VehicleCollision(world);
                VehicleCollision reference = REFERENCE.newInstance(world, Boolean.TRUE);
                equal(current.boxes, reference.boxes, "saved craft quarterturn="+turn+
                    " canopy-pose="+canopySample+" gear-pose="+(canopySample % 5));
                require(current.bounds.equals(reference.bounds), "full hull bounds differ");
                for (float yaw : new float[] {0.0F, 13.0F, 45.0F, 90.0F, 179.5F}) {
                    require(current.bounds(yaw).equals(reference.bounds(yaw)),
                        "rotated bounds differ");
                    List<VehicleCollision.OrientedBox> actualPose = current.pose(yaw);
                    List<VehicleCollision.OrientedBox> expectedPose = reference.pose(yaw);
                    require(actualPose.size() == expectedPose.size(),
                        "oriented box count differs");
                    // Only each oriented box's broad box is compared, index by index, so the two
                    // poses must also produce their boxes in the same order.
                    for (int i = 0; i < actualPose.size(); i++)
                        require(actualPose.get(i).broad.equals(expectedPose.get(i).broad),
                            "oriented broad box differs");
                }
            }
        }

        // The floor covers x and z from -8 to 8 at y -2 to -1 with the 5×5 centre skipped, which
        // gives 17×17−25 = 264 cells and, doubled, 528 boxes before the extra four are added.
        List<AxisAlignedBB> negativeWithHole = new ArrayList<>();
        for (int x = -8; x <= 8; x++) for (int z = -8; z <= 8; z++)
            if (Math.abs(x) <= 2 && Math.abs(z) <= 2) continue; // Leave a hole in the middle.
            else {
                AxisAlignedBB floor = new AxisAlignedBB(x, -2, z, x + 1, -1, z + 1);
                negativeWithHole.add(floor);
                negativeWithHole.add(floor); // each box added twice
            }
        negativeWithHole.add(new AxisAlignedBB(-0.0, -0.0, -0.0, 1, 1, 1));
        negativeWithHole.add(new AxisAlignedBB(0.0, 0.0, 0.0, 1, 1, 1));
        // The box starting at 1.000000005 leaves a gap of 5e-9 after the box ending at 1, and the
        // one at 2.00000002 leaves 2e-8 after the box ending at 2; both merges must handle these
        // gaps the same way.
        negativeWithHole.add(new AxisAlignedBB(1.000000005, 0, 0, 2, 1, 1));
        negativeWithHole.add(new AxisAlignedBB(2.00000002, 0, 0, 3, 1, 1));
        // A fixed seed makes the shuffle repeat on every run, so the first-occurrence order that
        // the dedup expectation depends on is the same each time.
        Collections.shuffle(negativeWithHole, new Random(921L));
        raw(negativeWithHole, "negative floor cabin-hole signed-zero tiny-gap");

        List<AxisAlignedBB> unusual = new ArrayList<>();
        // This list holds a default NaN box, a NaN box with other bits, an anonymous subclass box
        // and a plain box with the same coordinates, and deduplicate must group them exactly as
        // AxisAlignedBB's equals and hashCode do.
        unusual.add(new AxisAlignedBB(Double.NaN, 0, 0, 1, 1, 1));
        unusual.add(new AxisAlignedBB(Double.longBitsToDouble(0x7ff8000000000001L), 0, 0, 1, 1, 1));
        unusual.add(new AxisAlignedBB(0, 0, 0, 1, 1, 1) { });
        unusual.add(new AxisAlignedBB(0, 0, 0, 1, 1, 1));
        raw(unusual, "canonical-NaN foreign-subclass-fallback");

        // Small groups of overlapping boxes in reverse order, plus a signed-zero edge.
        for (int count = 1; count <= 12; count++) {
            List<AxisAlignedBB> small = new ArrayList<>();
            for (int i = count - 1; i >= 0; i--) {
                // Starts are added in descending order; for example, count=3 gives [0.5,1],
                // [0.25,0.75] and [0,0.5], where each box overlaps its neighbour by 0.25 before
                // the -0.0 and 0.0 edge boxes are appended.
                double start = i / 4.0;
                small.add(new AxisAlignedBB(start, 0, 0, start + 0.5, 1, 1));
            }
            small.add(new AxisAlignedBB(-0.0, 0, 0, 0.125, 1, 1));
            small.add(new AxisAlignedBB(0.0, 0, 0, 0.25, 1, 1));
            raw(small, "stable small-group boundary count="+count);
        }

        List<AxisAlignedBB> overridden = new ArrayList<>();
        overridden.add(new AxisAlignedBB(0, 0, 0, 4, 1, 1) {
            @Override
            public AxisAlignedBB func_111270_a(AxisAlignedBB other) {
                // Shifted union, so a merge that bypasses this override shows up.
                return super.func_111270_a(other).func_72317_d(0.125, 0, 0);
            }
        });
        // This box lies inside the overriding box's 0..4 range, so merging the pair calls the
        // override, and legacyMerge must produce the same shifted result.
        overridden.add(new AxisAlignedBB(1, 0, 0, 2, 1, 1));
        raw(overridden, "foreign subclass virtual union retained");

        int staircase = 0;
        for (EnumFacing direction : EnumFacing.field_176754_o)
            for (BlockStairs.EnumHalf half : BlockStairs.EnumHalf.values())
                for (BlockStairs.EnumShape shape : BlockStairs.EnumShape.values()) {
                    IBlockState state = Blocks.field_150476_ad.func_176223_P()
                        .func_177226_a(BlockStairs.field_176309_a, direction)
                        .func_177226_a(BlockStairs.field_176308_b, half)
                        .func_177226_a(BlockStairs.field_176310_M, shape);
                    // Each stair state is tried at three pixel levels and three progress values,
                    // and staircase counts every case for the PASS line.
                    for (int level : new int[] {2, 8, 16})
                        for (double progress : new double[] {0, 0.375, 1}) {
                            List<AxisAlignedBB> stairs = new ArrayList<>();
                            for (RampGeometry.Box box : RampStairs.treads(saved.field_70170_p,
                                state, RampGeometry.Direction.valueOf(direction.name()),
                                new BlockPos(-15, -3, 27), 2, 5, -1.0D, 3.0D, level, progress,
                                false, 0, true, false, 1)) {
                                AxisAlignedBB converted = new AxisAlignedBB(box.minX, box.minY,
                                    box.minZ, box.maxX, box.maxY, box.maxZ);
                                // Each tread is added twice so deduplication is exercised for
                                // every facing, half, shape, pixel height and pose.
                                stairs.add(converted);
                                stairs.add(converted);
                            }
                            raw(stairs, "native stairs shaped ramp facing="+direction+
                                " half="+half+" shape="+shape+" pixels="+level+
                                " pose="+progress);
                            staircase++;
                        }
                }

        // The line is printed only when no require has thrown; saved-craft-poses=68 is fixed text
        // that matches 4 quarter-turns × 17 canopy samples.
        System.out.println("[evmevel][reprolab] vehicle-collision-primitive-parity PASS"+
            " checks="+checks+" ordered-boxes="+compared+
            " saved-craft-poses=68 four-cardinals 17-canopy-poses changed-gear-state"+
            " native-stair-ramp-cases="+staircase+
            " negative-floor-hole signed-zero tiny-gap canonical-NaN subclass-fallback"+
            " exact-bounds-and-oriented-boxes");
    }
}
