/*
 * Adds activation-state controls and a texture picker to the shared display dialog on the client.
 * init runs whenever the dialog's buttons are built. It decides whether the pane is active (mode
 * above 0 and the current page is the tile's activation surface slot), adds redstone receiver
 * controls and remapped tab buttons, and, when active, hides unrelated buttons and adds the picker
 * and playback/speed controls. action and click turn presses into edits through save, which
 * applies them to the tile locally and sends the same values to the server. The selected state and
 * the picker's last state and mode persist across init calls, so a rebuild keeps the user's
 * choice.
 */
package com.evmevel.client;

import com.evmevel.network.MessageDisplayActivation;
import com.evmevel.network.PacketHandler;
import com.evmevel.screen.ScreenFamily;
import com.evmevel.tiles.DisplayEditGroups;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntityDisplayArm;
import com.evmevel.ui.DialogControl;
import com.evmevel.ui.DialogPage;
import com.evmevel.ui.ScreenNotebook;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.inventory.GuiContainer;
import net.minecraft.util.ResourceLocation;

/** Interactive/world-state activation controls for the shared display dialog. */
final class DisplayActivationPane {
    private final GuiContainer host; private final TileEntityAnimatedScreenSelector tile; private final boolean input;
    /**
     * selected is the activation state being edited, or -1 before any is chosen.
     */
    private HousingTextureList picker; private ProgrammableDialogLayout layout; private int selected = -1;
    /**
     * pickerState and pickerMode record which state and mode the picker last showed, so the
     * selection is only scrolled into view when one of them changes.
     */
    private boolean active; private int pickerState = -1; private int pickerMode = -1;

    DisplayActivationPane(GuiContainer host, TileEntityAnimatedScreenSelector tile, boolean input) {
        this.host = host; this.tile = tile; this.input = input;
    }
    boolean active() { return active; }

    void init(ProgrammableDialogLayout layout, List<GuiButton> buttons, int page, int redstonePage) {
        this.layout = layout; int mode = tile.activationMode(); active = mode > 0 && page == tile.activationSurfaceSlot();
        // Mode 1 only offers states 0 and 3 and defaults to 3; other modes default to 0. For
        // example, entering mode 1 with state 1 selected switches to 3.
        if (active && (selected < 0 || (mode == 1 && selected != 0 && selected != 3)))
            selected = mode == 1 ? 3 : 0;
        boolean paired = redstonePage == 3; boolean upperFirst = tile.activationSurfaceSlot() == 1;
        net.minecraft.util.ResourceLocation registeredId = tile.func_145838_q().getRegistryName();
        com.evmevel.screen.ScreenFamily family = registeredId == null ? null
            : com.evmevel.screen.ScreenFamily.fromId(registeredId.func_110623_a());
        // When the block has no known screen family, primary controls are shown for input dialogs
        // or when the upper surface comes first.
        boolean primaryControls = family == null ? upperFirst || input
            : com.evmevel.ui.ScreenNotebook.primaryControls(family);
        // For example, with redstonePage 3: page 2 gives tab 92, page 3 gives 94, page 0 gives 90,
        // and pages 10 and 11 give 93 and 95.
        int selectedTab = page == 10 ? 93 : page == 11 ? 95
            : page == redstonePage ? 94 : page == redstonePage - 1 ? 92 : 90 + page;
        if (page == redstonePage) {
            // The redstone page hides button 0 and adds the receiver mode (640) and inversion
            // (641) controls, ahead of the tabs: their number changes with the mode, and the press
            // that rebuilds the buttons must not find the mode button again further down the list.
            for (GuiButton b : buttons) if (b.field_146127_k == 0) b.field_146125_m = false;
            DialogPage receive = ScreenNotebook.receiver(layout.shared(), "", mode, tile.isRedstoneInverted());
            buttons.add(ForgeDialogWidgets.button(receive.control(640)));
            buttons.add(ForgeDialogWidgets.button(receive.control(641)));
        }
        for (DialogControl c : ScreenNotebook.tabs(layout.shared(), primaryControls, paired,
                upperFirst, tile instanceof TileEntityDisplayArm, selectedTab,
                tile.activationSurfaceSlot(), mode, selected).controls()) {
            // Notebook ids are mapped to this dialog's button ids: 1650 and above shift down to
            // the 650 range (1652 becomes 652, a state button), 93 and 95 become 197 and 199, and
            // 92 and 94 follow the redstone page. With redstonePage 3, 92 stays 92 and 94 becomes
            // 93.
            int id = c.id >= 1650 ? 650 + c.id - 1650 : c.id == 93 ? 197 : c.id == 95 ? 199
                : c.id == 92 ? 90 + redstonePage - 1 : c.id == 94 ? 90 + redstonePage : c.id;
            buttons.add(ForgeDialogWidgets.button(new DialogControl(id, c.kind, c.x, c.y, c.width, c.height, c.label, c.enabled)));
        }
        // An inactive pane leaves the normal page controls untouched.
        if (!active) return;
        // While active, only the tabs, the state buttons 650–653 and buttons 20, 30 and 3004 stay
        // visible, so the picker can take over the page area.
        for (GuiButton b : buttons) {
            if ((b.field_146127_k >= 90 && b.field_146127_k <= 93) || b.field_146127_k == 197
                    || b.field_146127_k == 199
                    || (b.field_146127_k >= 650 && b.field_146127_k <= 653)
                    || b.field_146127_k == 20 || b.field_146127_k == 30 || b.field_146127_k == 3004) continue;
            b.field_146125_m = false;
        }
        // The picker lists general textures, plus artwork for input dialogs or display textures
        // otherwise. A custom value is saved with the state's current playback and speed.
        picker = new HousingTextureList(layout.listX, layout.top + 54, layout.listWidth, tile.activationTexture(selected),
            8, null, value -> HousingTextureList.generalTexture(value)
                || (input ? ScreenTextureList.artwork(value, true) : HousingTextureList.displayTexture(value)))
            .visibleRows(layout.rows(true)).keepView(picker)
            .custom(value -> save(value, tile.activationPlayback(selected), tile.activationSpeed(selected)));
        if (pickerState != selected || pickerMode != mode) picker.revealSelected();
        pickerState = selected; pickerMode = mode;
        // sharedRows holds when the state has no texture of its own and the base surface texture
        // is -2.
        boolean sharedRows = tile.activation.texture(selected) < 0
            && tile.baseSurfaceTexture(tile.activationSurfaceSlot()) == -2;
        // This runs after the hiding pass, so it only sees button 30 if it stayed visible.
        boolean sizeChoice = buttons.stream().anyMatch(b -> b.field_146127_k == 30
            && b.field_146125_m);
        // Label controls are skipped because only buttons are added here.
        for (DialogControl c : ScreenNotebook.stateControls(layout.shared(), tile.activationPlayback(selected),
                tile.activationSpeed(selected), sharedRows, tile.activation.texture(selected) >= 0, input,
                sizeChoice).controls())
            if (c.kind != DialogControl.Kind.LABEL) buttons.add(ForgeDialogWidgets.button(c));
    }

