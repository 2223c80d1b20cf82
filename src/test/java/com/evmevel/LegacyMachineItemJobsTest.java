/*
 * Each test scripts a player through LauncherRun.legacy and checks the echoed transcript: the
 * copier in survival and creative, crafting with a duplifier's copy, armour finish from a slab, a
 * recipe switched off by config, and the synthesis tower digitizing onto a chip. The config test
 * runs the launcher twice, once with defaults and once with a temporary game folder whose path is
 * passed under evmevel.gameDir.
 */
package com.evmevel;

import static com.evmevel.LauncherRun.after;
import static com.evmevel.LauncherRun.legacy;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The legacy copier, builders and items (recipes, duplifier, armour), played through the Forge launcher. */
class LegacyMachineItemJobsTest {
    @Test
    void copierCopiesTheInputPadOnceMaterialIsNoObject() throws Exception {
        // The two stones stacked on the surface at x 1 are what the survival run lacks, hence
        // Stone x 2; the creative run rebuilds them on the surface at x -1, checked at -1 66 0
        // after 1000 ticks.
        String out = legacy("place copy_controller 0 64 0 south", "place minecraft:chest 0 64 1", "place turntable_surface -1 64 0 down",
                "place turntable_surface 1 64 0 down", "place minecraft:stone 1 65 0", "place minecraft:stone 1 66 0",
                "use 0 64 0", "click 2", "tick 5", "click 1", "tick 40", "show 0 64 0", "close",
                "gamemode creative", "use 0 64 0", "click 1", "tick 1000", "show -1 66 0");
        // In survival the stone must come from the empty material chest; in creative it costs nothing.
        assertTrue(after(out, "show 0 64 0").contains("CopyError:\"Missing material: Stone x 2"), out);
        assertTrue(after(out, "show -1 66 0").contains("minecraft:stone[variant=stone]"), out);
    }

    @Test
    void copiedSettingsRecipeCarriesTheDuplifiersCopyOntoThePlacedBlock() throws Exception {
        // The configurizer's click 3 changes the block at 0 64 0. The craft row pairs the
        // duplifier from slot 1 with the block from slot 2. The sneaking use loads the duplifier's
        // copy, and the last use places a crafted block on the east face, at 1 64 0.
        String out = legacy("place programmable_block 0 64 0", "hold configurizer", "use 0 64 0", "click 3", "close",
                "slot 2", "hold programmable_block", "slot 1", "hold duplifier", "craft - - - 1 2 - - - -",
                "sneak on", "use 0 64 0", "sneak off", "craft - - - 1 2 - - - -", "slot 1", "use 0 64 0 east", "tick 2", "show 1 64 0");
        // A duplifier holding no copy makes no recipe.
        assertTrue(out.contains("> craft - - - 1 2 - - - -\n  no recipe matches"), out);
        // The second craft follows the sneaking use and yields a block tagged with the copied
        // settings.
        assertTrue(after(out, "craft - - - 1 2 - - - -", 2).contains("crafted 1 evmevel:programmable_block {CopiedRampSettings:{"), out);
        // The placed block took MainTextureLayout:1 from the copied settings.
        assertTrue(after(out, "show 1 64 0").contains("MainTextureLayout:1"), out);
    }

