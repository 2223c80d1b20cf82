/*
 * Runs in-game checks on the cockpit editor dialog by opening a GuiCockpit for each design in
 * CockpitData.IDS and asserting its layout and behaviour with require, which throws on the first
 * failure. GuiCockpit's private page state is written through reflection before each relayout. For
 * every design, run checks the opening category, the boarding toggle, the Controls picker (via
 * checkControls), and each page and surface mode at three sizes. add collects visible widget
 * rectangles to catch off-screen or overlapping controls. Selected pages are written as PNG
 * screenshots, and the starting screen is restored in a finally block.
 */
package com.evmevel.client;

import com.evmevel.cockpit.CockpitData;
import com.evmevel.container.ContainerCockpit;
import com.evmevel.redstone.ChannelList;
import com.evmevel.screen.VehicleInstrument;
import com.evmevel.tiles.ScreenHousingTextures;
import com.evmevel.tiles.TileEntityCockpit;

import java.awt.Rectangle;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;

import org.lwjgl.opengl.GL11;

/**
 * Holds only static helpers; the two entry points differ only in where the cockpit fixtures come
 * from.
 */
final class CockpitDialogRuntimeChecks {
    /**
     * Uses cockpits already placed in the loaded world at the fixture positions in run, and fails
     * if one is missing.
     */
    static void run(Minecraft mc, File output) throws Exception { run(mc, output, false); }
    /**
     * Builds each cockpit in memory instead, and also exercises the boarding toggle on designs
     * that have a seat.
     */
    static void runStandalone(Minecraft mc, File output) throws Exception { run(mc, output,
        true); }

