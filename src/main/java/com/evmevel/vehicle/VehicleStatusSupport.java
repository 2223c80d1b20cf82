/*
 * Gathers, block by block, whether a vehicle's ground contacts let it stand and whether it may
 * taxi. Callers pass each structure block to observe, which sorts it by block kind into sets of
 * feet, tracks and skis. Assemblies that span many blocks are counted once by their root position,
 * and a blocked flag is raised on any unloaded, mismatched or unsettled part; unavailable raises
 * the same flag from outside. The flags only ever move one way, so ready and taxi are meaningful
 * only after every block has been observed.
 */
package com.evmevel.vehicle;

import com.evmevel.blocks.BlockLandingGear;
import com.evmevel.blocks.BlockNonWheeledLandingGear;
import com.evmevel.blocks.BlockPropulsionLight;
import com.evmevel.blocks.BlockTelescopicLandingGear;
import com.evmevel.blocks.BlockWheel;
import com.evmevel.gear.ArmTransactions;
import com.evmevel.gear.GearBlock;
import com.evmevel.gear.GearGeometry;
import com.evmevel.gear.GearTileEntity;
import com.evmevel.gear.core.GearTopology;
import com.evmevel.gear.track.TrackBlock;
import com.evmevel.gear.track.TrackTile;
import com.evmevel.tiles.TileEntityLandingGear;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

final class VehicleStatusSupport {
  /**
   * roots holds the root of each assembly already handled, so later blocks of the same gear, wheel
   * or track chain return early instead of adding feet twice.
   */
  private final Set<BlockPos> feet = new HashSet<>(), tracks = new HashSet<>(), skis = new HashSet<>(), roots = new HashSet<>();
  /**
   * blocked and nonWheeled are only ever set and skisOnIce is only ever ANDed, so one bad part or
   * one runner off ice decides the result for the whole vehicle.
   */
  private boolean blocked, nonWheeled, otherFeet, skisOnIce = true;

  /**
   * Standing needs no blocked part plus at least three feet, two track blocks or two skis; for
   * example, two wheels and one downward landing light make three feet.
   */
  boolean ready() { return !blocked && (feet.size() >= 3 || tracks.size() >= 2 || skis.size() >= 2); }
  /**
   * Taxiing is refused only when non-wheeled gear is present and either some other foot type is
   * also present or a ski runner is off ice.
   */
  boolean taxi() { return !nonWheeled || !otherFeet && skisOnIce; }
  void unavailable() { blocked = true; }

