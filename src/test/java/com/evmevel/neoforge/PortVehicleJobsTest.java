/*
 * Runs scripted sessions through port() and reads positions and block data from the printed text.
 * floor() builds the glass ground the vehicles stand on, with an optional iron route, and
 * vehicleZ() pulls the vehicle's z out of an entities listing so that movement can be compared.
 * The autopilot session is long, so autopilot() runs it once and keeps its output in a static
 * field for the two tests that read it.
 */
package com.evmevel.neoforge;

import static com.evmevel.LauncherRun.after;
import static com.evmevel.LauncherRun.port;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** The port's vehicle, copier, seating and turntable jobs, played through the NeoForge launcher as a survival player. */
class PortVehicleJobsTest {
    /** The z of the vehicle (evmevel:ground_vehicle) in an `entities` listing. */
    private static double vehicleZ(String listing) {
        // Takes the third number after "at"; when the listing holds no vehicle, the assertion
        // fails the test before any parsing.
        Matcher at = Pattern.compile("evmevel:ground_vehicle at \\S+ \\S+ (\\S+)").matcher(listing);
        assertTrue(at.find(), listing);
        return Double.parseDouble(at.group(1));
    }

    /**
     * A floor one block below the hull (a gap, so that the scan does not take it): glass, with a line of iron under
     * x = route up to z = 11 (z = 12 is left for a waypoint).
     */
    private static List<String> floor(int route) {
        List<String> actions = new ArrayList<>();
        // The floor covers x -1..2 and z 0..13 at y 62. With route 1, cells x 1, z 0..11 get iron,
        // z 12 is skipped and z 13 gets glass, 55 placements in all; route 5 lies outside the x
        // range and gives 56 glass blocks.
        for (int x = -1; x <= 2; x++) for (int z = 0; z <= 13; z++)
            if (x != route || z != 12) actions.add("place minecraft:" + (x == route && z < 12 ? "iron_block " : "glass ") + x + " 62 " + z);
        return actions;
    }

    @Test
    void copyControllerBuildsFromItsMaterialChest() throws Exception {
        // The copy source is the programmable block at -1 64 3; the first start finds no chest
        // behind the controller, and then four programmable blocks go into the chest at 0 64 1.
        String output = port("place copy_controller 0 64 2", "place turntable_surface 1 64 2", "place turntable_surface -1 64 2",
                "place programmable_block -1 64 3", "use 0 64 2", "click 4", "click 3", "close", "show 0 64 2",
                // the chest behind the controller, filled from the inventory by a shift-click
                "place minecraft:chest 0 64 1", "hold programmable_block 4 slot 5", "use 0 64 1 north", "tick 1", "slot 59 shift", "close",
                "use 0 64 2", "click 3", "close", "tick 100", "show 0 64 2", "show 1 64 3", "show 0 64 1");
        assertTrue(after(output, "show 0 64 2", 1).contains("CopyError:\"Place a material chest behind the Copy Controller\""), output);
        assertTrue(after(output, "show 0 64 2", 2).contains("CopyStatus:\"Copy complete\""), output);
        assertTrue(after(output, "show 1 64 3", 1).contains("Block{evmevel:programmable_block}"), output);
        // One block goes into the copy at 1 64 3, so 4 - 1 = 3 stay in the chest.
        assertTrue(after(output, "show 0 64 1", 1).contains("{count:3,Slot:0b,id:\"evmevel:programmable_block\"}"), output);
    }

    @Test
    void groundVehicleAssemblesAndDrivesOnTheMovementKeys() throws Exception {
        List<String> actions = floor(5);
        // floor(5) puts the route outside the floor, so all of it is glass; the first scan runs
        // before the pilot seat exists and the second after it is placed at 0 64 3.
        actions.addAll(List.of("place vehicle_controller 0 64 2", "place programmable_block 1 64 2", "place programmable_block -1 64 2",
                "use 0 64 2", "click 6", "close", "place pilot_seat 0 64 3", "use 0 64 2", "click 6", "tick 5", "click 7", "tick 60",
                "show 0 64 3", "use-entity evmevel:ground_vehicle", "tick 5", "entities", "keys forward", "tick 20", "keys", "tick 5",
                "entities"));
        String output = port(actions.toArray(String[]::new));
        // a hull with no pilot station is refused; with the pilot seat both of its halves go into the vehicle
        assertTrue(after(output, "click 6", 1).contains("| Each controlled Coupler section needs a pilot station"), output);
        assertTrue(after(output, "tick 60", 1).contains("action bar | Vehicle assembled"), output);
        assertTrue(after(output, "show 0 64 3", 1).contains("Block{minecraft:air}"), output);
        String seated = after(output, "entities", 1), driven = after(output, "entities", 2);
        assertTrue(seated.contains("minecraft:player") && seated.contains("riding"), output);
        // The seated listing comes before 20 ticks on the forward key, and the vehicle must gain
        // more than one block in z in that time.
        assertTrue(vehicleZ(driven) > vehicleZ(seated) + 1, output);
    }

