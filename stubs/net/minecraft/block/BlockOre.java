// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.block;

import net.minecraft.block.material.Material;
import net.minecraft.block.state.IBlockState;

public class BlockOre extends Block {
    public BlockOre() { super(Material.field_151576_e); }
    protected BlockOre(Material material) { super(material); }
}
