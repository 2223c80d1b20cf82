/*
 * Edits a programmable trigger block's four artwork textures, side texture, options and receive
 * channels, and sends the whole state to the server after changes. The screen reassigns its
 * TriggerDialog.State on each edit, and TriggerDialog supplies the controls and decides which
 * operations send at once and which force a rebuild. Each page shows either one of five material
 * pickers (four artwork slots selected by the texture tab, plus one for the sides) or, on page 1,
 * the channel field. Nothing is sent while the channel text fails to parse.
 */
package com.evmevel.neoforge.client;

import com.evmevel.neoforge.ModernFinishCatalog;
import com.evmevel.neoforge.TriggerMenu;
import com.evmevel.neoforge.TriggerPayload;
import com.evmevel.neoforge.EvmeVelBootstrap;
import com.evmevel.persistence.TriggerState;
import com.evmevel.redstone.ChannelList;
import com.evmevel.ui.DialogStyle;
import com.evmevel.ui.ProgrammableDialogLayout;
import com.evmevel.ui.TriggerDialog;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Subscribes on the client mod bus so that the static register method binds the trigger menu type
 * to this screen.
 */
@EventBusSubscriber(modid = "evmevel", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class NativeTriggerScreen extends AbstractContainerScreen<TriggerMenu> {
    private TriggerDialog.State state;
    private ProgrammableDialogLayout panel;
    /**
     * Controls from the last rebuild; both mouse hit-testing and tab drawing read this list,
     * including tabs that have no widget.
     */
    private List<TriggerDialog.Control> controls = List.of();
    /**
     * One picker per artwork slot, in the slot order the constructor loads.
     */
    private final NativeMaterialPicker[] artwork = new NativeMaterialPicker[4];
    private final NativeMaterialPicker sides;
    private EditBox channels;

    @SubscribeEvent
    public static void register(RegisterMenuScreensEvent event) {
        event.register(EvmeVelBootstrap.TRIGGER_MENU.get(),
                (menu, inventory, title) -> new NativeTriggerScreen(menu, inventory, title));
    }

    public NativeTriggerScreen(TriggerMenu menu, Inventory inventory, Component title) {
        // The title argument is ignored and replaced with a fixed name.
        super(menu, inventory, Component.literal("Programmable Trigger Block"));
        TriggerState saved = menu.tile.triggerState();
        // Slots 0 to 3 hold the main texture, low, medium and on; the page and texture tab both
        // start at 0.
        state = new TriggerDialog.State(new int[]{menu.tile.settings().mainTexture, saved.low,
                saved.medium, saved.on}, saved.artworkModes(), saved.artworkSpeeds(), 0, 0,
                saved.exact, saved.bands, saved.frontOnly, saved.sides);
        for (int i = 0; i < 4; i++) {
            int slot = i;
            // Artwork pickers accept general or display-selectable entries; picking one stores it
            // in that slot and sends.
            artwork[i] = new NativeMaterialPicker(state.texture(i), id -> {
                ModernFinishCatalog.Entry entry = ModernFinishCatalog.option(id);
                return entry.general() || entry.displaySelectable();
            }, value -> { state = state.withArtwork(slot, value); send(); });
        }
        // The sides picker offers only general entries.
        sides = new NativeMaterialPicker(state.sidesTexture,
                id -> ModernFinishCatalog.option(id).general(), value -> {
                    state = state.withSides(value); send();});
    }

    public TriggerDialog.State editingState() { return state; }

    public ProgrammableDialogLayout panel() { return panel; }

    public EditBox channelField() { return channels; }

    public NativeMaterialPicker activePicker() {
        // Page 1 is the channel page and has no picker, page 2 uses the sides picker, and any
        // other page uses the artwork picker of the current texture tab.
        return state.page == 1 ? null : state.page == 2 ? sides : artwork[state.textureTab];
    }

    @Override
    protected void init() {
        super.init();
        panel = new ProgrammableDialogLayout(width, height);
        rebuild();
    }

    private void rebuild() {
        // Keeps the typed text across rebuilds; the first build starts from the tile's channels,
        // or from empty text when it has none.
        String draft = channels == null ? (menu.tile.getRedstoneChannels().isEmpty() ? ""
                : menu.tile.getRedstoneChannels().toString()) : channels.getValue();
        clearWidgets();
        controls = TriggerDialog.controls(panel, state,
                Component.translatable("gui.done").getString());
        for (TriggerDialog.Control control : controls) {
            // Tabs get no widget; renderBg draws them and mouseClicked hit-tests them.
            if (control.tab) continue;
            Button button = NativeDialogButton.builder(Component.literal(control.label),
                    ignored -> action(control.id, 1)).bounds(control.x, control.y,
                    control.width, control.height).build();
            button.active = control.enabled;
            addRenderableWidget(button);
        }
        TriggerDialog.ChannelBox box = TriggerDialog.channelBox(panel);
        channels = new EditBox(font, box.x, box.y, box.width, box.height,
                Component.literal("Receive channels"));
        channels.setMaxLength(768);
        // Only digits, commas and spaces can be typed, but the parse still decides whether the
        // text is valid.
        channels.setFilter(value -> value.matches("[0-9, ]*"));
        channels.setValue(draft);
        channels.visible = state.page == 1;
        channels.active = channels.visible;
        // The responder is attached after setValue, so filling in the draft does not trigger a
        // send.
        channels.setResponder(ignored -> send());
        addRenderableWidget(channels);
        validateChannels();
        NativeMaterialPicker picker = activePicker();
        if (picker != null) {
            picker.layout(panel.listX, TriggerDialog.listY(panel), panel.listWidth,
                    TriggerDialog.listRows(panel), false);
            addRenderableWidget(picker.searchField());
        }
    }

    /**
     * Parses the channel text and recolours the field; a null result means the text is invalid.
     */
    private ChannelList validateChannels() {
        ChannelList parsed = ChannelList.parse(channels.getValue());
        channels.setTextColor(parsed == null ? 16742263 : 14737632);
        return parsed;
    }

    /**
     * Returns false and sends nothing when the channels don't parse. Slot 3 (on) goes into
     * TriggerState's first position, while slot 0 travels separately in the payload.
     */
    private boolean send() {
        ChannelList parsed = validateChannels();
        if (parsed == null) return false;
        TriggerState saved = new TriggerState(state.texture(3), state.states, state.exact,
                state.texture(1), state.texture(2), state.frontOnly, state.sidesTexture,
                state.modes(), state.speeds());
        PacketDistributor.sendToServer(new TriggerPayload(menu.tile.getBlockPos(), menu.containerId,
                state.texture(0), saved, parsed));
        return true;
    }

    /**
     * Marks the choice in the visible picker, if there is one, then lets the state apply it and
     * sends.
     */
    public void choose(int choice) {
        NativeMaterialPicker picker = activePicker();
        if (picker != null) picker.select(choice, false);
        state = state.choose(choice);
        send();
    }

    /**
     * Done (100) closes only after a successful send. Any other operation must be one
     * TriggerDialog handles; it updates the state, then sends and rebuilds as TriggerDialog
     * reports, and operation 102 rebuilds in every case.
     */
    public void action(int operation, int direction) {
        // Operation 100 is Done.
        if (operation == 100) {
            if (send()) onClose();
            return;
        }
        if (!TriggerDialog.handles(operation)) return;
        NativeMaterialPicker picker = activePicker();
        if (picker != null) picker.closeInventory();
        state = state.action(operation, direction);
        if (TriggerDialog.sendsImmediately(operation)) send();
        if (TriggerDialog.rebuilds(operation) || operation == 102) rebuild();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Controls are hit-tested here before the widgets, so a button's own press handler does
        // not also run for the same click. A left click runs any enabled control, and a right
        // click runs only ids 101 to 103 with direction -1.
        if (button == 0 || button == 1) {
            for (TriggerDialog.Control control : controls) {
                if (!control.enabled || button != 0 && control.id != 101 && control.id != 102
                        && control.id != 103) continue;
                if (mouseX >= control.x && mouseX < control.x + control.width
                        && mouseY >= control.y && mouseY < control.y + control.height) {
                    action(control.id, button == 1 ? -1 : 1);
                    return true;
                }
            }
        }
        NativeMaterialPicker picker = activePicker();
        return picker != null && picker.click(mouseX, mouseY, button)
                || super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button,
            double deltaX, double deltaY) {
        NativeMaterialPicker picker = activePicker();
        return picker != null && picker.drag(mouseX, mouseY)
                || super.mouseDragged(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // All five pickers are released, not just the visible one, so none keeps a drag going once
        // the button is up.
        for (NativeMaterialPicker picker : artwork) picker.release();
        sides.release();
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY,
            double horizontal, double vertical) {
        NativeMaterialPicker picker = activePicker();
        return picker != null && picker.wheel(mouseX, mouseY, vertical)
                || super.mouseScrolled(mouseX, mouseY, horizontal, vertical);
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        NativeMaterialPicker picker = activePicker();
        if (picker != null && picker.keyPressed(key, scan, modifiers)) return true;
        // Enter closes the screen only when the send succeeds, but the key is consumed either way.
        if (key == 257 || key == 335) {
            if (send()) onClose();
            return true;
        }
        return super.keyPressed(key, scan, modifiers);
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
        graphics.fillGradient(0, 0, width, height, 0xc0101010,
                0xd0101010);
        renderBg(graphics, partial, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partial, int mouseX, int mouseY) {
        NativeDialogVisuals.panel(graphics, font, title, panel.left, panel.top,
                panel.width, panel.height, DialogStyle.DARK_TITLE_12);
        // Tabs are drawn here from the control list, because rebuild creates no widgets for them.
        for (TriggerDialog.Control control : controls) {
            if (!control.tab) continue;
            NativeDialogVisuals.tab(graphics, font, control.label, control.x, control.y,
                    control.width, control.height, control.enabled, mouseX, mouseY);
        }
        NativeMaterialPicker picker = activePicker();
        // With no picker (page 1), the channel label is drawn instead.
        if (picker != null) picker.render(graphics, mouseX, mouseY);
        else graphics.drawString(font, "Receive channels", panel.left + 12,
                TriggerDialog.channelLabelY(panel), 14346480, false);
    }

    /**
     * Left empty so the default container labels are not drawn over the panel.
     */
    @Override protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {}
    @Override public boolean isPauseScreen() { return false; }
}
