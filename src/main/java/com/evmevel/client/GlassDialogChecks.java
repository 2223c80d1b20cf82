/*
 * Drives a regression check of the Programmable Glass editor inside a running client, one call per
 * tick. The first call hands a placement task to the integrated server, and later calls return
 * false until the client world holds the glass tile at POS. The check then sets tile state
 * directly, opens a fresh editor for each material, tint and layout combination, asserts button
 * positions and labels, and clicks controls to confirm the tile changes at once. A final pass
 * covers playback, the face tabs, framing and the choose path, then closes the screen and returns
 * true.
 */
package com.evmevel.client;

import com.evmevel.tiles.ScreenHousingTextures;
import com.evmevel.tiles.TileEntityProgrammableGlass;

import java.lang.reflect.Field;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

/** Client regression checker for the live four-panel Programmable Glass editor. */
final class GlassDialogChecks {
    /**
     * The glass is placed here and read back here, and the player is moved to 12, 100, 9, three
     * blocks away along z.
     */
    private static final BlockPos POS = new BlockPos(12, 100, 12);
    /**
     * Counts calls across ticks, so the check fails on the 400th call if the tile never appears.
     */
    private static int ticks;
    /**
     * Set as soon as the placement task is handed off, so the task is queued only once.
     */
    private static boolean prepared;
    /**
     * Looked up once when the class loads, trying either field name, so buttons() can read each
     * screen's live button list.
     */
    private static final Field BUTTONS = ReflectionHelper.findField(
            GuiScreen.class, "buttonList", "field_146292_n");

    private static void require(boolean value, String message) {
        if (!value) {
            throw new IllegalStateException("Glass dialog: " + message);
        }
    }

    /**
     * Returns the screen's own list rather than a copy, so widgets rebuilt after a click are seen
     * on the next lookup.
     */
    @SuppressWarnings("unchecked")
    private static List<GuiButton> buttons(GuiScreen gui) throws Exception {
        return (List<GuiButton>) BUTTONS.get(gui);
    }

    /**
     * Returns the first button whose id matches and throws if there is none, so each call also
     * asserts that the widget is present.
     */
    private static GuiButton button(GuiScreen gui, int id) throws Exception {
        for (GuiButton b : buttons(gui)) {
            if (b.field_146127_k == id) {
                return b;
            }
        }
        throw new IllegalStateException("Missing glass widget=" + id);
    }

