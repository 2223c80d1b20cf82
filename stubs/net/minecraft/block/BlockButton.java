// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.block;

import net.minecraft.block.material.Material;
import net.minecraft.block.state.IBlockState;

/**
 * No powered state or pressing, unlike Minecraft.
 */
public abstract class BlockButton extends BlockDirectional {
    protected BlockButton() { super(Material.field_151594_q); }
    protected BlockButton(Material material) { super(material); }
    @Override public boolean func_149662_c(IBlockState state) { return false; }
    @Override public boolean func_149686_d(IBlockState state) { return false; }
}
