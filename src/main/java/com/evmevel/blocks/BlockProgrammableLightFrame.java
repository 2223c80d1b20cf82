/*
 * Frame variant registered under its own name, sharing the light behavior and shape. Its only
 * possibly solid face is the back, opposite FACING. That face becomes non-solid when the tile uses
 * a small input.
 */
package com.evmevel.blocks;

import com.evmevel.tiles.TileEntityProgrammableLight;

import net.minecraft.block.state.BlockFaceShape;
import net.minecraft.block.state.IBlockState;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IBlockAccess;

/** Frame variant of the programmable light; its back face is solid unless the light uses a small input. */
public final class BlockProgrammableLightFrame extends BlockProgrammableLight {
    public BlockProgrammableLightFrame() { super("programmable_light_frame"); }
    @Override
    public AxisAlignedBB func_185496_a(IBlockState state, IBlockAccess source, BlockPos pos) { return ProgrammableLightShape.world(state, source, pos); }
    @Override public boolean func_149662_c(IBlockState s) { return false; }
    @Override public boolean func_149686_d(IBlockState s) { return false; }
    public BlockFaceShape func_193383_a(IBlockAccess world, IBlockState state, BlockPos pos, EnumFacing face) {
        // Only the back face is considered: with FACING north only the south face can be SOLID,
        // and every other face is UNDEFINED.
        if (face != ((EnumFacing) state.func_177229_b(FACING)).func_176734_d()) return BlockFaceShape.UNDEFINED;
        TileEntity tile = world.func_175625_s(pos);
        // A missing or foreign tile counts as no small input, so the back stays SOLID.
        return tile instanceof TileEntityProgrammableLight && ((TileEntityProgrammableLight) tile).isSmallInput() ? BlockFaceShape.UNDEFINED : BlockFaceShape.SOLID;
    }
}
