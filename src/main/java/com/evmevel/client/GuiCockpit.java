/*
 * Runs a paged settings screen for a cockpit tile. Page numbers map in order to an optional pilot
 * page (only when a seat exists), one casing page, one page per display and one page per control,
 * and category tabs group those pages. func_73866_w_ rebuilds every widget of the current page
 * from CockpitDialogLayout. Most button, key and picker actions edit the client-side tile and then
 * call save, which packs the current page into NBT and sends it as op 0; op 1 operates a control
 * and op 2 carries a mode index. The fields page, redstonePage, surfacePage and bottom decide what
 * gets built, and each rebuild recreates or nulls textures, receiverPane and rowsPane.
 */
package com.evmevel.client;

import com.evmevel.container.ContainerCockpit;
import com.evmevel.network.MessageCockpit;
import com.evmevel.network.PacketHandler;
import com.evmevel.redstone.ChannelList;
import com.evmevel.tiles.TileEntityCockpit;
import com.evmevel.ui.CockpitDialogLayout;
import com.evmevel.ui.DialogControl;
import com.evmevel.ui.DialogPage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

/**
 * Cockpit settings screen: one page each for the pilot seat, the casing,
 * every display and every control, grouped under category tabs. Channel
 * strings are typed into fields; invalid ones turn red and are not sent.
 */
public final class GuiCockpit extends GuiMaterialPicker {

    /**
     * Button ids. Three of them are ranges: CONTROL_TAB_BASE+0..5 are the category tabs,
     * DISPLAY_TAB_BASE+page are the page tabs (up to 100 pages), and SURFACE_TAB_BASE+0..3 are the
     * surface tabs. The rest are single actions dispatched in func_146284_a.
     */
    private static final int BACK = 0, NEXT = 1, CLOSE = 2, DISPLAY_TAB_BASE = 300,
            CONTROL_TAB_BASE = 200, INPUTS = 90,
            QUICKPILOT = 10, TRIGGER = 11, HEIGHT = 12, THROTTLE_COUNT = 13,
            ANIMATED = 30, SPEED = 31, RECEIVE_MODE = 32, CLEAR_CHOICE = 33, SPLIT = 35,
            TOP_BOTTOM_TOGGLE = 36, SIDE_TEXTURE_TREE = 34, SURFACE_TAB_BASE = 400;

    /** Screen surface tabs: artwork, receive, redstone and, for split
     * displays, the separate Artwork (Bottom) page. */
    private static final int SURFACE_ARTWORK = 0, SURFACE_RECEIVE = 1,
            SURFACE_REDSTONE = 2, SURFACE_ARTWORK_BOTTOM = 3;

    /**
     * KIND and OUTPUT are the hand-placed buttons of a plain control page; MIN and MAX step the
     * range of a throttle or armrest.
     */
    private static final int KIND = 40, OUTPUT = 41, MIN = 42, MAX = 43;

    /**
     * MODE_BASE..MODE_BASE+2 pick one of three modes, which goes straight to the server as op 2
     * instead of editing the local tile.
     */
    private static final int MODE_BASE = 20;

    private final ContainerCockpit cockpit;
    /**
     * Client-side copy of the cockpit; edits made here only leave the client when save or
     * applyRows sends them.
     */
    private final TileEntityCockpit tile;
    /**
     * Text fields of the current page, in creation order. save reads them by position: on the
     * pilot page 0 is the main channels and 1..3 are the mode banks; on a plain control page 0 is
     * the label and 1 is the channels.
     */
    private final List<GuiTextField> fields = new ArrayList<>();
    /**
     * Current picker, or null when the page has none; materialPicker hands it to the superclass.
     */
    private HousingTextureList textures;
    /** Channel editor shown on a display's Receive tab. */
    private ReceiverPane receiverPane;
    /** Screen-surface sub-tab shown beside the tab strip; reset on page change. */
    private int surfacePage = SURFACE_ARTWORK;
    /** Targets the next selection on split screens (lower surface). */
    private boolean bottom;
    /** Panel row editor shown on a display's Redstone tab. */
    private RedstoneRowsPane rowsPane;
    /**
     * Example with a seat, two displays and three controls: 0 is pilot, 1 is casing, 2-3 are
     * displays and 4-6 are controls.
     */
    private int page;
    /**
     * Shows the redstone category on top of page without changing it; save does nothing while it
     * is set.
     */
    private boolean redstonePage;

