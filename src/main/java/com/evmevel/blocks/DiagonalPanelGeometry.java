/*
 * Finds and tests neighbouring diagonal panels for the wall code. rowCandidates lists the cells
 * where the next row may continue. samePlane and rowsMeet reduce two positioned states to offsets
 * in a's frame and leave the geometry to DiagonalPanelContact. Both tests first require comparable
 * states, and coveredEnd simply forwards to BlockProgrammableWall.
 */
package com.evmevel.blocks;

import com.evmevel.render.DiagonalPanelContact;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.block.state.IBlockState;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IBlockAccess;

/**
 * Plane and row relations between diagonal wall panels. A row runs up (or back, for half-height
 * mode 2); neighbours in the next row may sit up to one block to either side across the slope.
 */
public final class DiagonalPanelGeometry {
    private DiagonalPanelGeometry() {}

    /**
     * Row and cross-slope directions swap with the mode. Mode 2 steps rows along the facing's
     * func_176734_d and spreads them vertically; every other mode steps rows up and spreads them
     * along func_176734_d.
     */
    private static EnumFacing along(EnumFacing facing, int mode) { return mode == 2 ? facing.func_176734_d() : EnumFacing.UP; }
    private static EnumFacing lateral(EnumFacing facing, int mode) { return mode == 2 ? EnumFacing.UP : facing.func_176734_d(); }

    /** The three cells of the next (positive) or previous row that could continue this panel. */
    public static List<BlockPos> rowCandidates(BlockPos from, IBlockState state, int mode, boolean positive) {
        EnumFacing facing = state.func_177229_b(BlockProgrammableWall.FACING);
        List<BlockPos> result = new ArrayList<>(3);
        // Example in mode 0: the next row starts one block above from, and the candidates are that
        // cell and its neighbours at offsets -1 and +1 across the slope. With positive false the
        // row is one block the other way.
        BlockPos row = from.func_177967_a(along(facing, mode), positive ? 1 : -1);
        for (int offset = -1; offset <= 1; offset++) result.add(row.func_177967_a(lateral(facing, mode), offset));
        return result;
    }

    private static boolean comparable(IBlockState a, IBlockState b) {
        // Only b's block is checked for a diagonal shape; a only needs a FACING property. The
        // facings must share func_176740_k, so equal and opposite facings both pass.
        return b.func_177230_c() instanceof BlockProgrammableWall
                && ((BlockProgrammableWall) b.func_177230_c()).isDiagonalShape()
                && a.func_177229_b(BlockProgrammableWall.FACING).func_176740_k()
                == b.func_177229_b(BlockProgrammableWall.FACING).func_176740_k();
    }

    /** Both panels lie in one plane once b is moved into a's frame (opposite facings allowed). */
    public static boolean samePlane(BlockPos a, IBlockState as, BlockPos b, IBlockState bs, int mode) {
        if (!comparable(as, bs)) return false;
        EnumFacing facing = as.func_177229_b(BlockProgrammableWall.FACING);
        // The contact test receives both inverted flags, whether b faces against a, the height
        // difference, and PanelPlane.axis of the offset b minus a against a's func_176734_d
        // direction.
        return DiagonalPanelContact.samePlane(mode, as.func_177229_b(BlockProgrammableWall.INVERTED),
                bs.func_177229_b(BlockProgrammableWall.INVERTED), bs.func_177229_b(BlockProgrammableWall.FACING) != facing,
                b.func_177956_o() - a.func_177956_o(), PanelPlane.axis(b.func_177973_b(a), facing.func_176734_d()));
    }

    /** b sits in the next or previous row and its end meets a's upper or lower end. */
    public static boolean rowsMeet(BlockPos a, IBlockState as, BlockPos b, IBlockState bs, int mode) {
        if (!comparable(as, bs)) return false;
        EnumFacing facing = as.func_177229_b(BlockProgrammableWall.FACING);
        int step = PanelPlane.axis(b.func_177973_b(a), along(facing, mode));
        // step is b's offset along the row direction. Zero means the same row, which never meets;
        // otherwise step > 0 is passed on to pick which end of a is tested.
        if (step == 0) return false;
        return DiagonalPanelContact.endsMeet(mode, as.func_177229_b(BlockProgrammableWall.INVERTED),
                bs.func_177229_b(BlockProgrammableWall.INVERTED), bs.func_177229_b(BlockProgrammableWall.FACING) != facing,
                b.func_177956_o() - a.func_177956_o(), PanelPlane.axis(b.func_177973_b(a), facing.func_176734_d()), step > 0);
    }

    /** A compatible diagonal in the next row meets this panel's upper or lower end. */
    public static boolean coveredEnd(IBlockAccess world, BlockPos pos, IBlockState state, boolean upper) {
        return BlockProgrammableWall.coveredEnd(state, world, pos, upper);
    }
}
