/*
 * Builds a programmable ramp with a programmable-block source tower at a fixed spot and checks how
 * the ramp treats the source. With Start 0 and inactive, the source stays an ordinary block with
 * identical NBT. After the finish is edited and a second block is stacked, activation must capture
 * both and journal the edited NBT, and retraction must restore it exactly. After the upper block
 * is removed, the next cycle must capture one source and must not bring the removed block back. A
 * nonzero Start must keep the ramp attached while closed. The finally block recovers the ramp,
 * clears the area and moves the actor back, even when a requirement fails.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockVandorDirectional;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntityControlledRamp;
import com.evmevel.tiles.TileEntityRampController;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

final class MoatEditableSourceRuntimeChecks {

  private MoatEditableSourceRuntimeChecks() {}

  /**
   * Each failed requirement ends the run with an exception that names the expectation.
   */
  private static void require(boolean ok, String message) {
    if (!ok) throw new IllegalStateException("Moat editable sources: " + message);
  }

  static void run(World world, EntityPlayerMP actor) {

    BlockPos root = new BlockPos(120, 40, 112), seed = root.func_177968_d();
    // Saved so the finally block can move the actor back.
    double x = actor.field_70165_t, y = actor.field_70163_u, z = actor.field_70161_v;

    try {

      // Clears the box from root-(3,3,3) to root+(3,7,6); the finally block clears the same box.
      for (BlockPos at : BlockPos.func_177980_a(root.func_177982_a(-3, -3, -3), root.func_177982_a(3, 7, 6)))
        world.func_175698_g(at);

      actor.func_70107_b(root.func_177958_n() + 0.5, root.func_177956_o() + 2, root.func_177952_p() - 2);

      world.func_180501_a(root, ModBlocks.PROGRAMMABLE_RAMP.func_176223_P().func_177226_a(BlockVandorDirectional.FACING, EnumFacing.SOUTH), 3);

      world.func_180501_a(seed, ModBlocks.PROGRAMMABLE_BLOCK.func_176223_P(), 3);

      TileEntityAnimatedScreenSelector source = (TileEntityAnimatedScreenSelector) world.func_175625_s(seed);

      // A non-default finish recorded before the first snapshot makes the NBT comparisons
      // meaningful.
      source.setHousingTexture(3);

      NBTTagCompound first = source.func_189515_b(new NBTTagCompound());

      TileEntityRampController ramp = (TileEntityRampController) world.func_175625_s(root);

      // The second argument is the Start offset, 0 here; the later nonzero case passes 2.
      require(ramp.configureHalfOffsets(actor, 0, -2, 8, true, false, false, EnumFacing.SOUTH, 0, false, 1, true, false, 0, 0, true), "configure inactive tower");

      require(!ramp.attached() && world.func_180495_p(seed).func_177230_c() == ModBlocks.PROGRAMMABLE_BLOCK, "inactive zero-Start source remains an ordinary editable block");

      // Equal NBT shows that configuring an inactive ramp did not touch the source tile.
      require(first.equals(world.func_175625_s(seed).func_189515_b(new NBTTagCompound())), "inactive configuration preserves complete source tile data");

      // Edit the source finish, then raise the tower by one block.
      source.setHousingTexture(6);

      world.func_180501_a(seed.func_177984_a(), ModBlocks.PROGRAMMABLE_BLOCK.func_176223_P(), 3);

      ((TileEntityAnimatedScreenSelector) world.func_175625_s(seed.func_177984_a())).setHousingTexture(6);

      // Snapshot of the edited source, taken before activation; the journal and the restored tile
      // are both compared against it.
      NBTTagCompound changed = source.func_189515_b(new NBTTagCompound());

      ramp.setChannelSignal(true);

      // Advances the ramp past its full duration so the movement completes before the state is
      // checked.
      ControllerRuntimeChecks.elapsed(ramp, ramp.durationTicks() + 1);

      require(ramp.attached() && ramp.isOpen() && ramp.vehicleSources().contains(seed.func_177984_a()), "activation captures the edited vertical extent");

      // Find the ramp part whose journal holds the seed's tile data.

      TileEntityControlledRamp part = null;

      // Finds the ramp part whose journal is keyed by the seed position; part stays null if no
      // cell holds it.
      for (BlockPos at : ramp.vehicleCells())
        if (world.func_175625_s(at) instanceof TileEntityControlledRamp && ((TileEntityControlledRamp) world.func_175625_s(at)).sourceTileTags.containsKey(seed)) {

          part = (TileEntityControlledRamp) world.func_175625_s(at);

          break;

        }

      require(part != null && part.sourceTileTags.get(seed).equals(changed), "activation journals the edited finish and genuine source NBT");

      ramp.setChannelSignal(false);

      ControllerRuntimeChecks.elapsed(ramp, ramp.durationTicks() + 1);

      require(!ramp.attached() && world.func_180495_p(seed.func_177984_a()).func_177230_c() == ModBlocks.PROGRAMMABLE_BLOCK, "inactive retraction releases original blocks");

      // The message includes both NBT values so that a mismatch can be read directly.
      require(world.func_175625_s(seed).func_189515_b(new NBTTagCompound()).equals(changed), "retraction restores exact edited source NBT expected=" + changed + " actual=" + world.func_175625_s(seed).func_189515_b(new NBTTagCompound()));

      // Remove the upper source; the next deployment must scan the shorter tower.
      world.func_175698_g(seed.func_177984_a());

      ramp.setChannelSignal(true);

      ControllerRuntimeChecks.elapsed(ramp, ramp.durationTicks() + 1);

      // One source means the scan used the current tower height rather than the earlier two-block
      // capture.
      require(ramp.vehicleSources().size() == 1, "next activation rescans shortened source tower");

      ramp.setChannelSignal(false);

      ControllerRuntimeChecks.elapsed(ramp, ramp.durationTicks() + 1);

      require(!ramp.attached() && world.func_175623_d(seed.func_177984_a()), "removed source does not reappear from a stale journal");

      // A nonzero start offset keeps the ramp attached while inactive.
      require(ramp.configureHalfOffsets(actor, 2, -2, 8, true, false, false, EnumFacing.SOUTH, 0, false, 1, true, false, 0, 0, true), "configure nonzero stored skew");

      require(ramp.attached() && !ramp.isOpen(), "nonzero Start retains controlled geometry while inactive");

      // recover(false) must return true while the ramp is attached and closed.
      require(ramp.recover(false), "nonzero skew recovers safely");

      require(world.func_175625_s(seed).func_189515_b(new NBTTagCompound()).equals(changed), "nonzero Start recovery also preserves source data");

      System.out.println("[evmevel][reprolab] moat-editable-off PASS zero-start-originals editable-extent finish-NBT recapture shortened-selection nonzero-start");

    } finally {

      // Recovers the controller if it still exists, so ramp-held blocks are restored before the
      // box is cleared.
      if (world.func_175625_s(root) instanceof TileEntityRampController) ((TileEntityRampController) world.func_175625_s(root)).recover(false);

      for (BlockPos at : BlockPos.func_177980_a(root.func_177982_a(-3, -3, -3), root.func_177982_a(3, 7, 6))) world.func_175698_g(at);

      actor.func_70107_b(x, y, z);

    }

  }

}