    @Override
    protected HousingTextureList materialPicker() { return textures; }

    /**
     * LABEL controls, gathered by widget and drawn as plain text in func_73863_a instead of as
     * buttons.
     */
    private final List<DialogControl> captions = new ArrayList<>();

    /** Category tab of the current page: 0 display, 1 touchscreen, 2 control,
     * 3 pilot, 4 casing, 5 redstone. */
    private int category() {
        // The order of checks matters: redstone wins over everything, and pilot and casing are
        // tested before display indexing, where d would be negative.
        if (redstonePage) return 5;
        if (pilotPage()) return 3;
        if (sidePage()) return 4;
        int d = displayIndex();
        // A page past the displays belongs to a control. For example, with two displays, d = 2
        // gives category 2.
        return d < tile.displays.size() ? "touch".equals(tile.displays.get(d).role) ? 1 : 0 : 2;
    }

    /** Pages in the given category; controls with a '/' in their id are left out. */
    private List<Integer> categoryPages(int candidate) {
        List<Integer> values = new ArrayList<>();
        for (int i = 0; i < pages(); i++) {
            // Each probe sets page and clears redstonePage so that category() and controlIndex()
            // describe page i, then restores both; the result is in ascending page order.
            int oldPage = page;
            boolean oldRedstone = redstonePage;
            page = i;
            redstonePage = false;
            // controlIndex() is negative on non-control pages, and the short-circuit skips the
            // lookup there. Ids containing '/' are the panel rows that the Redstone tab edits.
            if (category() == candidate && (controlIndex() < 0
                    || !tile.controls.get(controlIndex()).id.contains("/"))) values.add(i);
            page = oldPage;
            redstonePage = oldRedstone;
        }
        return values;
    }
    private boolean seating() { return tile.data().seat != null; }
    private boolean pilotPage() { return seating() && page == 0; }
    private boolean sidePage() { return page == (seating() ? 1 : 0); }
    /**
     * Negative on pilot and casing pages. For example, with a seat, page 2 gives display 0.
     */
    private int displayIndex() { return page - (seating() ? 1 : 0) - 1; }
    /**
     * Negative on display pages; 0 is the first control.
     */
    private int controlIndex() { return displayIndex() - tile.displays.size(); }
    private int pages() {
        // With a seat, two displays and three controls: 1 + 1 + 2 + 3 = 7 pages.
        return (seating() ? 1 : 0) + 1 + tile.displays.size() + tile.controls.size();
    }

    public GuiCockpit(ContainerCockpit container) {
        super(container);
        this.cockpit = container;
        this.tile = container.tile;
        page = 0;
        // Opens the first page of the first non-empty category among 0..4. The casing page always
        // exists, so category 4 is never empty.
        for (int cat = 0; cat < 5; cat++) {
            List<Integer> candidates = categoryPages(cat);
            if (!candidates.isEmpty()) { page = candidates.get(0); break; }
        }
        // Starting size only; func_73866_w_ replaces it with the layout's size.
        field_146999_f = 580;
        field_147000_g = 280;
    }

