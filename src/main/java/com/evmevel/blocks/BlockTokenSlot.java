/*
 * Provides a token slot block that sizes its own box and hands activation, ticking and removal to
 * TokenSlotInteractions. The chip flag, fixed at construction, is passed to each new
 * TileEntityTokenSlot and selects the box height.
 */
package com.evmevel.blocks;

import com.evmevel.tiles.TileEntityTokenSlot;

import java.util.Random;

import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;

public final class BlockTokenSlot extends BlockVandorSwitch {
  public final boolean chip;

  public BlockTokenSlot(String name, boolean chip) {
    super(name);
    this.chip = chip;
  }

  @Override
  public TileEntity createTileEntity(World world, IBlockState state) {
    return new TileEntityTokenSlot(chip);
  }

  @Override
  public AxisAlignedBB func_185496_a(IBlockState state, IBlockAccess world, BlockPos pos) {
    state = func_176221_a(state, world, pos);
    EnumFacing facing = state.func_177229_b(FACING);
    int rotation = state.func_177229_b(ROTATION);
    // Half-width is 6/32 = 0.1875; the height is 3/16 = 0.1875 with chip, else 4.4/16 = 0.275,
    // giving a taller box.
    double half = 6.0D / 32.0D;
    double height = (chip ? 3.0D : 4.4D) / 16.0D;
    // Corners are built in the slot's local frame, spanning ±half and ±height with depth 0 to 0.1,
    // then mapped into block space by facing and rotation.
    Vec3d min = TokenSlotGeometry.point(facing, rotation, -half, -height, 0.0D);
    Vec3d max = TokenSlotGeometry.point(facing, rotation, half, height, 0.1D);
    return new AxisAlignedBB(min.field_72450_a, min.field_72448_b, min.field_72449_c,
        max.field_72450_a, max.field_72448_b, max.field_72449_c);
  }

  @Override
  public int getLightValue(IBlockState state, IBlockAccess world, BlockPos pos) {
    return 0;
  }

  @Override
  public boolean func_180639_a(
      World world,
      BlockPos pos,
      IBlockState state,
      EntityPlayer player,
      EnumHand hand,
      EnumFacing facing,
      float x,
      float y,
      float z) {
    TileEntity raw = world.func_175625_s(pos);
    // Without a matching tile entity at pos the click is not handled and false is returned.
    if (!(raw instanceof TileEntityTokenSlot)) {
      return false;
    }

    TileEntityTokenSlot tile = (TileEntityTokenSlot) raw;
    return TokenSlotInteractions.activate(tile, player, hand);
  }

  @Override
  public void func_180650_b(World world, BlockPos pos, IBlockState state, Random random) {
    TokenSlotInteractions.tick(world, pos);
  }

  @Override
  public void func_180663_b(World world, BlockPos pos, IBlockState state) {
    // The drop runs before the superclass call, so it comes before whatever the superclass does on
    // removal.
    TokenSlotInteractions.drop(world, pos);
    super.func_180663_b(world, pos, state);
  }
}
