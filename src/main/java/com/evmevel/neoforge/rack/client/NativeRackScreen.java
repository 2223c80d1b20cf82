/*
 * A container screen that edits a module rack. Page 0 picks the housing material, page 1 edits the
 * transmission bank, and pages 2 to 5 edit a local draft of the settings of rack slot page − 2,
 * split into a route-marker subpage and a receive-channels subpage. Every page, subpage or toggle
 * change clears all widgets and recreates them from panel.controls, while the picker and
 * transmission editor objects are kept between rebuilds. Button presses go through action, which
 * first parses the channel field into the draft and then sends housing or module payloads to the
 * server. containerTick watches the tile's kinds and per-slot sequence numbers and reloads the
 * drafts when they change.
 */
package com.evmevel.neoforge.rack.client;

import com.evmevel.neoforge.ModernFinishCatalog;
import com.evmevel.neoforge.client.NativeActivationButton;
import com.evmevel.neoforge.client.NativeDialogButton;
import com.evmevel.neoforge.client.NativeDialogTabButton;
import com.evmevel.neoforge.client.NativeDialogVisuals;
import com.evmevel.neoforge.client.NativeInlineTransmissionWidget;
import com.evmevel.neoforge.client.NativeIntegerSlider;
import com.evmevel.neoforge.client.NativeInventorySamplePicker;
import com.evmevel.neoforge.client.NativeMaterialPicker;
import com.evmevel.neoforge.rack.NativeRackData;
import com.evmevel.neoforge.rack.NativeRackMenu;
import com.evmevel.neoforge.rack.NativeRackSettingsPayload;
import com.evmevel.rack.AutopilotModuleSettings;
import com.evmevel.rack.ModuleRackPolicy;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.TransmissionSettings;
import com.evmevel.ui.DialogStyle;
import com.evmevel.ui.ModuleRackDialog;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.network.PacketDistributor;

/** Client screen for the native Module Rack. */
public final class NativeRackScreen extends AbstractContainerScreen<NativeRackMenu> {
    /**
     * page selects the view: 0 housing, 1 transmission, 2 to 5 module slot page − 2. subpage 0
     * shows the marker and 1 the channels. knownKinds caches menu.tile.kinds() for change
     * detection.
     */
    private int page, subpage, housing, knownKinds;
    private boolean emit, powerOut;
    /**
     * A slot's draft is non-null only when the tile reports kind 2 for it. It is edited locally
     * and replaced, never mutated, on each change.
     */
    private final AutopilotModuleSettings[] drafts = new AutopilotModuleSettings[4];
    /**
     * Last tile sequence seen per slot, echoed in module payloads; a mismatch in containerTick
     * triggers a reload.
     */
    private final long[] sequences = new long[4];
    /**
     * Filled anew on each rebuild and keyed by control id, so mouseClicked can find the buttons
     * with ids 0, 2 and 8.
     */
    private final Map<Integer, Button> buttons = new LinkedHashMap<>();
    private NativeMaterialPicker picker;
    private NativeInlineTransmissionWidget transmission;
    /**
     * Stack shown on the marker subpage; each rebuild of that subpage resets it from the draft,
     * and a hotbar pick overwrites it.
     */
    private ItemStack marker = ItemStack.EMPTY;
    private ModuleRackDialog.Layout panel;
    private NativeInventorySamplePicker samples;
    private EditBox channels;
    /**
     * Drawn by render while non-empty; only capture sets or clears it.
     */
    private String error = "";

    public NativeRackScreen(NativeRackMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // housing, emit and powerOut are read only here, because reload refreshes only kinds,
        // drafts and sequences.
        this.housing = menu.tile.housing();
        this.emit = menu.tile.emits();
        this.powerOut = menu.tile.powerOut();
        reload();
    }

    private void reload() {
        knownKinds = menu.tile.kinds();
        for (int slot = 0; slot < 4; slot++) {
            drafts[slot] = menu.tile.kind(slot) == 2
                ? menu.tile.moduleSettings(slot) : null;
            sequences[slot] = menu.tile.sequence(slot);
        }
        // If the open module page's slot no longer has a draft, fall back to page 0 so later
        // drafts[page - 2] reads never see null. Example: page 3 open and slot 1 no longer kind 2,
        // so page becomes 0.
        if (page >= 2 && drafts[page - 2] == null) {
            page = 0;
        }
    }

    /** Access to a dialog button by its control id. */
    public Button control(int id) {
        return buttons.get(id);
    }

    /** Access to the receive-channels text field. */
    public EditBox channelField() {
        return channels;
    }