    @Override
    public void func_73866_w_() {
        // Rebuilds everything from scratch. Buttons, fields and captions are cleared and all panes
        // are dropped, so anything not held in tile, page, redstonePage, surfacePage or bottom is
        // lost. Nearly every action ends here.
        CockpitDialogLayout layout = new CockpitDialogLayout(field_146294_l, field_146295_m);
        field_146999_f = layout.width; field_147000_g = layout.height;
        super.func_73866_w_();
        field_146292_n.clear(); fields.clear(); captions.clear();
        textures = null; receiverPane = null; rowsPane = null;
        Keyboard.enableRepeatEvents(true);
        int selected = category();
        for (DialogControl option : layout.categories(selected,
                candidate -> candidate == 5 || !categoryPages(candidate).isEmpty(), field_146289_q::func_78256_a).controls()) {
            widget(option);
        }

        List<Integer> children = categoryPages(selected);
        int[] ids = new int[children.size()];
        String[] captions = new String[ids.length];
        for (int i = 0; i < children.size(); i++) {
            int child = children.get(i);
            // Same arithmetic as displayIndex and controlIndex, but applied to the child page
            // instead of the current one.
            int display = child - (seating() ? 1 : 0) - 1, control = display - tile.displays.size();
            String caption = display >= 0 && display < tile.displays.size()
                    ? tile.displays.get(display).id : control >= 0 ? tile.controls.get(control).id : "";
            // Tab captions drop the role prefixes; for example "screen_left" becomes "left".
            ids[i] = child; captions[i] = caption.replace("screen_", "").replace("touch_", "").replace("throttle_", "");
        }
        for (DialogControl option : layout.children(ids, captions, page).controls()) widget(option);
        widget(layout.done());
        int d = displayIndex();
        int c = controlIndex();
        // Origin and width used by the hand-placed plain control widgets and by the rows pane.
        int x = field_147003_i + 12;
        int y = field_147009_r + 76;
        int w = field_146999_f - 24;
        if (redstonePage) {
            for (DialogControl option : layout.redstone().controls()) widget(option);
        } else if (pilotPage()) {
            // Bank 0 is the main channel list and banks 1..3 are the three mode lists; save
            // expects the four fields in the same order.
            String[] banks = new String[4];
            banks[0] = ChannelFields.text(tile.getRedstoneChannels());
            for (int i = 0; i < 3; i++)
                banks[i + 1] = ChannelFields.text(tile.modeChannels(i));
            for (DialogControl option : layout.pilot(tile.isTaxiMode(), tile.getRedstoneMode(), banks).controls()) {
                // TRIGGER gets a dedicated button that shows the current redstone mode.
                if (option.id == TRIGGER) field_146292_n.add(new RedstoneActivationButton(option.id, option.x, option.y, option.width, tile.getRedstoneMode()));
                else if (option.kind == DialogControl.Kind.FIELD) text(option.id, option.x, option.y, option.width, option.label);
                else widget(option);
            }
        } else if (sidePage()) {
            for (DialogControl option : layout.casing(tile.design().equals("cockpit"), tile.throttleCount(), tile.design().equals("chair_siderests"), tile.getHeight() * 2, true).controls()) {
                if (option.kind == DialogControl.Kind.PICKER) {
                    // One visible row per 22 pixels, with at least two. For example, height 100
                    // gives 4 rows, and height 30 gives 1, raised to 2.
                    int count = Math.max(2, option.height / 22);
                    textures = new HousingTextureList(option.x, option.y, option.width, tile.sideTexture(), 8)
                            .visibleRows(count);
                } else widget(option);
            }
        } else if (d < tile.displays.size()) {
            TileEntityCockpit.Display screen = tile.displays.get(d);
            boolean touch = "touch".equals(screen.role);

            for (DialogControl option : layout.surfaceTabs(surfacePage).controls()) widget(option);
            // A screen that is not split has no lower surface, so a stale bottom selection is
            // dropped.
            if (!screen.split) bottom = false;

            if (surfacePage == SURFACE_REDSTONE) {
                // The panel rows of the shown surface: 3 further on for the bottom half.
                NBTTagList values = new NBTTagList();
                // The bottom half's rows are stored 3 further on. For example, bottom row 1 reads
                // control id + "/4".
                for (int row = 0; row < screen.count(bottom); row++)
                    values.func_74742_a(tile.control(screen.id + "/" + ((bottom ? 3 : 0) + row)).write());
                // The callback captures d, so edits apply to the display shown when the pane was
                // built.
                rowsPane = new RedstoneRowsPane(field_146289_q, screen.panelCapacity(), values,
                        rows -> applyRows(d, rows));
                rowsPane.layout(x, field_147009_r + 98, w,
                        field_147000_g - 124, field_146292_n);
            } else if (surfacePage == SURFACE_RECEIVE) {
                receiverPane = new ReceiverPane(field_146289_q, layout.receive(screen.activation()),
                        screen.receiveChannels(), screen.activation());
                // Only the pane's button joins the button list; its text field is drawn and ticked
                // separately.
                field_146292_n.add(receiverPane.button());
            } else if (CockpitDialogLayout.isArtworkPage(surfacePage)) {
                // Tells the picker filter whether this page lists input artwork.
                boolean input = CockpitDialogLayout.inputArtwork(surfacePage, touch);
                // speed indexes a three-name array, so it has to stay in 0..2.
                for (DialogControl option : layout.artwork(!touch, screen.split, bottom, screen.animated, (new String[] { "Slow", "Normal", "Fast" })[screen.speed]).controls()) {
                    if (option.kind == DialogControl.Kind.PICKER) {
                        int count = Math.max(2, option.height / 22);
                        textures = new HousingTextureList(option.x, option.y, option.width,
                                screen.choice(bottom), count, null,
                                id -> HousingTextureList.generalTexture(id)
                                        || ScreenTextureList.artwork(id, input))
                                .visibleRows(count).custom(this::choose);
                        // Split screens use the half variants of the redstone and vehicle entries.
                        if (screen.split)
                            textures.redstoneHalf(this::redstone).vehicleHalf(this::choose);
                        else textures.redstone(this::redstone).vehicle(this::choose);
                        // On the bottom-artwork page, if the current choice is not input artwork,
                        // the list opens on "Controls/Classic".
                        if (surfacePage == SURFACE_ARTWORK_BOTTOM
                                && !ScreenTextureList.artwork(screen.choice(bottom), true))
                            textures.focusCategory("Controls/Classic");
                    } else widget(option);
                }
            }
        } else {
            TileEntityCockpit.Control control = tile.controls.get(c);
            if (control.isThrottle() || control.isArmrest()) {
                // step() and kind index four-name arrays, so both must stay in 0..3.
                DialogPage output = control.isArmrest() ? layout.armrest(control.label, ChannelFields.text(control.channels), control.kind, control.min, control.max, control.level, true) : layout.throttle(control.label, ChannelFields.text(control.channels), control.min, control.max, (new String[] { "Off", "Low", "Medium", "High" })[control.step()] + ": " + control.level + "  (operate)", true);
                for (DialogControl option : output.controls()) {
                    if (option.kind == DialogControl.Kind.FIELD) text(option.id, option.x, option.y, option.width, option.label);
                    else widget(option);
                }
            } else {
                // Field id 0 is the label and id 1 is the channels; save reads them by position in
                // fields.
                text(0, x, y + 12, w, control.label); text(1, x, y + 52, w, ChannelFields.text(control.channels));
                GuiButton kind = new CockpitButton(KIND, x, y + 84, w, 20,
                        "Control: " + (new String[] { "Toggle", "Slider", "Pulse (1 second)", "Channel status" })[control.kind]);
                field_146292_n.add(kind);
                GuiButton out = new CockpitButton(OUTPUT, x, y + 106, w, 20,
                        "Output: " + control.level + "  (operate)");
                field_146292_n.add(out);
            }
        }
    }

