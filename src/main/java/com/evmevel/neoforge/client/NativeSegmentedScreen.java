/*
 * Client container screen for editing a segmented door. It copies the door entity's settings,
 * speed, textures and redstone fields into local state. It rebuilds its widgets from a
 * SegmentedDoorDialog page description whenever that state or the page changes, and turns each
 * change into a NativeSegmentedEdit handed to the send consumer. Button presses go through action,
 * picker selections through choose, and field typing through responders. Each path ends in apply,
 * which sends only when the edit differs from the last one sent, and most paths then rebuild.
 * Channel text is kept in draft between rebuilds because the field widget is recreated each time.
 */
package com.evmevel.neoforge.client;

import com.evmevel.neoforge.ModernFinishCatalog;
import com.evmevel.neoforge.door.NativeDoorGlass;
import com.evmevel.neoforge.segmented.NativeSegmentedArtwork;
import com.evmevel.neoforge.segmented.NativeSegmentedDoorEntity;
import com.evmevel.neoforge.segmented.NativeSegmentedDoorSettings;
import com.evmevel.neoforge.segmented.NativeSegmentedEdit;
import com.evmevel.neoforge.segmented.NativeSegmentedMenu;
import com.evmevel.neoforge.segmented.SegmentedSettingsPayload;
import com.evmevel.ramp.ControllerPlatform;
import com.evmevel.redstone.ChannelList;
import com.evmevel.segmented.SegmentedTreads;
import com.evmevel.tiles.GlassTextures;
import com.evmevel.ui.DialogControl;
import com.evmevel.ui.DialogInput;
import com.evmevel.ui.DialogPage;
import com.evmevel.ui.DialogStyle;
import com.evmevel.ui.PortholeDialog;
import com.evmevel.ui.ProgrammableDialogLayout;
import com.evmevel.ui.SegmentedDoorDialog;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

public final class NativeSegmentedScreen extends AbstractContainerScreen<NativeSegmentedMenu> {
    /**
     * Receives every outgoing edit; the three-argument constructor wires it to a server payload,
     * while the four-argument one lets another sink be supplied.
     */
    private final Consumer<NativeSegmentedEdit> send;
    /**
     * Pickers are cached by page number and reused on later rebuilds, so a page's picker keeps its
     * own state while widgets are cleared and recreated.
     */
    private final Map<Integer, NativeMaterialPicker> pickers = new HashMap<>();
    /**
     * Buttons of the current page keyed by control id; id 0 is the Done button that validate
     * enables or disables.
     */
    private final Map<Integer, Button> buttons = new HashMap<>();
    private DialogPage resolved;
    private ProgrammableDialogLayout panel;
    private NativeMaterialPicker picker;
    private EditBox channels;
    private EditBox tread;
    private NativeSegmentedDoorSettings settings;
    /**
     * Last edit passed to send by apply, compared with equals so an identical edit is not sent
     * twice in a row.
     */
    private NativeSegmentedEdit last;
    /**
     * Current dialog page; action accepts only 1, 2 and 3, and rebuild drops page 3 (glass) back
     * to 2 whenever glass is unavailable.
     */
    private int page = 2;
    private int ticks;
    private int texture;
    private int cellTexture;
    /**
     * Chooses between cellTexture and texture in selectedArtwork and picks the edit code and
     * texture update in artwork.
     */
    private boolean thisSegment = true;
    private boolean local;
    private boolean opens;
    /**
     * Channel text kept across rebuilds and used whenever the channel field does not exist.
     */
    private String draft;
    private String error = "";

    public NativeSegmentedScreen(NativeSegmentedMenu menu, net.minecraft.world.entity.player.Inventory inventory, net.minecraft.network.chat.Component title) {
        this(menu, inventory, title, edit -> PacketDistributor.sendToServer(new SegmentedSettingsPayload(edit)));
    }

