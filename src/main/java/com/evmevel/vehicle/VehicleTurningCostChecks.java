/*
 * Measures the per-step steering cost of dense articulated trains in a live server world, and runs
 * only when the system property evmevel.turningBenchmark is true. It lays a one-block-thick floor
 * and builds trains of 2, 4 and 8 segments from a seed train padded with solid boxes. For each
 * train it calls the private advance(true) method eight times through reflection, timing each call
 * and counting the bytes this thread allocates. A train fails if the steering budget stopped
 * anything or the final pose is invalid. A nested check then forces a huge work count and requires
 * the last pose to stay untouched, and the floor is removed in a finally block even when a check
 * throws.
 */
package com.evmevel.vehicle;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.init.Blocks;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;

/** Optional full-world steering-cost measurement. */
public final class VehicleTurningCostChecks {
    public static void run(WorldServer world) throws Exception {
        // Boolean.getBoolean reads a system property, so the method returns before touching the
        // world unless the JVM was started with -Devmevel.turningBenchmark=true.
        if (!Boolean.getBoolean("evmevel.turningBenchmark")) return;
        BlockPos origin = new BlockPos(1400, 100, 1400);
        // Fills a flat layer one block below origin, spanning offsets x -18..22 and z -20..62 (41
        // by 83 blocks), with flag 2; the outer finally clears the same box.
        for (BlockPos p : BlockPos.func_177980_a(origin.func_177982_a(-18, -1, -20),
                origin.func_177982_a(22, -1, 62)))
            world.func_180501_a(p, Blocks.field_150348_b.func_176223_P(), 2);
        // advance is private on EntityGroundVehicle, so it is reached by reflection, and every
        // sample passes true.
        Method advance = EntityGroundVehicle.class.getDeclaredMethod("advance", boolean.class);
        advance.setAccessible(true);
        com.sun.management.ThreadMXBean bean =
                (com.sun.management.ThreadMXBean) java.lang.management.ManagementFactory.getThreadMXBean();
        // Enables per-thread allocation counting so getThreadAllocatedBytes gives a delta for this
        // thread alone; allocations on other threads are not counted.
        bean.setThreadAllocatedMemoryEnabled(true);
        long thread = Thread.currentThread().getId();
        try {
            for (int count : new int[]{2, 4, 8}) {
                int[] lift = new int[count]; Arrays.fill(lift, 3);
                VehicleStructure seed = VehicleCouplerSectionChecks.train(world, lift,
                        false, false, false, true, true);
                // Keyed by position with insertion order, so seed cells come first and are never
                // replaced by padding.
                Map<BlockPos, VehicleStructure.Cell> cells = new LinkedHashMap<>();
                for (VehicleStructure.Cell c : seed.cells) cells.put(c.pos, c);
                // Pads each segment into a 9 by 9 by 4 box at z = body*6 .. body*6+3, leaving a
                // 2-block gap before the next box; y == 0 gets one block state and every higher
                // layer gets another. For count 2 that adds up to 648 cells.
                for (int body = 0; body < count; body++)
                    for (int x = 0; x < 9; x++) for (int z = 0; z < 4; z++) for (int y = 0; y < 9; y++) {
                        BlockPos p = new BlockPos(x, y, body * 6 + z);
                        if (!cells.containsKey(p))
                            cells.put(p, new VehicleStructure.Cell(p,
                                    (y == 0 ? Blocks.field_150348_b : Blocks.field_180407_aO).func_176223_P(), null));
                    }
                // The try/finally around this craft calls func_70106_y on it even when a check
                // throws.
                EntityGroundVehicle craft = new EntityGroundVehicle(world);
                try {
                    craft.install(new VehicleStructure(new ArrayList<>(cells.values()),
                            seed.seat, seed.facing, seed.gearCount));
                    craft.func_70107_b(origin.func_177958_n(), origin.func_177956_o(), origin.func_177952_p());
                    craft.view.origin = origin;
                    // On ground, with speed 0.23 and full steering, so each advance step is a
                    // turning step.
                    craft.field_70122_E = true; craft.driveSpeed = .23; craft.steering = 1f;
                    craft.autopilotControls((byte) 1, (byte) 1, false);
                    // Eight samples: after sorting, index 4 is the upper median and index 7 the
                    // maximum. times and bytes are sorted separately, so the median bytes need not
                    // come from the median-time step.
                    long[] times = new long[8], bytes = new long[8];
                    System.out.println("[evmevel][reprolab] dense-turn START segments=" + count + " blocks=" + cells.size());
                    for (int i = 0; i < times.length; i++) {
                        long b = bean.getThreadAllocatedBytes(thread), n = System.nanoTime();
                        advance.invoke(craft, true); times[i] = System.nanoTime() - n;
                        bytes[i] = bean.getThreadAllocatedBytes(thread) - b;
                    }
                    java.util.Arrays.sort(times); java.util.Arrays.sort(bytes);
                    System.out.println("[evmevel][reprolab] dense-turn segments=" + count
                            + " blocks=" + cells.size() + " median-us=" + (times[4] / 1000L)
                            + " max-us=" + (times[7] / 1000L) + " median-bytes=" + bytes[4]
                            + " poses=" + craft.articulation.poseChecks
                            + " work=" + craft.articulation.peakStepWork
                            + " limits=" + craft.articulation.budgetStops);
                    // budgetStops must still be zero here; exhaust later expects exactly one stop
                    // and relies on this.
                    if (craft.articulation.budgetStops != 0L)
                        throw new IllegalStateException("Normal dense train exhausted steering budget");
                    if (!craft.articulation.validPose())
                        throw new IllegalStateException("Dense turning penetrated terrain/self");
                    NBTTagCompoundCheck.exhaust(craft);
                } finally { craft.func_70106_y(); }
            }
        } finally {
            for (BlockPos p : BlockPos.func_177980_a(origin.func_177982_a(-18, -1, -20),
                    origin.func_177982_a(22, -1, 62))) world.func_175698_g(p);
        }
    }

