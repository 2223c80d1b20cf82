/*
 * Settings dialog for input-panel tiles and the diagonal half console, rebuilt from scratch by
 * func_73866_w_ whenever something changes. textureTab and rowSlot decide the page, and only that
 * page's widgets exist after a rebuild; Done and the activation pane are added every time. Clicks,
 * keys, wheel and drags are offered in turn to the row editor, the activation pane and the page
 * widgets before super or GuiOptionCycle sees them. Edits land on the client tile first, then go
 * out as the full settings through send() or as one surface texture message.
 */
package com.evmevel.client;

import com.evmevel.container.ContainerAnimatedScreenSelector;
import com.evmevel.network.MessageSurfaceTexture;
import com.evmevel.network.MessageSyncScreenSelector;
import com.evmevel.network.PacketHandler;
import com.evmevel.redstone.ChannelList;
import com.evmevel.screen.ScreenFamily;
import com.evmevel.tiles.ScreenHousingTextures;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.ui.DialogControl;
import com.evmevel.ui.RedstoneRowsLayout;
import com.evmevel.ui.ScreenEditorDialog;
import com.evmevel.ui.ScreenNotebook;

import com.google.gson.JsonObject;

import java.io.IOException;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.gui.inventory.GuiContainer;
import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.util.ResourceLocation;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

/**
 * The configuration dialog of a programmable input panel and of the diagonal half console. Pages
 * (textureTab): 0 the input panel artwork with its size, then the sides (housing) and the redstone
 * page, 10 the frame; the activation states take the input page while an activation mode is set.
 * Edits are applied to the client tile first and then sent.
 */
public final class GuiProgrammableInput extends GuiContainer {
    private static final int FRAME_PAGE = 10;
    /**
     * Id of the redstone trigger button, and the control index the channel field takes its bounds
     * from.
     */
    private static final int TRIGGER = 0, CHANNELS = 40;
    private final TileEntityAnimatedScreenSelector tile;
    private final ScreenFamily family;
    private final boolean paired;
    /**
     * Redstone is page 2, or page 3 when a second panel exists. Sides is always the page just
     * before it, and the frame uses 10.
     */
    private final int redstonePage;
    private ProgrammableDialogLayout layout;
    /**
     * Current page, set only by the tab buttons and kept across rebuilds.
     */
    private int textureTab;
    /**
     * These outlive rebuilds so each fresh list can take over its predecessor's view through
     * keepView.
     */
    private ScreenTextureList primaryList, secondaryList;
    private HousingTextureList sidesList;
    private GuiTextField channelField;
    private FrameAppearancePane framePane;
    private final DisplayActivationPane activationPane;
    /** The surface whose redstone rows are edited; -1 while none is. */
    private int rowSlot = -1;
    /**
     * Indexed by surface slot; pick() puts a fresh editor here on every Redstone pick.
     */
    private final NativeRedstoneRowsPane[] rowEditors = new NativeRedstoneRowsPane[2];

    public GuiProgrammableInput(InventoryPlayer inventory, TileEntityAnimatedScreenSelector tile) {
        super(new ContainerAnimatedScreenSelector(inventory, tile));
        this.tile = tile;
        ResourceLocation id = tile.func_145838_q() == null ? null : tile.func_145838_q().getRegistryName();
        // Null when the tile reports no block; paired is then false, and half() counts every slot
        // as a half input.
        family = id == null ? null : ScreenFamily.fromId(id.func_110623_a());
        paired = family != null && family.secondary;
        redstonePage = paired ? 3 : 2;
        activationPane = new DisplayActivationPane(this, tile, true);
    }

    /** The artwork or sides list of the open page; null on the other pages. */
    public HousingTextureList materialPicker() {
        // Null while a row editor is open or the page has no list.
        ScreenTextureList list = surfaceList();
        return list != null ? list.list() : sidesList;
    }

    private boolean half(int slot) { return family != null ? family.half(slot) : true; }