    /**
     * The entity's values are read only here, so afterwards the screen's own fields are the source
     * of every edit it sends.
     */
    public NativeSegmentedScreen(NativeSegmentedMenu menu, net.minecraft.world.entity.player.Inventory inventory, net.minecraft.network.chat.Component title, Consumer<NativeSegmentedEdit> send) {
        super(menu, inventory, title);
        this.send = Objects.requireNonNull(send);
        NativeSegmentedDoorEntity tile = menu.tile;
        settings = tile.settings();
        ticks = tile.ticksPerSection();
        texture = tile.texture();
        cellTexture = tile.effectiveTexture();
        local = tile.localRedstone();
        opens = tile.signalOpens();
        draft = tile.getRedstoneChannels().toString();
    }

    public ProgrammableDialogLayout panel() { return panel; }
    public NativeMaterialPicker activePicker() { return picker; }
    public EditBox channelField() { return channels; }
    public Button button(int id) { return buttons.get(id); }
    public int page() { return page; }
    public NativeSegmentedDoorSettings settings() { return settings; }
    public String error() { return error; }
    /**
     * Returns null when the channel text does not parse, which apply treats as an error; otherwise
     * bundles the current state with code 5.
     */
    public NativeSegmentedEdit edit() {
        ChannelList parsed = ChannelList.parse(channels == null ? draft : channels.getValue());
        return parsed == null ? null : new NativeSegmentedEdit(menu.containerId, 5, ticks, local, opens, parsed, texture, settings);
    }

    private int selectedArtwork() { return thisSegment ? cellTexture : texture; }

    private boolean gateSelected() {
        return NativeSegmentedArtwork.gate(cellTexture) >= 0;
    }

    /**
     * Glass is never offered while a gate artwork is selected; otherwise it needs translucent
     * artwork, the window option, or a catalogue category of Frame or Frames, alone or followed by
     * a sub-path. A negative choice gets an empty category, so it can only qualify through
     * translucency or the window.
     */
    private boolean glassAvailable() {
        if (gateSelected()) return false;
        int choice = selectedArtwork();
        String category = choice < 0 ? "" : ModernFinishCatalog.option(choice).category();
        return NativeSegmentedArtwork.translucent(choice) || settings.window || category.equals("Frame") || category.equals("Frames") || category.startsWith("Frame/") || category.startsWith("Frames/");
    }

    /**
     * On the glass page this yields the stored glass material, or, when the material is negative,
     * the choice encoding its shade; on other pages it is the selected artwork.
     */
    private int selected() {
        return page == 3 ? settings.glass.material < 0
                ? PortholeDialog.shadeChoice(settings.glass.shade)
                : settings.glass.material : selectedArtwork();
    }

    private NativeMaterialPicker createPicker(int page) {
        // The artwork picker accepts valid door textures except the catalogue entry with id
        // segmented_door_panel, and adds a separate special entry with choice -1 labelled Dark
        // Segmented Panel.
        if (page == 2) return new NativeMaterialPicker(selectedArtwork(), id -> NativeSegmentedDoorEntity.validTexture(id)
                && !"segmented_door_panel".equals(ModernFinishCatalog.option(id).id()), this::choose
        ).specialMaterial(-1, "Dark Segmented Panel", "Doors/Segmented", "evmevel:segmented-artwork/panel");
        // Other pages get a glass picker that accepts general or display-selectable finishes and
        // adds one special entry per glass shade, keyed by its shade choice so choose can decode
        // it back.
        NativeMaterialPicker result = new NativeMaterialPicker(selected(), id -> {
            ModernFinishCatalog.Entry e = ModernFinishCatalog.option(id);
            return e.general() || e.displaySelectable();
        }, this::choose).sampling(false);
        for (int shade = 0; shade < GlassTextures.IDS.length; shade++)
            result.specialMaterial(PortholeDialog.shadeChoice(shade), GlassTextures.LABELS[shade], "Glass", "evmevel:glass-palette/" + GlassTextures.IDS[shade]);
        return result;
    }

    @Override protected void init() {
        super.init();
        // Screen position and size come from the dialog layout, so the base class's bounds match
        // the drawn panel.
        panel = new ProgrammableDialogLayout(width, height);
        imageWidth = panel.width;
        imageHeight = panel.height;
        leftPos = panel.left;
        topPos = panel.top;
        rebuild(true);
    }

