// Stand-in for Forge 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraftforge.common.util;

import net.minecraft.block.state.IBlockState;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

/** The block state and tile entity data at a position, taken now, which restore() puts back. */
public class BlockSnapshot {
    private final World world;
    private final BlockPos pos;
    private final IBlockState replacedBlock;
    private final NBTTagCompound nbt;
    private final int flag;

    public BlockSnapshot(World world, BlockPos pos, IBlockState state, NBTTagCompound nbt, int flag) {
        this.world = world; this.pos = pos.func_185334_h(); this.replacedBlock = state; this.nbt = nbt; this.flag = flag;
    }
    public BlockSnapshot(World world, BlockPos pos, IBlockState state) { this(world, pos, state, tileData(world, pos), 3); }

    private static NBTTagCompound tileData(World world, BlockPos pos) {
        TileEntity te = world.func_175625_s(pos);
        return te == null ? null : te.func_189515_b(new NBTTagCompound());
    }

    public static BlockSnapshot getBlockSnapshot(World world, BlockPos pos) { return new BlockSnapshot(world, pos, world.func_180495_p(pos)); }
    public static BlockSnapshot getBlockSnapshot(World world, BlockPos pos, int flag) {
        return new BlockSnapshot(world, pos, world.func_180495_p(pos), tileData(world, pos), flag);
    }

    public World getWorld() { return world; }
    public BlockPos getPos() { return pos; }
    public IBlockState getReplacedBlock() { return replacedBlock; }
    public IBlockState getCurrentBlock() { return world.func_180495_p(pos); }
    public NBTTagCompound getNbt() { return nbt; }
    public int getFlag() { return flag; }
    public TileEntity getTileEntity() { return world.func_175625_s(pos); }

    public boolean restore() { return restore(false); }
    public boolean restore(boolean force) { return restore(force, true); }
    public boolean restore(boolean force, boolean notifyNeighbors) {
        IBlockState current = getCurrentBlock();
        // Without force, only a different block stops the restore, so another state of the same
        // block is overwritten; Forge's restore also compares metadata.
        if (current.func_177230_c() != replacedBlock.func_177230_c() && !force) return false;
        world.func_180501_a(pos, replacedBlock, notifyNeighbors ? flag | 1 : flag & ~1);
        if (nbt != null) {
            TileEntity te = world.func_175625_s(pos);
            if (te != null) { te.func_145839_a(nbt); te.func_70296_d(); }
        }
        return true;
    }
}
