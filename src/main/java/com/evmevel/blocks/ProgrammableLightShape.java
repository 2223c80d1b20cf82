/*
 * Computes a light block's bounding box. local builds it as if the panel faced north, sized by
 * block type, slab half and the small-input flag. world reads that flag from the tile entity, then
 * turns the box to the block's FACING, handling UP and DOWN itself and horizontal facings through
 * PanelPlacement.
 */
package com.evmevel.blocks;

import com.evmevel.tiles.TileEntityProgrammableLight;

import net.minecraft.block.BlockSlab;
import net.minecraft.block.state.IBlockState;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IBlockAccess;

/**
 * Shared local and world-space model for frames and slabs.
 */
public final class ProgrammableLightShape {
    private ProgrammableLightShape() {}

    public static AxisAlignedBB local(IBlockState state, boolean smallInput) {
        double minX = 0, minY = 0, minZ = 0;
        double maxX = 1, maxY = 1, maxZ = 1;
        EnumFacing facing = state.func_177229_b(BlockAnimatedScreenSelector.FACING);
        boolean frame = state.func_177230_c() instanceof BlockProgrammableLightFrame;
        boolean slab = state.func_177230_c() instanceof BlockProgrammableLightSlab;
        // A frame is a plate 1/16 deep at the back of the local box, with Z from 15/16 to 1.
        if (frame) minZ = 15 / 16.0;
        if (slab) {
            boolean top = state.func_177229_b(BlockProgrammableLightSlab.HALF)
                == BlockSlab.EnumBlockHalf.TOP;
            // For vertical facings the slab halves split along local Z; a top slab facing UP takes
            // Z 0 to 0.5, a bottom one 0.5 to 1.
            if (facing == EnumFacing.UP) {
                minZ = top ? 0 : 0.5;
                maxZ = top ? 0.5 : 1;
            } else if (facing == EnumFacing.DOWN) {
                minZ = top ? 0.5 : 0;
                maxZ = top ? 1 : 0.5;
            } else {
                minY = top ? 0.5 : 0;
                maxY = top ? 1 : 0.5;
            }
        }
        // A small-input frame shrinks to the centred middle half, 0.25 to 0.75, in X, and also in
        // Y unless it is a slab on a horizontal facing.
        if (smallInput && frame) {
            minX = 0.25;
            maxX = 0.75;
            if (!slab || !facing.func_176740_k().func_176722_c()) {
                minY = 0.25;
                maxY = 0.75;
            }
            if (!frame && (!slab || facing.func_176740_k().func_176722_c())) {
                minZ = 0.25;
                maxZ = 0.75;
            }
        }
        return new AxisAlignedBB(minX, minY, minZ, maxX, maxY, maxZ);
    }

    public static AxisAlignedBB world(IBlockState state, IBlockAccess world, BlockPos pos) {
        TileEntity tile = world.func_175625_s(pos);
        // A missing tile, or one of another type, counts as not small, since instanceof is false
        // for null.
        AxisAlignedBB base = local(state, tile instanceof TileEntityProgrammableLight
            && ((TileEntityProgrammableLight)tile).isSmallInput());
        EnumFacing facing = state.func_177229_b(BlockAnimatedScreenSelector.FACING);
        if (facing == EnumFacing.UP) return new AxisAlignedBB(base.field_72340_a,
            1 - base.field_72334_f, base.field_72338_b, base.field_72336_d,
            1 - base.field_72339_c, base.field_72337_e);
        if (facing == EnumFacing.DOWN) return new AxisAlignedBB(base.field_72340_a,
            base.field_72339_c, 1 - base.field_72337_e, base.field_72336_d,
            base.field_72334_f, 1 - base.field_72338_b);
        return PanelPlacement.rotateFromNorth(base, facing);
    }
}
