/*
 * Drives an in-game check, one step per call from a repeating tick, across a running client and
 * its integrated server. The check walks every display and control fixture through the live screen
 * picker with simulated mouse clicks and confirms the choice on the server tile, on an NBT
 * save/reload copy and on the client tile. It then screenshots the picker for each fixture. Before
 * the walk, it also checks retired-entry aliases and runs the other style and expansion suites.
 * Progress lives in static counters, so the class supports one run per JVM.
 */
package com.evmevel.client;

import com.google.gson.JsonObject;
import com.evmevel.EvmeVel;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.items.ModItems;
import com.evmevel.tiles.ScreenHousingTextures;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumHand;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.GameType;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

/**
 * Exercises the live screen picker, click handling, save/reload and rendering
 * for display and control fixtures of both heights.
 */
final class ScreenCatalogRuntimeChecks {
    /**
     * Boolean.getBoolean is true only when the JVM system property is set to "true". The two flags
     * pick which fixture lists the static initializers build.
     */
    private static final boolean EXPANSION_ONLY = Boolean.getBoolean("evmevel.displayExpansionChecksOnly");
    private static final boolean CLASSIC_ONLY = Boolean.getBoolean("evmevel.classicControlsChecksOnly");
    /**
     * The console is placed at this fixed spot, and every later lookup of the tile entity, the GUI
     * and the player teleport uses it.
     */
    private static final BlockPos POS = new BlockPos(240, 90, 240);
    /**
     * These are the full-height fixtures, given as base names without the _static suffix.
     * Classic-only mode leaves this empty, so every fixture is then half height. Any failing
     * require in the helpers called here aborts class initialization with
     * ExceptionInInitializerError.
     */
    private static final String[] IDS = CLASSIC_ONLY ? new String[0]
            : EXPANSION_ONLY ? expansionChoices(false)
            : withStyleExpansions(new String[] {
            "company_pinnacle_full_biology", "company_paladyne_full_medical",
            "company_seyr_full_reactor", "company_seyr_full_communications",
            "company_seyr_full_navigation", "specialist_bare_sensors",
            "analysis_bare_surface_map", "cruiser_command_left",
            "ship_freighter", "bridge_bare_ship_status"
    }, false);
    /**
     * These are the half-height fixtures, given as full source paths that keep their folder prefix
     * and suffix. Together with IDS they form a single index space walked by fixture.
     */
    private static final String[] HALF = CLASSIC_ONLY ? classicChoices()
            : EXPANSION_ONLY ? expansionChoices(true)
            : withStyleExpansions(new String[] {
            "console_inputs/company_pinnacle_half_biology_static",
            "console_inputs/company_paladyne_half_medical_static",
            "console_inputs/company_seyr_half_communications_static",
            "console_inputs/company_seyr_half_navigation_static",
            "console_inputs/company_seyr_half_reactor_static",
            "console_inputs/specialist_bare_sensors_static",
            "console_inputs/analysis_bare_station_static",
            "console_inputs/analysis_bare_targeting_static",
            "console_inputs/bridge_bare_pilot_static",
            "console_inputs/analysis_framed_surface_map_static",
            "console_inputs/input_surfaces_keyboard_static",
            "console_inputs/input_surfaces_command_keypad_static",
            "console_inputs/sliders_buttons_six_faders_static",
            "controls27/controls27_half_height_command_keypad",
            "console_inputs/input_surfaces_keyboard_touchpad_static",
            "console_inputs/console_controls_medical_keyboard_static",
            "controls27/controls27_corporate_pinnacle_01_keyboard",
            "controls27/controls27_dense_pinnacle_01_engineering_faders",
            "controls27/controls27_dense_pinnacle_03_navigation_bottom",
            "controls27/controls27_half_height_six_faders",
            "controls27/controls27_corporate_pinnacle_05_three_alignment_faders",
            "controls27/controls27_corporate_seyr_06_selection_wheel_slider"
    }, true);
    /**
     * ticks counts every call, while phase (0 setup, 1 sync, 2 click, 3 verify) and fixture carry
     * progress between calls. done makes later calls return true at once.
     */
    private static int ticks;
    private static int phase;
    private static int fixture;
    private static boolean done;

