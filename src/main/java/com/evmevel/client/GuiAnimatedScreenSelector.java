/*
 * Builds the screen configuration dialog page by page. Every change, whether a page switch, a pick
 * or a toggle, ends in func_73866_w_, which clears the buttons and rebuilds only the widgets of
 * the current page. Which page is shown depends on textureTab, the open row editor (rowSlot) and
 * the activation pane. Settings go into the client tile first; send then ships a full snapshot of
 * them, and texture choices go out as separate surface messages. The channel field lives only on
 * the Redstone page, so its text is committed before anything that discards it.
 */
package com.evmevel.client;

import com.evmevel.blocks.ModBlocks;
import com.evmevel.blocks.ScreenChipSupport;
import com.evmevel.container.ContainerAnimatedScreenSelector;
import com.evmevel.network.MessageSurfaceTexture;
import com.evmevel.network.MessageSyncScreenSelector;
import com.evmevel.network.PacketHandler;
import com.evmevel.redstone.ChannelList;
import com.evmevel.screen.ScreenFamily;
import com.evmevel.tiles.ScreenHousingTextures;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntityDisplayArm;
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
 * The configuration dialog of a programmable screen or housing. Pages (textureTab): 0 the
 * primary surface, 1 the secondary surface of a paired screen, then Sides and Redstone, 10 the
 * frame and 11 the display arm. Edits are applied to the client tile first and then sent.
 */
public class GuiAnimatedScreenSelector extends GuiContainer {
    static final int FRAME_PAGE = 10, ARM_PAGE = 11;
    /**
     * TRIGGER is the button id of the redstone trigger and CHANNELS the control id of the channel
     * field.
     */
    private static final int TRIGGER = 0, CHANNELS = 40;
    private final TileEntityAnimatedScreenSelector tile;
    private final ScreenFamily family;
    private final boolean paired;
    /**
     * Redstone is page 3 when a secondary surface takes page 1, else page 2. Sides is always the
     * page before it.
     */
    private final int redstonePage;
    private ProgrammableDialogLayout layout;
    private int textureTab;
    private ScreenTextureList screenList, inputList, topList, bottomList;
    private HousingTextureList sidesList;
    private GuiTextField channelField;
    private RedstoneActivationButton trigger;
    private FrameAppearancePane framePane;
    private final DisplayActivationPane activationPane;
    private final DisplayArmPane armPane;
    /** The surface whose redstone rows are edited; -1 while none is. */
    private int rowSlot = -1;
    private final NativeRedstoneRowsPane[] rowEditors = new NativeRedstoneRowsPane[2];

    public GuiAnimatedScreenSelector(InventoryPlayer inventory, TileEntityAnimatedScreenSelector tile) {
        super(new ContainerAnimatedScreenSelector(inventory, tile));
        this.tile = tile;
        ResourceLocation id = tile.func_145838_q() == null ? null : tile.func_145838_q().getRegistryName();
        // A tile with no block, or an unknown id, leaves family null. The page logic then falls
        // back to treating slot 1 as the half surface.
        family = id == null ? null : ScreenFamily.fromId(id.func_110623_a());
        paired = family != null && family.secondary;
        redstonePage = paired ? 3 : 2;
        activationPane = new DisplayActivationPane(this, tile, family != null && family.halfPrimary);
        armPane = tile instanceof TileEntityDisplayArm ? new DisplayArmPane((TileEntityDisplayArm) tile) : null;
    }

