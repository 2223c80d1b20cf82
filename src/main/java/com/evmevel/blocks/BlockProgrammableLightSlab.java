/*
 * Slab-shaped programmable light that adds a HALF property beside FACING. Placement picks the half
 * from the clicked face and hit height. Facing and half are packed into one metadata value, and
 * the half also decides which face is solid. Any face loses solidity while the tile uses a small
 * input.
 */
package com.evmevel.blocks;

import com.evmevel.tiles.TileEntityProgrammableLight;

import net.minecraft.block.BlockSlab;
import net.minecraft.block.properties.PropertyEnum;
import net.minecraft.block.state.BlockFaceShape;
import net.minecraft.block.state.BlockStateContainer;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;

/** Slab variant that uses the same selection and connection logic. */
public final class BlockProgrammableLightSlab extends BlockProgrammableLight {
    public static final PropertyEnum<BlockSlab.EnumBlockHalf> HALF = CachedProperties.enumeration("half", BlockSlab.EnumBlockHalf.class);
    /**
     * Default state is a bottom half facing north.
     */
    public BlockProgrammableLightSlab() { super("programmable_light_slab"); func_180632_j(field_176227_L.func_177621_b().func_177226_a(FACING, EnumFacing.NORTH).func_177226_a(HALF, BlockSlab.EnumBlockHalf.BOTTOM)); field_149783_u = true; }
    /**
     * HALF must be registered here or setting it on a state would fail.
     */
    @Override protected BlockStateContainer func_180661_e() { return new BlockStateContainer(this, FACING, HALF); }
    /**
     * Clicking a block's underside gives TOP, clicking its top gives BOTTOM, and on a side face a
     * hit above 0.5 gives TOP; for example, a side hit at hy 0.7 gives TOP, while exactly 0.5
     * gives BOTTOM.
     */
    @Override public IBlockState func_180642_a(World world, BlockPos pos, EnumFacing face, float hx, float hy, float hz, int meta, EntityLivingBase placer) { BlockSlab.EnumBlockHalf half = face == EnumFacing.DOWN || (face != EnumFacing.UP && hy > 0.5F) ? BlockSlab.EnumBlockHalf.TOP : BlockSlab.EnumBlockHalf.BOTTOM; return func_176223_P().func_177226_a(FACING, placementFacing(world, pos, face, placer)).func_177226_a(HALF, half); }
    /**
     * The low three bits hold the facing index and bit 8 marks TOP; for example, meta 11 decodes
     * to facing index 3, top half. Indices 6 and 7 fall back to NORTH.
     */
    @Override public IBlockState func_176203_a(int meta) { int f = meta & 7; return func_176223_P().func_177226_a(FACING, f < EnumFacing.values().length ? EnumFacing.func_82600_a(f) : EnumFacing.NORTH).func_177226_a(HALF, (meta & 8) != 0 ? BlockSlab.EnumBlockHalf.TOP : BlockSlab.EnumBlockHalf.BOTTOM); }
    /**
     * Inverse of the decoding above, so any state round-trips through metadata.
     */
    @Override public int func_176201_c(IBlockState state) { return ((EnumFacing) state.func_177229_b(FACING)).func_176745_a() | (state.func_177229_b(HALF) == BlockSlab.EnumBlockHalf.TOP ? 8 : 0); }
    @Override public AxisAlignedBB func_185496_a(IBlockState state, IBlockAccess source, BlockPos pos) { return ProgrammableLightShape.world(state, source, pos); }
    @Override public boolean func_149662_c(IBlockState s) { return false; }
    @Override public boolean func_149686_d(IBlockState s) { return false; }
    /**
     * True only for the top half.
     */
    public boolean func_185481_k(IBlockState s) { return s.func_177229_b(HALF) == BlockSlab.EnumBlockHalf.TOP; }
    /**
     * A small input makes every face UNDEFINED. Otherwise only the outer flat face is SOLID (DOWN
     * for a bottom slab, UP for a top slab), including when the tile is missing.
     */
    public BlockFaceShape func_193383_a(IBlockAccess world, IBlockState state, BlockPos pos, EnumFacing face) { TileEntity tile = world.func_175625_s(pos); if (tile instanceof TileEntityProgrammableLight && ((TileEntityProgrammableLight) tile).isSmallInput()) return BlockFaceShape.UNDEFINED; return (face == EnumFacing.DOWN && state.func_177229_b(HALF) == BlockSlab.EnumBlockHalf.BOTTOM) || (face == EnumFacing.UP && state.func_177229_b(HALF) == BlockSlab.EnumBlockHalf.TOP) ? BlockFaceShape.SOLID : BlockFaceShape.UNDEFINED; }
    /**
     * Derived from the face shape so both solidity queries always agree.
     */
    @Override public boolean isSideSolid(IBlockState state, IBlockAccess world, BlockPos pos, EnumFacing face) { return func_193383_a(world, state, pos, face) == BlockFaceShape.SOLID; }
}
