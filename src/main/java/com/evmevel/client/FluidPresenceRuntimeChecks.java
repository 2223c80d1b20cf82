/*
 * Measures, on the client world, the per-tile RenderFluidPresence.wet query against
 * WaterloggedParts.wet for six door and wall fixtures. It writes the median CPU time and allocated
 * bytes per 5000 queries to fluid-presence-query-cost.csv in the output directory. The tile query
 * must always agree with the world query. The dry-door fixture also checks that placing and
 * removing water beside it updates the tile's answer without replacing the tile. A failed check
 * throws before the CSV is written, after the finally block has cleared the fixture.
 */
package com.evmevel.client;

import com.sun.management.ThreadMXBean;
import com.evmevel.blocks.RenderFluidPresence;
import com.evmevel.blocks.WaterloggedParts;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.init.Blocks;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;

final class FluidPresenceRuntimeChecks {
    static void run(Minecraft mc, File output) throws Exception {
        BlockPos pos = new BlockPos(336, 80, 144);
        // The fixed position must lie in a loaded chunk of the client world.
        if (!mc.field_71441_e.func_175667_e(pos)) {
            throw new IllegalStateException("Fluid presence fixture chunk");
        }
        List<String> rows = new ArrayList<String>();
        rows.add("scenario,queries,reference_cpu_ns,cached_cpu_ns,reference_bytes,cached_bytes");
        // Casts to the com.sun.management bean to get per-thread allocation counts; when the JVM
        // lacks them, the byte columns record -1.
        ThreadMXBean bean = (ThreadMXBean) ManagementFactory.getThreadMXBean();
        boolean allocated = bean.isThreadAllocatedMemorySupported();
        if (allocated && !bean.isThreadAllocatedMemoryEnabled()) {
            bean.setThreadAllocatedMemoryEnabled(true);
        }
        long thread = Thread.currentThread().getId();
        String[] names = new String[] { "dry-door", "adjacent-water-door", "dry-wall",
                "stored-water-wall", "dry-diagonal-wall", "stored-water-diagonal-wall" };
        try {
            // Scenarios 0 and 1 use the door, 2 and 3 the wall, and 4 and 5 the diagonal wall.
            // Scenario 1 adds water north of the door, and scenarios 3 and 5 store a water bucket
            // in side 0 of the tile.
            for (int scenario = 0; scenario < 6; scenario++) {
                // Resets all six neighbours to air, which also removes water left to the north by
                // an earlier scenario.
                for (EnumFacing face : EnumFacing.values()) {
                    mc.field_71441_e.func_180501_a(pos.func_177972_a(face), Blocks.field_150350_a.func_176223_P(), 2);
                }
                mc.field_71441_e.func_180501_a(pos.func_177977_b(), Blocks.field_150348_b.func_176223_P(), 2);
                Block block = Block.func_149684_b("evmevel:"
                        + (scenario < 2 ? "programmable_door"
                                : (scenario < 4 ? "programmable_wall" : "programmable_diagonal_wall")));
                mc.field_71441_e.func_180501_a(pos, block.func_176223_P(), 2);
                TileEntity tile = mc.field_71441_e.func_175625_s(pos);
                if (tile == null) {
                    throw new IllegalStateException("Fluid presence tile " + names[scenario]);
                }
                if (scenario == 1) {
                    mc.field_71441_e.func_180501_a(pos.func_177978_c(), Blocks.field_150355_j.func_176223_P(), 2);
                }
                if (scenario >= 3 && scenario % 2 == 1) {
                    WaterloggedParts.data(tile).set(0, new FluidStack(FluidRegistry.WATER, 1000));
                }
                // A warm-up of 10000 calls per path keeps the cost of the first calls out of the
                // timed samples.
                for (int i = 0; i < 10000; i++) {
                    WaterloggedParts.wet(mc.field_71441_e, pos);
                    RenderFluidPresence.wet(tile);
                }
                long[][] cpu = new long[2][7];
                long[][] bytes = new long[2][7];
                for (int sample = 0; sample < 7; sample++) {
                    for (int order = 0; order < 2; order++) {
                        // Alternates which path runs first: sample 0 times the world query (mode
                        // 0) and then the tile query, sample 1 runs them in reverse, and so on, so
                        // neither path always runs second.
                        int mode = (sample + order) % 2;
                        long before = allocated ? bean.getThreadAllocatedBytes(thread) : 0L;
                        long start = bean.getCurrentThreadCpuTime();
                        boolean answer = false;
                        for (int i = 0; i < 5000; i++) {
                            answer = mode == 0
                                    ? WaterloggedParts.wet(mc.field_71441_e, pos)
                                    : RenderFluidPresence.wet(tile);
                        }
                        cpu[mode][sample] = bean.getCurrentThreadCpuTime() - start;
                        bytes[mode][sample] = allocated ? bean.getThreadAllocatedBytes(thread) - before : -1L;
                        // Compares the last answer of either path with a fresh world query, so a
                        // faster but wrong tile answer fails the run.
                        if (answer != WaterloggedParts.wet(mc.field_71441_e, pos)) {
                            throw new IllegalStateException("Fluid presence live parity " + names[scenario]);
                        }
                    }
                }
                // Sorting the seven samples of each path puts the median at index 3, which is the
                // value written to the row.
                for (long[] values : cpu) {
                    Arrays.sort(values);
                }
                for (long[] values : bytes) {
                    Arrays.sort(values);
                }
                rows.add(names[scenario] + ",5000," + cpu[0][3] + "," + cpu[1][3]
                        + "," + bytes[0][3] + "," + bytes[1][3]);
                System.out.println("[evmevel] fluid-presence-client " + names[scenario]
                        + " queries=5000 CPU-ns=" + cpu[0][3] + " -> " + cpu[1][3]
                        + " allocated-bytes=" + bytes[0][3] + " -> " + bytes[1][3]);
                // Only the dry door checks invalidation: water placed beside it through a normal
                // block update must turn the tile's answer wet.
                if (scenario == 0) {
                    mc.field_71441_e.func_180501_a(pos.func_177978_c(), Blocks.field_150355_j.func_176223_P(), 2);
                    if (!RenderFluidPresence.wet(tile)) {
                        throw new IllegalStateException("Client water placement invalidation");
                    }
                    mc.field_71441_e.func_175698_g(pos.func_177978_c());
                    // Removing the water must neither invalidate nor replace the tile, and the
                    // tile's answer must return to dry.
                    if (tile.func_145837_r() || mc.field_71441_e.func_175625_s(pos) != tile
                            || RenderFluidPresence.wet(tile)) {
                        throw new IllegalStateException("Client water removal invalidation");
                    }
                }
            }
        } finally {
            // Clears the neighbours and the fixture block whether or not a check threw.
            for (EnumFacing face : EnumFacing.values()) {
                mc.field_71441_e.func_175698_g(pos.func_177972_a(face));
            }
            mc.field_71441_e.func_175698_g(pos);
        }
        // Written only after every scenario passed, since any failure throws before this line.
        Files.write(new File(output, "fluid-presence-query-cost.csv").toPath(), rows, StandardCharsets.UTF_8);
        System.out.println("[evmevel] fluid-presence-client PASS actual world legacy parity"
                + " normal-update invalidation six CPU/allocation comparisons");
    }
}
