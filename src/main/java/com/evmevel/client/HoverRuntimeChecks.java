/*
 * Runs server-side checks of the hover flight rules against vehicles built from small in-memory
 * block structures, and throws IllegalStateException at the first expectation that fails. check
 * prepares a fixed box of world around BASE and runs the directional propulsion checks. It then
 * takes one craft through the lift and thruster requirements, the Taxi clearance limit, lift
 * lighting, holding, yaw, speed and vertical rates, save and load, and exit behaviour, and finally
 * calls autopilotExit and landingGear. fixture supplies every test structure, and animateGear
 * drives landing gear until its animation ends. A private per-tick method is reached by
 * reflection, so each test steps the craft an exact number of times.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockPropulsionLight;
import com.evmevel.blocks.BlockTelescopicLandingGear;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.tiles.TileEntityAutopilot;
import com.evmevel.tiles.TileEntityLandingGear;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleCollision;
import com.evmevel.vehicle.VehicleFlight;
import com.evmevel.vehicle.VehicleLandingGear;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleTransfer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.init.Blocks;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;

/** Server-owned fixture checks for the hover contract. */
final class HoverRuntimeChecks {
    /**
     * World anchor for every fixture. The prepared box spans x 54 to 63, y 100 to 113 and z 38 to
     * 45, so the layer at y 100 lies directly under BASE's y of 101.
     */
    private static final BlockPos BASE = new BlockPos(56, 101, 40);
    /**
     * Structure-relative pilot seat cell, also passed as the seat argument of each
     * VehicleStructure built here.
     */
    private static final BlockPos SEAT = new BlockPos(1, 1, 0);

    /**
     * Every check funnels through here, so the first false condition aborts the run with its
     * description prefixed by "hover: ".
     */
    private static void require(boolean value, String what) {
        if (!value) throw new IllegalStateException("hover: " + what);
    }

    /**
     * Layout: one block at the origin, the seat at SEAT, the controller at (4,0,0), lifts along z
     * 1 at x 0 up to lifts-1, and the engine at (3,0,0) when thrust is set. Lift kinds cycle by i
     * mod 3, so fixture(3, true) holds one of each kind and fixture(2, true) has no
     * vertical_hover_thruster.
     */
    private static VehicleStructure fixture(int lifts, boolean thrust) {
        List<VehicleStructure.Cell> cells = new ArrayList<VehicleStructure.Cell>();
        cells.add(new VehicleStructure.Cell(BlockPos.field_177992_a, Blocks.field_150348_b.func_176223_P(), null));
        cells.add(new VehicleStructure.Cell(SEAT, ModBlocks.PILOT_SEAT.func_176223_P(), null));
        cells.add(new VehicleStructure.Cell(new BlockPos(4, 0, 0),
            ModBlocks.VEHICLE_CONTROLLER.func_176223_P(), null));
        String[] lift = {"antigravity_plate", "repulsor_array", "vertical_hover_thruster"};
        for (int i = 0; i < lifts; i++) {
            Block block = Block.func_149684_b("evmevel:" + lift[i % lift.length]);
            // A missing or wrongly typed registration fails here with a clear message rather than
            // later inside the flight code.
            require(block instanceof BlockPropulsionLight, "lift registered");
            cells.add(new VehicleStructure.Cell(new BlockPos(i, 0, 1),
                block.func_176223_P(), null));
        }
        if (thrust) {
            Block engine = Block.func_149684_b("evmevel:impulse_engine");
            cells.add(new VehicleStructure.Cell(new BlockPos(3, 0, 0),
                engine.func_176223_P(), null));
        }
        return new VehicleStructure(cells, SEAT, EnumFacing.NORTH, 1);
    }