    @Override
    public void func_73866_w_() {
        // The dialog size is set before the super call because the container centres the dialog
        // from it.
        layout = new ProgrammableDialogLayout(field_146294_l, field_146295_m);
        field_146999_f = layout.width;
        field_147000_g = layout.height;
        super.func_73866_w_();
        // Page-specific widgets are dropped on every rebuild. screenList and inputList are kept,
        // so the new lists can take over their scroll position through keepView.
        field_146292_n.clear();
        channelField = null;
        trigger = null;
        sidesList = null;
        // Falls back to page 0 when an arm page is requested for a tile that has no arm pane.
        if (textureTab == ARM_PAGE && armPane == null) textureTab = 0;
        if (framePane == null) framePane = new FrameAppearancePane(this, tile);
        // The row editor stays open only on its own surface's page while that surface shows redstone rows.
        if (rowSlot >= 0 && (rowSlot != textureTab || !tile.hasRedstoneScreen(rowSlot))) rowSlot = -1;
        com.evmevel.ui.ProgrammableDialogLayout shared = layout.shared();
        field_146292_n.add(ForgeDialogWidgets.button(ScreenEditorDialog.done(shared)));
        if (rowSlot >= 0) {
            rowEditors[rowSlot].init(field_146292_n);
        } else if (textureTab == 0 || paired && textureTab == 1) {
            surfacePage(shared, textureTab);
        } else if (textureTab == redstonePage - 1) {
            sidesList = HousingTextureList.forHousing(layout.listX, shared.top + 54, layout.listWidth,
                    tile.getHousingTexture(), layout.rows(true), null).visibleRows(layout.rows(true)).keepView(sidesList);
        } else if (textureTab == redstonePage) {
            redstonePage(shared);
        } else if (textureTab == FRAME_PAGE) {
            framePane.init(54, field_146292_n);
        } else if (textureTab == ARM_PAGE) {
            armPane.init(layout, field_146292_n);
        }
        // Added last on every page, whichever branch ran above.
        activationPane.init(layout, field_146292_n, textureTab, redstonePage);
    }

    /** Playback and speed, the display frame controls and the artwork picker of one surface. */
    private void surfacePage(com.evmevel.ui.ProgrammableDialogLayout shared, int slot) {
        // Out-of-range stored modes are clamped to 0..2 before reaching the dialog.
        int playback = Math.max(0, Math.min(2, tile.getDisplayMode()));
        for (DialogControl control : ScreenEditorDialog.playback(shared, playback, tile.getAnimationSpeedIndex(),
                ScreenEditorDialog::fallback).controls()) {
            // Labels get no button here.
            if (control.kind != DialogControl.Kind.LABEL) field_146292_n.add(ForgeDialogWidgets.button(control));
        }
        // A half surface picks input panels under console_inputs/ and gets the compact-size
        // toggle. A full surface picks screens, and on slot 0 also gets the display frame
        // controls.
        boolean half = family != null ? family.half(slot) : slot == 1;
        if (half) field_146292_n.add(ForgeDialogWidgets.button(ScreenEditorDialog.compactInputSize(shared, tile.isSmallInput())));
        if (slot == 0 && !half) framePane.initDisplay(field_146292_n);
        int rows = layout.rows(true);
        String current = half ? (slot == 0 ? tile.getInputPanel() : tile.getSecondaryInputPanel()) : tile.getSelectedScreen();
        ScreenTextureList list = new ScreenTextureList(layout.listX, shared.top + 54, layout.listWidth, rows,
                half ? "console_inputs/" + current : current, new String[0], new String[0], true);
        int surface = tile.baseSurfaceTexture(slot);
        // 0 and -1 mean no texture override, so the list keeps its selection by name.
        if (surface != 0 && surface != -1) list.setSelected(surface);
        // Redstone, navigation, vehicle status and the chip are actions: each becomes the surface's texture.
        if (half) list.list().redstoneHalf(() -> pick(slot, TileEntityAnimatedScreenSelector.REDSTONE_SURFACE))
                .vehicleHalf(choice -> pick(slot, choice));
        else list.list().redstone(() -> pick(slot, TileEntityAnimatedScreenSelector.REDSTONE_SURFACE))
                .navigation(() -> pick(slot, TileEntityAnimatedScreenSelector.NAVIGATION_SURFACE))
                .vehicle(choice -> pick(slot, choice));
        // Offered only where ScreenChipSupport reports the chip available for this tile and slot.
        if (ScreenChipSupport.available(tile, slot))
            list.list().chip(() -> pick(slot, TileEntityAnimatedScreenSelector.CHIP_SURFACE));
        list.list().visibleRows(rows);
        if (slot == 0) {
            list.list().keepView(screenList == null ? null : screenList.list());
            screenList = list;
        } else {
            list.list().keepView(inputList == null ? null : inputList.list());
            inputList = list;
        }
    }

