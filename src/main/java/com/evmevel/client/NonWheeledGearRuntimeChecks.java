/*
 * Exercises the three non-wheeled gear families in a live server world and throws on the first
 * broken expectation. run places each gear at a fixed spot for every size and facing, checks its
 * extended support plane, NBT persistence and picked item, then hands each gear to roundTrip;
 * twoSkis reuses roundTrip for the ski family with two supports. roundTrip builds a small vehicle
 * around the gear, scans, assembles and parks it, and its finally block parks any leftover
 * vehicle, resets the build area and returns the player to where it started. require turns each
 * failed check into an IllegalStateException.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockNonWheeledLandingGear;
import com.evmevel.blocks.BlockPilotSeat;
import com.evmevel.blocks.BlockVandorDirectional;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.tiles.TileEntityLandingGear;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleScan;
import com.evmevel.vehicle.VehicleSkiTraction;
import com.evmevel.vehicle.VehicleTransfer;

import net.minecraft.block.Block;
import net.minecraft.block.properties.IProperty;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.WorldServer;

final class NonWheeledGearRuntimeChecks {
    static void run(WorldServer world, EntityPlayerMP player) throws Exception {
        BlockPos pos = new BlockPos(300, 200, 160);
        for (String id : new String[] {"ski_landing_gear", "landing_strut", "angled_landing_strut"}) {
            BlockNonWheeledLandingGear gear = (BlockNonWheeledLandingGear)Block.func_149684_b("evmevel:" + id);
            // Each family must report null from func_149708_J before any placement; the message
            // ties this to staying out of the creative catalog.
            require(gear.func_149708_J() == null, "retired gear hidden from creative catalog");
            // Sizes 0 and 4 are each tried with every facing in the array, and each combination is
            // set up again at the same pos.
            for (int size : new int[] {0, 4}) {
                for (EnumFacing facing : EnumFacing.field_176754_o) {
                    world.func_175656_a(pos, gear.func_176223_P().func_177226_a(
                            BlockVandorDirectional.FACING, facing));
                    try {
                        TileEntityLandingGear tile = (TileEntityLandingGear)world.func_175625_s(pos);
                        // configure must accept the size with 16 as its third argument, and the
                        // persistence check later reads that 16 back through getExtensionPixels.
                        require(tile.configure(0, 0, 16, size), "configure " + id + size + facing);
                        require(gear.setExtended(world, pos, true), "extend footprint " + id);
                        // Forcing both previous and progress to 1.0 makes the tile read as fully
                        // extended, so vehicleBoxes reflects the extended footprint rather than a
                        // partly animated one.
                        tile.previous = tile.progress = 1.0F;
                        // Starting at positive infinity means an empty box list leaves plane
                        // infinite and fails the check below.
                        double plane = Double.POSITIVE_INFINITY;
                        for (AxisAlignedBB box : gear.vehicleBoxes(world, pos))
                            plane = Math.min(plane, box.field_72338_b);
                        // The lowest box bottom must sit one block under the gear: with pos at y
                        // 200 the plane must be 199 within 0.001.
                        require(Math.abs(plane - (pos.func_177956_o() - 1)) < 0.001,
                                "extended support plane");
                        // Writing the tile to NBT and building a new tile from that compound tests
                        // the save path rather than the live object.
                        TileEntityLandingGear copied = (TileEntityLandingGear)TileEntity.func_190200_a(
                                world, tile.func_189515_b(new NBTTagCompound()));
                        require(copied.getSize() == size && copied.getExtensionPixels() == 16
                                && copied.progress == 1.0F, "size and extension persist");
                        // The picked stack must carry GearSize inside its BlockEntityTag equal to
                        // the configured size; the target argument is passed as null.
                        ItemStack picked = gear.getPickBlock(world.func_180495_p(pos), null, world,
                                pos, player);
                        require(picked.func_179543_a("BlockEntityTag").func_74762_e("GearSize")
                                == size, "configured item size");
                    } finally {
                        // This call on pos sits in finally, so it runs even when a check throws
                        // and the next facing starts from the same state.
                        world.func_175698_g(pos);
                    }
                }
            }
            // Uses the overload below with three supports.
            roundTrip(world, player, gear);
        }
        System.out.println("[evmevel][reprolab] non-wheeled-gear PASS three families both sizes " +
                "four facings persistence scan hover-only block-round-trip");
    }

    /**
     * Same vehicle round trip that run performs, but for the ski family with only two supports, so
     * the scan must count exactly two.
     */
    static void twoSkis(WorldServer world, EntityPlayerMP player) throws Exception {
        roundTrip(world, player,
                (BlockNonWheeledLandingGear)Block.func_149684_b("evmevel:ski_landing_gear"), 2);
        System.out.println("[evmevel][reprolab] legacy-two-skis PASS actual saved-family scan " +
                "assemble park exact extension");
    }

    private static void roundTrip(WorldServer world, EntityPlayerMP player,
                                  BlockNonWheeledLandingGear gear) throws Exception {
        roundTrip(world, player, gear, 3);
    }

    /**
     * Builds the fixture relative to base at (300, 101, 120), with the seat at (301, 103, 121).
     */
    private static void roundTrip(WorldServer world, EntityPlayerMP player,
                                  BlockNonWheeledLandingGear gear, int gearCount) throws Exception {
        BlockPos base = new BlockPos(300, 101, 120);
        BlockPos seat = base.func_177982_a(1, 2, 1);
        EntityGroundVehicle vehicle = null;
        // The starting position is saved so the finally block can return the player after the move
        // to the seat.
        Vec3d origin = player.func_174791_d();
        try {
            // An 8 by 8 layer two blocks below base, x and z from -2 to 5, giving 64 blocks.
            for (int x = -2; x <= 5; x++) {
                for (int z = -2; z <= 5; z++)
                    world.func_175656_a(base.func_177982_a(x, -2, z),
                            Blocks.field_150348_b.func_176223_P());
            }
            // A 3 by 3 layer one block above base; the ski branch later replaces its corner at
            // base's upper neighbour.
            for (int x = 0; x < 3; x++) {
                for (int z = 0; z < 3; z++)
                    world.func_175656_a(base.func_177982_a(x, 1, z),
                            Blocks.field_150348_b.func_176223_P());
            }
            // Two supports at base and base.func_177970_e(2), or three when base.func_177965_g(2)
            // is added; gearCount must match the count the scan reports.
            for (BlockPos g : gearCount == 2 ? new BlockPos[] {base, base.func_177970_e(2)}
                    : new BlockPos[] {base, base.func_177965_g(2), base.func_177970_e(2)}) {
                world.func_175656_a(g, gear.func_176223_P());
                TileEntityLandingGear tile = (TileEntityLandingGear)world.func_175625_s(g);
                tile.configure(0, 0, 16, 0);
                require(gear.setExtended(world, g, true), "fixture extended gear");
                tile.previous = tile.progress = 1.0F;
            }
            // For the ski family a second block stacked on base must resolve to base as its root
            // and must not be a root itself, so the stack counts as one support.
            if (gear.ski) {
                world.func_175656_a(base.func_177984_a(), gear.func_176223_P());
                require(gear.connectedRoot(world, base.func_177984_a()).equals(base),
                        "vertical ski root");
                require(!((TileEntityLandingGear)world.func_175625_s(base.func_177984_a()))
                        .isRoot(), "vertical ski extension shared");
            }
            // The seat's two halves, the engine and controller on either side, and three
            // antigravity plates form the vehicle the scan must discover starting from the seat.
            world.func_175656_a(seat, ModBlocks.PILOT_SEAT.func_176223_P());
            world.func_175656_a(seat.func_177984_a(), ModBlocks.PILOT_SEAT.func_176223_P()
                    .func_177226_a(BlockPilotSeat.UPPER, Boolean.valueOf(true)));
            world.func_175656_a(seat.func_177974_f(),
                    Block.func_149684_b("evmevel:impulse_engine").func_176223_P());
            world.func_175656_a(seat.func_177976_e(), ModBlocks.VEHICLE_CONTROLLER.func_176223_P());
            for (int x = 0; x < 3; x++)
                world.func_175656_a(base.func_177982_a(x, 2, 0),
                        Block.func_149684_b("evmevel:antigravity_plate").func_176223_P());
            VehicleScan scan = new VehicleScan(world, seat);
            // step(128) is called up to 200 times and the loop stops once it returns true; an
            // unfinished scan leaves result null and fails the next check.
            for (int i = 0; i < 200 && !scan.step(128); i++) {}
            require(scan.error == null && scan.result != null, "vehicle discovery " + scan.error);
            require(scan.result.gearCount == gearCount && scan.result.hasNonWheeledGear,
                    "support detection");
            // canStart must refuse here because the fixture stands on ordinary ground.
            require(!VehicleSkiTraction.canStart(world, scan.result, scan.origin),
                    "non-wheeled Taxi rejected on ordinary ground");
            // The player is placed one block above the seat's centre before assemble, which
            // receives the player.
            player.func_70634_a(seat.func_177958_n() + 0.5, seat.func_177956_o() + 1,
                    seat.func_177952_p() + 0.5);
            vehicle = VehicleTransfer.assemble(world, scan.result, scan.origin, player);
            // The assembled vehicle must start in hover and setHover(false) must return false, so
            // it cannot switch to taxi mode.
            require(vehicle.hover && !vehicle.setHover(false),
                    "direct Hover assembly and Taxi rejection");
            VehicleTransfer.park(world, vehicle, scan.origin, player);
            // Cleared after a successful park so the finally block does not park a second time.
            vehicle = null;
            require(world.func_180495_p(seat).func_177230_c() == ModBlocks.PILOT_SEAT &&
                    world.func_180495_p(base).func_177230_c() == gear, "direct Hover to blocks");
            require(((TileEntityLandingGear)world.func_175625_s(base)).progress == 1.0F,
                    "parking preserves extension");
        } finally {
            // Only a vehicle still alive after a failure is parked, at its current position; a
            // failing park is rethrown wrapped so its cause is kept.
            if (vehicle != null && !vehicle.field_70128_L) {
                try {
                    VehicleTransfer.park(world, vehicle, new BlockPos(vehicle.field_70165_t,
                            vehicle.field_70163_u, vehicle.field_70161_v), player);
                } catch (Exception cleanup) {
                    throw new IllegalStateException("gear round-trip cleanup", cleanup);
                }
            }
            // The reset box spans y from -2 to 4 around base, covering the floor, the fixture
            // layers, the two seat halves and the plates, 448 positions in all.
            for (int x = -2; x <= 5; x++) {
                for (int y = -2; y <= 4; y++) {
                    for (int z = -2; z <= 5; z++)
                        world.func_175698_g(base.func_177982_a(x, y, z));
                }
            }
            player.func_70634_a(origin.field_72450_a, origin.field_72448_b, origin.field_72449_c);
        }
    }

    /**
     * Every failure message shares the non-wheeled gear prefix.
     */
    private static void require(boolean valid, String text) {
        if (!valid) throw new IllegalStateException("non-wheeled gear: " + text);
    }
}
