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
import net.minecraft.util.EnumFacing;
import net.minecraft.util.IStringSerializable;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;

/**
 * Unlike the game's slab, this stub overrides no bounding box, so it cannot size a single slab by
 * its half; the game's class gives a top or bottom slab a half-height box and a double slab the
 * full cube.
 */
public abstract class BlockSlab extends Block {
    public static final PropertyEnum<EnumBlockHalf> field_176554_a = PropertyEnum.func_177709_a("half", EnumBlockHalf.class);
    public enum EnumBlockHalf implements IStringSerializable { TOP("top"), BOTTOM("bottom"); private final String n; EnumBlockHalf(String n) { this.n = n; } public String func_176610_l() { return n; } @Override public String toString() { return n; } }

    public BlockSlab(Material material) { super(material); field_149787_q = func_176552_j(); func_149713_g(255); }
    public BlockSlab(Material material, MapColor color) { super(material, color); field_149787_q = func_176552_j(); func_149713_g(255); }
    public abstract boolean func_176552_j();
    public abstract String func_150002_b(int meta);
    public abstract IProperty<?> func_176551_l();
    public abstract Comparable<?> func_185674_a(net.minecraft.item.ItemStack stack);
    @Override public boolean func_149662_c(IBlockState state) { return func_176552_j(); }
    @Override public boolean func_149686_d(IBlockState state) { return func_176552_j(); }
}
