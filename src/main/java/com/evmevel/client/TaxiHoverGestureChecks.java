/*
 * Drives a scripted check of the taxi/hover gesture on a vehicle, one call to tick per client
 * tick, where each stage presses or releases the jump key at fixed frames and then asserts the
 * vehicle's hover flag on both the server and the client copy. Stage 0 builds a stone platform,
 * assembles and spawns a vehicle on the server thread and boards the player. Later stages try
 * single, held and double presses, several ways of interrupting a tap, a forged packet from a
 * non-driver, structures missing one part, a second vehicle and a dimension change. All progress
 * lives in static fields shared across calls, so a single caller must call tick once per tick
 * until it returns true.
 */
package com.evmevel.client;

import com.evmevel.blocks.ModBlocks;
import com.evmevel.network.PacketHandler;
import com.evmevel.tiles.TileEntityPilotSeat;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleLookup;
import com.evmevel.vehicle.VehicleNetwork;
import com.evmevel.vehicle.VehicleStructure;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;
import net.minecraftforge.fml.common.gameevent.TickEvent;

final class TaxiHoverGestureChecks {
    /**
     * id names the vehicle under test and is reassigned in stages 16 and 17; total counts every
     * call and caps the whole run at 900; firstTapTick stores the player's age at a first tap so
     * later stages can prove the second tap came within seven ticks.
     */
    private static UUID id; private static int stage, frame, total, firstTapTick;
    /**
     * original keeps a structure to restore after stages 12 to 14 or to copy into the new
     * dimension in stage 17; nextId is the second vehicle spawned in stage 15.
     */
    private static VehicleStructure original; private static UUID nextId;

    /**
     * The message carries the current stage and frame, so a failure points at the exact scripted
     * step.
     */
    private static void require(boolean yes, String text) {
        if (!yes) throw new IllegalStateException("Taxi/Hover gesture stage=" + stage + " frame=" + frame + ": " + text);
    }

    /**
     * Takes the first entry of the server's player list, so at least one player must be logged in.
     */
    private static EntityPlayerMP player(Minecraft mc) {
        return (EntityPlayerMP) mc.func_71401_C().func_184103_al().func_181057_v().get(0);
    }
    /**
     * Looks the vehicle up in server world 0 only; after stage 17 moves the player, stage 19 finds
     * it through the player's own world instead.
     */
    private static EntityGroundVehicle server(Minecraft mc) {
        return (EntityGroundVehicle) mc.func_71401_C().func_71218_a(0).func_175733_a(id);
    }
    /**
     * Returns null until the client has received the entity, which stage 1 waits out.
     */
    private static EntityGroundVehicle client(Minecraft mc) {
        for (EntityGroundVehicle e : VehicleLookup.loaded(mc.field_71441_e)) if (e.func_110124_au().equals(id)) return e;
        return null;
    }
    private static EntityGroundVehicle find(Minecraft mc, UUID wanted) {
        for (EntityGroundVehicle e : VehicleLookup.loaded(mc.field_71441_e)) if (e.func_110124_au().equals(wanted)) return e;
        return null;
    }
    /**
     * Sets the pressed state of the jump key binding's key code, as if the user held or released
     * the key.
     */
    private static void jump(Minecraft mc, boolean down) {
        KeyBinding.func_74510_a(mc.field_71474_y.field_74314_A.func_151463_i(), down);
    }
    /**
     * Resetting frame makes every stage's frame numbers count from the tick the stage began.
     */
    private static void next() { stage++; frame = 0; }
    private static void expect(Minecraft mc, boolean hover, String label) throws Exception {
        // The server check runs on the server thread and get() blocks, so a server-side failure
        // surfaces here before the client copy is checked.
        mc.func_71401_C().func_152344_a(() -> require(server(mc).hover == hover, label + " server")).get();
        require(client(mc).hover == hover, label + " client");
        System.out.println("[evmevel][reprolab] taxi-hover-gesture PASS " + label);
    }

