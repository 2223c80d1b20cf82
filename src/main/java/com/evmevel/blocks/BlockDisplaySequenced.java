/*
 * A directional display block whose state holds a facing and a mode: static, animated or off. The
 * facing and the mode minus one are packed into four meta bits and read back from them. Using the
 * block cycles the mode, and redstone power from LoadedRedstonePower keeps a powered block out of
 * off, both when it is used and when a neighbour changes. Off blocks give no light, and the others
 * give 7.
 */
package com.evmevel.blocks;

import com.evmevel.redstone.LoadedRedstonePower;

import net.minecraft.block.Block;
import net.minecraft.block.properties.PropertyInteger;
import net.minecraft.block.state.BlockStateContainer;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.Mirror;
import net.minecraft.util.Rotation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;

public class BlockDisplaySequenced extends BlockVandorDirectional
{
    /**
     * Holds values 1 to 3, so the three mode constants below are its only values.
     */
    public static final PropertyInteger MODE =
            PropertyInteger.func_177719_a("mode", 1, 3);
    public static final int MODE_STATIC = 1;
    public static final int MODE_ANIMATED = 2;
    public static final int MODE_OFF = 3;

    public BlockDisplaySequenced(String name)
    {
        super(name);
        func_180632_j(field_176227_L.func_177621_b()
                .func_177226_a(FACING, EnumFacing.NORTH)
                .func_177226_a(MODE, MODE_STATIC));
    }

    @Override
    protected BlockStateContainer func_180661_e()
    {
        return new BlockStateContainer(this, FACING, MODE);
    }

    @Override
    public IBlockState func_176203_a(int meta)
    {
        // The low two bits pick the facing and the next two bits hold the mode minus one, so meta
        // 9 gives facing bits 1 and mode 3; bits 3 would give mode 4, which the min clamps to 3.
        return func_176223_P()
                .func_177226_a(FACING, EnumFacing.func_176731_b(meta & 3))
                .func_177226_a(MODE, Math.min((meta >> 2 & 3) + 1, 3));
    }

    @Override
    public int func_176201_c(IBlockState state)
    {
        // The shift binds tighter than the OR, so mode 2 with facing index 1 gives 1 | 4 = 5,
        // which decodes back to the same state.
        return state.func_177229_b(FACING).func_176736_b()
                | (state.func_177229_b(MODE) - 1) << 2;
    }

    @Override
    public boolean func_180639_a(World world, BlockPos pos,
            IBlockState state, EntityPlayer player, EnumHand hand,
            EnumFacing facing, float hitX, float hitY, float hitZ)
    {
        if (!world.field_72995_K) {
            int mode = state.func_177229_b(MODE);
            // Cycles 1 to 2, 2 to 3 and 3 to 1.
            int next = mode % 3 + 1;
            // A powered block skips off: static moves to animated, and animated stays animated.
            if (next == MODE_OFF && LoadedRedstonePower.isPowered(world, pos)) {
                next = MODE_ANIMATED;
            }
            world.func_180501_a(pos, state.func_177226_a(MODE, next), 3);
        }
        // True is returned on both sides, including when no state is set.
        return true;
    }

    @Override
    public void func_189540_a(IBlockState state, World world, BlockPos pos, Block blockIn, BlockPos fromPos)
    {
        if (!world.field_72995_K) {
            boolean powered = LoadedRedstonePower.isPowered(world, pos);
            int mode = state.func_177229_b(MODE);
            // Only lifts off to animated; losing power leaves the mode unchanged.
            if (powered && mode == MODE_OFF) {
                world.func_180501_a(pos, state.func_177226_a(MODE, MODE_ANIMATED), 3);
            }
        }
    }

    @Override
    public int getLightValue(IBlockState state, IBlockAccess world, BlockPos pos)
    {
        return state.func_177229_b(MODE) == MODE_OFF ? 0 : 7;
    }

    @Override
    public IBlockState func_185499_a(IBlockState state, Rotation rotation)
    {
        // Only the facing turns; the mode is kept.
        return state.func_177226_a(FACING,
                rotation.func_185831_a(state.func_177229_b(FACING)));
    }

    @Override
    public IBlockState func_185471_a(IBlockState state, Mirror mirror)
    {
        return state.func_185907_a(mirror.func_185800_a(
                state.func_177229_b(FACING)));
    }
}
