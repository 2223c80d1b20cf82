/*
 * Places a controlled-ramp block in an empty fixture cell and, for each of five source blocks and
 * slice counts of 1, 16 and 128, builds a stack of slab boxes. It emits the slabs once through the
 * uncached `reference` path and once through the cached material path, and throws if the packed
 * vertex arrays differ. Both paths are then timed in alternating order, and each run's elapsed
 * nanoseconds and thread-allocated bytes are recorded. Median and p95 rows go to a CSV file.
 * `emit` begins, reads and resets the shared buffer on every call, and a `finally` block always
 * removes the fixture.
 */
package com.evmevel.client;

import com.evmevel.blocks.ModBlocks;
import com.evmevel.ramp.RampGeometry;
import com.evmevel.tiles.ScreenHousingTextures;
import com.evmevel.tiles.TileEntityControlledRamp;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;

/** Compares cached material emission with an uncached per-face reference lookup. */
final class RampRenderBenchmark {
    /**
     * `EnumFacing.values()` returns a new array on each call, so one copy is kept here for the
     * per-box loop in `reference`.
     */
    private static final EnumFacing[] FACES = EnumFacing.values();
    /**
     * Each timed run writes its result length to this volatile field, which keeps the emitted work
     * observable so it cannot be dropped as unused.
     */
    private static volatile int sink;

    static void run(Minecraft mc, File outputDir) throws IOException {
        BlockPos fixture = new BlockPos(0, 80, 0);
        // The `finally` block later clears this cell, so the method refuses to run over an
        // existing block rather than destroy it.
        if (!mc.field_71441_e.func_175623_d(fixture)) {
            throw new IllegalStateException("Ramp benchmark requires an empty fixture cell");
        }
        mc.field_71441_e.func_180501_a(fixture, ModBlocks.CONTROLLED_RAMP.func_176223_P(), 2);
        try (PrintWriter out = new PrintWriter(new File(outputDir, "ramp-material-benchmark.csv"))) {
            out.println("source,slices,algorithm,median_us,p95_us,allocated_bytes");
            for (String name : new String[]{"minecraft:stone", "minecraft:grass", "minecraft:glass",
                    "minecraft:oak_stairs", "evmevel:programmable_block"}) {
                TileEntityControlledRamp tile = new TileEntityControlledRamp();
                tile.func_145834_a(mc.field_71441_e);
                tile.func_174878_a(new BlockPos(0, 80, 0));
                tile.source = Block.func_149684_b(name).func_176223_P();
                tile.sourceY = 80;
                // Sets up the tile with its own position as its only origin, a length of 1 and
                // zero half offsets.
                tile.origins.add(tile.func_174877_v());
                tile.length = 1;
                tile.setHalfOffsets(0, 0);
                for (int slices : new int[]{1, 16, 128}) {
                    List<RampGeometry.Box> boxes = new ArrayList<>();
                    // Splits the unit cube into full-width horizontal slabs, each `1/slices` tall.
                    // For example, with `slices=16` and `i=3` the slab spans y 0.1875 to 0.25.
                    for (int i = 0; i < slices; i++) {
                        boxes.add(new RampGeometry.Box(0.0, i / (double) slices, 0.0, 1.0,
                                (i + 1) / (double) slices, 1.0));
                    }
                    BufferBuilder buffer = new BufferBuilder(1 << 20);
                    int[] reference = emit(buffer, tile, boxes, false);
                    int[] actual = emit(buffer, tile, boxes, true);
                    // Equivalence gate: timing only starts once both paths have produced
                    // element-for-element identical vertex ints.
                    if (!Arrays.equals(reference, actual)) {
                        throw new IllegalStateException("Ramp material cache changed packed vertices: "
                                + name + " slices=" + slices);
                    }
                    long[][] samples = new long[2][31];
                    long[][] allocation = new long[2][31];
                    // Runs 46 rounds. Rounds -15 to -1 are warm-up and are discarded, and rounds 0
                    // to 30 fill the 31 slots. `(sample + offset) & 1` swaps which algorithm goes
                    // first each round: in round 0 reference runs first, and in round 1 per-draw
                    // runs first.
                    for (int sample = -15; sample < 31; sample++) {
                        for (int offset = 0; offset < 2; offset++) {
                            int algorithm = (sample + offset) & 1;
                            long bytesBefore = BenchmarkAllocations.currentThreadBytes();
                            long started = System.nanoTime();
                            sink = emit(buffer, tile, boxes, algorithm == 1).length;
                            long elapsed = System.nanoTime() - started;
                            long allocated = BenchmarkAllocations.currentThreadBytes() - bytesBefore;
                            if (sample >= 0) {
                                samples[algorithm][sample] = elapsed;
                                allocation[algorithm][sample] = allocated;
                            }
                        }
                    }
                    // After sorting 31 values, index 15 is the exact median and index 29 is the
                    // 30th smallest, which serves as p95. Nanoseconds are divided by 1000 to give
                    // microseconds, and allocation is reported as its median.
                    for (int algorithm = 0; algorithm < 2; algorithm++) {
                        Arrays.sort(samples[algorithm]);
                        Arrays.sort(allocation[algorithm]);
                        out.printf(Locale.ROOT, "%s,%d,%s,%.3f,%.3f,%d%n", name, slices,
                                algorithm == 0 ? "reference" : "per-draw",
                                samples[algorithm][15] / 1000.0,
                                samples[algorithm][29] / 1000.0,
                                allocation[algorithm][15]);
                    }
                    // Flushing after each slice count keeps the rows already written if a later
                    // equivalence check throws.
                    out.flush();
                }
            }
        } finally {
            mc.field_71441_e.func_175698_g(fixture);
        }
        System.out.println("[evmevel][reprolab] ramp-material-benchmark PASS "
                + "packed-vertex-equivalence stone grass glass stairs programmable slices1-16-128");
    }

