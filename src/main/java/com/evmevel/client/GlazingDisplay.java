/*
 * Picks how a glass surface mesh gets its colour for either glass tile type. material reads the
 * material index, atlasStatic decides whether the plain atlas look applies, and draw uses that
 * answer. It either draws the mesh in white at the given opacity or maps a display texture chosen
 * from the material and the tile's playback mode and speed.
 */
package com.evmevel.client;

import com.evmevel.tiles.GlassPlayback;
import com.evmevel.tiles.ScreenHousingTextures;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntityProgrammableGlass;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.tileentity.TileEntity;

final class GlazingDisplay {
    /**
     * Any tile that is not TileEntityProgrammableGlass is cast to
     * TileEntityAnimatedScreenSelector, so a third tile type would throw ClassCastException.
     */
    static int material(TileEntity tile) {
        return tile instanceof TileEntityProgrammableGlass
                ? ((TileEntityProgrammableGlass) tile).getMaterial()
                : ((TileEntityAnimatedScreenSelector) tile).getGlassMaterial();
    }

    static boolean atlasStatic(TileEntity tile) {
        int material = material(tile);
        // The result is true for a negative material without looking up a category; for example,
        // -1 short-circuits. Otherwise it is true when the category is not "Screens" or the
        // playback mode is 1.
        return material < 0 || !"Screens".equals(ScreenHousingTextures.category(material))
                || GlassPlayback.of(tile).mode() == 1;
    }

    static void draw(StaticSurfaceMesh mesh, TileEntity tile, BufferBuilder buffer,
            int sky, int block, float opacity) {
        int material = material(tile);
        GlassPlayback playback = GlassPlayback.of(tile);
        if (atlasStatic(tile)) {
            mesh.drawColored(buffer, sky, block, 1f, 1f, 1f, opacity);
            return;
        }
        TextureAtlasSprite source = Minecraft.func_71410_x().func_147117_R()
                .func_110572_b(ScreenHousingTextures.fullTexture(material));
        // Any mode other than 0 passes true as the first flag, and mode 2 also sets the second.
        // The returned uv array then maps the chosen sprite onto the mesh.
        double[] uv = TEAnimatedScreenSelector.bindDisplay(tile, material,
                playback.mode() != 0,
                playback.mode() == 2, playback.speed());
        mesh.drawColoredMapped(buffer, sky, block, opacity, source, uv);
    }
}
