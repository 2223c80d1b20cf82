/*
 * Defines the porthole variant of the programmable wall block. It passes its registry name and the
 * PORTHOLE shape to the parent, chooses its facing on placement through the parent's
 * placementFacing helper, and reports a full-cube bounding box for every state.
 */
package com.evmevel.blocks;

import net.minecraft.block.properties.IProperty;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;

public class BlockProgrammablePortholeBlock extends BlockProgrammableWall {
  public BlockProgrammablePortholeBlock() {
    super("programmable_porthole_block", BlockProgrammableWall.Shape.PORTHOLE);
  }

  @Override
  public IBlockState func_180642_a(World world, BlockPos pos, EnumFacing side, float hitX,
      float hitY, float hitZ, int meta, EntityLivingBase placer) {
    // The facing depends on both the clicked side and the placer; every other property keeps its
    // default value.
    return func_176223_P().func_177226_a((IProperty) FACING,
        placementFacing(world, pos, side, placer));
  }

  @Override
  public AxisAlignedBB func_185496_a(IBlockState state, IBlockAccess world, BlockPos pos) {
    return field_185505_j;
  }
}
