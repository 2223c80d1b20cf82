// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.block;

import java.util.Random;
import net.minecraft.block.material.MapColor;
import net.minecraft.block.material.Material;
import net.minecraft.block.state.BlockFaceShape;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.Entity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;

/**
 * Placement here needs only a solid top face below, whereas Minecraft's pressure plate may also
 * sit on a fence; damage, sounds and neighbour updates otherwise follow the same path as in the
 * game.
 */
public abstract class BlockBasePressurePlate extends Block {
    protected static final AxisAlignedBB field_185509_a = new AxisAlignedBB(0.0625D, 0.0D, 0.0625D, 0.9375D, 0.03125D, 0.9375D);
    protected static final AxisAlignedBB field_185510_b = new AxisAlignedBB(0.0625D, 0.0D, 0.0625D, 0.9375D, 0.0625D, 0.9375D);
    protected static final AxisAlignedBB field_185511_c = new AxisAlignedBB(0.125D, 0.0D, 0.125D, 0.875D, 0.25D, 0.875D);

    protected BlockBasePressurePlate(Material material) { this(material, material.func_151565_r()); }
    protected BlockBasePressurePlate(Material material, MapColor color) { super(material, color); func_149675_a(true); }

    @Override public AxisAlignedBB func_185496_a(IBlockState state, IBlockAccess world, BlockPos pos) {
        return func_176576_e(state) > 0 ? field_185509_a : field_185510_b;
    }
    @Override public int func_149738_a(World world) { return 20; }
    @Override public AxisAlignedBB func_180646_a(IBlockState state, IBlockAccess world, BlockPos pos) { return field_185506_k; }
    @Override public boolean func_149662_c(IBlockState state) { return false; }
    @Override public boolean func_149686_d(IBlockState state) { return false; }
    @Override public boolean func_176205_b(IBlockAccess world, BlockPos pos) { return true; }
    @Override public boolean func_181623_g() { return true; }
    /**
     * Minecraft also accepts a block of BlockFence below, even without a solid top face; this stub
     * checks the top face only.
     */
    @Override public boolean func_176196_c(World world, BlockPos pos) { return world.func_180495_p(pos.func_177977_b()).func_185896_q(); }
    @Override public void func_189540_a(IBlockState state, World world, BlockPos pos, Block block, BlockPos from) {
        if (!func_176196_c(world, pos)) { func_176226_b(world, pos, state, 0); world.func_175698_g(pos); }
    }
    @Override public void func_180650_b(World world, BlockPos pos, IBlockState state, Random rand) {
        if (!world.field_72995_K) {
            int power = func_176576_e(state);
            if (power > 0) func_180666_a(world, pos, state, power);
        }
    }
    @Override public void func_180634_a(World world, BlockPos pos, IBlockState state, Entity entity) {
        if (!world.field_72995_K && func_176576_e(state) == 0) func_180666_a(world, pos, state, 0);
    }
    protected void func_180666_a(World world, BlockPos pos, IBlockState state, int oldPower) {
        int power = func_180669_e(world, pos);
        boolean was = oldPower > 0, now = power > 0;
        if (oldPower != power) {
            state = func_176575_a(state, power);
            world.func_180501_a(pos, state, 2);
            func_176578_d(world, pos);
            world.func_175704_b(pos, pos);
        }
        if (!now && was) func_185508_c(world, pos);
        else if (now && !was) func_185507_b(world, pos);
        if (now) world.func_175684_a(new BlockPos(pos), this, func_149738_a(world));
    }
    protected abstract void func_185507_b(World world, BlockPos pos);
    protected abstract void func_185508_c(World world, BlockPos pos);
    @Override public void func_180663_b(World world, BlockPos pos, IBlockState state) {
        if (func_176576_e(state) > 0) func_176578_d(world, pos);
        super.func_180663_b(world, pos, state);
    }
    protected void func_176578_d(World world, BlockPos pos) {
        world.func_175685_c(pos, this, false);
        world.func_175685_c(pos.func_177977_b(), this, false);
    }
    @Override public int func_180656_a(IBlockState state, IBlockAccess world, BlockPos pos, EnumFacing side) { return func_176576_e(state); }
    @Override public int func_176211_b(IBlockState state, IBlockAccess world, BlockPos pos, EnumFacing side) {
        return side == EnumFacing.UP ? func_176576_e(state) : 0;
    }
    @Override public boolean func_149744_f(IBlockState state) { return true; }
    @Override public net.minecraft.block.material.EnumPushReaction func_149656_h(IBlockState state) { return net.minecraft.block.material.EnumPushReaction.DESTROY; }
    @Override public BlockFaceShape func_193383_a(IBlockAccess world, IBlockState state, BlockPos pos, EnumFacing face) { return BlockFaceShape.UNDEFINED; }
    protected abstract int func_180669_e(World world, BlockPos pos);
    protected abstract int func_176576_e(IBlockState state);
    protected abstract IBlockState func_176575_a(IBlockState state, int strength);
}
