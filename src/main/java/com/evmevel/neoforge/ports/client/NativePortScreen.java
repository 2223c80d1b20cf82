/*
 * Configuration dialog for a resource port, built on the port menu. The constructor copies the
 * tile's current configuration into editable fields. rebuild() then lays out the controls from
 * ResourcePortDialog for the current page (0 throughput, 1 redstone channels plus battery transmit
 * settings, 2 housing material) and maps each control to an action id. Nearly every change goes
 * through action(), which updates the fields, sends the whole draft configuration to the server
 * and rebuilds. Text-field contents must be captured into the string fields before widgets are
 * discarded or a draft is built.
 */
package com.evmevel.neoforge.ports.client;

import com.evmevel.neoforge.ModernFinishCatalog;
import com.evmevel.neoforge.client.NativeDialogButton;
import com.evmevel.neoforge.client.NativeDialogTabButton;
import com.evmevel.neoforge.client.NativeDialogVisuals;
import com.evmevel.neoforge.client.NativeInlineTransmissionWidget;
import com.evmevel.neoforge.client.NativeMaterialPicker;
import com.evmevel.neoforge.ports.NativePortData;
import com.evmevel.neoforge.ports.NativePortMenu;
import com.evmevel.neoforge.ports.NativePortSettingsPayload;
import com.evmevel.neoforge.reservoir.NativeBatteryEntity;
import com.evmevel.neoforge.reservoir.NativeBufferSettingsPayload;
import com.evmevel.neoforge.reservoir.client.NativeBufferTransmitWidget;
import com.evmevel.ports.ResourcePortSettings;
import com.evmevel.redstone.ChannelList;
import com.evmevel.ui.ResourcePortDialog;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

public final class NativePortScreen extends AbstractContainerScreen<NativePortMenu> {
    /**
     * Per-side face modes in side 3D data order, cycled by control ids 0–5.
     */
    private final ResourcePortSettings.Face[] faces = new ResourcePortSettings.Face[6];
    /**
     * Edited values: artwork (id 7), pull inputs (id 6), redstone mode 0–2 (id 8), the page chosen
     * by tabs 20–22, and the housing catalog choice, where -1 is the picker's original-artwork
     * entry.
     */
    private ResourcePortSettings.OnTexture artwork; private boolean pull; private int mode, page, housing;
    private NativeMaterialPicker picker;
    private boolean blockShape;
    private NativeInlineTransmissionWidget transmitter;
    /**
     * GUI scale from before this screen lowered it, or -1 if unchanged; removed() restores it.
     */
    private int previousGuiScale = -1;
    private boolean closing;
    /**
     * Text-field contents kept across rebuilds; error holds the last validation message and is
     * empty when the draft is valid.
     */
    private String throughput, channelText, error = "";
    private EditBox rate, channels;
    private final Map<Integer, Button> buttons = new LinkedHashMap<>();

    public NativePortScreen(NativePortMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        var config = menu.tile.configuration();
        for (int i = 0; i < 6; i++) faces[i] = config.settings().face(i);
        artwork = config.settings().onTexture; pull = config.settings().pullInputs; mode = config.redstoneMode();
        housing = config.settings().housingChoice;
        blockShape = battery() != null && battery().blockShape();
        // A stored throughput of 0 shows as a blank field, which the page label presents as
        // unlimited.
        throughput = config.settings().throughput == 0 ? "" : Long.toString(config.settings().throughput);
        channelText = config.channels().toString();
    }

    private NativeBatteryEntity battery() {
        return menu.tile.portBlockEntity() instanceof NativeBatteryEntity entity ? entity : null;
    }

    // Accessors for the live widgets and the configuration being edited.
    public Button control(int id) { return buttons.get(id); }
    public EditBox rateField() { return rate; }
    public EditBox channelField() { return channels; }
    public NativeMaterialPicker housingPicker() { return picker; }
    /**
     * Copies the text fields first and throws IllegalArgumentException if the throughput or
     * channels do not parse.
     */
    public NativePortData.Configuration editingConfiguration() { capture(); return draft(); }

