package com.evmevel;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraftforge.fml.common.StandInLauncher;

import org.junit.jupiter.api.Test;

/** The legacy vehicle jobs, played in the Forge launcher as a player plays them: assembly, driving, modes, flight, clicks aboard. */
class LegacyVehicleJobsTest {
    /** A 2x2 hull of slabs with a controller, a pilot seat and a chest on it, and no landing gear yet. */
    private static final String[] HULL = {"tick 1", "place programmable_slab 0 64 4 up", "place programmable_slab 1 64 4 up",
            "place programmable_slab 0 64 5 up", "place programmable_slab 1 64 5 up", "place vehicle_controller 1 65 4",
            "place pilot_seat 1 65 5", "place minecraft:chest 0 65 5"};
    /** Three wheels on the slabs' sides: the supports a ground vehicle needs. */
    private static final String[] WHEELS = {"place wheel_small -1 64 4 east", "place wheel_small -1 64 5 east", "place wheel_small 2 64 4 west"};

    private static String play(String[]... parts) throws Exception {
        List<String> actions = new ArrayList<>();
        for (String[] part : parts) actions.addAll(Arrays.asList(part));
        PrintStream console = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true, StandardCharsets.UTF_8));
        try {
            StandInLauncher.run(EvmeVel.class.getName(), new BufferedReader(new StringReader(String.join("\n", actions) + "\nquit")));
        } finally {
            System.setOut(console);
        }
        return captured.toString(StandardCharsets.UTF_8);
    }

    /** What the last such action printed, up to the next action. */
    private static String after(String output, String action) {
        return printed(output, output.lastIndexOf("> " + action + "\n"));
    }

    /** What the first such action printed. */
    private static String first(String output, String action) {
        return printed(output, output.indexOf("> " + action + "\n"));
    }

    private static String printed(String output, int at) {
        assertTrue(at >= 0, output);
        int end = output.indexOf("\n> ", at + 1);
        return output.substring(at, end < 0 ? output.length() : end);
    }

    @Test
    void controllerPreviewAssemblesTheNamedVehicleInTaxiAndParksIt() throws Exception {
        String out = play(HULL, new String[] {"use 1 65 4"}, WHEELS, new String[] {"use 1 65 4", "tick 3", "type 11 Rover One",
                "tick 10", "click 8", "tick 5", "hold configurizer", "use-entity EntityGroundVehicle 1.5 65.5 4.5", "tick 3", "gui",
                "click 7", "tick 5", "show 1 65 4"});
        // The mistake: a hull with no landing gear is refused.
        assertTrue(first(out, "use 1 65 4").contains("| Add at least 3 landing gear supports to the hull"), out);
        // Taxi in the preview assembles it; the configurizer on the craft shows the name it carries and its mode.
        assertTrue(after(out, "gui").contains("\"Taxi (current)\"") && after(out, "gui").contains("field = \"Rover One\""), out);
        // Park puts the controller back with the name saved.
        assertTrue(after(out, "show 1 65 4").contains("VehicleName:\"Rover One\""), out);
    }

    @Test
    void pilotDrivesTheWheeledVehicleAndItParksWhereHeGetsOff() throws Exception {
        String out = play(HULL, new String[] {"use 1 65 5", "sneak on", "tick 1", "sneak off"}, WHEELS, new String[] {"use 1 65 5",
                "tick 2", "entities", "keys forward", "tick 20", "keys", "tick 10", "sneak on", "tick 2", "show 1 65 11", "show 0 65 11"});
        // The mistake: with no gear, sitting down only seats him.
        assertTrue(first(out, "use 1 65 5").contains("| Add at least 3 landing gear supports to the hull"), out);
        assertTrue(after(out, "entities").matches("(?s).*EntityPlayerSP #\\d+ at [^\\n]* riding EntityGroundVehicle.*"), out);
        // Six blocks south, the craft is blocks again: the seat and the chest it carried.
        assertTrue(after(out, "show 1 65 11").contains("evmevel:pilot_seat"), out);
        assertTrue(after(out, "show 0 65 11").contains("minecraft:chest"), out);
    }
}
