/*
 * Runs server-side checks of vehicle autopilot behaviour against a live WorldServer: it builds
 * marker routes, waypoints and small vehicles, ticks the autopilot and calls require, which throws
 * at the first broken expectation. run is the entry point; it drives a two-cell craft along an
 * L-shaped route, then hands separate x offsets of the same base to headingAndLookahead,
 * diagonalAndLoop and blockWaypoint, and also runs modeChannels. routeCraft, marker, clearRoute
 * and sensor build and measure fixtures, while reload imitates a save and load by moving autopilot
 * NBT into a fresh entity. The private lookahead of VehicleAutopilot is reached by reflection and
 * compared with legacyLookahead, a cell-by-cell baseline.
 */
package com.evmevel.client;

import com.evmevel.EvmeVel;
import com.evmevel.blocks.BlockNonWheeledLandingGear;
import com.evmevel.blocks.BlockPilotSeat;
import com.evmevel.blocks.BlockTelescopicLandingGear;
import com.evmevel.blocks.BlockVandorDirectional;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.network.MessagePilotModes;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.RedstoneChannelMember;
import com.evmevel.redstone.RedstoneChannels;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntityAutopilot;
import com.evmevel.tiles.TileEntityLandingGear;
import com.evmevel.tiles.TileEntityPilotSeat;
import com.evmevel.tiles.TileEntityWaypoint;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleAutopilot;
import com.evmevel.vehicle.VehicleLookup;
import com.evmevel.vehicle.VehicleScan;
import com.evmevel.vehicle.VehicleService;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleTransfer;
import com.evmevel.vehicle.VehicleTransferRuntimeChecks;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.block.Block;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.WorldServer;
import net.minecraft.world.chunk.Chunk;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.relauncher.Side;

/**
 * Holds no state; each check builds its own fixtures from the world and base it is given, so the
 * checks can run one after another on one world.
 */
final class AutopilotRuntimeChecks {
    /**
     * Each failed expectation becomes an IllegalStateException prefixed "autopilot: ". Nothing
     * catches it here, so the first failure ends the whole run and the later checks never execute.
     */
    private static void require(boolean value, String reason) {
        if (!value) throw new IllegalStateException("autopilot: " + reason);
    }

