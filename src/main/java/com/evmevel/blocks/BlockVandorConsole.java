/*
 * Defines a console lamp block whose state holds a horizontal FACING and a VERTICAL tilt, packed
 * together into four bits of metadata. Each block carries a TileEntityRedstoneLight, and neighbour
 * changes on the server ask that tile to refresh its lit state. Placement picks the tilt from the
 * clicked face, while rotation and mirroring change only FACING.
 */
package com.evmevel.blocks;

import com.evmevel.tiles.TileEntityRedstoneLight;
import com.google.common.base.Predicate;

import net.minecraft.block.Block;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.properties.PropertyDirection;
import net.minecraft.block.properties.PropertyEnum;
import net.minecraft.block.state.BlockStateContainer;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.Mirror;
import net.minecraft.util.Rotation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

/** Base of the console lamps: each lit or unlit lamp is a redstone light that follows its channel. */
public class BlockVandorConsole extends BlockVandor {
  public static final PropertyDirection FACING = CachedProperties.direction("facing", (Predicate<EnumFacing>) EnumFacing.Plane.HORIZONTAL);

  public static final PropertyEnum<Vertical> VERTICAL = CachedProperties.enumeration("vertical", Vertical.class);

  public BlockVandorConsole(String name) {
    super(name);
    
    // The default state faces north and is level, and it must set both properties because the
    // container built below holds exactly these two.
    this.func_180632_j(this.field_176227_L.func_177621_b()
      .func_177226_a(FACING, EnumFacing.NORTH)
      .func_177226_a(VERTICAL, Vertical.LEVEL));
  }
  
  @Override
  protected BlockStateContainer func_180661_e() {
    return new BlockStateContainer(this, new IProperty[] { FACING, VERTICAL });
  }
  
  @Override
  public boolean hasTileEntity(IBlockState state) { return true; }

  @Override
  public TileEntity createTileEntity(World world, IBlockState state) { return new TileEntityRedstoneLight(); }

  /** Redstone beside the lamp may light or put it out. */
  @Override
  public void func_189540_a(IBlockState state, World world, BlockPos pos, Block block, BlockPos fromPos) {
    // Client worlds return early, so only the server asks the tile to recompute; any other tile
    // type at pos is ignored.
    if (world.field_72995_K) return;
    TileEntity tile = world.func_175625_s(pos);
    if (tile instanceof TileEntityRedstoneLight) ((TileEntityRedstoneLight) tile).refreshState();
  }

  @Override
  public IBlockState func_180642_a(World worldIn, BlockPos pos, EnumFacing facing, float hitX, float hitY, float hitZ,
      int meta, EntityLivingBase placer) {
    // The older overload has no hand, so it forwards with the main hand, which does not affect the
    // result.
    return getStateForPlacement(worldIn, pos, facing, hitX, hitY, hitZ, meta, placer, EnumHand.MAIN_HAND);
  }
  
  @Override
  public IBlockState getStateForPlacement(World worldIn, BlockPos pos, EnumFacing facing, float hitX, float hitY,
      float hitZ, int meta, EntityLivingBase placer, EnumHand hand) {
    // Clicking a top face gives an upward tilt and a bottom face a downward one; in both cases the
    // lamp faces opposite the placer's horizontal look, so a placer looking east gets a lamp
    // facing west.
    if (facing == EnumFacing.UP) {
      return func_176223_P().func_177226_a(VERTICAL, Vertical.UP)
          .func_177226_a(FACING, placer.func_174811_aO().func_176734_d());
    } else if (facing == EnumFacing.DOWN) {
      return func_176223_P().func_177226_a(VERTICAL, Vertical.DOWN)
          .func_177226_a(FACING, placer.func_174811_aO().func_176734_d());
    } else {
      // On a side face the lamp takes the clicked face itself, pointing away from the block it was
      // placed against.
      return func_176223_P().func_177226_a(VERTICAL, Vertical.LEVEL).func_177226_a(FACING, facing);
    }
  }
  
  @Override
  public IBlockState func_176203_a(int meta) {
    // Bits 0-1 hold the horizontal index and bits 2-3 the Vertical ordinal; a stored 3 in the
    // upper pair is clamped to ordinal 2, so metas 12-15 read like 8-11.
    return func_176223_P().func_177226_a(FACING, EnumFacing.func_176731_b(meta & 3))
        .func_177226_a(VERTICAL, Vertical.values()[Math.min(meta >> 2 & 3, 2)]);
  }
  
  @Override
  public int func_176201_c(IBlockState state) {
    // This is the inverse of the decoding above: a facing with horizontal index 3 and a Vertical
    // of ordinal 1 gives 3 | 1 << 2 = 7.
    return ((EnumFacing) state.func_177229_b(FACING)).func_176736_b() | ((Vertical) state.func_177229_b(VERTICAL)).ordinal() << 2;
  }
  
  @Override
  public IBlockState func_185499_a(IBlockState state, Rotation rot) {
    // Only FACING turns and VERTICAL is kept, so an upward lamp stays upward after rotation.
    return state.func_177226_a(FACING, rot.func_185831_a(state.func_177229_b(FACING)));
  }
  
  @Override
  public IBlockState func_185471_a(IBlockState state, Mirror mirrorIn) {
    // The mirror is turned into the rotation it implies for the current facing, and that rotation
    // is applied to the whole state.
    return state.func_185907_a(mirrorIn.func_185800_a(state.func_177229_b(FACING)));
  }
}