    private void widget(DialogControl option) {
        // Labels are not buttons; they are kept and drawn as text.
        if (option.kind == DialogControl.Kind.LABEL) { captions.add(option); return; }
        GuiButton button = option.tab
                ? new DialogTabButton(option.id, option.x, option.y, option.width,
                option.height, field_146289_q.func_78269_a(option.label, option.width - 5))
                : new CockpitButton(option.id, option.x, option.y, option.width, option.height, option.label);
        button.field_146124_l = option.enabled;
        field_146292_n.add(button);
    }

    int inlineTransmitterSelector() { return 0; }

    private void text(int id, int x, int y, int width, String value) {
        GuiTextField field = new GuiTextField(id, field_146289_q, x, y, width, 18);
        // The label field (id 0) gets 128, every other field 256.
        field.func_146203_f(id == 0 ? 128 : 256);
        field.func_146180_a(value);
        fields.add(field);
    }

    private void packet(int op, NBTTagCompound data) {
        // The message carries the open container's field_75152_c, an op code (0 save, 1 operate, 2
        // mode) and the payload.
        PacketHandler.INSTANCE.sendToServer(new MessageCockpit(field_147002_h.field_75152_c,
                op, data));
    }
    private void redstone() {
        // choose stores -2 and saves before the screen switches to the Redstone tab and rebuilds.
        choose(-2);
        surfacePage = SURFACE_REDSTONE;
        func_73866_w_();
    }

