/*
 * Client-side editor for a screen block. It covers per-surface artwork and housing, playback and
 * speed, frames, redstone receive channels and activation states, per-slot rows of redstone
 * controls, vehicle instruments, and an optional display-arm pose. The constructor copies the
 * tile's current settings into mutable fields. `init` sizes the panel, and `rebuild` clears every
 * widget and recreates only those for the current `page` and `slot`. Every button funnels into
 * `action(id, direction)`, which edits the local copies and sends an op-coded
 * `ScreenSettingsPayload` through `emit`; arm edits use their own packet. Text drafts live in
 * EditBoxes, so `saveDrafts`/`storeRowDraft` must copy them into fields before a rebuild throws
 * the widgets away.
 */
package com.evmevel.neoforge.client;

import com.evmevel.display.DisplayArmSettings;
import com.evmevel.neoforge.ModernFinishCatalog;
import com.evmevel.neoforge.screen.NativeDisplayArmBlock;
import com.evmevel.neoforge.screen.NativeDisplayArmData;
import com.evmevel.neoforge.screen.NativeDisplayArmEdit;
import com.evmevel.neoforge.screen.NativeScreenActivationEdit;
import com.evmevel.neoforge.screen.NativeScreenCatalog;
import com.evmevel.neoforge.screen.NativeScreenChipGroups;
import com.evmevel.neoforge.screen.NativeScreenChipInteractions;
import com.evmevel.neoforge.screen.NativeScreenControls;
import com.evmevel.neoforge.screen.NativeScreenDisplayEdit;
import com.evmevel.neoforge.screen.NativeScreenEntity;
import com.evmevel.neoforge.screen.NativeScreenFrameEdit;
import com.evmevel.neoforge.screen.NativeScreenLayoutEdit;
import com.evmevel.neoforge.screen.NativeScreenMenu;
import com.evmevel.neoforge.screen.NativeScreenPickerPolicy;
import com.evmevel.neoforge.screen.NativeScreenRenderGroups;
import com.evmevel.neoforge.screen.NativeScreenRowEdit;
import com.evmevel.neoforge.screen.NativeScreenSettings;
import com.evmevel.neoforge.screen.NativeScreenSplitRows;
import com.evmevel.neoforge.screen.NativeScreenSurfaceEdit;
import com.evmevel.neoforge.screen.NativeScreenTransmissionEdit;
import com.evmevel.neoforge.screen.ScreenSettingsPayload;
import com.evmevel.neoforge.shape.NativeWallDialog;
import com.evmevel.neoforge.vehicle.NativeVehicleStatus;
import com.evmevel.persistence.DisplayActivationData;
import com.evmevel.persistence.FrameSettings;
import com.evmevel.persistence.ScreenData;
import com.evmevel.redstone.ChannelList;
import com.evmevel.render.TextureLayoutMode;
import com.evmevel.screen.ScreenFamily;
import com.evmevel.screen.VehicleInstrument;
import com.evmevel.ui.DialogControl;
import com.evmevel.ui.DialogInput;
import com.evmevel.ui.DialogPage;
import com.evmevel.ui.DialogStyle;
import com.evmevel.ui.DisplayArmDialog;
import com.evmevel.ui.ProgrammableDialogLayout;
import com.evmevel.ui.RedstoneRowsLayout;
import com.evmevel.ui.ScreenEditorDialog;
import com.evmevel.ui.ScreenNotebook;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

/**
 * Page numbers used by the builders: 0 and 1 are artwork for surface 0 and 1, 2 is housing, 3
 * frames, 4 redstone, 5 control rows, 6 the activation texture picker, 7 a material picker for the
 * current slot, 10 vehicle instruments and 11 the display arm.
 */
public final class NativeScreenScreen extends AbstractContainerScreen<NativeScreenMenu> {
    /**
     * Tab ids 90..94 map straight to pages 0..4 in `action`, while tab 95 opens page 11. `rebuild`
     * therefore picks tab 95 as selected on the arm page and 90 + page everywhere else.
     */
    private static final int ARM_PAGE = 11, ARM_TAB = 95;
    private final NativeScreenCatalog catalog = NativeScreenCatalog.INSTANCE;
    /**
     * Receives every op-coded payload from `emit`. The three-argument constructor wires it to the
     * server, and the four-argument one accepts any consumer.
     */
    private final Consumer<ScreenSettingsPayload> send;
    private final ScreenFamily family;
    /**
     * Keyed by action id rather than dialog id, so right-clicks in `mouseClicked` can replay the
     * same id with direction -1. Insertion order decides which overlapping button is found first.
     */
    private final Map<Integer, Button> buttons = new LinkedHashMap<>();
    /**
     * Picker cache that outlives rebuilds, keyed by page * 100 for artwork pickers, 300/320 for
     * unsplit/split frame pickers, 310/311 for split top/bottom, and the page number for pages 6
     * and 7. Callbacks in a cached picker keep the values they captured when first created.
     */
    private final Map<Integer, NativeMaterialPicker> pickers = new HashMap<>();
    /**
     * Indexes 0..5 of arm axis fields whose text failed to parse or fell out of range. While it is
     * non-empty, `renderBg` swaps the range hint for a red error. `rebuild` empties it.
     */
    private final Set<Integer> invalidArmFields = new HashSet<>();
    private ProgrammableDialogLayout panel;
    private DialogPage armPage;
    private DialogPage playbackPage;
    private boolean displayBottom;
    private NativeDisplayArmData arm;
    private Direction armFacing;
    private NativeMaterialPicker picker;
    private NativeInlineTransmissionWidget transmission;
    private EditBox channels, titleField, rowLabel, rowChannels;
    private RedstoneRowsLayout rowLayout;
    /**
     * Starting at -1 makes the first `buildRows` call see a slot change and reset the selection
     * and scroll. `rowListOffset` depends on whether a header field is shown.
     */
    private int rowSelectionSlot = -1, rowListOffset;
    private boolean rowHeader;
    /**
     * `slot` is the control slot edits address, 0 and 1 being the two surfaces and higher values
     * further row slots. `selectedRow` indexes `rows.get(slot)` and is -1 when that list is empty.
     * `rowOffset` is the first visible row.
     */
    private int page, slot, selectedRow, rowOffset;
    private String screen, input, secondary;
    /**
     * Raw channel text kept across rebuilds. It may be unparsable, in which case `applyDisplay`
     * refuses to send.
     */
    private String channelDraft;
    private boolean enabled, inverted, framed, small, shallow;
    /**
     * Activation state is 0..3. A negative texture, playback or speed means the state falls back
     * to the surface texture or the main playback/speed, as `buildActivationState` shows.
     */
    private int playback, speed, housing, layout, activationMode, activationState, activationTexture,
                activationPlayback, activationSpeed;
    private FrameSettings frames;
    /**
     * Per-surface choice. -1 is native artwork, -2 redstone rows, -4 chip and -5 navigation; other
     * values are material or vehicle-instrument choices passed to `chooseStaticSurface`.
     */
    private final int[] surfaces = new int[2];
    /**
     * The next three arrays and lists are indexed by control slot and sized from
     * `menu.controlSlots()`. `readRows` fills `rows` in slot order.
     */
    private final boolean[] rowsEnabled;
    private final java.util.List<java.util.List<NativeScreenRowEdit.Row>> rows;
    private final String[] titles;
    private DialogControl receiveLabel;

