/*
 * Checks the legacy blocks, dialogs and client commands that the mod registers at start-up,
 * through the launcher's transcript. Several tests split the output on the echoed "> show" or ">
 * gui" line and read the pieces in order. Index 0 is what came before the first echo, index 1 the
 * first result, and so on. One test writes a config file into a fresh game folder and passes its
 * path as evmevel.gameDir before the session starts.
 */
package com.evmevel;

import static com.evmevel.LauncherRun.after;
import static com.evmevel.LauncherRun.legacy;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Legacy jobs whose blocks, dialogs and client parts are registered by the mod's start, played in the Forge host stand-in. */
class LegacyRegistrationJobsTest {
    @Test
    void programmableDoorsPairAndOpenTogether() throws Exception {
        // The block at 0 65 4 sits where the first door's upper half would go. The doors at 3 64 4
        // and 2 64 4 are side by side, and the use is made on the one at 2.
        String out = legacy("place programmable_block 0 65 4", "place programmable_door 0 64 4",
                "place programmable_door 3 64 4", "place programmable_door 2 64 4", "use 2 64 4", "show 3 64 4",
                "hold configurizer", "use 3 64 4", "gui");
        // The mistake: no room for the upper half under the block.
        assertTrue(after(out, "place programmable_door 0 64 4").contains("FAIL: minecraft:air"), out);
        // The second leaf takes the opposite hinge, so a click on it opens its mate too.
        assertTrue(after(out, "show 3 64 4").contains("open=true"), out);
        // The configurizer used on a door opens GuiSpaceDoor.
        assertTrue(after(out, "gui").contains("screen GuiSpaceDoor"), out);
    }

    @Test
    void largeDoorNeedsSupportAndOpensFromAnyCell() throws Exception {
        // The door at 6 70 4 has nothing under it. At 6 64 4 it stands on the ground, one of its
        // cells is shown at 7 66 4, and the use at 6 64 4 opens it.
        String out = legacy("place large_programmable_door 6 70 4", "place large_programmable_door 6 64 4",
                "show 7 66 4", "use 6 64 4", "show 5 64 4");
        // The mistake: a door hanging in the air.
        assertTrue(after(out, "place large_programmable_door 6 70 4").contains("FAIL"), out);
        // Nine cells, each pointing at the bottom-left master, which opens.
        assertTrue(after(out, "show 7 66 4").contains("LargeDoorColumn:2,LargeDoorRow:2"), out);
        assertTrue(after(out, "show 5 64 4").contains("large_programmable_door[facing=south,half=lower,hinge=left,open=true"), out);
    }

    @Test
    void lampFollowsRedstoneOnlyOnItsChannel() throws Exception {
        // A redstone block is set beside the lamp while it has no channel. Then type 6 5 in the
        // configurizer's dialog sets channel 5, and the redstone block is placed and broken again.
        String out = legacy("place console_lamp_off 0 64 8", "place minecraft:redstone_block 1 64 8", "tick 2",
                "show 0 64 8", "break 1 64 8", "hold configurizer", "use 0 64 8", "click 1", "type 6 5", "click 2",
                "tick 2", "place minecraft:redstone_block 1 64 8", "tick 2", "show 0 64 8", "break 1 64 8", "tick 2",
                "show 0 64 8");
        // The mistake: redstone beside a lamp without a channel leaves it as it was.
        assertTrue(after(out, "show 0 64 8").contains("evmevel:console_lamp_off[facing=south"), out);
        // shows[1] is the lamp with no channel, shows[2] is after power on channel 5, and shows[3]
        // is after the redstone is broken.
        String[] shows = out.split("> show 0 64 8\n");
        assertTrue(shows[2].startsWith("  evmevel:console_lamp[facing=south") && shows[2].contains("RedstoneChannel:5"), out);
        assertTrue(shows[3].startsWith("  evmevel:console_lamp_off[facing=south") && shows[3].contains("RedstoneChannel:5"), out);
    }

    @Test
    void sequencedDisplayCyclesAndRedstoneKeepsItAnimated() throws Exception {
        // Two uses come before the first show, then a redstone block at 13 64 2 and two more uses
        // before the second. shows[0] is the output before the first show.
        String out = legacy("place sequenced_display 12 64 2", "use 12 64 2", "use 12 64 2", "show 12 64 2",
                "place minecraft:redstone_block 13 64 2", "use 12 64 2", "use 12 64 2", "show 12 64 2");
        String[] shows = out.split("> show 12 64 2\n");
        assertTrue(shows[1].contains("mode=3"), out);
        // Power wakes the display; a click while powered skips off.
        assertTrue(shows[2].contains("mode=2"), out);
    }

