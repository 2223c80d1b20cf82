/*
 * Measures per-step cost of vehicle terrain collision under several settings while requiring every
 * setting to produce exactly the same movement. run first records reference movement for six poses
 * (three steering angles by two throttles), then times each terrain-section configuration, and
 * finally compares legacy and current modes in collections and offsets. Every timed sample runs
 * the same six step calls in the same pose order as the reference, and any axis differing by more
 * than 1e-9 throws. Results go to three CSV files in the reports directory and a PASS line per
 * configuration on standard output.
 */
package com.evmevel.client;

import com.sun.management.ThreadMXBean;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleCollision;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.Locale;

import net.minecraft.world.World;

final class VehicleTerrainBenchmark {
    /**
     * The com.sun.management variant is needed for per-thread allocated bytes; both counters are
     * enabled at the start of run.
     */
    private static final ThreadMXBean BEAN = (ThreadMXBean)ManagementFactory.getThreadMXBean();

    static void run(World world, EntityGroundVehicle vehicle, File reportsDirectory) {
        BEAN.setThreadAllocatedMemoryEnabled(true);
        BEAN.setThreadCpuTimeEnabled(true);
        // Row order here defines the pose index: the timing loops walk angles -25, 0, 25 and
        // throttles -1, 1 in this same order, so pose n compares against row n.
        double[][] reference = new double[][] {
            step(world, vehicle, -25.0F, -1),
            step(world, vehicle, -25.0F, 1),
            step(world, vehicle, 0.0F, -1),
            step(world, vehicle, 0.0F, 1),
            step(world, vehicle, 25.0F, -1),
            step(world, vehicle, 25.0F, 1)
        };

        // Each pair is a power-of-two exponent for horizontal and vertical section size, so {3,3}
        // is 8×8 and {4,2} is 16×4; {-1,-1} is reported as 0,0 in the CSV and "auto" on the
        // console.
        int[][] configurations = new int[][] {
            {3, 3}, {4, 2}, {4, 1}, {5, 1}, {5, 2}, {4, 0}, {5, 0}, {-1, -1}, {4, 2}
        };
        try {
            PrintWriter sections = new PrintWriter(new File(reportsDirectory, "terrain-sections.csv"));
            try {
                sections.println("horizontal,vertical,poses,samples,step_wall_p50_us,step_cpu_p50_us,"
                    + "step_allocated_p50_bytes,queries_per_step");
                for (int[] cell : configurations) {
                    vehicle.collision.withTerrainSections(cell[0], cell[1], () -> {
                        long[][] samples = new long[3][24];
                        long queryTotal = 0L;
                        // Samples -6 to -1 are warm-up: they run and are checked but not recorded,
                        // leaving 24 measured samples.
                        for (int sample = -6; sample < 24; sample++) {
                            long cpu = BEAN.getCurrentThreadCpuTime();
                            long allocated = BEAN.getThreadAllocatedBytes(Thread.currentThread().getId());
                            long wall = System.nanoTime();
                            int pose = 0;
                            for (float angle : new float[] {-25.0F, 0.0F, 25.0F}) {
                                for (int throttle : new int[] {-1, 1}) {
                                    double[] delta = step(world, vehicle, angle, throttle);
                                    // terrainQueries is read after every step, and warm-up steps
                                    // are included, so the total covers 30 samples × 6 steps = 180
                                    // steps, the divisor used when printing.
                                    queryTotal += vehicle.collision.terrainQueries;
                                    for (int axis = 0; axis < 3; axis++) {
                                        if (Math.abs(delta[axis] - reference[pose][axis]) > 1.0E-9D) {
                                            throw new IllegalStateException(
                                                "Terrain partition changes movement size="
                                                    + Arrays.toString(cell) + " pose=" + pose
                                                    + " axis=" + axis
                                            );
                                        }
                                    }
                                    pose++;
                                }
                            }
                            if (sample >= 0) {
                                // Each sample covers six steps, so dividing by 6 gives the cost of
                                // one step.
                                samples[0][sample] = (System.nanoTime() - wall) / 6L;
                                samples[1][sample] = (BEAN.getCurrentThreadCpuTime() - cpu) / 6L;
                                samples[2][sample] = (BEAN.getThreadAllocatedBytes(
                                    Thread.currentThread().getId()
                                ) - allocated) / 6L;
                            }
                        }
                        // After sorting, index 12 of the 24 values is used as the median (the
                        // upper of the two middle values).
                        for (long[] values : samples) {
                            Arrays.sort(values);
                        }
                        sections.printf(Locale.ROOT, "%d,%d,6,24,%.3f,%.3f,%d,%.2f%n",
                            cell[0] < 0 ? 0 : 1 << cell[0], cell[1] < 0 ? 0 : 1 << cell[1],
                            samples[0][12] / 1_000.0D, samples[1][12] / 1_000.0D, samples[2][12],
                            queryTotal / 180.0D);
                        // Flushing after each row keeps finished rows on disk even if a later
                        // configuration throws.
                        sections.flush();
                        System.out.println("[evmevel] terrain-sections PASS size="
                            + (cell[0] < 0 ? "auto" : (1 << cell[0]) + "x" + (1 << cell[1]))
                            + " wall-us=" + samples[0][12] / 1_000L
                            + " cpu-us=" + samples[1][12] / 1_000L
                            + " bytes=" + samples[2][12]
                            + " queries=" + queryTotal / 180.0D);
                    });
                }
            } finally {
                sections.close();
            }
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }

        // Both later passes reuse the same reference rows, so they also prove their modes do not
        // change movement.
        collections(world, vehicle, reportsDirectory, reference);
        offsets(world, vehicle, reportsDirectory, reference);
    }

