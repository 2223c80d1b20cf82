/*
 * Plays vehicle scenarios as action scripts. Each test joins fixed build lists with its own steps
 * through script, runs them with legacy, and asserts on the text printed after a chosen action.
 * The build arrays fix every coordinate that later uses, shows and use-entity hits aim at, so
 * moving a block in HULL, HOVER_HULL or ROUTE changes what those actions reach. Several tests run
 * a deliberate mistake first, and craft reads the server's vehicle position out of an entities
 * listing for the height and distance checks.
 */
package com.evmevel;

import static com.evmevel.LauncherRun.after;
import static com.evmevel.LauncherRun.legacy;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** The legacy vehicle jobs, played in the Forge launcher as a player plays them: assembly, driving, modes, flight, clicks aboard. */
class LegacyVehicleJobsTest {
    /** A 2x2 hull of slabs with a controller, a pilot seat and a chest on it, and no landing gear yet. */
    private static final String[] HULL = {"tick 1", "place programmable_slab 0 64 4 up", "place programmable_slab 1 64 4 up",
            "place programmable_slab 0 64 5 up", "place programmable_slab 1 64 5 up", "place vehicle_controller 1 65 4",
            "place pilot_seat 1 65 5", "place minecraft:chest 0 65 5"};
    /** Three wheels on the slabs' sides: the supports a ground vehicle needs. */
    private static final String[] WHEELS = {"place wheel_small -1 64 4 east", "place wheel_small -1 64 5 east", "place wheel_small 2 64 4 west"};

    /** A 3x2 hull with a controller, a pilot seat, a rocket thruster, three antigravity plates and wheels: it can hover. */
    private static final String[] HOVER_HULL = {"tick 1", "place programmable_slab 0 64 4 up", "place programmable_slab 1 64 4 up",
            "place programmable_slab 2 64 4 up", "place programmable_slab 0 64 5 up", "place programmable_slab 1 64 5 up",
            "place programmable_slab 2 64 5 up", "place vehicle_controller 1 65 4", "place pilot_seat 1 65 5",
            "place rocket_thruster 0 65 4", "place antigravity_plate 0 65 5", "place antigravity_plate 2 65 4",
            "place antigravity_plate 2 65 5", "place wheel_small -1 64 4 east", "place wheel_small -1 64 5 east",
            "place wheel_small 3 64 4 west"};

    /** The parts' actions, one after another. */
    private static String[] script(String[]... parts) {
        List<String> actions = new ArrayList<>();
        // Arrays are appended whole in argument order, with nothing put between parts, so a script
        // is the fixed build followed by the test's own steps.
        for (String[] part : parts) actions.addAll(Arrays.asList(part));
        return actions.toArray(String[]::new);
    }

    /**
     * The controller is used once before the wheels exist to get the refusal, then again to open
     * the preview, type the name and assemble. The player is teleported beside the hull so
     * use-entity at 1.5 65.5 4.01 hits the craft's controller.
     */
    @Test
    void controllerPreviewAssemblesTheNamedVehicleInTaxiAndParksIt() throws Exception {
        String out = legacy(script(HULL, new String[] {"use 1 65 4"}, WHEELS, new String[] {"use 1 65 4", "tick 10", "type 11 Rover One",
                "tick 10", "click 8", "tick 5", "hold configurizer", "command tp 1.5 64 2.5", "use-entity EntityGroundVehicle 1.5 65.5 4.01",
                "tick 10", "gui", "click 7", "tick 5", "show 1 65 4"}));
        // The mistake: a hull with no landing gear is refused.
        assertTrue(after(out, "use 1 65 4").contains("| Add at least 3 landing gear supports to the hull"), out);
        // Taxi in the preview assembles it; the configurizer on the craft's controller shows the name it carries and its mode.
        assertTrue(after(out, "gui").contains("\"Taxi (current)\"") && after(out, "gui").contains("field = \"Rover One\""), out);
        // Park puts the controller back with the name saved.
        assertTrue(after(out, "show 1 65 4").contains("VehicleName:\"Rover One\""), out);
    }

