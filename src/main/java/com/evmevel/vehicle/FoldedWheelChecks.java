/*
 * Runs a server-side check of gear whose wheels fold against the runway, built from an NBT fixture
 * at a fixed base position. run lays a floor, places the fixture cells and checks one round trip
 * with 3 supports, copies the wheel column into two more rows for a 5-support round trip, then
 * runs sharedCockpit. Each failed expectation throws IllegalStateException, and each passing stage
 * prints a PASS line.
 */
package com.evmevel.vehicle;

import com.evmevel.blocks.BlockCanopy;
import com.evmevel.cockpit.CockpitAssembly;
import com.evmevel.gear.GearTileEntity;
import com.evmevel.items.ModItems;
import com.evmevel.tiles.TileEntityCockpit;

import java.io.FileInputStream;

import net.minecraft.block.Block;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;

public final class FoldedWheelChecks {
    private FoldedWheelChecks() {}

    /**
     * fixture is a path to a compressed NBT file whose cells list holds x/y/z offsets from base, a
     * block id, meta and an optional tile compound.
     */
    public static void run(WorldServer server, EntityPlayerMP player, String fixture) throws Exception {
        BlockPos base = new BlockPos(620, 115, 320);
        NBTTagList cells;
        try (FileInputStream in = new FileInputStream(fixture)) {
            cells = CompressedStreamTools.func_74796_a(in).func_150295_c("cells", 10);
        }
        // Fills a 21 by 21 floor one block below base, offsets -4 to 16, before anything else is
        // placed.
        for (BlockPos pos : BlockPos.func_177980_a(base.func_177982_a(-4, -1, -4),
                base.func_177982_a(16, -1, 16))) {
            server.func_180501_a(pos, Blocks.field_192443_dR.func_176223_P(), 2);
        }
        for (int i = 0; i < cells.func_74745_c(); i++) {
            NBTTagCompound cell = cells.func_150305_b(i);
            BlockPos pos = base.func_177982_a(cell.func_74762_e("x"), cell.func_74762_e("y"), cell.func_74762_e("z"));
            Block block = Block.func_149684_b(cell.func_74779_i("block"));
            server.func_180501_a(pos, block.func_176203_a(cell.func_74762_e("meta")), 2);
            // The tile position is overwritten with the placed position before loading, so the
            // data lands at the new block.
            NBTTagCompound data = cell.func_74775_l("tile");
            if (!data.func_82582_d()) {
                data.func_74768_a("x", pos.func_177958_n());
                data.func_74768_a("y", pos.func_177956_o());
                data.func_74768_a("z", pos.func_177952_p());
                server.func_175625_s(pos).func_145839_a(data);
            }
        }
        // The fixture alone yields three supports.
        roundTrip(server, player, base, 3);

        // Copy the wheel column to two more rows and bridge each one to the deck.
        for (int x : new int[] {4, 8}) {
            // The loop value x is used as the z offset. Each pass copies the three blocks and
            // their tile data from column (8, y, 6) to (3, y, x), then lays a four-block bridge at
            // height 3, giving five supports in total.
            for (int y = 0; y < 3; y++) {
                BlockPos source = base.func_177982_a(8, y, 6);
                BlockPos target = base.func_177982_a(3, y, x);
                server.func_180501_a(target, server.func_180495_p(source), 2);
                NBTTagCompound data = server.func_175625_s(source).func_189515_b(new NBTTagCompound());
                data.func_74768_a("x", target.func_177958_n());
                data.func_74768_a("y", target.func_177956_o());
                data.func_74768_a("z", target.func_177952_p());
                server.func_175625_s(target).func_145839_a(data);
            }
            for (int y = 0; y <= 3; y++) {
                server.func_180501_a(base.func_177982_a(y, 3, x), Blocks.field_150339_S.func_176223_P(), 2);
            }
        }
        roundTrip(server, player, base, 5);
        sharedCockpit(server, player, base);
    }

