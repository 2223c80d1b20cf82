/*
 * Most tests build a frame of programmable blocks around a machine core, leaving a part out or
 * filling a cell to check that the core stays unformed, then complete it and click the core to
 * form it and open its dialog. The saved data from show then shows what the dialog clicks set. The
 * frame helper turns frame dimensions into place commands, and its layer range lets a test add the
 * lower layers first and the rest later. Other tests cover landing gear columns and tracks, and
 * the Dynmap render data logged at startup.
 */
package com.evmevel;

import static com.evmevel.LauncherRun.after;
import static com.evmevel.LauncherRun.legacy;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The legacy jobs that rest on the frame machine catalog, the gear and track models and the Dynmap data, played through the Forge launcher. */
class LegacyMachineDataJobsTest {
    /** The programmable blocks of a frame (floor, corner columns, top ring) whose bottom corner at x y z holds the core. */
    static List<String> frame(int x, int y, int z, int width, int height, int depth, int fromLayer, int toLayer) {
        List<String> lines = new ArrayList<>();
        // Layers run from fromLayer up to, but not including, toLayer, so frame(..., 0, 3) and
        // then frame(..., 3, 4) together give the layers of frame(..., 0, 4).
        for (int dy = fromLayer; dy < toLayer; dy++) for (int dx = 0; dx < width; dx++) for (int dz = 0; dz < depth; dz++) {
            boolean side = dx == 0 || dx == width - 1, end = dz == 0 || dz == depth - 1;
            // A block stays if it is on the floor (dy 0), on a corner column (side and end), or on
            // the rim of the top layer (height - 1); (dx | dy | dz) != 0 skips the corner where
            // the core stands. With width 4 and depth 3, layer 1 yields only the corners (0,0),
            // (0,2), (3,0) and (3,2).
            if ((dy == 0 || side && end || dy == height - 1 && (side || end)) && (dx | dy | dz) != 0)
                lines.add("place programmable_block " + (x + dx) + " " + (y + dy) + " " + (z + dz));
        }
        return lines;
    }

    @Test
    void frameMachineFormsOnlyAroundAWholeFrame() throws Exception {
        List<String> actions = new ArrayList<>(List.of("place paladyne_navigation_core 0 64 0", "use 0 64 0", "show 0 64 0"));
        // With width and depth 1, every cell is both side and end, so this gives the column 0 65 0
        // and 0 66 0 above the core.
        actions.addAll(frame(0, 64, 0, 1, 3, 1, 0, 3));
        actions.addAll(List.of("use 0 64 0", "show 0 65 0", "use 0 64 0", "show 0 64 0"));
        // legacy takes its commands as varargs, hence the array.
        String output = legacy(actions.toArray(String[]::new));
        // Without its frame the core stays unformed; with it, the frame turns into parts the core owns.
        assertTrue(output.contains("evmevel:paladyne_navigation_core[facing=south,formed=false]\n  TileEntityConstructor"), output);
        // A frame block that became part of the machine carries ConstructorMatter:1b.
        assertTrue(after(output, "show 0 65 0").contains("ConstructorMatter:1b"), output);
        assertTrue(after(output, "show 0 64 0", 2).contains("formed=true"), output);
        // A click on the formed computer cycles its activity from Idle to Computing.
        assertTrue(after(output, "show 0 64 0", 2).contains("MachineActivity:2"), output);
    }

    @Test
    void builderRefusesAFilledInteriorThenOpensItsDialog() throws Exception {
        // 1 65 1 lies inside the 4 x 3 x 3 frame, since layer 1 holds only corners, so the first
        // use meets a filled interior.
        List<String> actions = new ArrayList<>(List.of("place assembly_press_core 0 64 0", "place programmable_block 1 65 1"));
        actions.addAll(frame(0, 64, 0, 4, 3, 3, 0, 3));
        // After the break, the first use forms the machine and the second opens its dialog.
        actions.addAll(List.of("use 0 64 0", "show 0 64 0", "break 1 65 1", "use 0 64 0", "use 0 64 0", "gui",
                "click 1", "click 2", "close", "show 0 64 0"));
        String output = legacy(actions.toArray(String[]::new));
        assertTrue(after(output, "show 0 64 0", 2).contains("formed=true"), output);
        // Only output before the break is searched, so the refused attempt is checked apart from
        // the later, formed show.
        assertTrue(output.substring(0, output.indexOf("> break")).contains("formed=false]\n  TileEntityConstructor"), output);
        assertTrue(output.contains("screen GuiSynthesisTower"), output);
        // Redstone activation chosen in the dialog reaches the server's machine.
        assertTrue(after(output, "show 0 64 0", 2).contains("SynthesisActivation:1"), output);
    }

    @Test
    void observerFormsOnlyInProportionAndSwitchesScanningOff() throws Exception {
        // At width and depth 2, every cell is side and end, so each layer is a full 2 x 2; layers
        // 0 to 2 give 11 blocks, since the core takes the twelfth cell.
        List<String> actions = new ArrayList<>(List.of("place standalone_antenna_core 10 64 0"));
        actions.addAll(frame(10, 64, 0, 2, 4, 2, 0, 3));
        actions.addAll(List.of("use 10 64 0", "show 10 64 0"));
        // Adding layer 3 makes the antenna 4 high.
        actions.addAll(frame(10, 64, 0, 2, 4, 2, 3, 4));
        actions.addAll(List.of("use 10 64 0", "use 10 64 0", "gui", "click 3", "close", "show 10 64 0"));
        String output = legacy(actions.toArray(String[]::new));
        // An antenna 2 wide and 3 high is refused; 2 wide and 4 high forms.
        assertTrue(output.contains("standalone_antenna_core[facing=south,formed=false]\n  TileEntityConstructor"), output);
        assertTrue(after(output, "show 10 64 0", 2).contains("formed=true"), output);
        // The button still reads Mode: Scanning before click 3 switches it off.
        assertTrue(output.contains("button \"Mode: Scanning\""), output);
        assertTrue(after(output, "show 10 64 0", 2).contains("MachineActivity:1"), output);
    }