  void observe(World world, BlockPos pos, IBlockState state, TileEntity tile) {
    Block block = state.func_177230_c(); if (block instanceof GearBlock) {
      // A gear tile counts only through its loaded controller; without one, harness is null.
      GearTileEntity harness = tile instanceof GearTileEntity ? ((GearTileEntity) tile).loadedController() : null;
      // A track tile with no loaded controller is handled as a free track chain led by its leader
      // tile.
      if (harness == null && tile instanceof TrackTile) { standaloneTrack(world, pos, (TrackTile) tile); return; }
      if (harness == null || !harness.isOperational()) { blocked = true; return; }
      // Only the first observed block of each controller goes on to the checks below.
      if (!roots.add(harness.func_174877_v())) return;
      if (harness.hasFailedArmSnapshot() || ArmTransactions.locked(world, harness.func_174877_v())) { blocked = true; return; }
      // While the controller reports folded wheel support at its current progress, each foot cell
      // that is loaded, is its own component root and has a landing contact becomes a foot; an
      // unloaded cell blocks but the loop continues.
      if (harness.foldedWheelSupport(harness.progress())) for (GearTopology.Cell foot : harness.assembly().feet()) {
        BlockPos at = harness.localCell(foot); if (!world.func_175667_e(at)) { blocked = true; continue; }
        IBlockState wheel = world.func_180495_p(at); if (wheel.func_177230_c() instanceof GearBlock
        && ((GearBlock) wheel.func_177230_c()).componentRoot(world, at, wheel).equals(at) && GearGeometry.landingContact(harness, at) != null) {
          feet.add(at); otherFeet = true; }
      }
      // Only downward-mounted landing assemblies add their columns; any other gear stops after the
      // folded-wheel feet.
      if (!harness.isLandingAssembly() || harness.mountDirection() != EnumFacing.DOWN) return;
      if (!harness.landingDeployed()) { blocked = true; return; }
      GearTopology.FootKind kind = harness.assembly().kind();
      for (BlockPos column : harness.columns()) { BlockPos at = harness.func_174877_v().func_177971_a(column); feet.add(at); if (kind == GearTopology.FootKind.SKI) skis.add(at); }
      if (kind == GearTopology.FootKind.SKI) { nonWheeled = true;
        // Every ski foot of the assembly must be on ice, tested at a fixed .02 offset.
        for (GearTopology.Cell foot : harness.assembly().feet()) skisOnIce &= VehicleSkiTraction.parkedRunnerOnIce(world, harness.localCell(foot), 0.02); }
      if (kind == GearTopology.FootKind.PLATE) { nonWheeled = true; otherFeet = true; }
      if (kind == GearTopology.FootKind.WHEEL) otherFeet = true;
      // Loaded member blocks of track type also count toward the two-track rule.
      for (BlockPos member : harness.members()) if (world.func_175667_e(member) && world.func_180495_p(member).func_177230_c() instanceof TrackBlock) tracks.add(member);
    } else if (block instanceof BlockWheel) { BlockWheel wheel = (BlockWheel) block; BlockPos root = wheel.root(pos, state);
      // Every member must be loaded, be the same block, carry PART values 0, 1, 2… in member order
      // and share the observed block's FACING, or the vehicle is blocked.
      if (!roots.add(root)) return; int part = 0; for (BlockPos member : wheel.members(root, state)) { if (!world.func_175667_e(member)) { blocked = true; return; }
        IBlockState shape = world.func_180495_p(member); if (shape.func_177230_c() != block || shape.func_177229_b(BlockWheel.PART) != part++
          || shape.func_177229_b(BlockWheel.FACING) != state.func_177229_b(BlockWheel.FACING)) { blocked = true; return; } }
      feet.add(root); otherFeet = true;
    } else if (block instanceof BlockTelescopicLandingGear) { BlockPos mount = block instanceof BlockNonWheeledLandingGear ? ((BlockNonWheeledLandingGear) block).connectedRoot(world, pos) : pos;
      TileEntityLandingGear gear = ((BlockTelescopicLandingGear) block).root(world, mount); if (gear == null) { blocked = true; return; } BlockPos root = gear.func_174877_v();
      // The target is the extension in blocks: for example, 24 extension pixels give 24/16 = 1.5
      // when EXTENDED, otherwise 0.
      if (!roots.add(root)) return; float target = world.func_180495_p(root).func_177229_b(BlockTelescopicLandingGear.EXTENDED) ? gear.getExtensionPixels()/16F : 0;
      // Gear still moving, more than .001 from its target, blocks.
      if (Math.abs(gear.progress - target) >= .001) { blocked = true; return; } feet.add(root);
      // The ice test offset shrinks as the gear extends: .02 minus progress.
      if (block instanceof BlockNonWheeledLandingGear && ((BlockNonWheeledLandingGear) block).ski) runner(world, root, .02 - gear.progress);
      else { otherFeet = true; nonWheeled |= BlockNonWheeledLandingGear.forbidsTaxi(block); }
    } else if (block instanceof BlockLandingGear) { feet.add(pos); otherFeet = true; }
    else if (block instanceof BlockPropulsionLight && state.func_177229_b(BlockPropulsionLight.FACING) == EnumFacing.DOWN) feet.add(pos);
  }

  /**
   * The observed block counts as track and foot even if the chain check below later blocks.
   */
  private void standaloneTrack(World world, BlockPos pos, TrackTile tile) { tracks.add(pos); feet.add(pos);
    // Without a leader, or with one already counted, only this block is added.
    BlockPos leader = tile.leader(); if (leader == null || !roots.add(leader)) return;
    if (!world.func_175667_e(leader) || !(world.func_175625_s(leader) instanceof TrackTile)) { blocked = true; return; }
    // Each chain member must be loaded and of the observed tile's block type; the first that is
    // not blocks and stops the scan.
    for (BlockPos member : ((TrackTile) world.func_175625_s(leader)).trackMembers()) {
      if (world.func_175667_e(member) && world.func_180495_p(member).func_177230_c() == tile.func_145838_q()) { tracks.add(member); feet.add(member); }
      else { blocked = true; return; }
    }
  }

  private void runner(World world, BlockPos pos, double offset) { skis.add(pos); nonWheeled = true; skisOnIce &= VehicleSkiTraction.parkedRunnerOnIce(world, pos, offset); }
}