    @Override
    public void func_73866_w_() {
        // Layout and dialog size follow the current screen size and are set on every rebuild,
        // before the super call.
        layout = new ProgrammableDialogLayout(field_146294_l, field_146295_m);
        field_146999_f = layout.width;
        field_147000_g = layout.height;
        super.func_73866_w_();
        Keyboard.enableRepeatEvents(true);
        // Everything page-specific is cleared, and only the current page's branch recreates it, so
        // null fields mean their page is closed.
        field_146292_n.clear();
        channelField = null;
        sidesList = null;
        // Created once and kept for the dialog's lifetime.
        if (framePane == null) framePane = new FrameAppearancePane(this, tile);
        // The row editor stays open only on its own surface's page while that surface shows redstone rows.
        if (rowSlot >= 0 && (rowSlot != textureTab || !tile.hasRedstoneScreen(rowSlot))) rowSlot = -1;
        com.evmevel.ui.ProgrammableDialogLayout shared = layout.shared();
        // The Done button is always the first control added.
        field_146292_n.add(ForgeDialogWidgets.button(ScreenEditorDialog.done(shared)));
        if (rowSlot >= 0) {
            rowEditors[rowSlot].init(field_146292_n);
        } else if (textureTab == 0 || paired && textureTab == 1) {
            surfacePage(shared, textureTab);
        } else if (textureTab == redstonePage - 1) {
            sidesList = HousingTextureList.forHousing(layout.listX, shared.top + 54, layout.listWidth,
                    tile.getHousingTexture(), layout.rows(true), null).visibleRows(layout.rows(true));
        } else if (textureTab == redstonePage) {
            redstonePage(shared);
        } else if (textureTab == FRAME_PAGE) {
            framePane.init(54, field_146292_n);
        }
        // Added after the page's controls on every page, with textureTab and redstonePage passed
        // in.
        activationPane.init(layout, field_146292_n, textureTab, redstonePage);
    }

    /** The size of the input (for a half input) and the artwork picker of one panel. */
    private void surfacePage(com.evmevel.ui.ProgrammableDialogLayout shared, int slot) {
        boolean half = half(slot);
        // The size toggle is shown only for slot 0 of a half input, and for neither HALF_CONSOLE
        // nor HALF_DIAGONAL.
        if (half && slot == 0 && family != ScreenFamily.HALF_CONSOLE && family != ScreenFamily.HALF_DIAGONAL)
            field_146292_n.add(ForgeDialogWidgets.button(ScreenEditorDialog.compactInputSize(shared, tile.isSmallInput())));
        int rows = layout.rows(true);
        // A half slot names its input panel, which is listed under the "console_inputs/" prefix;
        // other slots name the selected screen.
        String current = half ? (slot == 0 ? tile.getInputPanel() : tile.getSecondaryInputPanel()) : tile.getSelectedScreen();
        ScreenTextureList list = new ScreenTextureList(layout.listX, shared.top + 54, layout.listWidth, rows,
                half ? "console_inputs/" + current : current, new String[0], new String[0], true);
        int surface = tile.baseSurfaceTexture(slot);
        // The stored texture is selected in the list unless it is 0 or -1.
        if (surface != 0 && surface != -1) list.setSelected(surface);
        // The Redstone entry of the list leads to pick() with REDSTONE_SURFACE for this slot.
        list.list().redstoneHalf(() -> pick(slot, TileEntityAnimatedScreenSelector.REDSTONE_SURFACE)).visibleRows(rows);
        ScreenTextureList previous = slot == 0 ? primaryList : secondaryList;
        list.list().keepView(previous == null ? null : previous.list());
        if (slot == 0) primaryList = list;
        else secondaryList = list;
    }

    /** The receive channels and the trigger, full width and centred. */
    private void redstonePage(com.evmevel.ui.ProgrammableDialogLayout shared) {
        // The tile's mode is clamped to 0..2 for the layout, so 4 is laid out as 2 and -3 as 0.
        DialogControl field = ScreenNotebook.receiver(shared, "", Math.max(0, Math.min(2, tile.activationMode())),
                tile.isRedstoneInverted()).control(CHANNELS);
        // A second receiver with fixed mode 0 and no inversion gives control 32, the trigger's
        // spot, independent of the tile's state.
        DialogControl button = ScreenNotebook.receiver(shared, "", 0, false).control(32);
        // Takes only the bounds of control CHANNELS; the tile's channels are written into it two
        // lines later.
        channelField = ForgeDialogWidgets.field(new DialogControl(CHANNELS, DialogControl.Kind.FIELD, field.x, field.y,
                field.width, field.height, "", true), field_146289_q, 256);
        ChannelFields.configure(channelField);
        channelField.func_146180_a(ChannelFields.text(tile.getRedstoneChannels()));
        // MANUAL when redstone is disabled, otherwise OFF if inverted and ON if not.
        field_146292_n.add(new RedstoneActivationButton(TRIGGER, button.x, button.y, button.width,
                !tile.isRedstoneEnabled() ? RedstoneActivationButton.MANUAL
                        : tile.isRedstoneInverted() ? RedstoneActivationButton.OFF : RedstoneActivationButton.ON));
    }

