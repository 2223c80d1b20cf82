/*
 * Runs a four-scenario check against a captured craft's pilot seat settings panel, driven one step
 * per call to tick. Each scenario builds a craft with two pilot seats on the server, clicks the
 * selected upper seat as the client player, and inspects the opened panel's buttons and payload.
 * It then presses buttons and confirms on the server that only the selected seat changed, and that
 * protection's forged edits leave the structure untouched. Finally it takes a screenshot, closes
 * the panel, removes the craft and moves to the next scenario. All progress lives in static
 * fields, and server-side work is submitted through func_152344_a and awaited with get() so each
 * step finishes before the next.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockPilotSeat;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.items.ModItems;
import com.evmevel.redstone.ChannelList;
import com.evmevel.tiles.TileEntityPilotSeat;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleInteraction;
import com.evmevel.vehicle.VehicleLookup;
import com.evmevel.vehicle.VehicleNetwork;
import com.evmevel.vehicle.VehicleSelection;
import com.evmevel.vehicle.VehicleService;
import com.evmevel.vehicle.VehicleStructure;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.play.client.CPacketEntityAction;
import net.minecraft.network.play.client.CPacketPlayer;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.WorldServer;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

/** REPRO-only black-box gate for the settings panel of a captured craft's selected upper seat. */
final class CapturedPilotInspectionChecks {
    /**
     * Reference point for the fixture: the loops in setup are offset from it and the craft is
     * positioned on it.
     */
    private static final BlockPos BASE = new BlockPos(40, 112, 8);
    /**
     * Craft-local position of the first pilot seat; the craft's structure is also anchored on this
     * cell.
     */
    private static final BlockPos SEAT = new BlockPos(2, 1, 1);
    /**
     * Second pilot seat, derived from SEAT, so the two seats' settings can be checked for
     * independence.
     */
    private static final BlockPos OTHER = SEAT.func_177965_g(3);
    /**
     * UUID of the craft spawned by the current scenario; server() and client() both look it up by
     * this value.
     */
    private static UUID id;
    private static UUID initialToken;
    /**
     * Step of the state machine in tick: 0, 1, 2, 3, 6 and 7 are used, in that order.
     */
    private static int state;
    /**
     * Ticks since the last state change; every transition resets it to 0, so the 400-tick timeout
     * applies to each step separately.
     */
    private static int ticks;
    /**
     * Runs from 0 to 3; each value changes the yaw, hover, blocking block, held item or sneaking
     * for that pass.
     */
    private static int scenario;
    private static boolean finished;

    /**
     * Scenarios 0 and 2 target SEAT and 1 and 3 target OTHER, so each seat is exercised both with
     * and without hover.
     */
    private static BlockPos selected() {
        return scenario % 2 == 0 ? SEAT : OTHER;
    }

    private static void require(boolean ok, String what) {
        if (!ok) throw new IllegalStateException("captured pilot inspection: " + what);
    }

    /**
     * Takes index 0 of the server's player list, so the check relies on that first player being
     * the one driving the client.
     */
    private static EntityPlayerMP player(Minecraft mc) {
        return (EntityPlayerMP) mc.func_71401_C().func_184103_al().func_181057_v().get(0);
    }

    private static EntityGroundVehicle server(Minecraft mc) {
        return (EntityGroundVehicle) mc.func_71401_C().func_71218_a(0).func_175733_a(id);
    }

    /**
     * Scans the client's loaded crafts by UUID and returns null until the spawned craft has
     * reached the client.
     */
    private static EntityGroundVehicle client(Minecraft mc) {
        for (EntityGroundVehicle craft : VehicleLookup.loaded(mc.field_71441_e))
            if (craft.func_110124_au().equals(id)) return craft;
        return null;
    }

