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
 * Minecraft overrides damageDropped to keep the dye on drops and needs a non-air block below;
 * neither exists here.
 */
public class BlockCarpet extends Block {
    public static final PropertyEnum<EnumDyeColor> field_176330_a = PropertyEnum.func_177709_a("color", EnumDyeColor.class);
    public BlockCarpet() { super(Material.field_151593_r); func_180632_j(field_176227_L.func_177621_b().func_177226_a(field_176330_a, EnumDyeColor.WHITE)); }
    @Override public boolean func_149662_c(IBlockState state) { return false; }
    @Override public boolean func_149686_d(IBlockState state) { return false; }
    @Override public net.minecraft.util.math.AxisAlignedBB func_185496_a(IBlockState state, IBlockAccess world, BlockPos pos) { return new net.minecraft.util.math.AxisAlignedBB(0, 0, 0, 1, 0.0625D, 1); }
    @Override public IBlockState func_176203_a(int meta) { return func_176223_P().func_177226_a(field_176330_a, EnumDyeColor.func_176764_b(meta)); }
    @Override public int func_176201_c(IBlockState state) { return state.func_177229_b(field_176330_a).func_176765_a(); }
    @Override protected BlockStateContainer func_180661_e() { return new BlockStateContainer(this, new IProperty[] {field_176330_a}); }
}
