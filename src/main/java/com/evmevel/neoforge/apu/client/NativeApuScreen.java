/*
 * Client screen for the APU menu that builds its widgets from a layout page computed by ApuDialog
 * and sends edited settings to the server. init sizes the panel and calls tabs, which rebuilds
 * every widget whenever controls 20 or 21 switch pages. Settings start from the menu's initial
 * value and are replaced locally on each send, so later edits build on the last value sent rather
 * than on a server reply. Labels are not widgets; renderBg redraws them each frame from the menu's
 * live values.
 */
package com.evmevel.neoforge.apu.client;

import com.evmevel.neoforge.apu.NativeApuBindings;
import com.evmevel.neoforge.apu.NativeApuMenu;
import com.evmevel.neoforge.apu.NativeApuState;
import com.evmevel.neoforge.client.NativeDialogVisuals;
import com.evmevel.neoforge.client.NativeDialogWidgets;
import com.evmevel.redstone.ChannelList;
import com.evmevel.ui.ApuDialog;
import com.evmevel.ui.DialogControl;
import com.evmevel.ui.DialogPage;
import com.evmevel.ui.ProgrammableDialogLayout;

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

@EventBusSubscriber(modid = "evmevel", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class NativeApuScreen extends AbstractContainerScreen<NativeApuMenu> {
    /**
     * Last settings sent, or the menu's initial ones; parse and cycle copy from here the parts
     * they do not change.
     */
    private NativeApuState.Settings settings;
    /**
     * True while the redstone page is shown; control 21 sets it, control 20 clears it, and tabs
     * then rebuilds.
     */
    private boolean redstone;
    /**
     * Button for control 30; mouseClicked only consults it when the redstone page is not shown.
     */
    private Button runButton;
    private DialogPage layout;
    private ProgrammableDialogLayout panel;
    /**
     * Field controls with id 1 go here, id 2 to power, and any other field id to fuel.
     */
    private EditBox activation;
    private EditBox power;
    private EditBox fuel;

    public NativeApuScreen(NativeApuMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        settings = menu.initial;
    }

    @SubscribeEvent
    public static void register(RegisterMenuScreensEvent event) {
        event.register(NativeApuBindings.MENU, NativeApuScreen::new);
    }

    @Override protected void init() {
        // The panel size comes from the screen size and is copied into imageWidth and imageHeight
        // before super.init, which uses them to compute leftPos and topPos.
        panel = new ProgrammableDialogLayout(width, height);
        imageWidth = panel.width;
        imageHeight = panel.height;
        super.init();
        tabs();
    }

    private void tabs() {
        // tabs runs again on every page switch, so the old page's widgets must be removed or both
        // pages would stay on screen.
        clearWidgets();
        // Current settings are passed as strings so the fields open filled with the values last
        // sent.
        layout = ApuDialog.page(panel, redstone, settings.mode(),
                settings.activation().toString(), settings.power().toString(),
                settings.fuel().toString());
        for (DialogControl c : layout.controls()) {
            // Labels are drawn in renderBg, not added as widgets.
            if (c.kind == DialogControl.Kind.LABEL) continue;
            if (c.kind == DialogControl.Kind.FIELD) {
                EditBox field = addRenderableWidget(NativeDialogWidgets.field(c, font, 768));
                if (c.id == 1) activation = field;
                else if (c.id == 2) power = field;
                else fuel = field;
                continue;
            }
            // One handler per button, dispatched on the control id captured from the layout.
            Button button = addRenderableWidget(NativeDialogWidgets.button(c, ignored -> {
                switch (c.id) {
                    case 30 -> cycle(1);
                    // Rebuilding inside the click replaces this button too; control 21 selects the
                    // redstone page, 20 leaves it.
                    case 20, 21 -> { redstone = c.id == 21; tabs(); }
                    case 7 -> onClose();
                    default -> {}
                }
            }));
            if (c.id == 30) runButton = button;
        }
        // Responders are attached only on the redstone page, where the three fields are built.
        if (redstone) for (EditBox field : List.of(activation, power, fuel)) field.setResponder(value -> {
            // Each keystroke tints the field red when its text does not parse as a channel list.
            field.setTextColor(ChannelList.parse(value) == null ? 0xff7777 : 0xffffff);
            // A packet goes out only when all three fields parse; one bad field blocks sending the
            // others.
            NativeApuState.Settings next = parse(); if (next != null) send(next);
        });
    }

    /**
     * Returns null if any field fails to parse, otherwise a Settings that keeps the current mode.
     */
    private NativeApuState.Settings parse() {
        ChannelList input = ChannelList.parse(activation.getValue());
        ChannelList output = ChannelList.parse(power.getValue());
        ChannelList tank = ChannelList.parse(fuel.getValue());
        return input == null || output == null || tank == null ? null
                : new NativeApuState.Settings(settings.mode(), input, output, tank);
    }

    private void cycle(int direction) {
        // floorMod keeps the mode in 0..3 in both directions: mode 0 with direction -1 gives 3,
        // and mode 3 with +1 gives 0.
        int mode = Math.floorMod(settings.mode() + direction, 4);
        send(new NativeApuState.Settings(mode, settings.activation(), settings.power(), settings.fuel()));
        // send has already replaced settings, so runLabel reads the new mode.
        runButton.setMessage(runLabel());
    }

    private void send(NativeApuState.Settings next) {
        // Updated before sending so later parse, cycle and runLabel calls see this value.
        settings = next;
        PacketDistributor.sendToServer(new NativeApuBindings.Edit(menu.containerId, menu.position(), next));
    }

    private Component runLabel() {
        return Component.literal(ApuDialog.run(settings.mode()));
    }

    @Override public boolean mouseClicked(double x, double y, int button) {
        // A right-click on the run button steps the mode backwards; returning true keeps super
        // from handling the same click.
        if (!redstone && button == 1 && runButton.isMouseOver(x, y)) { cycle(-1); return true; }
        return super.mouseClicked(x, y, button);
    }

    @Override public void renderBackground(GuiGraphics graphics, int x, int y, float partial) {
        // Dark gradient over the whole screen in place of the default background, then the panel
        // on top.
        graphics.fillGradient(0, 0, width, height, 0xc0101010, 0xd0101010);
        renderBg(graphics, partial, x, y);
    }

    @Override protected void renderBg(GuiGraphics graphics, float partial, int x, int y) {
        NativeDialogVisuals.panel(graphics, font, Component.literal("APU"), leftPos, topPos,
                imageWidth, imageHeight, ApuDialog.SHELL);
        // Label text and colour come from the menu's inlet, running, fuel and energy values on
        // every frame, so they follow server updates without rebuilding widgets.
        for (DialogControl c : layout.controls()) if (c.kind == DialogControl.Kind.LABEL) {
            String text = ApuDialog.text(c, menu.inlet(), menu.running(), menu.fuel(),
                    menu.energy(), "");
            int color = ApuDialog.color(c, menu.inlet(), menu.running());
            // Labels taller than one text line wrap within the control's width; the rest draw as a
            // single line without shadow.
            if (c.height > 9) graphics.drawWordWrap(font, Component.literal(text), c.x, c.y, c.width, color);
            else graphics.drawString(font, text, c.x, c.y, color, false);
        }
    }

    /**
     * Left empty so the default title and inventory labels are not drawn over the panel.
     */
    @Override protected void renderLabels(GuiGraphics graphics, int x, int y) {}
}
