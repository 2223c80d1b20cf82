/*
 * Lists the creative tab through the launcher and checks how many baked models lacked a model
 * file. It then places every mod block the listing named, plus a door on an iron floor, and draws
 * one frame. The frame must show the expected quad counts, with no failure and no block drawn as
 * the missing model.
 */
package com.evmevel.neoforge;

import static com.evmevel.LauncherRun.after;
import static com.evmevel.LauncherRun.port;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;

/** The client's start and a frame of every block of the creative tab: each has its blockstate and model files. */
class PortBlockModelsJobsTest {
    @Test
    void everyBlockStateAndItemBakesFromItsFilesAndNoPlacedBlockDrawsTheMissingModel() throws Exception {
        // The first run only prints the tab; its block ids feed the second run.
        String listed = port("tab");
        // Only the NeoForge stand-in's 18 vanilla items (air, chest, paper ...) have no model file; none of the mod's.
        Matcher bake = Pattern.compile("baked (\\d+) models, (\\d+) from model files").matcher(listed);
        assertTrue(bake.find(), listed);
        // Total baked models minus those from model files must be exactly 18, the vanilla items in
        // the count.
        assertEquals(18, Integer.parseInt(bake.group(1)) - Integer.parseInt(bake.group(2)), listed);

        // A LinkedHashSet keeps each id once, in the order it first appears after the tab action.
        Set<String> ids = new LinkedHashSet<>();
        for (Matcher id = Pattern.compile("(evmevel:\\w+)").matcher(after(listed, "tab")); id.find(); ) ids.add(id.group(1));
        List<String> actions = new ArrayList<>();
        int x = 0;
        // x grows by 4 before each place, so blocks stand at x 4, 8, 12 and so on, z 6. x ends at
        // the last block's x, where the door then goes at z 2.
        for (String id : ids) actions.add("place " + id + " " + (x += 4) + " 64 6");
        // A door needs a floor (and its renderer a player near it): it draws from the models door_artwork.json lists.
        actions.add("place minecraft:iron_block " + x + " 63 2");
        actions.add("place programmable_door " + x + " 64 2");
        actions.add("tick 2");
        actions.add("draw");
        // The actions run as one session, and only the text after draw is checked.
        String drawn = after(port(actions.toArray(String[]::new)), "draw");
        // An engine draws its artwork model and a seat its part model, both on the placeholder.
        assertTrue(drawn.contains("evmevel:impulse_engine: 6 quads") && drawn.contains("evmevel:pilot_seat: 6 quads"), drawn);
        // The door must draw 18 quads, and no line of the frame may report a failure.
        assertTrue(drawn.contains("evmevel:programmable_door: 18 quads") && !drawn.contains("failed"), drawn);
        // No drawn block may fall back to minecraft:missingno.
        assertFalse(drawn.contains("minecraft:missingno"), drawn);
    }
}