    /** What the autopilot's run printed, once for both of its tests. */
    private static String autopilot;

    /** Jobs 52 and 53: a vehicle with an autopilot module follows a line of iron to a waypoint, whose channel pulses. */
    private static synchronized String autopilot() throws Exception {
        // synchronized stops two tests run in parallel from starting the session twice; whichever
        // test comes first fills the field.
        if (autopilot != null) return autopilot;
        List<String> actions = floor(1);
        // the waypoint at the end of the line: a channel list that does not parse is not kept
        actions.addAll(List.of("place waypoint 1 62 12", "use 1 62 12 up", "type 4 20", "click 1", "type 3 x7", "show 1 62 12",
                "type 3 7", "close", "show 1 62 12",
                "place programmable_trigger_block 6 64 12", "hold configurizer", "use 6 64 12", "click-at 304 49", "type -1 7",
                "click -2", "hold minecraft:air",
                "place vehicle_controller 0 64 2", "place pilot_seat 0 64 3", "place module_rack 1 64 2",
                // modules go in where the aimed click meets a slot; an ingot is no module
                "hold autopilot_module", "use 1 64 2 south 0.5 0.6 1", "hold programmable_matter_ingot", "use 1 64 2 south 0.5 0.4 1",
                "hold minecraft:air", "hold minecraft:iron_block slot 1", "show 1 64 2",
                // the module's page: the iron block of the hotbar as its route marker, then its receive channel
                "use 1 64 2 south 0.5 0.5 1", "click 2", "click 2", "click-at 158 168", "click 4", "type 7 5,,", "click 5", "tick 1",
                "show 1 64 2", "type 7 5", "click 3", "tick 1", "close", "show 1 64 2",
                "use 0 64 2", "click 6", "tick 5", "click 7", "tick 60",
                "hold redstone_transmitter[custom_data={TransmitterTier:1,RedstoneChannels:[I;5]}] offhand",
                "use-entity evmevel:ground_vehicle", "tick 5", "entities", "use-item", "tick 3", "use-item", "tick 90", "entities"));
        // The trigger block's level is shown after every single tick, so a pulse that lasts one
        // tick still appears in the output.
        for (int i = 0; i < 40; i++) actions.addAll(List.of("tick 1", "show 6 64 12"));
        actions.add("entities");
        return autopilot = port(actions.toArray(String[]::new));
    }

    @Test
    void autopilotModuleDrivesTheVehicleAlongItsRoute() throws Exception {
        String output = autopilot();
        String rack = after(output, "show 1 64 2", 1);
        // The first rack reading follows both aimed uses: the autopilot module is stored, and the
        // ingot used at the lower spot is not.
        assertTrue(rack.contains("ModuleMask:2,") && rack.contains("id:\"evmevel:autopilot_module\""), output);
        assertFalse(rack.contains("programmable_matter_ingot"), output);
        // The text "5,," does not parse, so the channel list stays empty; the plain "5" typed next
        // is kept.
        assertTrue(after(output, "show 1 64 2", 2).contains("RedstoneChannels:[I;],RouteMarker:\"minecraft:iron_block\",AutopilotTrigger:1"), output);
        assertTrue(after(output, "show 1 64 2", 3).contains("RedstoneChannels:[I;5],RouteMarker:\"minecraft:iron_block\""), output);
        // Index 1 is the listing after boarding, before the vehicle moves; index 3 comes after the
        // 90 ticks and the 40 sampled ticks and must lie past the waypoint row at z 12.
        assertTrue(vehicleZ(after(output, "entities", 1)) < 3, output);
        assertTrue(vehicleZ(after(output, "entities", 3)) > 12.4, output);
    }