    private void applyRows(int display, NBTTagList rows) {
        // If the tile rejects the rows, nothing is sent. save returns early while rowsPane exists,
        // so this is the only path that sends rows.
        if (!tile.configureRows(display, rows, bottom)) return;
        NBTTagCompound defaults = new NBTTagCompound();
        defaults.func_74757_a("Bottom", bottom);
        defaults.func_74768_a("RedstoneDisplay", display);
        defaults.func_74782_a("Rows", rows);
        packet(0, defaults);
    }

    private void choose(int choice) {
        // On the casing page the pick sets the side texture; otherwise it goes to the current
        // display's top or bottom surface, as selected by bottom.
        if (sidePage()) { tile.setSideTexture(choice); }
        else { tile.displays.get(displayIndex()).setChoice(bottom, choice); }
        save();
    }

    private void save() {
        // A rows pane or the redstone overlay means the page's content travels only through
        // applyRows.
        if (rowsPane != null || redstonePage) return;
        int d = displayIndex();
        int c = controlIndex();
        NBTTagCompound defaults;
        if (pilotPage()) {
            // The pilot page needs all four bank fields. The first one whose text does not parse
            // turns red and nothing is sent.
            if (fields.size() != 4) return;
            for (GuiTextField f : fields) {
                if (ChannelList.parse(f.func_146179_b()) == null) {
                    f.func_146193_g(0xFF7777);
                    return;
                }
            }
            defaults = new NBTTagCompound(); defaults.func_74757_a("Pilot", true); defaults.func_74778_a("Channels", fields.get(0).func_146179_b());
            defaults.func_74757_a("Taxi", tile.isTaxiMode()); defaults.func_74768_a("Trigger", tile.getRedstoneMode());
            for (int i = 0; i < 3; i++) defaults.func_74778_a("Mode" + i, fields.get(i + 1).func_146179_b());
        } else if (sidePage()) {
            defaults = new NBTTagCompound(); defaults.func_74768_a("SideTexture", tile.sideTexture());
            if (tile.design().equals("cockpit")) defaults.func_74768_a("ThrottleCount", tile.throttleCount());
            if (tile.design().equals("chair_siderests")) defaults.func_74768_a("Height", tile.getHeight());
        } else if (d < tile.displays.size()) {
            TileEntityCockpit.Display screen = tile.displays.get(d);
            if (receiverPane != null) {
                ChannelList channels = receiverPane.channels();
                // Invalid receive channels cancel the whole save.
                if (channels == null) return;
                screen.receiver(channels, screen.activation());
            }
            // The display is sent whole, tagged with its index.
            defaults = screen.write(); defaults.func_74768_a("Display", d);
        } else {
            // Only the channels are validated; any label is accepted.
            if (ChannelList.parse(fields.get(1).func_146179_b()) == null) { fields.get(1).func_146193_g(0xFF7777); return; }
            TileEntityCockpit.Control control = tile.controls.get(c);
            defaults = new NBTTagCompound();
            defaults.func_74768_a("Control", c); defaults.func_74778_a("Label", fields.get(0).func_146179_b());
            defaults.func_74778_a("Channels", fields.get(1).func_146179_b());
            defaults.func_74768_a("Kind", control.kind);
            // Min and Max are sent only for throttles and armrests.
            if (control.isThrottle() || control.isArmrest()) { defaults.func_74768_a("Min", control.min); defaults.func_74768_a("Max", control.max); }
        }
        // A successful save clears any red tint left by an earlier failure.
        for (GuiTextField f : fields) f.func_146193_g(0xE0E0E0);
        packet(0, defaults);
    }