    static boolean tick(Minecraft mc) throws Exception {
        // Timeout message records what the player rides and which screen is open, the usual
        // reasons a waiting stage never advances.
        require(++total < 900, "timeout riding=" + mc.field_71439_g.func_184187_bx() + " screen=" + mc.field_71462_r);
        if (stage == 0) {
            // Releasing jump first keeps a key still held from an earlier run from counting as a
            // tap.
            jump(mc, false);
            mc.func_71401_C().func_152344_a(() -> {
                WorldServer world = mc.func_71401_C().func_71218_a(0); EntityPlayerMP p = player(mc);
                p.func_184210_p(); p.func_70095_a(false);
                // Clears a box from BASE-(4,1,4) to BASE+(8,8,5); with BASE at y 101, only the y
                // 100 layer becomes stone and every layer above is air.
                for (BlockPos at : BlockPos.func_177980_a(BASE.func_177982_a(-4, -1, -4), BASE.func_177982_a(8, 8, 5)))
                    world.func_180501_a(at, at.func_177956_o() == 100 ? Blocks.field_150348_b.func_176223_P() : Blocks.field_150350_a.func_176223_P(), 2);
                // Cells are relative to the vehicle origin: stone at origin, the pilot seat with a
                // tile in non-taxi mode owned by this player, a controller at x 4, three lift
                // blocks at x 0 to 2 on z 1 and an impulse engine at x 3.
                List<VehicleStructure.Cell> cells = new ArrayList<>();
                cells.add(new VehicleStructure.Cell(BlockPos.field_177992_a, Blocks.field_150348_b.func_176223_P(), null));
                TileEntityPilotSeat pilot = new TileEntityPilotSeat(); pilot.func_174878_a(SEAT); pilot.setTaxiMode(false);
                pilot.owner = p.func_110124_au(); cells.add(new VehicleStructure.Cell(SEAT, ModBlocks.PILOT_SEAT.func_176223_P(), pilot.func_189515_b(new NBTTagCompound())));
                cells.add(new VehicleStructure.Cell(new BlockPos(4, 0, 0), ModBlocks.VEHICLE_CONTROLLER.func_176223_P(), null));
                String[] lifts = {"antigravity_plate", "repulsor_array", "vertical_hover_thruster"};
                for (int i = 0; i < lifts.length; i++) cells.add(new VehicleStructure.Cell(new BlockPos(i, 0, 1), Block.func_149684_b("evmevel:" + lifts[i]).func_176223_P(), null));
                cells.add(new VehicleStructure.Cell(new BlockPos(3, 0, 0), Block.func_149684_b("evmevel:impulse_engine").func_176223_P(), null));
                EntityGroundVehicle craft = new EntityGroundVehicle(world);
                craft.install(new VehicleStructure(cells, SEAT, EnumFacing.NORTH, 1));
                craft.func_70107_b(BASE.func_177958_n(), BASE.func_177956_o(), BASE.func_177952_p());
                // id is stored only after the spawn succeeds, so server() and client() never
                // search for an unspawned vehicle.
                require(world.func_72838_d(craft), "spawn"); id = craft.func_110124_au();
                // The player is placed two blocks above the base before boarding so boarding
                // starts from next to the vehicle.
                p.func_70634_a(BASE.func_177958_n(), BASE.func_177956_o() + 2, BASE.func_177952_p()); require(craft.board(p), "real player boards");
            }).get();
            next(); return false;
        }
        EntityGroundVehicle craft = client(mc);
        if (stage == 1) {
            // Waits at least 30 frames and until the client player rides the vehicle, then checks
            // the client also sees the player as driver.
            if (craft != null && mc.field_71439_g.func_184187_bx() == craft && frame >= 30) {
                require(craft.func_184179_bs() == mc.field_71439_g, "client driver synchronized"); next(); return false;
            }
        } else if (stage == 2) {
            // One tap held for two frames; frame 18 leaves time for any delayed toggle before
            // asserting Taxi.
            if (frame == 0) jump(mc, true); if (frame == 2) jump(mc, false); if (frame == 18) { expect(mc, false, "single press stays Taxi"); next(); return false; }
        } else if (stage == 3) {
            if (frame == 0) jump(mc, true); if (frame == 25) jump(mc, false); if (frame == 35) { expect(mc, false, "held jump stays Taxi"); next(); return false; }
        } else if (stage == 4 || stage == 5) {
            // Two short taps four frames apart; stage 4 expects Hover and stage 5 repeats the
            // gesture to return to Taxi, hence expecting hover == (stage == 4).
            if (frame == 0 || frame == 4) jump(mc, true); if (frame == 2 || frame == 6) jump(mc, false); if (frame == 20) { expect(mc, stage == 4, stage == 4 ? "double press enters Hover" : "double press returns Taxi"); next(); return false; }
        } else if (stage == 6) {
            // The first tap is followed by opening and closing a blank screen before the second
            // tap; Taxi at frame 18 shows the screen discarded the first tap.
            if (frame == 0) jump(mc, true); if (frame == 1) jump(mc, false); if (frame == 2) mc.func_147108_a(new GuiScreen() { public boolean func_73868_f() { return false; } });
            if (frame == 3) mc.func_147108_a(null); if (frame == 4) jump(mc, true); if (frame == 5) jump(mc, false);
            if (frame == 18) { expect(mc, false, "GUI interruption clears tap"); next(); return false; }
        } else if (stage == 7) {
            // After the first tap the player dismounts on the server and on the client, then
            // remounts on both sides at frame 2.
            if (frame == 0) { firstTapTick = mc.field_71439_g.field_70173_aa; jump(mc, true); } if (frame == 1) { jump(mc, false); mc.func_71401_C().func_152344_a(() -> player(mc).func_184210_p()).get(); mc.field_71439_g.func_184210_p(); }
            if (frame == 2) { mc.func_71401_C().func_152344_a(() -> require(server(mc).board(player(mc)), "remount")).get(); require(mc.field_71439_g.func_184205_a(craft, true), "client remount"); }
            // Confirms the second tap is still within seven ticks of the first, so staying in Taxi
            // can only come from the remount clearing the tap.
            if (frame == 3) { require(mc.field_71439_g.field_70173_aa - firstTapTick <= 7, "remount exercises seven-tick boundary"); jump(mc, true); }
            if (frame == 4) jump(mc, false); if (frame == 18) { expect(mc, false, "dismount/remount clears tap"); next(); return false; }
        } else if (stage == 8) {
            // The player is dismounted before sending a packet of type 15 with flag true naming
            // this vehicle, so the server must refuse it as not coming from the driver.
            if (frame == 0) { jump(mc, false); mc.func_71401_C().func_152344_a(() -> player(mc).func_184210_p()).get(); mc.field_71439_g.func_184210_p(); }
            if (frame == 3) { VehicleNetwork.Packet forged = new VehicleNetwork.Packet(15); forged.entity = craft.func_145782_y(); forged.token = id; forged.flag = true; PacketHandler.INSTANCE.sendToServer(forged); }
            // Reboards on the server after the check; stage 9 then waits for the client to see the
            // ride again.
            if (frame == 16) { expect(mc, false, "non-driver FLIGHT toggle refused"); mc.func_71401_C().func_152344_a(() -> require(server(mc).board(player(mc)), "board after refusal")).get(); next(); return false; }
        } else if (stage == 9) {
            if (frame >= 15 && mc.field_71439_g.func_184187_bx() == craft) { next(); return false; }
        } else if (stage == 10) {
            if (frame == 0) { firstTapTick = mc.field_71439_g.field_70173_aa; jump(mc, true); } if (frame == 1) jump(mc, false);
            // Runs one START client tick with the client world set to null, restoring it in
            // finally so later frames still have a world.
            if (frame == 2) { WorldClient saved = mc.field_71441_e; mc.field_71441_e = null; try { new VehicleClient().tick(new TickEvent.ClientTickEvent(TickEvent.Phase.START)); } finally { mc.field_71441_e = saved; } }
            if (frame == 3) { require(mc.field_71439_g.field_70173_aa - firstTapTick <= 7, "world boundary exercises seven-tick interval"); jump(mc, true); } if (frame == 4) jump(mc, false);
            if (frame == 18) { expect(mc, false, "world-unavailable START clears tap"); next(); return false; }
        } else if (stage == 11) {
            if (frame == 0) jump(mc, true); if (frame == 1) jump(mc, false);
            // A zero player age makes the interval since the earlier tap negative.
            if (frame == 2) { int age = mc.field_71439_g.field_70173_aa; mc.field_71439_g.field_70173_aa = 0; jump(mc, true); try { new VehicleClient().tick(new TickEvent.ClientTickEvent(TickEvent.Phase.START)); } finally { mc.field_71439_g.field_70173_aa = age; jump(mc, false); }}
            if (frame == 18) { expect(mc, false, "negative player-age interval refused"); next(); return false; }
        } else if (stage >= 12 && stage <= 14) {
            // Each of stages 12 to 14 saves the structure and installs a copy lacking one part:
            // the repulsor array, the impulse engine or the controller.
            if (frame == 0) mc.func_71401_C().func_152344_a(() -> { EntityGroundVehicle e = server(mc); original = e.structure; List<VehicleStructure.Cell> cells = new ArrayList<>();
                for (VehicleStructure.Cell c : original.cells) { String name = c.state.func_177230_c().getRegistryName().func_110623_a(); if (!(stage == 12 && name.equals("repulsor_array")) && !(stage == 13 && name.equals("impulse_engine")) && !(stage == 14 && c.state.func_177230_c() == ModBlocks.VEHICLE_CONTROLLER)) cells.add(c); }
                e.install(new VehicleStructure(cells, original.seat, original.facing, original.gearCount)); }).get();
            if (frame == 2 || frame == 6) jump(mc, true); if (frame == 4 || frame == 8) jump(mc, false);
            // The full structure is reinstalled after the check so the next stage starts from a
            // complete vehicle.
            if (frame == 24) { expect(mc, false, stage == 12 ? "insufficient lift refuses Hover" : stage == 13 ? "missing thruster refuses Hover" : "missing controller refuses Hover"); mc.func_71401_C().func_152344_a(() -> server(mc).install(original)).get(); next(); return false; }
        } else if (stage == 15) {
            // Spawns a second vehicle with the same structure 20 blocks along x from the base.
            if (frame == 0) mc.func_71401_C().func_152344_a(() -> { EntityGroundVehicle other = new EntityGroundVehicle(player(mc).func_71121_q()); other.install(server(mc).structure); other.func_70107_b(BASE.func_177958_n() + 20, BASE.func_177956_o(), BASE.func_177952_p()); require(other.field_70170_p.func_72838_d(other), "second vehicle spawn"); nextId = other.func_110124_au(); }).get();
            if (frame == 30) { require(find(mc, nextId) != null && (find(mc, nextId)).structure != null, "second vehicle synchronized"); next(); return false; }
        } else if (stage == 16) {
            // Switches the player to the second vehicle right after the first tap, and id follows
            // it so server() and client() check the new vehicle.
            if (frame == 0) { firstTapTick = mc.field_71439_g.field_70173_aa; jump(mc, true); } if (frame == 1) { jump(mc, false); mc.func_71401_C().func_152344_a(() -> { player(mc).func_184210_p(); EntityGroundVehicle other = (EntityGroundVehicle) player(mc).func_71121_q().func_175733_a(nextId); require(other.board(player(mc)), "board second vehicle"); }).get(); mc.field_71439_g.func_184210_p(); require(mc.field_71439_g.func_184205_a(find(mc, nextId), true), "client second vehicle"); id = nextId; }
            if (frame == 3) { require(mc.field_71439_g.field_70173_aa - firstTapTick <= 7, "craft change within seven ticks"); jump(mc, true); } if (frame == 4) jump(mc, false);
            if (frame == 20) { expect(mc, false, "changing vehicle clears tap"); next(); return false; }
        } else if (stage == 17) {
            if (frame == 0) jump(mc, true); if (frame == 1) jump(mc, false);
            // Keeps the structure, dismounts the player and moves them to dimension -1, placing
            // them two blocks above BASE there.
            if (frame == 2) mc.func_71401_C().func_152344_a(() -> { original = server(mc).structure; player(mc).func_184210_p();
                player(mc).changeDimension(-1, (world, entity, yaw) ->
                    entity.func_70107_b(BASE.func_177958_n(), BASE.func_177956_o() + 2, BASE.func_177952_p())); }).get();
            // Waits at least 10 frames and until both the client world and the client player
            // report dimension -1, then builds a smaller platform and spawns a copy of the vehicle
            // there.
            if (frame >= 10 && mc.field_71441_e.field_73011_w.getDimension() == -1 && mc.field_71439_g.field_71093_bK == -1) {
                mc.func_71401_C().func_152344_a(() -> { WorldServer world = player(mc).func_71121_q(); require(world.field_73011_w.getDimension() == -1, "server dimension synchronized");
                    for (BlockPos at : BlockPos.func_177980_a(BASE.func_177982_a(-3, -1, -3), BASE.func_177982_a(7, 5, 4)))
                        world.func_180501_a(at, at.func_177956_o() == 100 ? Blocks.field_150348_b.func_176223_P() : Blocks.field_150350_a.func_176223_P(), 2);
                    EntityGroundVehicle other = new EntityGroundVehicle(world); other.install(original); other.func_70107_b(BASE.func_177958_n(), BASE.func_177956_o(), BASE.func_177952_p());
                    require(world.func_72838_d(other), "new world vehicle spawn"); id = other.func_110124_au(); player(mc).func_70634_a(BASE.func_177958_n(), BASE.func_177956_o() + 2, BASE.func_177952_p()); require(other.board(player(mc)), "new world real driver"); }).get();
                next(); return false; }
        } else if (stage == 18) {
            // Waits until the client has the new vehicle with its structure and sees the player
            // riding and driving it.
            if (frame >= 25 && craft != null && craft.structure != null && mc.field_71439_g.func_184187_bx() == craft && craft.func_184179_bs() == mc.field_71439_g) { next(); return false; }
        } else if (stage == 19) {
            if (frame == 0) jump(mc, true); if (frame == 2) jump(mc, false); if (frame == 18) {
                // Looks the vehicle up through the player's world, since server() only searches
                // world 0.
                mc.func_71401_C().func_152344_a(() -> { EntityGroundVehicle e = (EntityGroundVehicle) player(mc).func_71121_q().func_175733_a(id); require(e != null && !e.hover, "first press in new world stays Taxi server"); }).get();
                require(!craft.hover, "first press in new world stays Taxi client"); System.out.println("[evmevel][reprolab] taxi-hover-gesture PASS actual dimension/player replacement clears tap"); next(); return false;
            }
        } else { System.out.println("[evmevel][reprolab] utility26-focused PASS taxi-hover-gesture-only"); return true; }
        // Reached only when no stage advanced, because next() already reset frame to 0.
        frame++; return false;
    }
    private static final BlockPos BASE = new BlockPos(184, 101, 48);
    private static final BlockPos SEAT = new BlockPos(1, 1, 0);
}