    /**
     * Wraps a dialog control as a button whose left click fires `action(c.id, 1)`. Registering it
     * in `buttons` also lets right-click send direction -1.
     */
    private void bind(DialogControl c) {
        Button b = NativeDialogWidgets.button(c, ignored -> action(c.id, 1));
        buttons.put(c.id, b); addRenderableWidget(b);
    }

    /**
     * Handed to `NativeScreenChipGroups` as a check for whether the caller is on the client
     * thread.
     */
    private static boolean clientThread() {
        return net.minecraft.client.Minecraft.getInstance().isSameThread();
    }

    /**
     * Default route: every payload goes to the server through `PacketDistributor`.
     */
    public NativeScreenScreen(NativeScreenMenu menu, Inventory inventory, net.minecraft.network.chat.Component title) {
        this(menu, inventory, title, payload -> PacketDistributor.sendToServer(payload));
    }

    public NativeScreenScreen(NativeScreenMenu menu, Inventory inventory, net.minecraft.network.chat.Component title,
            Consumer<ScreenSettingsPayload> sender) {
        super(menu, inventory, title);
        this.send = Objects.requireNonNull(sender);
        // Static render and chip group bindings are set up before any settings are read.
        NativeScreenRenderGroups.bind(); NativeScreenChipGroups.bindClientThread(NativeScreenScreen::clientThread);
        this.family = menu.tile.family();
        this.rowsEnabled = new boolean[menu.controlSlots()];
        this.titles = new String[menu.controlSlots()];
        this.rows = new java.util.ArrayList<>(menu.controlSlots());
        // `arm` stays null for non-arm tiles. That null check gates the arm tab and `armAction`,
        // and decides whether slot 1 input choices go to `secondary` or `input`.
        if (menu.tile.displayArm()) {
            arm = menu.tile.arm();
            armFacing = menu.tile.displayFacing();
        }
        NativeScreenSettings settings = menu.tile.screenSettings();
        ScreenData scalar = settings.scalar();
        // Canonicalising the ids lets later equality checks against catalog options and picker
        // choices match.
        screen = catalog.canonicalScreen(scalar.selectedScreen);
        input = catalog.canonicalInput(scalar.inputPanel);
        secondary = catalog.canonicalInput(scalar.secondaryInputPanel);
        enabled = scalar.redstoneEnabled;
        inverted = settings.inverted();
        framed = scalar.framed;
        small = scalar.smallInput;
        shallow = settings.shallowDiagonal();
        playback = scalar.displayMode;
        speed = scalar.animationSpeedIndex;
        housing = settings.housing().mainTexture;
        layout = settings.surfaceLayout();
        // An empty list becomes an empty draft instead of its `toString` form.
        channelDraft = settings.channels().isEmpty() ? "" : settings.channels().toString();
        // For artwork families, `framed` is re-derived from the screen id. With a bare/framed pair
        // it is true exactly when the screen equals the framed id; otherwise the catalog's legacy
        // rule decides.
        if (family.displayArtwork) {
            NativeScreenCatalog.Option option = screenOption();
            if (option != null) framed = option.hasPair()
                ? catalog.canonicalScreen(screen).equals(option.framed()) : catalog.legacyFramed(screen);
        }
        frames = menu.tile.visual().frames().editor(false, true, NativeWallDialog.defaultScreen());
        surfaces[0] = settings.primarySurface();
        surfaces[1] = settings.secondarySurface();
        readRows();
        DisplayActivationData activation = settings.activation().data();
        // The mode is clamped at 0. Mode 1 opens on state 3, any other mode on state 0, and the
        // texture, playback and speed for that state are loaded next.
        activationMode = Math.max(0, activation.mode);
        activationState = activationMode == 1 ? 3 : 0;
        activationTexture = activation.texture(activationState);
        activationPlayback = activation.playback(activationState);
        activationSpeed = activation.speed(activationState);
    }

    /**
     * Copies each slot's controls into mutable row lists. Because it appends, `rows` index matches
     * slot only when the list starts empty, as it does when the constructor calls this.
     */
    private void readRows() {
        for (int side = 0; side < menu.controlSlots(); side++) {
            NativeScreenControls controls = menu.controls(side);
            rowsEnabled[side] = controls.enabled();
            titles[side] = controls.title();
            java.util.ArrayList<NativeScreenRowEdit.Row> list = new java.util.ArrayList<>();
            for (NativeScreenControls.Row row : controls.rows()) list.add(new NativeScreenRowEdit.Row(
                row.label(), row.channels(), row.slider(), row.pulse(), row.min(), row.max(), row.status()));
            rows.add(list);
        }
    }

    /**
     * The following accessors return the live widgets of the current page. They are null when that
     * page did not build them, and `rebuild` resets them.
     */
    public ProgrammableDialogLayout panel() { return panel; }
    public Button button(int id) { return buttons.get(id); }
    public EditBox channelField() { return channels; }
    public NativeMaterialPicker activePicker() { return picker; }
    public NativeInlineTransmissionWidget transmission() { return transmission; }
    public int page() { return page; }
    public EditBox rowLabel() { return rowLabel; }
    public EditBox rowChannels() { return rowChannels; }

    // Row edits (op 2) and op 7 address any control slot; all other edits only the two surface slots.
    private void emit(int op, Object edit) {
        // Slot 2 or 3 reaching a surface, display or frame edit is sent as slot 1 because of the
        // `Math.min`.
        send.accept(new ScreenSettingsPayload(menu.hostPos(), menu.containerId,
            op, op == 2 || op == 7 ? slot : Math.min(slot, 1), edit));
    }

    /**
     * A null result marks the draft as invalid. The field, when present, is tinted red so the user
     * sees why Done or a setting did not apply.
     */
    private ChannelList parsedChannels() {
        ChannelList parsed = ChannelList.parse(channelDraft);
        if (channels != null) channels.setTextColor(parsed == null ? 0xFF7777 : 0xE0E0E0);
        return parsed;
    }

    /**
     * Op 0 edit carrying the whole display state. Only HALF_CONSOLE sends a distinct secondary
     * input; other families repeat `input`. Returns false without sending when channels do not
     * parse.
     */
    public boolean applyDisplay() {
        ChannelList parsed = parsedChannels();
        if (parsed == null) return false;
        emit(0, new NativeScreenDisplayEdit(screen, enabled, inverted,
            playback, framed, speed, input,
            family == ScreenFamily.HALF_CONSOLE ? secondary : input, small, housing, parsed));
        return true;
    }

    /**
     * Ids 90..95 become tab-styled buttons and all others plain dialog buttons. Either way a left
     * click fires `action(id, 1)` and `active` controls clickability.
     */
    private void option(int id, int x, int y, int width, String text, boolean active) {
        Button b = id >= 90 && id <= 95
            ? new NativeDialogTabButton(x, y, width, 20, net.minecraft.network.chat.Component.literal(text), button -> action(id, 1))
            : NativeDialogButton.builder(net.minecraft.network.chat.Component.literal(text), button -> action(id, 1))
                .bounds(x, y, width, 20).build();
        b.active = active;
        buttons.put(id, b);
        addRenderableWidget(b);
    }

