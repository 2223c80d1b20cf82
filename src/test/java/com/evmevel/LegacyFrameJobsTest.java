/*
 * Plays scripted player sessions through the Forge launcher and checks the text it returns, using
 * LauncherRun.after to take the text after the nth occurrence of a given action. The checks cover
 * dialog row picks, saved tile data and drawn frames. Tests that need a GL context run only when
 * DISPLAY is set to a non-empty value. One test runs the game in this JVM so it can call a client
 * renderer through the launcher's class loader. Another reads a JSON report that the client writes
 * into a temporary game folder.
 */
package com.evmevel;

import static com.evmevel.LauncherRun.after;
import static com.evmevel.LauncherRun.legacy;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.launchwrapper.Launch;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfEnvironmentVariable;

/**
 * Legacy jobs that rest on a drawn frame (the game window's GL context, which needs an X display) or on
 * picking rows of a texture list, driven through the Forge launcher as a player drives them.
 */
class LegacyFrameJobsTest {
    /**
     * Runs in-process so that Launch.classLoader holds the game's classes after the script ends.
     * The tables at z 0 and x 1 sit beside each other, and the one at z 30 is far from them.
     */
    @Test
    @EnabledIfEnvironmentVariable(named = "DISPLAY", matches = ".+")
    void drawnNavigationTableGetsItsMapOnlyNearThePlayer() throws Exception {
        LauncherRun.legacyInProcess("place navigation_table_flat 0 64 30 south", "place navigation_table_flat 0 64 0 south",
                "place navigation_table_flat 1 64 0 south", "tick 5", "draw", "tick 60");
        // Each drawn table asks for its map; the server answers only a player within reach of the table.
        ClassLoader game = Launch.classLoader;
        // BlockPos and the renderer are both loaded through the game's loader; a BlockPos from the
        // test's own loader would be a different class and would not match the parameter type of
        // ready.
        Class<?> pos = game.loadClass("net.minecraft.util.math.BlockPos");
        Method ready = game.loadClass("com.evmevel.client.NavigationMapRenderer").getDeclaredMethod("ready", pos);
        ready.setAccessible(true);
        java.lang.reflect.Constructor<?> at = pos.getConstructor(int.class, int.class, int.class);
        // ready is static, so it is invoked with a null receiver; the near table must report true
        // and the distant one false.
        assertEquals(true, ready.invoke(null, at.newInstance(0, 64, 0)));
        assertEquals(false, ready.invoke(null, at.newInstance(0, 64, 30)));
    }

    @Test
    @EnabledIfEnvironmentVariable(named = "DISPLAY", matches = ".+")
    void glassProfileTimesTheDrawnFramesAndSavesItsReport() throws Exception {
        // The player's own game folder, where the client writes the report, outlives the game.
        Path game = Files.createTempDirectory("evmevel-game");
        // Starting with 0 frames is rejected, and the second request for 3 frames hits a recording
        // already in progress. Four draws then run against a 3-frame recording.
        String out = legacy(java.util.Map.of("evmevel.gameDir", game.toString()), "command vandorglassprofile start 0", "command vandorglassprofile start 3",
                "command vandorglassprofile start 3", "draw", "draw", "draw", "draw", "command vandorglassprofile status");
        // The occurrence index selects which repeated command's reply to check: the reply to the
        // second "start 3" must be the "already recording" refusal.
        assertTrue(after(out, "command vandorglassprofile start 0", 1).contains("The number you have entered (0) is too small, it must be at least 1"), out);
        assertTrue(after(out, "command vandorglassprofile start 3", 2).contains("already recording"), out);
        String status = after(out, "command vandorglassprofile status", 1);
        // Only 3 of the 4 draws are counted, because recording stops once the requested 3 frames
        // are reached.
        assertTrue(status.contains("Glass profile stopped: 3/3 frames, GPU=true, pending=0"), out);
        // The saved path is cut from just after "; saved " (8 characters) through the end of
        // ".json" (5 characters), which leaves the absolute report file name.
        String saved = status.substring(status.indexOf("; saved ") + 8, status.indexOf(".json") + 5);
        JsonObject report = JsonParser.parseString(Files.readString(Path.of(saved))).getAsJsonObject();
        JsonObject intervals = report.getAsJsonObject("intervals");
        assertEquals(3, intervals.getAsJsonObject("render-event").getAsJsonArray("samples").size());
        // Three timed frames give three render-event samples but only two intervals between them,
        // hence 3 and 2.
        assertEquals(2, intervals.getAsJsonObject("frame-interval").getAsJsonArray("samples").size());
    }

