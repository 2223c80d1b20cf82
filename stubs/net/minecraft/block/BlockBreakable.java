// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.block;

import net.minecraft.block.material.MapColor;
import net.minecraft.block.material.Material;
import net.minecraft.block.state.IBlockState;

public class BlockBreakable extends Block {
    /**
     * Stored but never read here; Minecraft uses it to decide whether faces between like blocks
     * are hidden.
     */
    private final boolean ignoreSimilarity;
    public BlockBreakable(Material material, boolean ignoreSimilarity) { this(material, ignoreSimilarity, material.func_151565_r()); }
    protected BlockBreakable(Material material, boolean ignoreSimilarity, MapColor color) { super(material, color); this.ignoreSimilarity = ignoreSimilarity; }
    @Override public boolean func_149662_c(IBlockState state) { return false; }
}