    /** The receive channels and the trigger, full width and centred. */
    private void redstonePage(com.evmevel.ui.ProgrammableDialogLayout shared) {
        // The receiver layout is queried twice: once for the channel field's bounds and once, with
        // neutral settings, for where control 32 sits. That position places the trigger button.
        DialogControl field = ScreenNotebook.receiver(shared, "", Math.max(0, Math.min(2, tile.activationMode())),
                tile.isRedstoneInverted()).control(CHANNELS);
        DialogControl button = ScreenNotebook.receiver(shared, "", 0, false).control(32);
        // The field is rebuilt with a blank label and a 256-character limit, then filled from the
        // tile's current channel list.
        channelField = ForgeDialogWidgets.field(new DialogControl(CHANNELS, DialogControl.Kind.FIELD, field.x, field.y,
                field.width, field.height, "", true), field_146289_q, 256);
        ChannelFields.configure(channelField);
        channelField.func_146180_a(ChannelFields.text(tile.getRedstoneChannels()));
        trigger = new RedstoneActivationButton(TRIGGER, button.x, button.y, button.width,
                !tile.isRedstoneEnabled() ? RedstoneActivationButton.MANUAL
                        : tile.isRedstoneInverted() ? RedstoneActivationButton.OFF : RedstoneActivationButton.ON);
        field_146292_n.add(trigger);
    }

    @Override
    public void func_146284_a(GuiButton button) throws IOException {
        int id = button.field_146127_k;
        // Done saves an open row editor, commits channels (which also sends the settings) and
        // closes the screen.
        if (id == ScreenEditorDialog.DONE) {
            if (rowSlot >= 0) rowEditors[rowSlot].save();
            commitChannels();
            field_146297_k.field_71439_g.func_71053_j();
            return;
        }
        // While a row editor is open it sees buttons before every other handler.
        if (rowSlot >= 0) {
            // Artwork saves the rows and returns to the surface's picker.
            if (id == RedstoneRowsLayout.ARTWORK) {
                rowEditors[rowSlot].save();
                rowSlot = -1;
                func_73866_w_();
                return;
            }
            if (rowEditors[rowSlot].action(button)) return;
        }
        if (activationPane.action(button)) {
            // A state tab stands for the activation surface's page.
            if (id >= 650 && id <= 653) textureTab = tile.activationSurfaceSlot();
            // Channels typed before the mode changed are kept, as a page change keeps them.
            commitChannels();
            func_73866_w_();
            return;
        }
        // Page tabs: 197 opens the frame page, 199 the arm page, and 90 + n opens page n. Example:
        // 92 is Sides on a paired screen and Redstone otherwise. Channels are committed first
        // because the rebuild discards the field.
        if (id == 197 || id == 199 || id >= 90 && id <= 90 + redstonePage) {
            commitChannels();
            textureTab = id == 197 ? FRAME_PAGE : id == 199 ? ARM_PAGE : id - 90;
            func_73866_w_();
            return;
        }
        if (textureTab == ARM_PAGE && armPane != null && armPane.action(button)) {
            func_73866_w_();
            return;
        }
        if (framePane != null && framePane.action(button)) {
            func_73866_w_();
            return;
        }
        // Ids 1..3 set display modes 0..2 and 10..12 set speed indexes 0..2.
        if (id >= 1 && id <= 3) {
            tile.setDisplayMode(id - 1);
            send();
        } else if (id >= 10 && id <= 12) {
            tile.setAnimationSpeedIndex(id - 10);
            send();
        } else if (id == ScreenEditorDialog.COMPACT_INPUT_SIZE) {
            tile.setSmallInput(!tile.isSmallInput());
            send();
        } else if (id == TRIGGER) {
            // Manual, then on a signal, then on no signal.
            if (!tile.isRedstoneEnabled()) {
                tile.setRedstoneEnabled(true);
                tile.setRedstoneInverted(false);
            } else if (!tile.isRedstoneInverted()) {
                tile.setRedstoneInverted(true);
            } else {
                tile.setRedstoneEnabled(false);
                tile.setRedstoneInverted(false);
            }
            // commitChannels also sends the new trigger state, because it sends even when the
            // field does not parse.
            commitChannels();
        } else {
            // Unknown ids change nothing and skip the rebuild.
            return;
        }
        func_73866_w_();
    }

    /** Reads the channel field into the tile and sends the settings; an unparsable field is left. */
    private void commitChannels() {
        // Off the Redstone page there is no field, and nothing is sent here.
        if (channelField == null) return;
        ChannelList channels = ChannelFields.parse(channelField);
        if (channels != null) tile.setRedstoneChannels(channels);
        send();
    }