    /**
     * Expects a server world and a player the fixtures can seat. The steps run in order, and later
     * steps reuse the craft's position, target and yaw left by earlier ones.
     */
    static void check(net.minecraft.world.WorldServer world, net.minecraft.entity.player.EntityPlayerMP player) throws Exception {
        // Rewrites every position in the box, giving the y 100 layer one state and all other
        // layers another, with flag 2 on each write.
        for (BlockPos pos : BlockPos.func_177980_a(BASE.func_177982_a(-2, -1, -2), BASE.func_177982_a(7, 12, 5))) {
            world.func_175726_f(pos);
            world.func_180501_a(pos, pos.func_177956_o() == 100
                ? Blocks.field_150348_b.func_176223_P() : Blocks.field_150350_a.func_176223_P(), 2);
        }
        // Directional propulsion checks run on the freshly prepared box before any hover fixture
        // exists.
        DirectionalPropulsionRuntimeChecks.run(world);
        // One call every 16 blocks from -32 to 32 on both x and z around BASE, which makes 25
        // positions.
        for (int x = -32; x <= 32; x += 16) {
            for (int z = -32; z <= 32; z += 16) {
                world.func_175726_f(BASE.func_177982_a(x, 0, z));
            }
        }
        // Exact lift-count boundary and authoritative thruster requirement.
        require(!VehicleFlight.canHover(fixture(2, true), 1.0)
            && VehicleFlight.canHover(fixture(3, true), 1.0), "three mixed lift blocks required");
        // requireThruster must throw IllegalArgumentException for three lifts without an engine.
        // Any other exception type escapes check instead.
        boolean denied = false;
        try {
            VehicleFlight.requireThruster(fixture(3, false));
        } catch (IllegalArgumentException expected) {
            denied = true;
        }
        require(denied, "lift blocks cannot substitute propulsion");
        // The same lifts with an engine must pass without throwing.
        VehicleFlight.requireThruster(fixture(3, true));
        // At entity level, rejection shows as setHover returning false, not as an exception. Two
        // lifts fall below the three-lift minimum.
        EntityGroundVehicle insufficient = new EntityGroundVehicle(world);
        insufficient.install(fixture(2, true));
        insufficient.func_70107_b(BASE.func_177958_n(), BASE.func_177956_o(), BASE.func_177952_p());
        require(!insufficient.setHover(true), "two lifts reject Hover");
        // Removed as soon as its check ends, since every later fixture is placed at the same BASE
        // position.
        insufficient.func_70106_y();
        // Forward movement thrusters are a separate contract from hover lift.
        EntityGroundVehicle noThrust = new EntityGroundVehicle(world);
        // Three lifts meet the lift count, so this rejection comes only from the missing engine.
        noThrust.install(fixture(3, false));
        noThrust.func_70107_b(BASE.func_177958_n(), BASE.func_177956_o(), BASE.func_177952_p());
        require(!noThrust.setHover(true), "Hover rejects missing forward thruster");
        noThrust.func_70106_y();

        // Manual clearance boundary, visual state, mechanics, and save/load.
        EntityGroundVehicle craft = new EntityGroundVehicle(world);
        craft.install(fixture(3, true));
        craft.func_70107_b(BASE.func_177958_n(), BASE.func_177956_o(), BASE.func_177952_p());
        // Player position saved so the finally block can put the player back after boarding and
        // dismounting.
        double px = player.field_70165_t, py = player.field_70163_u, pz = player.field_70161_v;
        try {
            // Resting at BASE, the craft must sit on the floor with clearance within 1e-6 of zero.
            require(Math.abs(VehicleFlight.clearance(craft)) < 1.0E-6, "ground contact clearance");
            // In Taxi, each lift cell must be unpowered and report zero brightness even when
            // offered a base of 15.
            for (VehicleStructure.Cell cell : craft.structure.cells) {
                if (!VehicleFlight.lift(cell.state.func_177230_c())) continue;
                require(!craft.view.func_180495_p(cell.pos).func_177229_b(BlockPropulsionLight.POWERED)
                    && craft.view.propulsionBrightness(cell.pos, 15) == 0,
                    "Taxi suppresses lift light");
            }
            require(craft.setHover(true) && craft.view.hover, "activate Hover");
            for (VehicleStructure.Cell cell : craft.structure.cells) {
                if (!VehicleFlight.lift(cell.state.func_177230_c())) continue;
                IBlockState state = craft.view.func_180495_p(cell.pos);
                // The stored state is refined through the block's own func_176221_a against the
                // view, so the properties checked are those the block reports in place.
                state = state.func_177230_c().func_176221_a(state, craft.view, cell.pos);
                require(state.func_177229_b(BlockPropulsionLight.POWERED)
                    && !state.func_177229_b(BlockPropulsionLight.PARTICLES)
                    && craft.view.propulsionBrightness(cell.pos, 0) == 15,
                    "Hover illuminates lift without ambient particle spray");
                require(state.func_185911_a(craft.view, cell.pos, EnumFacing.UP) == 0,
                    "lift does not emit redstone");
            }
            require(VehicleFlight.canParkHover(craft),
                "grounded wheeled Hover may park directly without changing its level pose");
            // Clearance is computed while still grounded, then the craft is raised 3.01 blocks.
            // Parking must then throw with a message containing "descend" and leave nothing
            // pending. farDenied stays false if nothing is thrown or the message lacks that word.
            craft.groundClearance();
            craft.func_70107_b(BASE.func_177958_n(), BASE.func_177956_o() + 3.01,
                BASE.func_177952_p());
            boolean farDenied = false;
            try {
                VehicleTransfer.park(world, craft,
                    new BlockPos(craft.field_70165_t, craft.field_70163_u, craft.field_70161_v), null);
            } catch (Exception expected) {
                farDenied = expected.getMessage() != null
                    && expected.getMessage().contains("descend");
            }
            require(farDenied && !VehicleTransfer.pending(world),
                "direct Hover parking refuses above three blocks before journaling");
            // Taxi must be refused at 3.01 even though clearance was last computed at ground
            // level.
            require(!craft.setHover(false),
                "Taxi rejects above three blocks despite prior cached ground contact");
            // At exactly 3 blocks both parking and Taxi must be accepted, so the boundary is
            // inclusive.
            craft.func_70107_b(BASE.func_177958_n(), BASE.func_177956_o() + 3,
                BASE.func_177952_p());
            require(VehicleFlight.canParkHover(craft),
                "direct Hover parking accepts exactly three blocks with gear extended");
            require(craft.setHover(false) && !craft.view.hover, "Taxi accepts exactly three blocks");
            craft.func_70107_b(BASE.func_177958_n(), BASE.func_177956_o() + 4, BASE.func_177952_p());
            require(craft.setHover(true), "Hover activates aloft");
            // Each invoke of this private method is one simulated tick, independent of the
            // server's own ticking.
            java.lang.reflect.Method advance = EntityGroundVehicle.class
                .getDeclaredMethod("advance", boolean.class);
            advance.setAccessible(true);
            double altitude = craft.field_70163_u;
            // Twenty unpiloted ticks must leave the height unchanged within 1e-6.
            for (int i = 0; i < 20; i++) advance.invoke(craft, Boolean.FALSE);
            require(Math.abs(craft.field_70163_u - altitude) < 1.0E-6, "unoccupied Hover holds altitude");
            double turnX = craft.field_70165_t, turnZ = craft.field_70161_v;
            float turnYaw = craft.field_70177_z;
            // Zero forward input with steer 1: after 20 ticks yaw must move more than 20 degrees
            // while x, y and z stay within 1e-8.
            craft.autopilotControls((byte) 0, (byte) 1, false);
            for (int i = 0; i < 20; i++) advance.invoke(craft, Boolean.TRUE);
            require(Math.abs(craft.field_70177_z - turnYaw) > 20.0F
                && Math.abs(craft.field_70165_t - turnX) < 1.0E-8
                && Math.abs(craft.field_70161_v - turnZ) < 1.0E-8
                && Math.abs(craft.field_70163_u - altitude) < 1.0E-8,
                "stationary Hover rotates without translation");
            craft.autopilotControls((byte) 0, (byte) 0, false);
            for (int i = 0; i < 10; i++) advance.invoke(craft, Boolean.FALSE);
            // func_184220_m must return true, or the piloted checks that follow would run without
            // a rider.
            require(player.func_184220_m(craft), "pilot boards fixture");
            // Five calls along z from -64 to 0 at BASE, made before the high-altitude speed run.
            for (int z = -64; z <= 0; z += 16) {
                world.func_175726_f(BASE.func_177982_a(0, 0, z));
            }
            float priorYaw = craft.field_70177_z;
            // Moved to y 220 with a matching target and yaw 0, so the speed checks run at a steady
            // height.
            craft.func_70107_b(BASE.func_177958_n(), 220.0, BASE.func_177952_p());
            craft.hoverTarget = 220.0;
            craft.field_70177_z = 0.0F;
            craft.autopilotControls((byte) 1, (byte) 0, false);
            // After 48 ticks of full forward input, driveSpeed must settle at exactly 0.8 per
            // tick, which is 16 blocks per second at 20 ticks per second.
            for (int i = 0; i < 48; i++) advance.invoke(craft, Boolean.TRUE);
            double cruise = craft.driveSpeed;
            require(Math.abs(cruise - 0.8) < 1.0E-8,
                "normal Hover reaches sixteen blocks per second");
            // The four-argument form passes true for Sprint. After 8 ticks the speed must be 0.8 ×
            // 1.25 = 1.0 per tick, the 20 blocks per second ceiling.
            craft.flightInput(player, (byte) 0, false, true);
            for (int i = 0; i < 8; i++) advance.invoke(craft, Boolean.TRUE);
            require(craft.driveSpeed <= 1.0
                && Math.abs(craft.driveSpeed - cruise * 1.25) < 1.0E-8,
                "Sprint adds twenty-five percent up to twenty blocks per second");
            craft.flightInput(player, (byte) 0, false, false);
            // Twenty ticks after Sprint is released, speed must be back at exactly the cruise
            // value.
            for (int i = 0; i < 20; i++) advance.invoke(craft, Boolean.TRUE);
            require(Math.abs(craft.driveSpeed - cruise) < 1.0E-8,
                "releasing Sprint restores normal Hover speed");
            // Stopped, and position, target and yaw restored, so the vertical checks start from
            // the held altitude.
            craft.stopForParking();
            craft.func_70107_b(BASE.func_177958_n(), altitude, BASE.func_177952_p());
            craft.hoverTarget = altitude;
            craft.field_70177_z = priorYaw;
            // Exactly two exhaust cells are expected: the impulse engine and the
            // vertical_hover_thruster. The other two lift kinds are excluded by registry path
            // prefix.
            require(craft.structure.exhaustCells.size() == 2,
                "movement exhaust includes impulse and vertical thrusters only");
            for (VehicleStructure.Cell cell : craft.structure.exhaustCells) {
                String path = cell.state.func_177230_c().getRegistryName().func_110623_a();
                require(!path.startsWith("antigravity_plate")
                    && !path.startsWith("repulsor_array"),
                    "passive lift blocks do not emit forward-movement particles");
            }
            // Ten ticks of climb input must gain more than 2.5 blocks, which averages over 0.25
            // per tick.
            craft.flightInput(player, (byte) 1, false);
            for (int i = 0; i < 10; i++) advance.invoke(craft, Boolean.TRUE);
            require(craft.field_70163_u > altitude + 2.5,
                "vertical input reaches the faster ascent rate");
            craft.flightInput(player, (byte) 0, false);
            // Forty ticks after release, the craft must settle within 0.001 of hoverTarget, so the
            // target has followed the climb.
            for (int i = 0; i < 40; i++) advance.invoke(craft, Boolean.TRUE);
            require(Math.abs(craft.field_70163_u - craft.hoverTarget) < 0.001,
                "released vertical input holds selected height");
            double raised = craft.field_70163_u;
            // Ten ticks of descent input must lose more than 2.5 blocks from the raised height.
            craft.flightInput(player, (byte) -1, false);
            for (int i = 0; i < 10; i++) advance.invoke(craft, Boolean.TRUE);
            require(craft.field_70163_u < raised - 2.5,
                "vertical input reaches the faster descent rate");
            craft.flightInput(player, (byte) 0, false);
            // The compound written from craft is read into a fresh entity, which must come back in
            // Hover with the same target within 1e-6.
            NBTTagCompound saved = craft.func_189511_e(new NBTTagCompound());
            EntityGroundVehicle restored = new EntityGroundVehicle(world);
            restored.func_70020_e(saved);
            require(restored.hover && restored.view.hover
                    && Math.abs(restored.hoverTarget - craft.hoverTarget) < 1.0E-6,
                "entity save restores Hover and altitude target");
            restored.func_70106_y();
            // Manual Hover retains its present position when explicitly exited.
            craft.autopilotControls((byte) 1, (byte) 1, false);
            craft.flightInput(player, (byte) 1, false);
            for (int i = 0; i < 8; i++) advance.invoke(craft, Boolean.TRUE);
            double heldX = craft.field_70165_t, heldY = craft.field_70163_u, heldZ = craft.field_70161_v;
            float heldYaw = craft.field_70177_z;
            require(craft.driveSpeed > 0.0 && craft.hoverTarget > craft.field_70163_u,
                "exit fixture is translating and climbing");
            // exitFlight must keep Hover, leave taxiReturnPending false, latch hoverTarget to the
            // exact current y, and zero both driveSpeed and field_70181_x.
            craft.exitFlight(player);
            require(craft.hover && !craft.taxiReturnPending
                    && craft.hoverTarget == heldY && craft.driveSpeed == 0.0
                    && craft.field_70181_x == 0.0,
                "explicit Hover exit stops and latches present height");
            // The pose after 40 unpiloted ticks is compared with ==, so any drift at all fails.
            for (int i = 0; i < 40; i++) advance.invoke(craft, Boolean.FALSE);
            require(craft.field_70165_t == heldX && craft.field_70163_u == heldY && craft.field_70161_v == heldZ
                    && craft.field_70177_z == heldYaw,
                "unoccupied craft holds exact exit pose");
            require(player.func_184220_m(craft), "pilot reboards hold fixture");
            // Reboard, steer and descend for 4 ticks, then dismount with func_184210_p rather than
            // exitFlight. Twenty more ticks must leave x, y and z exactly unchanged.
            craft.autopilotControls((byte) 1, (byte) -1, false);
            craft.flightInput(player, (byte) -1, false);
            for (int i = 0; i < 4; i++) advance.invoke(craft, Boolean.TRUE);
            heldX = craft.field_70165_t; heldY = craft.field_70163_u; heldZ = craft.field_70161_v;
            player.func_184210_p();
            for (int i = 0; i < 20; i++) advance.invoke(craft, Boolean.FALSE);
            require(craft.field_70165_t == heldX && craft.field_70163_u == heldY && craft.field_70161_v == heldZ,
                "ordinary manual Hover dismount also holds position");
            // A separate Taxi craft 4 blocks up gets steer input with zero speed. Its yaw must
            // stay exactly unchanged, unlike the Hover rotation checked earlier.
            EntityGroundVehicle taxi = new EntityGroundVehicle(world);
            taxi.install(fixture(3, true));
            taxi.func_70107_b(BASE.func_177958_n(), BASE.func_177956_o() + 4,
                BASE.func_177952_p());
            taxi.autopilotControls((byte) 0, (byte) 1, false);
            try {
                float taxiYaw = taxi.field_70177_z;
                for (int i = 0; i < 10; i++) advance.invoke(taxi, Boolean.TRUE);
                require(taxi.field_70177_z == taxiYaw,
                    "Taxi retains speed-dependent steering at rest");
            } finally {
                taxi.func_70106_y();
            }
            // Both helper checks run while craft still exists, and the finally below runs whether
            // they pass or throw.
            autopilotExit(world, player);
            landingGear(world, advance);
        } finally {
            // transferInProgress is set before dismount and removal, the same order autopilotExit
            // uses for its own teardown.
            craft.transferInProgress = true;
            if (player.func_184187_bx() == craft) player.func_184210_p();
            craft.func_70106_y();
            player.func_70634_a(px, py, pz);
            // Clears the same box that check prepared at its start.
            for (BlockPos pos : BlockPos.func_177980_a(BASE.func_177982_a(-2, -1, -2), BASE.func_177982_a(7, 12, 5))) {
                world.func_175698_g(pos);
            }
        }
        // Printed only when every check above, including both helpers, completed without throwing.
        System.out.println(
            "[evmevel][reprolab] hover-world PASS mixed-lift-count thruster-required "
                + "Taxi-boundary fresh-clearance grounded-direct-parking lift-visuals no-redstone "
                + "hold-height stationary-yaw ascend descend save-reload "
                + "explicit-normal-exit-hold autopilot-exit-continues");
    }