    /**
     * center is passed on to the picker layout; init and page switches pass true, changes within a
     * page pass false.
     */
    private void rebuild(boolean center) {
        // Saves the field text before the widget is discarded.
        if (channels != null) draft = channels.getValue();
        clearWidgets();
        buttons.clear();
        picker = null;
        channels = null;
        tread = null;
        // Leaves the glass page if a change made glass unavailable.
        if (page == 3 && !glassAvailable()) page = 2;
        // The page description is also told whether the draft channel text parses.
        resolved = SegmentedDoorDialog.page(panel, page, settings, gateSelected(), glassAvailable(), local, ticks, draft, ChannelList.parse(draft) != null);
        for (DialogControl c : resolved.controls()) switch (c.kind) {
            case FIELD -> {
                if (c.id == 101) {
                    tread = addRenderableWidget(NativeDialogWidgets.field(c, font, 2));
                    // The filter admits at most two digits; the responder applies only values that
                    // SegmentedTreads.valid accepts, and text that fails to parse is ignored, so
                    // partial input leaves settings unchanged.
                    tread.setFilter(value -> value.matches("[0-9]{0,2}"));
                    tread.setResponder(value -> {
                        try {
                            int pixels = Integer.parseInt(value);
                            if (com.evmevel.segmented.SegmentedTreads.valid(pixels)) {
                                settings = settings.tread(pixels);
                                apply();
                            }
                        } catch (NumberFormatException ignored) {
                        }
                    });
                } else {
                    // Every keystroke updates draft and calls apply, which sends an edit only when
                    // the text parses.
                    channels = addRenderableWidget(NativeDialogWidgets.field(c, font, 768));
                    channels.setResponder(value -> {
                        draft = value;
                        apply();
                    });
                }
            }
            case PICKER -> {
                // Reuses this page's cached picker, reselects the current value, and lays it out
                // in the control's area with the control height divided by 22.
                picker = pickers.computeIfAbsent(page, this::createPicker);
                picker.select(selected(), false);
                picker.layout(c.x, c.y, c.width, c.height / 22, center);
                addRenderableWidget(picker.searchField());
            }
            case LABEL -> {
            }
            default -> {
                // Left clicks call action with direction 1; mouseClicked routes right clicks with
                // direction -1.
                Button button = NativeDialogWidgets.button(c, b -> action(c.id, 1));
                buttons.put(c.id, button);
                addRenderableWidget(button);
            }
        }
        validate();
    }

    private boolean validate() {
        // Enables Done only when the channel text parses, and tints the field light grey or red to
        // match.
        boolean valid = ChannelList.parse(channels == null ? draft : channels.getValue()) != null;
        Button done = buttons.get(0);
        if (done != null) done.active = valid;
        if (channels != null) channels.setTextColor(valid ? 0xE0E0E0 : 0xFF7777);
        return valid;
    }

    /**
     * Sets the error and returns false without sending when the channels are invalid; on success
     * the error is cleared even if nothing new was sent.
     */
    private boolean apply() {
        NativeSegmentedEdit edit = edit();
        if (edit == null) {
            error = "Invalid channels";
            validate();
            return false;
        }
        if (!edit.equals(last)) {
            send.accept(edit);
            last = edit;
        }
        error = "";
        validate();
        return true;
    }