    @Override protected void init() {
        imageWidth = 308; imageHeight = 280;
        // When the dialog does not fit, step the GUI scale down; the resize initialises this
        // screen again, so skip building widgets now.
        if (!closing && (width < imageWidth + 12 || height < imageHeight + 12) && minecraft.getWindow().getGuiScale() > 1.0D) {
            // Only the first shrink records the user's scale, so after several steps the original
            // value is still the one restored.
            if (previousGuiScale < 0) previousGuiScale = minecraft.options.guiScale().get();
            minecraft.options.guiScale().set((int) minecraft.getWindow().getGuiScale() - 1);
            minecraft.resizeDisplay();
            return;
        }
        super.init(); rebuild();
    }

    @Override public void removed() {
        // Set before the restoring resize so that init cannot shrink the scale again while the
        // screen is going away.
        closing = true;
        super.removed();
        if (previousGuiScale >= 0) {
            int restore = previousGuiScale; previousGuiScale = -1;
            minecraft.options.guiScale().set(restore); minecraft.resizeDisplay();
        }
    }

    /**
     * Registered in the id map so that right-click handling and the done-button validity check can
     * find it.
     */
    private void button(int id, int x, int y, int w, String label) {
        var button = NativeDialogButton.builder(Component.literal(label), ignored -> action(id, 1))
                .bounds(leftPos + x, topPos + y, w, 20).build();
        buttons.put(id, button); addRenderableWidget(button);
    }

    private void capture() {
        if (rate != null) throughput = rate.getValue();
        if (channels != null) channelText = channels.getValue();
    }

    private void rebuild() {
        capture();
        if (transmitter != null) transmitter.hide();
        // Clearing drops the text fields, so their values were captured first; the transmitter is
        // hidden but kept, and page 1 reuses it.
        clearWidgets(); buttons.clear(); channels = null; rate = null; picker = null;
        // Throughput 0 here only feeds the control layout; draft() takes the real value from the
        // throughput text.
        var temporary = new ResourcePortSettings(faces, 0, pull, artwork, housing);
        // The same button map drives both left clicks and the right-click handling.
        for (var spec : ResourcePortDialog.controls(leftPos, topPos, page, temporary,
                mode, battery() != null, blockShape)) {
            int id = ResourcePortDialog.nativeId(spec.id);
            var widget = spec.tab
                    ? new NativeDialogTabButton(spec.x, spec.y, spec.width, spec.height,
                    Component.literal(spec.label), ignored -> action(id, 1))
                    : NativeDialogButton.builder(Component.literal(spec.label), ignored -> action(id, 1))
                            .bounds(spec.x, spec.y, spec.width, spec.height).build();
            // mouseClicked also checks active before right-click cycling, so a disabled spec stays
            // inert for both buttons.
            widget.active = spec.enabled;
            buttons.put(id, widget); addRenderableWidget(widget);
        }
        if (page == 0) {
            rate = new EditBox(font, leftPos + 12, topPos + 158, 284, 18, Component.literal("Throughput"));
            rate.setMaxLength(19); rate.setValue(throughput);
            rate.setResponder(value -> { throughput = value; validity(); });
            addRenderableWidget(rate);
        } else if (page == 1) {
            channels = new EditBox(font, leftPos + 12, topPos + 84, 284, 18, Component.literal("Redstone channels"));
            channels.setMaxLength(768); channels.setValue(channelText);
            channels.setResponder(value -> { channelText = value; validity(); });
            addRenderableWidget(channels);
            if (battery() != null) {
                if (transmitter == null) transmitter = NativeBufferTransmitWidget.create(
                        battery(), menu.containerId, font, leftPos + 12, topPos + 166, imageWidth - 24);
                transmitter.layout(leftPos + 12, topPos + 166, imageWidth - 24);
                transmitter.controls().forEach(control -> addRenderableWidget(control));
            }
        } else {
            // Picking a material applies and sends it at once; the special entry -1 restores the
            // original artwork and is previewed with the hull or battery-cell texture.
            picker = new NativeMaterialPicker(housing, optionId ->
                    ModernFinishCatalog.option(optionId).general(), choice -> { housing = choice; send(); })
                    .specialMaterial(-1, "Original artwork", "Housing",
                    battery() == null ? "evmevel:blocks/resource_ports/port_hull"
                            : "evmevel:blocks/imported/power/battery_cell_bank");
            picker.layout(leftPos + 12, topPos + 62, ResourcePortDialog.housingWidth(battery() != null),
                    ResourcePortDialog.housingRows(), false);
            addRenderableWidget(picker.searchField());
        }
        validity();
    }