    /**
     * Times the step with VehicleCollision.legacyTerrainCollections on and then off, restoring the
     * previous value in finally even when a movement mismatch throws.
     */
    private static void collections(World world, EntityGroundVehicle vehicle, File reportsDirectory,
        double[][] reference) {
        boolean old = VehicleCollision.legacyTerrainCollections;
        try {
            PrintWriter report = new PrintWriter(new File(reportsDirectory, "terrain-collections.csv"));
            try {
                report.println("legacy,poses,samples,cpu_p50_us,allocated_p50_bytes,queries_per_step");
                for (boolean legacy : new boolean[] {true, false}) {
                    VehicleCollision.legacyTerrainCollections = legacy;
                    long[] cpu = new long[24];
                    long[] allocated = new long[24];
                    long queries = 0L;
                    // Eight warm-up samples here, so queries cover 32 × 6 = 192 steps, matching
                    // the divisor below.
                    for (int sample = -8; sample < 24; sample++) {
                        long first = BEAN.getCurrentThreadCpuTime();
                        long bytes = BEAN.getThreadAllocatedBytes(Thread.currentThread().getId());
                        int pose = 0;
                        for (float angle : new float[] {-25.0F, 0.0F, 25.0F}) {
                            for (int throttle : new int[] {-1, 1}) {
                                double[] delta = step(world, vehicle, angle, throttle);
                                queries += vehicle.collision.terrainQueries;
                                for (int axis = 0; axis < 3; axis++) {
                                    if (Math.abs(delta[axis] - reference[pose][axis]) > 1.0E-9D) {
                                        throw new IllegalStateException(
                                            "Terrain collections change movement legacy=" + legacy
                                                + " pose=" + pose
                                        );
                                    }
                                }
                                pose++;
                            }
                        }
                        if (sample >= 0) {
                            cpu[sample] = (BEAN.getCurrentThreadCpuTime() - first) / 6L;
                            allocated[sample] = (BEAN.getThreadAllocatedBytes(
                                Thread.currentThread().getId()
                            ) - bytes) / 6L;
                        }
                    }
                    Arrays.sort(cpu);
                    Arrays.sort(allocated);
                    report.printf(Locale.ROOT, "%s,6,24,%.3f,%d,%.2f%n", legacy, cpu[12] / 1_000.0D,
                        allocated[12], queries / 192.0D);
                    report.flush();
                    System.out.println("[evmevel] terrain-collections PASS legacy=" + legacy
                        + " cpu-us=" + cpu[12] / 1_000.0D + " allocated=" + allocated[12]
                        + " queries=" + queries / 192.0D);
                }
            } finally {
                report.close();
            }
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        } finally {
            VehicleCollision.legacyTerrainCollections = old;
        }
    }