    public void action(int id, int direction) {
        // Ids 8 to 11 (layout, window, shape and join) are ignored while a gate artwork is
        // selected.
        if (gateSelected() && id >= 8 && id <= 11) return;
        if (picker != null) picker.closeInventory();
        // Ids 90 to 93 map to pages 0 to 3, of which only 1 to 3 are accepted; for example, id 93
        // opens page 3 only if glass is available.
        if (id >= 90 && id <= 93) {
            int next = id - 90;
            if (next == 3 && !glassAvailable()) return;
            if (next != 1 && next != 2 && next != 3) return;
            page = next;
            // Entering the glass page with neither the window on nor translucent artwork turns the
            // window on with shape 2 and join off; apply then sends it.
            if (page == 3 && !settings.window && !NativeSegmentedArtwork.translucent(selectedArtwork()))
                settings = new NativeSegmentedDoorSettings(settings.direction, settings.straight, settings.layout, settings.activation, true, 2, false, settings.glass, settings.position, settings.treadPixels);
            if (page == 3) apply();
            rebuild(true);
            return;
        }
        if (id == 17 || id == 18) {
            // Ids 17 and 18 step in opposite directions and a right click flips the step, so a
            // right click on 17 steps like a left click on 18.
            settings = settings.tread(com.evmevel.ramp.ControllerPlatform.stepTreadPixels(settings.treadPixels, (id == 18) ^ (direction < 0)));
            apply();
            rebuild(false);
            return;
        }
        // Done closes only after a successful apply; without a player the screen is cleared
        // directly instead of through onClose.
        if (id == 0) {
            if (apply()) {
                if (minecraft.player != null) onClose();
                else minecraft.setScreen(null);
            }
            return;
        }
        // Every setting is copied into locals so that each case changes one value, and a single
        // new settings object is then built from them.
        int facing = settings.direction, layout = settings.layout, activation = settings.activation, shape = settings.shape;
        int position = settings.position;
        boolean straight = settings.straight, window = settings.window, join = settings.join;
        NativeDoorGlass glass = settings.glass;
        switch (id) {
            case 1 -> local = !local;
            // A negative activation is treated as 0 before cycling through three values.
            case 2 -> activation = DialogInput.cycle(Math.max(0, activation), 3, direction);
            case 5 -> {
                // Maps ticks to an index (5 or fewer is 2, up to 10 is 1, more is 0), cycles it
                // and maps back through 20, 10, 5, so any stored value snaps to one of those; for
                // example, ticks 7 counts as index 1 before cycling.
                int speed = ticks <= 5 ? 2 : ticks <= 10 ? 1 : 0;
                ticks = new int[]{20, 10, 5}[DialogInput.cycle(speed, 3, direction)];
            }
            case 6 -> facing = DialogInput.cycle(facing, 4, direction);
            case 7 -> straight = !straight;
            case 8 -> layout = DialogInput.cycle(layout, 3, direction);
            case 9 -> window = !window;
            case 10 -> shape = DialogInput.cycle(shape, 4, direction);
            case 11 -> join = !join;
            case 12 -> glass = new NativeDoorGlass(glass.material, glass.shade, DialogInput.cycle(glass.tint, 4, direction), glass.layout);
            case 13 -> glass = new NativeDoorGlass(glass.material, glass.shade, glass.tint, DialogInput.cycle(glass.layout, 3, direction));
            case 14 -> position = DialogInput.cycle(position, 3, direction);
            // Unknown ids return before anything is sent or rebuilt.
            default -> {
                return;
            }
        }
        settings = new NativeSegmentedDoorSettings(facing, straight, layout, activation, window, shape, join, glass, position, settings.treadPixels);
        apply();
        rebuild(false);
    }

    /**
     * Sends an artwork edit directly rather than through apply, so last is not updated. It fails
     * with the channel error when the channels are invalid. It sends code 7 when inherit is set,
     * otherwise 6 or 3 depending on thisSegment, with no settings attached.
     */
    private boolean artwork(int choice, boolean inherit) {
        ChannelList parsed = ChannelList.parse(channels == null ? draft : channels.getValue());
        if (parsed == null) {
            error = "Invalid channels";
            validate();
            return false;
        }
        send.accept(new NativeSegmentedEdit(menu.containerId, inherit ? 7 : thisSegment ? 6 : 3, ticks, local, opens, parsed, choice, null));
        // With thisSegment false and no inheriting, both textures take the choice; otherwise only
        // cellTexture changes, becoming the door texture when inheriting.
        if (!thisSegment && !inherit) cellTexture = texture = choice;
        else cellTexture = inherit ? texture : choice;
        return true;
    }

