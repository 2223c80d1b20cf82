/*
 * Measures the cost of drawing canopy glass against two vanilla control blocks, writing one CSV
 * row per case and a few PNG captures. `run` builds a `Scene` for each grid size and variant,
 * times its first `prepare` as the cold cost, then draws it repeatedly through `sample` to get
 * median hot time and per-thread allocation, and finally times edits to shade and tint. A `Scene`
 * is drawn through one of three paths: a single vanilla buffer, per-layer chunk buffers, or canopy
 * tiles passed to the shared static `TECanopy` renderer, whose private `CACHE` map `stats` reads
 * reflectively. The dispatcher's world and camera fields and both matrix stacks are saved first
 * and restored in the closing finally block.
 */
package com.evmevel.client;

import com.sun.management.ThreadMXBean;
import com.evmevel.blocks.BlockCanopy;
import com.evmevel.canopy.CanopyMesh;
import com.evmevel.tiles.TileEntityCanopy;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleWorld;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.renderer.tileentity.TileEntityRendererDispatcher;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexBuffer;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.init.Blocks;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.BlockRenderLayer;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraftforge.client.ForgeHooksClient;
import net.minecraftforge.client.MinecraftForgeClient;

import org.lwjgl.opengl.GL11;

final class CanopyGlassCostChecks {
    /**
     * Cast to the com.sun bean so allocated bytes can be read per thread; `run` turns the counter
     * on before any sampling.
     */
    private static final ThreadMXBean ALLOC = (ThreadMXBean)ManagementFactory.getThreadMXBean();
    /**
     * One renderer shared by every scene, so its static cache outlives a single scene;
     * `Scene.close` and `run`'s finally both call `TECanopy.invalidate`.
     */
    private static final TECanopy RENDERER = new TECanopy();
    /**
     * Resolved once at class load; if the field is missing, `field` throws and class
     * initialisation fails before any case runs.
     */
    private static final Field CACHE = field(TECanopy.class, "CACHE");

    /**
     * Cumulative bytes allocated by the current thread; callers subtract a reading taken before
     * the work from one taken after.
     */
    private static long bytes() {
        return ALLOC.getThreadAllocatedBytes(Thread.currentThread().getId());
    }

    /**
     * Any reflective failure is rethrown as IllegalStateException. `stats` calls this for every
     * face, so each lookup is repeated rather than cached.
     */
    private static Field field(Class<?> type, String name) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * One square grid of cells under test, plus the GPU buffers and counts built from it; `run`
     * sets `chunked` after construction and before `prepare`.
     */
    private static final class Scene implements AutoCloseable {
        final VehicleWorld world; final int side, count; final List<TileEntityCanopy> tiles = new ArrayList<TileEntityCanopy>(); final IBlockState state;
        /**
         * `vertices` and `calls` are the values reported; `prepare` sets them for the vanilla and
         * chunked paths, and `stats` sets them for the carried canopy path.
         */
        VertexBuffer vanilla; int vertices, calls; boolean chunked;
        final Map<BlockRenderLayer, VertexBuffer> chunks = new EnumMap<BlockRenderLayer, VertexBuffer>(BlockRenderLayer.class);

        /**
         * Lays out side × side cells at y 0; only canopy cells carry tile data, so `tiles` stays
         * empty for the vanilla controls.
         */
        Scene(Minecraft mc, int side, Block block, int shade, int tint, int material) {
            this.side = side; count = side * side; state = block.func_176223_P(); List<VehicleStructure.Cell> cells = new ArrayList<VehicleStructure.Cell>();
            for (int x = 0; x < side; ++x) for (int z = 0; z < side; ++z) {
                BlockPos pos = new BlockPos(x, 0, z); NBTTagCompound data = null;
                if (block instanceof BlockCanopy) {
                    // The base tile data is serialised first and the finish is then written into
                    // the same compound, so the world's rebuilt tile starts with the requested
                    // shade, tint and material.
                    TileEntityCanopy canopyTile = new TileEntityCanopy(); canopyTile.func_174878_a(pos); canopyTile.large.shade = shade; canopyTile.large.tint = tint; canopyTile.large.material = material; canopyTile.large.textureLayout(0); data = canopyTile.func_189515_b(new NBTTagCompound()); canopyTile.large.write(data);
                }
                cells.add(new VehicleStructure.Cell(pos, state, data));
            }
            world = new VehicleWorld(mc.field_71441_e, VehicleStructure.display(cells)); world.origin = new BlockPos(0, 80, 0);
            for (TileEntity tile : world.tiles.values()) if (tile instanceof TileEntityCanopy) tiles.add((TileEntityCanopy)tile);
            // Checks that every cell produced a tile and that the finish survived the round trip
            // through tile data; side 16 must yield 256 tiles.
            if (block instanceof BlockCanopy) { if (tiles.size() != count) throw new IllegalStateException("Incomplete canopy scene"); for (TileEntityCanopy tile : tiles) if (tile.large.shade != shade || tile.large.tint != tint || tile.large.material != material) throw new IllegalStateException("Canopy benchmark lost requested finish"); }
        }