    private EditBox field(int x, int y, int width, String text, int max) {
        EditBox value = new EditBox(this.font, x, y, width, 18, net.minecraft.network.chat.Component.empty());
        value.setMaxLength(max); value.setValue(text); addRenderableWidget(value); return value;
    }

    /**
     * Runs again on window resize, so drafts typed into the old widgets are saved before the
     * layout is recomputed. The container bounds are then copied from the new panel.
     */
    @Override protected void init() {
        saveDrafts();
        super.init();
        panel = new ProgrammableDialogLayout(this.width, this.height);
        imageWidth = panel.width;
        imageHeight = panel.height;
        leftPos = panel.left;
        topPos = panel.top;
        rebuild(true);
    }

    /**
     * `channels` and `rowLayout` are only non-null on the page that built them, so each draft is
     * copied only when its page is showing.
     */
    private void saveDrafts() {
        if (channels != null) channelDraft = channels.getValue();
        if (rowLayout != null) storeRowDraft();
    }

    /**
     * Validates and stores the header title and the selected row's label and channels, tinting bad
     * fields red. A title must be valid and at most 112 px wide. A label must be valid and fit 50
     * px for sliders or 86 px otherwise, though an unchanged label passes even if wider. A valid
     * title is stored even when the row then fails.
     */
    private boolean storeRowDraft() {
        if (titleField != null) {
            String title = titleField.getValue();
            boolean valid = NativeScreenControls.validTitle(title) && font.width(title) <= 112;
            titleField.setTextColor(valid ? 0xE0E0E0 : 0xFF7777);
            if (!valid) return false; titles[slot] = title;
        }
        if (rowLabel == null) return true;
        // `rowLabel` is only created in `buildRows` when a row is selected, so `selectedRow` is a
        // valid index here.
        NativeScreenRowEdit.Row old = rows.get(slot).get(selectedRow);
        String label = rowLabel.getValue();
        int labelWidth = old.slider() ? 50 : 86;
        boolean validLabel = NativeScreenControls.validLabel(label)
            && (label.equals(old.label()) || font.width(label) <= labelWidth);
        ChannelList bank = ChannelList.parse(rowChannels.getValue());
        rowLabel.setTextColor(validLabel ? 0xE0E0E0 : 0xFF7777);
        rowChannels.setTextColor(bank != null ? 0xE0E0E0 : 0xFF7777);
        if (!validLabel || bank == null) return false;
        rows.get(slot).set(selectedRow, new NativeScreenRowEdit.Row(label, bank,
            old.slider(), old.pulse(), old.min(), old.max(), old.status()));
        return true;
    }

    /**
     * Pickers are cached, so the active one closes its inventory and the transmission widget is
     * hidden before all widgets are cleared. Every widget reference is nulled so no handler
     * touches a detached field. `center` is passed through to picker layout.
     */
    private void rebuild(boolean center) {
        armPage = null; invalidArmFields.clear(); playbackPage = null;
        if (picker != null) picker.closeInventory(); if (transmission != null) transmission.hide(); clearWidgets();
        buttons.clear(); picker = null; rowChannels = null; rowLabel = null; titleField = null; channels = null; rowLayout = null; transmission = null;
        if (menu.rowsOnly()) {
            // Rows-only menus lock to page 5 with two slot tabs, the current slot's tab disabled.
            // For a 300 px panel, half is (300 - 28) / 2 = 136 and the second tab starts at left +
            // 152.
            page = 5; int half = (panel.width - 28) / 2;
            option(592, panel.left + 12, panel.top + 30, half, "Screen", slot != 0);
            option(593, panel.left + 16 + half, panel.top + 30, half, "Touch panel", slot != 1);
            buildRows(); bind(ScreenEditorDialog.done(panel)); return;
        }
        int selected = page == ARM_PAGE ? ARM_TAB : 90 + page;
        boolean upperFirst = family == ScreenFamily.HALF_CONSOLE;
        boolean primaryControls = ScreenNotebook.primaryControls(family);
        for (DialogControl tab : ScreenNotebook.tabs(panel, primaryControls, family.secondary,
            upperFirst, arm != null, selected, family.activationSlot(), activationMode, activationState).controls()) bind(tab);
        // On the activation slot with a non-zero mode, the activation state editor replaces that
        // page's normal content.
        if (page == family.activationSlot() && activationMode > 0) { buildActivationState(center); bind(ScreenEditorDialog.done(panel)); return; }
        // Pages 0, 1, 2 and any number not listed fall through to `buildArtwork`.
        if (page == ARM_PAGE) buildArm(); else if (page == 10) buildInstruments(); else if (page == 5) buildRows();
        else if (page == 4) buildRedstone(); else if (page == 3) buildFrames(center);
        else if (page == 6 || page == 7) buildSurfacePicker(center);
        else buildArtwork(center);
        bind(ScreenEditorDialog.done(panel));
    }

    /**
     * Returns the catalog option whose bare or framed id equals the canonical current screen, or
     * null when none matches.
     */
    private NativeScreenCatalog.Option screenOption() {
        String current = catalog.canonicalScreen(screen);
        for (NativeScreenCatalog.Option option : catalog.options()) {
            if (current.equals(option.bare()) || current.equals(option.framed())) return option;
        }
        return null;
    }

    /**
     * Native artwork choices reset the slot's surface to -1 and disable its rows (op 1), store the
     * id, then send the display (op 0). The id goes to `secondary` for slot 1 without an arm, to
     * `input` on other input sides, or to `screen` with its framed flag. Choices without a native
     * id become static surfaces.
     */
    public void chooseArtwork(int choice) {
        boolean inputSide = !family.displayArtwork || slot != 0;
        String nativeId = NativeScreenPickerPolicy.nativeId(choice, inputSide);
        if (nativeId == null) { chooseStaticSurface(choice); return; }
        rowsEnabled[slot] = false; surfaces[slot] = -1;
        emit(1, new NativeScreenSurfaceEdit(slot, -1));
        if (inputSide) {
            if (slot == 1 && arm == null) secondary = nativeId; else input = nativeId;
        } else {
            screen = nativeId; framed = catalog.framedChoice(choice);
        }
        applyDisplay(); rebuild(false);
    }

    /**
     * Sends an op 1 surface edit and turns the slot's rows off, since a static surface replaces
     * them.
     */
    private void chooseStaticSurface(int choice) {
        surfaces[slot] = choice; rowsEnabled[slot] = false;
        emit(1, new NativeScreenSurfaceEdit(slot, choice)); rebuild(false);
    }