    /**
     * Returns true when the press belongs to this pane. For example, button 664 saves speed 1 and
     * keeps the current texture and playback, while 666 clears the texture with -1.
     */
    boolean action(GuiButton button) {
        if (button.field_146127_k >= 650 && button.field_146127_k <= 653) selected = button.field_146127_k - 650;
        else if (button.field_146127_k == 641) {
            tile.setRedstoneInverted(!tile.isRedstoneInverted());
            // Toggling inversion resaves state 0 unchanged so the server receives the new
            // inversion flag.
            save(tile.activationMode(), 0, tile.activation.texture(0),
                tile.activation.playback(0), tile.activation.speed(0));
        }
        else if (button.field_146127_k == 640) {
            int mode = GuiOptionCycle.next(tile.activationMode(), 3);
            save(mode, 0, tile.activation.texture(0), tile.activation.playback(0), tile.activation.speed(0));
            // Clearing the selection in mode 0 lets the next active init choose the default state
            // again.
            if (mode == 0) selected = -1;
        }
        else if (button.field_146127_k == 666) save(-1, tile.activationPlayback(selected), tile.activationSpeed(selected));
        else if (button.field_146127_k >= 660 && button.field_146127_k <= 662) save(tile.activation.texture(selected), button.field_146127_k - 660, tile.activationSpeed(selected));
        else if (button.field_146127_k >= 663 && button.field_146127_k <= 665) save(tile.activation.texture(selected), tile.activationPlayback(selected), button.field_146127_k - 663);
        else return false;
        return true;
    }

    /**
     * Edits the selected state under the current mode.
     */
    private void save(int texture, int playback, int speed) { save(tile.activationMode(), selected, texture, playback, speed); }
    private void save(int mode, int state, int texture, int playback, int speed) {
        // The edit is applied locally first, with a filter that accepts every target, and then the
        // same values go to the server; the inversion flag is always read from the tile.
        DisplayEditGroups.apply(tile, mode, state, texture, playback, speed, tile.isRedstoneInverted(), target -> true);
        PacketHandler.INSTANCE.sendToServer(new MessageDisplayActivation(tile.func_174877_v(),
            mode, state, texture, playback, speed, tile.isRedstoneInverted()));
    }
    void click(int x, int y, int button) {
        // Saves only when the click actually picked a texture, not on scrolling or searching.
        if (picker.click(x, y, button) && picker.picked()) save(picker.selected(), tile.activationPlayback(selected), tile.activationSpeed(selected));
    }
    /**
     * Search keys reach the picker only while the pane is active.
     */
    boolean key(char character, int key) { return active && picker.searchKey(character, key); }
    void wheel(int x, int y, int delta) { picker.wheel(x, y, delta); }
    void drag(int y) { picker.drag(y); }
    void release() { if (picker != null) picker.release(); }
    /**
     * Draws a dark backdrop behind the picker and labels for the display and speed rows, and
     * nothing when inactive.
     */
    void draw(int x, int y) {
        if (!active) return;
        Gui.func_73734_a(layout.left + 8, layout.top + 51, layout.left + layout.width - 8, layout.top + 120, 0xFF101012);
        picker.draw(Minecraft.func_71410_x().field_71466_p, x, y);
        Minecraft.func_71410_x().field_71466_p.func_78276_b("Displays", layout.controlsX, layout.top + 54, 0xDAE8F0);
        Minecraft.func_71410_x().field_71466_p.func_78276_b("Speed", layout.controlsX, layout.top + 88, 0xDAE8F0);
    }
}
