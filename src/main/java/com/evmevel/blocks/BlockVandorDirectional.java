/*
 * Defines a block with one horizontal FACING property, stored in metadata as its horizontal index.
 * Placement takes the facing from the placer alone through DirectionalPlacement.towardPlayer, and
 * rotation and mirroring turn that facing.
 */
package com.evmevel.blocks;

import com.google.common.base.Predicate;

import net.minecraft.block.properties.IProperty;
import net.minecraft.block.properties.PropertyDirection;
import net.minecraft.block.state.BlockStateContainer;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.Mirror;
import net.minecraft.util.Rotation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

public class BlockVandorDirectional extends BlockVandor {
  public static final PropertyDirection FACING = CachedProperties.direction("facing", (Predicate<EnumFacing>) EnumFacing.Plane.HORIZONTAL);

  public BlockVandorDirectional(String name) {
    // Without a light level the block emits none.
    this(name, 0.F);
  }
  
  public BlockVandorDirectional(String name, float lightLevel) {
    super(name, lightLevel);
    
    // The default state faces north until placement sets the real facing.
    this.func_180632_j(this.field_176227_L.func_177621_b()
        .func_177226_a(FACING, EnumFacing.NORTH));
  }
  
  @Override
  protected BlockStateContainer func_180661_e() {
    return new BlockStateContainer(this, new IProperty[] { FACING });
  }
  
  @Override
  public IBlockState func_180642_a(World worldIn, BlockPos pos, EnumFacing facing, float hitX, float hitY, float hitZ,
      int meta, EntityLivingBase placer) {
    // The clicked face and hit point are ignored, so only the placer decides the facing.
    return func_176223_P().func_177226_a(FACING, DirectionalPlacement.towardPlayer(placer));
  }
  
  @Override
  public IBlockState func_176203_a(int meta) {
    // This reads back the horizontal index written below, so meta 2 gives north and north writes
    // 2.
    return func_176223_P().func_177226_a(FACING, EnumFacing.func_176731_b(meta));
  }
  
  @Override
  public int func_176201_c(IBlockState state) {
    return ((EnumFacing) state.func_177229_b(FACING)).func_176736_b();
  }
  
  @Override
  public IBlockState func_185499_a(IBlockState state, Rotation rot) {
    // Rotating maps the stored facing through the rotation, e.g. a clockwise quarter turn takes
    // north to east.
    return state.func_177226_a(FACING, rot.func_185831_a(state.func_177229_b(FACING)));
  }
  
  @Override
  public IBlockState func_185471_a(IBlockState state, Mirror mirrorIn) {
    // The mirror becomes the rotation it implies for the current facing, and that rotation is
    // applied to the state.
    return state.func_185907_a(mirrorIn.func_185800_a(state.func_177229_b(FACING)));
  }
}
