/*
 * Builds two three-by-three deck segments at fixed coordinates and joins them with two locked
 * articulation couplers. Each segment gets landing gear, a vehicle controller and a player-placed
 * pilot seat. It then scans from each seat to check that the canonical controller belongs to the
 * piloted segment, that both controllers stay ordinary cells, and that controller order survives
 * save and reload. Next it removes one controller and adds a duplicate to confirm that both scans
 * refuse. The finally block clears the whole region whether or not a check fails.
 */
package com.evmevel.vehicle;

import com.evmevel.blocks.BlockNonWheeledLandingGear;
import com.evmevel.blocks.BlockTelescopicLandingGear;
import com.evmevel.blocks.BlockVehicleController;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.coupler.BlockCoupler;
import com.evmevel.tiles.TileEntityLandingGear;

import net.minecraft.block.Block;
import net.minecraft.block.properties.IProperty;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;

/** Passive extra controllers in both one-driver articulation segments. */
public final class VehicleSegmentControllerChecks {
    private static void require(boolean condition, String message) {
        if (!condition) throw new IllegalStateException("segment controls: " + message);
    }

    public static void run(WorldServer world, EntityPlayerMP authority) {
        // The clear box from offset (-2,-1,-2) to (5,5,11) covers both segments at z 0–2 and 5–7,
        // plus the couplers at z 3–4.
        BlockPos base = new BlockPos(1300, 130, 1300);
        Block support = null;
        // Takes the first matching block in registry iteration order, excluding the non-wheeled
        // subclass.
        for (Block block : Block.field_149771_c) {
            if (block instanceof BlockTelescopicLandingGear && !(block instanceof BlockNonWheeledLandingGear)) {
                support = block;
                break;
            }
        }
        require(support != null, "native landing support");
        try {
            for (BlockPos p : BlockPos.func_177980_a(base.func_177982_a(-2, -1, -2), base.func_177982_a(5, 5, 11))) {
                world.func_175698_g(p);
            }
            for (int section = 0; section < 2; section++) {
                // Section 0 spans z offsets 0–2 and section 1 spans 5–7, leaving z 3 and 4 for the
                // couplers.
                int z = section * 5;
                for (int x = 0; x < 3; x++) for (int zz = 0; zz < 3; zz++) {
                    world.func_180501_a(base.func_177982_a(x, 1, z + zz), Blocks.field_150339_S.func_176223_P(), 2);
                }
                for (int x = 0; x < 3; x++) {
                    // Gear goes one level below the deck, along the middle row of each segment.
                    BlockPos gear = base.func_177982_a(x, 0, z + 1);
                    world.func_180501_a(gear, support.func_176223_P(), 2);
                    ((TileEntityLandingGear) world.func_175625_s(gear)).configure(0, 0, 0, 0);
                }
                // The controller sits at x 0 and the seat at x 1, both one level above the deck.
                world.func_180501_a(base.func_177982_a(0, 2, z), ModBlocks.VEHICLE_CONTROLLER.func_176223_P(), 2);
                BlockPos driver = base.func_177982_a(1, 2, z);
                world.func_180501_a(driver, ModBlocks.PILOT_SEAT.func_176223_P(), 3);
                // The seat's placement callback runs with the authority player as placer, matching
                // a real placement.
                ModBlocks.PILOT_SEAT.func_180633_a(world, driver, world.func_180495_p(driver), authority,
                        new ItemStack(ModBlocks.PILOT_SEAT));
            }
            Block coupler = Block.func_149684_b("evmevel:square_coupler");
            for (int n = 0; n < 2; n++) {
                BlockPos pos = base.func_177982_a(1, 1, 3 + n);
                // The two couplers face each other, SOUTH at z 3 and NORTH at z 4, and are placed
                // already locked.
                world.func_180501_a(pos, coupler.func_176223_P()
                        .func_177226_a((IProperty) BlockCoupler.FACING, n == 0 ? EnumFacing.SOUTH
                                : EnumFacing.NORTH)
                        .func_177226_a((IProperty) BlockCoupler.LOCKED, true), 2);
                TileEntity tile = world.func_175625_s(pos);
                // The tile's own NBT is written, the three coupler flags are set, and the NBT is
                // read back, so the flags go through the tile's normal loading path.
                NBTTagCompound data = tile.func_189515_b(new NBTTagCompound());
                data.func_74757_a("CouplerRequested", true);
                data.func_74757_a("CouplerReceived", true);
                data.func_74757_a("CouplerArticulation", true);
                tile.func_145839_a(data);
            }
            for (int n = 0; n < 2; n++) {
                BlockPos pilot = base.func_177982_a(1, 2, n * 5);
                VehicleScan scan = new VehicleScan(world, pilot);
                // Calls step(256) until it returns true or 1000 rounds pass; the loop body is
                // empty.
                for (int i = 0; i < 1000 && !scan.step(256); i++) {
                }
                require(scan.result != null, "native two-controller conversion scan: " + scan.error);
                // Origin plus the controller's relative position must land on the controller at x
                // 0 of the scanned segment, even though the structure holds two controllers.
                require(scan.origin.func_177971_a(scan.result.controller().pos).equals(base.func_177982_a(0, 2, n * 5)),
                        "canonical controller follows piloted segment");
                new VehicleWorld(world, scan.result);
                // Both controllers must still appear among the saved cells.
                require(scan.result.cells.stream().filter(cell ->
                        cell.state.func_177230_c() instanceof BlockVehicleController).count() == 2, "passive controller remains an ordinary saved block");
                // Round-trips the structure through write and read to confirm the same controller
                // is chosen after loading.
                VehicleStructure restored = VehicleStructure.read(scan.result.write());
                require(restored.controller().pos.equals(scan.result.controller().pos),
                        "controller ordering survives save/reload");
                VehicleArticulation.requireAssemblyLimit(scan.result);
            }
            // Removing segment 0's controller must make the scan from that segment's seat fail,
            // even though segment 1 still has one.
            world.func_175698_g(base.func_177982_a(0, 2, 0));
            VehicleScan noDriver = new VehicleScan(world, base.func_177982_a(1, 2, 0));
            for (int i = 0; i < 1000 && !noDriver.step(256); i++) {
            }
            require(noDriver.result == null
                    && noDriver.error.contains("piloted segment needs its own Vehicle Controller"),
                    "a passive segment controller cannot replace the missing driven controller");
            world.func_180501_a(base.func_177982_a(0, 2, 0), ModBlocks.VEHICLE_CONTROLLER.func_176223_P(), 2);
            // Restores the controller and adds a second one at x 2 in the same segment, so the
            // scan must fail on the duplicate.
            world.func_180501_a(base.func_177982_a(2, 2, 0), ModBlocks.VEHICLE_CONTROLLER.func_176223_P(), 2);
            VehicleScan duplicate = new VehicleScan(world, base.func_177982_a(1, 2, 0));
            for (int i = 0; i < 1000 && !duplicate.step(256); i++) {
            }
            require(duplicate.result == null && duplicate.error.contains("at most one Vehicle Controller"),
                    "two controllers in driven segment still refuse");
            System.out.println("[evmevel][reprolab] segment-controllers PASS "
                    + "native scans both driver segments passive controller NBT canonical "
                    + "save order same-segment duplicate refusal");
        } finally {
            // Runs even when a check throws, so no blocks are left in the region.
            for (BlockPos p : BlockPos.func_177980_a(base.func_177982_a(-2, -1, -2), base.func_177982_a(5, 5, 11))) {
                world.func_175698_g(p);
            }
        }
    }

    private VehicleSegmentControllerChecks() {}
}
