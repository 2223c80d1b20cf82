/*
 * Defines the platform pieces of a ramp controller. Each block's TileEntityControlledRamp supplies
 * a list of collision boxes, and the block's collision, selection and ray tracing are built from
 * them; players can neither break nor use the block. riderObstacles marks a controller in a
 * thread-local while it gathers collision boxes for a rider, and the collision-list override reads
 * that mark to leave out that controller's own parts. Neighbour changes report a vanished
 * controller to ControllerRecovery, block ticks let the tile recover, and pick-block returns the
 * tile's source block.
 */
package com.evmevel.blocks;

import com.evmevel.motion.PlatformRiders;
import com.evmevel.ramp.ControllerRecovery;
import com.evmevel.tiles.TileEntityControlledRamp;
import com.evmevel.tiles.TileEntityRampController;

import java.util.Collections;
import java.util.List;
import java.util.Random;

import net.minecraft.block.Block;
import net.minecraft.block.state.BlockFaceShape;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumBlockRenderType;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.util.text.TextComponentString;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;

public class BlockControlledRamp extends BlockVandorDirectional {
  /**
   * Owner position of the controller whose rider collision is being gathered on this thread; it is
   * set only inside riderObstacles and reads null otherwise.
   */
  private static final ThreadLocal<BlockPos> CARRYING =
      new ThreadLocal<BlockPos>();

  /** Collects collision boxes for the rider while ramp parts owned by the given
   * controller are left out. */
  public static List<AxisAlignedBB> riderObstacles(
      final World world, final BlockPos owner, final Entity rider,
      final AxisAlignedBB swept) {
    // The mark must be set before the world query so the collision-list override sees it. The
    // finally block clears it even on an exception, so later queries on this thread include those
    // parts again.
    CARRYING.set(owner);
    try {
      return world.func_184144_a(rider, swept);
    } finally {
      CARRYING.remove();
    }
  }

  public BlockControlledRamp() {
    // Unbreakable, with a very high blast resistance and no light blocking; players are sent to
    // the controller instead.
    super("controlled_ramp");
    this.func_149713_g(0);
    this.func_149722_s();
    this.func_149752_b(6000000.0F);
  }

  @Override
  public boolean hasTileEntity(final IBlockState state) {
    return true;
  }

  @Override
  public TileEntity createTileEntity(final World world, final IBlockState state) {
    return new TileEntityControlledRamp();
  }

  public List<AxisAlignedBB> boxes(
      final IBlockAccess world, final BlockPos pos, final IBlockState state,
      final double partial) {
    // Returns the tile's boxes in block-local coordinates (every caller here passes 0.0); without
    // a ramp tile the part has no shape.
    final TileEntity te = world.func_175625_s(pos);
    return te instanceof TileEntityControlledRamp
        ? ((TileEntityControlledRamp) te).boxes(partial)
        : Collections.<AxisAlignedBB>emptyList();
  }

  @Override
  public boolean func_149662_c(final IBlockState state) {
    return false;
  }

  @Override
  public boolean func_149686_d(final IBlockState state) {
    return false;
  }

  @Override
  public boolean func_176205_b(final IBlockAccess world, final BlockPos pos) {
    // Reports the block as passable to movement checks; solid contact comes only from the part
    // boxes.
    return true;
  }

  @Override
  public EnumBlockRenderType func_149645_b(final IBlockState state) {
    // No static model is drawn; rendering is left to the tile entity renderer.
    return EnumBlockRenderType.ENTITYBLOCK_ANIMATED;
  }

  @Override
  public BlockFaceShape func_193383_a(
      final IBlockAccess world, final IBlockState state, final BlockPos pos,
      final EnumFacing side) {
    // Only the top face can support attachments, and only while the tile reports a stationary top.
    return side == EnumFacing.UP && this.isSideSolid(state, world, pos, side)
        ? BlockFaceShape.SOLID
        : BlockFaceShape.UNDEFINED;
  }

  @Override
  public boolean isSideSolid(
      final IBlockState state, final IBlockAccess world, final BlockPos pos,
      final EnumFacing side) {
    final TileEntity raw = world.func_175625_s(pos);
    return side == EnumFacing.UP
        && raw instanceof TileEntityControlledRamp
        && ((TileEntityControlledRamp) raw).hasStationaryTop();
  }

  @Override
  public void func_180650_b(
      final World world, final BlockPos pos, final IBlockState state,
      final Random random) {
    // Block ticks give the tile a chance to run its recovery.
    final TileEntity te = world.func_175625_s(pos);
    if (te instanceof TileEntityControlledRamp)
      ((TileEntityControlledRamp) te).recoverOnEvent();
  }

