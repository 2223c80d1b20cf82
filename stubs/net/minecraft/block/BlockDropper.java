// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.block;

import net.minecraft.block.material.Material;
import net.minecraft.block.state.IBlockState;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumBlockRenderType;
import net.minecraft.world.World;

/**
 * Extends BlockContainer directly, unlike Minecraft, where it extends the dispenser block and has
 * facing and triggered state.
 */
public class BlockDropper extends BlockContainer {
    public BlockDropper() { super(Material.field_151576_e); }
    @Override public TileEntity func_149915_a(World w, int meta) { return new net.minecraft.tileentity.TileEntityDropper(); }
    @Override public EnumBlockRenderType func_149645_b(IBlockState s) { return EnumBlockRenderType.MODEL; }
}
