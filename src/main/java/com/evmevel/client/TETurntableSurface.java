/*
 * Renders turntable surface tiles on the client. At atlas stitch time, both texture variants of
 * every turntable texture id are registered. After stitching, and when a client world unloads, the
 * RenderTurntable and SurfaceTextureMesh caches are cleared. Single-cell layouts are drawn through
 * the batched fast path. Multi-cell layouts are drawn only from their root tile through the
 * regular render call, which lays a black backing and the sprite, then a disc layer rotated by the
 * controller's angle. Both paths skip tiles that are not ready or that SurfaceArmHandoff hides.
 */
package com.evmevel.client;

import com.evmevel.surface.SquareLayout;
import com.evmevel.tiles.TileEntityTurntableController;
import com.evmevel.tiles.TileEntityTurntableSurface;
import com.evmevel.turntable.TurntableGeometry;
import com.evmevel.turntable.TurntableTextures;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.renderer.tileentity.TileEntitySpecialRenderer;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.client.event.TextureStitchEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.relauncher.Side;

import org.lwjgl.opengl.GL11;

@Mod.EventBusSubscriber(modid = "evmevel", value = Side.CLIENT)
public final class TETurntableSurface extends TileEntitySpecialRenderer<TileEntityTurntableSurface> {
    @SubscribeEvent
    public static void stitch(TextureStitchEvent.Pre event) {
        // Both variants are needed: the fast path uses the false variant, and the regular path
        // uses the true variant for multi-cell layouts.
        for (String id : TurntableTextures.IDS) for (boolean high : new boolean[] {false, true})
            event.getMap().func_174942_a(new ResourceLocation(TurntableTextures.texture(id, high)));
    }

    @SubscribeEvent
    public static void stitched(TextureStitchEvent.Post event) {
        // Cached meshes were built against the old atlas's sprites, so they are dropped and
        // rebuilt from the newly stitched ones.
        RenderTurntable.clear();
        SurfaceTextureMesh.clear();
    }

    @SubscribeEvent
    public static void unloaded(WorldEvent.Unload event) {
        // Only client-side worlds trigger clearing, and the clearing is handed to the client as a
        // task instead of running inside the event handler.
        if (event.getWorld().field_72995_K)
            Minecraft.func_71410_x().func_152344_a(() -> {
                RenderTurntable.clear();
                SurfaceTextureMesh.clear();
            });
    }

    /**
     * True only for a multi-cell layout's root tile, so a 3x3 layout of 9 cells reports true once
     * and a single cell reports false, matching the split between the two render paths.
     */
    @Override public boolean func_188185_a(TileEntityTurntableSurface tile) {
        SquareLayout layout = tile.appearanceLayout();
        return layout.cells.size() > 1 && tile.func_174877_v().equals(layout.root);
    }

    @Override public void renderTileEntityFast(TileEntityTurntableSurface tile, double x, double y, double z, float partial, int destroy, float alpha, BufferBuilder buffer) {
        if (!tile.appearanceReady() || SurfaceArmHandoff.hideNative(tile)) return;
        SquareLayout layout = tile.appearanceLayout();
        // A multi-cell layout returns here and is drawn by the regular render method instead.
        if (layout.cells.size() != 1 || !tile.func_174877_v().equals(layout.root)) return;
        TextureMap atlas = Minecraft.func_71410_x().func_147117_R();
        TextureAtlasSprite sprite = atlas.func_110572_b(TurntableTextures.texture(tile.selectedTexture(), false));
        TextureAtlasSprite black = atlas.func_110572_b("minecraft:blocks/concrete_black");
        // Light is sampled from the block next to the tile along the layout normal, which is the
        // side the surface faces.
        int light = tile.func_145831_w().func_175626_b(tile.func_174877_v().func_177972_a(layout.normal), 0);
        // Turns the camera-relative block position into a camera-relative pivot: a tile at block x
        // 10, drawn at x 2.0 with a pivot of 10.5, gives px 2.5.
        double px = x - tile.func_174877_v().func_177958_n() + layout.pivot.field_72450_a;
        double py = y - tile.func_174877_v().func_177956_o() + layout.pivot.field_72448_b;
        double pz = z - tile.func_174877_v().func_177952_p() + layout.pivot.field_72449_c;
        // The buffer offset is reset because px, py and pz already carry the full translation.
        buffer.func_178969_c(0, 0, 0);
        // The black backing sits at depth 0.001, below the sprite at 0.002, so the two layers
        // don't fight in the depth buffer.
        SurfaceTextureMesh.get(black, 1, 0, false).draw(buffer, layout.basis, black, 0.001D, light, px, py, pz);
        SurfaceTextureMesh.get(sprite, 1, tile.textureLayout, false)
            .draw(buffer, layout.basis, sprite, 0.002D, light, px, py, pz);
    }