    /**
     * getDeclaredField only searches the runtime class itself, so the named field must be declared
     * there and not inherited.
     */
    private static Object field(Object object, String name) throws Exception {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    /**
     * Reads data.header from the object in mc.field_71462_r, so a panel of that shape must be open
     * when it is called.
     */
    private static VehicleNetwork.Packet header(Minecraft mc) throws Exception {
        return (VehicleNetwork.Packet) field(field(mc.field_71462_r, "data"), "header");
    }

    private static void setup(Minecraft mc) throws Exception {
        mc.func_71401_C().func_152344_a(() -> {
            WorldServer world = mc.func_71401_C().func_71218_a(0);
            EntityPlayerMP player = player(mc);
            player.func_70095_a(false);
            player.func_184210_p();
            player.func_184611_a(EnumHand.MAIN_HAND, scenario == 3
                    ? new net.minecraft.item.ItemStack(ModItems.CONFIGURIZER)
                    : net.minecraft.item.ItemStack.field_190927_a);
            // Visits the box from BASE offset (-5, -1, -5) to (10, 6, 10); the next loop then
            // covers only the bottom layer at offset -1, so it must run second to keep its blocks.
            for (BlockPos at : BlockPos.func_177980_a(BASE.func_177982_a(-5, -1, -5), BASE.func_177982_a(10, 6, 10)))
                world.func_175698_g(at);
            for (BlockPos at : BlockPos.func_177980_a(BASE.func_177982_a(-5, -1, -5), BASE.func_177982_a(10, -1, 10)))
                world.func_180501_a(at, Blocks.field_150348_b.func_176223_P(), 2);
            List<VehicleStructure.Cell> cells = new ArrayList<>();
            // Each seat becomes two cells: a base cell carrying the serialized seat tile with its
            // owner and Taxi off, and an upper cell with UPPER set and no tile data.
            for (BlockPos at : new BlockPos[]{SEAT, OTHER}) {
                TileEntityPilotSeat seat = new TileEntityPilotSeat();
                seat.func_174878_a(at);
                seat.owner = player.func_110124_au();
                seat.setTaxiMode(false);
                cells.add(new VehicleStructure.Cell(at, ModBlocks.PILOT_SEAT.func_176223_P(),
                        seat.func_189515_b(new NBTTagCompound())));
                cells.add(new VehicleStructure.Cell(at.func_177984_a(), ModBlocks.PILOT_SEAT.func_176223_P().func_177226_a(
                        BlockPilotSeat.UPPER, Boolean.TRUE), null));
            }
            String[] lifts = {"antigravity_plate", "repulsor_array", "vertical_hover_thruster"};
            for (int i = 0; i < 3; i++)
                cells.add(new VehicleStructure.Cell(new BlockPos(i, 0, 2),
                        Block.func_149684_b("evmevel:" + lifts[i]).func_176223_P(), null));
            cells.add(new VehicleStructure.Cell(new BlockPos(4, 0, 2),
                    Block.func_149684_b("evmevel:impulse_engine").func_176223_P(), null));
            EntityGroundVehicle craft = new EntityGroundVehicle(world);
            craft.install(new VehicleStructure(cells, SEAT, EnumFacing.NORTH, 3));
            // Scenario 1 gives yaw 37, scenarios 0 and 3 give 90, and scenario 2 gives 0.
            craft.field_70177_z = scenario == 1 ? 37 : scenario == 0 || scenario == 3 ? 90 : 0;
            craft.func_70107_b(BASE.func_177958_n(), BASE.func_177956_o(), BASE.func_177952_p());
            craft.hover = scenario == 0 || scenario == 3;
            // Read after the positioning call on 118, so the target takes the craft's new height.
            craft.hoverTarget = craft.field_70163_u;
            require(world.func_72838_d(craft), "fixture spawned");
            // Recorded only after the spawn check passes, so later lookups always target a spawned
            // craft.
            id = craft.func_110124_au();
            // Scenario 2 places a block at a position built from BASE with the engine cell's (4,
            // 0, 2) numbers.
            if (scenario == 2)
                world.func_180501_a(BASE.func_177982_a(4, 0, 2), Blocks.field_150339_S.func_176223_P(), 2);
            player.field_71075_bZ.field_75101_c = true;
            player.field_71075_bZ.field_75100_b = true;
            player.func_71016_p();
            player.func_70634_a(BASE.func_177958_n() - 2, BASE.func_177956_o() + 2, BASE.func_177952_p() - 2);
        }).get();
    }

    private static void click(Minecraft mc, EntityGroundVehicle craft) throws Exception {
        // Scenario 3 clicks unsneaking with the Configurizer in hand; the others sneak
        // bare-handed. The sneak state is sent to the server so both sides agree.
        boolean sneak = scenario != 3;
        mc.field_71439_g.func_70095_a(sneak);
        mc.field_71439_g.field_71174_a.func_147297_a(new CPacketEntityAction(mc.field_71439_g,
                sneak ? CPacketEntityAction.Action.START_SNEAKING : CPacketEntityAction.Action.STOP_SNEAKING));
        // Eye and aim are 2.5 units apart along the craft-local z axis and are mapped through
        // toWorld, so the craft's yaw rotates the approach line.
        Vec3d eye = craft.toWorld(new Vec3d(selected()).func_72441_c(0.5, 1.2, -2));
        Vec3d aim = craft.toWorld(new Vec3d(selected()).func_72441_c(0.5, 1.2, 0.5));
        Vec3d delta = aim.func_178788_d(eye);
        // Example: a delta of (0, 0, 2.5) gives atan2(-0, 2.5) = 0 degrees, and a delta of (-2.5,
        // 0, 0) gives atan2(2.5, 0) = 90.
        float yaw = (float) Math.toDegrees(Math.atan2(-delta.field_72450_a, delta.field_72449_c));
        // The y passed in is the eye point minus func_70047_e(), with pitch 0.
        mc.field_71439_g.func_70080_a(eye.field_72450_a, eye.field_72448_b - mc.field_71439_g.func_70047_e(),
                eye.field_72449_c, yaw, 0);
        mc.field_71439_g.field_71174_a.func_147297_a(new CPacketPlayer.PositionRotation(mc.field_71439_g.field_70165_t,
                mc.field_71439_g.field_70163_u, mc.field_71439_g.field_70161_v, yaw, 0, false));
        // Confirms, before clicking, that the client's own pointing logic resolves to BOARD on the
        // selected seat's upper cell.
        VehicleInteraction.Target target = VehicleInteraction.pointed(mc.field_71439_g);
        require(target != null && target.craft == craft && target.hit.action == VehicleSelection.Action.BOARD
                && target.hit.cell.pos.equals(selected().func_177984_a()),
                "actual selected upper seat reached before click scenario=" + scenario);
        require(VehicleInteraction.supported(mc.field_71439_g, target),
                "captured sneak-seat accepted by client interaction filter");
        // The hit result is set to the craft at the aim point right before the private click
        // method is found by either of its two names and invoked.
        mc.field_71476_x = new RayTraceResult(craft, aim);
        ReflectionHelper.findMethod(Minecraft.class, "rightClickMouse", "func_147121_ag").invoke(mc);
    }

    static boolean tick(Minecraft mc) throws Exception {
        if (finished) return true;
        // The increment happens before the comparison, so a step that waits forever fails on its
        // 400th tick.
        require(++ticks < 400, "timeout state=" + state + " scenario=" + scenario);
        if (state == 0) {
            mc.func_147108_a(null);
            setup(mc);
            state = 1;
            ticks = 0;
        } else if (state == 1 && ticks >= 30) {
            EntityGroundVehicle craft = client(mc);
            // Returning false without changing state keeps waiting, and ticks keeps counting
            // toward the timeout.
            if (craft == null || craft.structure == null) return false;
            click(mc, craft);
            state = 2;
            ticks = 0;
        } else if (state == 2 && ticks >= 30) {
            // Button ids expected here: 1, 2 and 5 always, and 33 in addition when present, giving
            // a count of 3 or 4.
            List<GuiButton> controls = VehicleTaxiRuntimeChecks.previewLayout(mc);
            require(controls.stream().noneMatch(button -> button.field_146127_k == 0),
                    "seat panel contains no controller conversion action");
            VehicleNetwork.Packet header = header(mc);
            require(header.forward == 0, "seat settings metadata");
            // The panel's structure must hold only the clicked seat, with its seat moved to the
            // origin.
            VehicleStructure shown = (VehicleStructure) field(field(mc.field_71462_r, "data"), "structure");
            require(shown.seat.equals(BlockPos.field_177992_a) && shown.cells.size() == 1,
                    "seat panel payload contains only selected seat normalized to origin");
            initialToken = header.token;
            boolean safePark = controls.stream().anyMatch(button -> button.field_146127_k == 33);
            require(controls.size() == (safePark ? 4 : 3) && controls.stream().allMatch(button ->
                    button.field_146127_k == 1 || button.field_146127_k == 2
                            || button.field_146127_k == 5 || button.field_146127_k == 33),
                    "selected seat exposes Height, Taxi, Done and optional creative Safe Park only: " + controls.stream()
                            .map(button -> button.field_146127_k + "=" + button.field_146126_j).collect(Collectors.toList()));
            // Button 5 then button 2; state 3 expects the selected seat at height 1 with Taxi on,
            // starting from height 0 with Taxi off as set up.
            VehicleTaxiRuntimeChecks.button(mc, 5);
            VehicleTaxiRuntimeChecks.button(mc, 2);
            state = 3;
            ticks = 0;
        } else if (state == 3 && ticks >= 25) {
            // The token is read on the client before the server task runs, because header reads
            // the client's open panel.
            UUID currentToken = header(mc).token;
            mc.func_71401_C().func_152344_a(() -> {
                EntityGroundVehicle craft = server(mc);
                TileEntityPilotSeat seat = (TileEntityPilotSeat) craft.view.func_175625_s(selected());
                require(seat.getHeight() == 1, "canonical selected seat height applied in unavailable parking pose");
                require(seat.isTaxiMode(), "selected seat Taxi applies while captured");
                // Picks whichever seat was not clicked; it must keep the height 0 and Taxi off
                // that setup gave it.
                BlockPos other = selected().equals(SEAT) ? OTHER : SEAT;
                require(((TileEntityPilotSeat) craft.view.func_175625_s(other)).getHeight() == 0
                                && !((TileEntityPilotSeat) craft.view.func_175625_s(other)).isTaxiMode(),
                        "other pilot height and Taxi stay independent");
                require(!craft.field_70128_L, "height settings preserve captured craft");
                protection(mc, currentToken, UUID.randomUUID());
            }).get();
            // Goes straight to state 6.
            state = 6;
            ticks = 0;
        } else if (state == 6 && ticks >= 15) {
            require(header(mc).forward == 0, "child ACK preserves seat-only panel identity");
            // The evmevel.reprolab property must be set, since new File(null) throws.
            File output = new File(System.getProperty("evmevel.reprolab"));
            VehicleTaxiRuntimeChecks.screenshot(mc, output,
                    "shot_captured_pilot_settings_only_" + scenario + ".png");
            // Button 1 is expected to close the panel, which state 7 checks.
            VehicleTaxiRuntimeChecks.button(mc, 1);
            state = 7;
            ticks = 0;
        } else if (state == 7 && ticks >= 15) {
            require(mc.field_71462_r == null, "Done closes captured height dialog");
            mc.func_71401_C().func_152344_a(() -> {
                // The craft is removed before the next scenario's setup builds a new one at the
                // same place.
                server(mc).func_70106_y();
                player(mc).func_70095_a(false);
            }).get();
            // After scenario 3 the run is marked finished and every later call returns true at
            // once.
            if (++scenario < 4) {
                state = 0;
                ticks = 0;
            } else {
                finished = true;
                System.out.println("[evmevel][reprolab] captured-pilot-inspection PASS real-barehand-shift upper-seat Hover noncardinal blocked-parking Configurizer height-and-Taxi independent-selected-seats screenshots");
                return true;
            }
        }
        return false;
    }

    /**
     * Snapshots the structure's NBT and sends edits that must each be rejected: a stale token, the
     * current token aimed at the upper cell, a blocked owner, a dead craft, a player moved 100
     * blocks along x, and a mode-channel change. The final comparison requires an identical
     * snapshot.
     */
    private static void protection(Minecraft mc, UUID current, UUID stale) {
        EntityGroundVehicle craft = server(mc);
        EntityPlayerMP player = player(mc);
        NBTTagCompound before = craft.structure.write();
        VehicleNetwork.Packet packet = new VehicleNetwork.Packet(11);
        packet.entity = craft.func_145782_y();
        packet.token = stale;
        packet.origin = BlockPos.field_177992_a;
        packet.strafe = 3;
        VehicleService.configureHeight(player, packet);
        packet.token = current;
        packet.origin = BlockPos.field_177992_a.func_177984_a();
        VehicleService.configureHeight(player, packet);
        packet.origin = BlockPos.field_177992_a;
        boolean blocked = craft.ownershipBlocked;
        craft.ownershipBlocked = true;
        // Each try/finally puts the flag or position back, so the next attempt tests one condition
        // alone and the craft leaves unchanged.
        try { VehicleService.configureHeight(player, packet); } finally { craft.ownershipBlocked = blocked; }
        boolean dead = craft.field_70128_L;
        craft.field_70128_L = true;
        try { VehicleService.configureHeight(player, packet); } finally { craft.field_70128_L = dead; }
        double x = player.field_70165_t;
        double y = player.field_70163_u;
        double z = player.field_70161_v;
        player.func_70107_b(x + 100, y, z);
        try { VehicleService.configureHeight(player, packet); } finally { player.func_70107_b(x, y, z); }
        ChannelList[] modes = {ChannelList.of(19999), ChannelList.EMPTY, ChannelList.EMPTY};
        VehicleService.configureModeChannels(player, current, craft.func_145782_y(),
                BlockPos.field_177992_a.func_177984_a(), modes);
        require(before.equals(craft.structure.write()), "stale/forged/ownership-blocked/dead/out-of-reach edits preserve exact captured snapshot");
    }

    private CapturedPilotInspectionChecks() {}
}