    /**
     * Same search as button(), but for widgets whose absence is itself the expected result.
     */
    private static boolean has(GuiScreen gui, int id) throws Exception {
        for (GuiButton b : buttons(gui)) {
            if (b.field_146127_k == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Presses two pixels inside the button's top-left corner. The checks show that mouse 1 steps a
     * value backwards and mouse 0 selects it.
     */
    private static void click(GuiProgrammableGlass gui, int id, int mouse) throws Exception {
        GuiButton b = button(gui, id);
        gui.func_73864_a(b.field_146128_h + 2, b.field_146129_i + 2, mouse);
    }

    /**
     * With true, returns the choice for the first index in the "Screens" category; with false, the
     * first index in any other category.
     */
    private static int material(boolean playback) {
        for (int i = 0; i < ScreenHousingTextures.IDS.length; i++) {
            if (ScreenHousingTextures.category(i).equals("Screens") == playback) {
                return ScreenHousingTextures.choiceAt(i);
            }
        }
        throw new IllegalStateException("No reference material");
    }

    /** Waits in the live client for the placed glass tile, then checks the tab, tint, layout,
     *  join, framing and playback controls and their immediate effect on the tile. */
    static boolean tick(Minecraft mc) throws Exception {
        // The counter is incremented before the test, so calls 1 to 399 pass.
        require(++ticks < 400, "client tile timed out");
        if (!prepared) {
            // Everything in the lambda runs on the server side. This tick returns false so that
            // the tile can reach the client first.
            mc.func_71401_C().func_152344_a(() -> {
                WorldServer world = mc.func_71401_C().func_71218_a(0);
                world.func_180501_a(POS,
                        Block.func_149684_b("evmevel:programmable_glass")
                                .func_176223_P(), 3);
                ((EntityPlayerMP) mc.func_71401_C()
                        .func_184103_al().func_181057_v().get(0)).field_71135_a
                                .func_147364_a(12.0, 100.0, 9.0, 0.0F, 0.0F);
            });
            prepared = true;
            return false;
        }
        // Repeated on every call until the client has received the tile.
        if (!(mc.field_71441_e.func_175625_s(POS) instanceof TileEntityProgrammableGlass)) {
            return false;
        }
        TileEntityProgrammableGlass tile =
                (TileEntityProgrammableGlass) mc.field_71441_e.func_175625_s(POS);
        // Reaches 36 on success: 3 materials × 4 tints × 3 layouts.
        int cases = 0;
        String[] tints = {"Mild", "Normal", "Strong", "Opaque"};
        String[] layouts = {"Stretch", "Tile", "Fit (Aspect)"};
        int screen = material(true);
        int plain = material(false);
        // -1 is the no-material case, for which the later checks expect no layout button.
        for (int material : new int[] { -1, plain, screen }) {
            for (int tint = 0; tint < 4; tint++) {
                for (int layout = 0; layout < 3; layout++) {
                    // State is written before the editor is built, so the editor's initial labels
                    // must reflect these values.
                    tile.setMaterial(material);
                    tile.setTextureLayout(layout);
                    tile.setAppearance(tint, true);
                    tile.glassPlayback.set(1, 1);
                    GuiProgrammableGlass gui = new GuiProgrammableGlass(tile);
                    mc.func_147108_a(gui);
                    int left = gui.getGuiLeft();
                    int top = gui.getGuiTop();
                    // Controls sit 166 pixels in from the right edge. If the xSize were 300,
                    // controls would be left+134 and each tab w=(300-22)/4=69, drawn 67 wide at
                    // left+12, +81, +150 and +219.
                    int controls = left + gui.getXSize() - 166;
                    int w = (gui.getXSize() - 22) / 4;
                    String[] names = {"Glass", "Front", "Interior", "Exterior"};
                    // Only tab 196, the open Glass page, is disabled.
                    for (int i = 0; i < 4; i++) {
                        GuiButton b = button(gui, 196 + i);
                        require(b.field_146128_h == left + 12 + i * w && b.field_146129_i == top + 30
                                && b.field_146120_f == w - 2 && b.field_146121_g == 18
                                && b.field_146126_j.equals(names[i]) && b.field_146124_l == (i != 0),
                                "current four glass tabs");
                    }
                    GuiButton join = button(gui, 240);
                    GuiButton tintButton = button(gui, 4);
                    GuiButton hidden = button(gui, 5);
                    // With a material, the texture row sits at 78, so the tint button is at 54 and
                    // join at 102. Without one, tint moves to 78 and join to 54.
                    require(join.field_146128_h == controls
                            && join.field_146129_i == top + (material >= 0 ? 102 : 54)
                            && join.field_146120_f == 154
                            && join.field_146121_g == 20 && join.field_146126_j.equals(tile
                            .textureJoin().directionLabel()), "join row");
                    require(tintButton.field_146128_h == controls
                            && tintButton.field_146129_i == top + (material >= 0 ? 54 : 78)
                            && tintButton.field_146126_j.equals("Tint: " + tints[tint]),
                            "four tint row: material=" + material + " tint=" + tint
                            + " at " + tintButton.field_146128_h + "," + (tintButton.field_146129_i - top)
                            + " label=" + tintButton.field_146126_j + " expected x="
                            + controls + " join y=" + (join.field_146129_i - top));
                    // Button 5 must exist but stay invisible at y 102, labelled "Framed".
                    require(!hidden.field_146125_m && hidden.field_146127_k == 5 && hidden.field_146129_i == top + 102
                            && hidden.field_146126_j.equals("Framed"), "hidden compatibility button5");
                    // The playback row (700) must appear exactly when GlassPlaybackPane.available
                    // agrees.
                    require(has(gui, 6) == (material >= 0) && has(gui, 700)
                            == GlassPlaybackPane.available(material), "layout/playback availability");
                    if (material >= 0) {
                        require(button(gui, 6).field_146126_j.equals("Texture: "
                                + layouts[layout]) && button(gui, 6).field_146129_i == top + 78, "layout row");
                        click(gui, 6, 1);
                        // A right click steps back one layout: 0 becomes 2, 1 becomes 0.
                        require(tile.getTextureLayout() == (layout + 2) % 3,
                                "layout right previous immediate preview");
                    }
                    click(gui, 4, 1);
                    // Stepping back from tint 0 wraps to 3, so Opaque is reachable.
                    require(tile.getTint() == (tint + 3) % 4
                            && button(gui, 4).field_146126_j.equals("Tint: "
                            + tints[(tint + 3) % 4]), "tint right previous includes Opaque");
                    int before = tile.textureJoin().direction;
                    click(gui, 240, 1);
                    // floorMod keeps the direction within 0..5, so 0 steps back to 5. The join
                    // flag must follow a non-zero direction, and size must be 0.
                    require(tile.textureJoin().direction == Math.floorMod(before - 1, 6)
                            && tile.isJoin() == (tile.textureJoin().direction != 0)
                            && tile.getSize() == 0, "join reverse cycle and immediate preview");
                    ++cases;
                }
            }
        }
        // Second phase: with playback at 1,1, the button at index 1 in each row is expected to be
        // disabled.
        tile.setMaterial(screen);
        tile.glassPlayback.set(1, 1);
        GuiProgrammableGlass gui = new GuiProgrammableGlass(tile);
        mc.func_147108_a(gui);
        int controls = gui.getGuiLeft() + gui.getXSize() - 166;
        int top = gui.getGuiTop();
        String[] modes = {"Off", "Static", "Animated"};
        String[] speeds = {"Slow", "Normal", "Fast"};
        for (int i = 0; i < 3; i++) {
            GuiButton mode = button(gui, 700 + i);
            GuiButton speed = button(gui, 710 + i);
            // Buttons are 50 wide at a 52-pixel pitch; index 2 sits at controls+104.
            require(mode.field_146128_h == controls + i * 52 && mode.field_146129_i == top + 126
                    && mode.field_146120_f == 50 && mode.field_146121_g == 18 && mode.field_146126_j.equals(modes[i])
                    && mode.field_146124_l == (i != 1), "playback mode row: " + i + " at "
                    + (mode.field_146128_h - controls) + "," + (mode.field_146129_i - top) + " " + mode.field_146120_f
                    + "x" + mode.field_146121_g + " " + mode.field_146126_j + " enabled="
                    + mode.field_146124_l);
            require(speed.field_146128_h == controls + i * 52 && speed.field_146129_i == top + 150
                    && speed.field_146126_j.equals(speeds[i])
                    && speed.field_146124_l == (i != 1), "playback speed row");
        }
        // Left clicks pick Animated (702) and Slow (710). The tile must show mode 2 and speed 0
        // straight away.
        click(gui, 702, 0);
        click(gui, 710, 0);
        require(tile.glassPlayback.mode() == 2 && tile.glassPlayback.speed() == 0,
                "playback immediate preview");
        // Opening each face page disables its tab and replaces the join control with the frame
        // pane. A right click on 3008 must toggle framing and relabel the button.
        for (int page = 1; page < 4; page++) {
            click(gui, 196 + page, 0);
            require(!button(gui, 196 + page).field_146124_l && !has(gui, 240)
                    && has(gui, 3003) && has(gui, 3008), "frame face pane retained page=" + page);
            boolean before = tile.isFramed();
            click(gui, 3008, 1);
            require(tile.isFramed() != before && button(gui, 3008).field_146126_j
                    .equals(tile.isFramed() ? "Framed" : "Bare"), "live framing callback page=" + page);
        }
        // Returns to the Glass page before the choose calls.
        click(gui, 196, 0);
        // This value is expected to set shade 19, clear the material to -1 and remove the playback
        // row.
        gui.choose(268435475);
        require(tile.getShade() == 19 && tile.getMaterial() == -1 && !has(gui, 700),
                "Gold shade selection clears material and playback controls");
        // Choosing the screen material again must keep shade 19 and the playback set earlier.
        gui.choose(screen);
        require(tile.getMaterial() == screen && tile.getShade() == 19
                && tile.glassPlayback.mode() == 2 && tile.glassPlayback.speed() == 0,
                "material choice retains dormant shade and playback");
        // Closes the editor; the true return tells the caller the check has finished.
        mc.func_147108_a(null);
        System.out.println("[evmevel][reprolab] glass-dialog legacy PASS cases=" + cases
                + " four current tabs/tints layout reverse cycles hidden5 frame panes"
                + " playback and immediate preview");
        return true;
    }
}
