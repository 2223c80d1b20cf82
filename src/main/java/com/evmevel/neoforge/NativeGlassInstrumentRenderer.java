/*
 * Draws instrument or navigation content onto the two faces of a glass panel block, whether placed
 * on its own or part of a ground vehicle. render flushes the pane layer and then hands off to a
 * lazily created singleton. The singleton caches face geometry per block entity until the panel
 * changes, and builds a face matrix from the panel's facing and depth. For each side it decides
 * visibility and gives a surface matrix to the navigation or status renderer.
 */
package com.evmevel.neoforge;

import com.mojang.blaze3d.vertex.PoseStack;
import com.evmevel.navigation.NavigationCanvas;
import com.evmevel.neoforge.glass.NativeGlassDisplay;
import com.evmevel.neoforge.glass.NativeGlassNavigation;
import com.evmevel.neoforge.vehicle.NativeGroundVehicle;
import com.evmevel.render.GlassRenderPolicy;
import com.evmevel.render.ScreenSurface;
import com.evmevel.screen.VehicleInstrument;

import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.joml.Matrix4f;

public final class NativeGlassInstrumentRenderer {
    /**
     * Per-block cache entry holding the panel it was built from, the raw extents of both faces,
     * and those extents converted to surface quads. It also holds a navigation canvas, which is
     * present only when the panel shows navigation.
     */
    private record Faces(NativeGlassDisplay.Panel panel, double[][] extents, ScreenSurface.Quad[] surfaces, NavigationCanvas canvas) {}

    /**
     * Weak keys let an entry go once its block entity is no longer referenced elsewhere, and draw
     * rebuilds an entry whenever the live panel is no longer equal to the cached one.
     */
    private final WeakHashMap<BlockEntity, Faces> faces = new WeakHashMap<>();
    /**
     * Scratch matrices reused by every draw, so draw is not reentrant; face is also mutated in
     * place between the two sides.
     */
    private final Matrix4f face = new Matrix4f();
    private final Matrix4f camera = new Matrix4f();
    private final Matrix4f ui = new Matrix4f();
    private final Matrix4f surface = new Matrix4f();
    private final NativeVehicleStatusRenderer status;
    /**
     * Built on the first render with the client font current at that moment; clear drops it so the
     * next render builds a fresh one.
     */
    private static NativeGlassInstrumentRenderer instance;

    private NativeGlassInstrumentRenderer() {
        Font font = Minecraft.getInstance().font;
        status = new NativeVehicleStatusRenderer(font);
    }

    public static void clear() {
        instance = null;
    }

    public static void render(
        BlockEntity owner,
        NativeGroundVehicle craft,
        BlockPos local,
        PoseStack poses,
        MultiBufferSource buffers,
        RenderType paneLayer
    ) {
        var panel = NativeGlassDisplay.live(owner);
        if (panel == null) return;
        if (instance == null) instance = new NativeGlassInstrumentRenderer();
        // Ending the pane layer's batch first draws the glass pane geometry before any overlay is
        // queued into the same buffers.
        if (buffers instanceof MultiBufferSource.BufferSource source) source.endBatch(paneLayer);
        instance.draw(owner, panel, craft, local, poses, buffers);
    }

    private void draw(
        BlockEntity owner,
        NativeGlassDisplay.Panel panel,
        NativeGroundVehicle craft,
        BlockPos local,
        PoseStack poses,
        MultiBufferSource buffers
    ) {
        var cached = faces.get(owner);
        // Rebuilding only when the panel differs means the extents, quads and navigation canvas
        // are computed once per panel state, not every frame.
        if (cached == null || !cached.panel.equals(panel)) {
            var extents = panel.faces();
            // choice -5 selects the navigation display
            cached = new Faces(panel, extents, new ScreenSurface.Quad[] {quad(extents[0]), quad(extents[1])},
                panel.choice() == -5 ? NativeGlassNavigation.canvas(panel) : null);
            faces.put(owner, cached);
        }
        float alpha = GlassRenderPolicy.opacity(0, panel.tint());
        var canvas = cached.canvas();
        boolean navigation = canvas != null;
        LocalPlayer player = Minecraft.getInstance().player;
        // Navigation data is requested only with a local player present. A standalone panel needs
        // the player within 8 blocks of the block center (squared distance 64), while a vehicle
        // panel asks the vehicle using the panel's local position.
        boolean request = navigation && player != null && (craft == null
            ? player.distanceToSqr(owner.getBlockPos().getCenter()) <= 64.0
            : craft.canReadNavigationGlass(player, local));
        var instrument = VehicleInstrument.forChoice(panel.choice());
        // Rotates about the block center (0.5, 0.5 in x and z) by 180 degrees minus the facing
        // yaw, then moves the face along z by depth in sixteenths of a block; depth 8 moves it
        // half a block.
        face.set(poses.last().pose())
            .translate(.5F, 0, .5F)
            .rotateY((float) Math.toRadians(180F - panel.facing().toYRot()))
            .translate(-.5F, 0, -.5F)
            .translate(0, 0, panel.depth() / 16F);
        for (int side = 0; side < 2; side++) {
            if (side == 1) {
                // The second side is the first turned half a turn about the block's vertical
                // center axis, applied on top of the side 0 matrix; it must happen before visible
                // reads face.
                face.translate(.5F, 0, .5F).rotateY((float) Math.PI).translate(-.5F, 0, -.5F);
            }
            // Reads as (not navigation and fully opaque) or visible. Opaque instruments draw on
            // both sides without a camera test, while navigation and translucent instruments draw
            // only the side facing the camera.
            if (!navigation && !(alpha < 1F) || visible(cached.extents()[side])) {
                // Maps the canvas size onto this side's quad: the navigation canvas size, or a
                // fixed 128 by 128 for instruments. surface then combines that mapping with the
                // face transform.
                NativeOverlayCanvas.uiMatrix(cached.surfaces()[side],
                    navigation ? canvas.width : 128, navigation ? canvas.height : 128, ui);
                surface.set(face).mul(ui);
                if (navigation) {
                    // Without a vehicle the display is identified by id 0 and the block position;
                    // otherwise by the vehicle id and the local position.
                    NativeNavigationClient.draw(craft == null ? 0 : craft.getId(),
                        craft == null ? owner.getBlockPos() : local, 0, canvas, surface, buffers, alpha, request);
                } else {
                    // Only side 0 passes true for the side flag.
                    status.drawInstrument(instrument, 128, owner, craft, surface, buffers, alpha,
                        side == 0, panel.diagonal());
                }
            }
        }
    }

    /**
     * Back-face test in the face's y-z plane. The pose is camera-relative, so inverting the face
     * matrix puts the camera's y and z in face space; these are scaled by 16 to pixels. A 2D cross
     * product against the edge from (points[2], points[3]) to (points[4], points[5]) that is
     * non-negative counts as visible.
     */
    private boolean visible(double[] points) {
        camera.set(face).invert();
        double dy = points[4] - points[2];
        double dz = points[5] - points[3];
        return (camera.m31() * 16 - points[2]) * dz
            - (camera.m32() * 16 - points[3]) * dy >= 0;
    }

    /**
     * Extents are in sixteenths of a block, so each of the six values is divided by 16 to give
     * block units; 8 becomes 0.5.
     */
    private static ScreenSurface.Quad quad(double[] f) {
        return ScreenSurface.quad(f[0] / 16, f[1] / 16, f[2] / 16, f[3] / 16, f[4] / 16, f[5] / 16);
    }
}