        void prepare(Minecraft mc) {
            if (chunked) {
                // Buffers from an earlier call are released and the counts restarted, because
                // `run` calls `prepare` again after each shade or tint edit.
                for (VertexBuffer chunk : chunks.values()) chunk.func_177362_c(); chunks.clear(); vertices = 0; calls = 0;
                Map<String, FixedCanopyModel.Mesh> shared = new HashMap<String, FixedCanopyModel.Mesh>();
                for (TileEntityCanopy tile : tiles) {
                    // Tiles with the same masks, facing and finish key share one mesh, so a
                    // uniform grid builds one mesh per distinct arrangement instead of one per
                    // tile.
                    String key = tile.mask() + ":" + tile.roofMask() + ":" + tile.facing() + ":" + tile.large.key(); FixedCanopyModel.Mesh mesh = shared.get(key);
                    if (mesh == null) { mesh = new FixedCanopyModel.Mesh(tile); shared.put(key, mesh); } tile.chunkMesh = mesh;
                }
                // The previous render layer is restored in finally even if rendering throws.
                BlockRenderLayer previous = MinecraftForgeClient.getRenderLayer(); try {
                    // Each of the two layers gets a buffer only if it received vertices, so
                    // `calls` ends between 0 and 2.
                    for (BlockRenderLayer layer : new BlockRenderLayer[]{BlockRenderLayer.SOLID, BlockRenderLayer.TRANSLUCENT}) {
                        ForgeHooksClient.setRenderLayer(layer); BufferBuilder buffer = new BufferBuilder(1048576); buffer.func_181668_a(7, DefaultVertexFormats.field_176600_a);
                        for (TileEntityCanopy tile : tiles) mc.func_175602_ab().func_175018_a(state, tile.func_174877_v(), world, buffer); buffer.func_178977_d();
                        if (buffer.func_178989_h() > 0) { VertexBuffer chunk = new VertexBuffer(new VertexFormat(DefaultVertexFormats.field_176600_a)); chunk.func_181722_a(buffer.func_178966_f()); chunks.put(layer, chunk); vertices += buffer.func_178989_h(); ++calls; }
                    }
                } finally { ForgeHooksClient.setRenderLayer(previous); }
                return;
            }
            // On the carried canopy path, preparing means drawing once, which fills the renderer
            // cache that `stats` reads.
            if (!tiles.isEmpty()) { draw(); return; }
            // Vanilla path: every cell goes into one buffer under the block's own render layer.
            BufferBuilder buffer = new BufferBuilder(1048576); buffer.func_181668_a(7, DefaultVertexFormats.field_176600_a); BlockRenderLayer previous = MinecraftForgeClient.getRenderLayer(); try { ForgeHooksClient.setRenderLayer(state.func_177230_c().func_180664_k()); for (int x = 0; x < side; ++x) for (int z = 0; z < side; ++z) mc.func_175602_ab().func_175018_a(state, new BlockPos(x, 0, z), world, buffer); } finally { ForgeHooksClient.setRenderLayer(previous); }
            // One buffer means one draw call; an empty control mesh stops the run.
            buffer.func_178977_d(); vertices = buffer.func_178989_h(); if (vertices == 0) throw new IllegalStateException("Empty vanilla control mesh"); vanilla = new VertexBuffer(new VertexFormat(DefaultVertexFormats.field_176600_a)); vanilla.func_181722_a(buffer.func_178966_f()); calls = 1;
        }