    @Test
    void waypointPulsesItsChannelWithTheVehicleAtIt() throws Exception {
        String output = autopilot();
        // The first waypoint reading follows "x7", which does not parse and leaves the channels
        // empty; the second follows "7".
        assertTrue(after(output, "show 1 62 12", 1).contains("WaypointDelay:20,") && after(output, "show 1 62 12", 1).contains("RedstoneChannels:[I;]"), output);
        assertTrue(after(output, "show 1 62 12", 2).contains("RedstoneChannels:[I;7]"), output);
        // The first sample must still read 0, while a 15 anywhere in the output shows the trigger
        // block was lit at some point.
        assertTrue(after(output, "show 6 64 12", 1).contains("ChannelLevel:0,"), output);
        assertTrue(output.contains("ChannelLevel:15,"), output);
    }

    @Test
    void seatControlsAnswerAimedClicks() throws Exception {
        // A luxury seat placed under the programmable block at 6 65 2 is expected to fail and
        // leave air; the later uses aim at hit points on the siderest and on the cockpit's parts.
        String output = port("place programmable_block 6 65 2", "place luxury_seat 6 64 2",
                // the grip of a chair's siderest; the cockpit's touch surface from its seat, then its lift, throttle and slide
                "place chair_siderests 0 64 2", "use 0 64 2 south 0.8 0.58 1", "show 0 64 2",
                "place cockpit 10 64 8", "use 10 64 8", "tick 2", "use 10 65 7 south 0.5 0.495 1", "tick 1", "gui", "close",
                "sneak on", "tick 1", "sneak off", "use 11 64 8 south 0.636 0.925 1", "use 10 64 8 west 0 0.907 0.083",
                "use 10 64 8 south 0.364 0.925 1", "tick 2", "show 10 64 8",
                // out of a transfer, breaking one half of a pilot seat still takes the other
                "place pilot_seat 20 64 2", "break 20 64 2", "show 20 65 2");
        assertTrue(after(output, "place luxury_seat 6 64 2", 1).contains("FAIL: Block{minecraft:air}"), output);
        assertTrue(after(output, "show 0 64 2", 1).contains("Level:5,RedstoneChannels:[I;],Id:\"slider_left\""), output);
        assertTrue(after(output, "gui", 1).contains("\"right_keyboard\" (inactive)"), output);
        String cockpit = after(output, "show 10 64 8", 1);
        // Both Target flags read 1b after the aimed uses at the lift and slide hit points.
        assertTrue(cockpit.contains("CockpitScreenLift:{Target:1b") && cockpit.contains("CockpitSeatSlide:{Target:1b"), output);
        assertTrue(cockpit.contains("Level:5,RedstoneChannels:[I;],Id:\"throttle_left\""), output);
        // Breaking the lower half at y 64 also clears the upper half at y 65.
        assertTrue(after(output, "show 20 65 2", 1).contains("Block{minecraft:air}"), output);
    }

    @Test
    void turntableTurnsUnderPowerWithItsRider() throws Exception {
        // The first scan, started without a face, is refused with the player on the surface; the
        // second, used from the north, takes the blocks, so the two shows of 0 65 0 read the block
        // and then air.
        String output = port("place turntable_surface 0 64 0 down", "place turntable_surface 1 64 0 down",
                "place turntable_surface 0 64 1 down", "place turntable_surface 1 64 1 down", "place turntable_controller 0 64 -1",
                "place programmable_block 0 65 0", "place programmable_block 1 65 1", "tick 2",
                // a scan with the player standing on the surface is refused; from the north side it takes the blocks
                "use 0 64 -1", "click 8", "tick 50", "close", "show 0 65 0",
                "use 0 64 -1 north", "click 8", "tick 50", "click 1", "click 8", "close", "show 0 65 0",
                "place minecraft:armor_stand 1 65 0", "entities", "place minecraft:redstone_block -1 64 -1", "tick 100",
                "show 0 64 -1", "entities");
        assertTrue(after(output, "show 0 65 0", 1).contains("Block{evmevel:programmable_block}"), output);
        assertTrue(after(output, "show 0 65 0", 2).contains("Block{minecraft:air}"), output);
        // The pattern has no minus sign, so only a non-negative angle is found, and it must exceed
        // 10 after 100 powered ticks.
        Matcher angle = Pattern.compile("TurntableAngle:([0-9.]+)d").matcher(after(output, "show 0 64 -1", 1));
        assertTrue(angle.find() && Double.parseDouble(angle.group(1)) > 10, output);
        assertTrue(after(output, "entities", 1).contains("minecraft:armor_stand at 1.50 65.00 0.50"), output);
        // The stand listed at 1.50 65.00 0.50 before power is no longer there afterwards, because
        // the turning table carried it.
        assertFalse(after(output, "entities", 2).contains("minecraft:armor_stand at 1.50 65.00 0.50"), output);
    }
}