    /**
     * Same measurement as collections but toggling VehicleCollision.legacyObstacleOffsets, again
     * restored in finally.
     */
    private static void offsets(World world, EntityGroundVehicle vehicle, File reportsDirectory,
        double[][] reference) {
        boolean old = VehicleCollision.legacyObstacleOffsets;
        try {
            PrintWriter report = new PrintWriter(new File(reportsDirectory, "terrain-offsets.csv"));
            try {
                report.println("legacy,poses,samples,cpu_p50_us,allocated_p50_bytes,queries_per_step");
                for (boolean legacy : new boolean[] {true, false}) {
                    VehicleCollision.legacyObstacleOffsets = legacy;
                    long[] cpu = new long[24];
                    long[] allocated = new long[24];
                    long queries = 0L;
                    for (int sample = -8; sample < 24; sample++) {
                        long first = BEAN.getCurrentThreadCpuTime();
                        long bytes = BEAN.getThreadAllocatedBytes(Thread.currentThread().getId());
                        int pose = 0;
                        for (float angle : new float[] {-25.0F, 0.0F, 25.0F}) {
                            for (int throttle : new int[] {-1, 1}) {
                                double[] delta = step(world, vehicle, angle, throttle);
                                queries += vehicle.collision.terrainQueries;
                                for (int axis = 0; axis < 3; axis++) {
                                    if (Math.abs(delta[axis] - reference[pose][axis]) > 1.0E-9D) {
                                        throw new IllegalStateException(
                                            "Terrain offsets change movement legacy=" + legacy
                                                + " pose=" + pose
                                        );
                                    }
                                }
                                pose++;
                            }
                        }
                        if (sample >= 0) {
                            cpu[sample] = (BEAN.getCurrentThreadCpuTime() - first) / 6L;
                            allocated[sample] = (BEAN.getThreadAllocatedBytes(
                                Thread.currentThread().getId()
                            ) - bytes) / 6L;
                        }
                    }
                    Arrays.sort(cpu);
                    Arrays.sort(allocated);
                    report.printf(Locale.ROOT, "%s,6,24,%.3f,%d,%.2f%n", legacy, cpu[12] / 1_000.0D,
                        allocated[12], queries / 192.0D);
                    report.flush();
                    System.out.println("[evmevel] terrain-offsets PASS legacy=" + legacy
                        + " cpu-us=" + cpu[12] / 1_000.0D + " allocated=" + allocated[12]
                        + " queries=" + queries / 192.0D);
                }
            } finally {
                report.close();
            }
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        } finally {
            VehicleCollision.legacyObstacleOffsets = old;
        }
    }

    /**
     * Computes one tick of collision-limited movement without applying it: the step assigns
     * nothing to the vehicle's position, so repeated calls start from the same place and should
     * return the same deltas.
     */
    private static double[] step(World world, EntityGroundVehicle vehicle, float angle, int throttle) {
        VehicleCollision collision = vehicle.collision;
        float yaw = vehicle.field_70177_z + angle;
        double theta = Math.toRadians(yaw);
        double forwardX = vehicle.structure.facing.func_82601_c();
        double forwardZ = vehicle.structure.facing.func_82599_e();
        // Rotates the structure's facing by the steered yaw and scales it to 0.28 per tick; for
        // facing (0,1) at yaw 0 the drag is (0, 0.28), and at yaw 90 it is (-0.28, 0).
        double dragX = (forwardX * Math.cos(theta) - forwardZ * Math.sin(theta)) * 0.28D * throttle;
        double dragZ = (forwardX * Math.sin(theta) + forwardZ * Math.cos(theta)) * 0.28D * throttle;
        // The whole hull and sweep must be loaded, otherwise timings would measure partial terrain
        // and the run stops.
        if (!collision.loaded(world, vehicle.field_70165_t, vehicle.field_70163_u, vehicle.field_70161_v,
            dragX, -0.04D, dragZ, yaw)) {
            throw new IllegalStateException("Terrain benchmark requires loaded hull and sweep");
        }
        collision.begin(world, vehicle);
        try {
            // Axes are clipped in the order y, x, z: the downward -0.04 first, then x from the
            // raised or lowered height, then z after the x move, each axis seeing the earlier
            // results.
            double y = collision.clip(world, vehicle, vehicle.field_70165_t, vehicle.field_70163_u,
                vehicle.field_70161_v, -0.04D, 1, yaw);
            double x = collision.clip(world, vehicle, vehicle.field_70165_t, vehicle.field_70163_u + y,
                vehicle.field_70161_v, dragX, 0, yaw);
            double z = collision.clip(world, vehicle, vehicle.field_70165_t + x,
                vehicle.field_70163_u + y, vehicle.field_70161_v, dragZ, 2, yaw);
            return new double[] {x, y, z};
        } finally {
            collision.end();
        }
    }

    private VehicleTerrainBenchmark() {}
}
