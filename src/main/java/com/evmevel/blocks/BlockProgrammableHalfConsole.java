/*
 * Defines a console block that is never treated as a full or opaque cube, with its facing chosen
 * by placementFacing when placed. Its box covers the bottom half of the block. When the tile
 * entity reports ceiling mounting, the box is shifted along z before being turned to FACING.
 */
package com.evmevel.blocks;

import com.evmevel.render.InputSurfaceLayout;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;

import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;

public class BlockProgrammableHalfConsole extends BlockAnimatedScreenSelector {
    public static final String NAME = "programmable_half_console";

    public BlockProgrammableHalfConsole() {
        super(NAME);
        // The default facing is north, the orientation the box is built in before rotation.
        func_180632_j(field_176227_L.func_177621_b().func_177226_a(FACING, EnumFacing.NORTH));
    }

    @Override public IBlockState func_180642_a(World world, BlockPos pos, EnumFacing side, float hitX, float hitY, float hitZ, int meta, EntityLivingBase placer) {
        // Placement ignores metadata and sets only the facing.
        return func_176223_P().func_177226_a(FACING, placementFacing(world, pos, side, placer));
    }

    public boolean func_149662_c(IBlockState state) { return false; }
    @Override public boolean func_149686_d(IBlockState state) { return false; }

    @Override public AxisAlignedBB func_185496_a(IBlockState state, IBlockAccess source, BlockPos pos) {
        // A ceiling-mounted console is shifted along its row by the ceiling position.
        TileEntity raw = source.func_175625_s(pos);
        // ceilingStart returns an offset in sixteenths for the tile's ceiling position, so a start
        // of 8 moves the box half a block along z; a floor console uses 0.
        double offset = raw instanceof TileEntityAnimatedScreenSelector
                && ((TileEntityAnimatedScreenSelector) raw).isCeilingMounted()
                ? InputSurfaceLayout.ceilingStart(16.0, ((TileEntityAnimatedScreenSelector) raw)
                        .getCeilingPosition(1)) / 16.0 : 0.0;
        return PanelPlacement.rotateFromNorth(
                new AxisAlignedBB(0.0, 0.0, offset, 1.0, 0.5, 1.0 + offset),
                state.func_177229_b(FACING));
    }

    @Override public int getLightValue(IBlockState state, IBlockAccess world, BlockPos pos) { return 0; }
}