    protected void func_146284_a(GuiButton button) {
        // Dispatch order: surface tabs, category tabs, page tabs, rows pane, ignored INPUTS,
        // close, back/next, then edits that fall through to save and rebuild. The current page is
        // saved before each tab switch.
        if (button.field_146127_k >= SURFACE_TAB_BASE && button.field_146127_k <= SURFACE_TAB_BASE + 3) {
            save();
            surfacePage = button.field_146127_k - SURFACE_TAB_BASE;
            func_73866_w_();
            return;
        }
        if (button.field_146127_k >= CONTROL_TAB_BASE && button.field_146127_k < CONTROL_TAB_BASE + 6) {
            save(); surfacePage = SURFACE_ARTWORK; bottom = false;
            // Tab 5 only sets redstonePage and leaves page alone; other tabs jump to the first
            // page of their category.
            int requested = button.field_146127_k - CONTROL_TAB_BASE; redstonePage = requested == 5;
            if (!redstonePage) { List<Integer> children = categoryPages(requested); if (!children.isEmpty()) page = children.get(0); }
            func_73866_w_(); return;
        }
        if (button.field_146127_k >= DISPLAY_TAB_BASE && button.field_146127_k < DISPLAY_TAB_BASE + 100) {
            save(); surfacePage = SURFACE_ARTWORK; bottom = false; redstonePage = false; page = button.field_146127_k - DISPLAY_TAB_BASE; func_73866_w_(); return;
        }
        if (rowsPane != null && rowsPane.action(button)) return;
        if (button.field_146127_k == INPUTS) return;
        if (button.field_146127_k == CLOSE) {
            save();
            field_146297_k.field_71439_g.func_71053_j();
            return;
        }
        if (button.field_146127_k == BACK || button.field_146127_k == NEXT) {
            save();
            // floorMod wraps around. For example, with 7 pages and direction() returning 1, BACK
            // from page 0 goes to -1 mod 7 = 6.
            page = Math.floorMod(page + (button.field_146127_k == BACK ? -1 : 1)
                    * GuiOptionCycle.direction(), pages());
            func_73866_w_();
            return;
        }
        int d = displayIndex();
        int c = controlIndex();
        // These branches change only the local tile; the common save at the end sends the result.
        if (button.field_146127_k == QUICKPILOT) tile.setTaxiMode(!tile.isTaxiMode());
        else if (button.field_146127_k == TRIGGER) tile.configure(GuiOptionCycle.next(tile.getRedstoneMode(), 3), tile.getHeight(), field_146297_k.field_71441_e);
        else if (button.field_146127_k == HEIGHT) tile.setHeight(GuiOptionCycle.next(tile.getHeight(), 4));
        else if (button.field_146127_k == THROTTLE_COUNT) tile.setThrottleCount(GuiOptionCycle.next(tile.throttleCount(), 1, 2));
        else if (button.field_146127_k >= MODE_BASE && button.field_146127_k <= MODE_BASE + 2) {
            // Mode selection is sent as op 2 and returns without save or rebuild.
            NBTTagCompound defaults = new NBTTagCompound();
            defaults.func_74768_a("Mode", button.field_146127_k - MODE_BASE);
            packet(2, defaults);
            return;
        } else if (button.field_146127_k == ANIMATED) tile.displays.get(d).animated = !tile.displays.get(d).animated;
        else if (button.field_146127_k == SPEED) tile.displays.get(d).speed = GuiOptionCycle.next(tile.displays.get(d).speed, 3);
        else if (button.field_146127_k == RECEIVE_MODE) {
            TileEntityCockpit.Display display = tile.displays.get(d);
            ChannelList channels = receiverPane.channels();
            // Unparsable receive channels leave the activation unchanged.
            if (channels == null) return;
            display.receiver(channels, GuiOptionCycle.next(display.activation(), 3));
        }
        else if (button.field_146127_k == CLEAR_CHOICE) tile.displays.get(d).setChoice(bottom, -1);
        else if (button.field_146127_k == SPLIT) { tile.displays.get(d).split = !tile.displays.get(d).split; bottom = false; }
        else if (button.field_146127_k == TOP_BOTTOM_TOGGLE) { bottom = !bottom; func_73866_w_(); return; }
        else if (button.field_146127_k == SIDE_TEXTURE_TREE) tile.setSideTexture(-1);
        else if (button.field_146127_k == KIND) tile.controls.get(c).kind = GuiOptionCycle.next(tile.controls.get(c).kind, tile.controls.get(c).id.contains("/") ? 4 : 3);
        else if (button.field_146127_k == MIN) { TileEntityCockpit.Control value = tile.controls.get(c); value.min = GuiOptionCycle.next(value.min, value.isArmrest() ? 0 : 1, value.max - 2); }
        else if (button.field_146127_k == MAX) { TileEntityCockpit.Control value = tile.controls.get(c); value.max = GuiOptionCycle.next(value.max, value.min + 2, 15); }
        else if (button.field_146127_k == OUTPUT) {
            // Operating a control sends op 1 with the tile's next column and skips save.
            NBTTagCompound defaults = new NBTTagCompound();
            defaults.func_74768_a("Control", c);
            defaults.func_74780_a("Column", tile.controls.get(c).nextColumn());
            packet(1, defaults);
            return;
        }
        // Saves, then rebuilds so button captions show the new values.
        save();
        func_73866_w_();
    }

