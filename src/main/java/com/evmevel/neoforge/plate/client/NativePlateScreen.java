/*
 * Client screen for the pressure plate menu, with two pages. Page 0 shows a material picker and
 * the mode and sensitivity buttons, and page 1 shows an inline transmission editor. Texture, mode
 * and sensitivity start as local copies of the tile's values, and each change sends all three to
 * the server at once. The widgets are rebuilt from `PlateDialog.controls` whenever the page
 * changes. Mouse and key events go first to the picker or the transmission widget for the current
 * page, and only then to the superclass.
 */
package com.evmevel.neoforge.plate.client;

import com.evmevel.neoforge.ModernFinishCatalog;
import com.evmevel.neoforge.client.NativeDialogButton;
import com.evmevel.neoforge.client.NativeDialogTabButton;
import com.evmevel.neoforge.client.NativeDialogVisuals;
import com.evmevel.neoforge.client.NativeInlineTransmissionWidget;
import com.evmevel.neoforge.client.NativeIntegerSlider;
import com.evmevel.neoforge.client.NativeMaterialPicker;
import com.evmevel.neoforge.plate.NativePlateBindings;
import com.evmevel.neoforge.plate.NativePlateMenu;
import com.evmevel.neoforge.plate.NativePlatePayload;
import com.evmevel.redstone.ChannelList;
import com.evmevel.ui.DialogInput;
import com.evmevel.ui.DialogStyle;
import com.evmevel.ui.PlateDialog;
import com.evmevel.ui.ProgrammableDialogLayout;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "evmevel", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class NativePlateScreen extends AbstractContainerScreen<NativePlateMenu> {
    @SubscribeEvent
    public static void register(RegisterMenuScreensEvent event) {
        // The screen factory is registered only when the plate bindings are enabled, so otherwise
        // the menu has no client screen.
        if (NativePlateBindings.enabled()) event.register(NativePlateBindings.MENU, NativePlateScreen::new);
    }

    /**
     * Local copy of the selected texture id; it is sent in every payload and changed by the picker
     * callback.
     */
    private int texture;
    private int mode;
    private int sensitivity;
    /**
     * 0 is the picker page and 1 is the transmission page; the tab controls 100 and 101 set it to
     * `id - 100`.
     */
    private int page;
    private final NativeMaterialPicker picker;
    /**
     * Maps control ids to the buttons on the current page; it is refilled on each rebuild, so ids
     * from the other page are absent.
     */
    private final Map<Integer, Button> buttons = new HashMap<>();
    /**
     * Created lazily the first time control 90 appears, then kept across rebuilds so its state
     * survives page switches; it stays null until page 1 is first built.
     */
    private NativeInlineTransmissionWidget transmission;
    private ProgrammableDialogLayout panel;

    public NativePlateScreen(NativePlateMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        texture = menu.tile.texture();
        mode = menu.tile.mode();
        sensitivity = menu.tile.sensitivity();
        // The picker lists only catalog entries that are general or whose category starts with
        // "Trapdoors"; choosing one updates `texture` and sends at once.
        picker = new NativeMaterialPicker(texture, id -> {
            var entry = ModernFinishCatalog.option(id);
            return entry.general() || entry.category().startsWith("Trapdoors");
        }, value -> {
            texture = value;
            send();
        });
    }

    @Override protected void init() {
        // The layout must exist before `super.init()`, which centres the panel from `imageWidth`
        // and `imageHeight`; `rebuild()` runs after it because it needs `topPos`.
        panel = new ProgrammableDialogLayout(width, height);
        imageWidth = panel.width;
        imageHeight = panel.height;
        super.init();
        rebuild();
    }

    private void rebuild() {
        // Clearing both the widget list and the id map stops widgets from the old page from
        // lingering.
        clearWidgets();
        buttons.clear();
        if (page == 0) {
            // The picker sits 62 pixels below the panel top and gets one row more than
            // `PlateDialog.pickerRows` reports.
            picker.layout(panel.listX, topPos + 62, panel.listWidth, PlateDialog.pickerRows(panel) + 1, false);
            addRenderableWidget(picker.searchField());
        }
        for (PlateDialog.Control control : PlateDialog.controls(panel, page, mode, sensitivity)) {
            // id 90 is the inline transmission editor rather than a button
            if (control.id == 90) {
                if (transmission == null) {
                    transmission = new NativeInlineTransmissionWidget(font, control.x, control.y, control.width,
                            menu.tile.getRedstoneChannels(), menu.tile.transmissionRange(), menu.tile.localRedstone(),
                            (channels, range, local) -> PacketDistributor.sendToServer(new NativePlatePayload(
                                    menu.containerId, texture, mode, sensitivity, channels, range, local, true)));
                }
                transmission.layout(control.x, control.y, control.width);
                transmission.controls().forEach(child -> addRenderableWidget(child));
                continue;
            }
            // Tab labels are cut to the button width less 4 pixels so they fit; other buttons keep
            // the full label.
            var label = Component.literal(control.tab
                    ? font.plainSubstrByWidth(control.label, control.width - 4) : control.label);
            Button button = control.tab
                    ? new NativeDialogTabButton(control.x, control.y, control.width, control.height, label,
                    ignored -> act(control.id, 1))
                    : NativeDialogButton.builder(label, ignored -> act(control.id, 1))
                    .bounds(control.x, control.y, control.width, control.height).build();
            // Disabled controls are still placed in the map, so `option(id)` can return an
            // inactive button.
            button.active = control.enabled;
            buttons.put(control.id, button);
            addRenderableWidget(button);
        }
    }

    private void act(int id, int direction) {
        switch (id) {
            case 1 -> {
                // Cycles through `PlateDialog.modes()`; left click passes +1 and right click
                // passes -1, and the button text is refreshed from the new value.
                mode = DialogInput.cycle(mode, PlateDialog.modes(), direction);
                buttons.get(id).setMessage(Component.literal(PlateDialog.output(mode)));
                send();
            }
            case 2 -> onClose();
            case 3 -> {
                sensitivity = DialogInput.cycle(sensitivity, PlateDialog.sensitivities(), direction);
                buttons.get(id).setMessage(Component.literal(PlateDialog.sensitivity(sensitivity)));
                send();
            }
            case 100, 101 -> {
                // Whichever page is being left gets tidied first; for example, pressing tab 101 on
                // page 0 closes the picker inventory, then sets page to 1 and rebuilds.
                if (page == 1) transmission.hide();
                else picker.closeInventory();
                page = id - 100;
                rebuild();
            }
            // Any id without a case here is an error; control 90 never reaches this method because
            // it has no button.
            default -> throw new IllegalArgumentException("Unknown Pressure Plate control");
        }
    }

    /**
     * Picker, mode and sensitivity changes send an empty channel list, range 16, local true and a
     * final false flag, whereas the transmission callback sends its own values with that flag
     * true.
     */
    private void send() {
        PacketDistributor.sendToServer(new NativePlatePayload(menu.containerId, texture, mode, sensitivity,
                ChannelList.EMPTY, 16, true, false));
    }

    /**
     * Accessors for the screen's current state and widgets; `option` returns null for ids not
     * built on the current page.
     */
    public int panelLeft() { return leftPos; }
    public NativeInlineTransmissionWidget transmissionWidget() { return transmission; }
    public Button option(int id) { return buttons.get(id); }
    public NativeMaterialPicker picker() { return picker; }
    public int page() { return page; }

    @Override public boolean mouseClicked(double x, double y, int button) {
        // right click cycles the mode and sensitivity buttons backwards
        if (button == 1 && page == 0) for (int id : new int[]{1, 3})
            if (buttons.get(id).isMouseOver(x, y)) {
                // The right click is consumed here, so it never reaches the picker or the
                // superclass.
                act(id, -1);
                return true;
            }
        if ((page == 0 && picker.click(x, y, button))
                || (page == 1 && transmission.mouseClicked(x, y, button)))
            return true;
        return super.mouseClicked(x, y, button);
    }

    @Override public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        // On page 0 a drag goes to the picker first, then to a focused integer slider, then to the
        // default handling.
        return (page == 0 && picker.drag(x, y))
                || NativeIntegerSlider.dragFocused(getFocused(), x, y, button, dx, dy)
                || super.mouseDragged(x, y, button, dx, dy);
    }

    @Override public boolean mouseReleased(double x, double y, int button) {
        // Release always reaches the picker and the focused slider, whatever the page, so a drag
        // that ends after a page switch still finishes.
        picker.release();
        NativeIntegerSlider.releaseFocused(getFocused(), x, y, button);
        return super.mouseReleased(x, y, button);
    }

    @Override public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        return (page == 0 && picker.wheel(x, y, vertical)) || super.mouseScrolled(x, y, horizontal, vertical);
    }

    @Override public boolean keyPressed(int key, int scan, int modifiers) {
        return (page == 0 && picker.keyPressed(key, scan, modifiers))
                || (page == 1 && transmission.specialKey(key))
                || super.keyPressed(key, scan, modifiers);
    }

    @Override public void onClose() {
        // Gives the transmission widget a chance to flush before the screen closes; this is
        // skipped when page 1 was never opened.
        if (transmission != null) transmission.flush();
        super.onClose();
    }

    @Override protected void renderBg(GuiGraphics graphics, float partial, int x, int y) {
        NativeDialogVisuals.panel(graphics, font, Component.literal("Programmable Pressure Plate"),
                leftPos, topPos, imageWidth, imageHeight, DialogStyle.PROGRAMMABLE);
        if (page == 0) picker.render(graphics, x, y);
        else {
            transmission.renderLabels(graphics, font);
            graphics.drawWordWrap(font, Component.literal(
                            "Wood: On/Off. Gold: full power at 15 entities. Iron: full power at 150."),
                    leftPos + 12, topPos + 142, imageWidth - 24, 0xFFC0C8D0);
        }
    }

    @Override public void renderBackground(GuiGraphics graphics, int x, int y, float partial) {
        // Draws a dark translucent gradient over the whole screen, then the panel itself through
        // `renderBg`.
        graphics.fillGradient(0, 0, width, height, 0xC0101010, 0xD0101010);
        renderBg(graphics, partial, x, y);
    }

    /**
     * Left empty so the default title and inventory labels are not drawn over the panel.
     */
    @Override protected void renderLabels(GuiGraphics graphics, int x, int y) {}

    /**
     * Returning false keeps the game running while the screen is open.
     */
    @Override public boolean isPauseScreen() { return false; }
}
