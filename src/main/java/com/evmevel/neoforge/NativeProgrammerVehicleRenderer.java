/*
 * Draws a vehicle chip on a 320 by 136 face: a black background, a dark header strip holding the
 * chip's name, and the vehicle shape centred below the header. Each name caption is built once per
 * label and kept in an access-ordered map of at most 32 entries.
 */
package com.evmevel.neoforge;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.evmevel.neoforge.programmer.client.NativeProgrammerJournalFrame;
import com.evmevel.vehicle.VehiclePreviewShape;

import java.util.LinkedHashMap;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.Direction;

import org.joml.Matrix4f;

final class NativeProgrammerVehicleRenderer {
    private final NativeVehiclePreviewRenderer preview = new NativeVehiclePreviewRenderer();
    private final NativeOverlayCanvas canvas;
    private final LinkedHashMap<String, NativeOverlayCanvas.Mesh> nameMeshes =
        new LinkedHashMap<>(16, .75F, true);
    /**
     * Reused per call; holds the current pose multiplied by the facing matrix.
     */
    private final Matrix4f frame = new Matrix4f();

    NativeProgrammerVehicleRenderer(Font font) {
        canvas = new NativeOverlayCanvas(font);
    }

    void render(
        VehiclePreviewShape shape,
        String name,
        int company,
        Direction facing,
        PoseStack poses,
        MultiBufferSource buffers) {
        int width = 320;
        int height = 136;
        frame.set(poses.last().pose()).mul(NativeProgrammerJournalFrame.matrix(facing));
        VertexConsumer target = NativeOverlayCanvas.solid(buffers);
        // Background at depth 0 and header at 0.01, so the header sits just in front of the
        // background.
        NativeOverlayCanvas.rectangle(target, frame, 0, 0, width, height, 0, 0xFF000000);
        NativeOverlayCanvas.rectangle(
            target, frame, 3, 3, width - 3, 20, .01, 0xFF152330
        );
        // Centred at (160, 78), midway between the header's bottom edge at 20 and the panel bottom
        // at 136, inside a 280 by 105 box.
        preview.draw(
            shape, company, frame, buffers, width / 2.0F, (height + 20) / 2.0F,
            width - 40, height - 31, .2F, .003F
        );
        // An empty name shows a placeholder label, which is cached like any other.
        String label = name.isEmpty() ? "Blank Vehicle Chip" : name;
        NativeOverlayCanvas.Mesh mesh = nameMeshes.computeIfAbsent(label, text ->
            canvas.build(ink -> ink.fitted(text, 7, 8, 306, 0xC8EEFF)));
        // The check runs after insertion, so the map briefly holds 33 before the least recently
        // used label is dropped.
        if (nameMeshes.size() > 32) {
            nameMeshes.pollFirstEntry();
        }
        NativeOverlayCanvas.draw(mesh, frame, buffers, LightTexture.FULL_BRIGHT);
    }
}