    private NativePortData.Configuration draft() {
        // Both parsers give null for invalid text; the single exception thrown for either case is
        // what validity() stores and renderBg shows.
        Long amount = ResourcePortSettings.parseThroughput(throughput);
        var parsed = ChannelList.parse(channelText);
        if (amount == null || parsed == null) throw new IllegalArgumentException("Invalid throughput or channels");
        return new NativePortData.Configuration(new ResourcePortSettings(faces, amount, pull, artwork, housing), mode, parsed);
    }

    /**
     * Rebuilds the draft to test it, stores any message for renderBg, and enables control 9 only
     * when the draft is valid.
     */
    private boolean validity() {
        try { draft(); error = ""; } catch (IllegalArgumentException invalid) { error = invalid.getMessage(); }
        if (buttons.containsKey(9)) buttons.get(9).active = error.isEmpty();
        return error.isEmpty();
    }

    /**
     * Nothing is sent for an invalid draft; callers use the result to keep the current page or to
     * keep the dialog open on control 9.
     */
    private boolean send() {
        capture();
        if (!validity()) return false;
        PacketDistributor.sendToServer(new NativePortSettingsPayload(menu.containerId, menu.tile.getBlockPos(), draft()));
        return true;
    }

    /**
     * direction is +1 for left clicks and -1 for right clicks. Ids: 0–5 faces, 6 pull, 7 artwork,
     * 8 redstone mode, 9 done, 10 battery shape, 20–22 tabs.
     */
    public void action(int id, int direction) {
        capture();
        // Calls the superclass onClose so that this class's onClose does not send a second time.
        if (id == 9) { if (send()) super.onClose(); return; }
        // A tab switches only after the current draft is sent successfully; the new page is the id
        // minus 20.
        if (id == 20 || id == 21 || id == 22) { if (!send()) return; page = id - 20; rebuild(); return; }
        // The shape toggle goes to the battery through its own payload and is not part of the port
        // draft.
        if (id == 10 && battery() != null) {
            blockShape = !blockShape;
            PacketDistributor.sendToServer(new NativeBufferSettingsPayload(menu.containerId,
                    menu.tile.getBlockPos(), housing, 1, blockShape));
            rebuild(); return;
        }
        // floorMod wraps in both directions over three values, so ordinal 0 with direction -1
        // gives floorMod(-1, 3) = 2.
        if (id >= 0 && id < 6) faces[id] = ResourcePortSettings.Face.values()[
            Math.floorMod(faces[id].ordinal() + direction, 3)];
        else if (id == 6) pull = !pull;
        else if (id == 7) artwork = ResourcePortSettings.OnTexture.values()[
            Math.floorMod(artwork.ordinal() + direction, 3)];
        else if (id == 8) mode = Math.floorMod(mode + direction, 3);
        else return;
        send(); rebuild();
    }

    @Override public boolean mouseClicked(double x, double y, int button) {
        // The transmitter widget gets the raw screen position first.
        if (page == 1 && transmitter != null && transmitter.mouseClicked(x, y, button)) return true;
        // Right click cycles the setting buttons backwards.
        if (button == 1) for (var entry : buttons.entrySet())
            if ((entry.getKey() < 9 || entry.getKey() == 10) && entry.getValue().active && entry.getValue().isMouseOver(x, y)) {
                action(entry.getKey(), -1); return true;
            }
        if (picker != null && picker.click(x, y, button)) return true;
        return super.mouseClicked(x, y, button);
    }

