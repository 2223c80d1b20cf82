// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.block;

import net.minecraft.block.material.MapColor;
import net.minecraft.block.material.Material;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.properties.PropertyBool;
import net.minecraft.block.properties.PropertyDirection;
import net.minecraft.block.properties.PropertyEnum;
import net.minecraft.block.properties.PropertyInteger;
import net.minecraft.block.state.BlockStateContainer;
import net.minecraft.block.state.IBlockState;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.IStringSerializable;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;

import net.minecraft.item.EnumDyeColor;

/**
 * Minecraft's class also overrides getMapColor so the map colour follows the dye; this stub has no
 * such override.
 */
public class BlockColored extends Block {
    public static final PropertyEnum<EnumDyeColor> field_176581_a = PropertyEnum.func_177709_a("color", EnumDyeColor.class);
    public BlockColored(Material material) { super(material); func_180632_j(field_176227_L.func_177621_b().func_177226_a(field_176581_a, EnumDyeColor.WHITE)); }
    @Override public int func_180651_a(IBlockState state) { return state.func_177229_b(field_176581_a).func_176765_a(); }
    @Override public IBlockState func_176203_a(int meta) { return func_176223_P().func_177226_a(field_176581_a, EnumDyeColor.func_176764_b(meta)); }
    @Override public int func_176201_c(IBlockState state) { return state.func_177229_b(field_176581_a).func_176765_a(); }
    @Override protected BlockStateContainer func_180661_e() { return new BlockStateContainer(this, new IProperty[] {field_176581_a}); }
}
