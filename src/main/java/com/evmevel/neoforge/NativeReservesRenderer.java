/*
 * Reads vehicle reserves for a panel and draws them. parked readings come from a
 * NativeVehicleReserves kept per screen block entity. carried readings are sampled from a ground
 * vehicle and reused for up to 5 game ticks. draw paints the background rectangles, then text
 * labels from meshes cached by the displayed values through NativeOverlayCanvas. matrix and ui are
 * scratch fields overwritten on each draw.
 */
package com.evmevel.neoforge;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.evmevel.neoforge.vehicle.NativeGroundVehicle;
import com.evmevel.neoforge.vehicle.NativeVehicleReserves;
import com.evmevel.render.ScreenSurface;
import com.evmevel.screen.VehicleReservesPanel;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

/** Caches vehicle reserve readings and label meshes, and draws the reserves panel. */
final class NativeReservesRenderer {
    private final NativeOverlayCanvas canvas;
    private final Map<BlockEntity, NativeVehicleReserves> parked = new WeakHashMap<>();
    private final Map<NativeGroundVehicle, Sample> carried = new WeakHashMap<>();
    private final Map<LabelKey, NativeOverlayCanvas.Mesh> labels = new LinkedHashMap<>(32, .75F, true);
    private final Matrix4f matrix = new Matrix4f();
    private final Matrix4f ui = new Matrix4f();

    private record LabelKey(int height, long fuel, long tank, int drives,
                            long charge, long capacity, int racks, boolean complete) {}
    private record Sample(long tick, VehicleReservesPanel.Reading reading) {}

    NativeReservesRenderer(Font font) {
        canvas = new NativeOverlayCanvas(font);
    }

    VehicleReservesPanel.Reading parked(BlockEntity screen) {
        NativeVehicleReserves scan = parked.get(screen);
        if (scan == null) {
            // At 64 screens the whole cache is cleared rather than evicting one entry; weak keys
            // also drop block entities that are no longer referenced.
            if (parked.size() >= 64) parked.clear();
            scan = new NativeVehicleReserves();
            parked.put(screen, scan);
        }
        return scan.parked(screen.getLevel(), screen.getBlockPos());
    }

    /**
     * Returns null until parked has been called for this screen, or after its scan was dropped
     * from the cache.
     */
    BlockPos controller(BlockEntity screen) {
        NativeVehicleReserves scan = parked.get(screen);
        return scan == null ? null : scan.controller();
    }

    VehicleReservesPanel.Reading carried(NativeGroundVehicle craft) {
        long tick = craft.level().getGameTime();
        Sample sample = carried.get(craft);
        // A new sample is taken when none exists, the game time went backwards, or 5 ticks passed:
        // a sample at tick 100 serves ticks 100 to 104 and is refreshed at 105.
        if (sample == null || tick < sample.tick || tick - sample.tick >= 5L) {
            sample = new Sample(tick, NativeVehicleReserves.carried(craft));
            carried.put(craft, sample);
        }
        return sample.reading;
    }

    void draw(VehicleReservesPanel.Reading value, int height,
              ScreenSurface.Quad content, Matrix4fc transform,
              PoseStack poses, MultiBufferSource buffers) {
        // ui maps the 128-wide panel of the given height onto the content quad, and the final
        // matrix is pose, then transform, then ui.
        NativeOverlayCanvas.uiMatrix(content, 128, height, ui);
        matrix.set(poses.last().pose()).mul(transform).mul(ui);
        draw(value, height, matrix, buffers, 1f);
    }

    void draw(VehicleReservesPanel.Reading value, int height, Matrix4fc surface,
              MultiBufferSource buffers, float opacity) {
        // Full opacity selects the opaque buffer; otherwise each colour is scaled by opacity.
        VertexConsumer solid = NativeOverlayCanvas.solid(buffers, opacity == 1f);
        VehicleReservesPanel.background((l, t, r, b, z, c) -> NativeOverlayCanvas.rectangle(
                solid, surface, l, t, r, b, z, NativeOverlayCanvas.opacity(c, opacity)),
                value, height, opacity == 1f);
        // The key holds the height and these reading fields, so two readings that differ only in
        // other fields share a cached mesh.
        LabelKey key = new LabelKey(height, value.fuel, value.tankCapacity,
                value.drives, value.charge, value.batteryCapacity, value.racks,
                value.complete);
        NativeOverlayCanvas.Mesh mesh = labels.get(key);
        if (mesh == null) {
            mesh = canvas.build(text -> VehicleReservesPanel.labels(
                    text::fitted, value, height));
            // Because the map is access-ordered, the first key is the least recently used mesh,
            // removed once 128 are cached.
            if (labels.size() >= 128) labels.remove(labels.keySet().iterator().next());
            labels.put(key, mesh);
        }
        // Labels are always drawn at full brightness regardless of world light.
        NativeOverlayCanvas.draw(mesh, surface, buffers, LightTexture.FULL_BRIGHT, opacity);
    }
}