    @Override
    protected void func_73869_a(char ch, int key) throws IOException {
        // The picker search and the rows pane take priority and swallow the key.
        if ((textures != null && textures.searchKey(ch, key))
                || (rowsPane != null && rowsPane.keyTyped(ch, key))) return;
        boolean consumed = receiverPane != null && receiverPane.keyTyped(ch, key);
        // |= makes every field see the key. Any consumed key saves, so each valid keystroke sends
        // a packet; unconsumed keys go to the superclass.
        for (GuiTextField f : fields) consumed |= f.func_146201_a(ch, key);
        if (consumed) save(); else super.func_73869_a(ch, key);
    }

    @Override
    protected void func_73864_a(int x, int y, int button) throws IOException {
        // Right-click cycling on the listed ids is checked first and ends handling when it
        // applies.
        if (GuiOptionCycle.rightClick(field_146297_k, field_146292_n, x, y, button, this::func_146284_a, BACK, NEXT, QUICKPILOT, TRIGGER, HEIGHT, THROTTLE_COUNT, ANIMATED, SPEED, RECEIVE_MODE, SPLIT, TOP_BOTTOM_TOGGLE, KIND, MIN, MAX, 604, 605, 606)) return;
        if (rowsPane != null) rowsPane.mouseClicked(x, y, button);
        if (receiverPane != null) receiverPane.mouseClicked(x, y, button);
        for (GuiTextField f : fields) if (f.func_146176_q()) f.func_146192_a(x, y, button);
        // The click can run picker callbacks such as redstone(), which rebuilds and replaces
        // textures. A pick is applied only if the same list is still current.
        HousingTextureList clickedTextures = textures;
        if (clickedTextures != null && clickedTextures.click(x, y, button)) {
            if (textures == clickedTextures && clickedTextures.picked()) choose(clickedTextures.selected());
            return;
        }
        super.func_73864_a(x, y, button);
    }

    @Override
    public void func_73876_c() {
        if (rowsPane != null) rowsPane.update();
        // Ticks the receive field along with the page's own fields.
        if (receiverPane != null) receiverPane.field().func_146178_a();
        for (GuiTextField f : fields) f.func_146178_a();
    }

    @Override
    public void func_146281_b() { Keyboard.enableRepeatEvents(false); super.func_146281_b(); }

    protected void func_146976_a(float partial, int x, int y) {
        // Dialog body, then a 28-pixel header strip with the logo drawn over it.
        func_73734_a(field_147003_i, field_147009_r, field_147003_i + field_146999_f, field_147009_r + field_147000_g, -15129812);
        func_73734_a(field_147003_i, field_147009_r, field_147003_i + field_146999_f, field_147009_r + 28, -13612968);
        DialogHeader.logo(field_147003_i, field_147009_r, field_146999_f, 28);
    }
    protected void func_146979_b(int x, int y) {}

