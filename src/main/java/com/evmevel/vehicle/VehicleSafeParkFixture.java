/*
 * Prepares the player, clears a box around base, lays a floor layer under it and builds a small
 * craft: three landing gears on the base row, a row of blocks above them, three downward-facing
 * antigravity plates, an impulse engine, a pilot seat, a controller and a named chest. An optional
 * SourceSetup runs after that layout and before the scan, so whatever it places is already in the
 * world when VehicleScan starts from the seat. VehicleTransfer.assemble turns the scan result into
 * the vehicle entity. That entity must accept setHover(true), and is then raised 7 blocks with its
 * hover target set to the new height.
 */
package com.evmevel.vehicle;

import com.evmevel.blocks.BlockNonWheeledLandingGear;
import com.evmevel.blocks.BlockPropulsionLight;
import com.evmevel.blocks.BlockTelescopicLandingGear;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.items.ModItems;
import com.evmevel.tiles.TileEntityLandingGear;
import com.evmevel.tiles.TileEntityPilotSeat;

import net.minecraft.block.Block;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntityChest;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldServer;

/**
 * Builds the hovering test vehicle on a fixed layout and returns it already admitted to Hover. It
 * refuses to run unless the evmevel.reprolab system property is set, because it acts on every
 * position in a 46 by 41 area from base.y-1 up to base.y+15.
 */
public final class VehicleSafeParkFixture {
   /**
    * Fails the build with a prefixed message, so every fixture failure reads the same way.
    */
   private static void need(boolean ok, String why) {
      if (!ok)
         throw new IllegalStateException("Safe Park fixture: " + why);
   }

   /**
    * Callback that can add blocks to the layout before the craft is scanned.
    */
   @FunctionalInterface
   public static interface SourceSetup {
      void place(WorldServer world, EntityPlayerMP player, BlockPos base) throws Exception;
   }

   /**
    * Builds the standard layout with no extra SourceSetup.
    */
   public static EntityGroundVehicle create(WorldServer world, EntityPlayerMP player, BlockPos base) throws Exception {
      return create(world, player, base, null);
   }

   public static EntityGroundVehicle create(WorldServer world, EntityPlayerMP player,
         BlockPos base, SourceSetup setup) throws Exception {
      if (System.getProperty("evmevel.reprolab") == null)
         throw new IllegalStateException("Disposable fixture only");
      player.func_184210_p();
      player.func_71033_a(GameType.CREATIVE);
      player.field_71071_by.field_70461_c = 0;
      player.field_71071_by.func_70299_a(0, new ItemStack(ModItems.CONFIGURIZER));
      player.field_71069_bz.func_75142_b();
      player.func_70095_a(false);
      player.field_71075_bZ.field_75101_c = true;
      player.field_71075_bZ.field_75100_b = true;
      player.func_71016_p();
      // The cleared box runs from (-20,0,-20) to (25,15,20) inclusive, which is 46 x 16 x 41
      // positions, and the next loop fills the single layer at y-1 across the same footprint.
      for (BlockPos p : BlockPos.func_177980_a(base.func_177982_a(-20, 0, -20), base.func_177982_a(25, 15, 20)))
         world.func_175698_g(p);
      for (BlockPos p : BlockPos.func_177980_a(base.func_177982_a(-20, -1, -20), base.func_177982_a(25, -1, 20)))
         world.func_180501_a(p, Blocks.field_150348_b.func_176223_P(), 2);
      // Takes the first block in registry iteration order that is a telescopic gear but not a
      // non-wheeled one, so registry order decides when several qualify.
      Block gear = null;
      for (Block b : Block.field_149771_c)
         if (b instanceof BlockTelescopicLandingGear
               && !(b instanceof BlockNonWheeledLandingGear)) {
            gear = b;
            break;
         }
      need(gear != null, "gear registered");
      // Gears stand at x offsets 0, 2 and 4; the cast requires the placed block's tile entity to
      // be a TileEntityLandingGear.
      for (int x : new int[] { 0, 2, 4 }) {
         BlockPos p = base.func_177965_g(x);
         world.func_180501_a(p, gear.func_176223_P(), 2);
         ((TileEntityLandingGear) world.func_175625_s(p)).configure(0, 0, 0, 0);
      }
      // Five blocks at y+1, z 0 span x 0 to 4 and bridge the gaps between the gears.
      for (int x = 0; x <= 4; x++)
         world.func_180501_a(base.func_177982_a(x, 1, 0), Blocks.field_150339_S.func_176223_P(), 2);
      for (int x : new int[] { 0, 2, 4 })
         world.func_180501_a(base.func_177982_a(x, 1, 1),
               Block.func_149684_b("evmevel:antigravity_plate").func_176223_P()
                     .func_177226_a(BlockPropulsionLight.FACING, EnumFacing.DOWN),
               2);
      world.func_180501_a(base.func_177982_a(2, 2, 1),
            Block.func_149684_b("evmevel:impulse_engine").func_176223_P(), 2);
      // The seat is at (0,2,0). Its block placement method is invoked with the player and a seat
      // stack before the tile's taxi mode is turned off.
      BlockPos seat = base.func_177981_b(2);
      world.func_180501_a(seat, ModBlocks.PILOT_SEAT.func_176223_P(), 2);
      ModBlocks.PILOT_SEAT.func_180633_a(world, seat, world.func_180495_p(seat),
            player, new ItemStack(ModBlocks.PILOT_SEAT));
      ((TileEntityPilotSeat) world.func_175625_s(seat)).setTaxiMode(false);
      world.func_180501_a(base.func_177982_a(2, 2, 0),
            Block.func_149684_b("evmevel:vehicle_controller").func_176223_P(), 2);
      // Chest at (4,2,0). The recovery checks later look for exactly 11 items of this kind in slot
      // 7 of exactly one chest.
      BlockPos chest = base.func_177982_a(4, 2, 0);
      world.func_180501_a(chest, Blocks.field_150486_ae.func_176223_P(), 2);
      ((TileEntityChest) world.func_175625_s(chest)).func_190575_a("Safe Park cargo");
      ((TileEntityChest) world.func_175625_s(chest)).func_70299_a(7, new ItemStack(Items.field_151045_i, 11));
      if (setup != null)
         setup.place(world, player, base);
      VehicleScan scan = new VehicleScan(world, seat);
      // Runs up to 1000 scan steps with a budget of 256 each, stopping as soon as step reports
      // completion. The following check then fails with the scan error unless scan.result was set.
      for (int n = 0; n < 1000 && !scan.step(256); n++)
         ;
      need(scan.result != null, "scan: " + scan.error);
      EntityGroundVehicle original = VehicleTransfer.assemble(world, scan.result,
            scan.origin, player);
      // Recovery verification later compares this field exactly against the first value of the
      // saved Rotation list.
      original.field_70177_z = 37F;
      need(original.setHover(true), "real Hover admission with lift and propulsion");
      // Raises the assembled entity 7 blocks and then makes that raised y the hover target, so the
      // target matches the actual position.
      original.func_70107_b(original.field_70165_t,
            original.field_70163_u + 7.0, original.field_70161_v);
      original.hoverTarget = original.field_70163_u;
      return original;
   }

   private VehicleSafeParkFixture() {
   }
}