    @Override public void func_192841_a(TileEntityTurntableSurface tile, double x, double y, double z, float partial, int destroy, float alpha) {
        if (!tile.appearanceReady() || SurfaceArmHandoff.hideNative(tile)) return;
        SquareLayout layout = tile.appearanceLayout();
        // Only the root tile draws the whole layout; every other cell draws nothing.
        if (!tile.func_174877_v().equals(layout.root)) return;
        TileEntityTurntableController controller = tile.controller();
        TurntableGeometry.Face face = layout.basis;
        TextureAtlasSprite sprite = Minecraft.func_71410_x().func_147117_R()
            .func_110572_b(TurntableTextures.texture(tile.selectedTexture(), layout.cells.size() > 1));
        int light = tile.func_145831_w().func_175626_b(tile.func_174877_v().func_177972_a(layout.normal), 0);
        // The matrix is pushed before the try block so that finally always pops it, even if
        // drawing throws; the render state is closed by try-with-resources.
        GlStateManager.func_179094_E();
        try (TurntableRenderState state = new TurntableRenderState()) {
            GlStateManager.func_179138_g(OpenGlHelper.field_77478_a);
            GlStateManager.func_179098_w();
            GlStateManager.func_179141_d();
            GlStateManager.func_179092_a(516, 0.1F);
            GlStateManager.func_179143_c(515);
            func_147499_a(TextureMap.field_110575_b);
            GlStateManager.func_179129_p();
            GlStateManager.func_179140_f();
            GlStateManager.func_179126_j();
            GlStateManager.func_179132_a(true);
            GlStateManager.func_179084_k();
            GlStateManager.func_179131_c(1, 1, 1, 1);
            GlStateManager.func_179137_b(
                x - tile.func_174877_v().func_177958_n() + layout.pivot.field_72450_a,
                y - tile.func_174877_v().func_177956_o() + layout.pivot.field_72448_b,
                z - tile.func_174877_v().func_177952_p() + layout.pivot.field_72449_c);
            GL11.glEnable(32823);
            draw(sprite, layout, false, 0.002D, light, tile.textureLayout);
            // Without a controller, only the static layer appears. Otherwise, the disc is rotated
            // about the face axis by the negated, partial-tick angle and drawn at a higher depth
            // of 0.003.
            if (controller != null) {
                GlStateManager.func_179114_b((float) -controller.angle(partial), face.x, face.y, face.z);
                draw(sprite, layout, true, 0.003D, light, tile.textureLayout);
            }
        } finally {
            GlStateManager.func_179121_F();
        }
    }

    /**
     * Draws in two flushed passes, backing then sprite. Each later pass gets a more negative
     * polygon offset so it wins the depth test, and the disc offsets (-3, -4) sit in front of the
     * static ones (-1, -2).
     */
    private static void draw(TextureAtlasSprite sprite, SquareLayout layout, boolean disc, double depth, int light, int mode) {
        BufferBuilder buffer = Tessellator.func_178181_a().func_178180_c();
        buffer.func_178969_c(0, 0, 0);
        TextureAtlasSprite black =
            Minecraft.func_71410_x().func_147117_R().func_110572_b("minecraft:blocks/concrete_black");
        GL11.glPolygonOffset(disc ? -3 : -1, disc ? -3 : -1);
        buffer.func_181668_a(7, BlockSurfaceFormat.get());
        SurfaceTextureMesh.get(black, layout.width, layout.height, 0, disc)
            .draw(buffer, layout.basis, black, depth - 0.0001D, light);
        // Flushing here is required because the polygon offset set before each pass applies only
        // when that pass is drawn.
        Tessellator.func_178181_a().func_78381_a();

        GL11.glPolygonOffset(disc ? -4 : -2, disc ? -4 : -2);
        buffer.func_181668_a(7, BlockSurfaceFormat.get());
        SurfaceTextureMesh.get(sprite, layout.width, layout.height, mode, disc)
            .draw(buffer, layout.basis, sprite, depth, light);
        Tessellator.func_178181_a().func_78381_a();
    }
}