    @Override
    public void func_73863_a(int x, int y, float partial) {
        func_146276_q_();
        // The widgets drawn after super need the lighting, depth and color state reset first.
        super.func_73863_a(x, y, partial);
        int d = displayIndex();
        int c = controlIndex();
        String title = tile.func_145838_q().func_149732_F();
        // The title is trimmed to the width minus 128 and centered 10 pixels left of the middle.
        func_73732_a(field_146289_q, field_146289_q.func_78269_a(title, field_146999_f - 128), field_147003_i + field_146999_f / 2 - 10, field_147009_r + 12, 0xFFFFFF);
        GlStateManager.func_179140_f();
        GlStateManager.func_179097_i();
        GlStateManager.func_179131_c(1.0F, 1.0F, 1.0F, 1.0F);
        if (textures != null) textures.draw(field_146289_q, x, y);
        for (GuiTextField f : fields) f.func_146194_f();
        if (receiverPane != null) receiverPane.draw();
        if (rowsPane != null) rowsPane.draw();
        for (DialogControl option : captions) field_146289_q.func_78276_b(option.label, option.x, option.y, 0xDAE8F0);
        // Headings appear only on a plain control page, above the fields placed at y+12 and y+52
        // in func_73866_w_. The check d >= displays.size() runs before controls.get(c), so c is
        // valid there.
        if (!redstonePage && !pilotPage() && !sidePage() && d >= tile.displays.size() && !tile.controls.get(c).isThrottle() && !tile.controls.get(c).isArmrest()) {
            field_146289_q.func_78276_b("Label", field_147003_i + 12, field_147009_r + 76, 0xFFFFFF);
            field_146289_q.func_78276_b("Target channels (blank = shared defaults)", field_147003_i + 12, field_147009_r + 116, 0xFFFFFF);
        }
    }

    /** Flat button drawn as an outlined filled rectangle with centered text. */
    private static final class CockpitButton extends GuiButton {
        CockpitButton(int id, int x, int y, int width, int height, String label) {
            super(id, x, y, width, height, label);
        }

        /**
         * Hover is recomputed each frame from the mouse and button bounds. Outline and body colors
         * depend on enabled together with hover, and the label is trimmed to the width minus 8 and
         * centered for 8-pixel text.
         */
        @Override
        public void func_191745_a(Minecraft mc, int mx, int my, float partial) {
            if (!field_146125_m) return;
            field_146123_n = mx >= field_146128_h && my >= field_146129_i
                    && mx < field_146128_h + field_146120_f && my < field_146129_i + field_146121_g;
            GlStateManager.func_179140_f();
            GlStateManager.func_179131_c(1.0F, 1.0F, 1.0F, 1.0F);
            func_73734_a(field_146128_h, field_146129_i, field_146128_h + field_146120_f,
                    field_146129_i + field_146121_g, CockpitDialogLayout.buttonOutline(field_146124_l && field_146123_n));
            func_73734_a(field_146128_h + 1, field_146129_i + 1, field_146128_h
                            + field_146120_f - 1, field_146129_i + field_146121_g - 1,
                    CockpitDialogLayout.buttonBody(field_146124_l && field_146123_n));
            func_73732_a(mc.field_71466_p, mc.field_71466_p.func_78269_a(field_146126_j, field_146120_f - 8),
                    field_146128_h + field_146120_f / 2, field_146129_i + (field_146121_g - 8) / 2,
                    CockpitDialogLayout.buttonText(field_146124_l));
        }
    }

    /** Forwards the wheel to the rows pane. */
    @Override
    public void func_146274_d() throws IOException {
        super.func_146274_d();
        // The superclass handles the event first, then the rows pane gets the wheel delta.
        if (rowsPane != null) rowsPane.wheel(Mouse.getEventDWheel());
    }

    @Override
    public boolean func_73868_f() { return false; }
}
