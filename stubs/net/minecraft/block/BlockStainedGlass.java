// Stand-in for Minecraft 1.12.2 (no registry serves it): stained glass, its colour kept as the state's metadata.
package net.minecraft.block;

import net.minecraft.block.material.Material;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.properties.PropertyEnum;
import net.minecraft.block.state.BlockStateContainer;
import net.minecraft.block.state.IBlockState;
import net.minecraft.item.EnumDyeColor;
import net.minecraft.util.BlockRenderLayer;

/**
 * Placing or breaking it does not update nearby beacons, as Minecraft's stained glass does.
 */
public class BlockStainedGlass extends BlockBreakable {
    public static final PropertyEnum<EnumDyeColor> field_176547_a = PropertyEnum.func_177709_a("color", EnumDyeColor.class);
    public BlockStainedGlass(Material material) { super(material, false); }
    @Override public BlockRenderLayer func_180664_k() { return BlockRenderLayer.TRANSLUCENT; }
    @Override public boolean func_149686_d(IBlockState state) { return false; }
    @Override public int func_180651_a(IBlockState state) { return func_176201_c(state); }
    @Override public IBlockState func_176203_a(int meta) { return func_176223_P().func_177226_a(field_176547_a, EnumDyeColor.func_176764_b(meta)); }
    @Override public int func_176201_c(IBlockState state) { return state.func_177229_b(field_176547_a).func_176765_a(); }
    @Override protected BlockStateContainer func_180661_e() { return new BlockStateContainer(this, new IProperty[] {field_176547_a}); }
}