    private static void run(Minecraft mc, File output, boolean standalone) throws Exception {
        // before is put back in the finally block so the checks end on the screen they started
        // from; checked counts each laid-out page, mode and size combination for the final PASS
        // line.
        GuiScreen before = mc.field_71462_r; int checked = 0;
        // Boolean.getBoolean reads a JVM system property, so the PNG captures of editor pages run
        // only when it is set to true.
        if (Boolean.getBoolean("evmevel.cockpitDialogPairs")) {
            capturePages(mc, output);
            captureAdvanced(mc, output);
        }
        // GuiCockpit keeps its page selection private, so these handles let each iteration force a
        // page, surface mode and redstone view before relaying out.
        Field redstone = GuiCockpit.class.getDeclaredField("redstonePage");
        Field surfacePage = GuiCockpit.class.getDeclaredField("surfacePage");
        Field receiverField = GuiCockpit.class.getDeclaredField("receiverPane");
        Field rowsField = GuiCockpit.class.getDeclaredField("rowsPane");
        redstone.setAccessible(true); surfacePage.setAccessible(true);
        receiverField.setAccessible(true); rowsField.setAccessible(true);
        Field pageField = GuiCockpit.class.getDeclaredField("page");
        Field fieldsField = GuiCockpit.class.getDeclaredField("fields");
        pageField.setAccessible(true); fieldsField.setAccessible(true);
        Field buttonsField;
        // Falls back to field_146292_n when GuiScreen has no field called buttonList; a
        // NoSuchFieldException from the fallback ends the run.
        try { buttonsField = GuiScreen.class.getDeclaredField("buttonList"); }
        catch (NoSuchFieldException notDeobfuscated) {
            buttonsField = GuiScreen.class.getDeclaredField("field_146292_n");
        }
        buttonsField.setAccessible(true);
        try {
            // Each design index d offsets the fixture X by 6 blocks, so no two designs share a
            // position.
            for (int d = 0; d < CockpitData.IDS.length; d++) {
                TileEntityCockpit cockpit;
                if (standalone) {
                    cockpit = new TileEntityCockpit(CockpitData.IDS[d]);
                    cockpit.func_145834_a(mc.field_71441_e);
                    // Standalone cockpits get a world and position but are not placed in the
                    // world; design 2, for example, sits at 2060,128,2048.
                    cockpit.func_174878_a(new BlockPos(2048 + d * 6, 128, 2048));
                } else {
                    // Expects a cockpit tile at 222 + 6d, 30, 120. An empty position gives null
                    // and fails the require below, while a tile of another class throws
                    // ClassCastException first.
                    cockpit = (TileEntityCockpit) mc.field_71441_e.func_175625_s(
                        new BlockPos(222 + d * 6, 30, 120)); }
                require(cockpit != null, "fixture synchronized");
                GuiCockpit gui = new GuiCockpit(new ContainerCockpit(cockpit, null));
                // Marks the container with -77 so checkControls can later confirm that inline
                // edits keep this same value.
                gui.field_147002_h.field_75152_c = -77; mc.func_147108_a(gui);
                // firstVisible starts above the 200–205 id range and current starts at -1, so a
                // dialog with no category buttons fails the check.
                int firstVisible = 999, current = -1;
                for (Object object : (List<?>) buttonsField.get(gui)) {
                    GuiButton button = (GuiButton) object;
                    // Among buttons with ids 200 to 205, the one with field_146124_l false is
                    // taken as selected, and it must be the lowest id present.
                    if (button.field_146127_k >= 200 && button.field_146127_k < 206) {
                        firstVisible = Math.min(firstVisible, button.field_146127_k);
                        if (!button.field_146124_l) current = button.field_146127_k; }
                }
                require(firstVisible == current, "new " + cockpit.design() +
                    " dialog opens leftmost available category");
                // A fresh cockpit has a known toggle state, so its caption must read On first and
                // then Off after one click.
                if (standalone && cockpit.data().seat != null) {
                    pageField.setInt(gui, 0); gui.func_146280_a(mc, 427, 240);
                    for (String state : new String[]{"On", "Off"}) {
                        GuiButton taxiButton = null;
                        for (Object candidateObject : (List<?>) buttonsField.get(gui)) {
                            GuiButton candidate = (GuiButton) candidateObject;
                            if (candidate.field_146127_k == 10 && candidate.field_146125_m) {
                                taxiButton = candidate; }
                        }
                        require(taxiButton != null && taxiButton.field_146126_j.equals(
                            "Taxi on boarding: " + state), "fresh Pilot dialog boarding toggle " +
                            state);
                        // Clicks two pixels inside the button's corner; after both passes the
                        // toggle has been clicked twice and is back on.
                        gui.func_73864_a(taxiButton.field_146128_h + 2,
                            taxiButton.field_146129_i + 2, 0);
                    }
                }
                checkControls(mc, gui, cockpit, pageField, surfacePage, rowsField, buttonsField);
                // Page order is the optional seat page, one fixed page, one page per display, then
                // one per control. pages is one past the last of these and stands for the redstone
                // view. For example, a seat with 3 displays and 2 controls gives pages = 7, and p
                // = 7 is the redstone view.
                int seatPage = cockpit.data().seat == null ? 0 : 1;
                int pages = seatPage + 1 + cockpit.displays.size() + cockpit.controls.size();
                // The three sizes are 320x240, 460x340 and the current scaled window size; only
                // the 320-wide pass also runs the scrollbar drag check.
                for (int[] size : new int[][]{{320, 240}, {460, 340}, {
                    new ScaledResolution(mc).func_78326_a(), new ScaledResolution(mc).func_78328_b()}}) {
                    for (int p = 0; p <= pages; p++) for (int mode = 0; mode <= 3; mode++) {
                        // Maps page p to a display slot. Surface modes 1 to 3 exist only on
                        // display pages, so other pages run with mode 0 only. With a seat, p = 2
                        // gives displayIndex 0.
                        int displayIndex = p - (cockpit.data().seat == null ? 0 : 1) - 1;
                        if (mode > 0 && (displayIndex < 0 ||
                            displayIndex >= cockpit.displays.size())) continue;
                        // For the redstone view the page is reset to 0 underneath, so layout never
                        // sees the out-of-range index pages.
                        surfacePage.setInt(gui, mode); redstone.setBoolean(gui, p == pages);
                        pageField.setInt(gui, p == pages ? 0 : p);
                        // Relayout at the chosen size after the reflective writes, so the buttons
                        // and panes read below reflect the forced state.
                        gui.func_146280_a(mc, size[0], size[1]);
                        if (size[0] == 320) checkDrag(gui);
                        ReceiverPane receiver = (ReceiverPane) receiverField.get(gui);
                        // Mode 1 must show the shared ReceiverPane with a
                        // RedstoneActivationButton. A left click must advance the display's
                        // activation by one modulo 3, and a right click must step it back; for
                        // example, 2 goes to 0 and returns to 2.
                        if (mode == 1) {
                            require(receiver != null && receiver.getClass() == ReceiverPane.class &&
                                receiver.button().getClass() == RedstoneActivationButton.class,
                                "cockpit reuses native receiver pane and activation button");
                            int refined = cockpit.displays.get(displayIndex).activation();
                            GuiButton button = receiver.button();
                            gui.func_73864_a(button.field_146128_h + 2, button.field_146129_i + 2, 0);
                            require(cockpit.displays.get(displayIndex).activation() ==
                                (refined + 1) % 3, "shared receiver left-cycle");
                            // The pane is read again after each click so the next click targets
                            // the current button, and receiver is refreshed for the bounds check.
                            button = ((ReceiverPane) receiverField.get(gui)).button();
                            gui.func_73864_a(button.field_146128_h + 2, button.field_146129_i + 2, 1);
                            require(cockpit.displays.get(displayIndex).activation() == refined,
                                "shared receiver right-cycle"); receiver =
                                (ReceiverPane) receiverField.get(gui);
                        }
                        RedstoneRowsPane rows = (RedstoneRowsPane) rowsField.get(gui);
                        // Mode 2 must show exactly RedstoneRowsPane, not a subclass.
                        if (mode == 2) require(rows != null && rows.getClass() == RedstoneRowsPane.class,
                            "same shared inline control editor");
                        // Starts an empty set of rectangles per combination; add rejects any that
                        // leave the size[0] by size[1] area or intersect one collected earlier.
                        List<Rectangle> bounds = new ArrayList<>();
                        for (Object object : (List<?>) buttonsField.get(gui)) {
                            GuiButton button = (GuiButton) object;
                            // For the visible id-11 button, the caption of each of the three
                            // activation modes must fit in the button width minus 4 pixels. The
                            // original caption string is put back afterwards.
                            if (button.field_146125_m && button.field_146127_k == 11) {
                                require(button.getClass() == RedstoneActivationButton.class,
                                    "Pilot uses standard activation button"); String selected =
                                    button.field_146126_j;
                                for (int refined = 0; refined < 3; refined++) {
                                    ((RedstoneActivationButton) button).setMode(refined);
                                    require(mc.field_71466_p.func_78256_a(button.field_146126_j) <=
                                        button.field_146120_f - 4, "Pilot activation caption fits at " +
                                        size[0] + " mode=" + refined);
                                }
                                button.field_146126_j = selected;
                            }
                            // Every visible DialogTabButton label must also fit in its width minus
                            // 4 pixels at this size.
                            if (button.field_146125_m && button instanceof DialogTabButton)
                                require(mc.field_71466_p.func_78256_a(button.field_146126_j) <=
                                    button.field_146120_f - 4, "tab label fits at " + size[0]);
                            if (button.field_146125_m) add(bounds, new Rectangle(button.field_146128_h,
                                button.field_146129_i, button.field_146120_f,
                                button.field_146121_g), size);
                        }
                        // Rows fields join the overlap check only when visible, whereas the
                        // receiver field and every entry in fields are always checked.
                        if (rows != null) for (GuiTextField field : new GuiTextField[]{
                            rows.labelField(), rows.channelField()})
                            if (field.func_146176_q()) add(bounds, new Rectangle(field.field_146209_f,
                                field.field_146210_g, field.field_146218_h, field.field_146219_i),
                                size);
                        if (receiver != null) {
                            GuiTextField field = receiver.field();
                            add(bounds, new Rectangle(field.field_146209_f, field.field_146210_g,
                                field.field_146218_h, field.field_146219_i), size); }
                        for (Object object : (List<?>) fieldsField.get(gui)) {
                            GuiTextField field = (GuiTextField) object;
                            add(bounds, new Rectangle(field.field_146209_f, field.field_146210_g,
                                field.field_146218_h, field.field_146219_i), size);
                        }
                        // Clears color and depth and draws the dialog with the cursor at -1,-1,
                        // outside every widget, before any screenshot is read.
                        mc.func_147110_a().func_147610_a(true); GlStateManager.func_179086_m(
                            GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
                        mc.field_71460_t.func_78478_c(); gui.func_73863_a(-1, -1, 0);
                        // Screenshots are taken only in mode 0, on page 0, the seat-offset page,
                        // the first display page and the first control page. With a seat these are
                        // pages 0, 1, 2 and 2 + display count; without one the first two coincide.
                        if (mode == 0 && (p == 0 || p == (cockpit.data().seat == null ? 0 : 1)
                            || p == (cockpit.data().seat == null ? 0 : 1) + 1 ||
                            p == (cockpit.data().seat == null ? 0 : 1) + 1 + cockpit.displays.size())) {
                            ImageIO.write(ScreenShotHelper.func_186719_a(mc.field_71443_c,
                                mc.field_71440_d, mc.func_147110_a()), "png", new File(output,
                                    "shot_utility22_cockpit_dialog_" + d + "_" + size[0] + "_" +
                                    p + ".png")); }
                        checked++;
                    }
                }
            }
        } finally { mc.func_147108_a(before); if (before == null)
            mc.field_71439_g.field_71070_bA = mc.field_71439_g.field_71069_bz; }
        // Reached only when every require held; checked counts laid-out combinations, not
        // individual controls.
        System.out.println("[evmevel][reprolab] cockpit-dialog PASS " + checked +
            " pages/resolutions visible control bounds and overlap checks");
    }

    // Drives the Controls picker through real mouse clicks and key presses.
    private static void checkControls(Minecraft mc, GuiCockpit gui, TileEntityCockpit cockpit,
            Field pageField, Field surfaceField, Field rowsField, Field buttonsField) throws Exception {
        // Opens the first display page and selects the compass there, so the tab visits below can
        // be checked for keeping that choice.
        pageField.setInt(gui, (cockpit.data().seat == null ? 0 : 1) + 1);
        TileEntityCockpit.Display display = cockpit.displays.get(0);
        display.setChoice(false, VehicleInstrument.COMPASS.choice);
        // Reinitialises the dialog so the forced page takes effect before any tab is clicked.
        gui.func_73866_w_();
        // Tab 2 is the Rows surface and tab 3 the Controls surface, matching the surfacePage
        // values asserted afterwards.
        clickTab(gui, buttonsField, 2);
        require(rowsField.get(gui) instanceof RedstoneRowsPane,
            "Rows exposes the inline editor");
        clickTab(gui, buttonsField, 3);
        require(display.choice(false) == VehicleInstrument.COMPASS.choice,
            "visiting Rows preserves the selected artwork");
        require(surfaceField.getInt(gui) == 3 && rowsField.get(gui) == null,
            "Controls opens its own picker page");
        HousingTextureList list = gui.materialPicker();
        require(list != null, "Controls exposes the texture list");
        List<Integer> rows = pickerRows(list); int scroll = value(list, "scroll");
        // Only rows from scroll up to scroll + count are on screen, and Math.min caps the end for
        // short lists; 5 rows with scroll 0 and count 8 checks rows 0 to 4. Negative entries are
        // skipped before the category lookup.
        int end = Math.min(rows.size(), scroll + value(list, "count"));
        require(rows.subList(scroll, end).stream().anyMatch(choice -> choice >= 0 &&
            ScreenHousingTextures.menuCategory(choice).equals("Controls/Classic")),
            "Controls initially shows actual control artwork while an instrument remains selected");
        // Focus the search field above the list and type a query.
        gui.func_73864_a(value(list, "x") + 4, value(list, "y") - 22 + 4, 0);
        // Each character goes through the key handler with key code 0, building the query one key
        // at a time.
        for (char character : "biology".toCharArray()) gui.func_73869_a(character, 0);
        // Takes the first Controls artwork left after the search whose name contains biology, and
        // fails with its own message if none remains.
        int artwork = pickerRows(list).stream().filter(choice -> choice >= 0 &&
            ScreenHousingTextures.category(choice).startsWith("Controls/") &&
            HousingTextureList.name(choice).toLowerCase(Locale.ROOT).contains("biology"))
            .findFirst().orElseThrow(() -> new IllegalStateException(
                "Cockpit Controls search can't find Biology Controls artwork"));
        clickRow(gui, list, artwork);
        // The clicked row must be stored on the display as
        // ScreenHousingTextures.choiceAt(artwork).
        require(display.choice(false) == ScreenHousingTextures.choiceAt(artwork),
            "actual Controls artwork reaches the selected surface");
        // Leaving to tab 0 and returning to tab 3 rebuilds the picker, so list is fetched again
        // and the search field is refocused before typing compass.
        clickTab(gui, buttonsField, 0); clickTab(gui, buttonsField, 3);
        list = gui.materialPicker(); gui.func_73864_a(value(list, "x") + 4,
            value(list, "y") - 22 + 4, 0);
        for (char character : "compass".toCharArray()) gui.func_73869_a(character, 0);
        clickRow(gui, list, VehicleInstrument.COMPASS.choice);
        require(display.choice(false) == VehicleInstrument.COMPASS.choice,
            "Controls picker saves an instrument");
        // REDSTONE_ROW is read as a static int row value. Picking it must switch this same dialog
        // to surface mode 2 with a rows pane rather than opening another screen.
        java.lang.reflect.Field rowTexture = HousingTextureList.class.getDeclaredField("REDSTONE_ROW");
        rowTexture.setAccessible(true); clickRow(gui, list, rowTexture.getInt(null));
        require(mc.field_71462_r == gui && rowsField.get(gui) instanceof RedstoneRowsPane &&
            surfaceField.getInt(gui) == 2, "explicit Redstone artwork opens the inline Rows editor");
        // The container must still carry the -77 set when the dialog was opened.
        require(gui.field_147002_h.field_75152_c == -77,
            "inline controls retain original authenticated window");
    }

    /**
     * Clicks the button whose id is 400 plus the tab index, whether visible or not, and throws
     * when no such button exists.
     */
    private static void clickTab(GuiCockpit gui, Field buttonsField, int selected) throws Exception {
        for (Object rawButton : (List<?>) buttonsField.get(gui)) {
            GuiButton button = (GuiButton) rawButton;
            if (button.field_146127_k == 400 + selected) {
                gui.func_73864_a(button.field_146128_h + 2, button.field_146129_i + 2, 0); return;
            }
        }
        throw new IllegalStateException("Missing cockpit surface tab " + selected);
    }

    /**
     * Reads the private rows field again on each call, so callers see the list the picker holds
     * after a search; callers skip negative entries.
     */
    private static List<Integer> pickerRows(HousingTextureList list) throws Exception {
        java.lang.reflect.Field rowsField = HousingTextureList.class.getDeclaredField("rows");
        rowsField.setAccessible(true); return (List<Integer>) rowsField.get(list);
    }

    /**
     * Scrolls so the target row is the last visible one, or to 0 when it fits on the first screen,
     * then clicks 4 pixels into the 22-pixel row. Row 10 with count 6 gives scroll 5 and a click
     * at y + 114.
     */
    private static void clickRow(GuiCockpit gui, HousingTextureList list, int choice) throws Exception {
        int row = pickerRows(list).indexOf(choice);
        require(row >= 0, "interactive picker row is present for " + choice);
        java.lang.reflect.Field scrollField = HousingTextureList.class.getDeclaredField("scroll");
        scrollField.setAccessible(true);
        scrollField.setInt(list, Math.max(0, row - value(list, "count") + 1));
        gui.func_73864_a(value(list, "x") + 4, value(list, "y") +
            (row - scrollField.getInt(list)) * 22 + 4, 0);
    }

    /**
     * Builds the plain cockpit in memory with func_145838_q returning the evmevel:cockpit block,
     * then captures editor pages only for the display ids listed.
     */
    private static void capturePages(Minecraft mc, File output) throws Exception {
        TileEntityCockpit cockpit = new TileEntityCockpit("cockpit") {
            @Override public net.minecraft.block.Block func_145838_q() {
                return net.minecraft.block.Block.func_149684_b("evmevel:cockpit");
            }
        };
        cockpit.func_145834_a(mc.field_71441_e); cockpit.func_174878_a(new BlockPos(2048, 128, 2048));
        GuiCockpit gui = new GuiCockpit(new ContainerCockpit(cockpit, null));
        gui.field_147002_h.field_75152_c = -77;
        Field page = GuiCockpit.class.getDeclaredField("page");
        Field redstone = GuiCockpit.class.getDeclaredField("redstonePage");
        Field surface = GuiCockpit.class.getDeclaredField("surfacePage");
        for (Field f : new Field[]{page, redstone, surface}) f.setAccessible(true);
        // Slot numbers in file names come from a display's position in this list, not from its
        // display index.
        String[] ids = {"touch_right_keyboard", "screen_center", "screen_left", "screen_right",
            "touch_left_forward", "touch_center_keyboard", "touch_right_forward"};
        for (int i = 0; i < cockpit.displays.size(); i++) {
            TileEntityCockpit.Display display = cockpit.displays.get(i);
            int slot = Arrays.asList(ids).indexOf(display.id);
            if (slot < 0) continue;
            // Display pages start at 2, after the pilot page 0 and casing page 1 captured at the
            // end.
            page.setInt(gui, 2 + i);
            int choice = display.choice(false);
            // The display's choice is saved before configureRows with an empty list and written
            // back after it, so captures show its own artwork with no rows.
            cockpit.configureRows(i, new net.minecraft.nbt.NBTTagList(), false);
            display.setChoice(false, choice);
            for (int state = 0; state <= 3; state++) {
                surface.setInt(gui, state);
                capturePage(mc, gui, output, "cockpit-editor-" + ("touch".equals(display.role) ?
                    "touch" : "display") + "-" + slot + "-" + state);
            }
        }
        // Only the first screen_right display gets split captures; split and bottom are reset
        // afterwards so later pages render unsplit.
        Field bottom = GuiCockpit.class.getDeclaredField("bottom");
        bottom.setAccessible(true);
        for (int i = 0; i < cockpit.displays.size(); i++) {
            if (!cockpit.displays.get(i).id.equals("screen_right")) continue;
            page.setInt(gui, 2 + i); TileEntityCockpit.Display display = cockpit.displays.get(i);
            display.split = true;
            for (boolean second : new boolean[]{false, true}) {
                bottom.setBoolean(gui, second);
                String base = "cockpit-editor-split-" + (second ? "bottom" : "top");
                for (int state = 0; state <= 3; state++) {
                    surface.setInt(gui, state);
                    // State 0 leaves the suffix off, giving names such as cockpit-editor-split-top
                    // and cockpit-editor-split-top-2.
                    capturePage(mc, gui, output, base + (state == 0 ? "" : "-" + state));
                }
            }
            display.split = false; bottom.setBoolean(gui, false); break;
        }
        for (int i = 0; i < cockpit.controls.size(); i++) {
            String id = cockpit.controls.get(i).id; if (!id.startsWith("throttle_")) continue;
            // Control pages follow all display pages; substring(9) drops the throttle_ prefix, so
            // throttle_left is saved as cockpit-editor-throttle-left.
            page.setInt(gui, 2 + cockpit.displays.size() + i);
            capturePage(mc, gui, output, "cockpit-editor-throttle-" + id.substring(9));
        }
        page.setInt(gui, 0); capturePage(mc, gui, output, "cockpit-editor-pilot");
        page.setInt(gui, 1); capturePage(mc, gui, output, "cockpit-editor-casing");
        // Redstone is left on afterwards, since this dialog is not used again.
        redstone.setBoolean(gui, true); capturePage(mc, gui, output, "cockpit-editor-redstone");
    }

    // Lays the dialog out at a fixed 427x240 and writes the rendered image as a PNG.
    private static void capturePage(Minecraft mc, GuiCockpit gui, File output, String name)
            throws Exception {
        // Layout must run before DialogRenderCapture draws, so the page fields written by callers
        // take effect.
        gui.func_146280_a(mc, 427, 240);
        ImageIO.write(DialogRenderCapture.image(mc, gui, 427, 240), "png", new File(output,
            name + ".png"));
    }

    // Captures every editor page of the armrest chair, including both armrest pages.
    private static void captureAdvanced(Minecraft mc, File output) throws Exception {
        TileEntityCockpit cockpit = new TileEntityCockpit("chair_siderests") {
            @Override public net.minecraft.block.Block func_145838_q() {
                return net.minecraft.block.Block.func_149684_b("evmevel:chair_siderests");
            }
        };
        cockpit.func_145834_a(mc.field_71441_e); cockpit.func_174878_a(new BlockPos(2052, 128, 2048));
        // Fixing the height and taxi mode gives every capture the same set state, and the touch
        // display's choice survives the row reset as in capturePages.
        cockpit.setHeight(3); cockpit.setTaxiMode(false);
        TileEntityCockpit.Display touch = cockpit.displays.get(0); int choice = touch.choice(false);
        cockpit.configureRows(0, new net.minecraft.nbt.NBTTagList(), false);
        touch.setChoice(false, choice);
        GuiCockpit gui = new GuiCockpit(new ContainerCockpit(cockpit, null));
        gui.field_147002_h.field_75152_c = -77;
        Field page = GuiCockpit.class.getDeclaredField("page");
        Field surface = GuiCockpit.class.getDeclaredField("surfacePage");
        Field redstone = GuiCockpit.class.getDeclaredField("redstonePage");
        for (Field field : new Field[]{page, surface, redstone}) field.setAccessible(true);
        page.setInt(gui, 2); capturePage(mc, gui, output, "advanced-chair-touch-editor");
        surface.setInt(gui, 1); capturePage(mc, gui, output, "advanced-chair-receive-editor");
        surface.setInt(gui, 2); capturePage(mc, gui, output, "advanced-chair-rows-editor");
        surface.setInt(gui, 3); capturePage(mc, gui, output, "advanced-chair-controls-editor");
        page.setInt(gui, 0); capturePage(mc, gui, output, "advanced-chair-pilot-editor");
        page.setInt(gui, 1); capturePage(mc, gui, output, "advanced-chair-casing-editor");
        redstone.setBoolean(gui, true); capturePage(mc, gui, output, "advanced-chair-redstone-editor");
        // Redstone is turned off again so the armrest pages below render as control pages.
        redstone.setBoolean(gui, false);
        for (int i = 0; i < cockpit.controls.size(); i++) {
            TileEntityCockpit.Control armrest = cockpit.controls.get(i);
            if (!armrest.isArmrest()) continue;
            boolean left = armrest.id.equals("slider_left");
            // The left armrest gets min 0 and two channels, and the right one min 5 and one
            // channel, so the two captures differ visibly.
            armrest.min = left ? 0 : 5; armrest.setRedstoneChannels(left ?
                ChannelList.of(8451, 8452) : ChannelList.of(8452));
            page.setInt(gui, 2 + cockpit.displays.size() + i);
            capturePage(mc, gui, output, "advanced-chair-" + (left ? "left" : "right") +
                "-armrest-editor");
        }
    }

    // Drags the texture list's scrollbar with mouse events and expects the list to scroll.
    private static void checkDrag(GuiCockpit gui) throws Exception {
        Field texturesField = GuiCockpit.class.getDeclaredField("textures");
        texturesField.setAccessible(true); HousingTextureList textures =
            (HousingTextureList) texturesField.get(gui);
        // Pages without a texture list, and lists whose rows all fit on screen, are skipped
        // because there is nothing to scroll.
        if (textures == null) return;
        int x = value(textures, "x"), y = value(textures, "y");
        int width = value(textures, "width"), visible = value(textures, "count");
        Field rowsField = HousingTextureList.class.getDeclaredField("rows");
        rowsField.setAccessible(true);
        if (((List<?>) rowsField.get(textures)).size() <= visible) return;
        // Presses 3 pixels right of the list at its top, drags to the bottom of the visible rows
        // (count × 22 high), checks that scroll left 0, then releases.
        gui.func_73864_a(x + width + 3, y + 1, 0);
        gui.func_146273_a(x + width + 3, y + visible * 22 - 1, 0, 100L);
        require(value(textures, "scroll") > 0, "actual mouse drag scrolls texture list");
        gui.func_146286_b(x + width + 3, y, 0);
    }

    /**
     * Looks up the field on the object's own runtime class only, so an inherited field throws
     * NoSuchFieldException.
     */
    private static int value(Object object, String name) throws Exception {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true); return field.getInt(object);
    }

    /**
     * Rectangle.intersects is false for rectangles that only share an edge, so adjacent widgets
     * pass; the order of additions only changes which pair a failure names.
     */
    private static void add(List<Rectangle> bounds, Rectangle next, int[] size) {
        require(next.x >= 0 && next.y >= 0 && next.x + next.width <= size[0] &&
            next.y + next.height <= size[1], "control outside screen " + next);
        for (Rectangle other : bounds) require(!next.intersects(other),
            "overlapping controls " + next + " and " + other);
        bounds.add(next);
    }

    /**
     * Every check funnels here. The cockpit-dialog prefix marks failures in logs, and an exception
     * inside run's try block still restores the previous screen.
     */
    private static void require(boolean ok, String message) {
        if (!ok) throw new IllegalStateException("cockpit-dialog: " + message);
    }
}
