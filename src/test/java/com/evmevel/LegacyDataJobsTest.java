package com.evmevel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evmevel.blocks.ModBlocks;
import com.evmevel.compat.WailaCompat;
import com.evmevel.items.AppliancePresets;
import com.evmevel.tiles.ScreenHousingTextures;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mcp.mobius.waila.api.IWailaDataAccessor;
import mcp.mobius.waila.api.impl.ModuleRegistrar;
import net.minecraft.client.Minecraft;
import net.minecraft.item.ItemStack;
import net.minecraft.util.NonNullList;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraftforge.fml.common.StandInLauncher;

import org.junit.jupiter.api.Test;

/** Legacy jobs that rest on the bundled data files: the housing and screen catalogs, the language file. */
class LegacyDataJobsTest {
    private static String play(String... actions) throws Exception {
        PrintStream console = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true, StandardCharsets.UTF_8));
        try {
            StandInLauncher.run(EvmeVel.class.getName(), new BufferedReader(new StringReader(String.join("\n", actions))));
        } finally {
            System.setOut(console);
        }
        return captured.toString(StandardCharsets.UTF_8);
    }

    private static String after(String output, String action) {
        return output.substring(output.lastIndexOf("> " + action));
    }

    /** Job 2: a new viewscreen gets the default bolted frame; a plain click opens nothing, the configurizer its dialog. */
    @Test
    void viewscreenGetsItsDefaultFrame() throws Exception {
        String output = play("place programmable_viewscreen 0 64 2", "use 0 64 2", "gui",
                "hold configurizer", "use 0 64 2", "gui", "show 0 64 2", "quit");
        assertTrue(output.substring(output.indexOf("> gui"), output.indexOf("> hold")).contains("no screen open"), output);
        assertTrue(output.contains("screen GuiAnimatedScreenSelector"), output);
        int bolted = ScreenHousingTextures.screenIndex("frames/frames-screen-full/frame_bolted_1254");
        assertTrue(bolted > 0);
        assertTrue(after(output, "show").contains("FrameFront:" + bolted + ","), output);
    }

    /** Job 3: a console's and a half input's settings reach the server, which knows their screen from the catalog. */
    @Test
    void consoleSettingsReachTheServer() throws Exception {
        String output = play("place programmable_console 0 64 2", "place programmable_half_input 2 64 2",
                "hold configurizer", "use 0 64 2", "click 3", "close", "use 2 64 2", "click 1", "close",
                "show 0 64 2", "show 2 64 2", "quit");
        assertTrue(after(output, "show 0").contains("selectedScreen:\"engineering_screen\",redstoneEnabled:0b,displayMode:1,"), output);
        assertTrue(after(output, "show 2").contains("smallInput:1b"), output);
    }

    /** Job 5: the display arm gets its tile; the Alignifier on plain stone does nothing; the arm page saves its size. */
    @Test
    void displayArmGetsItsTileAndSettings() throws Exception {
        String output = play("place minecraft:stone 0 64 3", "place programmable_display_arm 2 64 2",
                "hold alignifier", "use 0 64 3", "hold configurizer", "use 2 64 2", "click 13", "click 1", "close",
                "show 2 64 2", "quit");
        assertTrue(after(output, "use 0 64 3").contains("client PASS, server PASS"), output);
        assertTrue(after(output, "show").contains("DisplayArm:{Half:1b,"), output);
    }

    /** Job 18: both programmable cubes and slabs list their air-conditioner presets, whose faces are appliance finishes. */
    @Test
    void airConditionerPresetsAreListed() throws Exception {
        play("quit");
        List<ItemStack> entries = new ArrayList<>();
        for (net.minecraft.block.Block block : Arrays.asList(ModBlocks.PROGRAMMABLE_BLOCK, ModBlocks.PROGRAMMABLE_SLAB)) {
            NonNullList<ItemStack> list = NonNullList.func_191196_a();
            block.func_149666_a(EvmeVel.VANDOR_LABS_TAB, list);
            entries.addAll(list);
        }
        assertEquals(6, entries.size());
        int[] outdoor = entries.get(1).func_179543_a("BlockEntityTag").func_74759_k("FaceTextures");
        assertEquals("appliances/outdoor_ac_dark_cyan/front", ScreenHousingTextures.entry(outdoor[2]).get("source").getAsString());
        // A plain cube matches no preset; each listed preset is recognised again.
        assertEquals(-1, AppliancePresets.matching(entries.get(0)));
        assertEquals(3, AppliancePresets.matching(entries.get(2)));
    }

    /** Job 61: Waila's line for a programmable block reads words from the language file. */
    @Test
    void wailaLineReadsWords() throws Exception {
        play("place programmable_block 0 64 0", "quit");
        World world = Minecraft.func_71410_x().field_71441_e;
        BlockPos pos = new BlockPos(0, 64, 0);
        IWailaDataAccessor accessor = new IWailaDataAccessor() {
            @Override public World getWorld() { return world; }
            @Override public BlockPos getPosition() { return pos; }
        };
        List<String> lines = new ArrayList<>();
        new WailaCompat().getWailaBody(ItemStack.field_190927_a, lines, accessor, ModuleRegistrar.instance());
        assertEquals(List.of("Texture: Door Inner"), lines);
    }
}