    @Test
    void maxwellDriveNeedsItsWholeFrameAndSavesItsEngineModel() throws Exception {
        List<String> actions = new ArrayList<>(List.of("place longburn_drive_core 20 64 0"));
        actions.addAll(frame(20, 64, 0, 3, 3, 4, 0, 3));
        // This removes the far top corner (dx 2, dy 2, dz 3), so the first use sees an incomplete
        // frame; List.remove drops the first equal string.
        actions.remove("place programmable_block 22 66 3");
        actions.addAll(List.of("use 20 64 0", "show 20 64 0", "place programmable_block 22 66 3", "use 20 64 0",
                "use 20 64 0", "gui", "click 3", "close", "show 20 64 0"));
        String output = legacy(actions.toArray(String[]::new));
        assertTrue(output.contains("longburn_drive_core[facing=south,formed=false]\n  TileEntityConstructor"), output);
        // The Purge Tank button shows that the formed core's dialog opened.
        assertTrue(output.contains("button \"Purge Tank\""), output);
        assertTrue(after(output, "show 20 64 0", 2).contains("formed=true"), output);
        assertTrue(after(output, "show 20 64 0", 2).contains("DriveModel:1"), output);
    }

    @Test
    void swingArmOnAWheelTakesItsRedstoneSettings() throws Exception {
        // Column x 6 holds a swing arm over a landing wheel; column x 10 holds a fixed mount over
        // an extender over a landing plate, and 5 ticks let both settle before the show.
        String output = legacy("place programmable_block 6 68 4", "place gear_swing_arm 6 67 4 up",
                "place landing_wheel 6 66 4 up", "place programmable_block 10 68 4", "place gear_mount 10 67 4 up",
                "place gear_extender 10 66 4 up", "place landing_plate 10 65 4 up", "tick 5", "show 10 67 4",
                "hold configurizer", "use 6 67 4", "click 18", "type -1 3,9", "click 0", "close", "show 6 67 4");
        // A fixed mount stacked on an extender is refused; the wheel arm's dialog settings reach its tile.
        assertTrue(after(output, "show 10 67 4").contains("GearError:\"Do not mix straight extenders and swing arms in a column.\""), output);
        assertTrue(after(output, "show 6 67 4").contains("GearKind:\"WHEEL\""), output);
        // The channels typed as 3,9 are saved as "3, 9".
        assertTrue(after(output, "show 6 67 4").contains("GearTrigger:1,GearChannels:\"3, 9\""), output);
    }

    @Test
    void tracksPlaceAndChangeStyleOnlyWhenDeployed() throws Exception {
        // One column holds two extenders over a track, with a second track beside it at x 1. The
        // use at 0 66 4 and 30 ticks stow the arm; the use at 0 67 4 and 30 more deploy it.
        String output = legacy("place programmable_block 0 68 4", "place gear_extender 0 67 4 up",
                "place gear_extender 0 66 4 up", "place compact_track 0 65 4 up", "place compact_track 1 65 4 up",
                "tick 5", "show 0 67 4", "use 0 66 4", "tick 30", "use 0 65 4", "gui", "use 0 67 4", "tick 30",
                "show 0 67 4", "use 0 65 4", "click 0", "close", "show 1 65 4");
        // The second show follows the deploy.
        assertTrue(after(output, "show 0 67 4", 2).contains("GearKind:\"TRACK\""), output);
        // The stowed arm has drawn its tracks up: a click where they stood opens no dialog; one on the arm deploys it.
        assertTrue(output.contains("> gui\n  no screen open"), output);
        assertTrue(after(output, "show 0 67 4", 2).contains("GearTargetDeployed:1b"), output);
        // Deployed, the chosen style reaches every track of the group.
        assertTrue(after(output, "show 1 65 4").contains("TrackStyle:1"), output);
    }

    @Test
    void dynmapRendersTheModsBlocksThroughTheirRenderers() throws Exception {
        // With no commands, the transcript holds only the startup log, where the Dynmap loading
        // lines appear.
        String output = legacy();
        // The definition file must yield exactly 34 custom blocks.
        assertTrue(output.contains("Dynmap renderdata/evmevel-models.txt: 34 custom blocks"), output);
        // Each renderer named in the definition file is made and draws its first block from its data files.
        for (String renderer : new String[] {"ProgrammableShapeRenderer", "PressurePlateRenderer", "ApplianceRenderer",
                "SurfaceControllerRenderer", "ProgrammableSurfaceRenderer", "HexThrusterRenderer", "UtilityModelRenderer",
                "FrameMachineRenderer", "ModuleRackRenderer"}) {
            // Each renderer's line starts at "Dynmap Name:"; a missing line makes indexOf return
            // -1, and substring then throws.
            String line = output.substring(output.indexOf("Dynmap " + renderer + ":"));
            line = line.substring(0, line.indexOf('\n'));
            // The count must be a whole number from 1 up with no leading zero, followed by "
            // patches, ".
            assertTrue(line.matches(".* [1-9][0-9]* patches, .*"), line);
        }
    }
}
