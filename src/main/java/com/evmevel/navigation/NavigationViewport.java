/*
 * Computes the navigation canvas size in blocks for a tile that shows a map. Navigation tables use
 * their navigation plane directly and are the only case built with the final flag true. Flat and
 * diagonal programmable glass use the first face rectangle of their display, while other screens
 * measure the surface quad for the given slot and, for the plain screen class, multiply by the
 * chip group's columns and rows.
 */
package com.evmevel.navigation;

import com.evmevel.blocks.BlockAnimatedScreenSelector;
import com.evmevel.blocks.BlockProgrammableDiagonalGlass;
import com.evmevel.blocks.GlassVehicleDisplayHit;
import com.evmevel.blocks.RedstoneScreenInteractions;
import com.evmevel.blocks.ScreenChipGroups;
import com.evmevel.render.ScreenSurface;
import com.evmevel.screen.GlassVehicleDisplay;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntityNavigationTable;
import com.evmevel.tiles.TileEntityProgrammableGlass;

import net.minecraft.block.state.IBlockState;
import net.minecraft.tileentity.TileEntity;

/** Sizes the navigation canvas of a screen surface, in blocks. */
public final class NavigationViewport {
    private NavigationViewport() {
    }

    public static NavigationCanvas canvas(TileEntity tile, int slot) {
        if (tile instanceof TileEntityNavigationTable) {
            NavigationLayout.Screen s =
                    ((TileEntityNavigationTable) tile).navigationPlane();
            return new NavigationCanvas(s.widthBlocks, s.heightBlocks, true);
        }
        IBlockState state =
                tile.func_145831_w().func_180495_p(tile.func_174877_v());
        if (GlassVehicleDisplayHit.flatSupported(state)) {
            // The tile is cast to programmable glass without a check, so flatSupported must only
            // accept states backed by that tile type.
            return glassCanvas(GlassVehicleDisplay.flatFaces(((TileEntityProgrammableGlass)
                    tile).isFramed())[0]);
        }
        if (state.func_177230_c() instanceof BlockProgrammableDiagonalGlass) {
            return glassCanvas(GlassVehicleDisplayHit.diagonalFaces(
                    (TileEntityAnimatedScreenSelector) tile, state)[0]);
        }
        TileEntityAnimatedScreenSelector screen =
                (TileEntityAnimatedScreenSelector) tile;
        ScreenSurface.Quad q = RedstoneScreenInteractions.surface(state, screen, slot);
        // Quad coordinates are in sixteenths of a block, so a top edge from x 0 to x 16 gives a
        // width of 1.
        double w = (q.topRight.x - q.topLeft.x) / 16.0;
        // Height follows the length of the (possibly slanted) right edge.
        double h = Math.hypot(q.bottomRight.y - q.topRight.y,
                q.bottomRight.z - q.topRight.z) / 16.0;
        // The exact class test means subclasses of the screen block never get the group
        // multiplier.
        if (tile.func_145838_q().getClass()
                == BlockAnimatedScreenSelector.class) {
            ScreenChipGroups.Group group = ScreenChipGroups.group(screen);
            if (group != null) {
                w *= group.columns;
                h *= group.rows;
            }
        }
        return new NavigationCanvas(w, h, false);
    }

    /** Canvas size of a glass face rectangle given in sixteenths of a block. */
    private static NavigationCanvas glassCanvas(double[] face) {
        // Width comes from indices 0 and 1 and height from the slanted distance between index
        // pairs 2,3 and 4,5; for example differences of 3 and 4 give a height of 5/16.
        double width = (face[1] - face[0]) / 16.0;
        double height = Math.hypot(face[4] - face[2], face[5] - face[3]) / 16.0;
        return new NavigationCanvas(width, height, false);
    }
}
