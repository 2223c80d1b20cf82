/*
 * Checks mod features that depend on host parts. Refined fuel comes in a Forge filled bucket, and
 * the tests cover a config file that the game rewrites on start and the client's half of a block
 * click. Each test builds a list of player actions, runs it through LauncherRun.legacy, and reads
 * tile data, the config file or the click result from what follows. Two tests build frame machines
 * cell by cell with nested loops, leaving gaps in the walls.
 */
package com.evmevel;

import static com.evmevel.LauncherRun.after;
import static com.evmevel.LauncherRun.legacy;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * Legacy jobs that rest on the host's parts beside the mod: a fuel another mod registers, the stored values of the
 * config file, the client's half of a block click; played through the Forge launcher.
 */
class LegacyHostJobsTest {
    /**
     * A Forge filled bucket holding 1000 units of refined_fuel, used in both fuel tests.
     */
    private static final String FUEL_BUCKET = "hold forge:bucketfilled 0 1 {FluidName:\"refined_fuel\",Amount:1000}";

    /** Job 32: fuel from a bucket into a hex tank, through a fluid port into the APU's inlet, burns into RF. */
    @Test
    void apuMakesEnergyFromAnotherModsFuel() throws Exception {
        String out = legacy("place apu 0 65 1", "place fluid_port 1 65 1", "place hexagonal_fuel_tank 2 65 1 east",
                FUEL_BUCKET, "use 2 65 1", "hold minecraft:stick", "use 1 65 1", "click 7", "click 7", "click 8", "click 9",
                "click 11", "tick 40", "show 0 65 1");
        String apu = after(out, "show 0 65 1");
        Matcher fuel = Pattern.compile("MaxwellFuel:\\{FluidName:\"refined_fuel\",Amount:(\\d+)}").matcher(apu);
        Matcher energy = Pattern.compile("ApuEnergy:(\\d+)").matcher(apu);
        // The regexes pull the stored fuel amount and the APU's energy; burning must have taken
        // some of the 1000 units and produced a positive energy count.
        assertTrue(fuel.find() && Integer.parseInt(fuel.group(1)) < 1000 && energy.find() && Integer.parseInt(energy.group(1)) > 0, out);
    }

    /** Job 54: a port feeds the formed drive's front port; with Redstone ON activation and a signal, the drive burns it. */
    @Test
    void formedMaxwellDriveBurnsAnotherModsFuel() throws Exception {
        List<String> actions = new ArrayList<>(List.of("place longburn_drive_core 0 64 0"));
        // The loops build a 3x3x4 frame around the core. The condition (x|z|y-64) != 0 skips the
        // core cell at 0 64 0. Layer 64 is a full floor (11 blocks). Layer 65 has only the corner
        // posts, where x is 0 or 2 and z is 0 or 3 (4 blocks). Layer 66 is a ring that leaves x 1
        // open at z 1 and 2 (10 blocks). That makes 25 blocks in all.
        for (int y = 64; y <= 66; y++)
            for (int x = 0; x < 3; x++)
                for (int z = 0; z < 4; z++)
                    if ((x | z | y - 64) != 0 && (y == 64 || (y == 65 ? x != 1 && z % 3 == 0 : x != 1 || z % 3 == 0)))
                        actions.add("place programmable_block " + x + " " + y + " " + z);
        actions.addAll(List.of("use 0 64 0 north", "place fluid_port 1 65 4", "place hexagonal_fuel_tank 1 65 5 north",
                FUEL_BUCKET, "use 1 65 5", "hold minecraft:stick", "use 1 65 4", "click 9", "click 11", "tick 20", "show 0 64 0",
                "hold air", "use 1 65 0 north", "click 1", "click 3", "click 2", "place minecraft:redstone_block -1 64 0",
                "tick 40", "show 0 64 0"));
        String out = legacy(actions.toArray(String[]::new));
        assertTrue(after(out, "show 0 64 0").contains("formed=true"), out);
        // Before the redstone block is placed, the drive holds 250 units and has no burn value,
        // because the Redstone ON activation has no signal yet.
        assertTrue(after(out, "show 0 64 0").contains("MaxwellFuel:{FluidName:\"refined_fuel\",Amount:250}"), out);
        assertFalse(after(out, "show 0 64 0").contains("MaxwellBurnMicro"), out);
        // The occurrence index 2 reads the show after the redstone block and 40 more ticks, when a
        // nonzero MaxwellBurnMicro must follow the fuel entry.
        assertTrue(after(out, "show 0 64 0", 2).matches("(?s).*MaxwellFuel:\\{FluidName:\"refined_fuel\",Amount:\\d+},MaxwellBurnMicro:[1-9].*"), out);
    }

    /** Job 59: the retired cruiseCoordinates value "resident" is read as stored, migrated and written back. */
    @Test
    void retiredCruiseCoordinatesAreMigratedInTheFile() throws Exception {
        Path game = Files.createTempDirectory("evmevel-game");
        Path config = Files.createDirectories(game.resolve("config")).resolve("evmevel-blocks.cfg");
        // The config is written before the game starts so that loading it finds the retired value
        // and the flag to be migrated.
        Files.writeString(config, "vehicles {\n    S:cruiseCoordinates=resident\n    B:reanchorResidentCruise=true\n}\n");
        // No actions are passed: starting the game is enough to load and rewrite the config, which
        // is read back afterwards.
        legacy(Map.of("evmevel.gameDir", game.toString()));
        String written = Files.readString(config);
        assertTrue(written.contains("S:cruiseCoordinates=anchored") && !written.contains("reanchorResidentCruise"), written);
    }

    /** Job 51: a block placed against a formed builder's wall succeeds with the main hand; the empty off hand opens no GUI. */
    @Test
    void blockPlacedAgainstAFrameWallIsNotClickedAgainWithTheOffHand() throws Exception {
        List<String> actions = new ArrayList<>(List.of("place synthesis_tower_core 0 64 0"));
        // The loops build a 3x5x3 tower around the core, skipping the core cell itself. Layers 64
        // and 68 are full floors (8 and 9 blocks), and layers 65 to 67 have only the four corner
        // posts where x and z are both 0 or 2. That makes 29 blocks in all.
        for (int y = 64; y <= 68; y++)
            for (int x = 0; x < 3; x++)
                for (int z = 0; z < 3; z++)
                    if ((x | z | y - 64) != 0 && (y == 64 || y == 68 || x != 1 && z != 1))
                        actions.add("place programmable_block " + x + " " + y + " " + z);
        actions.addAll(List.of("use 0 64 0 north", "hold minecraft:stone", "use 2 65 0 east", "show 3 65 0", "gui"));
        String out = legacy(actions.toArray(String[]::new));
        String use = after(out, "use 2 65 0 east");
        // Clicking the east face of the corner post at 2 65 0 places the stone at 3 65 0. The
        // result must be SUCCESS on both sides, and the off hand must never be tried.
        assertTrue(use.contains("client SUCCESS, server SUCCESS") && !use.contains("off hand"), out);
        assertTrue(after(out, "show 3 65 0").contains("minecraft:stone") && after(out, "gui").contains("no screen open"), out);
    }
}
