// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.block;

import net.minecraft.block.material.Material;
import net.minecraft.block.state.IBlockState;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IBlockAccess;

/** The block of redstone: a full-strength power source on every side. */
public class BlockCompressedPowered extends Block {
    /**
     * Takes no arguments and fixes the material here, whereas Minecraft's constructor takes a
     * material and a map colour.
     */
    public BlockCompressedPowered() { super(Material.field_151573_f); }
    @Override public boolean func_149744_f(IBlockState s) { return true; }
    @Override public int func_180656_a(IBlockState s, IBlockAccess w, BlockPos p, EnumFacing f) { return 15; }
}
