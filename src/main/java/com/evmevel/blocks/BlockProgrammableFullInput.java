/*
 * Gives the programmable input block a bounding box that follows its housing. The tile entity at
 * the position decides between the ceiling and floor layouts and whether the input is small, and
 * the block state's properties choose the rest. The resulting box is then turned to match FACING.
 */
package com.evmevel.blocks;

import com.evmevel.render.InputSurfaceLayout;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;

import net.minecraft.block.state.IBlockState;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IBlockAccess;

public class BlockProgrammableFullInput extends BlockProgrammableInput {
    public static final String NAME = "programmable_input";

    public BlockProgrammableFullInput() {
        super(NAME);
    }

    @Override
    public AxisAlignedBB func_185496_a(IBlockState state, IBlockAccess source, BlockPos pos) {
        // Without a matching tile entity, the box falls back to the floor layout at full size.
        TileEntity raw = source.func_175625_s(pos);
        TileEntityAnimatedScreenSelector tile = raw instanceof TileEntityAnimatedScreenSelector
                ? (TileEntityAnimatedScreenSelector) raw : null;
        InputSurfaceLayout.Box box = tile != null && tile.isCeilingMounted()
                ? InputSurfaceLayout.ceilingInput(true, tile.isSmallInput(), tile.getCeilingPosition(1)).housing
                : InputSurfaceLayout.fullInput(state.func_177229_b(KEYBOARD), state.func_177229_b(UPPER),
                tile != null && tile.isSmallInput()).housing;
        // Layout boxes are measured in sixteenths of a block, so a housing running from 0 to 8
        // becomes 0.0 to 0.5.
        AxisAlignedBB local = new AxisAlignedBB(box.x0 / 16.0, box.y0 / 16.0, box.z0 / 16.0,
                box.x1 / 16.0, box.y1 / 16.0, box.z1 / 16.0);
        return rotateFromNorth(local, state.func_177229_b(FACING));
    }
}