    /**
     * Page 2 gets a housing picker that resends the display on each pick. Otherwise the
     * highlighted entry is the slot's static surface when set, or the artwork matching the current
     * screen or input id.
     */
    private NativeMaterialPicker artworkPicker() {
        if (page == 2) return new NativeMaterialPicker(housing, NativeScreenPickerPolicy::housing,
            id -> { housing = id; applyDisplay(); });
        boolean inputSide = !family.displayArtwork || slot != 0;
        int selected = surfaces[slot] >= 0 ? surfaces[slot] : inputSide
            ? catalog.inputArtwork(slot == 1 && arm == null ? secondary : input)
            : catalog.screenArtwork(screen);
        // Negative choices are special entries that map onto action ids.
        NativeMaterialPicker result = new NativeMaterialPicker(selected,
            id -> NativeScreenPickerPolicy.selectable(id, inputSide), id -> {
            // -111 first enables rows (action 111) and then opens the rows page (action 112).
            // Other negative ids, such as -110 or -118, run action 110 or 118.
            if (id == -111) { action(111, 1); action(112, 1); }
            else if (id < 0) action(-id, 1); else chooseArtwork(id);
        }).inventoryChosen(this::chooseStaticSurface);
        result.specialMaterial(-110, "Original artwork", "Screens", "evmevel:blocks/core_flat");
        result.specialMaterial(-111, "Redstone controls", "Screens", "minecraft:block/redstone_block");
        // Chip and navigation entries appear only when the tile supports chip interactions on this
        // slot, matching the same check in actions 114 and 115.
        if (NativeScreenChipInteractions.available(menu.tile, slot)) {
            result.specialMaterial(-114, "Chip", "Screens", "evmevel:blocks/core_flat");
            result.specialMaterial(-115, "Navigation", "Screens", "evmevel:blocks/core_flat");
        }
        if (NativeVehicleStatus.supports(menu.tile.getBlockState())) {
            result.specialMaterial(-118, "Vehicle Status…",
                "Vehicle Status", "evmevel:blocks/core_flat");
        }
        return result;
    }

    /**
     * Forces `slot` to the family's activation slot. The picker shows the state's own texture when
     * set, otherwise the surface's. Negative playback or speed display as the main values.
     */
    private void buildActivationState(boolean center) {
        slot = family.activationSlot();
        int chosen = activationTexture >= 0 ? activationTexture : surfaces[slot];
        picker = new NativeMaterialPicker(chosen, ModernFinishCatalog::validChoice,
            value -> { activationTexture = value; publishActivation(); rebuild(false); });
        picker.layout(panel.listX, panel.top + 54, panel.listWidth, panel.rows(true), center);
        addRenderableWidget(picker.searchField());
        boolean input = family == ScreenFamily.HALF_CONSOLE || family == ScreenFamily.HALF_INPUT
            || family == ScreenFamily.HALF_DIAGONAL;
        playbackPage = ScreenNotebook.stateControls(panel, activationPlayback < 0 ? playback : activationPlayback,
            activationSpeed < 0 ? speed : activationSpeed, activationTexture < 0 && rowsEnabled[slot],
            activationTexture >= 0, input, family.keyboard);
        for (DialogControl c : playbackPage.controls()) if (c.kind != DialogControl.Kind.LABEL) bind(c);
        if (family == ScreenFamily.HALF_INPUT) bind(ScreenEditorDialog.compactInputSize(panel, small));
        else if (family.keyboard || arm != null) option(104, panel.controlsX, panel.top + 172, 154,
            ScreenEditorDialog.inputSizeLabel(arm != null ? arm.small() : small), true);
    }

    /**
     * Reloads the chosen state's texture, playback and speed from the tile's stored activation
     * data, not from local edits. Ids 1650..1653 select states 0..3.
     */
    private void selectActivationState(int state) {
        activationState = state;
        DisplayActivationData data = menu.tile.screenSettings().activation().data();
        activationTexture = data.texture(state); activationPlayback = data.playback(state);
        activationSpeed = data.speed(state); page = family.activationSlot(); rebuild(true);
    }

    /**
     * Op 3 carries the full activation state along with `inverted`.
     */
    private void publishActivation() {
        emit(3, new NativeScreenActivationEdit(activationMode,
            activationState, activationTexture, activationPlayback, activationSpeed, inverted));
    }

    /**
     * Page 1 edits slot 1 and pages 0 and 2 edit slot 0. A split display on page 0 shows
     * top/bottom tabs and the split picker for the chosen half; otherwise the cached per-page
     * artwork picker is reused.
     */
    private void buildArtwork(boolean center) {
        slot = page == 1 ? 1 : 0;
        if (page == 0 && frames.split) {
            for (DialogControl tab : ScreenEditorDialog.splitTabs(panel, displayBottom).controls()) bind(tab);
            int selected = displayBottom ? frames.splitBottom : frames.splitTop;
            DialogControl control = ScreenEditorDialog.splitPicker(panel);
            picker = splitPicker(selected, displayBottom); picker.select(selected, false);
            picker.layout(control.x, control.y, control.width, control.height / 22, center);
        } else {
            picker = pickers.computeIfAbsent(page * 100, key -> artworkPicker());
            picker.layout(panel.listX, panel.top + 54, panel.listWidth, panel.rows(true), center);
        }
        addRenderableWidget(picker.searchField());
        // The housing page only adds the texture layout button and skips playback and frame
        // controls.
        if (page == 2) { option(32, panel.controlsX, panel.top + 142, 154, "Texture: " + TextureLayoutMode.label(layout), true); return; }
        playbackPage = ScreenEditorDialog.playback(panel, playback, speed, ScreenEditorDialog::fallback);
        for (DialogControl c : playbackPage.controls()) if (c.kind != DialogControl.Kind.LABEL) bind(c);
        if (page == 0) {
            boolean compact = family == ScreenFamily.HALF_INPUT || family == ScreenFamily.HALF_DIAGONAL;
            // Compact families show display-frame controls only once split or display-fit is
            // already on.
            if (!compact || frames.split || frames.displayFit) for (DialogControl c : ScreenEditorDialog.displayFrame(panel,
                    frames.displayFit, frames.split).controls()) bind(c);
            if (family == ScreenFamily.DIAGONAL) bind(ScreenEditorDialog.diagonalProfile(panel, shallow));
            if (family == ScreenFamily.HALF_INPUT && !frames.split && !frames.displayFit) bind(ScreenEditorDialog.compactInputSize(panel, small));
            else if (family.keyboard || arm != null) option(104, panel.controlsX,
                panel.top + 172, 154,
                ScreenEditorDialog.inputSizeLabel(arm != null ? arm.small() : small), true);
        }
    }