    /**
     * Declared to throw Exception because the sub-checks reach the private lookahead method by
     * reflection.
     */
    static void run(WorldServer world) throws Exception {
        BlockPos base = new BlockPos(720, 100, 48);
        // Sweeps the box from (-4,-1,-4) to (10,5,10) around base before building. The same box is
        // swept again once the craft is discarded, so later checks start from the same empty area.
        for (BlockPos p : BlockPos.func_177980_a(base.func_177982_a(-4, -1, -4), base.func_177982_a(10, 5, 10))) world.func_175698_g(p);
        // Builds an L-shaped route one level below base: four markers along +x (x 0..3), then
        // three along +z from the corner at x 3 (z 1..3). The corner is (3,-1,0) and the route end
        // is (3,-1,3).
        for (int x = 0; x <= 3; x++) world.func_180501_a(base.func_177982_a(x, -1, 0), Blocks.field_192443_dR.func_176223_P(), 2);
        for (int z = 1; z <= 3; z++) world.func_180501_a(base.func_177982_a(3, -1, z), Blocks.field_192443_dR.func_176223_P(), 2);
        // The waypoint replaces the corner marker, so the first stop falls exactly on the corner
        // and the parked x must be base x + 3.
        BlockPos waypoint = base.func_177982_a(3, -1, 0);
        world.func_180501_a(waypoint, ModBlocks.WAYPOINT.func_176223_P(), 2);
        TileEntityWaypoint stop = (TileEntityWaypoint) world.func_175625_s(waypoint);
        // With auto departure off, the craft must stay parked until the check departs it
        // explicitly.
        stop.autoDepart = false;
        // Two-cell hull: the autopilot sits at the origin facing WEST and the pilot seat sits one
        // block above it facing EAST, the reverse of the autopilot.
        TileEntityPilotSeat seat = new TileEntityPilotSeat(); seat.func_174878_a(new BlockPos(0, 1, 0));
        TileEntityAutopilot autopilot = new TileEntityAutopilot(); autopilot.func_174878_a(BlockPos.field_177992_a);
        List<VehicleStructure.Cell> cells = Arrays.asList(new VehicleStructure.Cell(BlockPos.field_177992_a, ModBlocks.AUTOPILOT.func_176223_P().func_177226_a(BlockVandorDirectional.FACING, EnumFacing.WEST), autopilot.func_189515_b(new NBTTagCompound())), new VehicleStructure.Cell(new BlockPos(0, 1, 0), ModBlocks.PILOT_SEAT.func_176223_P().func_177226_a(BlockPilotSeat.FACING, EnumFacing.EAST), seat.func_189515_b(new NBTTagCompound())));
        EntityGroundVehicle craft = new EntityGroundVehicle(world); craft.install(new VehicleStructure(cells, new BlockPos(0, 1, 0), EnumFacing.EAST, 1));
        craft.func_70107_b(base.func_177958_n(), base.func_177956_o(), base.func_177952_p()); TileEntityAutopilot controller = craft.autopilot.controller();
        // A true-then-false channel signal is a short pulse. The journey must latch, so the
        // controller stays enabled after the signal falls.
        controller.setChannelSignal(true); controller.setChannelSignal(false); require(controller.enabled(), "short pulse latches journey");
        // Sixty ticks are enough to cover the three blocks to the corner. Parking must not disable
        // the controller, and x must land within .025 of base x + 3.
        for (int i = 0; i < 60; i++) craft.autopilot.tick(); require(controller.enabled() && controller.status.equals("Parked at waypoint") && Math.abs(craft.field_70165_t - base.func_177958_n() - 3) < .025, "pulse parks at waypoint without disabling");
        // Compared with == and no tolerance: with autoDepart false, ten more ticks must leave x
        // unchanged.
        double parkedX = craft.field_70165_t; for (int i = 0; i < 10; i++) craft.autopilot.tick(); require(craft.field_70165_t == parkedX, "disabled auto departure stays parked");
        // Arrived is backdated by 40 ticks before the reload. This shows that the first tick after
        // the reload keeps the stored timestamp instead of restarting the timer, and that Waiting
        // still names this waypoint.
        NBTTagCompound waitingState = craft.autopilot.write(); waitingState.func_74772_a("Arrived", world.func_82737_E() - 40L); craft.autopilot.read(waitingState); craft = reload(craft); controller = craft.autopilot.controller(); craft.autopilot.tick(); require(craft.autopilot.write().func_74763_f("Arrived") == waitingState.func_74763_f("Arrived") && craft.autopilot.write().func_74763_f("Waiting") == waypoint.func_177986_g(), "waypoint arrival timer and parked state survive reload");
        // Switches the waypoint to stop mode 2 with hover height 8 and lifts the craft to that
        // height, setting hover on both the entity and its view so they agree.
        stop.stopMode = 2; stop.hoverHeight = 8; craft.hover = true; craft.view.hover = true; craft.hoverTarget = base.func_177956_o() + 8; craft.func_70107_b(craft.field_70165_t, base.func_177956_o() + 8, craft.field_70161_v);
        // The hover stop must stay active and parked at 8 blocks. Afterwards hover is cleared and
        // the craft drops back to base height, so the next step starts on the ground.
        for (int i = 0; i < 10; i++) craft.autopilot.tick(); require(controller.enabled() && controller.status.equals("Parked at waypoint") && craft.hover, "stopped Hover waypoint remains active above four blocks"); craft.hover = false; craft.view.hover = false; craft.func_70107_b(craft.field_70165_t, base.func_177956_o(), craft.field_70161_v);
        // A screen departure must not leave the controller powered. After ten ticks the yaw must
        // lie strictly between 0 and 90, which puts the craft partway through the corner turn, and
        // it is reloaded right there so the turn state has to survive.
        stop.stopMode = 1; craft.autopilot.pulseDeparture(); require(!controller.powered(), "screen departure does not latch redstone high"); for (int i = 0; i < 10; i++) craft.autopilot.tick(); require(craft.field_70177_z > 0 && craft.field_70177_z < 90, "midcorner reload fixture"); craft = reload(craft); controller = craft.autopilot.controller();
        for (int i = 0; i < 90; i++) craft.autopilot.tick();
        // Ninety more ticks carry the craft down the +z leg. End of route disables the controller,
        // and z must be within .025 of base z + 3.
        require(!controller.enabled() && controller.status.equals("End of route") && Math.abs(craft.field_70161_v - base.func_177952_p() - 3) < .025, "held signal passes waypoint, turns corner and stops at route end");
        // Yaw is reset to 0 and the craft is placed 16 blocks above base. The restart must be
        // accepted here, while 17 blocks is rejected below, so the clearance limit includes 16.
        craft.field_70177_z = 0; craft.func_70107_b(base.func_177958_n(), base.func_177956_o() + 16, base.func_177952_p()); controller.setEnabled(true); craft.autopilot.tick(); require(controller.enabled(), "route accepts exactly sixteen blocks of sensor clearance");
        // An extra marker at (0,-1,1) gives the start cell two route neighbours, +x and +z. Yaw is
        // then set to 90.
        controller.setEnabled(false); craft.autopilot.tick(); world.func_180501_a(base.func_177982_a(0, -1, 1), Blocks.field_192443_dR.func_176223_P(), 2); craft.field_70177_z = 90; craft.func_70107_b(base.func_177958_n(), base.func_177956_o() + 16, base.func_177952_p());
        // The seat faces EAST in the structure, so yaw 90 turns its forward to +z. The restart
        // must pick that branch, which shows up as z increasing.
        controller.setEnabled(true); craft.autopilot.tick(); require(craft.field_70161_v > base.func_177952_p() + .01, "restart derives route direction from current facing");
        // One block higher than the accepted case, the first tick disables the route with "Ground
        // out of range".
        craft.func_70107_b(base.func_177958_n(), base.func_177956_o() + 17, base.func_177952_p()); craft.autopilot.tick(); require(!controller.enabled() && controller.status.equals("Ground out of range"), "route disables above sixteen blocks of sensor clearance");
        // The value -3 written to surface 0 must read back after an NBT round trip as the Vehicle
        // Status choice, tested on a fresh selector.
        TileEntityAnimatedScreenSelector screen = new TileEntityAnimatedScreenSelector(); screen.setSurfaceTexture(0, -3); NBTTagCompound saved = screen.func_189515_b(new NBTTagCompound()); TileEntityAnimatedScreenSelector restored = new TileEntityAnimatedScreenSelector(); restored.func_145839_a(saved); require(restored.hasVehicleStatus(0), "Vehicle Status screen choice persists");
        // Discards the craft and sweeps the area, then runs the sub-checks at x + 100, x + 160 and
        // x + 40; modeChannels needs no world.
        craft.func_70106_y(); for (BlockPos p : BlockPos.func_177980_a(base.func_177982_a(-4, -1, -4), base.func_177982_a(10, 5, 10))) world.func_175698_g(p); headingAndLookahead(world, base.func_177982_a(100, 0, 0)); diagonalAndLoop(world, base.func_177982_a(160, 0, 0)); modeChannels(); blockWaypoint(world, base.func_177982_a(40, 0, 0));
        // Reached only when every require above and in the sub-checks has passed.
        EvmeVel.logger.info("Autopilot runtime checks PASS: pulse, waypoint stop, held signal, corner, route end, clearance, Pilot Seat heading, granular lookahead, waypoint boundary, collision, status persistence, mode channels and Block departure");
    }

