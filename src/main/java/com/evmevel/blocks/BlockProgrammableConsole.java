/*
 * Console block with a FACING property; construction builds a state with FACING set to NORTH, and
 * placement builds one whose FACING comes from placementFacing, given the world, position, clicked
 * side and placer.
 */
package com.evmevel.blocks;

import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

public class BlockProgrammableConsole extends BlockAnimatedScreenSelector
{
    public static final String NAME = "programmable_console";

    public BlockProgrammableConsole()
    {
        // Falls back to NAME when no block name is given.
        this(NAME);
    }

    public BlockProgrammableConsole(String name)
    {
        super(name);
        func_180632_j(field_176227_L.func_177621_b().func_177226_a(FACING, EnumFacing.NORTH));
    }

    @Override
    public IBlockState func_180642_a(World world, BlockPos pos, EnumFacing side, float hitX, float hitY, float hitZ, int meta, EntityLivingBase placer)
    {
        // The meta and hit coordinates are ignored here.
        return func_176223_P().func_177226_a(FACING, placementFacing(world, pos, side, placer));
    }

    /**
     * Returns false for every state, whatever its FACING.
     */
    public boolean func_149662_c(IBlockState state)
    {
        return false;
    }

    public boolean func_149686_d(IBlockState state)
    {
        return false;
    }
}
