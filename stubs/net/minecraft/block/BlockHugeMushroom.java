// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.block;

import net.minecraft.block.material.Material;
import net.minecraft.block.state.IBlockState;

/**
 * Has no variant property and takes no small-mushroom argument, unlike Minecraft's.
 */
public class BlockHugeMushroom extends Block {
    public BlockHugeMushroom() { super(Material.field_151575_d); }
    protected BlockHugeMushroom(Material material) { super(material); }
}