    /**
     * The first sit-down, with no wheels, only seats him, and a tick of sneaking gets him off. The
     * second sit-down, with wheels placed, assembles the craft and rides it.
     */
    @Test
    void pilotDrivesTheWheeledVehicleAndItParksWhereHeGetsOff() throws Exception {
        String out = legacy(script(HULL, new String[] {"use 1 65 5", "sneak on", "tick 1", "sneak off"}, WHEELS, new String[] {"use 1 65 5",
                "tick 2", "entities", "keys forward", "tick 20", "keys", "tick 10", "sneak on", "tick 2", "show 1 65 11", "show 0 65 11"}));
        // The mistake: with no gear, sitting down only seats him.
        assertTrue(after(out, "use 1 65 5").contains("| Add at least 3 landing gear supports to the hull"), out);
        // The listing is taken right after the second sit-down, before any driving.
        assertTrue(after(out, "entities").matches("(?s).*EntityPlayerSP #\\d+ at [^\\n]* riding EntityGroundVehicle.*"), out);
        // Six blocks south, the craft is blocks again: the seat and the chest it carried.
        assertTrue(after(out, "show 1 65 11").contains("evmevel:pilot_seat"), out);
        // The seat began at 1 65 5 and the chest at 0 65 5, and both are found at z 11, so the
        // whole craft moved the same six blocks.
        assertTrue(after(out, "show 0 65 11").contains("minecraft:chest"), out);
    }

    /**
     * Three mode channels are typed into the controller dialog: 12, 7 and 3. A transmitter on
     * channel 3 is then switched on and off while looking straight down, the vehicle dialog is
     * read, and one rising edge on channel 12 follows.
     */
    @Test
    void modeChannelsSwitchTheLiveVehicleOnRisingPowerOnly() throws Exception {
        String out = legacy(script(HOVER_HULL, new String[] {"hold configurizer", "use 1 65 4", "type 1 12", "type 2 7", "type 3 3", "tick 8",
                "close", "hold air", "use 1 65 5", "tick 10", "look 0 -90", "hold redstone_transmitter 1 1 {RedstoneChannels:[I;3]}",
                "use-item", "tick 5", "use-item", "tick 5", "hold configurizer", "use-entity EntityGroundVehicle 2.5 65.5 5.5", "tick 10",
                "gui", "close", "look 0 -90", "hold redstone_transmitter 1 1 {RedstoneChannels:[I;12]}", "use-item", "tick 5",
                "entities", "show 1 65 4"}));
        // Channel 3 rose: Hover; its fall (the transmitter switched off again) changes nothing.
        assertTrue(after(out, "gui").contains("\"Hover (current)\""), out);
        // Channel 12 rose: the craft parks where it stands, the controller keeping its mode channels.
        assertFalse(after(out, "entities").contains("EntityGroundVehicle"), out);
        // The first mode-channel entry, the one given 12, is still in the controller's saved data
        // after parking.
        assertTrue(after(out, "show 1 65 4").contains("VehicleModeChannels0:{RedstoneChannels:[I;12]"), out);
    }

    /**
     * Drives forward so the chest no longer stands at 0 65 5, and uses that old spot first. It
     * then aims use-entity at the chest on the moved craft while holding five stone, shift-clicks
     * the stone in, and gets off by sneaking.
     */
    @Test
    void chestAboardTheMovedVehicleTakesItemsThatStayWhenItParks() throws Exception {
        String out = legacy(script(HULL, WHEELS, new String[] {"use 1 65 5", "tick 10", "keys forward", "tick 10", "keys", "tick 10", "use 0 65 5",
                "tick 1", "gui", "close", "hold minecraft:stone 0 5", "use-entity EntityGroundVehicle 0.5 65.5 7.7", "tick 1", "gui",
                "click-at 141 187 shift", "tick 1", "close", "tick 1", "sneak on", "tick 3", "show 0 65 7"}));
        // The mistake: a click where the chest stood before the drive reaches what stands there now.
        assertFalse(after(out, "gui").contains("GuiChest"), out);
        // Aimed at the chest on the craft, its screen opens; the stone moved in is there once the craft is blocks again.
        assertTrue(after(out, "gui", 2).contains("screen GuiChest"), out);
        // The chest built at z 5 is found at 0 65 7 with the five stone in slot 0, so the craft
        // came to rest two blocks south.
        assertTrue(after(out, "show 0 65 7").contains("Items:[{Slot:0b,id:\"minecraft:stone\",Count:5b"), out);
    }

