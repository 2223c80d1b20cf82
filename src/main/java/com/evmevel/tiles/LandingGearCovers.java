/*
 * Decides whether a trapdoor acting as a landing-gear cover must be open, and prompts covers to
 * re-check after gear moves. needsOpen looks at the block the cover faces and reads the state of
 * the gear controller there. refresh finds the cover trapdoors around a gear and calls
 * evaluatePower(true) on each. Two kinds of gear are handled: multi-block gear reached through its
 * loaded controller, and telescopic units reached through their root.
 */
package com.evmevel.tiles;

import com.evmevel.blocks.BlockProgrammableTrapdoor;
import com.evmevel.blocks.BlockTelescopicLandingGear;
import com.evmevel.gear.GearBlock;
import com.evmevel.gear.GearTileEntity;
import com.evmevel.vehicle.VehicleWorld;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

public final class LandingGearCovers {
  private LandingGearCovers() {}

  /**
   * Returns true only for a cover in a world whose faced block is loaded and holds gear that is
   * moving or extended.
   */
  public static boolean needsOpen(TileEntityProgrammableTrapdoor cover) {
    World world = cover.func_145831_w();
    if (world == null || !cover.isCover()) return false;
    // The gear is looked for one block from the cover along the trapdoor's facing property, so a
    // cover facing east checks the block to its east.
    BlockPos gear = cover.func_174877_v().func_177972_a(world.func_180495_p(cover.func_174877_v()).func_177229_b(BlockProgrammableTrapdoor.field_176284_a));
    if (!world.func_175667_e(gear)) return false;
    if (world.func_180495_p(gear).func_177230_c() instanceof GearBlock) {
      TileEntity found = world.func_175625_s(gear);
      GearTileEntity controller = found instanceof GearTileEntity ? ((GearTileEntity) found).loadedController() : null;
      // Gear still counts while it retracts: with target false but progress 0.3, the cover stays
      // open until progress reaches 0.
      return controller != null && controller.isOperational() && (controller.target() || controller.progress() > 0D);
    }
    if (!(world.func_180495_p(gear).func_177230_c() instanceof BlockTelescopicLandingGear)) return false;
    TileEntityLandingGear controller = ((BlockTelescopicLandingGear) world.func_180495_p(gear).func_177230_c()).root(world, gear);
    // Because && binds tighter than ||, any progress above zero is enough on its own, while
    // extension pixels count only when the root block's EXTENDED property is true.
    return controller != null && (controller.progress > 0F || controller.getExtensionPixels() > 0 && Boolean.TRUE.equals(world.func_180495_p(controller.func_174877_v()).func_177229_b(BlockTelescopicLandingGear.EXTENDED)));
  }

  public static void refresh(World world, BlockPos gear) {
    // Client worlds and vehicle worlds are skipped, so only the ordinary server world updates
    // covers.
    if (world.field_72995_K || world instanceof VehicleWorld) return;
    TileEntity raw = world.func_175667_e(gear) ? world.func_175625_s(gear) : null;
    if (raw instanceof GearTileEntity) {
      GearTileEntity controller = ((GearTileEntity) raw).loadedController();
      if (controller == null) return;
      // A set means a block beside two members is visited only once.
      Set<BlockPos> neighbours = new HashSet<BlockPos>();
      // Only the horizontal neighbours of each member are checked, so a cover directly above or
      // below the gear is not refreshed here.
      for (BlockPos member : controller.members()) for (EnumFacing face : EnumFacing.field_176754_o) neighbours.add(member.func_177972_a(face));
      for (BlockPos near : neighbours) {
        if (!world.func_175667_e(near)) continue;
        TileEntity tile = world.func_175625_s(near);
        if (tile instanceof TileEntityProgrammableTrapdoor && ((TileEntityProgrammableTrapdoor) tile).isCover()) {
          ((TileEntityProgrammableTrapdoor) tile).evaluatePower(true);
        }
      }
      return;
    }
    // Telescopic units: scan a 5x6x5 region at and below the root.
    for (int y = -5; y <= 0; y++) for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) {
      BlockPos near = gear.func_177982_a(x, y, z);
      if (!world.func_175667_e(near)) continue;
      TileEntity tile = world.func_175625_s(near);
      if (tile instanceof TileEntityProgrammableTrapdoor && ((TileEntityProgrammableTrapdoor) tile).isCover()) {
        ((TileEntityProgrammableTrapdoor) tile).evaluatePower(true);
      }
    }
  }
}
