// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.block;

import net.minecraft.block.material.Material;
import net.minecraft.block.state.IBlockState;

public class BlockMelon extends Block {
    public BlockMelon() { super(Material.field_151572_C); }
    protected BlockMelon(Material material) { super(material); }
}