    private void send() {
        // Always the whole settings set, so the server never merges partial edits.
        PacketHandler.INSTANCE.sendToServer(new MessageSyncScreenSelector(tile.func_174877_v(), tile.getSelectedScreen(),
                tile.isRedstoneEnabled(), tile.getDisplayMode(), tile.isFramed(), tile.getAnimationSpeedIndex(),
                tile.getInputPanel()).withRedstoneInverted(tile.isRedstoneInverted())
                .withSecondaryInputPanel(tile.getSecondaryInputPanel()).withSmallInput(tile.isSmallInput())
                .withHousingTexture(tile.getHousingTexture()).withChannels(tile.getRedstoneChannels()));
    }

    /**
     * A pick of screen artwork selects that screen (or input panel); any other finish becomes the
     * surface's texture.
     */
    private void choose(int slot, int choice) {
        // Half and full surfaces decide differently which picks name artwork. A source is compared
        // with a trailing _static removed.
        boolean half = family != null ? family.half(slot) : slot == 1;
        JsonObject entry = ScreenHousingTextures.validChoice(choice) ? ScreenHousingTextures.entry(choice) : null;
        String source = entry != null && entry.has("source")
                ? entry.get("source").getAsString().replaceFirst("_static$", "") : "";
        // Selecting a screen clears the surface override (texture 0) so the screen itself shows.
        // Both the sync and the surface message go out.
        if (!half && ModBlocks.DISPLAY_SCREEN_IDS.contains(source)) {
            tile.setSelectedScreen(source);
            tile.setSurfaceTexture(slot, 0);
            send();
            PacketHandler.INSTANCE.sendToServer(new MessageSurfaceTexture(tile.func_174877_v(), slot, 0));
            return;
        }
        if (half && source.startsWith("console_inputs/")
                && TileEntityAnimatedScreenSelector.isValidInputPanel(source.substring("console_inputs/".length()))) {
            String input = source.substring("console_inputs/".length());
            if (slot == 0) tile.setInputPanel(input);
            else tile.setSecondaryInputPanel(input);
            tile.setSurfaceTexture(slot, 0);
            send();
            PacketHandler.INSTANCE.sendToServer(new MessageSurfaceTexture(tile.func_174877_v(), slot, 0));
            return;
        }
        // Any other choice only sets the surface texture and sends just the surface message.
        tile.setSurfaceTexture(slot, choice);
        PacketHandler.INSTANCE.sendToServer(new MessageSurfaceTexture(tile.func_174877_v(), slot, choice));
    }

    /** Picking Redstone also opens the slot's row editor. */
    private void pick(int slot, int choice) {
        choose(slot, choice);
        // The following rebuild keeps this editor only while the slot is the current page and the
        // tile reports a redstone screen on it.
        if (choice == TileEntityAnimatedScreenSelector.REDSTONE_SURFACE) {
            rowEditors[slot] = new NativeRedstoneRowsPane(this, tile, slot);
            rowSlot = slot;
        }
        func_73866_w_();
    }

    /**
     * Null while a row editor is open or on a page without a picker, so clicks, keys, wheel and
     * drawing skip the list.
     */
    private ScreenTextureList surfaceList() {
        if (rowSlot >= 0) return null;
        return textureTab == 0 ? screenList : paired && textureTab == 1 ? inputList : null;
    }