    @Test
    void decorativeApplianceAndMatterInfuserArePlaced() throws Exception {
        // The decorative appliance is placed with west and reports facing east. matter_infuser is
        // tried as a name before the infuser is placed by its real name at the same cell.
        String out = legacy("place decorative_appliance 14 64 2 west", "place matter_infuser 10 64 2",
                "place programmable_matter_infuser 10 64 2", "hold minecraft:stick", "use 10 64 2", "gui",
                "show 10 64 2");
        assertTrue(out.contains("SUCCESS: evmevel:decorative_appliance[facing=east]"), out);
        // The mistake: the infuser by another name than its tile's.
        assertTrue(out.contains("no item evmevel:matter_infuser"), out);
        assertTrue(after(out, "gui").contains("screen GuiMatterInfuser"), out);
        assertTrue(after(out, "show 10 64 2").contains("TileEntityMatterInfuser"), out);
    }

    @Test
    void configurizerOpensEachTilesOwnDialog() throws Exception {
        String out = legacy("place cockpit 0 65 4", "place module_rack 6 64 2", "place autopilot 8 64 2",
                "hold configurizer", "use 0 65 4", "gui", "close", "use 6 64 2", "gui", "close", "use 8 64 2", "gui");
        // guis[1] to guis[3] follow the uses on the cockpit, the module rack and the autopilot, in
        // that order.
        String[] guis = out.split("> gui\n");
        assertTrue(guis[1].startsWith("  screen GuiCockpit"), out);
        assertTrue(guis[2].startsWith("  screen GuiModuleRack"), out);
        // The base classes keep their own dialogs.
        assertTrue(guis[3].startsWith("  screen GuiAutopilot"), out);
    }

    @Test
    void controllerPreviewSavesItsNameAndAssemblesOnAMode() throws Exception {
        // A 3 by 2 hull of blocks at y 65 carries the controller at 1 66 4 and a seat behind it.
        // The first use comes before any landing struts; after three struts are placed, type 11
        // enters the name and click 10 is Done. The last use ends with click 9, which assembles.
        String out = legacy("place programmable_block 0 65 4", "place programmable_block 1 65 4",
                "place programmable_block 2 65 4", "place programmable_block 0 65 5", "place programmable_block 1 65 5",
                "place programmable_block 2 65 5", "place vehicle_controller 1 66 4", "place pilot_seat 1 66 5",
                "use 1 66 4", "tick 5", "gui", "place landing_strut 0 64 4", "place landing_strut 2 64 4",
                "place landing_strut 1 64 5", "use 1 66 4", "tick 1", "tick 1", "type 11 Rover One", "tick 10",
                "click 10", "tick 5", "gui", "show 1 66 4", "use 1 66 4", "tick 1", "tick 1", "click 9", "tick 10",
                "show 1 66 4");
        // guis[1] is the first gui, before the struts, and guis[2] is after Done. The last check
        // uses lastIndexOf to read only the final show, after the assembly.
        String[] guis = out.split("> gui\n");
        // The mistake: a hull without landing gear opens no preview.
        assertTrue(guis[1].startsWith("  no screen open"), out);
        // Done waits until the server has the name, then closes.
        assertTrue(guis[2].startsWith("  no screen open") && after(out, "show 1 66 4").contains("VehicleName:\"Rover One\""), out);
        // Hover on the parked preview confirms the assembly: the controller's cell joins the vehicle.
        assertTrue(out.substring(out.lastIndexOf("> show 1 66 4")).contains("minecraft:air"), out);
    }

    @Test
    void disabledCategoryLeavesTheCreativeTab() throws Exception {
        // The player's game folder holds an edited config: lighting off.
        File game = Files.createTempDirectory("evmevel-game").toFile();
        File config = new File(game, "config");
        config.mkdirs();
        // The file sets lighting=false in the blocks category before the session starts, so the
        // mod reads it at start-up.
        Files.writeString(new File(config, "evmevel-blocks.cfg").toPath(), "blocks {\n    B:lighting=false\n}\n");
        String out = legacy(Map.of("evmevel.gameDir", game.getPath()), "creative programmable_light", "creative programmable_block");
        // The light's lookup must lack the "  1x" line that the block's lookup shows.
        assertFalse(after(out, "creative programmable_light").contains("  1x"), out);
        assertTrue(after(out, "creative programmable_block").contains("  1x"), out);
    }

    @Test
    void glassProfileIsAClientCommand() throws Exception {
        String out = legacy("command /vandorglassprofile bogus", "command /vandorglassprofile status", "command /tp 0 70 0");
        // /vandorglassprofile answers -1 for an argument it does not know and 1 for status.
        assertTrue(after(out, "command /vandorglassprofile bogus").contains("result -1"), out);
        assertTrue(after(out, "command /vandorglassprofile status").contains("result 1"), out);
        // A line no client command takes goes on to the server.
        assertTrue(after(out, "command /tp 0 70 0").contains("result 1"), out);
    }
}
