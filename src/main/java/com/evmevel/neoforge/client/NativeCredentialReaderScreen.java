/*
 * Client container screen for a credential reader with two pages of options. Draft values are
 * copied from the tile's visual at construction. Each change is sent at once through sendSettings,
 * together with the text of a hidden channel field. Widgets are rebuilt from the
 * CredentialReaderDialog.Layout controls after every change. Page 1 draws and routes clicks to the
 * credential filter, and page 0 draws the inline transmission widget, which sends its own payloads
 * and is flushed when the screen closes or is removed. The longer constructor lets callers inject
 * the filter and both senders, and the shorter one sends both payloads with
 * PacketDistributor.sendToServer.
 */
package com.evmevel.neoforge.client;

import com.evmevel.neoforge.credentials.NativeCredentialItems;
import com.evmevel.neoforge.credentials.NativeCredentialReaderEntity;
import com.evmevel.neoforge.credentials.NativeCredentialReaderMenu;
import com.evmevel.neoforge.credentials.ReaderSettingsPayload;
import com.evmevel.neoforge.credentials.ReaderTransmissionPayload;
import com.evmevel.persistence.ControlMountSettings;
import com.evmevel.redstone.ChannelList;
import com.evmevel.ui.CredentialReaderDialog;
import com.evmevel.ui.DialogInput;
import com.evmevel.ui.DialogStyle;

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

public final class NativeCredentialReaderScreen extends AbstractContainerScreen<NativeCredentialReaderMenu> {
    private final NativeCredentialFilter credentials;
    private final Consumer<ReaderSettingsPayload> sendSettings;
    private final Consumer<ReaderTransmissionPayload> sendTransmission;
    /**
     * Keyed by control id and refilled on every rebuild. The right-click lookup and button(id)
     * read from it.
     */
    private final Map<Integer, Button> buttons = new HashMap<>();
    /**
     * legacyChannels is never shown, but its text is sent with every save and kept across init
     * calls. The transmission widget is created once and reused by later rebuilds, so its state
     * survives page switches and resizes.
     */
    private CredentialReaderDialog.Layout panel; private EditBox legacyChannels; private NativeInlineTransmissionWidget transmission;
    private int page = 1, behavior, allowed, mountHeight, tilt, direction;

    public NativeCredentialReaderScreen(NativeCredentialReaderMenu menu, Inventory inventory, Component title) {
        // The tile's chip flag chooses between data chips and access cards as sample items, and
        // the same flag is passed to the picker for its label.
        this(menu, inventory, title, new NativeCredentialFilterPicker(company -> menu.tile.chip() ? NativeCredentialItems.dataChip(company) : NativeCredentialItems.accessCard(company), menu.tile.chip()),
                payload -> PacketDistributor.sendToServer(payload), packet -> PacketDistributor.sendToServer(packet));
    }

    public NativeCredentialReaderScreen(NativeCredentialReaderMenu menu, Inventory inventory, Component title, NativeCredentialFilter credentials,
                                        Consumer<ReaderSettingsPayload> settings, Consumer<ReaderTransmissionPayload> transmission) {
        super(menu, inventory, title); this.credentials = Objects.requireNonNull(credentials);
        this.sendSettings = Objects.requireNonNull(settings); this.sendTransmission = Objects.requireNonNull(transmission);
        NativeCredentialReaderEntity.Visual visual = menu.tile.visual();
        behavior = visual.behavior(); allowed = visual.allowed();
        mountHeight = visual.mount().height; tilt = visual.mount().tilt; direction = visual.mount().direction;
        imageWidth = 308; imageHeight = 224;
    }

    public int page() { return page; } public int behaviorDraft() { return behavior; } public int acceptedCompany() { return allowed; }
    public ControlMountSettings mountDraft() { return ControlMountSettings.of(mountHeight, tilt, direction); }
    public Button button(int id) { return buttons.get(id); } public EditBox channelField() { return legacyChannels; } public NativeInlineTransmissionWidget inlineWidget() { return transmission; }
    public int panelLeft() { return leftPos; } public int panelTop() { return topPos; }

    @Override protected void init() {
        // imageWidth must be set from the layout before super.init, because the container screen
        // centres leftPos and topPos using imageWidth.
        panel = new CredentialReaderDialog.Layout(width, height); imageWidth = panel.width; imageHeight = 224; super.init();
        // On a re-init such as a resize, the text already in the field is kept instead of being
        // reloaded from the tile.
        String text = legacyChannels == null ? menu.tile.getRedstoneChannels().toString() : legacyChannels.getValue();
        legacyChannels = new EditBox(font, leftPos + 12, topPos + 76, panel.fieldWidth, 18, Component.literal("Reader channel compatibility field"));
        legacyChannels.setMaxLength(768); legacyChannels.setValue(text); legacyChannels.visible = false;
        rebuild();
    }