    /** The craft's place on the server (x, y, z) in an entities listing. */
    private static double[] craft(String listing) {
        // The lazy match starts at the first "server:" mark, so any vehicle printed before it is
        // not read. (?s) lets the gap span lines.
        Matcher m = Pattern.compile("server:(?s:.*?)EntityGroundVehicle #\\d+ at (\\S+) (\\S+) (\\S+)").matcher(listing);
        // If there is no vehicle after the mark, the test fails with the whole listing as its
        // message.
        assertTrue(m.find(), listing);
        // Coordinates are parsed as printed; callers read index 1 as height and index 2 as z.
        return new double[] {Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2)), Double.parseDouble(m.group(3))};
    }

    /**
     * Two runs. In the first, the jump presses start nine ticks apart (one tick held, eight
     * released). In the second they are two ticks apart, the second press is held twenty ticks,
     * and sneaking then lasts twenty ticks.
     */
    @Test
    void doubleTappedJumpHoversHeldJumpClimbsAndSneakDescends() throws Exception {
        String slow = legacy(script(HOVER_HULL, new String[] {"use 1 65 5", "tick 10", "keys jump", "tick 1", "keys", "tick 8", "keys jump", "tick 1",
                "keys", "tick 20", "entities"}));
        // The mistake: the second press comes 9 ticks after the first, too late for a double tap.
        assertTrue(craft(after(slow, "entities"))[1] < 64.5, slow);
        String out = legacy(script(HOVER_HULL, new String[] {"use 1 65 5", "tick 10", "keys jump", "tick 1", "keys", "tick 1", "keys jump", "tick 20",
                "keys", "tick 5", "entities", "sneak on", "tick 20", "entities"}));
        // The height after the climb is kept to compare with the height after sneaking.
        double climbed = craft(after(out, "entities"))[1];
        // The slow run stays below 64.5, so a height above 70 means the double tap lifted the
        // craft more than five blocks.
        assertTrue(climbed > 70.0, out);
        // Sneaking in hover descends and keeps the pilot aboard.
        assertTrue(craft(after(out, "entities", 2))[1] < climbed - 2.0 && after(out, "entities", 2).contains("riding EntityGroundVehicle"), out);
    }

    /**
     * A viewscreen with a fixed surface value is placed on an extra slab at 1 64 6. After seating,
     * use-entity at 1.27 65.48 6.0 presses the panel's Flight button, then back is held for 120
     * ticks.
     */
    @Test
    void flightChosenOnTheStatusScreenTakesOffAndLetsThePilotWalkTheDeck() throws Exception {
        String out = legacy(script(HOVER_HULL, new String[] {"place programmable_slab 1 64 6 up",
                "hold programmable_viewscreen 0 1 {BlockEntityTag:{PrimarySurfaceTexture:-3}}", "sneak on", "use 1 64 6 up", "sneak off",
                "hold air", "use 1 65 5", "tick 10", "use-entity EntityGroundVehicle 1.27 65.48 6.0", "keys back", "tick 120", "keys",
                "tick 20", "entities", "keys sprint sneak", "tick 1"}));
        // The Flight button of the status panel before the pilot starts the takeoff roll; pulling up at speed lifts it off.
        assertTrue(craft(after(out, "entities"))[1] > 65.0, out);
        // The first "tick 1" echo belongs to HOVER_HULL, so the second is the one after sprint and
        // sneak are pressed.
        assertTrue(after(out, "tick 1", 2).contains("[action bar] Walking on deck"), out);
    }

    /**
     * A coupler on the craft at 0 65 6 facing north and one on the trailer at 0 65 9 facing south
     * are each used to ask for coupling. The craft drives twelve ticks into the trailer, later
     * rolls again, and a use-entity while it still rolls tries the release. The trailer is shown
     * again before and after sixty idle ticks.
     */
    @Test
    void couplerTakesTheTrailerAlongAndLeavesItOnlyOnceTheTrainStops() throws Exception {
        String out = legacy(script(HULL, WHEELS, new String[] {"place square_coupler 0 65 6 north", "use 0 65 6",
                "place programmable_slab 0 64 10 up", "place programmable_slab 1 64 10 up", "place programmable_slab 0 64 11 up",
                "place programmable_slab 1 64 11 up", "place minecraft:chest 0 65 10", "place square_coupler 0 65 9 south", "use 0 65 9",
                "place wheel_small -1 64 10 east", "place wheel_small -1 64 11 east", "place wheel_small 2 64 10 west",
                "use 1 65 5", "tick 10", "keys forward", "tick 12", "keys", "tick 40", "show 0 65 10", "keys forward", "tick 8", "keys",
                "use-entity EntityGroundVehicle 0.9 65.5 10.1", "tick 2", "show 0 65 11", "tick 60", "show 0 65 11", "show 0 65 12"}));
        // Both couplers asked to couple: the trailer's blocks join the craft as it touches them.
        assertTrue(after(out, "show 0 65 10").contains("minecraft:air"), out);
        // The mistake: releasing while the train still rolls leaves the trailer on; once stopped it is blocks again, further on.
        assertTrue(after(out, "show 0 65 11").contains("minecraft:air"), out);
        // The coupler built at z 9 and the chest built at z 10 end at z 11 and z 12, so the
        // trailer was left two blocks south of where it was built.
        assertTrue(after(out, "show 0 65 11", 2).contains("evmevel:square_coupler[facing=north,locked=false]"), out);
        assertTrue(after(out, "show 0 65 12").contains("minecraft:chest"), out);
    }

    /**
     * Sets the lever and the thruster in their configurizer dialogs and assembles by sitting. It
     * clicks the lever aboard twice, then tries the sneaking left click once in survival from a
     * teleported spot and once after switching to creative. Finally it parks through the vehicle
     * dialog.
     */
    @Test
    void thrusterLeverAboardDrivesTheThrusterAndStepsBackOnlyForACreativePlayer() throws Exception {
        String out = legacy(script(new String[] {"tick 1", "place programmable_slab 0 64 4 up", "place programmable_slab 1 64 4 up",
                "place programmable_slab 0 64 5 up", "place programmable_slab 1 64 5 up", "place programmable_slab 0 64 6 up",
                "place vehicle_controller 1 65 4", "place pilot_seat 1 65 5", "place thruster_lever 0 65 5 down",
                "place rocket_thruster 0 65 6"}, WHEELS, new String[] {"hold configurizer", "use 0 65 5", "click 1", "type -1 3", "click 4",
                "use 0 65 6", "click 1", "type -1 3", "click 2", "sneak on", "hold air", "use 1 65 5", "sneak off", "tick 10", "click 1",
                "tick 3", "click 2", "tick 3", "use 1 65 5", "tick 10", "use-entity EntityGroundVehicle 0.5 65.06 5.5", "tick 5",
                "use-entity EntityGroundVehicle 0.5 65.06 5.5", "tick 5", "sneak on", "tick 3", "command tp -2.5 64 5.5",
                "attack-entity EntityGroundVehicle 0.5 65.06 5.5", "tick 5", "gamemode creative",
                "attack-entity EntityGroundVehicle 0.5 65.06 5.5", "tick 5", "sneak off", "hold configurizer",
                "use-entity EntityGroundVehicle 1.5 65.5 4.5", "tick 10", "click 7", "tick 5", "show 0 65 5", "show 0 65 6"}));
        // Two clicks aboard step the lever up twice; sneaking with a left click steps it back, and only in creative (the
        // survival click, the mistake, does nothing). The craft kept standing (Taxi Mode off) and parks from its dialog.
        assertTrue(after(out, "show 0 65 5").contains("ControlStep:1,"), out);
        // The parked thruster is powered with a channel level of 5.
        assertTrue(after(out, "show 0 65 6").contains("rocket_thruster[facing=south,part=single,particles=false,powered=true]")
                && after(out, "show 0 65 6").contains("ChannelLevel:5,"), out);
    }

    /** A 2x2 craft with an autonavigation module over a concrete route: a waypoint at z 8, the route's end at z 10. */
    private static final String[] ROUTE = {"tick 1", "place programmable_slab 0 64 4 up", "place programmable_slab 1 64 4 up",
            "place programmable_slab 0 64 5 up", "place programmable_slab 1 64 5 up", "place vehicle_controller 1 65 4",
            "place pilot_seat 1 65 5", "place autopilot 0 65 4", "place wheel_small -1 64 4 east", "place wheel_small -1 64 5 east",
            "place wheel_small 2 64 4 west", "break 0 63 4", "place minecraft:concrete 0 63 4", "break 0 63 5",
            "place minecraft:concrete 0 63 5", "break 0 63 6", "place minecraft:concrete 0 63 6", "break 0 63 7",
            "place minecraft:concrete 0 63 7", "break 0 63 8", "place waypoint 0 63 8", "break 0 63 9", "place minecraft:concrete 0 63 9",
            "break 0 63 10", "place minecraft:concrete 0 63 10", "use 0 65 4", "click 1", "type 4 5", "click 3", "tick 5",
            "hold redstone_transmitter 1 1 {RedstoneChannels:[I;5]}", "use-item"};

    /**
     * Both runs share the build and the first transmitter use in ROUTE. The second run adds one
     * more use five ticks later and reads positions at 80 and then 180 ticks.
     */
    @Test
    void autonavigationDepartsOnItsChannelAndStopsAtTheWaypointUnlessStillPowered() throws Exception {
        // The mistake: the channel left on keeps the module powered, and a powered module drives through waypoints.
        String held = legacy(script(ROUTE, new String[] {"tick 80", "entities"}));
        // Index 2 of craft is z, compared within 0.01 of the route's end.
        assertEquals(10.0, craft(after(held, "entities"))[2], 0.01, held);
        String out = legacy(script(ROUTE, new String[] {"tick 5", "use-item", "tick 80", "entities", "tick 100", "entities"}));
        // Switched off after the departure, it follows the route to the waypoint and waits there, then departs to the route's end.
        assertEquals(8.0, craft(after(out, "entities"))[2], 0.01, out);
        assertEquals(10.0, craft(after(out, "entities", 2))[2], 0.01, out);
    }
}