    @Override
    public void func_73864_a(int x, int y, int mouseButton) throws IOException {
        // The field sees every click first so it can gain or lose focus.
        if (channelField != null) channelField.func_146192_a(x, y, mouseButton);
        if (rowSlot >= 0) {
            if (!rowEditors[rowSlot].click(x, y, mouseButton)) super.func_73864_a(x, y, mouseButton);
            return;
        }
        if (activationPane.active()) {
            activationPane.click(x, y, mouseButton);
            super.func_73864_a(x, y, mouseButton);
            return;
        }
        if (textureTab == FRAME_PAGE && framePane.click(x, y, mouseButton)) return;
        // An arm page click does not stop the checks below.
        if (textureTab == ARM_PAGE && armPane != null) armPane.click(x, y, mouseButton);
        if (textureTab == 0 && framePane.click(x, y, mouseButton)) return;
        ScreenTextureList list = surfaceList();
        if (list != null && list.click(x, y, mouseButton)) {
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
        // A right click on trigger, display-mode, speed or id 30 buttons cycles them through
        // action, the same path as a left click.
        if (GuiOptionCycle.rightClick(field_146297_k, field_146292_n, x, y, mouseButton, this::action, 0, 1, 2, 3, 10, 11,
                12, 30)) return;
        super.func_73864_a(x, y, mouseButton);
    }

    private void action(GuiButton button) {
        try {
            // Calls back into the button handler, which may rebuild the widget list.
            func_146284_a(button);
        } catch (IOException ignored) {
            // Nothing here reads or writes a stream.
        }
    }

    @Override
    public void func_73869_a(char typed, int key) throws IOException {
        // Keys go to the arm pane, then the row editor, then the activation pane, then a focused
        // channel field, then the pickers, and only then to the default handling.
        if (textureTab == ARM_PAGE && armPane != null && armPane.key(typed, key)) return;
        if (rowSlot >= 0 && rowEditors[rowSlot].key(typed, key)) return;
        if (activationPane.key(typed, key)) return;
        if (channelField != null && channelField.func_146206_l()) {
            if (key == Keyboard.KEY_RETURN) {
                commitChannels();
                return;
            }
            // Escape is left for the default handling so it still closes the dialog.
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
        int wheel = Mouse.getEventDWheel();
        if (wheel == 0) return;
        // Raw mouse coordinates are scaled to GUI units, and y is flipped because the raw origin
        // is at the bottom. Example: window 1920x1080, GUI 480x270, raw (960, 0) gives (240, 269).
        // Math.max guards a zero-sized window.
        int x = Mouse.getEventX() * field_146294_l / Math.max(1, field_146297_k.field_71443_c);
        int y = field_146295_m - Mouse.getEventY() * field_146295_m / Math.max(1, field_146297_k.field_71440_d) - 1;
        // Any wheel amount becomes a single step up or down.
        int delta = wheel > 0 ? 1 : -1;
        if (rowSlot >= 0) rowEditors[rowSlot].wheel(delta);
        else if (activationPane.active()) activationPane.wheel(x, y, delta);
        else if (textureTab == FRAME_PAGE || textureTab == 0) framePane.wheel(x, y, delta);
        // The pickers get the wheel even after a pane above has handled it.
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
        if (channelField != null) channelField.func_146178_a();
        if (rowSlot >= 0) rowEditors[rowSlot].update();
        if (textureTab == ARM_PAGE && armPane != null) armPane.tick();
    }

    /** A channel list typed but not yet confirmed is kept when the dialog closes. */
    @Override
    public void func_146281_b() {
        super.func_146281_b();
        // Commits only when the field text differs from the tile's channels, so an untouched field
        // sends nothing on close.
        if (channelField != null && !ChannelFields.text(tile.getRedstoneChannels()).equals(channelField.func_146179_b())) {
            commitChannels();
        }
    }

    @Override
    public boolean func_73868_f() {
        return false;
    }

    @Override
    protected void func_146976_a(float partialTicks, int mouseX, int mouseY) {
        // Both gradient colours are equal, which gives a flat, translucent panel.
        func_73733_a(field_147003_i, field_147009_r, field_147003_i + field_146999_f, field_147009_r + field_147000_g,
                0xE0101010, 0xE0101010);
    }

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        func_146276_q_();
        super.func_73863_a(mouseX, mouseY, partialTicks);
        ScreenTextureList list = surfaceList();
        // The activation pane and the surface list share an area; only one draws.
        if (activationPane.active()) activationPane.draw(mouseX, mouseY);
        else if (list != null) list.draw(field_146289_q, mouseX, mouseY);
        if (sidesList != null) sidesList.draw(field_146289_q, mouseX, mouseY);
        if (rowSlot >= 0) rowEditors[rowSlot].draw();
        else if (textureTab == FRAME_PAGE || textureTab == 0) framePane.draw(mouseX, mouseY);
        if (channelField != null) channelField.func_146194_f();
        if (textureTab == ARM_PAGE && armPane != null) {
            armPane.draw();
            armPane.drawFields();
        }
    }
}