    /**
     * Same as the full overload with a symmetric hull.
     */
    private static EntityGroundVehicle routeCraft(WorldServer world, BlockPos base, EnumFacing forward, float yaw) {
        return routeCraft(world, base, forward, yaw, false);
    }
    /**
     * Builds an enabled two-cell craft: the autopilot sits at the origin facing opposite to
     * forward and the seat sits directly above facing forward. Each cell's NBT is written after
     * the tile's position is set. The craft comes back already enabled, so its first tick starts
     * the journey.
     */
    private static EntityGroundVehicle routeCraft(WorldServer world, BlockPos base, EnumFacing forward, float yaw, boolean asymmetric) {
        TileEntityAutopilot tile = new TileEntityAutopilot(); tile.func_174878_a(BlockPos.field_177992_a);
        BlockPos seatPos = BlockPos.field_177992_a.func_177984_a(); TileEntityPilotSeat seat = new TileEntityPilotSeat(); seat.func_174878_a(seatPos);
        List<VehicleStructure.Cell> cells = new ArrayList<>(Arrays.asList(
            new VehicleStructure.Cell(BlockPos.field_177992_a, ModBlocks.AUTOPILOT.func_176223_P().func_177226_a(BlockVandorDirectional.FACING, forward.func_176734_d()), tile.func_189515_b(new NBTTagCompound())),
            new VehicleStructure.Cell(seatPos, ModBlocks.PILOT_SEAT.func_176223_P().func_177226_a(BlockPilotSeat.FACING, forward), seat.func_189515_b(new NBTTagCompound()))));
        // The extra cell carries no tile NBT. The asymmetric check later expects structure bounds
        // with max x 5 and max z 3, so the hull reaches well away from the autopilot sensor at the
        // origin.
        if (asymmetric) cells.add(new VehicleStructure.Cell(new BlockPos(4, 0, 2), Blocks.field_150339_S.func_176223_P(), null));
        EntityGroundVehicle craft = new EntityGroundVehicle(world); craft.install(new VehicleStructure(cells, seatPos, forward, 1)); craft.field_70177_z = yaw;
        craft.func_70107_b(base.func_177958_n(), base.func_177956_o(), base.func_177952_p()); craft.autopilot.controller().setEnabled(true); return craft;
    }
    /**
     * Sweeps ±12 horizontally and -1..5 vertically around base. That covers the largest route
     * built here, the staircase, which reaches 8 cells forward and 8 sideways.
     */
    private static void clearRoute(WorldServer world, BlockPos base) { for (BlockPos p : BlockPos.func_177980_a(base.func_177982_a(-12, -1, -12), base.func_177982_a(12, 5, 12))) world.func_175698_g(p); }
    private static void marker(WorldServer world, BlockPos p) { world.func_180501_a(p, Blocks.field_192443_dR.func_176223_P(), 2); }
    /**
     * Returns the world position of the autopilot cell's centre, offset (.5,0,.5) before
     * craft.toWorld is applied. Route assertions measure this point, not the entity position,
     * which matters once the hull is asymmetric or rotated.
     */
    private static Vec3d sensor(EntityGroundVehicle craft) { return craft.toWorld(new Vec3d(craft.autopilot.controller().func_174877_v()).func_72441_c(.5, 0, .5)); }