    /**
     * The first handler that claims the button ends the call, in this order: Done, the row editor,
     * the activation pane, tabs, the frame pane, then the size toggle and the trigger.
     */
    @Override
    protected void func_146284_a(GuiButton button) throws IOException {
        int id = button.field_146127_k;
        // Saves any open rows and typed channels, then closes through the player's func_71053_j.
        if (id == ScreenEditorDialog.DONE) {
            if (rowSlot >= 0) rowEditors[rowSlot].save();
            commitChannels();
            field_146297_k.field_71439_g.func_71053_j();
            return;
        }
        if (rowSlot >= 0) {
            // Artwork saves the rows and returns to the surface's picker.
            if (id == RedstoneRowsLayout.ARTWORK) {
                rowEditors[rowSlot].save();
                rowSlot = -1;
                func_73866_w_();
                return;
            }
            // Anything the row editor leaves unclaimed continues to the handlers below.
            if (rowEditors[rowSlot].action(button)) return;
        }
        if (activationPane.action(button)) {
            // Channels typed before the mode changed are kept, as a page change keeps them.
            commitChannels();
            func_73866_w_();
            return;
        }
        // 197 maps to FRAME_PAGE, and 90 to 90 + redstonePage map to page id - 90; for example, 91
        // opens sides without a second panel but panel 1 with one. channelField disappears on
        // rebuild, so its text is committed first.
        if (id == 197 || id >= 90 && id <= 90 + redstonePage) {
            commitChannels();
            textureTab = id == 197 ? FRAME_PAGE : id - 90;
            func_73866_w_();
            return;
        }
        if (framePane != null && framePane.action(button)) {
            func_73866_w_();
            return;
        }
        // The flipped flag is sent now; the rebuild below passes the new value to the toggle's
        // label.
        if (id == ScreenEditorDialog.COMPACT_INPUT_SIZE) {
            tile.setSmallInput(!tile.isSmallInput());
            send();
        } else if (id == TRIGGER) {
            // Manual, then on a signal, then on no signal; a right click runs the cycle backwards.
            boolean enabled = tile.isRedstoneEnabled(), inverted = tile.isRedstoneInverted();
            // Manual is 0, on a signal 1 and on no signal 2. With direction 1, mode 2 wraps to 0;
            // with -1, mode 0 becomes floorMod(-1, 3) = 2.
            int mode = !enabled ? 0 : inverted ? 2 : 1;
            mode = Math.floorMod(mode + GuiOptionCycle.direction(), 3);
            tile.setRedstoneEnabled(mode != 0);
            tile.setRedstoneInverted(mode == 2);
            // Only the redstone page shows the trigger, and channelField exists there, so this is
            // also what sends the new flags.
            commitChannels();
        } else {
            // Any other id leaves the tile alone and does not rebuild.
            return;
        }
        func_73866_w_();
    }

    /** Reads the channel field into the tile and sends the settings; an unparsable field is left. */
    private void commitChannels() {
        // With no field nothing is sent. If parsing fails, the tile keeps its channels but the
        // settings are still sent.
        if (channelField == null) return;
        ChannelList channels = ChannelFields.parse(channelField);
        if (channels != null) tile.setRedstoneChannels(channels);
        send();
    }

    private void send() {
        // The full snapshot goes out every time; for DIAGONAL, the small-input value carries the
        // shallow-diagonal flag instead.
        PacketHandler.INSTANCE.sendToServer(new MessageSyncScreenSelector(tile.func_174877_v(), tile.getSelectedScreen(),
                tile.isRedstoneEnabled(), tile.getDisplayMode(), tile.isFramed(), tile.getAnimationSpeedIndex(),
                tile.getInputPanel()).withRedstoneInverted(tile.isRedstoneInverted())
                .withSecondaryInputPanel(tile.getSecondaryInputPanel())
                .withSmallInput(family == ScreenFamily.DIAGONAL ? tile.isShallowDiagonalScreen() : tile.isSmallInput())
                .withHousingTexture(tile.getHousingTexture()).withChannels(tile.getRedstoneChannels()));
    }

