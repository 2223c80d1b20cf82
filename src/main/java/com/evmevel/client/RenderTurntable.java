/*
 * Draws a turntable entity by replaying a cached copy of its frozen block structure, then its tile
 * entities and copies of its frozen entities, all under a rotation about the snapshot's basis
 * axis. Mesh building is spread across frames. beginFrame refills a time and work budget that
 * every turntable shares, build spends it, and each cached Mesh keeps layer, cell and entity
 * cursors so the next call resumes where the last one stopped. A mesh starts over when the
 * entity's snapshot object changes. While tile entities render, the shared dispatcher's world and
 * camera fields are swapped out and then restored.
 */
package com.evmevel.client;

import com.evmevel.tiles.TileEntityCanopy;
import com.evmevel.turntable.EntityTurntable;
import com.evmevel.turntable.TurntableGeometry;
import com.evmevel.turntable.TurntablePerformance;
import com.evmevel.turntable.TurntableSnapshot;
import com.evmevel.vehicle.VehicleStructure;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.renderer.RenderHelper;
import net.minecraft.client.renderer.WorldVertexBufferUploader;
import net.minecraft.client.renderer.entity.Render;
import net.minecraft.client.renderer.entity.RenderManager;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.renderer.tileentity.TileEntityRendererDispatcher;
import net.minecraft.client.renderer.tileentity.TileEntitySpecialRenderer;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityList;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.BlockRenderLayer;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.World;

import org.lwjgl.opengl.GL11;

public final class RenderTurntable extends Render<EntityTurntable> {
    /**
     * Holds one mesh per turntable. Stale entries are freed in mesh() whenever any turntable is
     * drawn, and clear() frees them all.
     */
    private static final Map<EntityTurntable, Mesh> CACHE = new HashMap<>();
    /**
     * Time left for building in the current frame, in nanoseconds, shared by every turntable.
     * Build and opaque-tile drawing subtract the real time they took, so it can drop below zero,
     * which stops further building until beginFrame.
     */
    private static long buildNanos;
    /**
     * Units of build work left this frame: one per block cell visited, one per frozen entity
     * copied and one per opaque tile cache entry built.
     */
    private static int buildCells;
    /** Draw rigid wall tiles from a cached list. */
    static boolean cacheWalls = true;

    /**
     * Returns the opaque-tile cache's build counter for this entity's mesh, or 0 when no mesh is
     * cached.
     */
    static int wallBuilds(EntityTurntable entity) {
        Mesh mesh = CACHE.get(entity);
        return mesh == null ? 0 : mesh.opaqueTiles.builds;
    }

    /** Resets the per-frame mesh build budget. */
    public static void beginFrame() {
        // Allows 2 ms and 512 units per frame. Nothing else refills these, so without a call here
        // building halts once they run out.
        buildNanos = 2_000_000L;
        buildCells = 512;
    }

    /**
     * Render data for one snapshot. The layer, cell and storedEntity fields are resume cursors.
     * batchCells counts cells fed into the current builder, which is compiled into its own display
     * list every 64 cells, so one render layer can own several lists.
     */
    private static final class Mesh {
        TurntableSnapshot snapshot;
        int layer;
        int cell;
        int storedEntity;
        int batchCells;
        BufferBuilder builder;
        final Map<BlockRenderLayer, List<Integer>> lists = new EnumMap<>(BlockRenderLayer.class);
        final List<Entity> entities = new ArrayList<>();
        final List<TileEntity> tiles = new ArrayList<>();
        final List<TileEntity> translucentTiles = new ArrayList<>();
        /**
         * Position per tile, used only to sort the translucent tiles by distance from the camera.
         */
        final Map<TileEntity, Vec3d> centers = new IdentityHashMap<>();
        final VehicleOpaqueTileCache opaqueTiles = new VehicleOpaqueTileCache();

        /**
         * Frees the display lists, any half-filled builder and the opaque-tile cache. Cursors and
         * the tile and entity lists are left as they are, so mesh() resets them itself after
         * calling this.
         */
        void delete() {
            for (List<Integer> layer : lists.values())
                for (int list : layer) GL11.glDeleteLists(list, 1);
            lists.clear();
            builder = null;
            opaqueTiles.delete();
        }

