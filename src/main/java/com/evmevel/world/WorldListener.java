/*
 * Supplies an empty body for each IWorldEventListener callback listed here, so a subclass
 * overrides only the events it handles, and every other event is ignored.
 */
package com.evmevel.world;

import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IWorldEventListener;
import net.minecraft.world.World;

/**
 * Declared abstract even though it leaves nothing unimplemented, so it can only be used through a
 * subclass such as NeighbourhoodCache.
 */
public abstract class WorldListener implements IWorldEventListener {
    /**
     * NeighbourhoodCache overrides this callback and the next one to invalidate its entries. Any
     * callback a subclass leaves alone stays a no-op and receives its arguments without using
     * them.
     */
    @Override public void func_184376_a(World world, BlockPos pos, IBlockState before, IBlockState after, int flags) {}
    @Override public void func_147585_a(int x1, int y1, int z1, int x2, int y2, int z2) {}
    @Override public void func_174959_b(BlockPos pos) {}
    @Override public void func_184375_a(EntityPlayer p, SoundEvent s, SoundCategory c, double x, double y, double z, float volume, float pitch) {}
    @Override public void func_184377_a(SoundEvent s, BlockPos p) {}
    @Override public void func_180442_a(int id, boolean range, double x, double y, double z, double sx, double sy, double sz, int... args) {}
    @Override public void func_190570_a(int id, boolean range, boolean level, double x, double y, double z, double sx, double sy, double sz, int... args) {}
    @Override public void func_72703_a(Entity e) {}
    @Override public void func_72709_b(Entity e) {}
    @Override public void func_180440_a(int id, BlockPos p, int data) {}
    @Override public void func_180439_a(EntityPlayer p, int id, BlockPos pos, int data) {}
    @Override public void func_180441_b(int id, BlockPos pos, int progress) {}
}