    /**
     * Checks that the seat decides the heading, that lookahead steering follows stair-step routes
     * in all four horizontal facings, and that forks, collisions and unloaded targets stop the
     * craft.
     */
    private static void headingAndLookahead(WorldServer world, BlockPos base) throws Exception {
        for (EnumFacing forward : EnumFacing.field_176754_o) {
            clearRoute(world, base);
            // A straight route of four markers (steps 0..3) under base along forward.
            for (int step = 0; step <= 3; step++) marker(world, base.func_177977_b().func_177967_a(forward, step));
            EntityGroundVehicle craft = routeCraft(world, base, forward, 0);
            try {
                craft.autopilot.tick();
                // After one tick, the sensor's displacement from the start cell centre, dotted
                // with the forward vector, must exceed .01. The craft therefore moved along the
                // seat's forward even though the autopilot faces the other way.
                require(sensor(craft).func_178788_d(new Vec3d(base).func_72441_c(.5, 0, .5)).func_72430_b(new Vec3d(forward.func_176730_m())) > .01, "oppositely facing Autopilot follows Pilot Seat forward " + forward);
                for (int n = 0; n < 50 && craft.autopilot.enabled(); n++) craft.autopilot.tick();
                // The route must end with the sensor within .025 of the centre of step 3.
                require(!craft.autopilot.enabled() && craft.autopilot.controller().status.equals("End of route") && sensor(craft).func_72438_d(new Vec3d(base.func_177967_a(forward, 3)).func_72441_c(.5, 0, .5)) < .025, "cardinal Pilot Seat route completes forward " + forward);
            } finally { craft.func_70106_y(); }
        }
        // The route runs EAST while the seat faces NORTH in the structure, but the craft has yaw
        // 90. One tick must move +x and keep the yaw near 90, so the yaw rotates the seat's NORTH
        // to EAST, the same rule used for manual driving.
        clearRoute(world, base); for (int step = 0; step <= 3; step++) marker(world, base.func_177977_b().func_177967_a(EnumFacing.EAST, step));
        EntityGroundVehicle rotated = routeCraft(world, base, EnumFacing.NORTH, 90);
        try { rotated.autopilot.tick(); require(rotated.field_70165_t > base.func_177958_n() + .01 && Math.abs(rotated.field_70177_z - 90) < .001, "rotated Pilot Seat forward agrees with manual drive"); }
        finally { rotated.func_70106_y(); }
        for (EnumFacing forward : EnumFacing.field_176754_o) {
            clearRoute(world, base);
            // Stair-step route: from the start cell it alternates one step forward and one step to
            // side, for 8 pairs, giving 17 cells in route order.
            List<BlockPos> route = new ArrayList<>(); BlockPos at = base.func_177977_b(); route.add(at); marker(world, at); EnumFacing side = forward.func_176746_e();
            for (int i = 0; i < 8; i++) { at = at.func_177972_a(forward); route.add(at); marker(world, at); at = at.func_177972_a(side); route.add(at); marker(world, at); }
            // Index 8 is the cell after four forward/side pairs. The waypoint there uses stop mode
            // 1 with no auto departure.
            BlockPos stopPos = route.get(8); world.func_180501_a(stopPos, ModBlocks.WAYPOINT.func_176223_P(), 2); TileEntityWaypoint waypoint = (TileEntityWaypoint) world.func_175625_s(stopPos); waypoint.stopMode = 1; waypoint.autoDepart = false;
            EntityGroundVehicle craft = routeCraft(world, base, forward, 0, true); require(craft.structure.bounds.field_72336_d == 5 && craft.structure.bounds.field_72334_f == 3, "sensor is displaced two blocks from the asymmetric hull pivot");
            // granularMoving counts ticks where the sensor moved while the wrapped yaw was more
            // than .5 degrees from a multiple of 90; headings collects the distinct rounded yaws
            // seen.
            int granularMoving = 0; Set<Integer> headings = new HashSet<>(); boolean restored = false;
            try {
                // Capped at 320 ticks; it ends early once the status reads "Parked at waypoint".
                for (int n = 0; n < 320 && !craft.autopilot.controller().status.equals("Parked at waypoint"); n++) {
                    Vec3d before = sensor(craft); float yaw = craft.field_70177_z; craft.autopilot.tick(); Vec3d after = sensor(craft);
                    require(craft.autopilot.enabled(), "stair-step route stays enabled before waypoint " + forward + " status=" + craft.autopilot.controller().status);
                    // The sensor's x and z, floored at marker height, must be one of the route
                    // cells each tick. The lookahead may cut corners only within marked cells.
                    require(route.contains(new BlockPos(after.field_72450_a, base.func_177956_o() - 1, after.field_72449_c)), "lookahead sensor stays over exact marked cells " + forward + " at=" + after);
                    // The wrapped yaw difference per tick may not exceed 3 degrees, plus .001 for
                    // float error.
                    require(Math.abs(MathHelper.func_76142_g(craft.field_70177_z - yaw)) <= 3.001, "lookahead yaw change is bounded");
                    if (after.func_72438_d(before) > .001 && Math.abs(MathHelper.func_76142_g(craft.field_70177_z) % 90) > .5) { granularMoving++; headings.add(Math.round(craft.field_70177_z)); }
                    // On the first tick the craft must both advance and turn into (0,90), instead
                    // of stopping to make a cardinal turn in place.
                    if (n == 0) require(after.func_72438_d(before) > .01 && craft.field_70177_z > 0 && craft.field_70177_z < 90, "lookahead steers and advances together instead of stopping for a cardinal turn");
                    // The loop goes on with the restored craft, and the flag proves the reload
                    // happened before parking.
                    if (n == 20) { craft = reload(craft); restored = true; }
                }
                require(restored && granularMoving > 20 && headings.size() > 8, "staircase has granular moving headings and survives midroute reload " + forward);
                // The sensor is one block above the marker layer, so the waypoint centre is
                // compared at y + 1.
                require(craft.autopilot.controller().status.equals("Parked at waypoint") && sensor(craft).func_72438_d(new Vec3d(stopPos).func_72441_c(.5, 1, .5)) < .025, "lookahead reaches exact waypoint center " + forward);
                Vec3d stopped = sensor(craft); for (int n = 0; n < 10; n++) craft.autopilot.tick();
                // The 1e-8 bound means ten more parked ticks produce no drift at all.
                require(sensor(craft).func_72438_d(stopped) < 1e-8, "lookahead never crosses stopped waypoint");
                // A held channel signal (never set back to false) resumes the journey from the
                // stopped waypoint.
                craft.autopilot.controller().setChannelSignal(true);
                for (int n = 0; n < 320 && craft.autopilot.enabled(); n++) craft.autopilot.tick();
                require(!craft.autopilot.enabled() && craft.autopilot.controller().status.equals("End of route") && sensor(craft).func_72438_d(new Vec3d(route.get(route.size() - 1)).func_72441_c(.5, 1, .5)) < .025, "held signal resumes staircase and stops at exact route end " + forward);
            } finally { craft.func_70106_y(); }
        }
        // Fork fixture: markers at x 0..4 plus one more cell beside x 2, so the cell at x 2 has
        // two ways onward.
        clearRoute(world, base); for (int i = 0; i <= 4; i++) marker(world, base.func_177977_b().func_177965_g(i)); marker(world, base.func_177977_b().func_177965_g(2).func_177978_c());
        EntityGroundVehicle fork = routeCraft(world, base, EnumFacing.EAST, 0);
        try {
            for (int n = 0; n < 80 && fork.autopilot.enabled(); n++) fork.autopilot.tick();
            // The craft must halt over x 2 with "Ambiguous route" instead of picking a branch or
            // steering across.
            require(!fork.autopilot.enabled() && fork.autopilot.controller().status.equals("Ambiguous route") && Math.abs(fork.field_70165_t - base.func_177958_n() - 2) < .025, "lookahead cannot select or cut across a fork");
        } finally { fork.func_70106_y(); }
        // Straight four-cell route with an obstacle in the next cell along the route at craft
        // height.
        clearRoute(world, base); for (int i = 0; i <= 3; i++) marker(world, base.func_177977_b().func_177965_g(i)); world.func_180501_a(base.func_177974_f(), Blocks.field_150348_b.func_176223_P(), 2);
        EntityGroundVehicle blocked = routeCraft(world, base, EnumFacing.EAST, 0);
        try {
            for (int n = 0; n < 40; n++) blocked.autopilot.tick();
            // A collision pauses the journey: the status is "Blocked" but the controller stays
            // enabled, and the sensor never enters the obstacle's cell.
            require(blocked.autopilot.enabled() && blocked.autopilot.controller().status.equals("Blocked") && sensor(blocked).field_72450_a < base.func_177958_n() + 1, "lookahead preserves collision stop");
            require(world.func_180495_p(base.func_177974_f()).func_177230_c() == Blocks.field_150348_b, "blocking world terrain remains intact");
        } finally { blocked.func_70106_y(); clearRoute(world, base); }
        clearRoute(world, base); for (int i = 0; i <= 3; i++) marker(world, base.func_177977_b().func_177965_g(i));
        // The obstacle lies off the marker line, where only the far hull block of the asymmetric
        // craft can meet it.
        BlockPos bodyObstacle = base.func_177982_a(5, 0, 2); world.func_180501_a(bodyObstacle, Blocks.field_150348_b.func_176223_P(), 2);
        EntityGroundVehicle asymmetric = routeCraft(world, base, EnumFacing.EAST, 0, true);
        try {
            for (int n = 0; n < 12; n++) asymmetric.autopilot.tick();
            // After 12 ticks the sensor must still be within .001 of its start x centre, so the
            // hull block alone stopped the craft even though the sensor's path was clear.
            require(asymmetric.autopilot.enabled() && asymmetric.autopilot.controller().status.equals("Blocked") && Math.abs(sensor(asymmetric).field_72450_a - base.func_177958_n() - .5) < .001, "far asymmetric hull component stops against physical terrain while sensor route is clear");
            require(world.func_175623_d(base.func_177974_f()) && world.func_180495_p(bodyObstacle).func_177230_c() == Blocks.field_150348_b, "physical hull obstacle stays intact outside sensor path");
        } finally { asymmetric.func_70106_y(); clearRoute(world, base); }
        unloadedLookaheadTarget(world);
        EvmeVel.logger.info("Autopilot heading/lookahead PASS: four cardinal primary-seat directions, rotated facing, all-cardinal asymmetric-hull staircase granular moving yaw, exact off-pivot marker sensor, stopped waypoint, held departure, midroute save, fork, collision and unloaded saved-target no-load guard");
    }

