/*
 * Chooses the light value used when drawing a glass insert. The value form returns 240 only when
 * all of these hold: a material is selected (non-negative), GlassMaterials reports it opaque at
 * that tint, the glass is framed and the frame's light is above zero. Otherwise it returns the
 * original value.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockProgrammableDiagonalGlass;
import com.evmevel.tiles.FrameAppearance;
import com.evmevel.tiles.GlassMaterials;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntityProgrammableGlass;

import net.minecraft.tileentity.TileEntity;

/** Full-bright light value for opaque, framed glass inserts whose frame emits light. */
final class GlassInsertLighting {
    static int block(int original, int material, int tint, boolean framed, FrameAppearance frame) {
        return material >= 0 && GlassMaterials.opaque(material, tint) && framed && frame.light() > 0 ? 240 : original;
    }

    static int block(TileEntity tile, int original) {
        if (tile instanceof TileEntityProgrammableGlass) {
            TileEntityProgrammableGlass e = (TileEntityProgrammableGlass) tile;
            return block(original, e.getMaterial(), e.getTint(), e.isFramed(), e.frameAppearance);
        }
        // Screen-selector tiles count only when their block is diagonal programmable glass; any
        // other tile, including null, keeps its original value.
        if (tile instanceof TileEntityAnimatedScreenSelector
                && tile.func_145838_q() instanceof BlockProgrammableDiagonalGlass) {
            TileEntityAnimatedScreenSelector s = (TileEntityAnimatedScreenSelector) tile;
            return block(original, s.getGlassMaterial(), s.getGlassTint(), s.isGlassFramed(), s.frameAppearance);
        }
        return original;
    }

    private GlassInsertLighting() {}
}
