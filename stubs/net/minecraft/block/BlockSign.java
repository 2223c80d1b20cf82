// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.block;

import net.minecraft.block.material.Material;
import net.minecraft.block.state.IBlockState;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.World;

public class BlockSign extends BlockContainer {
    /**
     * The game's own sign constructor is protected; this stub makes it public.
     */
    public BlockSign() { super(Material.field_151575_d); }
    @Override public TileEntity func_149915_a(World world, int meta) { return new net.minecraft.tileentity.TileEntitySign(); }
    @Override public boolean func_149662_c(IBlockState state) { return false; }
    @Override public boolean func_149686_d(IBlockState state) { return false; }
}