    /**
     * Finds a loaded border block whose horizontal neighbour is unloaded, injects navigation NBT
     * whose saved target is that neighbour, and calls lookahead directly to show that it returns
     * without loading the target chunk.
     */
    private static void unloadedLookaheadTarget(WorldServer world) throws Exception {
        BlockPos edge = null; BlockPos target = null; EnumFacing direction = null;
        // Find a loaded block whose horizontal neighbour lies in an unloaded chunk.
        search: for (Chunk chunk : world.func_72863_F().func_189548_a()) for (EnumFacing face : EnumFacing.field_176754_o) if (world.func_72863_F().func_186026_b(chunk.field_76635_g + face.func_82601_c(), chunk.field_76647_h + face.func_82599_e()) == null) {
            // Picks a candidate on the chunk edge facing the unloaded neighbour: column 15 for a
            // positive offset, 0 for a negative one and 8 when the face does not move along that
            // axis.
            BlockPos candidate = new BlockPos((chunk.field_76635_g << 4) + (face.func_82601_c() > 0 ? 15 : face.func_82601_c() < 0 ? 0 : 8), 100, (chunk.field_76647_h << 4) + (face.func_82599_e() > 0 ? 15 : face.func_82599_e() < 0 ? 0 : 8));
            // The block-level loaded checks confirm the chunk-level test before the positions are
            // accepted.
            if (world.func_175667_e(candidate) && !world.func_175667_e(candidate.func_177972_a(face))) { edge = candidate; target = candidate.func_177972_a(face); direction = face; break search; }
        }
        require(target != null, "loaded world has an unloaded neighboring route boundary");
        // The loaded chunk count is recorded first, so the final check can show that no chunk was
        // loaded.
        int chunks = world.func_72863_F().func_73152_e(); EntityGroundVehicle craft = routeCraft(world, edge, direction, 0);
        try {
            // Builds navigation state by hand (schema 1, journey on, previous at the edge, target
            // across the border, horizontal direction index) instead of ticking toward the target.
            NBTTagCompound navigation = new NBTTagCompound(); navigation.func_74768_a("Schema", 1); navigation.func_74757_a("Journey", true); navigation.func_74772_a("Previous", edge.func_177986_g()); navigation.func_74772_a("Target", target.func_177986_g()); navigation.func_74768_a("Direction", direction.func_176736_b()); craft.autopilot.read(navigation);
            require(craft.autopilot.write().func_74763_f("Target") == target.func_177986_g(), "saved target fixture remains initialized across unloaded boundary");
            Method lookahead = VehicleAutopilot.class.getDeclaredMethod("lookahead", Vec3d.class); lookahead.setAccessible(true);
            Vec3d aim = (Vec3d) lookahead.invoke(craft.autopilot, sensor(craft));
            // Within 1e-12 of the target centre means lookahead returned the target point itself
            // without examining any cell beyond it.
            require(aim.func_72438_d(new Vec3d(target).func_72441_c(.5, 0, .5)) < 1e-12, "lookahead stops before tile lookup on unloaded saved target");
            require(!world.func_175667_e(target) && world.func_72863_F().func_73152_e() == chunks, "lookahead never forces saved target chunk to load");
        } finally { craft.func_70106_y(); }
    }

    /**
     * Imitates a save and load: signals are persisted and autopilot state is written before a new
     * entity is given the same structure, yaw, position and hover fields, and the navigation is
     * read last. The old craft is killed only after its state is captured. Callers must switch to
     * the returned craft and fetch its controller again.
     */
    private static EntityGroundVehicle reload(EntityGroundVehicle previous) {
        previous.signals.persist(); NBTTagCompound navigation = previous.autopilot.write(); EntityGroundVehicle restored = new EntityGroundVehicle(previous.field_70170_p); restored.install(previous.structure); restored.field_70177_z = previous.field_70177_z;
        restored.func_70107_b(previous.field_70165_t, previous.field_70163_u, previous.field_70161_v); restored.hover = previous.hover; restored.view.hover = previous.hover; restored.hoverTarget = previous.hoverTarget; restored.autopilot.read(navigation); previous.func_70106_y(); return restored;
    }

    private static void modeChannels() {
        // Three distinct lists, the second holding two channels, so a mix-up between modes or a
        // truncated list would change the result.
        TileEntityPilotSeat seat = new TileEntityPilotSeat(); seat.setModeChannels(0, ChannelList.of(19001)); seat.setModeChannels(1, ChannelList.of(19002, 19003)); seat.setModeChannels(2, ChannelList.of(19004));
        TileEntityPilotSeat restored = new TileEntityPilotSeat(); restored.func_145839_a(seat.func_189515_b(new NBTTagCompound()));
        for (int i = 0; i < 3; i++) require(restored.modeChannels(i).equals(seat.modeChannels(i)), "separate mode channels survive save");
        ByteBuf bytes = Unpooled.buffer();
        try {
            MessagePilotModes sent = new MessagePilotModes(BlockPos.field_177992_a, new ChannelList[]{seat.modeChannels(0), seat.modeChannels(1), seat.modeChannels(2)}); sent.toBytes(bytes);
            MessagePilotModes received = new MessagePilotModes(); received.fromBytes(bytes); ByteBuf roundtrip = Unpooled.buffer();
            // fromBytes consumed the original buffer. It is rewound to reader index 0 because
            // Netty's ByteBuf.equals compares only readable bytes, so the re-encoded packet must
            // match the original byte for byte.
            try { received.toBytes(roundtrip); bytes.readerIndex(0); require(bytes.equals(roundtrip), "all three mode channel lists round-trip in network packet"); }
            finally { roundtrip.release(); }
        } finally { bytes.release(); }
    }

