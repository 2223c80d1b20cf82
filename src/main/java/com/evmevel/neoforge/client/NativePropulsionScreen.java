/*
 * Client screen for editing a propulsion block. The constructor copies the block's stored settings
 * and channel list into working fields. Each control press changes those fields and calls rebuild,
 * which asks PropulsionDialog for the current page's layout and recreates every widget from it.
 * Page 0 shows the material picker and page 1 the channel text field; the picker is created once
 * and reused, while the field is rebuilt each time with the draft text carried over. Edits reach
 * the send consumer only through submit, which runs on the id 1 control or Enter, when the shape
 * is cycled, or when a finish is chosen from the picker's inventory.
 */
package com.evmevel.neoforge.client;

import com.evmevel.neoforge.ModernFinishCatalog;
import com.evmevel.neoforge.propulsion.NativePropulsionConfiguration;
import com.evmevel.neoforge.propulsion.NativePropulsionMenu;
import com.evmevel.neoforge.propulsion.NativePropulsionSettingsEdit;
import com.evmevel.neoforge.propulsion.PropulsionSettingsPayload;
import com.evmevel.persistence.RedstoneLightData;
import com.evmevel.propulsion.PropulsionDefinition;
import com.evmevel.redstone.ChannelList;
import com.evmevel.ui.DialogControl;
import com.evmevel.ui.DialogInput;
import com.evmevel.ui.DialogPage;
import com.evmevel.ui.DialogStyle;
import com.evmevel.ui.ProgrammableDialogLayout;
import com.evmevel.ui.PropulsionDialog;

import java.util.LinkedHashMap;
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
import org.lwjgl.glfw.GLFW;

public final class NativePropulsionScreen extends AbstractContainerScreen<NativePropulsionMenu> {
    /**
     * Receives each submitted edit; the three-argument constructor wires it to send a
     * PropulsionSettingsPayload to the server, while the four-argument one accepts any consumer.
     */
    private final Consumer<NativePropulsionSettingsEdit> send;
    /**
     * Buttons of the current page keyed by control id and cleared on each rebuild; insertion order
     * follows the layout, which is the order mouseClicked checks for right-click hits.
     */
    private final Map<Integer, Button> buttons = new LinkedHashMap<>();
    private ProgrammableDialogLayout panel; private NativeMaterialPicker picker; private EditBox channelBox;
    /**
     * Working copies of the settings. shapeSubmitted records that a shape change was already sent,
     * and otherEdited that something else changed; together they decide whether the id 1 action
     * sends again.
     */
    private int page, particles, shape; private int side, threshold; private boolean join, inverted, analog, connected, shapeSubmitted, otherEdited;
    /**
     * channelDraft holds the raw, possibly unparseable channel text between rebuilds; bank holds
     * the parsed list and changes only when submit succeeds.
     */
    private final boolean programmable; private String channelDraft; private ChannelList bank; private DialogPage resolved;

    public NativePropulsionScreen(NativePropulsionMenu menu, Inventory inventory, Component title) {
        this(menu, inventory, title, edit -> PacketDistributor.sendToServer(new PropulsionSettingsPayload(edit)));
    }

    public NativePropulsionScreen(NativePropulsionMenu menu, Inventory inventory, Component title,
            Consumer<NativePropulsionSettingsEdit> send) {
        super(menu, inventory, title);
        this.send = Objects.requireNonNull(send);
        // Seeds every editable field from the block entity, so untouched settings go out unchanged
        // in the first edit sent.
        RedstoneLightData data = menu.tile.settings().data();
        PropulsionDefinition definition = menu.tile.visual().definition();
        particles = data.particleLevel; side = data.sideTexture;
        threshold = data.particleThreshold; join = data.join; inverted = data.inverted; analog = data.analog;
        // A definition with an empty family is not programmable, and action then ignores the shape
        // control.
        shape = definition.shape; connected = definition.maxConnected > 0; programmable = !definition.family.isEmpty();
        bank = menu.tile.getRedstoneChannels(); channelDraft = bank.toString();
    }

