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

/**
 * Overrides no actual-state lookup, so an upper half keeps the default SUNFLOWER variant instead
 * of copying its lower half's variant as Minecraft does.
 */
public class BlockDoublePlant extends BlockBush {
    public static final PropertyEnum<EnumPlantType> field_176493_a = PropertyEnum.func_177709_a("variant", EnumPlantType.class);
    public static final PropertyEnum<EnumBlockHalf> field_176492_b = PropertyEnum.func_177709_a("half", EnumBlockHalf.class);
    public static final PropertyEnum<EnumFacing> field_181084_N = BlockHorizontal.field_185512_D;
    public enum EnumBlockHalf implements IStringSerializable { UPPER, LOWER; public String func_176610_l() { return this == UPPER ? "upper" : "lower"; } @Override public String toString() { return func_176610_l(); } }
    public enum EnumPlantType implements IStringSerializable {
        SUNFLOWER("sunflower"), SYRINGA("syringa"), GRASS("double_grass"), FERN("double_fern"), ROSE("double_rose"), PAEONIA("paeonia");
        private final String n; EnumPlantType(String n) { this.n = n; } public String func_176610_l() { return n; } @Override public String toString() { return n; }
    }
    public BlockDoublePlant() {
        super(Material.field_151582_l);
        func_180632_j(field_176227_L.func_177621_b().func_177226_a(field_176493_a, EnumPlantType.SUNFLOWER).func_177226_a(field_176492_b, EnumBlockHalf.LOWER).func_177226_a(field_181084_N, EnumFacing.NORTH));
    }
    /**
     * Meta 7 gives SYRINGA here through the modulo, since (7 & 7) % 6 is 1, while Minecraft falls
     * back to SUNFLOWER for any variant index of 6 or more.
     */
    @Override public IBlockState func_176203_a(int meta) {
        return (meta & 8) > 0 ? func_176223_P().func_177226_a(field_176492_b, EnumBlockHalf.UPPER)
                : func_176223_P().func_177226_a(field_176492_b, EnumBlockHalf.LOWER).func_177226_a(field_176493_a, EnumPlantType.values()[(meta & 7) % 6]);
    }
    @Override public int func_176201_c(IBlockState state) {
        return state.func_177229_b(field_176492_b) == EnumBlockHalf.UPPER ? 8 | state.func_177229_b(field_181084_N).func_176736_b() : state.func_177229_b(field_176493_a).ordinal();
    }
    @Override protected BlockStateContainer func_180661_e() { return new BlockStateContainer(this, new IProperty[] {field_176492_b, field_176493_a, field_181084_N}); }
}
