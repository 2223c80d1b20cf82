/*
 * Chooses the texture and UV layout for a porthole's glass pane mesh. retained tries a
 * single-surface palette texture mapped once over the centred porthole and otherwise falls back to
 * mesh, which for non-negative glass materials places the tile's cell within its porthole group so
 * one texture spans the whole group.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockProgrammableWall;
import com.evmevel.blocks.PanelPlane;
import com.evmevel.tiles.GlassMaterials;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;

import net.minecraft.block.properties.IProperty;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.EnumFacing;

final class PortholePane {
    static TextureAtlasSprite sprite(TileEntityAnimatedScreenSelector tile) {
        return Minecraft.func_71410_x().func_147117_R().func_110572_b(
                GlassMaterials.texture(tile.getGlassMaterial(), tile.getGlassShade(), 1, tile.getGlassTint()));
    }
    /**
     * Yields a selection only for a negative glass material that is not opaque, on a non-diagonal
     * block, when GlassPaneTextures offers a single-surface texture; every other case gives null.
     */
    static GlassPaneTextures.Selection retainedPalette(TileEntityAnimatedScreenSelector tile, IBlockState state) {
        if (tile.getGlassMaterial() >= 0 || GlassMaterials.opaque(tile.getGlassMaterial(), tile.getGlassTint())
                || ((BlockProgrammableWall) state.func_177230_c()).isDiagonalShape())
            return null;
        GlassPaneTextures.Selection selected = GlassPaneTextures.select(tile.getGlassShade(), tile.getGlassTint());
        return selected == null || !selected.singleSurface ? null : selected;
    }
    static StaticSurfaceMesh retained(TileEntityAnimatedScreenSelector tile,
            IBlockState state, StaticSurfaceMesh raw) {
        GlassPaneTextures.Selection selected = retainedPalette(tile, state);
        if (selected == null) return mesh(tile, state, raw);
        // Maps the whole centred porthole as one 1 by 1 cell with no border.
        return GlassSurfaceMapping.map(raw.centeredPorthole(), selected.sprite,
                new GlassSurfaceGroups.Layout(0, 0, 1, 1), true, 0.0D, 0.0D, 0);
    }
    static StaticSurfaceMesh mesh(TileEntityAnimatedScreenSelector tile,
            IBlockState state, StaticSurfaceMesh raw) {
        GlassSurfaceGroups.Layout layout = new GlassSurfaceGroups.Layout(0, 0, 1, 1);
        double bx = 0.0D, by = 0.0D;
        if (tile.getGlassMaterial() >= 0) {
            TEAnimatedScreenSelector.PortholeGroup group = TEAnimatedScreenSelector.portholeGroup(tile, state);
            EnumFacing right = ((EnumFacing) state.func_177229_b((IProperty) BlockProgrammableWall.FACING)).func_176746_e();
            EnumFacing up = ((BlockProgrammableWall) state.func_177230_c()).isDiagonalShape()
                    && tile.isDiagonalHalfHeight() ? ((EnumFacing) state.func_177229_b((IProperty) BlockProgrammableWall.FACING)).func_176734_d() : EnumFacing.UP;
            // Column and row are the tile's offsets from the group's lowest cell along the group's
            // right and up axes; the two flags are set when this tile's own right or up differs
            // from the group's.
            int column = PanelPlane.axis(tile.func_174877_v(), group.right) - group.minAxis;
            int row = PanelPlane.axis(tile.func_174877_v(), group.up) - group.minY;
            layout = new GlassSurfaceGroups.Layout(column, row, group.columns, group.rows,
                    right != group.right, up != group.up);
            // Border in block units; with extraBorder 1, bx is 3/16 = 0.1875 and by is 5/16 =
            // 0.3125.
            bx = (2 + group.extraBorder) / 16.0D;
            by = (4 + group.extraBorder) / 16.0D;
        }
        return GlassSurfaceMapping.map(raw, sprite(tile), layout, true, bx, by,
                tile.getGlassMaterial() < 0 ? 0 : tile.getGlassTextureLayout());
    }
    private PortholePane() {}
}