    /** A pick of input artwork selects that input panel; any other finish becomes the panel's texture. */
    private void choose(int slot, int choice) {
        // An invalid choice yields an empty source, so it always becomes a plain texture below.
        JsonObject entry = ScreenHousingTextures.validChoice(choice) ? ScreenHousingTextures.entry(choice) : null;
        // A final "_static" is removed, so the source "console_inputs/y_static" selects input
        // panel "y".
        String source = entry != null && entry.has("source")
                ? entry.get("source").getAsString().replaceFirst("_static$", "") : "";
        if (half(slot) && source.startsWith("console_inputs/")
                && TileEntityAnimatedScreenSelector.isValidInputPanel(source.substring("console_inputs/".length()))) {
            String input = source.substring("console_inputs/".length());
            if (slot == 0) tile.setInputPanel(input);
            else tile.setSecondaryInputPanel(input);
            // Selecting an input panel resets the slot's texture to 0, and both the settings and a
            // surface message with 0 are sent.
            tile.setSurfaceTexture(slot, 0);
            send();
            PacketHandler.INSTANCE.sendToServer(new MessageSurfaceTexture(tile.func_174877_v(), slot, 0));
            return;
        }
        // Everything else, REDSTONE_SURFACE included, is stored as the slot's texture with a
        // surface message only.
        tile.setSurfaceTexture(slot, choice);
        PacketHandler.INSTANCE.sendToServer(new MessageSurfaceTexture(tile.func_174877_v(), slot, choice));
    }

    /** Picking Redstone sets the surface and opens the slot's row editor. */
    private void pick(int slot, int choice) {
        choose(slot, choice);
        // Always a new editor for the slot. The rebuild keeps it open only if the slot is the
        // current page and the tile now reports a redstone screen there.
        rowEditors[slot] = new NativeRedstoneRowsPane(this, tile, slot);
        rowSlot = slot;
        func_73866_w_();
    }

    private ScreenTextureList surfaceList() {
        if (rowSlot >= 0) return null;
        // Tab 1 shows slot 1's list only when paired; otherwise tab 1 is the sides page.
        return textureTab == 0 ? primaryList : paired && textureTab == 1 ? secondaryList : null;
    }

    @Override
    protected void func_73864_a(int x, int y, int mouseButton) throws IOException {
        // The channel field is handed every click before anything else can claim it.
        if (channelField != null) channelField.func_146192_a(x, y, mouseButton);
        if (rowSlot >= 0) {
            // While the row editor is open, its unclaimed clicks go to super and the rest is
            // skipped.
            if (!rowEditors[rowSlot].click(x, y, mouseButton)) super.func_73864_a(x, y, mouseButton);
            return;
        }
        if (activationPane.active()) {
            activationPane.click(x, y, mouseButton);
            // Both pane and super receive the click; lists and right-click cycling do not.
            super.func_73864_a(x, y, mouseButton);
            return;
        }
        if (textureTab == FRAME_PAGE && framePane.click(x, y, mouseButton)) return;
        ScreenTextureList list = surfaceList();
        if (list != null && list.click(x, y, mouseButton)) {
            // A claimed click is consumed even without a pick; only a pick stores the selection
            // and rebuilds.
            if (list.picked()) {
                choose(textureTab, list.selected());
                func_73866_w_();
            }
            return;
        }
        if (sidesList != null && sidesList.click(x, y, mouseButton)) {
            if (sidesList.picked()) {
                tile.setHousingTexture(sidesList.selected());
                send();
                func_73866_w_();
            }
            return;
        }
        // Only the trigger and the size toggle can be cycled by a right click.
        if (GuiOptionCycle.rightClick(field_146297_k, field_146292_n, x, y, mouseButton, this::action, TRIGGER,
                ScreenEditorDialog.COMPACT_INPUT_SIZE)) return;
        super.func_73864_a(x, y, mouseButton);
    }

    /**
     * Calls func_146284_a with its IOException swallowed, for use as the right-click callback.
     */
    private void action(GuiButton button) {
        try {
            func_146284_a(button);
        } catch (IOException ignored) {
            // Nothing here reads or writes a stream.
        }
    }