    /** Access to the housing material picker. */
    public NativeMaterialPicker housingPicker() {
        return picker;
    }

    /** Access to the embedded transmitter editor. */
    public NativeInlineTransmissionWidget transmission() {
        return transmission;
    }

    /** Access to the hotbar marker picker. */
    public NativeInventorySamplePicker samplePicker() {
        return samples;
    }

    @Override
    protected void init() {
        // The layout must set imageWidth and imageHeight before super.init, which positions
        // leftPos and topPos from them.
        panel = new ModuleRackDialog.Layout(width, height);
        imageWidth = panel.width;
        imageHeight = panel.height;
        super.init();
        rebuild();
    }

    private void rebuild() {
        // samples and channels are dropped so only the current subpage's widgets exist; picker and
        // transmission survive so their state carries across pages.
        clearWidgets();
        buttons.clear();
        samples = null;
        channels = null;
        if (page == 0) {
            // Built once; a chosen material updates housing and is sent to the server at once.
            if (picker == null) {
                picker = new NativeMaterialPicker(housing,
                    id -> ModernFinishCatalog.option(id).general(), choice -> {
                    housing = choice;
                    sendHousing();
                }).specialMaterial(-1, "Original artwork", "Housing",
                    "evmevel:blocks/module_rack/housing");
            }
            picker.layout(leftPos + 12, topPos + 64, panel.fullWidth, panel.pickerRows + 1, false);
            addRenderableWidget(picker.searchField());
        }
        // Pages 0 and 1 have no draft, so activation 0 is passed to the layout for them.
        AutopilotModuleSettings config = page >= 2 ? drafts[page - 2] : null;
        for (ModuleRackDialog.Control control : panel.controls(
            knownKinds, page, subpage, config == null ? 0 : config.activation, emit, powerOut)) {
            // Control 90 holds the embedded transmission editor rather than a button. Its callback
            // sends a housing payload that reads housing and emit at send time, not at creation.
            if (control.id == 90) {
                if (transmission == null) {
                    NativeRackData.Transmission bank = menu.tile.transmission();
                    transmission = new NativeInlineTransmissionWidget(font, control.x,
                        control.y, control.width, bank.channels(), bank.range(), bank.local(),
                        (bankChannels, range, local) -> PacketDistributor.sendToServer(
                            NativeRackSettingsPayload.housing(menu.containerId,
                                menu.tile.getBlockPos(), housing, emit,
                                new NativeRackData.Transmission(bankChannels, range, local, true))));
                }
                transmission.layout(control.x, control.y, control.width);
                transmission.controls().forEach(child -> addRenderableWidget(child));
                continue;
            }
            Button button;
            MutableComponent label =
                Component.literal(control.label);
            // Tabs, the activation control (id 2) and plain buttons differ only in widget class. A
            // left click on any of them calls action with direction 1.
            if (control.tab) {
                button = new NativeDialogTabButton(control.x, control.y,
                    control.width, control.height, label,
                    item -> action(control.id, 1));
            } else if (control.id == 2) {
                button = new NativeActivationButton(control.x, control.y,
                    control.width, control.height, label,
                    item -> action(control.id, 1));
            } else {
                button = new NativeDialogButton(control.x, control.y,
                    control.width, control.height, label,
                    item -> action(control.id, 1));
            }
            // Disabled controls are still added and recorded in buttons.
            button.active = control.enabled;
            buttons.put(control.id, addRenderableWidget(button));
        }
        // Pages without a module draft have no channel field or marker picker.
        if (config == null) return;
        if (subpage == 1) {
            // The channel field starts from the draft's channels as text; capture parses it back
            // when an action is taken.
            channels = new EditBox(font, leftPos + 12, topPos + 100,
                panel.fullWidth, 18, Component.literal("Receive channels"));
            channels.setMaxLength(768);
            channels.setValue(config.channels.toString());
            addRenderableWidget(channels);
        } else {
            // Resolves the draft's marker into a displayable stack through the level's registries.
            marker = NativeRackData.marker(config, minecraft.level.registryAccess());
            samples = NativeInventorySamplePicker.hotbar(panel.sampleX(), topPos + 138,
                NativeRackScreen::routeBlock, stack -> {
                    ResourceLocation key = BuiltInRegistries.BLOCK.getKey(
                        ((BlockItem) stack.getItem()).getBlock());
                    AutopilotModuleSettings old = drafts[page - 2];
                    drafts[page - 2] = new AutopilotModuleSettings(old.channels,
                        old.activation, key.toString(), 0);
                    marker = stack.copyWithCount(1);
                    sendModule();
                });
        }
    }