    /**
     * Builds the arm page. Dialog buttons 710.. become actions 1700.. (712 rotates the facing, for
     * example). Each of the six axes gets a slider (control 720 + axis) and a text field (control
     * 730 + axis) bounded by ±limit.
     */
    private void buildArm() {
        DisplayArmSettings pose = arm.pose();
        Direction mount = menu.tile.getBlockState().getValue(NativeDisplayArmBlock.MOUNT);
        armPage = DisplayArmDialog.page(panel, pose, armFacing.getName(), mount.getName());
        for (DialogControl c : armPage.controls()) {
            if (c.kind != DialogControl.Kind.BUTTON) continue;
            // Dialog buttons 710.. map onto arm actions 1700..
            int actionId = 1700 + c.id - 710;
            Button button = NativeDialogWidgets.button(c, ignored -> action(actionId, 1));
            buttons.put(actionId, button); addRenderableWidget(button);
        }
        int[] values = {pose.right, pose.height, pose.forward, pose.yaw, pose.pitch, pose.roll};
        for (int axis = 0; axis < values.length; axis++) {
            int index = axis, limit = DisplayArmDialog.limit(axis); DialogControl c = armPage.control(720 + axis);
            EditBox field = addRenderableWidget(NativeDialogWidgets.field(armPage.control(730 + axis), font, 4));
            // The filter allows only an optional minus and digits, yet "" or "-" still reach the
            // responder and fail `parseInt`.
            field.setFilter(text -> text.matches("-?[0-9]*"));
            NativeIntegerSlider slider = addRenderableWidget(new NativeIntegerSlider(c.x, c.y, c.width,
                c.height, -limit, limit, values[axis],
                value -> net.minecraft.network.chat.Component.literal(DisplayArmDialog.label(index, value)),
                value -> field.setValue(Integer.toString(value))).sourceForge()); field.setResponder(text -> {
                // `NumberFormatException` is an `IllegalArgumentException`, so both unparsable
                // text and the explicit range throw land in the same catch, marking the field red.
                // A valid value clears the mark, moves the slider and submits the pose.
                try {
                    int value = Integer.parseInt(text);
                    if (value < -limit || value > limit) throw new IllegalArgumentException("Arm slider bound");
                    invalidArmFields.remove(index); field.setTextColor(0xE0E0E0);
                    slider.displayValue(value); setArmValue(index, value);
                } catch (IllegalArgumentException invalid) {
                    invalidArmFields.add(index); field.setTextColor(0xFF7777);
                }
            });
        }
    }

    /**
     * Returns false for ids it does not own so `action` keeps dispatching. Because this runs
     * first, id 104 toggles the arm's input size rather than `small`.
     */
    private boolean armAction(int id, int direction) {
        DisplayArmSettings pose = arm.pose();
        switch (id) {
            case ARM_TAB -> page = ARM_PAGE;
            case 104 -> submitArm(pose, !arm.small());
            case 1700 ->
                submitArm(new DisplayArmSettings(!pose.half, pose.input, pose.right, pose.height,
                    pose.forward, pose.yaw, pose.pitch, pose.roll), arm.small());
            case 1701 ->
                submitArm(new DisplayArmSettings(pose.half, !pose.input, pose.right, pose.height,
                    pose.forward, pose.yaw, pose.pitch, pose.roll), arm.small());
            case 1702 -> {
                // A right-click arrives with direction -1 and turns the facing counter-clockwise.
                armFacing = direction > 0 ? armFacing.getClockWise() : armFacing.getCounterClockWise();
                submitArm(pose, arm.small());
            }
            case 1703 -> {
                // Reset restores position and rotation from the defaults but keeps the half and
                // input flags.
                DisplayArmSettings defaults = DisplayArmSettings.DEFAULT;
                submitArm(new DisplayArmSettings(pose.half, pose.input, defaults.right, defaults.height,
                    defaults.forward, defaults.yaw, defaults.pitch, defaults.roll), arm.small());
            }
            default -> { return false; }
        }
        rebuild(false); return true;
    }

    /**
     * Replaces only the axis at `index` (0 right, 1 height, 2 forward, 3 yaw, 4 pitch, 5 roll). It
     * sends nothing when the pose is unchanged and does not rebuild, so the focused field keeps
     * its text.
     */
    private void setArmValue(int index, int value) {
        DisplayArmSettings current = arm.pose(), pose = new DisplayArmSettings(current.half, current.input,
            index == 0 ? value : current.right, index == 1 ? value : current.height,
            index == 2 ? value : current.forward, index == 3 ? value : current.yaw,
            index == 4 ? value : current.pitch, index == 5 ? value : current.roll);
        if (!pose.equals(current)) submitArm(pose, arm.small());
    }

    /**
     * Arm edits skip `send` and go straight to the server as a `NativeDisplayArmEdit` with the
     * current facing.
     */
    private void submitArm(DisplayArmSettings pose, boolean small) {
        arm = new NativeDisplayArmData(pose, small);
        PacketDistributor.sendToServer(new NativeDisplayArmEdit(menu.hostPos(),
            menu.containerId, armFacing, arm));
    }

    /**
     * Cached per half (310 top, 311 bottom). When split rows are supported, it adds the -2
     * "Redstone (Half)" action and vehicle instrument text choices.
     */
    private NativeMaterialPicker splitPicker(int selected, boolean bottom) {
        return pickers.computeIfAbsent(bottom ? 311 : 310, key -> {
            NativeMaterialPicker materials = new NativeMaterialPicker(selected,
                NativeScreenPickerPolicy::split, choice -> chooseSplit(bottom, choice)).sampling(false);
            if (NativeScreenSplitRows.supports(family, arm != null && arm.pose().half)) {
                materials.textAction(-2, "Redstone (Half)...", 0xFFABCFE8);
                ScreenEditorDialog.vehicleChoices(true, (instrument, label) -> materials.textChoice(
                    instrument.choice, label, "Vehicle Status", 11, 0xFFD8D8D8));
            }
            return materials;
        });
    }

    /**
     * The unsplit picker (key 300) rejects frame finishes whose aspect exceeds 1.01; the split
     * picker (key 320) does not check aspect. Control 3010 sets the picker bounds, and rows are 22
     * px tall.
     */
    private void buildFrames(boolean center) {
        DialogPage section = ScreenEditorDialog.frame(panel, frames); DialogControl control = section.control(3010);
        boolean split = frames.split;
        picker = pickers.computeIfAbsent(split ? 320 : 300, key -> new NativeMaterialPicker(frames.front, id -> {
            ModernFinishCatalog.Entry entry = ModernFinishCatalog.option(id);
            return catalog.validFrame(id) && (split || entry.frame() == null || entry.frame().aspect() <= 1.01);
        }, choice -> { saveFrame(ScreenEditorDialog.front(frames, choice)); rebuild(false); }).sampling(false));
        picker.select(frames.front, false);
        picker.layout(control.x, control.y, control.width, control.height / 22, center);
        addRenderableWidget(picker.searchField());
        for (DialogControl option : section.controls()) if (option.kind != DialogControl.Kind.PICKER) bind(option);
    }

    /**
     * Op 4 carries the whole updated frame settings.
     */
    private void saveFrame(FrameSettings next) { frames = next; emit(4, new NativeScreenFrameEdit(next)); }

    /**
     * Choice -2 also opens the rows page, for slot 2 on the top half or slot 3 on the bottom half.
     */
    private void chooseSplit(boolean bottom, int choice) {
        saveFrame(ScreenEditorDialog.split(frames, bottom, choice));
        if (choice == -2) { slot = bottom ? 3 : 2; rowOffset = 0; page = 5; rebuild(false); }
    }

    /**
     * 3005 and 3006 switch which split half the page shows, re-centering the picker.
     */
    private boolean frameAction(int id) {
        if (ScreenEditorDialog.frameAction(id)) {
            saveFrame(ScreenEditorDialog.toggleFrame(frames, id, catalog.defaultFrame()));
            rebuild(false); return true;
        }
        if (id != 3005 && id != 3006) return false;
        displayBottom = id == 3006; rebuild(true); return true;
    }

    /**
     * Lays instruments in two columns 23 px apart. The third one (count 2) sits in column 0, row 1
     * at top + 80. The button for the current choice is disabled.
     */
    private void buildInstruments() {
        int count = 0, selected = surfaces[slot];
        for (VehicleInstrument instrument : VehicleInstrument.values()) {
            int width = (panel.width - 30) / 2;
            // Instrument buttons carry the id 3600 - choice.
            option(3600 - instrument.choice, panel.left + 12 + count % 2 * (width + 4),
                panel.top + 57 + count / 2 * 23, width, instrument.label, selected != instrument.choice); count++;
        }
    }

