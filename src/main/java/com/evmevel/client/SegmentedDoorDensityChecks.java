/*
 * Builds a display-only vehicle world holding 512 three-cell segmented doors in a 32×16 grid. It
 * renders every root through the fast renderer for eight animation frames, then counts how many
 * distinct column descriptor instances the renderer's private cache holds. Each frame's owners,
 * descriptors, thread allocation, vertex count and retained bytes go to segmented-density.csv, and
 * frames 4 to 7 are summed for a console line. The run throws unless at most four descriptors
 * exist and retention stays within 18 MiB, then chains into the benchmark contracts and render
 * checks. The global authored visuals flag is on for the run and is restored afterwards.
 */
package com.evmevel.client;

import com.sun.management.ThreadMXBean;
import com.evmevel.client.segmented.SegmentedDoorRenderer;
import com.evmevel.client.segmented.SegmentedDoorVisuals;
import com.evmevel.segmented.SegmentedDoorSettings;
import com.evmevel.segmented.SegmentedDoorTile;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleWorld;

import java.io.File;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.math.BlockPos;

/** The 32×16 density gate: equivalent moving doors must share column descriptors. */
final class SegmentedDoorDensityChecks {
    private static void need(boolean condition, String message) {
        if (!condition) throw new IllegalStateException("Segmented density: " + message);
    }

