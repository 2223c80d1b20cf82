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
 * Overrides none of the placement, neighbour-change or block-event handlers that Minecraft's
 * piston uses to check redstone and extend or retract.
 */
public class BlockPistonBase extends BlockDirectional {
    public static final PropertyBool field_176320_b = PropertyBool.func_177716_a("extended");
    private final boolean isSticky;
    public BlockPistonBase(boolean sticky) {
        super(Material.field_76233_E);
        func_180632_j(field_176227_L.func_177621_b().func_177226_a(field_176387_N, EnumFacing.NORTH).func_177226_a(field_176320_b, false));
        this.isSticky = sticky;
    }
    @Override public IBlockState func_180642_a(World world, BlockPos pos, EnumFacing facing, float hitX, float hitY, float hitZ, int meta, net.minecraft.entity.EntityLivingBase placer) {
        return func_176223_P().func_177226_a(field_176387_N, EnumFacing.func_190914_a(pos, placer)).func_177226_a(field_176320_b, false);
    }
    @Override public boolean func_149686_d(IBlockState state) { return !state.func_177229_b(field_176320_b); }
    @Override public IBlockState func_176203_a(int meta) {
        EnumFacing f = EnumFacing.func_82600_a(meta & 7);
        return func_176223_P().func_177226_a(field_176387_N, f).func_177226_a(field_176320_b, (meta & 8) > 0);
    }
    @Override public int func_176201_c(IBlockState state) { return state.func_177229_b(field_176387_N).func_176745_a() | (state.func_177229_b(field_176320_b) ? 8 : 0); }
    @Override protected BlockStateContainer func_180661_e() { return new BlockStateContainer(this, new IProperty[] {field_176387_N, field_176320_b}); }
}
