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

public class BlockPistonMoving extends BlockContainer {
    public static final PropertyDirection field_185488_a = BlockPistonExtension.field_176387_N;
    /**
     * Reads only the facing, from the low three bits; Minecraft's moving piston also reads a
     * piston type from bit 8 and writes it back into the meta.
     */
    public BlockPistonMoving() { super(Material.field_76233_E); func_180632_j(field_176227_L.func_177621_b().func_177226_a(field_185488_a, EnumFacing.NORTH)); }
    @Override public TileEntity func_149915_a(World world, int meta) { return null; }
    @Override public boolean func_149662_c(IBlockState state) { return false; }
    @Override public boolean func_149686_d(IBlockState state) { return false; }
    @Override public IBlockState func_176203_a(int meta) { return func_176223_P().func_177226_a(field_185488_a, EnumFacing.func_82600_a(meta & 7)); }
    @Override public int func_176201_c(IBlockState state) { return state.func_177229_b(field_185488_a).func_176745_a(); }
    @Override protected BlockStateContainer func_180661_e() { return new BlockStateContainer(this, new IProperty[] {field_185488_a}); }
}