        void draw() {
            if (chunked) {
                for (Map.Entry<BlockRenderLayer, VertexBuffer> entry : chunks.entrySet()) {
                    boolean glass = entry.getKey() == BlockRenderLayer.TRANSLUCENT;
                    // The translucent layer is drawn with blending on and depth writes off; any
                    // other layer is drawn with blending off and depth writes on.
                    if (glass) { GlStateManager.func_179147_l(); GlStateManager.func_179120_a(770, 771, 1, 0); } else GlStateManager.func_179084_k();
                    GlStateManager.func_179132_a(!glass); BlockMeshVbo.draw(entry.getValue(), DefaultVertexFormats.field_176600_a, entry.getKey());
                }
                // Depth writes are turned back on so later draws and clears are not affected by
                // the last layer.
                GlStateManager.func_179132_a(true); return;
            }
            if (tiles.isEmpty()) { BlockMeshVbo.draw(vanilla, DefaultVertexFormats.field_176600_a, state.func_177230_c().func_180664_k()); return; }
            // Two passes over all tiles; each tile is drawn only in the passes it accepts, at its
            // x and z with y 0.
            for (int pass = 0; pass < 2; ++pass) for (TileEntityCanopy tile : tiles) if (tile.shouldRenderInPass(pass)) RENDERER.renderPass(tile, tile.func_174877_v().func_177958_n(), 0.0, tile.func_174877_v().func_177952_p(), 1.0f, -1, 1.0f, pass);
        }

        // Recounts geometry of the carried TESR path from the renderer's prepared cache.
        void stats() throws Exception {
            // Vanilla and chunked scenes return early because `prepare` already set their counts;
            // the cache is a static field, read with a null receiver.
            if (tiles.isEmpty() || chunked) return; vertices = 0; calls = 0; Map<TileEntityCanopy, ?> cache = (Map<TileEntityCanopy, ?>) CACHE.get(null);
            for (TileEntityCanopy tile : tiles) {
                Object prepared = cache.get(tile); if (prepared == null) throw new IllegalStateException("Missing prepared canopy");
                for (String name : new String[]{"opaque", "glass"}) {
                    // Each tile adds one call per non-empty list, so at most two.
                    List<?> faces = (List<?>) field(prepared.getClass(), name).get(prepared); if (!faces.isEmpty()) ++calls;
                    // A four-vertex face counts 4; an n-vertex face counts (n − 2) × 4, and
                    // double-sided faces count twice. A double-sided triangle gives 1 × 4 × 2 = 8
                    // and a pentagon 3 × 4 = 12.
                    for (Object item : faces) { CanopyMesh.Face face = (CanopyMesh.Face) field(item.getClass(), "source").get(item); vertices += (face.vertices.length == 4 ? 4 : (face.vertices.length - 2) * 4) * (face.doubleSided ? 2 : 1); }
                }
            }
        }

        /**
         * Releases this scene's buffers, clears the shared renderer cache and unloads groups tied
         * to this world, so the next scene starts fresh.
         */
        @Override public void close() { for (VertexBuffer chunk : chunks.values()) chunk.func_177362_c(); if (vanilla != null) vanilla.func_177362_c(); TECanopy.invalidate(); TEAnimatedScreenSelector.unloadGroups(world); }
    }

    // Median per-iteration time and allocated bytes over 11 samples.
    private static long[] sample(Runnable work, int loops) {
        long[] times = new long[11], alloc = new long[11];
        // glFinish drains GPU work queued earlier so it is not billed to this sample; time and
        // bytes are divided by `loops` with integer division.
        for (int i = 0; i < times.length; ++i) { GL11.glFinish(); long beforeBytes = bytes(), start = System.nanoTime(); for (int k = 0; k < loops; ++k) work.run(); times[i] = (System.nanoTime() - start) / loops; alloc[i] = (bytes() - beforeBytes) / loops; }
        // Index 5 of 11 sorted values is the median; the two arrays are sorted separately, so time
        // and allocation may come from different samples.
        Arrays.sort(times); Arrays.sort(alloc); return new long[]{times[5], alloc[5]};
    }