    @Override public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        if (picker != null && picker.drag(x, y)) return true;
        return super.mouseDragged(x, y, button, dx, dy);
    }

    @Override public boolean mouseReleased(double x, double y, int button) {
        // The picker is told of every release, wherever the mouse is.
        if (picker != null) picker.release(); return super.mouseReleased(x, y, button);
    }

    @Override public boolean mouseScrolled(double x, double y, double dx, double dy) {
        if (picker != null && picker.wheel(x, y, dy)) return true;
        return super.mouseScrolled(x, y, dx, dy);
    }

    @Override public boolean keyPressed(int key, int scan, int modifiers) {
        if (page == 1 && transmitter != null && transmitter.specialKey(key)) return true;
        // While the channel field can take input it consumes every key except code 256, so typed
        // characters never reach the container screen's own key handling; code 256 falls through
        // to the picker and to closing.
        if (key != 256 && channels != null && (channels.keyPressed(key, scan, modifiers) || channels.canConsumeInput())) return true;
        // With the picker's inventory view open, key 256 closes only that view and not the screen.
        if (picker != null && key == 256 && picker.inventoryPicker() != null) { picker.closeInventory(); return true; }
        if (picker != null && picker.keyPressed(key, scan, modifiers)) return true;
        return super.keyPressed(key, scan, modifiers);
    }

    @Override public void onClose() {
        if (transmitter != null) transmitter.hide();
        // Closing by any path other than control 9 still sends the last edits; an invalid draft is
        // not sent and the screen closes anyway.
        send(); super.onClose();
    }
    @Override public boolean isPauseScreen() { return false; }

    // Dim the world behind the dialog, then draw the panel.
    @Override public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fillGradient(0, 0, width, height, 0xC0101010, 0xD0101010);
        renderBg(graphics, partialTick, mouseX, mouseY);
    }

    @Override protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        NativeDialogVisuals.panel(graphics, font, title, leftPos, topPos, imageWidth, imageHeight,
                ResourcePortDialog.STYLE);
        if (picker != null) picker.render(graphics, mouseX, mouseY);
        if (page == 0)
            graphics.drawString(font, "Shared output limit (blank for unlimited)", leftPos + 12, topPos + 145, 0xD5E0E8, false);
        else if (page == 1) {
            graphics.drawString(font, "Receive channels", leftPos + 12, topPos + 70, 0xD5E0E8, false);
            if (battery() != null) {
                graphics.drawString(font, "Transmit fullness", leftPos + 12, topPos + 150, 0xD5E0E8, false);
                transmitter.renderLabels(graphics, font);
            } else graphics.drawWordWrap(font, Component.literal(
                    "Redstone gates incoming and outgoing transfers. Empty channels use adjacent redstone."),
                    leftPos + 12, topPos + 150, imageWidth - 24, 0xC9D9E2);
        } else if (battery() != null) {
            // On the housing page a battery also shows its charge as text and a bar in the right
            // half of the panel.
            int gx = leftPos + imageWidth / 2 + 8, gy = topPos + 68, right = leftPos + imageWidth - 12;
            int amount = battery().amount();
            graphics.drawString(font, "Charge", gx, gy, 0xD5E0E8, false);
            graphics.drawString(font, amount + " / " + battery().capacity() + " RF", gx, gy + 18, 0xC9D9E2, false);
            graphics.fill(gx, gy + 42, right, gy + 57, 0xFF14241A);
            // The fill width is the inner width, imageWidth - 21 - (imageWidth / 2 + 8) = 125 at
            // width 308, scaled by the clamped charge ratio; for example, 500 of 1000 RF fills 62
            // pixels.
            graphics.fill(gx + 1, gy + 43, gx + 1 + (int) ((imageWidth - 21 - (imageWidth / 2 + 8))
                    * Math.clamp((double) amount / battery().capacity(), 0D, 1D)), gy + 56, 0xFF62ED82);
        }
        // Clip the validation error to the panel width.
        if (!error.isEmpty()) graphics.drawString(font, font.plainSubstrByWidth(error, imageWidth - 24),
                leftPos + 12, topPos + imageHeight - 44, 0xFF8888, false);
    }
    @Override public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        // Placeholder for a blank, unfocused field, matching the rule that blank means unlimited.
        if (page == 0 && rate != null && rate.getValue().isEmpty() && !rate.isFocused())
            graphics.drawString(font, "Unlimited", leftPos + 16, topPos + 163, 0x8294A4, false);
        // The units label is right-aligned 4 pixels inside the field's right edge.
        if (page == 0 && rate != null) graphics.drawString(font, menu.tile.portKind().units + "/tick",
                rate.getX() + rate.getWidth() - font.width(menu.tile.portKind().units + "/tick") - 4,
                rate.getY() + 5, 0x8294A4, false);
    }
    /**
     * Left empty so the default title and inventory labels are not drawn; the panel draws the
     * title instead.
     */
    @Override protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {}
}