    public ProgrammableDialogLayout panel() { return panel; }
    public Button button(int id) { return buttons.get(id); }
    public EditBox channelField() { return channelBox; }
    /**
     * Returns null on the channel page so callers never act on the hidden picker.
     */
    public NativeMaterialPicker activePicker() { return page == 0 ? picker : null; }
    public int page() { return page; }
    /**
     * Built from bank rather than the draft text, so it carries the channels from the block or
     * from the last successful submit.
     */
    public NativePropulsionConfiguration.Draft choices() {
        return new NativePropulsionConfiguration.Draft(bank, true, particles, connected, join, true, side,
                programmable, shape, inverted, analog, threshold);
    }
    public NativePropulsionSettingsEdit edit() {
        return new NativePropulsionSettingsEdit(menu.tile.getBlockPos(), menu.containerId, choices());
    }

    @Override protected void init() {
        // The layout derives the panel size and position from the screen size, and these are
        // copied into the container screen's geometry before any widget is built.
        super.init(); panel = new ProgrammableDialogLayout(width, height); imageWidth = panel.width; imageHeight = panel.height;
        leftPos = panel.left; topPos = panel.top; rebuild();
    }

    private void rebuild() {
        // Saves typed text first, because clearWidgets drops the old field and a new one is built
        // below.
        if (channelBox != null) channelDraft = channelBox.getValue();
        if (picker != null) picker.closeInventory();
        clearWidgets(); buttons.clear();
        // The final argument tells the page whether the current draft parses.
        resolved = PropulsionDialog.page(panel, page, particles, programmable, shape, connected, join, inverted, analog,
                threshold, channelDraft, ChannelList.parse(channelDraft) != null);
        channelBox = NativeDialogWidgets.field(PropulsionDialog.channels(panel, channelDraft), font, 768);
        // The filter rejects anything but digits, commas and spaces; the field exists on both
        // pages but is visible and active only on page 1.
        channelBox.setFilter(value -> value.matches("[0-9, ]*")); channelBox.visible = channelBox.active = page == 1;
        channelBox.setResponder(value -> { channelDraft = value; otherEdited = true; validate(); });
        for (DialogControl control : resolved.controls()) switch (control.kind) {
            case FIELD -> { addRenderableWidget(channelBox); setFocused(channelBox); channelBox.setFocused(true); }
            // Created on the first PICKER control and then reused across rebuilds and page
            // switches; choosing from its inventory also submits immediately.
            case PICKER -> { if (picker == null)
                picker = new NativeMaterialPicker(side, ModernFinishCatalog::validChoice, this::choose)
                        .inventoryChosen(selected -> { choose(selected); submit(); });
                // Passes the height in whole units of 22 pixels, e.g. 132 gives 6 and 140 also
                // gives 6.
                picker.layout(control.x, control.y, control.width, control.height / 22, false);
                addRenderableWidget(picker.searchField()); }
            case LABEL -> {}
            // Every other control becomes a button whose left click runs action with direction 1.
            default -> { Button button = NativeDialogWidgets.button(control, pressed -> action(control.id, 1));
                buttons.put(control.id, button); addRenderableWidget(button); }
        }
        validate();
    }

    /**
     * Reads the live field when there is one, otherwise the draft; the id 1 button is enabled only
     * for parseable text, and invalid text turns red.
     */
    private boolean validate() {
        boolean valid = ChannelList.parse(channelBox == null ? channelDraft : channelBox.getValue()) != null;
        if (buttons.containsKey(1)) buttons.get(1).active = valid;
        if (channelBox != null) channelBox.setTextColor(valid ? 0xE0E0E0 : 0xFF7777);
        return valid;
    }

    private boolean submit() {
        ChannelList parsed = ChannelList.parse(channelBox == null ? channelDraft : channelBox.getValue());
        // An unparseable list sends nothing and leaves bank as it was.
        if (parsed == null) { validate(); return false; }
        bank = parsed; send.accept(edit()); return true;
    }

    public void choose(int finish) {
        // Rejects a finish the catalog does not allow before any state changes.
        if (!ModernFinishCatalog.validChoice(finish)) throw new IllegalArgumentException("Invalid engine material");
        // Keeps the picker's highlight in step when the choice comes from outside it, and counts
        // as an edit so id 1 will send.
        side = finish; if (picker != null) picker.select(finish, false); otherEdited = true;
    }

