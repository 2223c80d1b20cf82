/*
 * Renders the programmer's journal on a block face. The journal canvas draws the view's overlay,
 * and when the view carries a non-empty catalog, the catalog renderer draws the current page on
 * top in the same face frame. The face matrix comes from NativeProgrammerJournalFrame for the
 * facing. retainedBytes, builds and clear report on or reset only the canvas, not the catalog
 * caches.
 */
package com.evmevel.neoforge;

import com.mojang.blaze3d.vertex.PoseStack;
import com.evmevel.neoforge.programmer.NativeProgrammerJournalView;
import com.evmevel.neoforge.programmer.client.NativeProgrammerJournalFrame;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.Direction;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

public final class NativeProgrammerJournalRenderer {
    private final NativeScreenJournalRenderer canvas;
    private final NativeProgrammerCatalogRenderer catalog;
    /**
     * Scratch matrix reused on each render to combine the current pose with the face matrix.
     */
    private final Matrix4f frame = new Matrix4f();

    public NativeProgrammerJournalRenderer(Font font, NativeFlatWallModel.Bake materials) {
        canvas = new NativeScreenJournalRenderer(font, materials);
        catalog = new NativeProgrammerCatalogRenderer(font);
    }

    public void render(
        NativeProgrammerJournalView view, Direction facing, PoseStack poses, MultiBufferSource buffers) {
        // A null view draws nothing.
        if (view == null) return;
        Matrix4fc local = NativeProgrammerJournalFrame.matrix(facing);
        canvas.render(view.overlay(), 136, local, poses, buffers, LightTexture.FULL_BRIGHT, view.enchanting);
        // Skipped when there are no designs, because the catalog renderer uses page directly as an
        // index into designs.
        if (view.catalog != null && !view.catalog.designs.isEmpty()) {
            catalog.render(
                view.catalog, view.page, frame.set(poses.last().pose()).mul(local), buffers
            );
        }
    }

    public long retainedBytes() {
        return canvas.retainedBytes();
    }

    public long builds() {
        return canvas.builds();
    }

    public void clear() {
        canvas.clear();
    }
}
