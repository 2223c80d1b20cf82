/*
 * Draws each ground vehicle's captured block cells and tile entities in its pose, both from the
 * entity pass and late through renderMissing for vehicles that pass skipped. A shared identity set
 * records which vehicles the main view drew since beginFrame, so renderMissing draws each
 * remaining one once. Per-frame counters restart in beginFrame, and running totals feed profile.
 * draw pushes one matrix around the hull transform, then draws the opaque block layers, then tile
 * renderers in Forge passes 0 and 1 with the translucent layer at the start of pass 1. It saves
 * and restores the global dispatcher world, camera and render pass.
 */
package com.evmevel.client;

import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleCompatibility;
import com.evmevel.vehicle.VehiclePose;
import com.evmevel.vehicle.VehicleStructure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.RenderHelper;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.culling.ICamera;
import net.minecraft.client.renderer.entity.Render;
import net.minecraft.client.renderer.entity.RenderManager;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.renderer.tileentity.TileEntityRendererDispatcher;
import net.minecraft.client.renderer.tileentity.TileEntitySpecialRenderer;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.entity.Entity;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.BlockRenderLayer;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.World;

/**
 * Draws a ground vehicle's captured blocks and tile contents at the entity. Each frame starts
 * with beginFrame; the vehicles the entity pass did not draw (their origin may sit outside every
 * rendered section) are drawn late by renderMissing. Draws in the shadow pass count for neither.
 */
public class RenderGroundVehicle extends Render<EntityGroundVehicle> {
    /** Keep the per-vehicle tile order between frames, and batch opaque tiles; both on by default. */
    public static boolean reuseTileOrder = true;
    public static boolean batchOpaqueTiles = true;

    /** Vehicles drawn by the main view this frame (read reflectively by the checks). */
    private static final Set<EntityGroundVehicle> drawn = Collections.newSetFromMap(new IdentityHashMap<>());
    private static long frame;
    private static int tileDraws;
    private static int fallbackDraws;
    /**
     * The totals are never reset by beginFrame or reload, so they run for the whole session.
     */
    private static long totalTileDraws;
    private static long totalFallbackDraws;
    private static long vehicleDraws;

    public RenderGroundVehicle(RenderManager manager) {
        super(manager);
    }

    /** Starts a frame: nothing is drawn yet and the counters restart. */
    public static void beginFrame() {
        frame++;
        drawn.clear();
        tileDraws = 0;
        fallbackDraws = 0;
    }

    /** The number of the current frame, for per-frame caches. */
    public static long renderFrame() {
        return frame;
    }

    /** Tile contents drawn since beginFrame. */
    public static int tileDraws() {
        return tileDraws;
    }

    /** Vehicles drawn late by renderMissing since beginFrame. */
    public static int fallbackDraws() {
        return fallbackDraws;
    }

    public static String profile() {
        return "frames=" + frame + " vehicles=" + vehicleDraws + " tiles=" + totalTileDraws
                + " fallback=" + totalFallbackDraws;
    }

    /** Forgets every per-vehicle state, as after a resource reload. */
    public static void reload() {
        // Unlike beginFrame, this leaves the frame number and the session totals unchanged.
        drawn.clear();
        tileDraws = 0;
        fallbackDraws = 0;
    }

    /** Drops what was kept for the vehicles of a world that is going away. */
    public static void cleanup(WorldClient world) {
        // A null world clears the whole set, since no world can be matched.
        if (world == null) {
            drawn.clear();
            return;
        }
        drawn.removeIf(craft -> craft.field_70170_p == world);
    }

    /** Draws the loaded vehicles the main view has not drawn this frame. */
    public static void renderMissing(float partialTicks) {
        if (VehicleRenderPass.shadow()) return;
        Minecraft mc = Minecraft.func_71410_x();
        if (mc == null || mc.field_71441_e == null) return;
        RenderManager manager = mc.func_175598_ae();
        // Iterates a copy of the loaded entity list, so changes to the world's list during drawing
        // do not disturb the loop.
        for (Entity entity : new ArrayList<>(mc.field_71441_e.field_72996_f)) {
            if (!(entity instanceof EntityGroundVehicle) || entity.field_70128_L) continue;
            EntityGroundVehicle craft = (EntityGroundVehicle) entity;
            if (craft.structure == null || drawn.contains(craft)) continue;
            // The position is interpolated between ticks: a previous x of 10, a current x of 12
            // and partialTicks 0.25 give 10.5.
            double x = craft.field_70142_S + (craft.field_70165_t - craft.field_70142_S) * partialTicks;
            double y = craft.field_70137_T + (craft.field_70163_u - craft.field_70137_T) * partialTicks;
            double z = craft.field_70136_U + (craft.field_70161_v - craft.field_70136_U) * partialTicks;
            // Subtracting the render manager's camera position gives the camera-relative offset
            // that the entity pass would pass in; without a manager, world coordinates are used.
            double cx = manager == null ? 0 : manager.field_78730_l, cy = manager == null ? 0 : manager.field_78731_m,
                    cz = manager == null ? 0 : manager.field_78728_n;
            draw(craft, x - cx, y - cy, z - cz, partialTicks);
            fallbackDraws++;
            totalFallbackDraws++;
        }
    }

