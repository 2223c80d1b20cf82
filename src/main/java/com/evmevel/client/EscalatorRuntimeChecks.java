/*
 * Runtime self-checks for the escalator mode of the programmable ramp controller, run against a
 * live world and player; any failed check throws IllegalStateException with an "escalator: "
 * message. fixture builds a fresh controller over eight source cells, configures it and requires
 * it to rest extended and unpowered. run sweeps many facing, mode, rise, interpolation and pixel
 * combinations, then checks a few targeted rider scenarios and the geometry volume. The live rider
 * checks are four client-side calls that must come in order: beginPlayerRide, repeated rideReady
 * polls until true, stopPlayerRide, finishPlayerRide. They share the static live* fields and run
 * their world work on the integrated server thread.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockVandorDirectional;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.ramp.EscalatorGeometry;
import com.evmevel.ramp.RampGeometry;
import com.evmevel.tiles.TileEntityControlledRamp;
import com.evmevel.tiles.TileEntityRampController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.Entity;
import net.minecraft.entity.MoverType;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

final class EscalatorRuntimeChecks {
    /**
     * Single failure path for every check; the message usually carries the controller status or
     * measured values so a failure shows why it happened.
     */
    private static void require(boolean ok, String message) {
        if (!ok) throw new IllegalStateException("escalator: " + message);
    }

    /**
     * Writes a private controller field by reflection so tests can force internal state such as
     * belt phase; reflection errors are rethrown unchecked.
     */
    private static void field(TileEntityRampController tile, String name, Object value) {
        try { Field f = TileEntityRampController.class.getDeclaredField(name); f.setAccessible(true); f.set(tile, value); }
        catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
    }

    /**
     * Calls the controller's private syncParts by reflection; the checks call it before reading
     * part boxes or geometry.
     */
    private static void sync(TileEntityRampController tile) {
        try { Method m = TileEntityRampController.class.getDeclaredMethod("syncParts");
            m.setAccessible(true); m.invoke(tile); }
        catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
    }

    // Rewinds the last step tick so the scheduled tick always advances the belt once.
    private static void step(TileEntityRampController tile) {
        field(tile, "lastStepTick", tile.func_145831_w().func_82737_E() - 1L); tile.scheduledTick();
    }

    /**
     * Same fixture with interpolation 0.
     */
    static TileEntityRampController fixture(World world, EntityPlayerMP player, BlockPos root, int mode, int rise, int pixels, EnumFacing face) {
        return fixture(world, player, root, mode, rise, pixels, face, 0);
    }

    /**
     * Rebuilds everything at root, so each call starts from the same layout no matter what an
     * earlier fixture or failure left behind.
     */
    static TileEntityRampController fixture(World world, EntityPlayerMP player, BlockPos root, int mode, int rise, int pixels, EnumFacing face, int interpolation) {
        // An existing controller is recovered first, before its cells are cleared below.
        if (world.func_175625_s(root) instanceof TileEntityRampController) ((TileEntityRampController) world.func_175625_s(root)).recover(true);
        // Clears a 13 x 14 x 13 box around root (x and z from -6 to +6, y from -5 to +8).
        for (BlockPos p : BlockPos.func_177980_a(root.func_177982_a(-6, -5, -6), root.func_177982_a(6, 8, 6))) world.func_175698_g(p);
        world.func_180501_a(root, ModBlocks.PROGRAMMABLE_RAMP.func_176223_P().func_177226_a(BlockVandorDirectional.FACING, face), 3);
        // Eight source cells: rows 1 to 4 ahead of root along face, two wide toward
        // face.func_176746_e(); the main loop later requires these exact states back after
        // recovery.
        for (int row = 1; row <= 4; row++) for (int width = 0; width < 2; width++)
            world.func_180501_a(root.func_177967_a(face, row).func_177967_a(face.func_176746_e(), width), Blocks.field_150333_U.func_176223_P(), 3);
        // The player stands just above root and is passed to configureHalfOffsets.
        player.func_70107_b(root.func_177958_n() + .5, root.func_177956_o() + 1, root.func_177952_p() + .5);
        TileEntityRampController tile = (TileEntityRampController) world.func_175625_s(root);
        // Rise is doubled before configuring, so rise 2 is passed as 4; a false result fails with
        // the controller's status text.
        require(tile.configureHalfOffsets(player, 0, rise * 2, pixels, true, false, false, face, 0, false, 1, true, false, interpolation, mode), tile.status);
        // Time is advanced one tick past durationTicks() so the next check sees the finished
        // state, not a motion in progress.
        ControllerRuntimeChecks.elapsed(tile, tile.durationTicks() + 1);
        require(tile.attached() && tile.isOpen() && !tile.error && !tile.isEscalatorRunning(), "always extended without power: " + tile.status);
        return tile;
    }

    /**
     * Fixed spot used by the live rider checks; run uses the same coordinates for its root.
     */
    private static final BlockPos LIVE = new BlockPos(64, 30, 64);
    /**
     * Live state is static because it must carry across the separate begin, poll, stop and finish
     * calls.
     */
    private static double liveStartZ, liveStartY, liveStoppedZ;
    private static int liveMode;
    private static int liveItem;
    private static double liveItemStartZ;
    private static long liveStartTick;
    /**
     * Counts rideReady polls since beginPlayerRide reset it to 0.
     */
    private static int liveWaitTicks;

    private static void server(Minecraft mc, Runnable action) {
        // Submits the action to the integrated server and blocks on get(), so the calling thread
        // continues only after the server has run it; any exception is rethrown with context.
        try { mc.func_71401_C().func_152344_a(action).get(); }
        catch (Exception e) { throw new IllegalStateException("Live escalator rider", e); }
    }

    static void beginPlayerRide(Minecraft mc) {
        // Each call moves to the next scenario; liveMode 1 to 5 select distinct setups below, and
        // any higher value falls back to the mode 1 setup.
        liveMode++;
        server(mc, () -> {
            // The server player is found by the client player's name.
            EntityPlayerMP player = mc.func_71401_C().func_184103_al().func_152612_a(mc.field_71439_g.func_70005_c_());
            // Trace: liveMode 1 gives mode 1, rise 2, 8 px; 2 gives mode 2, rise 2, 8 px; 3 gives
            // rise 0; 4 gives rise 4, 16 px, interpolation 1; 5 gives rise 1, 1 px.
            TileEntityRampController tile = fixture(player.field_70170_p, player, LIVE, liveMode == 2 ? 2 : 1, liveMode == 3 ? 0 : liveMode == 4 ? 4 : liveMode == 5 ? 1 : 2, liveMode == 4 ? 16 : liveMode == 5 ? 1 : 8, EnumFacing.SOUTH, liveMode == 4 ? 1 : 0);
            // Mode 2 starts two blocks farther along z (root z 64 gives 68.25 instead of 66.25),
            // since stopPlayerRide requires it to be carried toward lower z.
            liveStartZ = LIVE.func_177952_p() + (liveMode == 2 ? 4.25 : 2.25);
            liveStartY = LIVE.func_177956_o() + .5 + EscalatorGeometry.height(liveMode == 1 ? 1.5 : 3.5, 4, 8, 2.0);
            // The start height is taken from the highest tread box under the rider.
            liveStartY = Double.NEGATIVE_INFINITY;
            sync(tile);
            // Scans the tread boxes of every reserved cell, moved to world coordinates, whose
            // footprint overlaps a square from x+0.2 to x+0.8 and z within 0.3 of the start.
            for (BlockPos cell : tile.vehicleCells()) {
                for (AxisAlignedBB local : ((TileEntityControlledRamp) player.field_70170_p.func_175625_s(cell)).boxes(0)) {
                    AxisAlignedBB b = local.func_186670_a(cell);
                    if (LIVE.func_177958_n() + .8 > b.field_72340_a && LIVE.func_177958_n() + .2 < b.field_72336_d && liveStartZ + .3 > b.field_72339_c && liveStartZ - .3 < b.field_72334_f)
                        liveStartY = Math.max(liveStartY, b.field_72337_e); }
            }
            // Flight is turned off so the rider rests on the tread and the belt carries it.
            player.field_71075_bZ.field_75100_b = false; player.func_71016_p();
            // The server player is teleported onto the tread top; the client player is then placed
            // at the same spot, so later client and server positions can be compared.
            player.field_71135_a.func_147364_a(LIVE.func_177958_n() + .5, liveStartY, liveStartZ, 0, 0);
            player.field_70159_w = player.field_70181_x = player.field_70179_y = 0; player.field_70122_E = true;
            // The item starts one block to the rider's negative-x side at the same height and z,
            // so it rides the second belt lane in parallel.
            EntityItem item = new EntityItem(player.field_70170_p, LIVE.func_177958_n() - .5, liveStartY, liveStartZ, new ItemStack(Items.field_151042_j));
            // Its entity id and start z are stored, because the item is looked up again by id on
            // both server and client.
            item.field_70159_w = item.field_70181_x = item.field_70179_y = 0; item.func_174867_a(32767); player.field_70170_p.func_72838_d(item); liveItem = item.func_145782_y(); liveItemStartZ = item.field_70161_v;
            // Power is placed, then updatePower, and only then is the start tick recorded, so the
            // 80-tick wait counts powered ticks.
            player.field_70170_p.func_180501_a(LIVE.func_177978_c(), Blocks.field_150451_bX.func_176223_P(), 3); tile.updatePower(); liveStartTick = player.field_70170_p.func_82737_E(); liveWaitTicks = 0;
        });
        mc.field_71439_g.field_71075_bZ.field_75100_b = false; mc.field_71439_g.func_70107_b(LIVE.func_177958_n() + .5, liveStartY, liveStartZ);
        mc.field_71439_g.field_70159_w = mc.field_71439_g.field_70181_x = mc.field_71439_g.field_70179_y = 0; mc.field_71439_g.field_70122_E = true;
    }

    static boolean rideReady(Minecraft mc) {
        boolean[] ready = {false};
        // Ready once at least 80 server ticks have passed since liveStartTick.
        server(mc, () -> ready[0] = mc.func_71401_C().func_130014_f_().func_82737_E() - liveStartTick >= 80L);
        // Polls are capped: the 600th call fails, so a stalled server cannot hang the caller.
        require(++liveWaitTicks < 600, "server did not advance 80 ride ticks");
        return ready[0];
    }

    static void stopPlayerRide(Minecraft mc) {
        server(mc, () -> {
            EntityPlayerMP player = mc.func_71401_C().func_184103_al().func_152612_a(mc.field_71439_g.func_70005_c_());
            // The belt must still be running after 80 ticks with a rider on it.
            TileEntityRampController tile = (TileEntityRampController) player.field_70170_p.func_175625_s(LIVE); require(!tile.error && tile.isEscalatorRunning(), "live player stopped belt: " + tile.status);
            // Mode 2 must move the rider over 1 toward lower z and over 0.3 down; liveMode 3 (rise
            // 0) over 1 toward higher z with height within 0.1; all others over 1 toward higher z
            // and over 0.3 up.
            require(liveMode == 2 ? player.field_70161_v - liveStartZ < -1 && player.field_70163_u - liveStartY < -.3 : player.field_70161_v - liveStartZ > 1 && (liveMode == 3 ? Math.abs(player.field_70163_u - liveStartY) < .1 : player.field_70163_u - liveStartY > .3), "live player was not carried in direction " + liveMode);
            // Client and server copies of the rider must agree within 0.4 along z and 0.55 in
            // height.
            require(Math.abs(player.field_70161_v - mc.field_71439_g.field_70161_v) < .4 && Math.abs(player.field_70163_u - mc.field_71439_g.field_70163_u) < .55, "client/server rider positions diverged");
            Entity item = player.field_70170_p.func_73045_a(liveItem); require(item instanceof EntityItem && !item.field_70128_L, "dropped item disappeared");
            // The item must travel over 1 the same way as the rider; the message carries
            // distances, tick count and belt phase to diagnose a failure.
            require(liveMode == 2 ? item.field_70161_v - liveItemStartZ < -1 : item.field_70161_v - liveItemStartZ > 1, "dropped item rocked instead of travelling, mode=" + liveMode + ", distance=" + (item.field_70161_v - liveItemStartZ) + ", serverTicks=" + (player.field_70170_p.func_82737_E() - liveStartTick) + ", beltDistance=" + tile.beltDistance(0) + ", itemY=" + item.field_70163_u + ", playerDistance=" + (player.field_70161_v - liveStartZ));
            Entity clientItem = mc.field_71441_e.func_73045_a(liveItem);
            require(clientItem != null && Math.abs(item.field_70161_v - clientItem.field_70161_v) < .4, "item client/server transport diverged");
            // Power is removed and the rider's z saved, for finishPlayerRide to require that it
            // stays put.
            player.field_70170_p.func_175698_g(LIVE.func_177978_c()); tile.updatePower(); liveStoppedZ = player.field_70161_v;
        });
    }

    static void finishPlayerRide(Minecraft mc) {
        server(mc, () -> {
            EntityPlayerMP player = mc.func_71401_C().func_184103_al().func_152612_a(mc.field_71439_g.func_70005_c_());
            TileEntityRampController tile = (TileEntityRampController) player.field_70170_p.func_175625_s(LIVE);
            // After power loss the belt must stop, stay extended and leave the rider within 0.1 of
            // where stopPlayerRide left it.
            require(!tile.isEscalatorRunning() && tile.isOpen() && Math.abs(player.field_70161_v - liveStoppedZ) < .1, "live rider kept moving with redstone off");
            Entity item = player.field_70170_p.func_73045_a(liveItem); if (item != null) item.func_70106_y();
            player.field_71075_bZ.field_75100_b = true; player.func_71016_p();
            player.field_71135_a.func_147364_a(LIVE.func_177958_n(), LIVE.func_177956_o() + 5, LIVE.func_177952_p(), 0, 0);
            // Controller recovered so the next begin call rebuilds from a clean fixture.
            tile.recover(false);
            System.out.println("[evmevel][reprolab] escalator-player-live PASS real client/server rider transport and redstone stop, mode=" + liveMode + "");
        });
        mc.field_71439_g.field_71075_bZ.field_75100_b = true;
    }

    /**
     * Player position and flight are saved first and restored in the finally block, even when a
     * check throws.
     */
    static void run(World world, EntityPlayerMP player) {
        double px = player.field_70165_t, py = player.field_70163_u, pz = player.field_70161_v; boolean flying = player.field_71075_bZ.field_75100_b;
        BlockPos root = new BlockPos(64, 30, 64);
        try {
            // Ninety combinations per facing: two modes, five signed rises, three interpolations
            // and three pixel sizes.
            for (EnumFacing face : EnumFacing.field_176754_o) for (int mode = 1; mode <= 2; mode++) for (int rise : new int[]{-4, -2, 0, 2, 4}) for (int interpolation = 0; interpolation < 3; interpolation++) for (int pixels : new int[]{4, 8, 16}) {
                TileEntityRampController tile = fixture(world, player, root, mode, rise, pixels, face, interpolation); player.field_71075_bZ.field_75100_b = true;
                // Power goes on the side opposite the facing, the same spot that is cleared and
                // repowered later in this loop.
                world.func_180501_a(root.func_177972_a(face.func_176734_d()), Blocks.field_150451_bX.func_176223_P(), 3); tile.updatePower();
                require(tile.isEscalatorRunning(), "powered escalator did not run");
                // Cells and their tile entity objects are snapshotted to prove circulation reuses
                // the same cells and objects.
                Set<BlockPos> cells = new HashSet<>(tile.vehicleCells()); Map<BlockPos, Object> identities = new HashMap<>();
                for (BlockPos p : cells) identities.put(p, world.func_175625_s(p)); double initial = tile.beltDistance(0);
                // Twelve forced steps must move the belt phase, keep the reserved cells and keep
                // each cell's tile entity identical.
                for (int tick = 0; tick < 12; tick++) step(tile);
                require(tile.beltDistance(0) != initial, "belt did not advance"); require(cells.equals(tile.vehicleCells()), "circulation changed reservations");
                for (BlockPos p : cells) require(world.func_175625_s(p) == identities.get(p), "circulation replaced a world cell");
                sync(tile);
                // The rider is placed two cells ahead of root, on the highest tread box under a
                // 0.6-wide footprint.
                BlockPos center = root.func_177967_a(face, 2); double x = center.func_177958_n() + .5, z = center.func_177952_p() + .5, top = Double.NEGATIVE_INFINITY;
                for (BlockPos p : cells) for (AxisAlignedBB b : ((TileEntityControlledRamp) world.func_175625_s(p)).boxes(0)) {
                    b = b.func_186670_a(p); if (x + .3 > b.field_72340_a && x - .3 < b.field_72336_d && z + .3 > b.field_72339_c && z - .3 < b.field_72334_f) top = Math.max(top, b.field_72337_e); }
                player.field_71075_bZ.field_75100_b = false; player.field_70181_x = 0; player.func_70107_b(x, top, z); player.field_70122_E = true;
                double beforeX = player.field_70165_t, beforeY = player.field_70163_u, beforeZ = player.field_70161_v; step(tile);
                // Horizontal displacement projected onto the facing, so diagonal drift does not
                // count.
                double along = (player.field_70165_t - beforeX) * face.func_82601_c() + (player.field_70161_v - beforeZ) * face.func_82599_e();
                // One step must move the rider exactly rate(speed) along the facing, within 1e-6.
                require(Math.abs(Math.abs(along) - EscalatorGeometry.rate(tile.speed)) < 1e-6, "rider not transported once");
                // Mode 1 must never lower the rider and mode 2 never raise it, within 1e-7.
                require(mode == 1 ? player.field_70163_u >= beforeY - 1e-7 : player.field_70163_u <= beforeY + 1e-7, "rider went the wrong vertical direction");
                // The item check runs for one combination only: south, mode 1, rise 2, 4 px,
                // interpolation 0.
                if (face == EnumFacing.SOUTH && mode == 1 && rise == 2 && pixels == 4 && interpolation == 0) {
                    EntityItem item = new EntityItem(world, x, 0, z, new ItemStack(Items.field_151042_j));
                    double itemTop = Double.NEGATIVE_INFINITY; for (BlockPos cell : cells)
                        for (AxisAlignedBB box : ((TileEntityControlledRamp) world.func_175625_s(cell)).boxes(0)) {
                            // The item footprint is narrower, 0.25 wide, when finding its resting
                            // height.
                            box = box.func_186670_a(cell); if (x + .125 > box.field_72340_a && x - .125 < box.field_72336_d && z + .125 > box.field_72339_c && z - .125 < box.field_72334_f) itemTop = Math.max(itemTop, box.field_72337_e); }
                    item.func_70107_b(x, itemTop, z); item.field_70159_w = item.field_70181_x = item.field_70179_y = 0; world.func_72838_d(item); step(tile);
                    // After one carried step the item is nudged 0.12 in x, 0.08 up, 0.1 back in z
                    // and given 0.2 upward motion.
                    double carried = item.field_70161_v; item.func_70107_b(item.field_70165_t + .12, item.field_70163_u + .08, item.field_70161_v - .1); item.field_70181_x = .2; step(tile);
                    // After the next step the item's z must sit exactly rate(speed) past the
                    // pre-nudge z, so the belt, not the nudge, sets its travel.
                    require(Math.abs(item.field_70161_v - carried - EscalatorGeometry.rate(tile.speed)) < 1e-6, "item push-out impulse defeats belt support");
                    // Any one part's belt phase, taken in HashSet order, must equal the
                    // controller's within 1e-9.
                    require(Math.abs(((TileEntityControlledRamp) world.func_175625_s(cells.iterator().next())).beltDistance(0) - tile.beltDistance(0)) < 1e-9, "server tread collision phase differs from rider phase");
                    item.func_70106_y();
                }
                // The rider is lifted away before power is cut so only the belt state is tested.
                player.field_71075_bZ.field_75100_b = true; player.func_70107_b(root.func_177958_n(), root.func_177956_o() + 4, root.func_177952_p()); world.func_175698_g(root.func_177972_a(face.func_176734_d()));
                tile.updatePower(); double stopped = tile.beltDistance(0); step(tile);
                // Unpowered, the ramp must stay open and a step must leave the phase unchanged.
                require(!tile.isEscalatorRunning() && tile.isOpen() && tile.beltDistance(0) == stopped, "off signal retracted or moved ramp");
                world.func_180501_a(root.func_177972_a(face.func_176734_d()), Blocks.field_150451_bX.func_176223_P(), 3); tile.updatePower(); require(tile.isEscalatorRunning(), "resume failed");
                // These three checks depend on their order: the player 100 blocks away puts the
                // belt to sleep.
                player.func_70107_b(root.func_177958_n() + 100, root.func_177956_o(), root.func_177952_p()); tile.refreshEscalatorActivity(); require(!tile.isEscalatorRunning(), "no-player sleep failed");
                // Still asleep with the player 38 blocks away, because a sleeping belt needs the
                // player closer to wake.
                player.func_70107_b(root.func_177958_n() + 38, root.func_177956_o() + 2, root.func_177952_p()); tile.refreshEscalatorActivity(); require(!tile.isEscalatorRunning(), "sleep hysteresis woke too early");
                // Back at four above root it must wake.
                player.func_70107_b(root.func_177958_n(), root.func_177956_o() + 4, root.func_177952_p()); tile.refreshEscalatorActivity(); require(tile.isEscalatorRunning(), "near-player wake failed");
                NBTTagCompound saved = tile.func_189515_b(new NBTTagCompound()); double phase = tile.beltDistance(0);
                // After writing and reading back the NBT and resumeAfterLoad, mode and phase must
                // survive within 1e-7.
                tile.func_145839_a(saved); tile.resumeAfterLoad(); tile.refreshEscalatorActivity(); require(tile.escalator == mode && Math.abs(tile.beltDistance(0) - phase) < 1e-7, "saved phase/mode changed");
                require(tile.recover(false), "restoration failed");
                // Every one of the eight source cells must be back in its original state after
                // recover(false) succeeds.
                for (int row = 1; row <= 4; row++) for (int width = 0; width < 2; width++) require(world.func_180495_p(root.func_177967_a(face, row).func_177967_a(face.func_176746_e(), width)).equals(Blocks.field_150333_U.func_176223_P()), "source not restored");
            }
            // Descending, rise -4, 16 px, east-facing: a rider entering the first cell at x+1.1
            // with feet at root y+1 must move east with height unchanged within 1e-7.
            TileEntityRampController landing = fixture(world, player, root, 2, -4, 16, EnumFacing.EAST);
            world.func_180501_a(root.func_177976_e(), Blocks.field_150451_bX.func_176223_P(), 3); landing.updatePower(); player.field_71075_bZ.field_75100_b = false; player.field_70181_x = 0;
            player.func_70107_b(root.func_177958_n() + 1.1, root.func_177956_o() + 1, root.func_177952_p() + .5); player.field_70122_E = true;
            double entryX = player.field_70165_t, entryY = player.field_70163_u; step(landing);
            require(!landing.error && landing.isEscalatorRunning() && player.field_70165_t > entryX && Math.abs(player.field_70163_u - entryY) < 1e-7, "entry landing floor falsely obstructed descending tread");
            player.field_71075_bZ.field_75100_b = true; landing.recover(false);
            // Walk against the belt off the lower exit for every horizontal facing.
            for (EnumFacing exitFace : EnumFacing.field_176754_o) {
                TileEntityRampController exiting = fixture(world, player, root, 1, 2, 8, exitFace);
                world.func_180501_a(root.func_177972_a(exitFace.func_176734_d()), Blocks.field_150451_bX.func_176223_P(), 3); exiting.updatePower(); sync(exiting);
                // Each exit check starts 0.82 along the facing from root's center, feet 0.75 above
                // root.
                double ex = root.func_177958_n() + .5 + exitFace.func_82601_c() * .82, ez = root.func_177952_p() + .5 + exitFace.func_82599_e() * .82;
                player.field_71075_bZ.field_75100_b = false; player.field_70181_x = 0; player.func_70107_b(ex, root.func_177956_o() + .75, ez); player.field_70122_E = true;
                // Each of 12 ticks the rider walks at 0.12 against the facing, the belt steps,
                // then the rider moves under its own motion.
                for (int walk = 0; walk < 12; walk++) { player.field_70159_w = -exitFace.func_82601_c() * .12; player.field_70179_y = -exitFace.func_82599_e() * .12; step(exiting); player.func_70091_d(MoverType.SELF, player.field_70159_w, 0, player.field_70179_y); }
                double progress = (player.field_70165_t - (root.func_177958_n() + .5)) * exitFace.func_82601_c() + (player.field_70161_v - (root.func_177952_p() + .5)) * exitFace.func_82599_e();
                // The rider must have got back within 0.45 of root's center along the facing
                // without dropping below root y+1 or stopping the belt.
                require(!exiting.error && exiting.isEscalatorRunning() && progress < .45 && player.field_70163_u >= root.func_177956_o() + 1 - 1e-6, "counterflow lower exit snagged at " + exitFace + ", progress=" + progress + ", feet=" + player.field_70163_u);
                player.field_71075_bZ.field_75100_b = true; exiting.recover(false);
            }
            TileEntityRampController blocked = fixture(world, player, root, 1, 2, 8, EnumFacing.EAST);
            world.func_180501_a(root.func_177976_e(), Blocks.field_150451_bX.func_176223_P(), 3); blocked.updatePower();
            // Rider 2.69 along an east-facing rising escalator, at the tread height
            // EscalatorGeometry.height gives for 1.5.
            double riderX = root.func_177958_n() + 2.69, riderZ = root.func_177952_p() + .5, riderY = root.func_177956_o() + .5 + EscalatorGeometry.height(1.5, 4, 8, 2);
            player.field_71075_bZ.field_75100_b = false; player.field_70181_x = 0; player.func_70107_b(riderX, riderY, riderZ); player.field_70122_E = true;
            // A wall cell goes at x+3 at the rounded-up height one above the rider's feet,
            // directly in the belt's path.
            BlockPos wall = new BlockPos(root.func_177958_n() + 3, (int) Math.ceil(riderY + 1), root.func_177952_p()); world.func_180501_a(wall, Blocks.field_150348_b.func_176223_P(), 3);
            // The belt must keep running while the rider's box stops at the wall's face.
            step(blocked); require(!blocked.error && blocked.isEscalatorRunning() && player.func_174813_aQ().field_72336_d <= wall.func_177958_n() + 1e-7, "wall contact disabled belt or pushed rider through wall");
            require(world.func_180495_p(wall).func_177230_c() == Blocks.field_150348_b, "obstruction overwritten");
            player.field_71075_bZ.field_75100_b = true; player.func_70107_b(root.func_177958_n(), root.func_177956_o() + 4, root.func_177952_p()); world.func_175698_g(wall); world.func_175698_g(root.func_177976_e());
            // Power is removed then reapplied to check the belt restarts once the wall is gone.
            blocked.updatePower(); world.func_180501_a(root.func_177976_e(), Blocks.field_150451_bX.func_176223_P(), 3); blocked.updatePower();
            require(!blocked.error && blocked.isEscalatorRunning(), "obstruction retry failed"); blocked.recover(false);
            // For each pixel size, the belt phase is forced to values at and just outside its
            // range, -0.001 and 4.001 included.
            for (int pixels : new int[]{1, 2, 4, 8, 16}) {
                TileEntityRampController tile = fixture(world, player, root, 1, 3, pixels, EnumFacing.SOUTH);
                for (double phase : new double[]{-.001, 0, .01, .49, .99, 3.99, 4.001}) {
                    field(tile, "beltDistance", phase); sync(tile); double volume = 0;
                    for (BlockPos p : tile.vehicleCells()) {
                        TileEntityControlledRamp part = (TileEntityControlledRamp) world.func_175625_s(p);
                        for (RampGeometry.Box b : part.geometry(0)) {
                            // The summed volume of all part boxes must stay 4.0 at every forced
                            // phase, so no moving geometry is dropped between cells.
                            volume += (b.maxX - b.minX) * (b.maxY - b.minY) * (b.maxZ - b.minZ);
                            double bottom = part.sideTextureV(b, b.minY, 0), top = part.sideTextureV(b, b.maxY, 0);
                            // Side texture V must span exactly the box height and stay between 0.5
                            // and 1.
                            require(Math.abs(bottom - top - (b.maxY - b.minY)) < 1e-7 && top >= .4999999 && bottom <= 1.0000001, "clipped escalator side UVs changed");
                        }
                    }
                    require(Math.abs(volume - 4.0) < 1e-7, "reserved cells omitted moving geometry at phase " + phase + " / " + pixels + " px: " + volume);
                }
                tile.recover(false);
            }
            System.out.println("[evmevel][reprolab] escalator-live PASS directions, signed slopes, redstone, riders, fixed cells, sleep/wake, save/load, restoration");
        } finally {
            // Recovery uses recover(true) here, as fixture does before rebuilding, so a failed
            // check does not leave a half-built escalator.
            if (world.func_175625_s(root) instanceof TileEntityRampController) ((TileEntityRampController) world.func_175625_s(root)).recover(true);
            player.field_71075_bZ.field_75100_b = flying; player.field_71135_a.func_147364_a(px, py, pz, player.field_70177_z, player.field_70125_A);
        }
    }
}
