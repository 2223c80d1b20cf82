// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.block;

import net.minecraft.block.material.Material;
import net.minecraft.block.state.IBlockState;

public class BlockPumpkin extends BlockHorizontal {
    /**
     * Minecraft's pumpkin also ticks randomly; this one does not.
     */
    public BlockPumpkin() { super(Material.field_151572_C); }
    protected BlockPumpkin(Material material) { super(material); }
}