    /**
     * Returns true only once all fixtures have passed, and false while work remains. Every failure
     * surfaces as an exception thrown out of this method.
     */
    static boolean tick(Minecraft mc, File output) throws Exception {
        if (done) return true;
        mc.field_71474_y.field_82881_y = false;
        // Only every 20th call does work, which gives packets and GUI state time to settle between
        // steps. The same counter also serves as the timeout in phase 1.
        if (++ticks % 20 != 0) return false;
        // Phase 0 runs the alias checks and the sibling suites, then sets up the player and
        // console on the server.
        if (phase == 0) {
            aliases(mc);
            classicAliases(mc);
            if (EXPANSION_ONLY) DisplayExpansionRuntimeChecks.run(mc, output);
            if (!CLASSIC_ONLY && !EXPANSION_ONLY) {
                StyleScreenRuntimeChecks.run(mc, output, "Cool");
                StyleScreenRuntimeChecks.run(mc, output, "Gold");
                CompanyScreenLayerRuntimeChecks.run(mc, output);
            }
            mc.field_71439_g.func_71053_j();
            mc.field_71442_b.func_78746_a(GameType.CREATIVE);
            // The lambda runs on the integrated server, and get() blocks this client tick until it
            // finishes, rethrowing any server-side failure wrapped by the future.
            mc.func_71401_C().func_152344_a(() -> {
                EntityPlayerMP p = player(mc);
                p.field_71134_c.func_73076_a(GameType.CREATIVE);
                p.field_71071_by.field_70461_c = 0;
                p.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(ModItems.CONFIGURIZER));
                p.field_71075_bZ.field_75100_b = true;
                p.func_71016_p();
                p.field_70170_p.func_180501_a(POS, ModBlocks.PROGRAMMABLE_CONSOLE.func_176223_P(), 2);
                p.field_71135_a.func_147364_a(POS.func_177958_n() + 0.5D, POS.func_177956_o() + 1, POS.func_177952_p() + 3, 180.0F, 0.0F);
                p.field_71069_bz.func_75142_b();
            }).get();
            phase++;
            return false;
        }
        // Phase 1 waits until the client sees the creative mode, slot 0, the held configurizer and
        // the console tile entity. Once ticks reaches 240 (the 12th active step), it fails instead
        // of waiting further.
        if (phase == 1) {
            boolean ready = mc.field_71439_g.func_184812_l_() && mc.field_71439_g.field_71071_by.field_70461_c == 0
                    && mc.field_71439_g.func_184614_ca().func_77973_b() == ModItems.CONFIGURIZER && mc.field_71441_e.func_175625_s(POS) != null;
            if (!ready) {
                require(ticks < 240, "fixture synchronization stage=" + phase + " mode=" + mc.field_71442_b.func_178889_l()
                        + " slot=" + mc.field_71439_g.field_71071_by.field_70461_c + " held=" + mc.field_71439_g.func_184614_ca()
                        + " position=" + mc.field_71439_g.func_180425_c());
                return false;
            }
            // The picker is opened server-side with GUI id 0 at the console position.
            mc.func_71401_C().func_152344_a(() -> {
                EntityPlayerMP p = player(mc);
                p.openGui(EvmeVel.instance, 0, p.field_70170_p, POS.func_177958_n(), POS.func_177956_o(), POS.func_177952_p());
            }).get();
            phase++;
            return false;
        }
        // Every step from phase 2 onward needs the picker still on screen, since it stays open
        // across fixtures.
        require(mc.field_71462_r instanceof GuiAnimatedScreenSelector, "screen picker did not open phase=" + phase);
        GuiAnimatedScreenSelector gui = (GuiAnimatedScreenSelector) mc.field_71462_r;
        // Indices below IDS.length select full fixtures, and higher ones select HALF. For example,
        // with IDS.length 52, fixture 52 maps to HALF[0].
        boolean half = fixture >= IDS.length;
        String path = half ? HALF[fixture - IDS.length] : IDS[fixture] + "_static";
        // A native id exists only outside controls27. For example,
        // "console_inputs/specialist_bare_sensors_static" becomes "specialist_bare_sensors".
        String nativeId = path.startsWith("controls27/") ? null
                : path.replaceFirst("^console_inputs/", "").replaceFirst("_static$", "");
        int slot = half ? 1 : 0;
        // clamp resolves the path's catalog index to the index the picker should actually select.
        int choice = ScreenHousingTextures.clamp(ScreenHousingTextures.screenIndex(path));
        if (nativeId != null) {
            nativeId = half ? ScreenHousingTextures.canonicalInput(nativeId) : ScreenHousingTextures.canonicalScreen(nativeId);
        }
        // A null expected means the choice is stored as a numeric surface texture. That happens
        // for half fixtures whose chosen entry is not sourced from console_inputs/.
        String expected = half && !ScreenHousingTextures.entry(choice).get("source")
                .getAsString().startsWith("console_inputs/") ? null : nativeId;
        require(choice > 0 && ScreenHousingTextures.visible(choice), "active display/control fixture missing " + path);
        // Phase 2 switches to the right tab if needed by clicking button 90 (full) or 91 (half),
        // then clicks the fixture's row.
        if (phase == 2) {
            java.lang.reflect.Field tab = GuiAnimatedScreenSelector.class.getDeclaredField("textureTab");
            tab.setAccessible(true);
            if (tab.getInt(gui) != (half ? 1 : 0)) {
                List<GuiButton> buttons = ReflectionHelper.getPrivateValue(GuiScreen.class, gui, "buttonList", "field_146292_n");
                GuiButton b = buttons.stream().filter(value -> value.field_146127_k == (half ? 91 : 90)).findFirst().get();
                gui.func_73864_a(b.field_146128_h + 4, b.field_146129_i + 4, 0);
            }
            java.lang.reflect.Field nativeField = GuiAnimatedScreenSelector.class
                    .getDeclaredField(half ? "inputList" : "screenList");
            nativeField.setAccessible(true);
            java.lang.reflect.Field listField = ScreenTextureList.class.getDeclaredField("list");
            listField.setAccessible(true);
            HousingTextureList picker = (HousingTextureList) listField.get(nativeField.get(gui));
            TileEntityAnimatedScreenSelector tile = (TileEntityAnimatedScreenSelector) mc.field_71441_e.func_175625_s(POS);
            int previous = tile.getSurfaceTexture(slot);
            // A negative surface texture means the slot holds a native name, so the prior index is
            // derived from that name.
            if (previous < 0) {
                previous = ScreenHousingTextures.screenIndex((half ? "console_inputs/"
                        + tile.getInputPanel() : tile.getSelectedScreen()) + "_static");
            }
            // After setSelected, the private selected field is put back to the tile's prior value.
            // This way the picker does not already hold the target before the simulated click.
            picker.setSelected(choice);
            field("selected").setInt(picker, previous);
            @SuppressWarnings("unchecked")
            List<Integer> rows = (List<Integer>) field("rows").get(picker);
            // A row index of -1 means the choice is not listed in the currently shown folder.
            int row = rows.indexOf(choice);
            require(row >= 0, "display/control omitted from its folder");
            // Rows are 22 pixels tall, and the click lands 8 pixels into the row. For example,
            // with row 5 and scroll 3, the click goes to x+8, y+52.
            gui.func_73864_a(field("x").getInt(picker) + 8, field("y").getInt(picker)
                    + (row - field("scroll").getInt(picker)) * 22 + 8, 0);
            phase++;
            return false;
        }
        // Phase 3 checks the server tile, then a fresh tile read back from its NBT, then the
        // client tile. This shows the click reached the server and survives save/reload and sync.
        mc.func_71401_C().func_152344_a(() -> {
            TileEntityAnimatedScreenSelector tile = (TileEntityAnimatedScreenSelector) player(mc).field_70170_p.func_175625_s(POS);
            selected(tile, half, choice, expected);
            TileEntityAnimatedScreenSelector loaded = new TileEntityAnimatedScreenSelector();
            loaded.func_145839_a(tile.func_189515_b(new NBTTagCompound()));
            selected(loaded, half, choice, expected);
        }).get();
        selected((TileEntityAnimatedScreenSelector) mc.field_71441_e.func_175625_s(POS), half, choice, expected);
        // This binds the main framebuffer, clears depth (256 is GL_DEPTH_BUFFER_BIT) and resets
        // render state before drawing the GUI alone. The mouse at -1,-1 keeps every button out of
        // hover.
        mc.func_147110_a().func_147610_a(true);
        GlStateManager.func_179086_m(256);
        GlStateManager.func_179097_i();
        mc.field_71460_t.func_78478_c();
        mc.field_71460_t.func_175072_h();
        GlStateManager.func_179140_f();
        GlStateManager.func_179131_c(1.0F, 1.0F, 1.0F, 1.0F);
        gui.func_73863_a(-1, -1, 0.0F);
        ImageIO.write(ScreenShotHelper.func_186719_a(mc.field_71443_c, mc.field_71440_d,
                mc.func_147110_a()), "png", new File(output, "screen-catalog-" + path.replace('/', '_') + ".png"));
        // After the last fixture, the screen closes and a PASS line is printed. Otherwise phase
        // returns to 2 and the open picker is reused for the next fixture.
        if (++fixture == IDS.length + HALF.length) {
            mc.field_71439_g.func_71053_j();
            done = true;
            System.out.println("[evmevel][reprolab] screen-catalog-live PASS Displays"
                    + " Gold Cool Classic Ship both heights separate company/Classic controls actual clicks packets"
                    + " save/reload original Seyr animations screenshots");
            return true;
        }
        phase = 2;
        return false;
    }

    /**
     * Numeric choices must land in the slot's surface texture. Native choices must set the slot's
     * name and leave the surface texture negative.
     */
    private static void selected(TileEntityAnimatedScreenSelector tile, boolean half,
            int choice, String expected) {
        if (expected == null) require(tile.getSurfaceTexture(half ? 1 : 0) == choice,
                "static control selection did not save " + choice);
        else require((half ? tile.getInputPanel() : tile.getSelectedScreen()).equals(expected)
                && tile.getSurfaceTexture(half ? 1 : 0) < 0, "native display selection did not save " + expected);
    }

    /**
     * This checks each retired entry in the Screens category. It must be hidden and, for full
     * height, not registered as a block display id. Aliased entries must resolve to a different
     * visible target. An old name written raw into NBT must read back as the replacement, while
     * re-saving keeps the old name.
     */
    private static void aliases(Minecraft mc) {
        int count = 0;
        for (int i = 0; i < ScreenHousingTextures.IDS.length; i++) {
            JsonObject entry = ScreenHousingTextures.entry(i);
            if (entry == null || !"Screens".equals(ScreenHousingTextures.category(i))
                    || !entry.has("retireAnimation")) continue;
            String source = entry.get("source").getAsString();
            boolean half = source.startsWith("console_inputs/");
            String old = source.replaceFirst("^console_inputs/", "").replaceFirst("_static$", "");
            require(!ScreenHousingTextures.visible(i), "retired display remains listed");
            if (!half) require(!ModBlocks.DISPLAY_SCREEN_IDS.contains(old), "retired full display remains selectable");
            if (entry.has("alias")) {
                int target = ScreenHousingTextures.clamp(i);
                require(target != i && ScreenHousingTextures.visible(target), "saved numeric choice did not resolve");
                String replacement = ScreenHousingTextures.entry(target).get("source").getAsString()
                        .replaceFirst("^console_inputs/", "").replaceFirst("_static$", "");
                TileEntityAnimatedScreenSelector seed = new TileEntityAnimatedScreenSelector();
                seed.frameAppearance.artworkVersion = 1;
                NBTTagCompound saved = seed.func_189515_b(new NBTTagCompound());
                saved.func_74778_a(half ? "inputPanel" : "selectedScreen", old);
                if (half) saved.func_74778_a("secondaryInputPanel", old);
                TileEntityAnimatedScreenSelector loaded = new TileEntityAnimatedScreenSelector();
                loaded.func_145839_a(saved);
                NBTTagCompound after = loaded.func_189515_b(new NBTTagCompound());
                require((half ? loaded.getInputPanel() : loaded.getSelectedScreen()).equals(replacement),
                        "saved display identity did not resolve " + old);
                require(after.func_74779_i(half ? "inputPanel" : "selectedScreen").equals(old),
                        "use-time alias rewrote original snapshot identity");
                if (half) {
                    require(loaded.getSecondaryInputPanel().equals(replacement)
                            && after.func_74779_i("secondaryInputPanel").equals(old), "secondary half identity changed");
                    // The half OFF sprite looked up on the block atlas must not be the same object
                    // that func_174944_f returns.
                    require(mc.func_147117_R().func_110572_b("evmevel:blocks/console_inputs/"
                            + replacement + "_off") != mc.func_147117_R().func_174944_f(),
                            "half display OFF atlas sprite missing");
                }
                count++;
            }
        }
        // The alias count must match exactly, so added or removed aliases fail here.
        require(count == 106, "expected company, framed, sensor and keyboard redirects: " + count);
        System.out.println("[evmevel][reprolab] screen-catalog-aliases PASS saved-identities=" + count
                + " both heights stable numeric choices original snapshot NBT retained");
    }

    /**
     * This collects the expansion entries of one height, stripping _static only for full height,
     * and requires exactly 60. It then appends three viewscreen fixtures in that height's naming
     * form, returning 63 entries.
     */
    private static String[] expansionChoices(boolean half) {
        List<String> result = new ArrayList<>();
        for (int choice = 0; choice < ScreenHousingTextures.IDS.length; choice++) {
            JsonObject entry = ScreenHousingTextures.entry(choice);
            if (DisplayExpansionRuntimeChecks.expansion(entry)) {
                String source = entry.get("source").getAsString();
                if (source.startsWith("console_inputs/") == half) {
                    result.add(half ? source : source.replaceFirst("_static$", ""));
                }
            }
        }
        require(result.size() == 60, "60 new selections per height");
        for (String id : new String[] {"extra_bare_viewscreen",
                "cool27_" + (half ? "half" : "full") + "_extra_viewscreen",
                "gold27_" + (half ? "half" : "full") + "_extra_viewscreen"}) {
            result.add((half ? "console_inputs/" : "") + id + (half ? "_static" : ""));
        }
        return result.toArray(new String[0]);
    }

    /**
     * This returns the source paths of visible entries in the Controls/Classic menu category, and
     * exactly 20 are required.
     */
    private static String[] classicChoices() {
        List<String> result = new ArrayList<>();
        for (int choice = 0; choice < ScreenHousingTextures.IDS.length; choice++) {
            if (ScreenHousingTextures.visible(choice) && ScreenHousingTextures.menuCategory(choice).equals("Controls/Classic")) {
                result.add(ScreenHousingTextures.entry(choice).get("source").getAsString());
            }
        }
        require(result.size() == 20, "twenty Classic controls");
        return result.toArray(new String[0]);
    }

    /**
     * Unlike aliases, a Classic root alias keeps its old native name after load and re-save in
     * both input slots. Its bound texture must match the target's pixels over 128x64, and its OFF
     * texture must be all opaque black. Exactly ten aliased entries are required.
     */
    private static void classicAliases(Minecraft mc) throws Exception {
        int count = 0;
        for (int choice = 0; choice < ScreenHousingTextures.IDS.length; choice++) {
            JsonObject entry = ScreenHousingTextures.entry(choice);
            if (entry == null || !"Controls/Classic".equals(ScreenHousingTextures.category(choice))
                    || !entry.has("alias")) continue;
            require(!ScreenHousingTextures.visible(choice), "duplicate root remains visible");
            int target = ScreenHousingTextures.clamp(choice);
            require(target != choice && ScreenHousingTextures.visible(target)
                    && ScreenHousingTextures.menuCategory(target).equals("Controls/Classic"), "root numeric alias");
            String old = entry.get("source").getAsString().replaceFirst("^console_inputs/", "").replaceFirst("_static$", "");
            TileEntityAnimatedScreenSelector seed = new TileEntityAnimatedScreenSelector();
            seed.frameAppearance.artworkVersion = 1;
            seed.setInputPanel(old);
            seed.setSecondaryInputPanel(old);
            NBTTagCompound saved = seed.func_189515_b(new NBTTagCompound());
            TileEntityAnimatedScreenSelector loaded = new TileEntityAnimatedScreenSelector();
            loaded.func_145839_a(saved);
            require(loaded.getInputPanel().equals(old) && loaded.getSecondaryInputPanel().equals(old),
                    "native input identity retained");
            NBTTagCompound after = loaded.func_189515_b(new NBTTagCompound());
            require(after.func_74779_i("inputPanel").equals(old) && after.func_74779_i("secondaryInputPanel").equals(old),
                    "root alias rewrote saved input NBT");
            String replacement = ScreenHousingTextures.entry(target).get("source").getAsString();
            BufferedImage actual;
            try (InputStream in = mc.func_110442_L().func_110536_a(RenderIdentifierCache.input(old, false)).func_110527_b()) {
                actual = ImageIO.read(in);
            }
            BufferedImage expected;
            try (InputStream in = mc.func_110442_L().func_110536_a(new ResourceLocation(
                    "evmevel", "textures/blocks/" + replacement + ".png")).func_110527_b()) {
                expected = ImageIO.read(in);
            }
            BufferedImage off;
            try (InputStream in = mc.func_110442_L().func_110536_a(RenderIdentifierCache.input(old, true)).func_110527_b()) {
                off = ImageIO.read(in);
            }
            // The size check runs first, so reading a 128x64 region from actual cannot go out of
            // bounds.
            require(actual.getWidth() == 128 && actual.getHeight() == 64
                    && Arrays.equals(actual.getRGB(0, 0, 128, 64, null, 0, 128),
                    expected.getRGB(0, 0, 128, 64, null, 0, 128)),
                    "native root binds retained Classic pixels " + old);
            for (int pixel : off.getRGB(0, 0, 128, 64, null, 0, 128)) require(pixel == 0xFF000000, "native root OFF remains black");
            count++;
        }
        require(count == 10, "ten root duplicates");
        System.out.println("[evmevel][reprolab] classic-controls PASS ten retired native/numeric aliases retained-Classic-pixels black-OFF original-NBT both-input-slots twenty Classic choices no-root-folder");
    }

    /**
     * For each of "cool" and "gold", this appends every entry whose source starts with the style's
     * 27_ prefix, or with console_inputs/ followed by that prefix for half height. Exactly 21 must
     * match per style. For example, full source "cool27_x_static" is added as "cool27_x".
     */
    private static String[] withStyleExpansions(String[] fixtures, boolean half) {
        List<String> result = new ArrayList<>(Arrays.asList(fixtures));
        for (String style : new String[] {"cool", "gold"}) {
            int added = 0;
            for (int choice = 0; choice < ScreenHousingTextures.IDS.length; choice++) {
                JsonObject entry = ScreenHousingTextures.entry(choice);
                if (entry == null) continue;
                String source = entry.get("source").getAsString();
                if (source.startsWith((half ? "console_inputs/" : "") + style + "27_")) {
                    result.add(half ? source : source.replaceFirst("_static$", ""));
                    added++;
                }
            }
            require(added == 21, style + " picker coverage per height " + added);
        }
        return result.toArray(new String[0]);
    }

    /**
     * This takes the first player on the integrated server, which in this single-player run is the
     * local player.
     */
    private static EntityPlayerMP player(Minecraft mc) {
        return mc.func_71401_C().func_184103_al().func_181057_v().get(0);
    }

    /**
     * This gives reflective access to a private HousingTextureList field by name.
     */
    private static java.lang.reflect.Field field(String name) throws Exception {
        java.lang.reflect.Field f = HousingTextureList.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * Every check funnels through here, and a failure throws with a shared prefix.
     */
    private static void require(boolean value, String message) {
        if (!value) throw new IllegalStateException("Screen catalog: " + message);
    }
}