    /**
     * Accepts only non-empty stacks whose item is a BlockItem for a block other than air.
     */
    private static boolean routeBlock(ItemStack stack) {
        return !stack.isEmpty() && stack.getItem() instanceof BlockItem item
            && item.getBlock() != Blocks.AIR;
    }

    /** Parse the visible channel field into the current draft. */
    private boolean capture() {
        // Only the channels subpage has a field. On every other page the draft is left alone and
        // the error is cleared.
        if (channels != null) {
            ChannelList parsed = ChannelList.parse(channels.getValue());
            // Failed parses turn the text red and return false, which makes action and onClose
            // stop before anything is sent.
            channels.setTextColor(parsed == null ? 0xFF7777 : 0xE0E0E0);
            if (parsed == null) {
                error = "Invalid receiving channels";
                return false;
            }
            AutopilotModuleSettings old = drafts[page - 2];
            drafts[page - 2] = new AutopilotModuleSettings(parsed, old.activation,
                old.marker, old.markerMetadata);
        }
        error = "";
        return true;
    }

    private void sendModule() {
        // On pages 0 and 1 the slot is negative, so nothing is sent. The payload carries the last
        // sequence seen for the slot.
        int slot = page - 2;
        if (slot >= 0 && slot < 4 && drafts[slot] != null) {
            PacketDistributor.sendToServer(NativeRackSettingsPayload.module(
                menu.containerId, menu.tile.getBlockPos(), slot, sequences[slot],
                drafts[slot]));
        }
    }

    private void sendHousing() {
        // Once the editor exists, its pending edits are flushed and its channel text is parsed. If
        // that parse fails, nothing is sent, including the housing and emit values.
        if (transmission != null) {
            transmission.flush();
            ChannelList bank = ChannelList.parse(transmission.channelField().getValue());
            if (bank != null) PacketDistributor.sendToServer(
                NativeRackSettingsPayload.housing(menu.containerId,
                    menu.tile.getBlockPos(), housing, emit,
                    new NativeRackData.Transmission(bank, TransmissionSettings.RANGES[
                        transmission.rangeIndex()], transmission.localRedstone(), true)));
        } else PacketDistributor.sendToServer(NativeRackSettingsPayload.housing(
            menu.containerId, menu.tile.getBlockPos(), housing, emit,
            menu.tile.transmission()));
    }

    public void action(int id, int direction) {
        // The power toggle runs before capture, so it works even while the channel field holds
        // invalid text.
        if (id == 8) {
            powerOut = !powerOut;
            PacketDistributor.sendToServer(NativeRackSettingsPayload.power(menu.containerId,
                menu.tile.getBlockPos(), powerOut));
            rebuild();
            return;
        }
        if (!capture()) return;
        // Tab ids 100 to 105 map to pages 0 to 5. The current module draft is saved and the old
        // page's overlays are closed before switching.
        if (id >= 100 && id <= 105) {
            if (page >= 2) sendModule();
            if (page == 1 && transmission != null) transmission.hide();
            if (page == 0 && picker != null) picker.closeInventory();
            page = id - 100;
            rebuild();
        } else if (id == 200 || id == 201) {
            sendModule();
            subpage = id - 200;
            rebuild();
        } else if (id == 0) {
            emit = !emit;
            sendHousing();
            rebuild();
        } else if (id == 2) {
            AutopilotModuleSettings old = drafts[page - 2];
            // Activation cycles through 0 to 2 in either direction. A right click on 0 gives
            // floorMod(−1, 3) = 2, and a left click on 2 gives 0.
            drafts[page - 2] = new AutopilotModuleSettings(old.channels,
                Math.floorMod(old.activation + direction, 3), old.marker, old.markerMetadata);
            sendModule();
            rebuild();
        } else if (id == 1) {
            onClose();
        }
    }

    @Override
    public void containerTick() {
        super.containerTick();
        // Besides kinds, only slots that hold a draft compare sequences. Any difference reloads
        // the drafts and rebuilds the widgets, discarding unsent field text.
        boolean changed = knownKinds != menu.tile.kinds();
        for (int slot = 0; slot < 4; slot++) {
            if (drafts[slot] != null && sequences[slot] != menu.tile.sequence(slot)) {
                changed = true;
            }
        }
        if (changed) {
            reload();
            rebuild();
        }
    }