    @Test
    void armourSamplesTheFinishOfAProgrammableSlab() throws Exception {
        // The helmet is used sneaking on the programmable block first, then on the slab.
        String out = legacy("place programmable_slab 0 64 2", "place programmable_block 2 64 2", "hold programmable_helmet",
                "sneak on", "use 2 64 2", "tick 2", "inventory", "use 0 64 2", "tick 2", "inventory");
        // A block that is no housing slab gives no finish.
        assertTrue(out.contains("> inventory\n  slot 1 (held): 1 evmevel:programmable_helmet\n"), out);
        // The second listing follows the use on the slab.
        assertTrue(after(out, "inventory", 2).contains("programmable_helmet {ArmorTexture:0}"), out);
    }
    @Test
    void disabledCategorySwitchesOffItsBlocksRecipe() throws Exception {
        // The ingots, damage 0 and count 4, fill the 2 x 2 square in the grid's top left corner.
        String[] craft = {"hold programmable_matter_ingot 0 4", "craft 1 1 - 1 1 - - - -"};
        // With no game folder given, the recipe crafts 4 programmable blocks.
        assertTrue(after(legacy(craft), "craft 1 1 - 1 1 - - - -").contains("crafted 4 evmevel:programmable_block"));
        // The player's game folder holds an edited config: programmable solids off.
        File game = Files.createTempDirectory("evmevel-game").toFile();
        new File(game, "config").mkdirs();
        // The file uses the Forge config form, a category block with a B: boolean entry.
        Files.writeString(new File(game, "config/evmevel-blocks.cfg").toPath(), "blocks {\n    B:programmable_solids=false\n}\n");
        String out = legacy(Map.of("evmevel.gameDir", game.getPath()), craft);
        // 19 recipe files load, and the one for programmable solids is switched off by its
        // condition.
        assertTrue(out.contains("loaded 19 recipe files of assets/evmevel/recipes (1 switched off by their conditions)"), out);
        assertTrue(after(out, "craft 1 1 - 1 1 - - - -").contains("no recipe matches"), out);
    }
    @Test
    void towerNeedsItsFrameThenDigitizesTheBlockOntoTheChip() throws Exception {
        List<String> actions = new ArrayList<>(List.of("place synthesis_tower_core 0 64 0", "use 0 64 0"));
        // The 3 x 5 x 3 frame: the floor, the corner columns and the top ring.
        for (int y = 0; y < 5; y++) for (int x = 0; x < 3; x++) for (int z = 0; z < 3; z++)
            if ((y == 0 || x != 1 && z != 1 || y == 4 && (x != 1 || z != 1)) && (x | y | z) != 0)
                actions.add("place programmable_block " + x + " " + (64 + y) + " " + z);
        // Stone, a data chip and a battery module with 10000 BatteryEnergy go into slots 3, 4 and
        // 9. The shift-clicks at x 258, 276 and 366 match those slots at 18 pixels apart: 276 -
        // 258 = 18, and 366 - 258 = 108, six slots further.
        actions.addAll(List.of("use 0 64 0", "slot 3", "hold minecraft:stone", "slot 4", "hold data_chip", "slot 9",
                "hold battery_module 0 1 {BatteryEnergy:10000}", "slot 1", "hold minecraft:stick", "use 0 64 0", "click 3", "tick 1",
                "click-at 258 221 shift", "click-at 276 221 shift", "click-at 366 221 shift", "tick 2", "click 3", "tick 600", "show 0 64 0"));
        // The array form is needed because legacy takes varargs.
        String out = legacy(actions.toArray(new String[0]));
        // Without its frame the core tells the player what is missing.
        assertTrue(out.contains("[action bar] 3 x 3 x 5 frame: Programmable Block required at"), out);
        // The mode stays while the digitizer works.
        assertTrue(after(out, "click 3", 2).contains("[action bar] Wait for processing and remove the input/output before changing mode."), out);
        // The chip holds a catalog named Stone listing digitized_block under the synthesis tower.
        assertTrue(after(out, "show 0 64 0").contains("InsertedToken:{id:\"evmevel:data_chip\",Count:1b,Damage:0s,tag:{ChipType:\"catalog\","
                + "CatalogName:\"Stone\",Catalog:{Version:1,Designs:{synthesis_tower:[\"digitized_block\"]}}"), out);
        // The battery went from 10000 to 2000, so the digitizing drew 8000.
        assertTrue(after(out, "show 0 64 0").contains("tag:{BatteryEnergy:2000}"), out);
    }
}