    /**
     * Builds a real block vehicle in the world, scans and assembles it, then checks a 16-block
     * hover stop, a Block stop that turns the craft back into blocks, a persisted pending
     * departure and the timed reassembly.
     */
    private static void blockWaypoint(WorldServer world, BlockPos base) throws Exception {
        // Uses the first online player as owner, so at least one player must be connected or
        // get(0) throws.
        EntityPlayerMP owner = world.func_73046_m().func_184103_al().func_181057_v().get(0); Block gear = null;
        // Takes the first registered telescopic gear block that is not a non-wheeled variant.
        for (Block b : Block.field_149771_c) if (b instanceof BlockTelescopicLandingGear && !(b instanceof BlockNonWheeledLandingGear)) { gear = b; break; }
        require(gear != null, "gear fixture");
        for (BlockPos p : BlockPos.func_177980_a(base.func_177982_a(-3, -1, -3), base.func_177982_a(6, 5, 6))) world.func_175698_g(p);
        // Three extended gear blocks at (0,0,0), (2,0,0) and (0,0,2) under the hull.
        for (BlockPos offset : Arrays.asList(BlockPos.field_177992_a, new BlockPos(2, 0, 0), new BlockPos(0, 0, 2))) { BlockPos at = base.func_177971_a(offset); world.func_180501_a(at, gear.func_176223_P().func_177226_a(BlockTelescopicLandingGear.EXTENDED, true), 2); ((TileEntityLandingGear) world.func_175625_s(at)).configure(0, 0, 0, 0); }
        for (BlockPos offset : Arrays.asList(new BlockPos(0, 1, 0), new BlockPos(0, 1, 1), new BlockPos(0, 1, 2))) world.func_180501_a(base.func_177971_a(offset), Blocks.field_150348_b.func_176223_P(), 2);
        // The engine and the three antigravity plates below give the craft the lift blocks that
        // the hover check relies on.
        world.func_180501_a(base.func_177982_a(2, 1, 0), Block.func_149684_b("evmevel:impulse_engine").func_176223_P(), 2);
        for (BlockPos offset : Arrays.asList(new BlockPos(1, 1, 1), new BlockPos(2, 1, 1), new BlockPos(1, 1, 2))) world.func_180501_a(base.func_177971_a(offset), Block.func_149684_b("evmevel:antigravity_plate").func_176223_P(), 2);
        // The waypoint is two blocks directly below the autopilot, so the sensor starts over the
        // stop.
        BlockPos controllerPos = base.func_177982_a(1, 1, 0), seatPos = base.func_177981_b(2), waypointPos = base.func_177982_a(1, -1, 0);
        world.func_180501_a(controllerPos, ModBlocks.AUTOPILOT.func_176223_P().func_177226_a(BlockVandorDirectional.FACING, EnumFacing.EAST), 2);
        world.func_180501_a(waypointPos, ModBlocks.WAYPOINT.func_176223_P(), 2);
        TileEntityWaypoint waypoint = (TileEntityWaypoint) world.func_175625_s(waypointPos); waypoint.stopMode = 0; waypoint.delay = 0;
        // Runs the seat's placement hook with the owner and a seat item, as a player placement
        // would; the pending departure later must carry this owner's UUID.
        world.func_180501_a(seatPos, ModBlocks.PILOT_SEAT.func_176223_P(), 2); ModBlocks.PILOT_SEAT.func_180633_a(world, seatPos, ModBlocks.PILOT_SEAT.func_176223_P(), owner, new ItemStack(ModBlocks.PILOT_SEAT));
        world.func_180501_a(base.func_177982_a(2, 2, 0), Block.func_149684_b("evmevel:vehicle_controller").func_176223_P(), 2);
        // Scans in steps with budget 128, at most 100 steps, until step reports it is done.
        VehicleScan scan = new VehicleScan(world, seatPos); for (int i = 0; i < 100 && !scan.step(128); i++) {}
        require(scan.error == null && scan.result != null, "block waypoint fixture scan: " + scan.error); VehicleService.authorizeAssembly(owner, scan.result, scan.origin);
        // The mode-channel check runs on this assembled craft before the waypoint checks change
        // its mode.
        EntityGroundVehicle craft = VehicleTransfer.assemble(world, scan.result, scan.origin, owner); modeChannelIntegration(world, craft, base);
        waypoint.stopMode = 2; waypoint.hoverHeight = 16; waypoint.autoDepart = false; craft.autopilot.controller().setEnabled(true); craft.autopilot.tick();
        // Moves the craft straight to its hover target, so the check does not wait for it to
        // climb.
        require(craft.hover, "waypoint selects Hover with real lift blocks"); double targetHeight = craft.hoverTarget; craft.func_70107_b(craft.field_70165_t, targetHeight, craft.field_70161_v);
        for (int i = 0; i < 10; i++) craft.autopilot.tick();
        // Parked ticks must not reset the hover target or the stop.
        require(craft.autopilot.enabled() && craft.autopilot.controller().status.equals("Parked at waypoint") && craft.hoverTarget == targetHeight,
            "sixteen-block Hover stop with gear below sensor remains parked without resetting height or timer");
        // Uses the autopilot cell's corner with no .5 offset. With the waypoint at base y - 1 its
        // top is base y, so the sensor must be at base y + 16.
        require(Math.abs(craft.toWorld(new Vec3d(craft.autopilot.controller().func_174877_v())).field_72448_b - waypointPos.func_177956_o() - 1 - 16) < .001,
            "waypoint height measures sensor clearance above waypoint top");
        // The craft returns to base and must switch to Taxi before the Block stop. After one tick,
        // queued transfer work is drained, and a dead craft shows it was turned back into blocks.
        craft.func_70107_b(base.func_177958_n(), base.func_177956_o(), base.func_177952_p()); require(craft.setHover(false), "fixture descends to Taxi before Block stop"); waypoint.stopMode = 0; waypoint.autoDepart = true; craft.autopilot.tick(); VehicleTransferRuntimeChecks.drain(world); require(craft.field_70128_L, "Block waypoint restores actual blocks");
        // The autopilot is now a world tile. Its pending departure seat and owner must survive an
        // NBT round trip into a fresh tile.
        TileEntityAutopilot parked = (TileEntityAutopilot) world.func_175625_s(controllerPos); require(parked != null && parked.departureSeat != null, "Block stop persists pending departure"); NBTTagCompound saved = parked.func_189515_b(new NBTTagCompound()); TileEntityAutopilot restored = new TileEntityAutopilot(); restored.func_145839_a(saved); require(restored.departureSeat.equals(seatPos) && owner.func_110124_au().equals(restored.departureOwner), "pending departure survives save");
        // departureAt is set to Long.MAX_VALUE and departureDirect to false so the effect of the
        // pulse is visible: it must set direct and schedule the next tick. departureAt is then set
        // to now so depart can fire.
        parked.departureAt = Long.MAX_VALUE; parked.departureDirect = false; parked.pulseDeparture(); require(parked.enabled() && parked.departureDirect && parked.departureAt == world.func_82737_E() + 1, "screen pulse reschedules already-enabled Block departure"); parked.departureAt = world.func_82737_E();
        // Loops until the tile at the autopilot position is no longer the same object, which
        // happens once the craft has reassembled; at most 100 tries.
        for (int i = 0; i < 100 && world.func_175625_s(controllerPos) == parked; i++) { VehicleAutopilot.depart(parked); VehicleTransferRuntimeChecks.drain(world); }
        // The reassembled craft is any loaded vehicle other than the old one whose box, grown by
        // 2, contains base + (1,1,1).
        EntityGroundVehicle departed = null; for (EntityGroundVehicle candidate : VehicleLookup.loaded(world)) if (candidate != craft && candidate.func_174813_aQ().func_186662_g(2).func_72318_a(new Vec3d(base).func_72441_c(1, 1, 1))) departed = candidate;
        require(departed != null && !departed.field_70128_L && departed.autopilot.enabled(), "timed Block waypoint reassembles with autopilot enabled"); departed.func_70106_y();
        for (BlockPos p : BlockPos.func_177980_a(base.func_177982_a(-3, -1, -3), base.func_177982_a(6, 5, 6))) world.func_175698_g(p);
    }