    static void run(final Minecraft mc, File output) throws Exception {
        if (!ALLOC.isThreadAllocatedMemoryEnabled()) ALLOC.setThreadAllocatedMemoryEnabled(true);
        // The chunked and vanilla paths upload vertex buffers, so the comparison is refused
        // without them.
        if (!OpenGlHelper.func_176075_f()) throw new IllegalStateException("Canopy comparison requires VBOs enabled");
        RENDERER.func_147497_a(TileEntityRendererDispatcher.field_147556_a); TileEntityRendererDispatcher dispatcher = TileEntityRendererDispatcher.field_147556_a;
        // The dispatcher's world and three camera coordinates are saved so the finally block can
        // restore them.
        World prior = dispatcher.field_147550_f; double ex = dispatcher.field_147560_j, ey = dispatcher.field_147561_k, ez = dispatcher.field_147558_l;
        // Both matrix stacks are pushed here and popped in the finally block, which balances them
        // even when a case throws.
        Framebuffer target = new Framebuffer(64, 64, true); int cases = 0; GlStateManager.func_179128_n(5889); GlStateManager.func_179094_E();
        GlStateManager.func_179128_n(5888); GlStateManager.func_179094_E();
        try (PrintWriter report = new PrintWriter(new File(output, "canopy-glass-costs.csv")); TurntableRenderState saved = new TurntableRenderState()) {
            report.println("kind,blocks,shade,tint,material,draw_calls,vertices,vbo_bytes,cold_prepare_ms,hot_submit_ms,hot_alloc_bytes,base_faces_ns_per_block,base_faces_alloc_per_block,shade_change_ms,opacity_change_ms");
            // An 8 × 8 canopy scene is prepared and drawn 160 times and then closed; nothing from
            // it is written to the report.
            try (Scene warm = new Scene(mc, 8, Block.func_149684_b("evmevel:regular_canopy_glass"), 0, 1, -1)) {
                dispatcher.field_147550_f = warm.world; target.func_147610_a(true); warm.prepare(mc); for (int i = 0; i < 160; ++i) warm.draw(); GL11.glFinish();
            }
            // 3 sizes × 20 variants gives 60 rows when every case completes.
            for (int side : new int[]{1, 8, 16}) for (int variant = 0; variant < 20; ++variant) {
                // Variants 0-1 are vanilla controls, 2-10 carried canopy finishes, 11-19 the same finishes chunked.
                boolean canopy = variant >= 2, chunked = variant >= 11; int finish = chunked ? variant - 9 : variant, shade = finish == 6 ? 12 : 0, tint = finish < 2 ? 1 : finish <= 5 ? finish - 2 : finish == 6 ? 1 : finish - 7, material = finish >= 7 ? 0 : -1;
                Block block = variant == 0 ? Blocks.field_150359_w : variant == 1 ? Blocks.field_150399_cn : Block.func_149684_b("evmevel:regular_canopy_glass");
                try (Scene scene = new Scene(mc, side, block, shade, tint, material)) {
                    // Camera x is set to half the grid width, so it moves with `side`.
                    scene.chunked = chunked; dispatcher.field_147550_f = scene.world; dispatcher.field_147560_j = side / 2.0; dispatcher.field_147561_k = 8.0; dispatcher.field_147558_l = -8.0;
                    // The projection is rebuilt from `side` each case, so larger grids stay in the
                    // same view.
                    target.func_147610_a(true); GlStateManager.func_179128_n(5889); GlStateManager.func_179096_D(); GlStateManager.func_179130_a(-1.0, side + 1, -side - 1, 1.0, -100.0, 100.0);
                    GlStateManager.func_179128_n(5888); GlStateManager.func_179096_D(); GlStateManager.func_179114_b(90.0f, 1.0f, 0.0f, 0.0f);
                    GlStateManager.func_179140_f(); GlStateManager.func_179106_n(); GlStateManager.func_179098_w(); GlStateManager.func_179126_j(); GlStateManager.func_179131_c(1.0f, 1.0f, 1.0f, 1.0f); mc.field_71460_t.func_175072_h(); mc.func_110434_K().func_110577_a(TextureMap.field_110575_b); GL11.glFinish();
                    // Cold time covers only the first `prepare`, which on the carried path
                    // includes the first draw; 24 further draws follow before sampling.
                    long start = System.nanoTime(); scene.prepare(mc); double cold = (System.nanoTime() - start) / 1.0e6; for (int warmIndex = 0; warmIndex < 24; ++warmIndex) scene.draw();
                    // `stats` runs after the draws so the renderer cache is filled; `base` stays
                    // zero for the vanilla controls.
                    long[] hot = sample(scene::draw, 3), base = new long[]{0, 0}; scene.stats();
                    // Captures are taken only for finish 3, carried and chunked, at sizes 1 and
                    // 16, which gives four PNGs.
                    if ((variant == 3 || variant == 12) && (side == 1 || side == 16)) {
                        Framebuffer capture = new Framebuffer(256, 256, true); try {
                            capture.func_147610_a(true); GlStateManager.func_179132_a(true); GlStateManager.func_179143_c(515); GlStateManager.func_179082_a(0.12f, 0.18f, 0.24f, 1.0f); GlStateManager.func_179086_m(16640); mc.func_110434_K().func_110577_a(TextureMap.field_110575_b); scene.draw();
                            // Pixels differing from the top-left one count as drawn; fewer than 8
                            // means nothing rendered. Files are named like
                            // canopy-cost-chunk-16.png.
                            BufferedImage image = ScreenShotHelper.func_186719_a(256, 256, capture); int ink = 0, background = image.getRGB(0, 0); for (int rgb : image.getRGB(0, 0, 256, 256, null, 0, 256)) if (rgb != background) ++ink; if (ink < 8) throw new IllegalStateException("Empty canopy render capture chunk=" + chunked + " side=" + side); ImageIO.write(image, "png", new File(output, "canopy-cost-" + (chunked ? "chunk" : "carried") + "-" + side + ".png"));
                        } finally { capture.func_147608_a(); target.func_147610_a(true); }
                    }
                    if (scene.calls == 0 || scene.vertices == 0) throw new IllegalStateException("Empty measured canopy mesh");
                    // Loop count shrinks as the grid grows: 1000 for 1 block, 15 for 64 and 3 for
                    // 256, since 1000 / 256 = 3 equals the floor of 3.
                    if (canopy) base = sample(() -> { for (TileEntityCanopy tile : scene.tiles) tile.baseFaces(); }, Math.max(3, 1000 / scene.count));
                    // Counts are copied now because chunked re-prepares in the edit loop recompute
                    // them; the row reports the unedited geometry.
                    int vertices = scene.vertices, calls = scene.calls; double shadeChange = -1.0, opacityChange = -1.0;
                    if (canopy) {
                        long[] shades = new long[5], tints = new long[5];
                        for (int i = 0; i < 5; ++i) {
                            // Shade alternates between 12 and 0, so every iteration changes it;
                            // chunked scenes rebuild their buffers, while carried scenes only
                            // redraw.
                            for (TileEntityCanopy tile : scene.tiles) tile.large.shade = (i & 1) == 0 ? 12 : 0; GL11.glFinish(); start = System.nanoTime();
                            if (chunked) scene.prepare(mc); else scene.draw(); shades[i] = System.nanoTime() - start;
                            // Tint alternates between 3 and 1, and its median is reported in the
                            // opacity_change column.
                            for (TileEntityCanopy tile : scene.tiles) tile.large.tint = (i & 1) == 0 ? 3 : 1; GL11.glFinish(); start = System.nanoTime();
                            if (chunked) scene.prepare(mc); else scene.draw(); tints[i] = System.nanoTime() - start;
                        }
                        // Index 2 of 5 sorted timings is the median, converted to milliseconds.
                        Arrays.sort(shades); Arrays.sort(tints); shadeChange = shades[2] / 1.0e6; opacityChange = tints[2] / 1.0e6;
                    }
                    // Carried canopy uses the other vertex format's size, so vbo_bytes equals
                    // vertices × that stride.
                    String kind = variant == 0 ? "vanilla_glass" : variant == 1 ? "vanilla_stained_glass" : chunked ? "canopy_chunk" : "canopy_glass"; int stride = canopy && !chunked ? DefaultVertexFormats.field_181712_l.func_177338_f() : DefaultVertexFormats.field_176600_a.func_177338_f();
                    // Base-face cost is divided per block; Locale.ROOT keeps decimal points, and
                    // flushing each row keeps finished rows if a later case throws.
                    report.printf(Locale.ROOT, "%s,%d,%d,%d,%d,%d,%d,%d,%.6f,%.6f,%d,%d,%d,%.6f,%.6f%n", kind, scene.count, shade, tint, material, calls, vertices, vertices * stride, cold, hot[0] / 1.0e6, hot[1], base[0] / scene.count, base[1] / scene.count, shadeChange, opacityChange); report.flush(); ++cases;
                }
            }
        } finally { dispatcher.field_147550_f = prior; dispatcher.field_147560_j = ex; dispatcher.field_147561_k = ey; dispatcher.field_147558_l = ez; TECanopy.invalidate(); GlStateManager.func_179121_F(); GlStateManager.func_179128_n(5889); GlStateManager.func_179121_F(); GlStateManager.func_179128_n(5888); target.func_147608_a(); mc.func_147110_a().func_147610_a(true); }
        // Reached only when every case finished without an exception.
        System.out.println("[evmevel][reprolab] canopy-glass-cost PASS cases=" + cases + " fixed chunk versus preserved carried TESR 1/64/256 blocks clear/stained vanilla chunk VBO versus real canopy TESR native shades four tints replacement material cold/warm/edit costs CPU allocation geometry counts; not hardware FPS");
    }

    /**
     * Only static members are used, so instances are never created.
     */
    private CanopyGlassCostChecks() {
    }
}
