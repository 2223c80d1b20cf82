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

public class BlockStairs extends Block {
    public static final PropertyDirection field_176309_a = BlockHorizontal.field_185512_D;
    public static final PropertyEnum<EnumHalf> field_176308_b = PropertyEnum.func_177709_a("half", EnumHalf.class);
    public static final PropertyEnum<EnumShape> field_176310_M = PropertyEnum.func_177709_a("shape", EnumShape.class);
    public enum EnumHalf implements IStringSerializable { TOP("top"), BOTTOM("bottom"); private final String n; EnumHalf(String n) { this.n = n; } public String func_176610_l() { return n; } @Override public String toString() { return n; } }
    public enum EnumShape implements IStringSerializable {
        STRAIGHT("straight"), INNER_LEFT("inner_left"), INNER_RIGHT("inner_right"), OUTER_LEFT("outer_left"), OUTER_RIGHT("outer_right");
        private final String n; EnumShape(String n) { this.n = n; } public String func_176610_l() { return n; } @Override public String toString() { return n; }
    }
    private final Block modelBlock;
    private final IBlockState modelState;

    public BlockStairs(IBlockState modelState) {
        super(modelState.func_177230_c().field_149764_J);
        func_180632_j(field_176227_L.func_177621_b().func_177226_a(field_176309_a, EnumFacing.NORTH).func_177226_a(field_176308_b, EnumHalf.BOTTOM).func_177226_a(field_176310_M, EnumShape.STRAIGHT));
        this.modelBlock = modelState.func_177230_c();
        this.modelState = modelState;
        func_149711_c(modelBlock.field_149782_v);
        func_149752_b(modelBlock.field_149781_w / 3.0F);
        func_149672_a(modelBlock.field_149762_H);
        func_149713_g(255);
    }
    @Override public boolean func_149662_c(IBlockState state) { return false; }
    @Override public boolean func_149686_d(IBlockState state) { return false; }
    @Override public IBlockState func_180642_a(World world, BlockPos pos, EnumFacing facing, float hitX, float hitY, float hitZ, int meta, net.minecraft.entity.EntityLivingBase placer) {
        IBlockState s = func_176223_P().func_177226_a(field_176309_a, placer.func_174811_aO()).func_177226_a(field_176310_M, EnumShape.STRAIGHT);
        return facing != EnumFacing.DOWN && (facing == EnumFacing.UP || hitY <= 0.5D) ? s.func_177226_a(field_176308_b, EnumHalf.BOTTOM) : s.func_177226_a(field_176308_b, EnumHalf.TOP);
    }
    @Override public IBlockState func_176203_a(int meta) {
        return func_176223_P().func_177226_a(field_176308_b, (meta & 4) > 0 ? EnumHalf.TOP : EnumHalf.BOTTOM).func_177226_a(field_176309_a, EnumFacing.func_82600_a(5 - (meta & 3)));
    }
    @Override public int func_176201_c(IBlockState state) {
        int i = state.func_177229_b(field_176308_b) == EnumHalf.TOP ? 4 : 0;
        return i | 5 - state.func_177229_b(field_176309_a).func_176745_a();
    }
    /**
     * Only the facing turns, as in Minecraft; there is no mirror override, where Minecraft's also
     * swaps left and right shapes.
     */
    @Override public IBlockState func_185499_a(IBlockState state, net.minecraft.util.Rotation rot) { return state.func_177226_a(field_176309_a, rot.func_185831_a(state.func_177229_b(field_176309_a))); }
    /**
     * Shape is never worked out from neighbouring stairs here, unlike Minecraft's actual-state
     * code, so it stays as the state holds it.
     */
    @Override protected BlockStateContainer func_180661_e() { return new BlockStateContainer(this, new IProperty[] {field_176309_a, field_176308_b, field_176310_M}); }
}