    /**
     * Measures how much the aim direction swings on a long diagonal staircase for lookahead and
     * for the baseline, then checks an exact single corner, a corner start and repeated laps of a
     * closed loop across a reload.
     */
    private static void diagonalAndLoop(WorldServer world, BlockPos base) throws Exception {
        clearRoute(world, base); BlockPos at = base.func_177977_b(); marker(world, at);
        for (int i = 0; i < 10; i++) { at = at.func_177974_f(); marker(world, at); at = at.func_177968_d(); marker(world, at); }
        EntityGroundVehicle craft = routeCraft(world, base, EnumFacing.EAST, 0);
        Method method = VehicleAutopilot.class.getDeclaredMethod("lookahead", Vec3d.class); method.setAccessible(true);
        double newLow = 360, newHigh = -360, oldLow = 360, oldHigh = -360;
        // Angles are sampled only on ticks 25..80, which leaves out the start and the end of the
        // run.
        try { for (int tick = 0; tick < 100; tick++) { craft.autopilot.tick(); require(craft.autopilot.enabled(), "diagonal route remains active"); if (tick >= 25 && tick <= 80) {
            Vec3d sensor = sensor(craft), smooth = (Vec3d) method.invoke(craft.autopilot, sensor), original = legacyLookahead(craft, sensor);
            // atan2 of the aim offset (dz, dx) from the sensor, in degrees. The low and high
            // values form each method's angle span.
            double newer = Math.toDegrees(Math.atan2(smooth.field_72449_c - sensor.field_72449_c, smooth.field_72450_a - sensor.field_72450_a)), older = Math.toDegrees(Math.atan2(original.field_72449_c - sensor.field_72449_c, original.field_72450_a - sensor.field_72450_a));
            newLow = Math.min(newLow, newer); newHigh = Math.max(newHigh, newer); oldLow = Math.min(oldLow, older); oldHigh = Math.max(oldHigh, older); } } }
        finally { craft.func_70106_y(); }
        // The baseline must swing more than 3 degrees, and lookahead must swing less than half as
        // much.
        require(oldHigh - oldLow > 3 && newHigh - newLow < (oldHigh - oldLow) * .5, "diagonal steering wobble reduced: " + (newHigh - newLow) + " / " + (oldHigh - oldLow));
        // Single corner: x 0..5, then z 1..5 from x 5. A craft starting at x 3 must aim at exactly
        // the baseline point, within squared distance 1e-18.
        clearRoute(world, base); for (int x = 0; x <= 5; x++) marker(world, base.func_177977_b().func_177965_g(x)); for (int z = 1; z <= 5; z++) marker(world, base.func_177977_b().func_177965_g(5).func_177970_e(z));
        craft = routeCraft(world, base.func_177965_g(3), EnumFacing.EAST, 0); try { craft.autopilot.tick(); Vec3d position = sensor(craft); Vec3d aim = (Vec3d) method.invoke(craft.autopilot, position); require(aim.func_72436_e(legacyLookahead(craft, position)) < 1e-18, "single 90-degree corner keeps original lookahead"); } finally { craft.func_70106_y(); }
        // Square loop: a 7 × 7 ring of markers from (0,0) to (6,6).
        clearRoute(world, base); for (int x = 0; x <= 6; x++) { marker(world, base.func_177977_b().func_177965_g(x)); marker(world, base.func_177977_b().func_177965_g(x).func_177970_e(6)); }
        for (int z = 1; z < 6; z++) { marker(world, base.func_177977_b().func_177970_e(z)); marker(world, base.func_177977_b().func_177965_g(6).func_177970_e(z)); }
        // The waypoint at x 3 on the first side departs on its own with no delay, so the loop has
        // to keep running through it.
        world.func_180501_a(base.func_177977_b().func_177965_g(3), ModBlocks.WAYPOINT.func_176223_P(), 2); TileEntityWaypoint waypoint = (TileEntityWaypoint) world.func_175625_s(base.func_177977_b().func_177965_g(3)); waypoint.stopMode = 1; waypoint.autoDepart = true; waypoint.delay = 0; waypoint.directSignal = true;
        // Starting on the corner at x 6, the first tick must keep the route enabled and store
        // SOUTH's horizontal index as the direction.
        craft = routeCraft(world, base.func_177965_g(6), EnumFacing.EAST, 0); try { craft.autopilot.tick(); require(craft.autopilot.enabled() && craft.autopilot.write().func_74762_e("Direction") == EnumFacing.SOUTH.func_176736_b(), "starting on a corner follows the unambiguous side instead of finishing"); } finally { craft.func_70106_y(); }
        craft = routeCraft(world, base, EnumFacing.EAST, 0); int laps = 0; BlockPos before = base.func_177977_b();
        // A lap counts when the cell under the sensor becomes the start cell coming from a
        // different cell. The craft is reloaded at tick 400, and every one of the 900 ticks must
        // leave it enabled, because revisiting a marker must never end the route.
        try { for (int tick = 0; tick < 900; tick++) { craft.autopilot.tick(); require(craft.autopilot.enabled(), "closed loop never finishes on a revisited marker: " + craft.autopilot.controller().status); BlockPos under = new BlockPos(sensor(craft)).func_177977_b(); if (under.equals(base.func_177977_b()) && !before.equals(under)) laps++; before = under; if (tick == 400) craft = reload(craft); } }
        finally { craft.func_70106_y(); clearRoute(world, base); }
        require(laps >= 3, "closed loop completes repeated laps after reload: " + laps);
        System.out.println("[evmevel][reprolab] autopilot-loop-smoothing PASS laps=" + laps + " diagonal-angle-span=" + (newHigh - newLow) + " legacy=" + (oldHigh - oldLow) + " exact-single-corner-lookahead automatic-waypoint reload");
    }
    /**
     * Route cells are loaded positions holding the marker block or a waypoint tile. An unloaded
     * position returns false before any block or tile is read.
     */
    private static boolean fixtureRoute(WorldServer world, BlockPos pos) { return world.func_175667_e(pos) && (world.func_180495_p(pos).func_177230_c() == Blocks.field_192443_dR || world.func_175625_s(pos) instanceof TileEntityWaypoint); }
    // Earlier cell-by-cell lookahead, used as the baseline for steering comparisons.
    private static Vec3d legacyLookahead(EntityGroundVehicle craft, Vec3d sensor) {
        // Reads the saved target, direction and previous cell; Previous is used only when stored
        // as tag type 4, a long, and stays null otherwise.
        NBTTagCompound state = craft.autopilot.write(); BlockPos target = BlockPos.func_177969_a(state.func_74763_f("Target")), previous = state.func_150297_b("Previous", 4) ? BlockPos.func_177969_a(state.func_74763_f("Previous")) : null; EnumFacing direction = EnumFacing.func_176731_b(state.func_74762_e("Direction"));
        // Aim budget of 2.5 blocks. With the sensor at (0.5,0.5) and the target centre at
        // (4.5,0.5), first is 4, so the aim is 2.5 along that line at (3.0,0.5).
        Vec3d point = new Vec3d(target).func_72441_c(.5, 0, .5); double remaining = 2.5, first = Math.hypot(point.field_72450_a - sensor.field_72450_a, point.field_72449_c - sensor.field_72449_c);
        if (first >= remaining) return sensor.func_72441_c((point.field_72450_a - sensor.field_72450_a) * remaining / first, 0, (point.field_72449_c - sensor.field_72449_c) * remaining / first);
        // Otherwise the budget left after reaching the target centre is spent walking onward cell
        // by cell. visited starts with the previous and target cells.
        remaining -= first; BlockPos at = target, last = previous; Set<BlockPos> visited = new HashSet<>(); if (last != null) visited.add(last); visited.add(at);
        // Walks at most 6 cells, and stops sooner once the budget runs out.
        for (int step = 0; step < 6 && remaining > 0; step++) {
            if (!craft.field_70170_p.func_175667_e(at)) return point;
            if (craft.field_70170_p.func_175625_s(at) instanceof TileEntityWaypoint) return point;
            BlockPos next = null; int options = 0;
            // Counts the route neighbours other than the previous cell. With no previous cell,
            // only the saved direction counts.
            for (EnumFacing face : EnumFacing.field_176754_o) { BlockPos candidate = at.func_177972_a(face); if (!candidate.equals(last) && fixtureRoute((WorldServer) craft.field_70170_p, candidate) && (last != null || face == direction)) { next = candidate; options++; } }
            // A dead end, a fork or a revisited cell ends the walk at the current point.
            if (options != 1 || visited.contains(next)) return point;
            // Advances by min(1, remaining). With 1.7 left, a full cell is taken, leaving .7; the
            // next cell advances .7 and returns.
            double fraction = Math.min(1, remaining); point = point.func_72441_c((next.func_177958_n() - at.func_177958_n()) * fraction, 0, (next.func_177952_p() - at.func_177952_p()) * fraction);
            if (remaining <= 1) return point; remaining -= 1; last = at; at = next; visited.add(at);
        }
        return point;
    }