    /**
     * Callback for both pickers; what a choice means depends on the current page.
     */
    public void choose(int choice) {
        if (page == 3) {
            // On the glass page a choice that decodes to a shade stores material -1 with that
            // shade, while any other non-negative choice becomes the material and keeps the old
            // shade.
            int shade = PortholeDialog.choiceShade(choice);
            if (choice < 0 && shade < 0) throw new IllegalArgumentException("Segmented glass has no Original choice");
            NativeDoorGlass g = settings.glass;
            settings = new NativeSegmentedDoorSettings(settings.direction, settings.straight, settings.layout, settings.activation, settings.window, settings.shape, settings.join,
                    new NativeDoorGlass(shade >= 0 ? -1 : choice, shade >= 0 ? shade : g.shade, g.tint, g.layout), settings.position, settings.treadPixels);
        } else {
            if (!NativeSegmentedDoorEntity.validTexture(choice))
                throw new IllegalArgumentException("Invalid Segmented Door texture");
            // After a successful artwork change, if glass is now available but neither the window
            // nor translucency is present, the window is turned on with shape 2 and join off, as
            // on entering the glass page.
            if (!artwork(choice, false)) return;
            if (glassAvailable() && !settings.window && !NativeSegmentedArtwork.translucent(selectedArtwork()))
                settings = new NativeSegmentedDoorSettings(settings.direction, settings.straight, settings.layout, settings.activation, true, 2, false, settings.glass, settings.position, settings.treadPixels);
        }
        apply();
        rebuild(false);
    }

    /**
     * Right clicks skip Done and inactive buttons; other clicks go first to the picker, then to
     * the base screen.
     */
    @Override public boolean mouseClicked(double x, double y, int button) {
        // Right-clicking a button cycles its value backwards
        if (button == 1)
            for (var entry : buttons.entrySet())
                if (entry.getKey() != 0 && entry.getValue().active && entry.getValue().isMouseOver(x, y)) {
                    action(entry.getKey(), -1);
                    return true;
                }
        return picker != null && picker.click(x, y, button) || super.mouseClicked(x, y, button);
    }

    @Override public boolean keyPressed(int key, int scan, int modifiers) {
        if (picker != null && picker.keyPressed(key, scan, modifiers)) return true;
        // On page 1 a focused channel field receives every key except Escape and both Enter keys,
        // so typing does not reach the base screen's key handling.
        if (page == 1 && channels.isFocused() && key != 256 && key != 257 && key != 335) {
            channels.keyPressed(key, scan, modifiers);
            return true;
        }
        // Enter and keypad Enter act like Done.
        if (key == 257 || key == 335) {
            action(0, 1);
            return true;
        }
        return super.keyPressed(key, scan, modifiers);
    }

    @Override public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        return picker != null && picker.drag(x, y) || super.mouseDragged(x, y, button, dx, dy);
    }

    @Override public boolean mouseReleased(double x, double y, int button) {
        if (picker != null) picker.release();
        return super.mouseReleased(x, y, button);
    }

    @Override public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        return picker != null && picker.wheel(x, y, vertical) || super.mouseScrolled(x, y, horizontal, vertical);
    }

    /**
     * Dims the whole window with a gradient before drawing the panel.
     */
    @Override public void renderBackground(GuiGraphics g, int x, int y, float partial) {
        g.fillGradient(0, 0, width, height, 0xC0101010, 0xD0101010);
        renderBg(g, partial, x, y);
    }

    @Override protected void renderBg(GuiGraphics g, float partial, int x, int y) {
        NativeDialogVisuals.panel(g, font, title, panel.left, panel.top, panel.width, panel.height, DialogStyle.SEGMENTED);
        if (picker != null) picker.render(g, x, y);
        // Labels 9 pixels high are drawn as single lines in the lighter colour; taller ones are
        // word-wrapped to their width.
        for (DialogControl c : resolved.controls()) if (c.kind == DialogControl.Kind.LABEL)
            if (c.height == 9) g.drawString(font, c.label, c.x, c.y, 0xFFCBD6E2, false);
            else g.drawWordWrap(font, Component.literal(c.label), c.x, c.y, c.width, 0xFF9FB1C5);
        // The error is cut to the panel width minus 24 and drawn 90 pixels above the panel's
        // bottom edge.
        if (!error.isEmpty()) g.drawString(font, font.plainSubstrByWidth(error, panel.width - 24), panel.left + 12, panel.top + panel.height - 90, 0xFFFF7777, false);
    }

    /**
     * Left empty so the base class's title and inventory labels are not drawn; the panel visuals
     * draw the title.
     */
    @Override protected void renderLabels(GuiGraphics g, int x, int y) {}

    @Override public boolean isPauseScreen() {
        return false;
    }
}