    @Override
    protected void func_73869_a(char typed, int key) throws IOException {
        // Key order is row editor, activation pane, focused channel field, surface list, then
        // sides search; the first consumer ends the chain.
        if (rowSlot >= 0 && rowEditors[rowSlot].key(typed, key)) return;
        if (activationPane.key(typed, key)) return;
        if (channelField != null && channelField.func_146206_l()) {
            // Enter commits and sends the channels instead of being typed into the field.
            if (key == Keyboard.KEY_RETURN || key == Keyboard.KEY_NUMPADENTER) {
                commitChannels();
                return;
            }
            // Escape is never offered to the field, so it always continues down the chain.
            if (key != Keyboard.KEY_ESCAPE && channelField.func_146201_a(typed, key)) return;
        }
        ScreenTextureList list = surfaceList();
        if (list != null && list.key(typed, key)) return;
        if (sidesList != null && sidesList.searchKey(typed, key)) return;
        super.func_73869_a(typed, key);
    }

    @Override
    public void func_146274_d() throws IOException {
        super.func_146274_d();
        // Only the sign matters: any positive wheel value is one step up, any negative one a step
        // down.
        int wheel = Mouse.getEventDWheel();
        if (wheel == 0) return;
        // Display pixels are scaled to screen units and y is flipped from bottom-up. With a
        // 1280x720 display and a 640x360 screen, event (640, 720) gives (320, -1). Math.max avoids
        // division by zero.
        int x = Mouse.getEventX() * field_146294_l / Math.max(1, field_146297_k.field_71443_c);
        int y = field_146295_m - Mouse.getEventY() * field_146295_m / Math.max(1, field_146297_k.field_71440_d) - 1;
        int delta = wheel > 0 ? 1 : -1;
        if (rowSlot >= 0) rowEditors[rowSlot].wheel(delta);
        else if (activationPane.active()) activationPane.wheel(x, y, delta);
        else if (textureTab == FRAME_PAGE) framePane.wheel(x, y, delta);
        // The surface and sides lists also scroll after the chain above, and the surface list is
        // null while a row editor is open.
        ScreenTextureList list = surfaceList();
        if (list != null) list.wheel(x, y, delta);
        if (sidesList != null) sidesList.wheel(x, y, delta);
    }

    @Override
    protected void func_146273_a(int x, int y, int button, long elapsed) {
        super.func_146273_a(x, y, button, elapsed);
        ScreenTextureList list = surfaceList();
        if (list != null) list.drag(y);
        if (sidesList != null) sidesList.drag(y);
        // Frame and activation panes receive every drag and release regardless of the page.
        framePane.drag(y);
        activationPane.drag(y);
    }

    @Override
    protected void func_146286_b(int x, int y, int state) {
        super.func_146286_b(x, y, state);
        ScreenTextureList list = surfaceList();
        if (list != null) list.release();
        if (sidesList != null) sidesList.release();
        framePane.release();
        activationPane.release();
    }

    @Override
    public void func_73876_c() {
        super.func_73876_c();
        // Ticks the channel field and the open row editor.
        if (channelField != null) channelField.func_146178_a();
        if (rowSlot >= 0) rowEditors[rowSlot].update();
    }

    @Override
    public void func_146281_b() {
        super.func_146281_b();
        // Undoes the key repeat enabled on each rebuild.
        Keyboard.enableRepeatEvents(false);
    }

    @Override
    public boolean func_73868_f() {
        return false;
    }

    @Override
    protected void func_146976_a(float partialTicks, int mouseX, int mouseY) {
        func_73733_a(field_147003_i, field_147009_r, field_147003_i + field_146999_f, field_147009_r + field_147000_g,
                0xE0101010, 0xE0101010);
        DialogHeader.logo(field_147003_i, field_147009_r, field_146999_f);
    }

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        // After super, the activation pane is drawn in the surface list's place and the row editor
        // in the frame pane's place, and the channel field is drawn last, over everything.
        func_146276_q_();
        super.func_73863_a(mouseX, mouseY, partialTicks);
        ScreenTextureList list = surfaceList();
        if (activationPane.active()) activationPane.draw(mouseX, mouseY);
        else if (list != null) list.draw(field_146289_q, mouseX, mouseY);
        if (sidesList != null) sidesList.draw(field_146289_q, mouseX, mouseY);
        if (rowSlot >= 0) rowEditors[rowSlot].draw();
        else if (textureTab == FRAME_PAGE) framePane.draw(mouseX, mouseY);
        if (channelField != null) channelField.func_146194_f();
    }
}
