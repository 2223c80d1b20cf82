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

import net.minecraft.tileentity.TileEntityFurnace;

public class BlockFurnace extends BlockContainer {
    public static final PropertyDirection field_176447_a = BlockHorizontal.field_185512_D;
    private final boolean isBurning;

    public BlockFurnace(boolean burning) {
        super(Material.field_151576_e);
        func_180632_j(field_176227_L.func_177621_b().func_177226_a(field_176447_a, EnumFacing.NORTH));
        this.isBurning = burning;
    }
    @Override public net.minecraft.util.EnumBlockRenderType func_149645_b(IBlockState state) { return net.minecraft.util.EnumBlockRenderType.MODEL; }
    @Override public TileEntity func_149915_a(World world, int meta) { return new TileEntityFurnace(); }
    /**
     * Ignores the item stack, unlike Minecraft, which also copies a named stack's display name to
     * the furnace tile entity.
     */
    @Override public void func_180633_a(World world, BlockPos pos, IBlockState state, net.minecraft.entity.EntityLivingBase placer, net.minecraft.item.ItemStack stack) {
        world.func_180501_a(pos, state.func_177226_a(field_176447_a, EnumFacing.func_176733_a(placer.field_70177_z).func_176734_d()), 2);
    }
    @Override public IBlockState func_176203_a(int meta) {
        EnumFacing f = EnumFacing.func_82600_a(meta);
        return func_176223_P().func_177226_a(field_176447_a, f.func_176740_k() == EnumFacing.Axis.Y ? EnumFacing.NORTH : f);
    }
    @Override public int func_176201_c(IBlockState state) { return state.func_177229_b(field_176447_a).func_176745_a(); }
    @Override protected BlockStateContainer func_180661_e() { return new BlockStateContainer(this, new IProperty[] {field_176447_a}); }
}