    public void action(int id, int direction) {
        // 100 and 101 switch between the settings and channel pages
        if (id == 100 || id == 101) { page = id - 100; rebuild(); return; }
        // Does nothing while the channels are invalid. If the only change was a shape already sent
        // by id 4, it closes without sending again; otherwise it closes only when submit succeeds.
        // Without a player it clears the screen directly instead of calling onClose.
        if (id == 1) { if (!validate()) return; if (shapeSubmitted && !otherEdited || submit()) { if (minecraft.player != null) onClose(); else minecraft.setScreen(null); } return; }
        // Every id but the shape control counts as another edit, including ids the switch below
        // ignores.
        if (id != 4) otherEdited = true;
        switch (id) {
            case 2 -> particles = DialogInput.cycle(particles, 4, direction);
            case 3 -> join = !join;
            // The shape steps with a count of 3 and is sent at once; shape 2 sets connected false
            // and the other shapes set it true.
            case 4 -> { if (!programmable) return; shape = DialogInput.cycle(shape, 3, direction);
                connected = shape != 2; if (submit()) shapeSubmitted = true; }
            case 5 -> analog = !analog;
            case 6 -> threshold = DialogInput.cycle(threshold, 16, direction);
            case 16 -> inverted = !inverted;
            default -> { return; }
        }
        // Rebuilds so the controls show the new values.
        rebuild();
    }

    @Override public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // A right click runs the same action with direction -1 on any active button except id 1
        // and the page ids from 100 up, e.g. stepping particles backward.
        if (button == GLFW.GLFW_MOUSE_BUTTON_RIGHT) for (var entry : buttons.entrySet())
            if (entry.getKey() != 1 && entry.getKey() < 100
                    && entry.getValue().active && entry.getValue().isMouseOver(mouseX, mouseY)) {
                action(entry.getKey(), -1); return true;
            }
        // Other clicks go to the picker first on page 0, then to normal widget handling.
        return page == 0 && picker != null && picker.click(mouseX, mouseY, button) || super.mouseClicked(mouseX, mouseY, button);
    }

    @Override public boolean keyPressed(int key, int scanCode, int modifiers) {
        if (page == 0 && picker != null && picker.keyPressed(key, scanCode, modifiers)) return true;
        // While the channel field has focus, it consumes every key except Escape and the Enter
        // keys, so the container screen's own key handling, such as closing on the inventory key,
        // does not run.
        if (page == 1 && channelBox.isFocused() && key != GLFW.GLFW_KEY_ESCAPE
                && key != GLFW.GLFW_KEY_ENTER && key != GLFW.GLFW_KEY_KP_ENTER) {
            channelBox.keyPressed(key, scanCode, modifiers); return true;
        }
        // Enter works like the id 1 control on either page.
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) { action(1, 1); return true; }
        return super.keyPressed(key, scanCode, modifiers);
    }
    @Override public boolean mouseDragged(double mouseX, double mouseY, int button, double dx, double dy) {
        return page == 0 && picker != null && picker.drag(mouseX, mouseY) || super.mouseDragged(mouseX, mouseY, button, dx, dy);
    }
    @Override public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Release reaches the picker on either page, unlike the other picker hooks.
        if (picker != null) picker.release(); return super.mouseReleased(mouseX, mouseY, button);
    }
    @Override public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        return page == 0 && picker != null && picker.wheel(mouseX, mouseY, vertical) || super.mouseScrolled(mouseX, mouseY, horizontal, vertical);
    }
    @Override public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Replaces the default background with a dark gradient, then draws the panel through
        // renderBg.
        graphics.fillGradient(0, 0, width, height, 0xC0101010, 0xD0101010); renderBg(graphics, partialTick, mouseX, mouseY);
    }
    @Override protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        NativeDialogVisuals.panel(graphics, font, title, panel.left, panel.top, panel.width, panel.height, DialogStyle.SIGNAL);
        if (page == 0 && picker != null) picker.render(graphics, mouseX, mouseY);
        // Each page must provide control id 112, since its label is drawn without a null check.
        DialogControl subtitle = resolved.control(112);
        graphics.drawString(font, subtitle.label, subtitle.x, subtitle.y, 0xFFDAE8F0, false);
    }
    /**
     * Left empty so the container screen's default title and inventory labels are not drawn.
     */
    @Override protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {}
    @Override public boolean isPauseScreen() { return false; }
}