    private static int[] emit(BufferBuilder buffer, TileEntityControlledRamp tile,
                              List<RampGeometry.Box> boxes, boolean cached) {
        // Every call starts a fresh draw on the shared buffer, so leftover data from the previous
        // call cannot leak into the result.
        buffer.func_181668_a(7, BlockSurfaceFormat.get());
        TEControlledRamp.FaceEmitter emitter = new TEControlledRamp.FaceEmitter(buffer);
        // In cached mode one material lookup is built per call and shared by all boxes. Reference
        // mode passes null because it resolves everything per face.
        TEControlledRamp.MaterialFaces materials = cached ? new TEControlledRamp.MaterialFaces(tile) : null;
        for (RampGeometry.Box box : boxes) {
            if (cached) {
                TEControlledRamp.materialCuboid(emitter, box, tile, 0.5f, materials);
            } else {
                reference(emitter, box, tile);
            }
        }
        // The vertex ints are taken before the buffer is finished and reset, so the next `emit`
        // can reuse the same buffer.
        int[] vertices = buffer.func_181672_a().func_179013_a();
        buffer.func_178977_d();
        buffer.func_178965_a();
        return vertices;
    }

    /** Resolves model, sprite and tint for every face of every box without caching. */
    private static void reference(TEControlledRamp.FaceEmitter emitter, RampGeometry.Box box,
                                  TileEntityControlledRamp tile) {
        // Re-fetches the model and recomputes the texture ranges for every box, so this path does
        // the full lookup cost on each slab.
        Minecraft mc = Minecraft.func_71410_x();
        IBakedModel model = mc.func_175602_ab().func_184389_a(tile.source);
        double startV = tile.sideTextureV(box, box.minY, 0.5);
        double endV = tile.sideTextureV(box, box.maxY, 0.5);
        double[] planar = tile.textureShift(box, 0.5);
        TileEntityControlledRamp.SourceMaterial material = tile.sourceMaterial(box, 0.5);
        for (EnumFacing face : FACES) {
            int materialId = material.texture(face);
            List<BakedQuad> quads = model.func_188616_a(tile.source, face, 0L);
            TextureAtlasSprite sprite;
            // A non-negative material id selects a screen-housing texture. Otherwise the face's
            // first quad sprite is used, or the model's own sprite when that face has no quads.
            if (materialId >= 0) {
                sprite = mc.func_147117_R().func_110572_b(
                        ScreenHousingTextures.texture(materialId));
            } else {
                sprite = quads.isEmpty() ? model.func_177554_e() : quads.get(0).func_187508_a();
            }
            // White is the default and means no tint. Only the first quad's tint index is
            // consulted.
            int tint = 0xFFFFFF;
            if (!quads.isEmpty() && quads.get(0).func_178212_b()) {
                tint = mc.func_184125_al().func_186724_a(tile.source, tile.func_145831_w(), tile.func_174877_v(),
                        quads.get(0).func_178211_c());
            }
            // With stretched sides the V range is fixed at 1.0 to 0.0 instead of the per-box
            // range. X-axis faces take `planar[1]` as U shift and the others take `planar[0]`,
            // while only Y-axis faces get a V shift.
            emitter.emit(box, face, sprite,
                    material.stretchSides() ? 1.0 : startV,
                    material.stretchSides() ? 0.0 : endV,
                    face.func_176740_k() == EnumFacing.Axis.X ? planar[1] : planar[0],
                    face.func_176740_k() == EnumFacing.Axis.Y ? planar[1] : 0.0, tint);
        }
    }
}