    /**
     * Page 6 edits the activation texture (op 3), page 7 the slot surface (op 1). The cached
     * callback reads `page` when called, not when created. Back (581) returns to page 4 from 6 and
     * to the slot's artwork page otherwise.
     */
    private void buildSurfacePicker(boolean center) {
        int value = page == 6 ? activationTexture : surfaces[slot];
        picker = pickers.computeIfAbsent(page, key -> new NativeMaterialPicker(value, ModernFinishCatalog::validChoice, id -> {
            if (page == 6) {
                activationTexture = id; emit(3,
                    new NativeScreenActivationEdit(activationMode, activationState, id,
                        activationPlayback, activationSpeed, inverted));
            } else { surfaces[slot] = id; rowsEnabled[slot] = false;
                emit(1, new NativeScreenSurfaceEdit(slot, id)); }
        }).originalArtwork("block/door_inner"));
        picker.select(value, false); picker.layout(panel.listX, panel.top + 54, panel.listWidth, panel.rows(true), center);
        addRenderableWidget(picker.searchField()); option(581, panel.controlsX, panel.top + 54, 154, "Back", true);
    }

    /**
     * Dialog control 640 maps to action 0 (cycle activation mode) and 641 to action 653 (toggle
     * invert). The transmission widget appears only when slot 0 or slot 1 has rows enabled; the
     * length check covers single-slot menus.
     */
    private void buildRedstone() {
        DialogPage receive = ScreenNotebook.receiver(panel, channelDraft, activationMode, inverted);
        receiveLabel = receive.control(100);
        channels = addRenderableWidget(NativeDialogWidgets.field(receive.control(40), font, 768));
        channels.setResponder(value -> { channelDraft = value; parsedChannels(); });
        for (int id : new int[] { 640, 641 }) {
            int actionId = id == 640 ? 0 : 653;
            Button button = NativeDialogWidgets.button(receive.control(id), ignored -> action(actionId, 1));
            buttons.put(actionId, button); addRenderableWidget(button);
        }
        if (rowsEnabled[0] || rowsEnabled.length > 1 && rowsEnabled[1]) {
            DialogControl anchor = receive.control(198);
            NativeScreenEntity.Transmission settings = menu.tile.transmission();
            transmission = new NativeInlineTransmissionWidget(font, anchor.x, anchor.y,
                anchor.width, settings.channels(), settings.range(), settings.local(),
                (list, range, local) -> emit(6,
                    new NativeScreenTransmissionEdit(list, range, local)));
            addRenderableWidget(transmission.rangeControl());
            addRenderableWidget(transmission.localControl());
        }
    }

    /**
     * Switching slots resets selection and scroll, then both are clamped. With 10 rows and 6
     * visible the offset can reach at most 4. The header title field is shown only outside
     * rows-only menus and for slots that are not halves.
     */
    private void buildRows() {
        java.util.List<NativeScreenRowEdit.Row> values = rows.get(slot);
        if (rowSelectionSlot != slot) { rowSelectionSlot = slot; selectedRow = 0; rowOffset = 0; }
        selectedRow = values.isEmpty() ? -1 : Math.clamp(selectedRow, 0, values.size() - 1);
        NativeScreenRowEdit.Row row = selectedRow < 0 ? null : values.get(selectedRow);
        rowHeader = !menu.rowsOnly() && !NativeScreenSplitRows.half(slot) && !family.half(slot);
        rowListOffset = RedstoneRowsLayout.listOffset(rowHeader);
        rowLayout = RedstoneRowsLayout.standalone(panel.left, panel.top, panel.width, panel.height);
        rowOffset = Math.clamp(rowOffset, 0, Math.max(0, values.size() - rowLayout.visibleRows(rowListOffset)));
        if (rowHeader) {
            DialogControl header = rowLayout.header(titles[slot]);
            titleField = addRenderableWidget(NativeDialogWidgets.field(header, font, 32));
        }
        bind(rowLayout.artwork(panel.top + panel.height, menu.rowsOnly()));
        for (DialogControl option : rowLayout.controls(values.size(), selectedRow,
            menu.rowCapacity(slot), rowKind(row), row == null ? 0 : row.min(), row == null ? 0 : row.max()).controls()) {
            // Button controls are bound directly. Other controls are text fields and need a
            // selected row: 608 is the label (11 chars for sliders, 24 otherwise) and the other is
            // channels (768).
            if (option.kind == DialogControl.Kind.BUTTON) {
                // Row-specific buttons (604 and up) need a selected row.
                if (row == null && option.id >= 604) continue;
                bind(option); continue;
            }
            if (row != null) {
                boolean label = option.id == 608;
                String value = label ? row.label() : row.channels().isEmpty() ? "" : row.channels().toString();
                DialogControl control = new DialogControl(option.id, option.kind, option.x, option.y,
                    option.width, option.height, value, option.enabled);
                EditBox editor = addRenderableWidget(NativeDialogWidgets.field(control, font,
                    label ? row.slider() ? 11 : 24 : 768));
                if (label) rowLabel = editor; else rowChannels = editor;
            }
        }
    }

    // 0 = plain, 1 = slider, 2 = pulse, 3 = status.
    private static int rowKind(NativeScreenRowEdit.Row row) {
        // Status takes priority over slider, and slider over pulse. A null row counts as plain.
        return row == null ? 0 : row.status() ? 3
            : row.slider() ? 1
            : row.pulse() ? 2 : 0;
    }

    /**
     * Short-circuits so nothing is sent while the draft is invalid.
     */
    private boolean applyRows() { return storeRowDraft() && publishRows(); }

    /**
     * Sends op 2 with the slot's title and rows. Returns false when constructing the edit throws
     * `IllegalArgumentException`.
     */
    private boolean publishRows() {
        try { emit(2, new NativeScreenRowEdit(titles[slot], rows.get(slot))); return true; }
        catch (IllegalArgumentException invalid) { return false; }
    }

