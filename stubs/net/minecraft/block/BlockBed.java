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

public class BlockBed extends BlockHorizontal implements ITileEntityProvider {
    public static final PropertyEnum<EnumPartType> field_176472_a = PropertyEnum.func_177709_a("part", EnumPartType.class);
    public static final PropertyBool field_176471_b = PropertyBool.func_177716_a("occupied");
    public enum EnumPartType implements IStringSerializable { HEAD("head"), FOOT("foot"); private final String n; EnumPartType(String n) { this.n = n; } public String func_176610_l() { return n; } @Override public String toString() { return n; } }

    public BlockBed() {
        super(Material.field_151580_n);
        func_180632_j(field_176227_L.func_177621_b().func_177226_a(field_185512_D, EnumFacing.NORTH).func_177226_a(field_176472_a, EnumPartType.FOOT).func_177226_a(field_176471_b, false));
    }
    @Override public boolean func_149662_c(IBlockState state) { return false; }
    @Override public boolean func_149686_d(IBlockState state) { return false; }
    /**
     * Minecraft returns a new TileEntityBed here, which holds the bed's colour; this stub gives
     * null, so no bed tile entity is ever created.
     */
    @Override public TileEntity func_149915_a(World world, int meta) { return null; }
    @Override public IBlockState func_176203_a(int meta) {
        EnumFacing f = EnumFacing.func_176731_b(meta);
        return (meta & 8) > 0 ? func_176223_P().func_177226_a(field_176472_a, EnumPartType.HEAD).func_177226_a(field_185512_D, f).func_177226_a(field_176471_b, (meta & 4) > 0)
                : func_176223_P().func_177226_a(field_176472_a, EnumPartType.FOOT).func_177226_a(field_185512_D, f);
    }
    @Override public int func_176201_c(IBlockState state) {
        int i = state.func_177229_b(field_185512_D).func_176736_b();
        if (state.func_177229_b(field_176472_a) == EnumPartType.HEAD) { i |= 8; if (state.func_177229_b(field_176471_b)) i |= 4; }
        return i;
    }
    @Override protected BlockStateContainer func_180661_e() { return new BlockStateContainer(this, new IProperty[] {field_185512_D, field_176472_a, field_176471_b}); }
}