    /** Vehicles span many blocks, so the entity's own box never culls them. */
    @Override
    public boolean func_177071_a(EntityGroundVehicle craft, ICamera camera, double x, double y, double z) {
        // Any live vehicle that has a structure is always rendered, whatever the camera frustum.
        return craft != null && craft.structure != null && !craft.field_70128_L;
    }

    @Override
    public void func_76986_a(EntityGroundVehicle craft, double x, double y, double z, float yaw, float partialTicks) {
        if (craft == null || craft.structure == null) return;
        draw(craft, x, y, z, partialTicks);
        // The base renderer still runs after the hull is drawn.
        super.func_76986_a(craft, x, y, z, yaw, partialTicks);
    }

    private static void draw(EntityGroundVehicle craft, double x, double y, double z, float partialTicks) {
        VehicleStructure structure = craft.structure;
        // A shadow-pass draw marks nothing, so the main view still draws the craft.
        if (!VehicleRenderPass.shadow()) drawn.add(craft);
        // Counts every draw, shadow-pass draws included.
        vehicleDraws++;
        VehiclePose pose = craft.visualPose(partialTicks);
        // The pivot is half the bounds' maximum x and z: bounds reaching 4 and 6 rotate about (2,
        // 6/2 = 3).
        double px = structure.bounds.field_72336_d / 2.0, pz = structure.bounds.field_72334_f / 2.0;
        // The camera, from the entity's interpolated position and its offset from it.
        Vec3d camera = new Vec3d(craft.field_70142_S + (craft.field_70165_t - craft.field_70142_S) * partialTicks - x,
                craft.field_70137_T + (craft.field_70163_u - craft.field_70137_T) * partialTicks - y,
                craft.field_70136_U + (craft.field_70161_v - craft.field_70136_U) * partialTicks - z);
        // This push is paired with the pop in the outer finally block, so the matrix stack stays
        // balanced even if drawing throws.
        GlStateManager.func_179094_E();
        try (TurntableRenderState ignored = new TurntableRenderState()) {
        // Places hull coordinates as the pose's world does: yaw about half the bounds, then pitch
        // and bank about the heading's axes.
        GlStateManager.func_179137_b(pose.x - camera.field_72450_a + px, pose.y - camera.field_72448_b,
                pose.z - camera.field_72449_c + pz);
        GlStateManager.func_179114_b(-pose.yaw, 0, 1, 0);
        // The pitch axis (-facing z, 0, facing x) lies across the heading and the bank axis lies
        // along it; for SOUTH (0, 0, 1) these are (-1, 0, 0) and (0, 0, 1).
        GlStateManager.func_179114_b(pose.pitch, -pose.facing.func_82599_e(), 0, pose.facing.func_82601_c());
        GlStateManager.func_179114_b(pose.bank, pose.facing.func_82601_c(), 0, pose.facing.func_82599_e());
        // Undoes the pivot shift, so cell positions in hull coordinates are used unchanged.
        GlStateManager.func_179137_b(-px, 0, -pz);
        Minecraft.func_71410_x().func_110434_K().func_110577_a(TextureMap.field_110575_b);
        GlStateManager.func_179131_c(1f, 1f, 1f, 1f);
        GlStateManager.func_179141_d();
        // 516 is GL_GREATER, so fragments with alpha of 0.1 or less are discarded, which gives
        // cutout leaves their holes.
        GlStateManager.func_179092_a(516, 0.1f);
        RenderHelper.func_74518_a();
        // Opaque layers first; the translucent layer waits for pass 1, after pass-0 tile renderers.
        for (BlockRenderLayer layer : BlockRenderLayer.values())
            if (layer != BlockRenderLayer.TRANSLUCENT) blocks(craft, layer);

        TileEntityRendererDispatcher dispatcher = TileEntityRendererDispatcher.field_147556_a;
        // Dispatcher world, camera and Forge render pass are global. They are saved here and
        // restored in the finally block even if a renderer throws.
        World oldWorld = dispatcher.field_147550_f;
        double oldX = dispatcher.field_147560_j, oldY = dispatcher.field_147561_k, oldZ = dispatcher.field_147558_l;
        // The Forge render pass is global too, and is restored to this value in the finally block.
        int oldPass = net.minecraftforge.client.MinecraftForgeClient.getRenderPass();
        // Tile renderers see the camera where it sits relative to the hull.
        Vec3d local = pose.local(camera, px, pz);
        // Tile renderers look up neighbours in the vehicle's own world and see a camera given in
        // hull coordinates.
        dispatcher.field_147550_f = craft.view;
        dispatcher.field_147560_j = local.field_72450_a;
        dispatcher.field_147561_k = local.field_72448_b;
        dispatcher.field_147558_l = local.field_72449_c;
        try {
            for (int pass = 0; pass < 2; pass++) {
                net.minecraftforge.client.ForgeHooksClient.setRenderPass(pass);
                if (pass == 1) {
                    // Standard alpha blending with depth writes off, so translucent faces blend
                    // over the opaque hull without hiding one another; depth writes come back on
                    // before the tiles draw.
                    GlStateManager.func_179147_l();
                    GlStateManager.func_179120_a(770, 771, 1, 0);
                    GlStateManager.func_179132_a(false);
                    blocks(craft, BlockRenderLayer.TRANSLUCENT);
                    GlStateManager.func_179132_a(true);
                }
                for (TileEntity tile : craft.view.tiles.values()) {
                    if (pass == 0) {
                        // Counted once per tile in pass 0, including tiles later skipped for that
                        // pass or for having no renderer.
                        tileDraws++;
                        totalTileDraws++;
                    }
                    if (!tile.shouldRenderInPass(pass)) continue;
                    TileEntitySpecialRenderer<TileEntity> renderer = dispatcher.func_147547_b(tile);
                    if (renderer == null) continue;
                    BlockPos p = tile.func_174877_v();
                    GlStateManager.func_179094_E();
                    try {
                        // The tile's hull position is passed directly, because the matrix already
                        // places the hull; -1 means no breaking overlay.
                        renderer.func_192841_a(tile, p.func_177958_n(), p.func_177956_o(), p.func_177952_p(), partialTicks, -1, 1f);
                    } catch (RuntimeException runtimeFailure) {
                        // A failing renderer is reported and skipped so that the other tiles still
                        // draw; its matrix is popped in the finally block either way.
                        VehicleCompatibility.warn(tile.func_145838_q(), "vehicle renderer", runtimeFailure);
                    } finally {
                        GlStateManager.func_179121_F();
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
        } finally {
            GlStateManager.func_179121_F();
        }
    }

    /** Draws the cells' block models of one layer over the vehicle's own world. */
    private static void blocks(EntityGroundVehicle craft, BlockRenderLayer layer) {
        // Sets the Forge render layer so models return that layer's quads; it is reset to null
        // even if a cell throws.
        net.minecraftforge.client.ForgeHooksClient.setRenderLayer(layer);
        Tessellator tessellator = Tessellator.func_178181_a();
        try {
            // Mode 7 is GL_QUADS in the block vertex format, one batch for the whole layer.
            tessellator.func_178180_c().func_181668_a(7, DefaultVertexFormats.field_176600_a);
            for (VehicleStructure.Cell cell : craft.structure.cells) {
                if (!cell.state.func_177230_c().canRenderInLayer(cell.state, layer)) continue;
                // The layer is chosen from the cell's stored state, but the model drawn is the
                // view's state at the cell position.
                Minecraft.func_71410_x().func_175602_ab().func_175018_a(
                        craft.view.func_180495_p(cell.pos), cell.pos, craft.view, tessellator.func_178180_c());
            }
            tessellator.func_78381_a();
        } finally {
            net.minecraftforge.client.ForgeHooksClient.setRenderLayer(null);
        }
    }

    @Override
    protected ResourceLocation func_110775_a(EntityGroundVehicle entity) {
        return TextureMap.field_110575_b;
    }
}