    /**
     * Handles row buttons 600..606 and consumes the click even when it does nothing. That covers a
     * missing or inactive button, a right-click on 600..603, or an invalid draft. Only 604..606
     * (kind, min, max) react to direction.
     */
    private boolean rowAction(int id, int direction) {
        if (id < 600 || id > 606) return false;
        Button button = buttons.get(id);
        if (button == null || !button.active || direction < 0 && id < 604 || !storeRowDraft()) return true;
        java.util.List<NativeScreenRowEdit.Row> values = rows.get(slot);
        switch (id) {
            case 600 -> {
                // New rows start as plain rows with no channels, min 5 and max 15, and become
                // selected.
                values.add(new NativeScreenRowEdit.Row(RedstoneRowsLayout.newLabel(values.size()),
                    ChannelList.EMPTY, false, false, 5, 15)); selectedRow = values.size() - 1; }
            case 601 -> { values.remove(selectedRow); selectedRow = Math.min(selectedRow, values.size() - 1); }
            case 602, 603 -> {
                int next = selectedRow + (id == 602 ? -1 : 1);
                java.util.Collections.swap(values, selectedRow, next); selectedRow = next; }
            case 604, 605, 606 -> {
                NativeScreenRowEdit.Row row = values.get(selectedRow);
                int kind = rowKind(row), min = row.min(), max = row.max(); String label = row.label();
                if (id == 604) {
                    kind = DialogInput.cycle(kind, 4, direction);
                    // Slider labels have less room; trim until they fit.
                    if (kind == 1) while (label.length() > 11 || font.width(label) > 50)
                        label = label.substring(0, label.length() - 1);
                } else if (id == 605) min = 1 + DialogInput.cycle(min - 1, max - 2, direction);
                else max = min + 2 + DialogInput.cycle(max - min - 2, 14 - min, direction);
                values.set(selectedRow, new NativeScreenRowEdit.Row(label, row.channels(),
                    kind == 1, kind == 2,
                    min, max, kind == 3)); }
        }
        // Scrolls just enough to keep the selection visible. With 6 visible rows and row 8
        // selected, the offset is clamped into 3..8.
        if (selectedRow >= 0) rowOffset = Math.clamp(rowOffset, Math.max(0, selectedRow - rowLayout.visibleRows(rowListOffset) + 1), selectedRow);
        publishRows(); rebuild(false); return true;
    }

    /**
     * Left clicks inside the visible list select the row under the cursor, 20 px per row. At
     * offset 2, a click 45 px below the list top selects row 4. Any click in the area is consumed,
     * even past the last row.
     */
    private boolean rowClicked(double x, double y, int mouse) {
        if (rowLayout == null || mouse != 0 || x < rowLayout.x || x >= rowLayout.listRight()
            || y < rowLayout.listTop(rowListOffset) || y >= rowLayout.rowTop(rowLayout.visibleRows(rowListOffset), rowListOffset)) return false;
        int selected = rowOffset + ((int) y - rowLayout.listTop(rowListOffset)) / 20;
        if (selected < rows.get(slot).size() && selected != selectedRow && storeRowDraft()) { selectedRow = selected; rebuild(false); }
        return true;
    }

    private void renderRows(GuiGraphics graphics) {
        java.util.List<NativeScreenRowEdit.Row> values = rows.get(slot);
        if (titleField != null) graphics.drawString(font, "Header", titleField.getX(), titleField.getY() - 12, 0xDAE8F0, false);
        // Only rows inside the visible window are drawn, each 18 px tall with the selected row
        // highlighted and labels cut to the list text width.
        for (int index = rowOffset; index < Math.min(values.size(), rowOffset + rowLayout.visibleRows(rowListOffset)); index++) {
            int y = rowLayout.rowTop(index - rowOffset, rowListOffset);
            graphics.fill(rowLayout.x, y, rowLayout.listRight(), y + 18, index == selectedRow ? 0xFF365C70 : 0xFF22313E);
            graphics.drawString(font, font.plainSubstrByWidth(values.get(index).label(), rowLayout.listTextWidth()), rowLayout.x + 4, y + 5, 0xE0ECF5, false);
        }
        if (rowLabel == null) return;
        graphics.drawString(font, "Label", rowLayout.right, rowLabel.getY() + 5, 0xDAE8F0, false);
        // Status rows name their channel field "Listen", other kinds "Targets".
        graphics.drawString(font, values.get(selectedRow).status() ? "Listen" : "Targets", rowLayout.right, rowChannels.getY() + 5, 0xDAE8F0, false);
    }

    /**
     * Central dispatcher, and its order matters. Row buttons are handled before drafts are saved.
     * Activation-page playback and speed ids are checked before the general ones. Leaving the rows
     * page through a tab must first publish rows. Arm and frame ids are handled before the generic
     * switch.
     */
    public void action(int id, int direction) {
        if (rowLayout != null && rowAction(id, direction)) return;
        saveDrafts();
        if (id >= 1650 && id < 1654) { selectActivationState(id - 1650); return; }
        if (id >= 660 && id <= 666 && page == family.activationSlot() && activationMode > 0) {
            // 660..662 set playback 0..2, 663..665 set speed 0..2, and 666 sets the texture to -1
            // so the state falls back to the surface texture.
            if (id <= 662) activationPlayback = id - 660;
            else if (id <= 665) activationSpeed = id - 663;
            else activationTexture = -1;
            publishActivation(); rebuild(false); return;
        }
        // Rows must be valid before a tab leaves page 5. A half slot (2 or 3) returns to slot 0 so
        // the next page addresses a real surface.
        if (page == 5 && id >= 90 && id <= 95) {
            if (!applyRows()) return;
            if (NativeScreenSplitRows.half(slot)) slot = 0;
        }
        if (id == 33 && family == ScreenFamily.DIAGONAL && page == 0) {
            // Op 8 carries only the shallow-diagonal flag.
            shallow = !shallow; emit(8, shallow); rebuild(false); return;
        }
        if (arm != null && armAction(id, direction)) return;
        if (frameAction(id)) return;
        // Ids 3601..3639 come from instrument buttons (3600 - choice). Subtracting reverses that:
        // id 3620 gives choice -20.
        if (id > 3600 && id < 3600 + 40) {
            page = slot; chooseStaticSurface(3600 - id); return;
        }
        if (id >= 90 && id <= 90 + 4) { page = id - 90; rebuild(true); return; }
        // Done (also bound to Enter) publishes rows or the display, then flushes pending
        // transmission edits. Any failure keeps the screen open.
        if (id == 20) {
            if (page == 5 ? !applyRows() : !applyDisplay()) return;
            if (transmission != null && !transmission.flush()) return;
            onClose(); return;
        }
        switch (id) {
            // Cycles the activation mode over 3 values.
            case 0 -> activationMode = DialogInput.cycle(activationMode, 3, direction);
            case 1 -> playback = 0;
            case 2 -> playback = 1;
            case 3 -> playback = 2;
            case 10 -> speed = 0;
            case 11 -> speed = 1;
            case 12 -> speed = 2;
            case 104, 30 -> small = !small;
            case 32 -> {
                layout = DialogInput.cycle(layout, 3, direction);
                emit(5, new NativeScreenLayoutEdit(layout));
                rebuild(false); return;
            }
            case 102 -> playback = DialogInput.cycle(playback, 3, direction);
            case 103 -> speed = DialogInput.cycle(speed, 3, direction);
            case 101 -> {
                // Toggling framed swaps the screen id between its option's bare and framed forms.
                // Without an option only the flag changes.
                NativeScreenCatalog.Option option = screenOption(); framed = !framed;
                if (option != null) screen = framed ? option.framed() : option.bare();
            }
            case 110 -> {
                surfaces[slot] = -1; rowsEnabled[slot] = false;
                emit(1, new NativeScreenSurfaceEdit(slot, -1));
                rebuild(false); return; }
            case 111 -> {
                rowsEnabled[slot] = true; emit(1, new NativeScreenSurfaceEdit(
                    slot, -2)); rebuild(false); return; }
            case 112 -> { rowOffset = 0; page = 5; rebuild(false); return; }
            case 113 -> { page = 7; rebuild(false); return; }
            case 118 -> { page = 10; rebuild(false); return; }
            case 114 -> {
                if (!NativeScreenChipInteractions.available(menu.tile, slot)) return;
                surfaces[slot] = -4;
                rowsEnabled[slot] = false;
                emit(1,
                    new NativeScreenSurfaceEdit(slot, -4));
                rebuild(false);
                return;
            }
            case 115 -> {
                if (!NativeScreenChipInteractions.available(menu.tile, slot)) return;
                surfaces[slot] = -5;
                rowsEnabled[slot] = false;
                emit(1,
                    new NativeScreenSurfaceEdit(slot, -5));
                rebuild(false);
                return;
            }
            case 581 -> { page = page == 6 ? 4 : slot == 1 ? 1 : 0; rebuild(false); return; }
            // Tabs in rows-only menus: 592 selects slot 0 and 593 slot 1, after saving the current
            // rows.
            case 592, 593 -> { if (!applyRows()) return;
                slot = id - 592; rowOffset = 0; rebuild(false); return; }
            // Returns from rows to the owning artwork page. Rows-only menus have no other page, so
            // this does nothing there.
            case 580 -> { if (!applyRows() || menu.rowsOnly()) return;
                if (NativeScreenSplitRows.half(slot)) { page = 0; slot = 0; } else page = slot == 1 ? 1 : 0;
                rebuild(false); return; }
            case 650 -> {
                // Mode 1 toggles between states 0 and 3. Other modes step through all four states.
                // The state's stored values are then reloaded.
                activationState = activationMode == 1 ? activationState == 0 ? 3 : 0
                    : DialogInput.cycle(activationState, 4, direction);
                DisplayActivationData data = menu.tile.screenSettings().activation().data();
                activationTexture = data.texture(activationState); activationPlayback = data.playback(activationState);
                activationSpeed = data.speed(activationState);
            }
            // Shifting by one before cycling over 4 gives the range -1..2, where -1 inherits the
            // main value.
            case 651 -> activationPlayback = DialogInput.cycle(activationPlayback + 1, 4, direction) - 1;
            case 652 -> activationSpeed = DialogInput.cycle(activationSpeed + 1, 4, direction) - 1;
            case 653 -> inverted = !inverted;
            case 654 -> { page = 6; rebuild(false); return; }
            default -> { return; }
        }
        // Cases that fall through end here. On the redstone page, `enabled` follows the mode and
        // the activation edit is sent; elsewhere the display is resent. Either way the page is
        // rebuilt.
        if (page == 4) { enabled = activationMode > 0; emit(3,
            new NativeScreenActivationEdit(activationMode, activationState, activationTexture,
                activationPlayback, activationSpeed, inverted)); }
        else applyDisplay(); rebuild(false);
    }