        /**
         * A layer with no compiled list yet draws nothing, so a mesh that is still building shows
         * only part of its blocks.
         */
        void draw(BlockRenderLayer layer) {
            List<Integer> ready = lists.get(layer);
            if (ready != null) for (int list : ready) GL11.glCallList(list);
        }
    }

    public RenderTurntable(RenderManager manager) {
        super(manager);
        this.field_76989_e = 0f;
    }

    /**
     * Deletes display lists, so it needs the same GL context as the rest of the drawing here.
     */
    public static void clear() {
        for (Mesh mesh : CACHE.values()) mesh.delete();
        CACHE.clear();
    }

    @Override
    protected ResourceLocation func_110775_a(EntityTurntable entity) {
        return TextureMap.field_110575_b;
    }

    /**
     * Prunes stale meshes, then returns this entity's mesh. With the same snapshot it only
     * continues building. With a new one it resets everything, collects the tiles again and
     * restarts from layer 0.
     */
    private Mesh mesh(EntityTurntable entity) {
        Iterator<Map.Entry<EntityTurntable, Mesh>> entries = CACHE.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<EntityTurntable, Mesh> entry = entries.next();
            // An entry survives only while its entity is not flagged by field_70128_L and shares
            // field_70170_p with the entity being drawn. Every other entry is freed and removed.
            if (!entry.getKey().field_70128_L && entry.getKey().field_70170_p == entity.field_70170_p) continue;
            entry.getValue().delete();
            entries.remove();
        }
        Mesh mesh = CACHE.computeIfAbsent(entity, ignored -> new Mesh());
        // The snapshot is compared by reference, so a new snapshot object triggers a full rebuild
        // even if its contents are equal.
        if (mesh.snapshot == entity.snapshot) {
            build(entity, mesh);
            return mesh;
        }
        mesh.delete();
        mesh.entities.clear();
        mesh.tiles.clear();
        mesh.translucentTiles.clear();
        mesh.centers.clear();
        mesh.snapshot = entity.snapshot;
        mesh.batchCells = 0;
        mesh.storedEntity = 0;
        mesh.cell = 0;
        mesh.layer = 0;
        // Every tile goes into tiles for pass 0. translucentTiles also takes tiles that render in
        // pass 1 and any tile whose class lies outside the com.evmevel. package, so those are
        // offered pass 1 in sorted order.
        for (TileEntity tile : entity.view.tiles.values()) {
            mesh.tiles.add(tile);
            // By default the tile's own block box supplies the sort position.
            AxisAlignedBB bounds = new AxisAlignedBB(tile.func_174877_v());
            if (tile.shouldRenderInPass(1)
                    || !tile.getClass().getName().startsWith("com.evmevel.")) {
                mesh.translucentTiles.add(tile);
            }
            if (tile instanceof TileEntityCanopy) {
                List<AxisAlignedBB> boxes = ((TileEntityCanopy) tile).boxes();
                // An empty canopy box list keeps the block box. Otherwise the first box is folded
                // together with each later box through func_111270_a.
                if (!boxes.isEmpty()) {
                    bounds = boxes.get(0);
                    for (int i = 1; i < boxes.size(); i++) bounds = bounds.func_111270_a(boxes.get(i));
                }
            }
            mesh.centers.put(tile, bounds.func_189972_c());
        }
        build(entity, mesh);
        return mesh;
    }

    /**
     * Returns at once when either budget is spent. It walks the render layers in enum order, feeds
     * their cells in batches of up to 64 and compiles each finished batch, then recreates the
     * frozen entities. Any step may stop on the deadline or the unit budget and resumes on a later
     * call from the cursors.
     */
    private void build(EntityTurntable entity, Mesh mesh) {
        if (buildCells <= 0 || buildNanos <= 0L) return;
        long began = System.nanoTime();
        // The deadline is the time budget left from now. The finally block charges the real
        // elapsed time, including any overrun by the last cell, since the deadline is checked only
        // before each cell.
        long deadline = began + buildNanos;
        try {
        while (mesh.layer < BlockRenderLayer.values().length && buildCells > 0 && System.nanoTime() < deadline) {
            BlockRenderLayer layer = BlockRenderLayer.values()[mesh.layer];
            // Gives block renderers the current layer while they draw; the finally block resets it
            // to null.
            net.minecraftforge.client.ForgeHooksClient.setRenderLayer(layer);
            // A builder kept from an interrupted batch is reused, so the batch carries on instead
            // of restarting.
            if (mesh.builder == null) {
                mesh.builder = new BufferBuilder(65536);
                mesh.builder.func_181668_a(7, DefaultVertexFormats.field_176600_a);
            }
            while (mesh.cell < entity.snapshot.blocks.cells.size() && mesh.batchCells < 64 && buildCells > 0 && System.nanoTime() < deadline) {
                VehicleStructure.Cell cell = entity.snapshot.blocks.cells.get(mesh.cell++);
                // Every visited cell counts toward the batch and the budget, even one skipped for
                // this layer, so a batch of 64 may hold fewer drawn blocks.
                mesh.batchCells++; buildCells--;
                if (!cell.state.func_177230_c().canRenderInLayer(cell.state, layer)) continue;
                Minecraft.func_71410_x().func_175602_ab().func_175018_a(
                        entity.view.func_180495_p(cell.pos), cell.pos, entity.view, mesh.builder);
            }
            // A stop mid-batch keeps the builder unflushed. The outer loop then also exits,
            // because it checks the same budget and deadline. For example, 150 cells flush as 64,
            // 64 and then 22 when the cursor reaches 150.
            if (mesh.cell != entity.snapshot.blocks.cells.size() && mesh.batchCells != 64) continue;
            mesh.builder.func_178977_d();
            if (mesh.builder.func_178989_h() > 0) {
                int list = GL11.glGenLists(1);
                // The try/finally ends the list even if uploading throws, so GL is not left
                // compiling.
                GL11.glNewList(list, GL11.GL_COMPILE);
                try {
                    new WorldVertexBufferUploader().func_181679_a(mesh.builder);
                } finally {
                    GL11.glEndList();
                }
                mesh.lists.computeIfAbsent(layer, ignored -> new ArrayList<>()).add(list);
            }
            mesh.builder = null;
            mesh.batchCells = 0;
            // The layer advances only after its last batch has been flushed, and the cell cursor
            // rewinds for the next layer.
            if (mesh.cell == entity.snapshot.blocks.cells.size()) {
                mesh.cell = 0;
                mesh.layer++;
            }
        }
        // In effect this runs only once every layer is finished, because the block loop stops
        // early only when this loop's own budget or deadline has already run out.
        while (mesh.storedEntity < entity.snapshot.entities.size() && buildCells > 0 && System.nanoTime() < deadline) {
            TurntableSnapshot.FrozenEntity frozen = entity.snapshot.entities.get(mesh.storedEntity++);
            buildCells--;
            Entity copy = EntityList.func_75615_a(frozen.data(), entity.view);
            // A copy that cannot be created still costs a unit and advances the cursor, so it is
            // not tried again.
            if (copy == null) continue;
            // Moves the copy into snapshot-relative space, the same frame the blocks are drawn in.
            // Setting the previous and last-tick positions equal to the current one keeps
            // interpolation from moving it.
            copy.func_70107_b(copy.field_70165_t - entity.snapshot.origin.func_177958_n(),
                    copy.field_70163_u - entity.snapshot.origin.func_177956_o(),
                    copy.field_70161_v - entity.snapshot.origin.func_177952_p());
            copy.field_70169_q = copy.field_70142_S = copy.field_70165_t;
            copy.field_70167_r = copy.field_70137_T = copy.field_70163_u;
            copy.field_70166_s = copy.field_70136_U = copy.field_70161_v;
            mesh.entities.add(copy);
        }
        } finally {
            net.minecraftforge.client.ForgeHooksClient.setRenderLayer(null);
            // Charges the elapsed time even if building throws.
            buildNanos -= System.nanoTime() - began;
        }
    }

    @Override
    public void func_76986_a(EntityTurntable entity, double x, double y, double z, float yaw, float partial) {
        if (entity.snapshot == null || entity.view == null) return;
        Minecraft mc = Minecraft.func_71410_x();
        long profile = TurntablePerformance.start();
        GlStateManager.func_179094_E();
        // The resource closes before the outer finally pops the matrix pushed above.
        try (TurntableRenderState ignored = new TurntableRenderState()) {
        GlStateManager.func_179137_b(x, y, z);
        TurntableGeometry.Face face = entity.snapshot.layout.basis;
        GlStateManager.func_179114_b((float) -entity.angle(partial), face.x, face.y, face.z);
        GlStateManager.func_179137_b(entity.snapshot.origin.func_177958_n() - entity.field_70165_t,
                entity.snapshot.origin.func_177956_o() - entity.field_70163_u,
                entity.snapshot.origin.func_177952_p() - entity.field_70161_v);

        GlStateManager.func_179138_g(OpenGlHelper.field_77476_b);
        GlStateManager.func_179090_x();
        GlStateManager.func_179098_w();
        GlStateManager.func_179138_g(OpenGlHelper.field_77478_a);
        GlStateManager.func_179090_x();
        GlStateManager.func_179098_w();
        GlStateManager.func_179144_i(0);
        GlStateManager.func_179126_j();
        GlStateManager.func_179143_c(519);
        GlStateManager.func_179143_c(515);
        GlStateManager.func_179141_d();
        GlStateManager.func_179092_a(519, 0f);
        GlStateManager.func_179092_a(516, 0.1f);
        RenderTurntable.this.func_110776_a(TextureMap.field_110575_b);
        GlStateManager.func_179117_G();
        GlStateManager.func_179131_c(1f, 1f, 1f, 1f);
        GlStateManager.func_179147_l();
        GlStateManager.func_179120_a(770, 771, 1, 0);
        GlStateManager.func_179129_p();
        RenderHelper.func_74518_a();
        long buildProfile = TurntablePerformance.start();
        // Any build work happens here, inside the frame's budget, and is timed separately.
        Mesh mesh = mesh(entity);
        TurntablePerformance.end("render.mesh-build", buildProfile);
        // Translucent geometry waits for pass 1 so it draws after the opaque tile entities.
        for (BlockRenderLayer layer : BlockRenderLayer.values()) {
            if (layer == BlockRenderLayer.TRANSLUCENT) continue;
            GlStateManager.func_179084_k();
            GlStateManager.func_179132_a(true);
            mesh.draw(layer);
        }

        // The shared dispatcher is pointed at the view and a snapshot-space camera. The finally
        // below restores the saved world, camera and render pass even if a renderer throws.
        TileEntityRendererDispatcher dispatcher = TileEntityRendererDispatcher.field_147556_a;
        World oldWorld = dispatcher.field_147550_f;
        double oldX = dispatcher.field_147560_j, oldY = dispatcher.field_147561_k, oldZ = dispatcher.field_147558_l;
        int oldPass = net.minecraftforge.client.MinecraftForgeClient.getRenderPass();
        // Rotates the camera offset (-x, -y, -z) by the negative angle about the same axis, then
        // adds entity position minus origin to express it in snapshot coordinates.
        double[] camera = TurntableGeometry.rotate(-x, -y, -z, face, -entity.angle(partial));
        dispatcher.field_147550_f = entity.view;
        dispatcher.field_147560_j = camera[0] + entity.field_70165_t - entity.snapshot.origin.func_177958_n();
        dispatcher.field_147561_k = camera[1] + entity.field_70163_u - entity.snapshot.origin.func_177956_o();
        dispatcher.field_147558_l = camera[2] + entity.field_70161_v - entity.snapshot.origin.func_177952_p();
        long tileProfile = TurntablePerformance.start();
        List<TileEntity> tiles = mesh.translucentTiles;
        // Sorts farthest first, since second is compared against first, and breaks ties by block
        // position so equal distances keep a fixed order. The sort reorders mesh.translucentTiles
        // in place.
        tiles.sort((first, second) -> {
            int distance = Double.compare(mesh.centers.get(second).func_186679_c(
                            dispatcher.field_147560_j, dispatcher.field_147561_k, dispatcher.field_147558_l),
                    mesh.centers.get(first).func_186679_c(
                            dispatcher.field_147560_j, dispatcher.field_147561_k, dispatcher.field_147558_l));
            return distance != 0 ? distance : first.func_174877_v().compareTo(second.func_174877_v());
        });
        try {
            // Pass 0 offers every tile. Pass 1 first draws the translucent mesh layer and then
            // offers the sorted list.
            for (int pass = 0; pass < 2; pass++) {
                net.minecraftforge.client.ForgeHooksClient.setRenderPass(pass);
                if (pass == 1) {
                    RenderTurntable.this.func_110776_a(TextureMap.field_110575_b);
                    GlStateManager.func_179147_l();
                    GlStateManager.func_179120_a(770, 771, 1, 0);
                    // Translucent blocks are drawn without depth writes, which are switched back
                    // on before tile entities draw.
                    GlStateManager.func_179132_a(false);
                    mesh.draw(BlockRenderLayer.TRANSLUCENT);
                    GlStateManager.func_179132_a(true);
                }
                for (TileEntity tile : pass == 0 ? mesh.tiles : tiles) {
                    if (!tile.shouldRenderInPass(pass)) continue;
                    TileEntitySpecialRenderer<TileEntity> renderer = dispatcher.func_147547_b(tile);
                    if (renderer == null) continue;
                    BlockPos p = tile.func_174877_v();
                    GlStateManager.func_179094_E();
                    long rendererProfile = TurntablePerformance.start();
                    try {
                        // Eligible pass-0 tiles use the opaque cache. A ready entry just draws. An
                        // entry not yet built is built only while budget remains, and that build
                        // is charged its time plus one unit. Otherwise the tile renderer runs
                        // directly.
                        boolean rigid = cacheWalls && pass == 0
                                && VehicleOpaqueTileCache.eligible(tile, renderer);
                        if (rigid && (mesh.opaqueTiles.ready(tile) || buildCells > 0 && buildNanos > 0L)) {
                            boolean ready = mesh.opaqueTiles.ready(tile);
                            long began = ready ? 0L : System.nanoTime();
                            mesh.opaqueTiles.draw(tile, renderer, entity.snapshot.blocks, partial);
                            if (!ready) {
                                buildNanos -= System.nanoTime() - began;
                                buildCells--;
                            }
                        } else {
                            // Block coordinates are passed straight in because the matrix already
                            // maps snapshot space.
                            renderer.func_192841_a(tile, p.func_177958_n(), p.func_177956_o(), p.func_177952_p(), partial, -1, 1f);
                        }
                    } catch (RuntimeException runtimeFailure) {
                        com.evmevel.vehicle.VehicleCompatibility.warn(tile.func_145838_q(), "turntable renderer", runtimeFailure);
                    } finally {
                        GlStateManager.func_179121_F();
                        if (TurntablePerformance.ENABLED) {
                            TurntablePerformance.end("renderer." + renderer.getClass().getSimpleName(), rendererProfile);
                        }
                    }
                }
            }
        } finally {
            net.minecraftforge.client.ForgeHooksClient.setRenderPass(oldPass);
            dispatcher.field_147550_f = oldWorld;
            dispatcher.field_147560_j = oldX;
            dispatcher.field_147561_k = oldY;
            dispatcher.field_147558_l = oldZ;
        }
        TurntablePerformance.end("render.tile-renderers-and-sort", tileProfile);
        // Copies draw at their shifted positions inside the same rotated matrix.
        for (Entity copy : mesh.entities)
            mc.func_175598_ae().func_188391_a(copy, copy.field_70165_t, copy.field_70163_u, copy.field_70161_v,
                    copy.field_70177_z, partial, false);
        } finally {
            GlStateManager.func_179121_F();
            // The time is recorded as paused when the angle is the same at partial 0 and at
            // partial 1, and as rotating otherwise.
            TurntablePerformance.end(entity.angle(0f) == entity.angle(1f) ? "render.paused" : "render.rotating",
                    profile);
        }
    }
}