    static boolean run(Minecraft mc, File output) throws Exception {
        // Each of the columns × rows owners becomes one door stack of three cells.
        int columns = 32, rows = 16; // 512 complete owners.
        Block block = Block.func_149684_b("evmevel:segmented_door");
        List<VehicleStructure.Cell> cells = new ArrayList<>();
        // Owner c sits at x = (c % 32) × 2 and z = (c / 32) × 3, with its cells at y = 2, 1, 0;
        // for c = 33 that gives x = 2, z = 3.
        for (int c = 0; c < columns * rows; c++) for (int r = 0; r < 3; r++) {
            cells.add(new VehicleStructure.Cell(new BlockPos(c % columns * 2, 2 - r, c / columns * 3),
                    block.func_176223_P(), null));
        }
        VehicleWorld world = new VehicleWorld(mc.field_71441_e, VehicleStructure.display(cells));
        world.origin = new BlockPos(20000, 180, 20000);
        List<SegmentedDoorTile> roots = new ArrayList<>();
        for (VehicleStructure.Cell cell : world.structure.cells) {
            SegmentedDoorTile tile = (SegmentedDoorTile) block.createTileEntity(world, cell.state);
            tile.func_145834_a(world);
            tile.func_174878_a(cell.pos);
            tile.height = 3;
            // The top cell (y = 2) gets offset 0 and the bottom cell (y = 0) gets offset 2, so
            // every stack of three describes one height-3 door.
            tile.topOffset = 2 - cell.pos.func_177956_o();
            tile.formed = true;
            tile.settings = new SegmentedDoorSettings(0, false, 1, 0, true, 0,
                    false, SegmentedDoorSettings.DEFAULT.glass);
            tile.func_145839_a(tile.func_189515_b(new NBTTagCompound())); // round-trip through NBT.
            world.tiles.put(cell.pos, tile);
            // Only tiles reporting isRoot are rendered and inspected later; the other cells of
            // each stack stay in the world as members.
            if (tile.isRoot()) roots.add(tile);
        }
        // Exactly one root per stack is required, so the grid must yield 512 roots.
        need(roots.size() == columns * rows, "512 complete equivalent owners");

        // The flag is global, so its prior value is kept here and put back in the finally block
        // even when a check throws.
        boolean previousAuthored = SegmentedDoorVisuals.authored;
        SegmentedDoorVisuals.authored = true;
        SegmentedDoorRenderer renderer = new SegmentedDoorRenderer();
        BufferBuilder buffer = new BufferBuilder(16777216);
        // Reads the renderer's private static COLUMNS map, keyed by tile, whose values are Object
        // arrays with the cached column in slot 0.
        Field columnsField = SegmentedDoorRenderer.class.getDeclaredField("COLUMNS");
        columnsField.setAccessible(true);
        Map<?, ?> columnMap = (Map<?, ?>) columnsField.get(null);
        // Resolved lazily from the runtime class of the first cached column, then reused for every
        // root and frame.
        Field config = null;
        // Enables per-thread allocation counting, so the byte deltas cover only work done on this
        // thread.
        ThreadMXBean meter = (ThreadMXBean) ManagementFactory.getThreadMXBean();
        meter.setThreadAllocatedMemoryEnabled(true);
        long allocated = 0, vertices = 0;
        int maxDescriptors = 0;
        try {
            try (PrintWriter csv = new PrintWriter(new File(output, "segmented-density.csv"))) {
                csv.println("frame,owners,descriptors,allocated_bytes,vertices,retained_bytes");
                for (int frame = 0; frame < 8; frame++) {
                    // Openness steps by 0.05 per frame, from 0.2 at frame 0 to 0.55 at frame 7, so
                    // each frame asks for a new pose.
                    double open = 0.2 + frame * 0.05;
                    for (SegmentedDoorTile tile : roots) {
                        tile.from = open;
                        tile.targetOpen = true;
                        tile.started = world.func_82737_E();
                        tile.duration = 100000; // long duration keeps every root near the set pose.
                    }
                    // Starts the buffer in mode 7, quads, with the block vertex format.
                    buffer.func_181668_a(7, DefaultVertexFormats.field_176600_a);
                    // The allocation window covers only the render loop; finishing the buffer and
                    // descriptor counting happen after the second reading.
                    long before = meter.getThreadAllocatedBytes(Thread.currentThread().getId());
                    for (SegmentedDoorTile tile : roots) {
                        renderer.renderTileEntityFast(tile, tile.func_174877_v().func_177958_n(),
                                tile.func_174877_v().func_177956_o(),
                                tile.func_174877_v().func_177952_p(), 0, -1, 1, buffer);
                    }
                    long bytes = meter.getThreadAllocatedBytes(Thread.currentThread().getId()) - before;
                    buffer.func_178977_d();
                    // An identity set counts distinct descriptor instances, so equal but separate
                    // objects still count as different descriptors.
                    Set<Object> descriptors = Collections.newSetFromMap(new IdentityHashMap<>());
                    for (SegmentedDoorTile tile : roots) {
                        Object[] cache = (Object[]) columnMap.get(tile);
                        // Every root must have a cached column after rendering; a missing entry
                        // fails the run.
                        need(cache != null && cache[0] != null, "actual cached column");
                        if (config == null) {
                            config = cache[0].getClass().getDeclaredField("config");
                            config.setAccessible(true);
                        }
                        descriptors.add(config.get(cache[0]));
                    }
                    csv.println(frame + "," + columns * rows + "," + descriptors.size() + "," + bytes
                            + "," + buffer.func_178989_h() + "," + SegmentedDoorRenderer.retainedBytes());
                    csv.flush();
                    // Only frames 4 to 7 feed the totals and the descriptor maximum; frames 0 to 3
                    // reach the CSV only.
                    if (frame >= 4) {
                        allocated += bytes;
                        vertices += buffer.func_178989_h();
                        maxDescriptors = Math.max(maxDescriptors, descriptors.size());
                    }
                }
                System.out.println("[evmevel][reprolab] segmented-density owners=" + columns * rows
                        + " maxDescriptors=" + maxDescriptors
                        + " fourFrameAllocatedBytes=" + allocated
                        + " emittedVertices=" + vertices
                        + " retainedBytes=" + SegmentedDoorRenderer.retainedBytes());
                // 512 moving owners may produce at most four distinct descriptor instances in any
                // counted frame.
                need(maxDescriptors <= 4,
                        "equivalent moving owners must share immutable descriptors, got " + maxDescriptors);
                // The limit is 18 × 1024 × 1024 = 18,874,368 bytes.
                need(SegmentedDoorRenderer.retainedBytes() <= 18 * 1024 * 1024, "bounded renderer retention");
                // Runs only after the density checks pass; a failure in either follow-up
                // propagates out of run.
                SegmentedDoorBenchmark.contracts(mc, output);
                SegmentedDoorRenderChecks.run(mc, output);
                System.out.println("[evmevel][reprolab] utility26-focused PASS segmented-density-only");
            }
        } finally { SegmentedDoorVisuals.authored = previousAuthored; }
        // Reaching this point means no check threw.
        return true;
    }

    private SegmentedDoorDensityChecks() {}
}
