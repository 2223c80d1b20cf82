/*
 * Defines the filler block of a constructor frame. Each part's tile entity records the position of
 * its owning core, and this block forwards activation, neighbour changes and removal to that
 * core's TileEntityConstructor. The private controller lookup accepts the core only when the owner
 * position is loaded and the core reports itself formed; otherwise activation returns false and
 * neighbour changes do nothing. Breaking a part asks the owning core to dismantle, and solidity
 * comes only from ConstructorWallSupport.
 */
package com.evmevel.blocks;

import com.evmevel.container.ContainerMaxwellDrive;
import com.evmevel.tiles.TileEntityConstructor;
import com.evmevel.tiles.TileEntityConstructorPart;

import java.util.Random;

import net.minecraft.block.Block;
import net.minecraft.block.state.BlockFaceShape;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;

public final class BlockConstructorPart extends BlockVandor {
  /**
   * Hidden from creative tabs, with hardness 5, resistance 10 and no light blocking.
   */
  public BlockConstructorPart() {
    super("constructor_part");
    this.func_149647_a(null);
    this.func_149711_c(5);
    this.func_149752_b(10);
    this.func_149713_g(0);
  }

  @Override
  public boolean removedByPlayer(
      final IBlockState state,
      final World world,
      final BlockPos pos,
      final EntityPlayer player,
      final boolean harvest) {
    // On the server, dismantles the owning core, then re-reads the state here because dismantling
    // may have changed this block. It drops that block's items unless the player is in creative or
    // the spot is already air.
    if (!world.field_72995_K) {
      final TileEntity raw = world.func_175625_s(pos);
      if (raw instanceof TileEntityConstructorPart) {
        final TileEntity core =
            world.func_175625_s(((TileEntityConstructorPart) raw).owner());
        if (core instanceof TileEntityConstructor)
          ((TileEntityConstructor) core).dismantle();
      }
      final IBlockState restored = world.func_180495_p(pos);
      if (!player.field_71075_bZ.field_75098_d && !world.func_175623_d(pos))
        restored.func_177230_c().func_176226_b(world, pos, restored, 0);
    }
    // Air is set on both sides, and its result is returned as the removal outcome.
    return world.func_175698_g(pos);
  }

  @Override
  public boolean func_149662_c(final IBlockState state) {
    return false;
  }

  /**
   * Returns null for a missing part tile, an owner position that is not loaded, or a core that is
   * not a formed TileEntityConstructor.
   */
  private TileEntityConstructor controller(final World world, final BlockPos pos) {
    final TileEntity raw = world.func_175625_s(pos);
    if (!(raw instanceof TileEntityConstructorPart))
      return null;
    final BlockPos owner = ((TileEntityConstructorPart) raw).owner();
    if (!world.func_175667_e(owner))
      return null;
    final TileEntity tile = world.func_175625_s(owner);
    return tile instanceof TileEntityConstructor && ((TileEntityConstructor) tile).formed()
        ? (TileEntityConstructor) tile
        : null;
  }

  @Override
  public boolean func_180639_a(
      final World world,
      final BlockPos pos,
      final IBlockState s,
      final EntityPlayer p,
      final EnumHand h,
      final EnumFacing f,
      final float x,
      final float y,
      final float z) {
    TileEntityConstructor root = this.controller(world, pos);
    // Maxwell drive frames open the container at this part's position for non-sneaking players,
    // without going through the core's handler.
    if (root != null && root.maxwell() && !p.func_70093_af()) {
      ContainerMaxwellDrive.open(p, world, pos);
      return true;
    }
    // Otherwise the click is replayed with the core's position and current state, so clicking any
    // part acts like clicking the core; with no formed controller the click is not consumed.
    return root != null
        && root.core()
            .func_180639_a(
                world, root.func_174877_v(), world.func_180495_p(root.func_174877_v()),
                p, h, f, x, y, z);
  }

  @Override
  public void func_189540_a(
      final IBlockState state,
      final World world,
      final BlockPos pos,
      final Block block,
      final BlockPos from) {
    // Passes this part's position, so the core samples input where the neighbour change was seen.
    final TileEntityConstructor root = this.controller(world, pos);
    if (root != null)
      root.sampleInput(pos);
  }

  @Override
  public int func_176211_b(
      final IBlockState s, final IBlockAccess w, final BlockPos p, final EnumFacing f) {
    return 0;
  }

  @Override
  public boolean func_149744_f(final IBlockState state) {
    return false;
  }

  @Override
  public int func_180656_a(
      final IBlockState state,
      final IBlockAccess access,
      final BlockPos pos,
      final EnumFacing side) {
    return 0;
  }

  @Override
  public boolean isSideSolid(
      final IBlockState state,
      final IBlockAccess world,
      final BlockPos pos,
      final EnumFacing side) {
    // Unlike the core, parts never fall back to solid; they are solid exactly when wall support
    // says so.
    return ConstructorWallSupport.solid(world, pos);
  }

  @Override
  public BlockFaceShape func_193383_a(
      final IBlockAccess w,
      final IBlockState s,
      final BlockPos p,
      final EnumFacing f) {
    return ConstructorWallSupport.solid(w, p)
        ? BlockFaceShape.SOLID
        : BlockFaceShape.UNDEFINED;
  }

  @Override
  public boolean func_149686_d(final IBlockState state) {
    return false;
  }

  @Override
  public boolean hasTileEntity(final IBlockState state) {
    return true;
  }

  @Override
  public TileEntity createTileEntity(final World world, final IBlockState state) {
    return new TileEntityConstructorPart();
  }

  @Override
  public Item func_180660_a(
      final IBlockState state, final Random random, final int fortune) {
    // No item drops here; removedByPlayer does its own dropping.
    return Items.field_190931_a;
  }

  @Override
  public void func_180663_b(
      final World w, final BlockPos p, final IBlockState s) {
    // Also covers removal not caused by a player, but reaches the core only when its position is
    // loaded.
    final TileEntity raw = w.func_175625_s(p);
    if (raw instanceof TileEntityConstructorPart) {
      final BlockPos owner = ((TileEntityConstructorPart) raw).owner();
      if (w.func_175667_e(owner)) {
        final TileEntity core = w.func_175625_s(owner);
        if (core instanceof TileEntityConstructor)
          ((TileEntityConstructor) core).dismantle();
      }
    }
    super.func_180663_b(w, p, s);
  }
}