    /**
     * Builds the three-lift fixture plus an autopilot block at (4,0,1) carrying the tile's written
     * compound, places it 5 blocks up and enables autopilot. Speed, motion and target are set to
     * known values, and exitFlight must leave all of them exactly as they were, unlike the manual
     * exit checked in check.
     */
    private static void autopilotExit(WorldServer world,
            net.minecraft.entity.player.EntityPlayerMP player) {
        List<VehicleStructure.Cell> cells =
            new ArrayList<VehicleStructure.Cell>(fixture(3, true).cells);
        BlockPos control = new BlockPos(4, 0, 1);
        TileEntityAutopilot tile = new TileEntityAutopilot();
        tile.func_174878_a(control);
        cells.add(new VehicleStructure.Cell(control, ModBlocks.AUTOPILOT.func_176223_P(),
            tile.func_189515_b(new NBTTagCompound())));
        EntityGroundVehicle automatic = new EntityGroundVehicle(world);
        automatic.install(new VehicleStructure(cells, SEAT, EnumFacing.NORTH, 1));
        automatic.func_70107_b(BASE.func_177958_n(), BASE.func_177956_o() + 5,
            BASE.func_177952_p());
        require(automatic.setHover(true), "autopilot exit Hover fixture");
        // The autopilot is enabled only after setHover has succeeded on this fixture.
        automatic.autopilot.controller().setEnabled(true);
        try {
            require(player.func_184220_m(automatic), "pilot boards autopilot fixture");
            // Exact == comparisons are used below because exitFlight must leave these fields
            // untouched.
            automatic.driveSpeed = 0.2;
            automatic.field_70159_w = 0.1;
            automatic.field_70181_x = 0.1;
            automatic.hoverTarget = automatic.field_70163_u + 2.0;
            double target = automatic.hoverTarget;
            automatic.exitFlight(player);
            require(automatic.autopilot.enabled() && automatic.driveSpeed == 0.2
                    && automatic.field_70159_w == 0.1 && automatic.field_70181_x == 0.1
                    && automatic.hoverTarget == target,
                "autopilot retains movement and height target when pilot exits");
        } finally {
            // The player is only dismounted here; check's finally restores the player's position
            // afterwards.
            automatic.transferInProgress = true;
            if (player.func_184187_bx() == automatic) player.func_184210_p();
            automatic.func_70106_y();
        }
    }