    /**
     * Right-clicks on an active button replay its action with direction -1, stepping cycles
     * backwards. The transmission widget and the row list get the first chance at any click.
     */
    @Override public boolean mouseClicked(double x, double y, int button) {
        if (transmission != null && transmission.mouseClicked(x, y, button)) return true;
        if (rowClicked(x, y, button)) return true;
        if (button == 1) for (var entry : buttons.entrySet()) if (entry.getValue().active && entry.getValue().isMouseOver(x, y))
            { action(entry.getKey(), -1); return true; }
        return picker != null && picker.click(x, y, button) || super.mouseClicked(x, y, button);
    }
    @Override public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        // A focused integer slider takes drags before the picker, so dragging a slider thumb never
        // scrolls the list.
        return NativeIntegerSlider.dragFocused(getFocused(), x, y, button, dx, dy)
            || picker != null && picker.drag(x, y) || super.mouseDragged(x, y, button, dx, dy);
    }
    @Override public boolean mouseReleased(double x, double y, int button) {
        NativeIntegerSlider.releaseFocused(getFocused(), x, y, button);
        if (picker != null) picker.release(); return super.mouseReleased(x, y, button);
    }
    @Override public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        // Each wheel notch moves the row list one row, downward when `vertical` is negative.
        // `buildRows` clamps the upper bound. The event is consumed even when an invalid draft
        // blocks scrolling.
        if (rowLayout != null && vertical != 0) { if (storeRowDraft()) { rowOffset = Math.max(0, rowOffset + (vertical < 0 ? 1 : -1)); rebuild(false); } return true; }
        return picker != null && picker.wheel(x, y, vertical) || super.mouseScrolled(x, y, horizontal, vertical);
    }
    /**
     * Enter and keypad Enter act like Done (action 20) when neither the transmission widget nor
     * the picker claims the key.
     */
    @Override public boolean keyPressed(int key, int scan, int modifiers) {
        if (transmission != null && transmission.specialKey(key)) return true;
        if (picker != null && picker.keyPressed(key, scan, modifiers)) return true;
        // A focused text field keeps the inventory key as typed text instead of closing the editor.
        if (getFocused() instanceof EditBox box && box.canConsumeInput()
            && minecraft.options.keyInventory.matches(key, scan)) return true;
        if (key != GLFW.GLFW_KEY_ENTER && key != GLFW.GLFW_KEY_KP_ENTER) return super.keyPressed(key, scan, modifiers);
        action(20, 1); return true;
    }

    @Override public void renderBackground(GuiGraphics g, int x, int y, float partial) {
        // Dims the whole window before drawing the panel, since `renderBg` draws the dialog
        // itself.
        g.fillGradient(0, 0, this.width, this.height, 0xC0101010, 0xD0101010);
        renderBg(g, partial, x, y);
    }

    @Override protected void renderBg(GuiGraphics g, float partial, int x, int y) {
        NativeDialogVisuals.panel(g, font, title, panel.left, panel.top, panel.width, panel.height, DialogStyle.PROGRAMMABLE);
        if (picker != null) picker.render(g, x, y);
        if (rowLayout != null) renderRows(g);
        if (armPage != null) for (DialogControl control : armPage.controls()) {
            if (control.kind != DialogControl.Kind.LABEL) continue;
            // The range hint label turns into an error while any arm field is out of bounds.
            boolean invalid = control.id == 743 && !invalidArmFields.isEmpty();
            // Label 743 is the range hint, and labels from 742 up use a dimmer colour.
            g.drawString(font, invalid ? DisplayArmDialog.ranges() : control.label, control.x, control.y, invalid ? 0xFF7777 : control.id >= 742 ? 0xAFC1CD : 0xDAE8F0, false);
        }
        if (playbackPage != null) for (DialogControl c : playbackPage.controls()) if (c.kind == DialogControl.Kind.LABEL) g.drawString(font, c.label, c.x, c.y, 0xDAE8F0, false);
        // Pages 4 and 9 draw their receive labels here, as they are labels rather than widgets.
        if (page == 9) g.drawString(font, "Receive channels", panel.left + 12, panel.top + 82, 0xDAE8F0, false);
        if (page == 4 && receiveLabel != null) g.drawString(font, receiveLabel.label,
            receiveLabel.x, receiveLabel.y, 0xDAE8F0, false);
    }

    /**
     * Left empty so the container's default title and inventory labels are not drawn over the
     * dialog.
     */
    @Override protected void renderLabels(GuiGraphics g, int x, int y) {}
    /**
     * The game keeps running while the editor is open.
     */
    @Override public boolean isPauseScreen() { return false; }
}
