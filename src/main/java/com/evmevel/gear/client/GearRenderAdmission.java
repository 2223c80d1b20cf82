package com.evmevel.gear.client;

import com.evmevel.client.TurntableRenderState;
import com.evmevel.client.VehicleRenderPass;
import com.evmevel.gear.ArmPayload;
import com.evmevel.gear.GearGeometry;
import com.evmevel.gear.GearTileEntity;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.tileentity.TileEntityRendererDispatcher;
import net.minecraft.entity.Entity;
import net.minecraft.util.math.AxisAlignedBB;

/** Fallback drawing for gear roots that the normal tile entity renderer dispatch did not draw this frame. */
final class GearRenderAdmission {
    /**
     * Identity sets, cleared every frame, so tile equals is never consulted.
     */
    private static final Set<GearTileEntity> DRAWN = Collections.newSetFromMap(new IdentityHashMap<>());
    private static final Set<GearTileEntity> MECHANISMS = Collections.newSetFromMap(new IdentityHashMap<>());
    private static final Consumer<GearTileEntity> VISITOR = GearRenderAdmission::missing;
    private static Minecraft client; private static Frustum frustum; private static double x, y, z;
    private static float partial; private static TurntableRenderState renderState; private static GearTileEntity hiddenPayload;
    private static int fallbackDraws;

    static void beginFrame() { DRAWN.clear(); MECHANISMS.clear(); fallbackDraws = 0; }
    static void clear() {
        beginFrame(); client = null; frustum = null;
        hiddenPayload = null;
    }

    /**
     * Only tiles of the client's current world outside the shadow pass count as drawn, so shadow
     * passes and other worlds cannot suppress the fallback.
     */
    private static boolean physical(GearTileEntity tile) { return tile.func_145831_w() == Minecraft.func_71410_x().field_71441_e && !VehicleRenderPass.shadow(); }
    static void drawn(GearTileEntity tile) { if (physical(tile)) DRAWN.add(tile); }
    static void mechanism(GearTileEntity tile) { if (physical(tile)) MECHANISMS.add(tile); }
    static boolean mechanismDrawn(GearTileEntity tile) { return physical(tile) && MECHANISMS.contains(tile); }
    /**
     * Lets the fallback draw the mechanism alone when the payload body is off-screen.
     */
    static boolean payloadAllowed(GearTileEntity tile) { return hiddenPayload != tile; }
    static int fallbackDraws() { return fallbackDraws; }
    static boolean admitted(GearTileEntity tile) { return DRAWN.contains(tile) || MECHANISMS.contains(tile); }

    /**
     * Zero inside the box. Otherwise it takes per-axis distance to the nearest face: box x 0..1
     * with x = 3 gives dx = 2.
     */
    static double distanceSquared(AxisAlignedBB b, double x, double y, double z) {
        double dx = Math.max(b.field_72340_a - x, Math.max(0, x - b.field_72336_d));
        double dy = Math.max(b.field_72338_b - y, Math.max(0, y - b.field_72337_e));
        double dz = Math.max(b.field_72339_c - z, Math.max(0, z - b.field_72334_f));
        return dx*dx + dy*dy + dz*dz;
    }

    static void renderMissing(float framePartial) {
        if (VehicleRenderPass.shadow()) return;
        Minecraft mc = Minecraft.func_71410_x(); Entity camera = mc.func_175606_aa();
        if (mc.field_71441_e == null || camera == null) return;
        client = mc; partial = framePartial;
        // Camera position is interpolated between the previous and current tick by the frame's
        // partial tick.
        x = camera.field_70142_S + (camera.field_70165_t - camera.field_70142_S) * partial;
        y = camera.field_70137_T + (camera.field_70163_u - camera.field_70137_T) * partial;
        z = camera.field_70136_U + (camera.field_70161_v - camera.field_70136_U) * partial;
        try { GearGeometry.visitRoots(mc.field_71441_e, VISITOR); }
        finally { if (renderState != null) { renderState.close(); renderState = null; mc.field_71460_t.func_175072_h(); } client = null; frustum = null; hiddenPayload = null; }
    }

    private static boolean visible(AxisAlignedBB b, GearTileEntity tile) {
        // Compared against the tile's maximum render distance squared.
        return b != null && distanceSquared(b, x, y, z) <= tile.func_145833_n() && frustum.func_78546_a(b);
    }

    private static void missing(GearTileEntity root) {
        // Skips roots already drawn normally, invalid, from another world, in an unloaded chunk,
        // replaced at their position, or not operational.
        if (DRAWN.contains(root) || root.func_145837_r() || root.func_145831_w() != client.field_71441_e || !client.field_71441_e.func_175668_a(root.func_174877_v(), false) || client.field_71441_e.func_175625_s(root.func_174877_v()) != root || !root.isOperational()) return;
        // Materialized or journaled payloads are drawn here only when CoreArmHandoff.fallback
        // allows it.
        ArmPayload payload = root.payload(); if (payload == null || (payload.materialized() || payload.hasOwnershipJournal()) && !CoreArmHandoff.fallback(root)) return;

        // Built once per renderMissing call at the camera position and discarded in its finally
        // block.
        if (frustum == null) { frustum = new Frustum(); frustum.func_78547_a(x, y, z); }
        double progress = GearRenderer.renderedProgress(root, partial);
        boolean body = visible(ArmPayloadRenderer.bounds(root, progress, false), root); boolean mechanism = visible(ArmPayloadRenderer.bounds(root, progress, true), root);
        if (!body && !mechanism) return;
        // One render state is shared by all fallback draws of the frame and closed in renderMissing.
        if (renderState == null) { client.field_71460_t.func_180436_i(); renderState = new TurntableRenderState(); }
        // Previous value is restored afterwards, so the hidden payload applies only to this
        // dispatch.
        GearTileEntity previous = hiddenPayload; if (!body) hiddenPayload = root;
        try { TileEntityRendererDispatcher.field_147556_a.func_192854_a(root, root.func_174877_v().func_177958_n() - x, root.func_174877_v().func_177956_o() - y, root.func_174877_v().func_177952_p() - z, partial, -1, 1); fallbackDraws++; }
        finally { hiddenPayload = previous; }
    }

    private GearRenderAdmission() {}
}