    /**
     * Pushes the articulation over its work limit and checks that nothing changed.
     */
    private static final class NBTTagCompoundCheck {
        static void exhaust(EntityGroundVehicle craft) throws Exception {
            net.minecraft.nbt.NBTTagCompound before = new net.minecraft.nbt.NBTTagCompound();
            craft.articulation.write(before);
            double x = craft.field_70165_t, y = craft.field_70163_u, z = craft.field_70161_v;
            float yaw = craft.field_70177_z;
            craft.articulation.begin();
            java.lang.reflect.Field work =
                    VehicleArticulation.class.getDeclaredField("stepWork");
            // Presets the private stepWork counter to 1,000,000 after begin(), so the turn of 3
            // requested next from the saved position and yaw should hit the limit.
            work.setAccessible(true); work.setInt(craft.articulation, 1_000_000);
            // The returned yaw is written back to the entity, so any change would show in the
            // comparison below.
            craft.field_70177_z = craft.articulation.turn(x, y, z, yaw, 3f);
            craft.articulation.applyTurn(); craft.articulation.end();
            net.minecraft.nbt.NBTTagCompound after = new net.minecraft.nbt.NBTTagCompound();
            craft.articulation.write(after);
            // Passes only with exactly one budget stop, position and yaw fields equal under exact
            // ==, articulation NBT equal to the snapshot and a still-valid pose.
            if (craft.articulation.budgetStops != 1L || craft.field_70165_t != x || craft.field_70163_u != y
                    || craft.field_70161_v != z || craft.field_70177_z != yaw
                    || !before.equals(after) || !craft.articulation.validPose())
                throw new IllegalStateException("Work limit did not preserve the last safe full pose");
            System.out.println("[evmevel][reprolab] steering-budget PASS safe pose retained ownership unchanged");
        }
    }

    private VehicleTurningCostChecks() {}
}
