/*
 * Places a pilot seat and a regular canopy glass through the real item-placement and right-click
 * paths for each of four seat heights and four click routes. It then checks the seat's tile
 * entity, its collision top, the canopy anchor, and what removing the glass leaves behind. Routes
 * 0 to 2 place the seat first and click the lower cell, the upper cell, or the side of a stone
 * wall. Route 3 puts stone in the lower cell, places glass on it, then swaps the stone for a seat
 * placed from beneath the glass. The player's creative flag, held item, position and rotation are
 * changed for the run and restored in the finally block, which also clears the three cells.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockCanopy;
import com.evmevel.blocks.BlockPilotSeat;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.tiles.TileEntityCanopy;
import com.evmevel.tiles.TileEntityPilotSeat;

import net.minecraft.block.Block;
import net.minecraft.block.properties.IProperty;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.World;

/** Dedicated real-placement regression test for ordinary glass in pilot-chair cells. */
final class PlainCanopyGlassPilotChecks {
  /**
   * Throws with the given label on the first failed check, which ends the run. The finally block
   * in run still restores the player and clears the cells.
   */
  private static void require(boolean value, String what) {
    if (!value) throw new IllegalStateException("plain canopy glass: " + what);
  }

  static void run(World w, EntityPlayerMP p, EnumFacing f) {
    BlockPos lower = new BlockPos(390, 110, 150);
    BlockPos upper = lower.up();
    BlockPos support = upper.offset(f.getOpposite());
    // Asks the world for the chunk holding the test cells before any blocks are set there.
    w.getChunkFromBlockCoords(lower);

    BlockCanopy glass = (BlockCanopy) Block.getBlockFromName("evmevel:regular_canopy_glass");
    BlockPilotSeat seat = (BlockPilotSeat) ModBlocks.PILOT_SEAT;
    Vec3d pose = p.getPositionVector();
    float yaw = p.rotationYaw, pitch = p.rotationPitch;
    boolean oldCreative = p.capabilities.isCreativeMode;
    ItemStack held = p.getHeldItemMainhand();
    int cases = 0;
    try {
      p.capabilities.isCreativeMode = true;
      // Stands the player three blocks off in X and Z and two up, turned toward the opposite of f,
      // so every placement click comes from the same pose.
      p.setPosition(lower.getX() + 3, lower.getY() + 2, lower.getZ() + 3);
      p.rotationYaw = f.getOpposite().getHorizontalAngle();
      p.rotationPitch = 0;

      // Runs 16 cases, heights 0 to 3 times routes 0 to 3. The counter only reaches 16 if every
      // case passes.
      for (int height = 0; height < 4; height++) {
        for (int route = 0; route < 4; route++) {
          // Each case starts from three air cells.
          w.setBlockToAir(upper);
          w.setBlockToAir(lower);
          w.setBlockToAir(support);
          ItemStack chair = new ItemStack(seat);
          // The height goes into the item's BlockEntityTag, and the check after placement reads it
          // back through the tile entity's getHeight.
          chair.getOrCreateSubCompound("BlockEntityTag").setInteger("PilotHeight", height);
          chair.getOrCreateSubCompound("BlockEntityTag").setBoolean("TaxiMode", false);
          if (route < 3) {
            require(((ItemBlock) chair.getItem()).placeBlockAt(chair, p, w, lower, EnumFacing.UP,
                0.5f, 1f, 0.5f, seat.getDefaultState().withProperty((IProperty) BlockPilotSeat.FACING, f)),
                "seat fixture placement");
          } else {
            // Route 3 has no seat yet, so stone stands in the lower cell as the block the glass is
            // placed on.
            w.setBlockState(lower, Blocks.STONE.getDefaultState(), 2);
          }

          ItemStack stack = new ItemStack(glass);
          p.setHeldItem(EnumHand.MAIN_HAND, stack);
          // Click target per route: 0 is the seat's top (lower, UP), 1 is the seat's upper cell
          // (UP), 2 is the wall's f face, and 3 is the stone's top. The wall is upper offset
          // opposite to f, so its f face points back into upper.
          BlockPos click = route == 1 ? upper : route == 2 ? support : lower;
          EnumFacing face = route == 2 ? f : EnumFacing.UP;
          if (route == 2) w.setBlockState(support, Blocks.STONE.getDefaultState(), 2);
          // The client-side acceptance check must pass before the same click goes through the
          // server interaction manager.
          require(((ItemBlock) stack.getItem()).canPlaceBlockOnSide(w, click, face, p, stack),
              "client glass placement height=" + height + " route=" + route + " facing=" + f);
          require(p.interactionManager.processRightClickBlock(p, w, stack, EnumHand.MAIN_HAND,
              click, face, 0.5f, 0.9f, 0.5f) == EnumActionResult.SUCCESS,
              "server glass placement");
          // Every route must land the glass in upper and leave the cell above it empty.
          require(w.getBlockState(upper).getBlock() == glass && w.isAirBlock(upper.up()),
              "glass uses backrest cell, without an extra vertical gap");
          if (route == 3) {
            w.setBlockToAir(lower);
            p.setHeldItem(EnumHand.MAIN_HAND, chair);
            // Clicking the underside of the glass places the seat into the lower cell that the
            // stone occupied.
            require(p.interactionManager.processRightClickBlock(p, w, chair, EnumHand.MAIN_HAND,
                upper, EnumFacing.DOWN, 0.5f, 0f, 0.5f) == EnumActionResult.SUCCESS,
                "pilot chair can be placed beneath existing plain glass");
          }

          TileEntityPilotSeat te = (TileEntityPilotSeat) w.getTileEntity(lower);
          require(te != null && te.getHeight() == height, "seat configuration retained");
          // The seat's collision top must be 1.5 plus height/8; for height 2 that is 1.5 + 0.25 =
          // 1.75, within 1e-8.
          require(Math.abs(seat.getBoundingBox(w.getBlockState(lower), w, lower).maxY
              - (1.5d + height / 8.0d)) < 1.0E-8d, "shared backrest collision retained");
          require(TileEntityCanopy.at(w, upper).constituent().getPos().equals(upper),
              "glass anchor at the same height as an opening canopy");

          // Breaking the glass without drops must leave the same tile entity below. Upper must go
          // back to a seat block whose UPPER property is true.
          w.destroyBlock(upper, false);
          require(w.getTileEntity(lower) == te && w.getBlockState(upper).getBlock() == seat
              && (Boolean) w.getBlockState(upper).getValue((IProperty) BlockPilotSeat.UPPER),
              "removal restores upper seat reservation without removing seat");
          if (route == 2) require(w.getBlockState(support).getBlock() == Blocks.STONE, "support wall retained");
          // Clears the cells after each passed case so the next case starts from air again.
          w.setBlockToAir(lower);
          w.setBlockToAir(upper);
          w.setBlockToAir(support);
          cases++;
        }
      }
    } finally {
      w.setBlockToAir(lower);
      w.setBlockToAir(upper);
      w.setBlockToAir(support);
      p.setHeldItem(EnumHand.MAIN_HAND, held);
      p.capabilities.isCreativeMode = oldCreative;
      p.setPosition(pose.x, pose.y, pose.z);
      p.rotationYaw = yaw;
      p.rotationPitch = pitch;
    }
    // Printed only when no check threw, so cases is 16 here.
    System.out.println("[evmevel][reprolab] plain-canopy-glass-pilot PASS cases=" + cases
        + " " + f + " all heights lower upper wall clicks glass-first placement collision and removal");
  }
}