    /**
     * Uses the first registered BlockTelescopicLandingGear. Its tile compound is set to Progress
     * 1.0, ExtensionPixels 16 and RedstoneMode 0, and its state to EXTENDED true, so the gear
     * starts fully out at (4,0,1).
     */
    private static void landingGear(WorldServer world, java.lang.reflect.Method advance)
            throws Exception {
        BlockTelescopicLandingGear block = null;
        for (Block candidate : Block.field_149771_c) {
            if (candidate instanceof BlockTelescopicLandingGear) {
                block = (BlockTelescopicLandingGear) candidate;
                break;
            }
        }
        require(block != null, "telescopic landing gear fixture registered");
        BlockPos pos = new BlockPos(4, 0, 1);
        TileEntityLandingGear tile = new TileEntityLandingGear();
        tile.func_174878_a(pos);
        NBTTagCompound data = tile.func_189515_b(new NBTTagCompound());
        data.func_74776_a("Progress", 1.0F);
        data.func_74768_a("ExtensionPixels", 16);
        data.func_74768_a("RedstoneMode", 0);
        List<VehicleStructure.Cell> cells =
            new ArrayList<VehicleStructure.Cell>(fixture(3, true).cells);
        cells.add(new VehicleStructure.Cell(pos,
            block.func_176223_P().func_177226_a(BlockTelescopicLandingGear.EXTENDED, Boolean.TRUE),
            data));
        EntityGroundVehicle craft = new EntityGroundVehicle(world);
        craft.install(new VehicleStructure(cells, SEAT, EnumFacing.NORTH, 1));
        craft.func_70107_b(BASE.func_177958_n(), BASE.func_177956_o() + 4, BASE.func_177952_p());
        try {
            require(VehicleLandingGear.extended(craft) && craft.setHover(true),
                "extended gear enters Hover");
            // The target of 98 lies three blocks below BASE and under the floor layer, so only
            // terrain contact can stop the 80-tick descent.
            craft.hoverTarget = BASE.func_177956_o() - 3;
            for (int i = 0; i < 80; i++) advance.invoke(craft, false);
            // The lowest point of the collision bounds must land in [100.999999, 101.01), that is,
            // on top of the y 100 layer.
            require(craft.collision.bounds.field_72338_b + craft.field_70163_u >= 100.999999
                    && craft.collision.bounds.field_72338_b + craft.field_70163_u < 101.01,
                "extended gear stops descent at terrain instead of clipping through");
            // Retraction is allowed in Hover, and the animation must fully reach 0 before Taxi is
            // then refused.
            require(VehicleLandingGear.setExtended(craft, pos, false),
                "Hover allows retraction");
            animateGear(craft, pos, 0.0F);
            // A retracted telescopic leg is not part of an authorized Taxi parking.
            require(!craft.setHover(false),
                "retracted gear prevents Taxi conversion near ground");
            // Returned to 4 blocks up with the target at its current y, so the craft holds there
            // while the gear extends.
            craft.func_70107_b(BASE.func_177958_n(), BASE.func_177956_o() + 4, BASE.func_177952_p());
            craft.hoverTarget = craft.field_70163_u;
            require(VehicleLandingGear.setExtended(craft, pos, true),
                "Hover allows extension");
            animateGear(craft, pos, 1.0F);
            // With the gear fully out, Taxi is accepted, after which retraction must be refused
            // and the gear must still read as extended.
            require(craft.setHover(false),
                "fully extended gear permits Taxi at three-block clearance");
            require(!VehicleLandingGear.setExtended(craft, pos, false)
                    && VehicleLandingGear.extended(craft),
                "Taxi refuses gear retraction");
        } finally {
            craft.func_70106_y();
        }
        System.out.println(
            "[evmevel][reprolab] hover-gear PASS extended-terrain-contact "
                + "deferred-animation exact-collision retracted-Taxi-denied "
                + "Taxi-retraction-denied");
    }

    /**
     * Calls tick every 2 ms until progress equals target exactly, or until 10 seconds pass. It
     * then requires the endpoint to be reached, the collision cache miss count to be unchanged,
     * and the current collision boxes to equal those built fresh from the view.
     */
    private static void animateGear(EntityGroundVehicle craft, BlockPos pos, float target)
            throws Exception {
        TileEntityLandingGear tile =
            (TileEntityLandingGear) craft.view.func_175625_s(pos);
        long misses = craft.collisionCache.misses();
        // 10_000_000_000 ns is 10 seconds, measured with System.nanoTime.
        long deadline = System.nanoTime() + 10_000_000_000L;
        while (tile.progress != target && System.nanoTime() < deadline) {
            VehicleLandingGear.tick(craft);
            Thread.sleep(2L);
        }
        require(tile.progress == target, "gear animation reaches requested endpoint");
        require(craft.collisionCache.misses() == misses,
            "gear animation never builds missing geometry synchronously");
        require(craft.collision.boxes.equals(new VehicleCollision(craft.view).boxes),
            "animated gear rendering pose has exact matching collision");
    }

    /**
     * Only static checks live here, so no instance is ever created.
     */
    private HoverRuntimeChecks() {
    }
}
