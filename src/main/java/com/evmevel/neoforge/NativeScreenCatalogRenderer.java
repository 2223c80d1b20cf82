/*
 * Draws chip views in catalog mode: a dark panel, a cached two-line caption and a tilted, slowly
 * spinning 3D preview of the catalog item. Captions are built once per view and held in a weak map
 * with a running byte estimate. When adding one would pass 1 MiB, the whole cache is dropped.
 * Every instance registers itself in a weak static set, so clearAll reaches every live renderer.
 */
package com.evmevel.neoforge;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.evmevel.animation.VisualClock;
import com.evmevel.neoforge.builders.client.NativeBlockRecipePreview;
import com.evmevel.neoforge.screen.NativeScreenChipView;
import com.evmevel.render.ScreenSurface;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

public final class NativeScreenCatalogRenderer {
    private static final Set<NativeScreenCatalogRenderer> INSTANCES = Collections.newSetFromMap(new WeakHashMap<>());
    private final NativeOverlayCanvas canvas;
    /**
     * Keyed weakly by view, so captions for views that are no longer referenced can be collected.
     */
    private final Map<NativeScreenChipView, Prepared> prepared = new WeakHashMap<>();
    private long bytes; private final VisualClock clock = new VisualClock();
    public NativeScreenCatalogRenderer(Font font) { canvas = new NativeOverlayCanvas(font); INSTANCES.add(this); }
    /**
     * Each entry is estimated as its mesh bytes plus a fixed 18,000. For example, with 1,040,000
     * bytes held, a 10,000-byte entry clears the map first and leaves bytes at 10,000.
     */
    private Prepared prepared(NativeScreenChipView view) {
        Prepared found = prepared.get(view); if (found != null) return found;
        ItemStack item = view.catalogItem();
        NativeOverlayCanvas.Mesh mesh = canvas.build(t -> {
            t.plain("CATALOG", 7, 8, 0xC8EEFF);
            t.fitted(view.catalogName(), 7, 24, 306, 0xE2EDF5);
        });
        found = new Prepared(item, mesh, mesh.bytes() + 18_000L);
        if (bytes + found.bytes > 1_048_576L) { prepared.clear(); bytes = 0L; }
        prepared.put(view, found); bytes += found.bytes; return found;
    }
    public void render(NativeScreenChipView view, ScreenSurface.Quad content, Matrix4fc pixelToOwner, PoseStack ownerPoses, MultiBufferSource buffers, int light, int columns, int rows) {
        // Views that are not catalogs draw nothing.
        if (!view.catalog()) return;
        // A positive column count switches to the joined layout spanning the whole group.
        Prepared value = prepared(view); int height = columns > 0 ? NativeScreenJournalRenderer.joinedHeight(content, columns, rows) : NativeScreenJournalRenderer.height(content);
        Matrix4f ui=new Matrix4f(); if (columns > 0) NativeScreenJournalRenderer.joinedUiMatrix(content, columns, rows, height, ui); else NativeScreenJournalRenderer.uiMatrix(content, height, ui);
        Matrix4f matrix = new Matrix4f(ownerPoses.last().pose()).mul(pixelToOwner).mul(ui);
        // Background first, 320 units wide, with the caption lifted 0.04 above it.
        NativeOverlayCanvas.rectangle(NativeOverlayCanvas.solid(buffers),matrix,0,0,320,height,0,0xFF09121C);
        NativeOverlayCanvas.draw(value.caption, new Matrix4f(matrix).translate(0f,0f,.04f), buffers, 0xF000F0);
        PoseStack poses = new PoseStack(); poses.last().pose().set(matrix);
        // Preview scale is min(210, height - 52) times 0.64; height 128 gives 76 times 0.64 =
        // 48.64.
        float size = Math.min(210, height - 52) * 0.64f;
        // Centred horizontally at 160 and vertically halfway between 44 and the canvas height,
        // below the caption.
        poses.translate(160, (height + 44) / 2.0, .15); poses.scale(size, size, .16f);
        // Fixed 18-degree tilt, then a spin of 1.5 degrees per clock unit; the clock is told
        // whether the game is paused.
        poses.mulPose(Axis.XP.rotationDegrees(18.0f)); poses.mulPose(Axis.YP.rotationDegrees((float)(clock.sample(System.nanoTime(), Minecraft.getInstance().isPaused()) * 1.5)));
        // Moves the unit block model so that its centre sits on the rotation pivot.
        poses.translate(-0.5,-0.5,-0.5);
        NativeBlockRecipePreview.render(value.item,poses,buffers,0xF000F0,OverlayTexture.NO_OVERLAY,1f);
    }
    public static void clearAll() { for (NativeScreenCatalogRenderer renderer : INSTANCES) renderer.clear(); }
    public long retainedBytes() { return bytes; }
    public void clear() { prepared.clear(); bytes = 0L; }
    private record Prepared(ItemStack item, NativeOverlayCanvas.Mesh caption, long bytes) {}
}
