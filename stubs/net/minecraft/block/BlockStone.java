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

public class BlockStone extends Block {
    public static final PropertyEnum<EnumType> field_176247_a = PropertyEnum.func_177709_a("variant", EnumType.class);
    public static final PropertyEnum<EnumType> VARIANT = field_176247_a;
    public enum EnumType implements IStringSerializable {
        STONE("stone"), GRANITE("granite"), GRANITE_SMOOTH("smooth_granite"), DIORITE("diorite"), DIORITE_SMOOTH("smooth_diorite"), ANDESITE("andesite"), ANDESITE_SMOOTH("smooth_andesite");
        private final String n; EnumType(String n) { this.n = n; }
        public int func_176642_a() { return ordinal(); }
        public static EnumType func_176643_a(int meta) { return values()[meta < 0 || meta >= values().length ? 0 : meta]; }
        public String func_176610_l() { return n; } @Override public String toString() { return n; }
    }
    /**
     * Drops are not overridden here, where Minecraft's plain stone variant drops cobblestone.
     */
    public BlockStone() { super(Material.field_151576_e); func_180632_j(field_176227_L.func_177621_b().func_177226_a(field_176247_a, EnumType.STONE)); }
    @Override public int func_180651_a(IBlockState state) { return state.func_177229_b(field_176247_a).func_176642_a(); }
    @Override public IBlockState func_176203_a(int meta) { return func_176223_P().func_177226_a(field_176247_a, EnumType.func_176643_a(meta)); }
    @Override public int func_176201_c(IBlockState state) { return state.func_177229_b(field_176247_a).func_176642_a(); }
    @Override protected BlockStateContainer func_180661_e() { return new BlockStateContainer(this, new IProperty[] {field_176247_a}); }
}
