/*
 * Measures how long canopy geometry takes to pose per frame and how many bytes each pose
 * allocates, and writes one CSV row per case into the given directory. For each kind, width, depth
 * and motion, measure() builds finished source faces and wraps them in CanopyRenderGeometry. It
 * times the first pose as preparation, then samples stationary and animated poses. measureLookup()
 * instead builds a small vehicle world holding the canopy cells and a pilot seat, and times
 * repeated baseFaces() calls on the canopy tile. Both discard 15 warm-up samples, keep 31, and
 * report the sorted 16th and 30th values as p50 and p95.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockCanopy;
import com.evmevel.blocks.BlockPilotSeat;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.canopy.CanopyFinishes;
import com.evmevel.canopy.CanopyMesh;
import com.evmevel.canopy.LargeCanopyGeometry;
import com.evmevel.canopy.LargeCanopySettings;
import com.evmevel.canopy.OpeningCanopyGeometry;
import com.evmevel.tiles.TileEntityCanopy;
import com.evmevel.tiles.TileEntityPilotSeat;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleWorld;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;

/** Profiles the per-frame CPU work of canopy render geometry. */
final class CanopyRenderBenchmark {
    /**
     * Face counts are added here, to a volatile field, so the JIT cannot treat the posed results
     * as unused and skip the work.
     */
    private static volatile int sink;

    static void run(File output) throws IOException {
        try (PrintWriter csv = new PrintWriter(new File(output, "canopy-render-geometry-benchmark.csv"))) {
            csv.println("kind,width,depth,motion,variant,source_faces,draw_faces," +
                "prepare_ms,pose_p50_us,pose_p95_us,allocated_bytes_p50");
            // Joined kinds run at widths 1, 3 and 9, with depth 48 for long_canopy and 32
            // otherwise, once with each motion value. Front glass kinds use width 3 or 5 and
            // motion 1 across depths 16, 24 and 80. That makes 18 measure() calls of 3 rows each,
            // 54 rows below the header.
            for (String kind : new String[] {"canopy", "long_canopy"})
                for (int width : new int[] {1, 3, 9})
                    for (int motion : new int[] {0, 1})
                        measure(csv, kind, width, kind.equals("long_canopy") ? 48 : 32, motion);
            for (String kind : new String[] {"front_canopy_glass", "large_front_canopy_glass"})
                for (int depth : new int[] {16, 24, 80})
                    measure(csv, kind, kind.equals("front_canopy_glass") ? 3 : 5, depth, 1);
        }
        System.out.println("[evmevel][reprolab] canopy-render-benchmark PASS" +
            " stationary-vs-animated width1-3-9 short-long front3-5 depth16-24-80 timing-allocation");
    }

    private static void measure(PrintWriter csv, String kind, int width, int depth, int motion) {
        LargeCanopySettings settings = new LargeCanopySettings();
        settings.depth = depth;
        settings.angle = 2;
        settings.motion = motion;
        settings.slideForward = true;
        settings.openable = true;
        // Kinds accepted by supports() get settings-driven geometry. The rest get opening geometry
        // at the same angle, with 3 passed for long_canopy and 2 otherwise.
        List<CanopyMesh.Face> source = LargeCanopySettings.supports(kind)
            ? LargeCanopyGeometry.faces(width, settings, true)
            : OpeningCanopyGeometry.faces(width, kind.equals("long_canopy") ? 3 : 2, settings.angle, false);
        source = CanopyFinishes.faces(source, settings.shade, settings.tint,
            settings.material, settings.tileMaterial);
        CanopyRenderGeometry geometry = new CanopyRenderGeometry(source);
        // The first pose is reported separately in milliseconds as prepare_ms, so its cost stays
        // out of the per-frame percentiles.
        long began = System.nanoTime();
        geometry.posed(kind, width, settings, 0.5, true);
        double prepare = (System.nanoTime() - began) / 1_000_000.0;
        measureLookup(csv, kind, width, depth, motion, settings);
        for (boolean moving : new boolean[] {false, true}) {
            long[] times = new long[31], bytes = new long[31];
            int faces = 0;
            // Samples -15 to -1 run but are not stored, leaving exactly 31 stored samples. Each
            // sample spans 8 frames and stores the per-frame average.
            for (int sample = -15; sample < 31; sample++) {
                long allocated = BenchmarkAllocations.currentThreadBytes();
                long start = System.nanoTime();
                for (int frame = 0; frame < 8; frame++) {
                    // Animated poses step through 97 positions 0.007 apart from 0.15, covering
                    // 0.15 to 0.822. For example, sample 0, frame 0 gives index (15*8)%97 = 23 and
                    // pose 0.311. Stationary frames always use 0.5, the same pose as the prepare
                    // call.
                    double pose = moving ? 0.15 + (((sample + 15) * 8 + frame) % 97) * 0.007 : 0.5;
                    List<CanopyMesh.Face> drawable =
                        geometry.posed(kind, width, settings, pose, true);
                    faces = drawable.size();
                    sink += faces;
                }
                long duration = System.nanoTime() - start;
                long after = BenchmarkAllocations.currentThreadBytes();
                if (sample >= 0) {
                    times[sample] = duration / 8;
                    // A negative reading from BenchmarkAllocations stores -1 instead of a
                    // difference, so the allocation column shows that counting gave no value.
                    bytes[sample] = allocated < 0 || after < 0 ? -1 : (after - allocated) / 8;
                }
            }
            Arrays.sort(times);
            Arrays.sort(bytes);
            // The face count written is the one from the last pose drawn, and only the median
            // allocation is reported.
            csv.printf(Locale.ROOT, "%s,%d,%d,%d,%s,%d,%d,%.6f,%.6f,%.6f,%d%n", kind, width,
                depth, motion, moving ? "animated" : "stationary", source.size(), faces, prepare,
                times[15] / 1_000.0, times[29] / 1_000.0, bytes[15]);
            csv.flush();
        }
    }