    @Override
    public boolean mouseClicked(double x, double y, int button) {
        // Clicks go first to the transmission editor, then the hotbar picker, then the material
        // picker. Right clicks on buttons 0, 2 and 8 then run action with direction −1.
        if (transmission != null && page == 1 && transmission.mouseClicked(x, y, button)) return true;
        if (samples != null && samples.click((int) x, (int) y, button)) return true;
        if (page == 0 && picker != null && picker.click(x, y, button)) return true;
        if (button == 1) {
            for (int id : new int[] {0, 2, 8}) {
                if (buttons.containsKey(id) && buttons.get(id).isMouseOver(x, y)) {
                    action(id, -1);
                    return true;
                }
            }
        }
        return super.mouseClicked(x, y, button);
    }

    @Override
    public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        // A focused slider takes the drag before the material picker and the default handling.
        return NativeIntegerSlider.dragFocused(getFocused(), x, y, button, dx, dy)
            || page == 0 && picker != null && picker.drag(x, y)
            || super.mouseDragged(x, y, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double x, double y, int button) {
        // Focused sliders and the picker are always told about the release, before default
        // handling.
        NativeIntegerSlider.releaseFocused(getFocused(), x, y, button);
        if (page == 0 && picker != null) picker.release();
        return super.mouseReleased(x, y, button);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        return page == 0 && picker != null && picker.wheel(x, y, vertical)
            || super.mouseScrolled(x, y, horizontal, vertical);
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        // On page 1 the transmission editor may consume certain keys before the picker or default
        // handling sees them.
        if (page == 1 && transmission != null && transmission.specialKey(key)) return true;
        return page == 0 && picker != null && picker.keyPressed(key, scan, modifiers)
            || super.keyPressed(key, scan, modifiers);
    }

    @Override
    public void onClose() {
        // Invalid channel text keeps the screen open, so the error stays visible. Otherwise the
        // open module draft and the housing settings are sent before closing.
        if (!capture()) return;
        if (page >= 2) sendModule();
        sendHousing();
        super.onClose();
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int x, int y, float partial) {
        // Dims the whole screen, then draws the panel from renderBg as part of the background.
        graphics.fillGradient(0, 0, width, height, 0xC0101010, 0xD0101010);
        renderBg(graphics, partial, x, y);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int x, int y) {
        // The title is drawn by NativeDialogVisuals.panel in renderBg.
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partial, int x, int y) {
        NativeDialogVisuals.panel(graphics, font, Component.literal("Module Rack"),
            leftPos, topPos, imageWidth, imageHeight, DialogStyle.RACK);
        if (page == 0) {
            graphics.drawString(font, "Wall texture", leftPos + 12, topPos + 54, 0xdae8f0, false);
            picker.render(graphics, x, y);
        } else if (page == 1) {
            transmission.renderLabels(graphics, font);
        } else {
            graphics.drawString(font, subpage == 0 ? "Route marker block"
                : "Receive channels", leftPos + 12, topPos + 84, 0xdae8f0, false);
            if (subpage == 0) {
                AutopilotModuleSettings config = drafts[page - 2];
                // When no stack could be resolved, the raw marker string from the draft is shown
                // instead.
                String display = marker.isEmpty() ? config.marker
                    : marker.getHoverName().getString();
                graphics.renderItem(marker, leftPos + 12, topPos + 102);
                graphics.drawString(font, font.plainSubstrByWidth(display,
                    panel.markerLabelWidth()), leftPos + 36, topPos + 102, 0xffffff, false);
                graphics.drawString(font, font.plainSubstrByWidth(
                    ModuleRackDialog.markerDetail(config.marker, config.markerMetadata),
                    panel.markerLabelWidth()), leftPos + 36, topPos + 113, 0xaaaaaa, false);
            }
            // The warning replaces the pulse hint when the kinds report more than one autopilot.
            // On the channels subpage it sits higher, at offset 170.
            if (ModuleRackPolicy.autopilots(knownKinds) > 1) {
                graphics.drawString(font, "Only one Autonavigation Module per craft.",
                    leftPos + 12, topPos + (subpage == 0 ? 180 : 170), 0xeaaf66, false);
            } else if (subpage == 0) {
                graphics.drawString(font, "A pulse runs until the next waypoint.",
                    leftPos + 12, topPos + 180, 0xaaaaaa, false);
            }
        }
    }

    @Override
    public void render(GuiGraphics graphics, int x, int y, float partial) {
        super.render(graphics, x, y, partial);
        // Drawn after super.render, so the hotbar picker appears above the widgets.
        if (samples != null) samples.draw(graphics, x, y);
        if (!error.isEmpty()) {
            graphics.drawString(font, error, leftPos + 12, topPos + imageHeight - 42,
                0xff7777, false);
        }
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while this screen is open.
        return false;
    }
}