  @Override
  public void func_189540_a(
      final IBlockState state, final World world, final BlockPos pos,
      final Block block, final BlockPos from) {
    final TileEntity raw = world.func_175625_s(pos);
    // On the server, if the controller position is loaded but no longer holds a ramp controller,
    // recovery is notified; an unloaded controller is left alone.
    if (!world.field_72995_K
        && raw instanceof TileEntityControlledRamp) {
      final TileEntityControlledRamp part = (TileEntityControlledRamp) raw;
      if (world.func_175667_e(part.controller)
          && !(world.func_175625_s(part.controller) instanceof TileEntityRampController)) {
        ControllerRecovery.controllerChanged(world, part.controller);
      }
      return;
    }
  }

  @Override
  public void func_185477_a(
      final IBlockState state, final World world, final BlockPos pos,
      final AxisAlignedBB entityBox, final List<AxisAlignedBB> colliding,
      final Entity entity, final boolean actual) {
    final TileEntity te = world.func_175625_s(pos);
    // Inside riderObstacles for this part's controller, the whole part is skipped, so that
    // controller's rider does not collide with its own parts.
    if (te instanceof TileEntityControlledRamp
        && ((TileEntityControlledRamp) te).belongsTo(CARRYING.get())) {
      return; // Parts of the controller currently carrying are skipped.
    }
    // Each local box is moved to world space for PlatformRiders.supportCollision, which may drop
    // it (null) or reshape it depending on whether the tile is moving. It is then moved back
    // because the inherited helper adds pos again; for example, at pos (10, 64, -3) a box (0, 0,
    // 0)-(1, 0.5, 1) is tested as (10, 64, -3)-(11, 64.5, -2).
    for (AxisAlignedBB box : this.boxes(world, pos, state, 0.0)) {
      box = PlatformRiders.supportCollision(box.func_186670_a(pos), entity,
          te instanceof TileEntityControlledRamp
              && ((TileEntityControlledRamp) te).isMoving());
      if (box == null) continue;
      box = box.func_72317_d(-pos.func_177958_n(), -pos.func_177956_o(), -pos.func_177952_p());
      func_185492_a(pos, entityBox, colliding, box);
    }
  }

  @Override
  public AxisAlignedBB func_180646_a(
      final IBlockState state, final IBlockAccess world, final BlockPos pos) {
    // Returns the no-collision box constant; collisions come only from the list override above.
    return field_185506_k;
  }

  @Override
  public AxisAlignedBB func_185496_a(
      final IBlockState state, final IBlockAccess world, final BlockPos pos) {
    // The selection box is the union of all part boxes; for example, (0,0,0)-(1,0.5,1) and
    // (0,0.5,0)-(0.5,1,1) give (0,0,0)-(1,1,1). With no boxes, it is a zero-size box at the block
    // origin.
    final List<AxisAlignedBB> parts = this.boxes(world, pos, state, 0.0);
    if (parts.isEmpty())
      return new AxisAlignedBB(0, 0, 0, 0, 0, 0);
    AxisAlignedBB result = parts.get(0);
    for (final AxisAlignedBB box : parts)
      result = result.func_111270_a(box);
    return result;
  }

  @Override
  public RayTraceResult func_180636_a(
      final IBlockState state, final World world, final BlockPos pos,
      final Vec3d start, final Vec3d end) {
    // Keeps the hit whose point is nearest the ray start by squared distance, so a click picks the
    // front box; null means the ray missed every box.
    RayTraceResult nearest = null;
    for (final AxisAlignedBB box : this.boxes(world, pos, state, 0.0)) {
      final RayTraceResult hit = func_185503_a(pos, start, end, box);
      if (hit != null
          && (nearest == null
              || start.func_72436_e(hit.field_72307_f)
                  < start.func_72436_e(nearest.field_72307_f))) {
        nearest = hit;
      }
    }
    return nearest;
  }

  @Override
  public boolean func_180639_a(
      final World world, final BlockPos pos, final IBlockState state,
      final EntityPlayer player, final EnumHand hand, final EnumFacing face,
      final float hitX, final float hitY, final float hitZ) {
    return true; // Activation is consumed without any effect.
  }

  @Override
  public Item func_180660_a(
      final IBlockState state, final Random rand, final int fortune) {
    // No item drops.
    return Items.field_190931_a;
  }

  @Override
  public boolean removedByPlayer(
      final IBlockState state, final World world, final BlockPos pos,
      final EntityPlayer player, final boolean willHarvest) {
    // Warns on the server and returns false, so the block and its tile stay in place.
    if (!world.field_72995_K)
      player.func_146105_b(new TextComponentString(
          "Retract or remove the Ramp Controller to restore this platform."),
          true);
    return false;
  }

  @Override
  public ItemStack getPickBlock(
      final IBlockState state, final RayTraceResult target, final World world,
      final BlockPos pos, final EntityPlayer player) {
    // Picks the tile's source block with its drop metadata; with no ramp tile the result is empty.
    final TileEntity te = world.func_175625_s(pos);
    if (!(te instanceof TileEntityControlledRamp))
      return ItemStack.field_190927_a;
    final IBlockState source = ((TileEntityControlledRamp) te).source;
    return new ItemStack(
        source.func_177230_c(), 1, source.func_177230_c().func_180651_a(source));
  }
}