    @Test
    @EnabledIfEnvironmentVariable(named = "DISPLAY", matches = ".+")
    void glassShowsTheCompassOfItsParkedVehicleUntilAShadeIsPicked() throws Exception {
        // The first dialog session picks the compass before any draw. A second session reopens the
        // glass to pick a shade, and the second draw checks the result of that.
        String out = legacy("place vehicle_controller 0 64 4 east", "place programmable_glass 0 65 4", "hold configurizer",
                "use 0 65 4", "click-at 100 93", "scroll 150 150 -5", "click-at 100 225", "scroll 150 150 -12",
                "click-at 100 137", "close", "tick 2", "show 0 65 4", "draw", "use 0 65 4", "click-at 100 115",
                "close", "tick 2", "draw");
        // Compass chosen on the Vehicle rows; it reads the heading of the controller (facing west) under the glass.
        assertTrue(after(out, "show 0 65 4", 1).contains("GlassVehicleDisplay:-22"), out);
        // The first draw happens while the compass is chosen, and the second happens after the
        // shade pick.
        assertTrue(after(out, "draw", 1).contains("the tile at 0 65 4 shows \"N\", \"E\", \"S\", \"W\", \"COMPASS\", \"270°\""), out);
        // A glass shade picked afterwards turns the instrument off.
        assertFalse(after(out, "draw", 2).contains("COMPASS"), out);
    }

    @Test
    void housingTextureIsPickedFromItsRowNotItsCategory() throws Exception {
        // Both shows come from one open dialog, because close is sent only after the second row
        // click; the second show therefore reflects the second pick.
        String out = legacy("place programmable_block 0 64 2", "hold configurizer", "use 0 64 2", "click-at 100 159",
                "tick 2", "show 0 64 2", "click-at 100 181", "close", "tick 2", "show 0 64 2");
        // The "+ Hull" row only opens its category; the row under it picks Light Alloy Hull.
        assertTrue(after(out, "show 0 64 2", 1).contains("housingTexture:16,"), out);
        // The trailing comma in each expected text pins the whole number, so "housingTexture:16,"
        // cannot match a value such as 160.
        assertTrue(after(out, "show 0 64 2", 2).contains("housingTexture:126,"), out);
    }

    @Test
    @EnabledIfEnvironmentVariable(named = "DISPLAY", matches = ".+")
    void portholeWallsAreDrawnAlongTheirOwnFacing() throws Exception {
        // One porthole wall and one porthole block are placed, so the draw must report exactly 2
        // entities and tile entities drawn whole.
        String out = legacy("place programmable_porthole_wall 0 64 2", "place programmable_porthole_block 2 64 2", "draw");
        assertTrue(after(out, "draw", 1).contains("(2 entities and tile entities drawn whole)"), out);
    }

    @Test
    void triggerTakesATextureForEachState() throws Exception {
        String out = legacy("place programmable_trigger_block 0 64 2", "hold configurizer", "use 0 64 2",
                "click-at 100 137", "click 1", "click-at 100 115", "close", "tick 2", "show 0 64 2");
        // Off page: Finish 9 (the block's own finish); On page: Finish 8.
        String saved = after(out, "show 0 64 2", 1);
        // Both textures are read from one show after a single dialog session, so the trigger keeps
        // a separate value for each state.
        assertTrue(saved.contains("housingTexture:9,") && saved.contains("TriggerOnTexture:8,"), out);
    }

    @Test
    void glassShadeReplacesAPickedMaterial() throws Exception {
        // The first show comes while the dialog is still open after the material pick. The later
        // clicks in the same session pick Black before the second show.
        String out = legacy("place programmable_glass 0 64 2", "hold configurizer", "use 0 64 2", "click-at 100 93",
                "scroll 150 150 3", "click-at 100 115", "click-at 100 137", "tick 2", "show 0 64 2",
                "click-at 100 115", "click-at 100 137", "click-at 100 159", "close", "tick 2", "show 0 64 2");
        // Finish 1 keeps the clear shade; Black then drops the material.
        assertTrue(after(out, "show 0 64 2", 1).contains("GlassShade:0,GlassMaterial:1,"), out);
        assertTrue(after(out, "show 0 64 2", 2).contains("GlassShade:18,GlassMaterial:-1,"), out);
    }

    @Test
    void joinedSurfacesTakeThePickedTexturesTogether() throws Exception {
        // Four surfaces form a 2x2 patch at x 0..1, z 0..1, and a fifth stands alone at x 5. Only
        // the corner at 0 64 0 is clicked.
        String out = legacy("place turntable_surface 0 64 0 down", "place turntable_surface 1 64 0 down",
                "place turntable_surface 0 64 1 down", "place turntable_surface 1 64 1 down",
                "place turntable_surface 5 64 0 down", "tick 2", "hold configurizer", "use 0 64 0 up",
                "click-at 100 137", "click 1", "click-at 100 203", "close", "tick 2", "show 1 64 1", "show 5 64 0");
        // Inactive: Turntable Graphite Ivory; Active: Turntable Rotary Deck; the lone surface keeps its own.
        assertTrue(after(out, "show 1 64 1", 1).contains(
                "SurfaceOn:\"material:turntable_rotary_deck\",SurfaceOff:\"material:turntable_graphite_ivory\""), out);
        // The lone surface is checked to prove the pick spreads only through joined surfaces. The
        // diagonal corner 1 64 1, which was never clicked, receives both textures.
        assertFalse(after(out, "show 5 64 0", 1).contains("turntable_rotary_deck"), out);
    }
}
