// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.block;

import net.minecraft.block.material.Material;
import net.minecraft.block.state.IBlockState;

/**
 * Defines no connection properties and takes no drop flag, unlike Minecraft's pane.
 */
public class BlockPane extends Block {
    public BlockPane() { super(Material.field_151592_s); }
    protected BlockPane(Material material) { super(material); }
    @Override public boolean func_149662_c(IBlockState state) { return false; }
    @Override public boolean func_149686_d(IBlockState state) { return false; }
}
