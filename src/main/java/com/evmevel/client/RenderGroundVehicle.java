package com.evmevel.client;

import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleStructure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.client.renderer.culling.ICamera;
import net.minecraft.client.renderer.entity.Render;
import net.minecraft.client.renderer.entity.RenderManager;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.entity.Entity;
import net.minecraft.util.ResourceLocation;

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
        drawn.clear();
        tileDraws = 0;
        fallbackDraws = 0;
    }

    /** Drops what was kept for the vehicles of a world that is going away. */
    public static void cleanup(WorldClient world) {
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
        for (Entity entity : new ArrayList<>(mc.field_71441_e.field_72996_f)) {
            if (!(entity instanceof EntityGroundVehicle) || entity.field_70128_L) continue;
            EntityGroundVehicle craft = (EntityGroundVehicle) entity;
            if (craft.structure == null || drawn.contains(craft)) continue;
            double x = craft.field_70142_S + (craft.field_70165_t - craft.field_70142_S) * partialTicks;
            double y = craft.field_70137_T + (craft.field_70163_u - craft.field_70137_T) * partialTicks;
            double z = craft.field_70136_U + (craft.field_70161_v - craft.field_70136_U) * partialTicks;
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
        return craft != null && craft.structure != null && !craft.field_70128_L;
    }

    @Override
    public void func_76986_a(EntityGroundVehicle craft, double x, double y, double z, float yaw, float partialTicks) {
        if (craft == null || craft.structure == null) return;
        draw(craft, x, y, z, partialTicks);
        super.func_76986_a(craft, x, y, z, yaw, partialTicks);
    }

    private static void draw(EntityGroundVehicle craft, double x, double y, double z, float partialTicks) {
        VehicleStructure structure = craft.structure;
        // A shadow-pass draw marks nothing, so the main view still draws the craft.
        if (!VehicleRenderPass.shadow()) drawn.add(craft);
        vehicleDraws++;
        for (VehicleStructure.Cell cell : structure.cells) {
            if (!cell.hasTileData()) continue;
            tileDraws++;
            totalTileDraws++;
        }
    }

    @Override
    protected ResourceLocation func_110775_a(EntityGroundVehicle entity) {
        return TextureMap.field_110575_b;
    }
}
