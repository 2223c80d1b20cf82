/*
 * Drives EntityGroundVehicle's private advance step over a temporary floor to test a scanned
 * vehicle's cruise cap with and without propulsion. In each of eight cases it copies the scanned
 * cells, may swap one cell for an impulse engine, reloads the structure through write and read,
 * then runs 45 ticks. Speed must never pass the cap, must end exactly at it, and the vehicle must
 * travel more than six blocks. Every craft is closed, killed and removed from VehicleLookup, and
 * the floor is cleared afterwards.
 */
package com.evmevel.client;

import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleLookup;
import com.evmevel.vehicle.VehicleStructure;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.init.Blocks;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;

/** Real wheel movement protects the unpowered Taxi 0.3-block cruise cap. */
final class UnpoweredTaxiSpeedChecks {
    private static void require(boolean ok, String why) {
        if (!ok) throw new IllegalStateException("unpowered Taxi: " + why);
    }

    static void run(WorldServer world, VehicleStructure scanned) throws Exception {
        // Precondition: the scan itself must report no active thruster, so the unpowered cases use
        // it unchanged.
        require(!scanned.activeThruster(), "native scan should contain no active propulsion");
        // The square runs from 965 to 1035 at y=179, one block below base, so a craft starting at
        // 1000 has 35 blocks of floor in every direction.
        for (BlockPos pos : BlockPos.func_177980_a(new BlockPos(965, 179, 965), new BlockPos(1035, 179, 1035))) {
            world.func_180501_a(pos, Blocks.field_150348_b.func_176223_P(), 2);
        }

        BlockPos base = new BlockPos(1000, 180, 1000);
        Method step = EntityGroundVehicle.class.getDeclaredMethod("advance", boolean.class);
        step.setAccessible(true);
        Field sprint = EntityGroundVehicle.class.getDeclaredField("flightSprint");
        Field inputAt = EntityGroundVehicle.class.getDeclaredField("verticalAt");
        sprint.setAccessible(true);
        inputAt.setAccessible(true);
        try {
            // Two power settings, two sprint settings and two directions make the 8 cases reported
            // in the PASS line.
            for (boolean powered : new boolean[] {false, true}) {
                for (boolean sprinting : new boolean[] {false, true}) {
                    for (byte direction : new byte[] {-1, 1}) {
                        // Each case takes a fresh list, so an engine swap never changes
                        // scanned.cells.
                        List<VehicleStructure.Cell> cells = new ArrayList<>(scanned.cells);
                        if (powered) {
                            VehicleStructure.Cell candidate = cells.stream()
                                .filter(c -> c.state.func_177230_c() == Blocks.field_150348_b).findFirst().get();
                            cells.remove(candidate);
                            cells.add(new VehicleStructure.Cell(candidate.pos,
                                Block.func_149684_b("evmevel:impulse_engine").func_176223_P(), null));
                        }
                        VehicleStructure source = new VehicleStructure(cells, scanned.seat, scanned.facing,
                            scanned.gearCount);
                        EntityGroundVehicle craft = new EntityGroundVehicle(world);
                        // The structure goes through write and read, so the cap is checked on a
                        // reloaded snapshot.
                        craft.install(VehicleStructure.read(source.write()));
                        craft.func_70107_b(base.func_177958_n(), base.func_177956_o(), base.func_177952_p());
                        try {
                            // The expected cap is 0.3 without the engine and 0.4 with it, and the
                            // comparison uses ==, so the value must match exactly.
                            double limit = powered ? 0.4 : 0.3;
                            require(craft.cruiseSpeed() == limit, "cruise speed after snapshot reload");
                            require(powered || !craft.setHover(true), "unpowered craft cannot Hover");
                            sprint.setBoolean(craft, sprinting);
                            inputAt.setLong(craft, world.func_82737_E());
                            craft.autopilotControls(direction, (byte) 0, false);
                            // Over the 45 ticks the speed may never exceed the cap, even with
                            // sprint on. For example, a reverse unpowered run must end at -0.3
                            // within 1e-8.
                            for (int tick = 0; tick < 45; tick++) {
                                step.invoke(craft, true);
                                require(Math.abs(craft.driveSpeed) <= limit + 1e-8,
                                    "Sprint must not exceed Taxi speed cap");
                            }
                            require(Math.abs(craft.driveSpeed - direction * limit) < 1e-8,
                                "reaches usable top speed in both directions");
                            // Only x and z count here: the straight-line distance from base on
                            // those axes must exceed 6 blocks.
                            require(Math.hypot(craft.field_70165_t - base.func_177958_n(),
                                craft.field_70161_v - base.func_177952_p()) > 6,
                                "native ground movement advances");

                            // A speed of 0.56 is above both caps, and one step must clamp it, for
                            // example back to at most 0.4 when powered.
                            craft.driveSpeed = direction * 0.56;
                            step.invoke(craft, true);
                            require(Math.abs(craft.driveSpeed) <= limit + 1e-8,
                                "restored overspeed is clamped");
                        } finally {
                            // Cleanup runs even when a check fails, so a failing case leaves no
                            // live craft registered.
                            craft.signals.close();
                            craft.func_70106_y();
                            VehicleLookup.remove(craft);
                        }
                    }
                }
            }
        } finally {
            // Clears the same square after all cases or after a failure.
            for (BlockPos pos : BlockPos.func_177980_a(new BlockPos(965, 179, 965), new BlockPos(1035, 179, 1035))) {
                world.func_175698_g(pos);
            }
        }
        System.out.println("[evmevel][reprolab] unpowered-taxi-speed PASS cases=8 "
            + "native-ground forward/reverse Sprint-on/off snapshot-reload unpowered=.30 powered=.40 "
            + "no-Hover no-boost overspeed-clamp");
    }

    private UnpoweredTaxiSpeedChecks() {}
}