    private static void measureLookup(PrintWriter csv, String kind, int width, int depth,
            int motion, LargeCanopySettings settings) {
        Block block = Block.func_149684_b("evmevel:" + kind);
        List<VehicleStructure.Cell> cells = new ArrayList<>();
        // Only joined kinds get one cell per width column; front kinds get a single cell. Each tag
        // carries the settings, the cell's own coordinates, an anchor offset of 0 and, for joined
        // cells, a pair offset taken from BlockPos(-x,0,0). For example, x=2 uses (-2,0,0),
        // pointing back to the cell at x=0.
        boolean joined = kind.equals("canopy") || kind.equals("long_canopy");
        for (int x = 0; x < (joined ? width : 1); x++) {
            BlockPos pos = new BlockPos(x, 0, 0);
            NBTTagCompound tag = new NBTTagCompound();
            settings.write(tag);
            tag.func_74778_a("id", "evmevel:canopy");
            tag.func_74768_a("x", x); tag.func_74768_a("y", 0); tag.func_74768_a("z", 0);
            tag.func_74772_a("AnchorOffset", 0);
            tag.func_74768_a("CanopyWidth", width);
            if (joined) tag.func_74772_a("PairOffset", new BlockPos(-x, 0, 0).func_177986_g());
            cells.add(new VehicleStructure.Cell(pos, block.func_176223_P()
                .func_177226_a(BlockCanopy.FACING, EnumFacing.NORTH), tag));
        }
        // A pilot seat and its upper half are placed apart from the canopy, and the lower seat
        // position is passed as the structure's seat.
        BlockPos seat = new BlockPos(12, 0, 12);
        TileEntityPilotSeat pilot = new TileEntityPilotSeat();
        pilot.func_174878_a(seat);
        cells.add(new VehicleStructure.Cell(seat, ModBlocks.PILOT_SEAT.func_176223_P(),
            pilot.func_189515_b(new NBTTagCompound())));
        cells.add(new VehicleStructure.Cell(seat.func_177984_a(), ModBlocks.PILOT_SEAT
            .func_176223_P().func_177226_a(BlockPilotSeat.UPPER, Boolean.TRUE), null));
        VehicleWorld world = new VehicleWorld(Minecraft.func_71410_x().field_71441_e,
            new VehicleStructure(cells, seat, EnumFacing.NORTH, 1));
        TileEntityCanopy tile = (TileEntityCanopy) world.func_175625_s(BlockPos.field_177992_a);
        // This untimed call comes before the loop, so the 128 timed calls per sample measure the
        // repeated lookups that the row labels tile-basefaces-hit.
        tile.baseFaces();
        long[] times = new long[31], bytes = new long[31];
        int faces = 0;
        for (int sample = -15; sample < 31; sample++) {
            long allocated = BenchmarkAllocations.currentThreadBytes();
            long start = System.nanoTime();
            for (int frame = 0; frame < 128; frame++) {
                faces = tile.baseFaces().size();
                sink += faces;
            }
            long duration = System.nanoTime() - start;
            long after = BenchmarkAllocations.currentThreadBytes();
            if (sample >= 0) {
                times[sample] = duration / 128;
                bytes[sample] = allocated < 0 || after < 0 ? -1 : (after - allocated) / 128;
            }
        }
        Arrays.sort(times);
        Arrays.sort(bytes);
        // Lookup rows write the face count in both face columns and 0 for prepare_ms, since no
        // preparation is timed here.
        csv.printf(Locale.ROOT, "%s,%d,%d,%d,tile-basefaces-hit,%d,%d,0,%.6f,%.6f,%d%n",
            kind, width, depth, motion, faces, faces,
            times[15] / 1_000.0, times[29] / 1_000.0, bytes[15]);
        csv.flush();
    }

    private CanopyRenderBenchmark() {}
}