    // Minimal redstone channel input used to drive the Pilot Seat mode channels.
    private static final class ModeSource extends TileEntity implements RedstoneChannelMember {
        /**
         * The default channel 19202 matches the Hover channel set on the seat.
         */
        int channel = 19202; boolean high;
        /**
         * Counts as active only while it has a world and has not been invalidated.
         */
        @Override public boolean isChannelMemberActive() { return func_145831_w() != null && !func_145837_r(); }
        @Override public TileEntity channelTile() { return this; }
        @Override public int getRedstoneChannel() { return channel; }
        @Override public void setRedstoneChannel(int value) { channel = value; }
        @Override public boolean hasLocalRedstoneSignal() { return high; }
        /**
         * Input only: incoming channel signals are ignored.
         */
        @Override public void setChannelSignal(boolean ignored) {}
        /**
         * Stores the level, then notifies RedstoneChannels so that listeners see the change.
         */
        void power(boolean value) { high = value; RedstoneChannels.inputChanged(this); }
    }

    /**
     * Sets the seat's Taxi channel to 19201 and its Hover channel to 19202 (modes 1 and 2), drives
     * them from a ModeSource and checks that a rising edge queues a real mode change on the
     * assembled craft.
     */
    private static void modeChannelIntegration(WorldServer world, EntityGroundVehicle craft, BlockPos base) {
        TileEntityPilotSeat seat = (TileEntityPilotSeat) craft.view.func_175625_s(craft.structure.seat);
        seat.setModeChannels(1, ChannelList.of(19201)); seat.setModeChannels(2, ChannelList.of(19202));
        ModeSource source = new ModeSource(); source.func_145834_a(world); source.func_174878_a(base.func_177982_a(5, 1, 5)); RedstoneChannels.register(source);
        try {
            // A rising edge on 19202 must poll as mode 2.
            source.power(true); int mode = seat.pollMode(world); require(mode == 2, "rising Hover channel selects Hover");
            VehicleService.modeSignal(seat, craft, mode);
            // The queued mode change is applied only when the service processes an end-phase
            // server world tick.
            VehicleService.tick(new TickEvent.WorldTickEvent(Side.SERVER, TickEvent.Phase.END, world));
            require(craft.hover && !craft.field_70128_L, "Hover channel service queue selects actual flight mode");
            // A level that stays high returns -1, so it does not repeat the mode.
            require(seat.pollMode(world) == -1, "held mode channel does not repeat");
            // The falling edge is polled so the next rise registers. The source is unregistered
            // before its channel changes and registered again afterward, so it is listed under the
            // new channel.
            source.power(false); seat.pollMode(world); RedstoneChannels.unregister(source); source.channel = 19201; RedstoneChannels.register(source);
            source.power(true); mode = seat.pollMode(world); require(mode == 1, "rising Taxi channel selects Taxi");
            VehicleService.modeSignal(seat, craft, mode);
            VehicleService.tick(new TickEvent.WorldTickEvent(Side.SERVER, TickEvent.Phase.END, world));
            require(!craft.hover && !craft.field_70128_L, "Taxi channel service queue returns actual craft to ground mode");
            EvmeVel.logger.info("Vehicle mode channel integration PASS: Hover and Taxi rising edges, held signal suppression, server queue transitions");
        } finally { RedstoneChannels.unregister(source); }
    }
}
