/*
 * Client dialog for a track menu, with a style button, a done button, and status text taken from
 * the menu's track entity. A left click on style asks the server for the next style and a right
 * click for the previous one. The button label is refreshed every tick from the entity, so it
 * shows the style the entity holds rather than the one requested.
 */
package com.evmevel.neoforge.gear.track.client;

import com.evmevel.neoforge.client.NativeDialogVisuals;
import com.evmevel.neoforge.client.NativeDialogWidgets;
import com.evmevel.neoforge.gear.track.NativeTrackMenu;
import com.evmevel.neoforge.gear.track.NativeTrackStylePayload;
import com.evmevel.ui.DialogInput;
import com.evmevel.ui.DialogStyle;
import com.evmevel.ui.TrackDialog;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

public final class NativeTrackScreen extends AbstractContainerScreen<NativeTrackMenu> {
    private Button style;

    public NativeTrackScreen(NativeTrackMenu menu, Inventory inventory, Component title) {
        // The title passed in is ignored, and the dialog always reads "Track".
        super(menu, inventory, Component.literal("Track"));
        imageWidth = 280;
        imageHeight = 146;
    }

    @Override
    protected void init() {
        super.init();
        TrackDialog.Control control = TrackDialog.style(leftPos, topPos, menu.tile.style().ordinal(), styleEnabled());
        style = addRenderableWidget(NativeDialogWidgets.button(control, ignored -> cycle(1)));
        addRenderableWidget(NativeDialogWidgets.button(TrackDialog.done(leftPos, topPos), ignored -> onClose()));
    }

    private boolean styleEnabled() {
        // A controller can change style only at progress 1, which matches the server's controller
        // check; a plain track always can.
        return !menu.tile.controller() || menu.tile.progress() == 1;
    }

    private void cycle(int direction) {
        if (!styleEnabled()) return;
        // Only a request is sent, and the local entity is not changed, so the label changes only
        // once the entity's style does.
        int next = DialogInput.cycle(menu.tile.style().ordinal(), TrackDialog.styles(), direction);
        PacketDistributor.sendToServer(new NativeTrackStylePayload(
                menu.containerId, menu.selected, menu.identity, next));
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        style.setMessage(Component.literal(TrackDialog.styleLabel(menu.tile.style().ordinal())));
        style.active = styleEnabled();
    }

    @Override
    public boolean mouseClicked(double x, double y, int button) {
        // Button 1 is the right mouse button and steps backwards. Left clicks reach the button's
        // own action through super.
        if (button == 1 && style.isMouseOver(x, y)) {
            cycle(-1);
            return true;
        }
        return super.mouseClicked(x, y, button);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partial, int x, int y) {
        NativeDialogVisuals.panel(graphics, font, title, leftPos, topPos, imageWidth, imageHeight, DialogStyle.GEAR);
        String failure = menu.tile.error();
        // A non-empty error takes the place of the normal status and is drawn in red.
        String status = failure.isEmpty()
                ? TrackDialog.status(menu.tile.controllerEntity() != null, menu.tile.appearance())
                : TrackDialog.failed(failure);
        // Text wraps at 256 pixels, and at most four lines are drawn, 9 pixels apart, starting 70
        // pixels below the top.
        List<FormattedCharSequence> lines = font.split(Component.literal(status), 256);
        int color = failure.isEmpty() ? 0xcdd7e4 : 0xff8888;
        for (int i = 0; i < Math.min(4, lines.size()); i++) {
            graphics.drawString(font, lines.get(i), leftPos + 12,
                    topPos + 70 + i * 9, color, false);
        }
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int x, int y, float partial) {
        graphics.fillGradient(0, 0, width, height, 0xc0101010, 0xd0101010);
        // The panel and status are drawn here because renderLabels is empty, which leaves out the
        // default title and inventory labels.
        renderBg(graphics, partial, x, y);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int x, int y) {
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