    /**
     * Places a cockpit at (3,4,6) and puts a long canopy in the first cockpit cell one level up
     * where it fits, requiring that the canopy resolve to that cockpit. It then assembles the
     * vehicle, Safe Parks it with the configurizer in creative mode, and expects the craft dead
     * and the canopy still present. A new assembly must be in Taxi, not hover, before the hand is
     * emptied and the entity removed.
     */
    private static void sharedCockpit(WorldServer server, EntityPlayerMP player,
                                      BlockPos base) throws Exception {
        BlockPos controller = base.func_177982_a(3, 4, 6);
        Block cockpit = Block.func_149684_b("evmevel:cockpit");
        server.func_180501_a(controller, cockpit.func_176223_P(), 2);
        cockpit.func_180633_a(server, controller, server.func_180495_p(controller),
                player, new ItemStack(cockpit));
        TileEntityCockpit center = (TileEntityCockpit) server.func_175625_s(controller);
        BlockCanopy canopy = (BlockCanopy) Block.func_149684_b("evmevel:long_canopy");
        BlockPos canopyPos = null;
        for (BlockPos pos : center.data().cells(controller, center.facing())) {
            if (pos.func_177956_o() == controller.func_177956_o() + 1
                    && canopy.fits(server, pos, center.facing())) {
                canopyPos = pos;
                break;
            }
        }
        if (canopyPos == null) throw new IllegalStateException("No canopy location in cockpit fixture");
        server.func_180501_a(canopyPos, canopy.func_176223_P().func_177226_a(BlockCanopy.FACING,
                center.facing()), 2);
        canopy.func_180633_a(server, canopyPos, server.func_180495_p(canopyPos),
                player, new ItemStack(canopy));
        if (CockpitAssembly.root(server, canopyPos) != center) {
            throw new IllegalStateException("Real canopy shares upper cockpit reservation");
        }

        controller = base.func_177982_a(7, 3, 5);
        EntityGroundVehicle craft = SavedTaxiFollowupChecks.assemble(server, player, controller, null, 1);
        player.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(ModItems.CONFIGURIZER));
        player.field_71075_bZ.field_75098_d = true;
        VehicleSafePark.submit(player, craft, craft.structure.controller().pos);
        // Pending transfers are drained so the Safe Park result is in place before it is checked.
        VehicleTransferRuntimeChecks.drain(server);
        if (!craft.field_70128_L || server.func_180495_p(canopyPos).func_177230_c() != canopy) {
            throw new IllegalStateException("Safe Park lost shared cockpit canopy");
        }
        craft = SavedTaxiFollowupChecks.assemble(server, player, controller, null, 1);
        if (craft.field_70128_L || craft.hover) throw new IllegalStateException("Safe Park did not recapture in Taxi");
        player.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
        server.func_72973_f(craft);
        System.out.println("[evmevel] cockpit-canopy Safe Park and Taxi recapture PASS");
    }

    /**
     * Scans the vehicle in 256-unit steps until done, requires the expected support count,
     * assembles it, and requires Taxi with that many steering wheels.
     */
    private static void roundTrip(WorldServer server, EntityPlayerMP player, BlockPos base,
                                  int supports) throws Exception {
        BlockPos controller = base.func_177982_a(7, 3, 5);
        VehicleScan scan = new VehicleScan(server, controller);
        while (!scan.step(256));
        if (scan.result == null || scan.supportCount() != supports) {
            throw new IllegalStateException("Folded-wheel runway scan: " + scan.error
                    + " supports=" + scan.supportCount());
        }
        EntityGroundVehicle craft = VehicleTransfer.assemble(server, scan.result, scan.origin, player);
        if (craft.hover || new VehicleSteering().profile(craft.view).wheels != supports) {
            throw new IllegalStateException("Expected " + supports + " steering wheels in Taxi");
        }
        double runway = craft.field_70163_u;
        VehicleFlightMotion motion = new VehicleFlightMotion(craft);
        // The craft starts 1.8 above the runway pitched -6 and sinks 0.1 per step; about 18 steps
        // reach the runway, well inside the 40-step limit. It must end obstructed, accept
        // touchdown, sit within 0.001 of the runway height and not be tilted.
        VehiclePose dive = new VehiclePose(craft.field_70165_t, runway + 1.8D, craft.field_70161_v,
                0.0F, -6.0F, 0.0F, craft.structure.facing);
        craft.applyFlightPose(dive);
        VehicleFlightMotion.Result result = VehicleFlightMotion.Result.MOVED;
        for (int i = 0; i < 40 && result == VehicleFlightMotion.Result.MOVED; i++) {
            result = motion.move(0.0D, -0.1D, 0.0D, 0.0F, -6.0F, 0.0F);
        }
        if (result != VehicleFlightMotion.Result.OBSTRUCTED
                || !motion.touchdown(0.4D, -0.1D, 0.0D)
                || Math.abs(craft.field_70163_u - runway) > 0.001D || craft.flightTilted()) {
            throw new IllegalStateException("Folded gear wheel contact did not settle on the runway: "
                    + result + " y=" + craft.field_70163_u + " runway=" + runway);
        }

        // Parking must be refused while a block sits under a folded tyre, then accepted once it is gone.
        VehicleRotation.Plan parkPlan = VehicleRotation.plan(craft);
        // The stone at (0,0,2) sits under a folded tyre; the finally block removes it whether or
        // not the refusal happens.
        BlockPos obstacle = base.func_177982_a(0, 0, 2);
        server.func_180501_a(obstacle, Blocks.field_150348_b.func_176223_P(), 2);
        try {
            VehicleService.validatePreparedParking(player, craft, parkPlan.structure, parkPlan.origin);
            throw new IllegalStateException("Parking accepted an obstacle through a folded tyre");
        } catch (IllegalArgumentException expected) {
            // Only a refusal whose message mentions an obstacle counts; any other refusal is
            // rethrown.
            if (!expected.getMessage().contains("obstacle")) throw expected;
        } finally {
            server.func_175698_g(obstacle);
        }
        VehicleService.validatePreparedParking(player, craft, parkPlan.structure, parkPlan.origin);
        VehicleTransfer.park(server, craft, parkPlan.origin, player, false);
        // After an ordinary Park, the folded arm's tile at (0,2,2) must still be a GearTileEntity.
        if (!(server.func_175625_s(base.func_177982_a(0, 2, 2)) instanceof GearTileEntity)) {
            throw new IllegalStateException("Folded arm missing after ordinary Park");
        }
        System.out.println("[evmevel] folded-wheel runway PASS supports=" + supports
                + " Taxi steering, obstruction refusal and ordinary Park");
    }
}