    private void rebuild() {
        // Focus is cleared before the widgets are removed so that no removed widget stays focused.
        setFocused(null); clearWidgets(); buttons.clear();
        for (CredentialReaderDialog.Control control : panel.controls(page, true, menu.tile.vehicleAccessMount(), behavior, mountHeight, tilt, direction)) {
            // Control 90 marks where the transmission widget goes. Its child widgets are added in
            // place of a button and are not stored in buttons.
            if (control.id == 90) {
                if (transmission == null) transmission = new NativeInlineTransmissionWidget(font, control.x, control.y, control.width, menu.tile.transmittedChannels(), menu.tile.transmissionRange(),
                        menu.tile.localRedstone(), (channels, range, local) -> sendTransmission.accept(new ReaderTransmissionPayload(menu.containerId, channels, range, local)));
                transmission.layout(control.x, control.y, control.width);
                transmission.controls().forEach(child -> addRenderableWidget(child)); continue;
            }
            // A left click always cycles forward, with a delta of 1.
            Button button = addRenderableWidget(NativeDialogWidgets.button(control, ignored -> action(control.id, 1)));
            buttons.put(control.id, button);
        }
    }

    private boolean save() {
        String text = legacyChannels.getValue();
        // Text over 256 characters or text ChannelList.parse rejects turns the field's text colour
        // red and sends nothing. The draft values changed by the caller stay changed on the
        // client.
        if (text.length() > 256 || ChannelList.parse(text) == null) { legacyChannels.setTextColor(0xFF7777); return false; }
        legacyChannels.setTextColor(0xFFFFFF);
        sendSettings.accept(new ReaderSettingsPayload(menu.containerId, behavior, false, allowed, text, mountDraft()));
        return true;
    }

    private void action(int id, int delta) {
        // Ids 100 and 101 select page 0 and page 1; for example, 101 gives page 1. Leaving page 0
        // hides the transmission widget first, and switching pages sends no settings.
        if (id == 100 || id == 101) { if (page == 0) transmission.hide(); page = id - 100; rebuild(); return; }
        if (id == 3) { onClose(); return; }
        // Ids 1, 4, 5 and 6 each pass their draft value, a count of 4 and the delta to
        // DialogInput.cycle.
        if (id == 1) behavior = DialogInput.cycle(behavior, 4, delta);
        if (id == 4) mountHeight = DialogInput.cycle(mountHeight, 4, delta);
        if (id == 5) tilt = DialogInput.cycle(tilt, 4, delta);
        if (id == 6) direction = DialogInput.cycle(direction, 4, delta);
        // Any other id, including one that changed nothing, still saves and rebuilds, so the
        // button labels show the new values.
        save(); rebuild();
    }

    @Override public boolean mouseClicked(double x, double y, int button) {
        // Right click cycles the option buttons backwards
        if (button == 1) for (int id : new int[] {1, 4, 5, 6}) {
            Button target = buttons.get(id);
            // Only an active button under the cursor is used. It plays its own click sound here
            // because it does not receive the right click itself.
            if (target != null && target.active && target.isMouseOver(x, y)) { target.playDownSound(minecraft.getSoundManager()); action(id, -1); return true; }
        }
        // The filter gets the same origin that renderBg passes to render, so click areas line up
        // with the drawing. A new mask is stored and saved immediately.
        if (page == 1 && credentials.click(x, y, button, leftPos + 12, topPos + 82, allowed, value -> {
            allowed = value; save();
        })) return true;
        // On page 0 the transmission widget gets the click before the default widget handling.
        if (page == 0 && transmission.mouseClicked(x, y, button)) return true;
        return super.mouseClicked(x, y, button);
    }
    /**
     * Drags go to the focused slider first, and the default handling runs only when the slider
     * does not use them.
     */
    @Override public boolean mouseDragged(double x, double y, int button, double dragX, double dragY) { return NativeIntegerSlider.dragFocused(getFocused(), x, y, button, dragX, dragY) || super.mouseDragged(x, y, button, dragX, dragY); }
    @Override public boolean mouseReleased(double x, double y, int button) { NativeIntegerSlider.releaseFocused(getFocused(), x, y, button); return super.mouseReleased(x, y, button); }
    @Override public boolean keyPressed(int key, int scan, int modifiers) { return (page == 0 && transmission.specialKey(key)) || super.keyPressed(key, scan, modifiers); }
    /**
     * Flushing happens in both onClose and removed, so pending transmission edits are sent however
     * the screen is left.
     */
    @Override public void onClose() { if (transmission != null) transmission.flush(); super.onClose(); }
    @Override public void removed() { if (transmission != null) transmission.flush(); super.removed(); }
    @Override public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The whole screen is dimmed and the panel is drawn here, since renderBackground calls
        // renderBg itself.
        graphics.fillGradient(0, 0, width, height, 0xC0101010, 0xD0101010); renderBg(graphics, partialTick, mouseX, mouseY);
    }
    /**
     * Left empty so the container screen's default title and inventory labels are not drawn over
     * the panel.
     */
    @Override protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {}
    @Override protected void renderBg(GuiGraphics graphics, float partial, int mouseX, int mouseY) {
        NativeDialogVisuals.panel(graphics, font, title, leftPos, topPos, imageWidth, imageHeight, DialogStyle.PORT);
        if (page == 1) { graphics.drawString(font, "Accepted credential", leftPos + 12, topPos + 68, 0xFFDAE8F0, false); credentials.render(graphics, font, leftPos + 12, topPos + 82, allowed); }
        else { transmission.renderLabels(graphics, font); if (menu.tile.vehicleAccessMount()) graphics.drawWordWrap(font, Component.literal("Vehicle access requires the card to stay inserted."), leftPos + 12, topPos + 144, panel.fieldWidth, 0xFFAABBCC); }
    }
    /**
     * Opening the reader does not pause the game.
     */
    @Override public boolean isPauseScreen() { return false; }
}
