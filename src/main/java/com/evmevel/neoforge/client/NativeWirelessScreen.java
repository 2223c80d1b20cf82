/*
 * Client screen that edits one wireless block's settings, seeded once from the menu's tile:
 * transmitter or receiver role, analog mode, on and off levels and port face. Each init sizes a
 * shared dialog layout to the window, and rebuild replaces all widgets for the current page from
 * that layout's control list, so control ids rather than widget objects carry meaning across
 * rebuilds. Edits reach save either through act or through slider callbacks, and save sends the
 * whole state to the server as one payload. Slider moves are batched until the next tick, and
 * whichever of close or removal comes first flushes once.
 */
package com.evmevel.neoforge.client;

import com.evmevel.neoforge.EvmeVelBootstrap;
import com.evmevel.neoforge.WirelessMenu;
import com.evmevel.neoforge.WirelessPayload;
import com.evmevel.neoforge.WirelessTransmissionPayload;
import com.evmevel.redstone.ChannelList;
import com.evmevel.ui.DialogInput;
import com.evmevel.ui.DialogStyle;
import com.evmevel.ui.WirelessDialog;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

/**
 * Native view of one shared {@link WirelessDialog} model.
 */
@EventBusSubscriber(modid = "evmevel", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class NativeWirelessScreen extends AbstractContainerScreen<WirelessMenu> {

    /**
     * Fixed from the tile for the screen's life; it decides whether the receive field exists and
     * whether save sends a parsed list or an empty one.
     */
    private final boolean transmitter;
    /**
     * Only act sets this, from ids 100 and 101, so it is 0 or 1; page 1 is the only page where the
     * receive field is added and where inline-widget clicks, keys and labels are handled.
     */
    private int page;
    /**
     * Written by sliders whose range is 0 to 15; the constructor copies the tile's value
     * unchanged.
     */
    private int on;
    private int off;
    /**
     * Port direction kept as a 3D data value and turned back into a Direction only when a payload
     * is built.
     */
    private int face;
    private boolean analog;
    /**
     * False while widgets are being built or filled, so callbacks fired during setup neither mark
     * dirty nor send.
     */
    private boolean ready;
    /**
     * Marks slider changes that containerTick has not yet sent.
     */
    private boolean dirty;
    /**
     * Set by whichever of onClose or removed runs first, so the flush and final save happen only
     * once.
     */
    private boolean closing;
    /**
     * Receive-channel text field, null for transmitters; it is created once so typed text survives
     * re-init on resize.
     */
    private EditBox channels;
    private WirelessDialog.Layout panel;
    /**
     * Created by the first rebuild that meets control 90 and reused afterwards, so the same
     * instance persists across page switches and resizes.
     */
    private NativeInlineTransmissionWidget transmission;
    private NativeIntegerSlider onSlider;
    private NativeIntegerSlider offSlider;
    /**
     * Buttons of the current page keyed by control id; every rebuild clears them, and they are
     * read by option and by right-click handling.
     */
    private final Map<Integer, Button> options = new HashMap<>();

    @SubscribeEvent
    public static void register(RegisterMenuScreensEvent event) {
        // The title passed by the menu factory is ignored, because the constructor builds its own
        // from the role.
        event.register(EvmeVelBootstrap.WIRELESS_MENU.get(),
                (menu, inventory, title) -> new NativeWirelessScreen(menu, inventory, title));
    }

    /**
     * The state fields copy the tile once; from then on the screen's copies are what every payload
     * sends.
     */
    public NativeWirelessScreen(WirelessMenu menu, Inventory inventory, Component ignored) {
        super(menu, inventory, Component.literal(WirelessDialog.title(menu.tile.transmitter())));
        transmitter = menu.tile.transmitter();
        analog = menu.tile.analog();
        on = menu.tile.onLevel();
        off = menu.tile.offLevel();
        face = menu.tile.port().get3DDataValue();
    }

    /**
     * These accessors expose the current page, panel bounds and live widgets; the widget ones
     * return null when that widget is absent, for example receiveField on a transmitter or option
     * for an id not on the current page.
     */
    public int page() {
        return page;
    }

    public int panelLeft() {
        return leftPos;
    }

    public int panelTop() {
        return topPos;
    }

    public int panelWidth() {
        return imageWidth;
    }

    public int panelHeight() {
        return imageHeight;
    }

    public EditBox receiveField() {
        return channels;
    }

    public NativeInlineTransmissionWidget inlineWidget() {
        return transmission;
    }

    public NativeIntegerSlider onControl() {
        return onSlider;
    }

    public NativeIntegerSlider offControl() {
        return offSlider;
    }

    public Button option(int id) {
        return options.get(id);
    }

    @Override
    protected void init() {
        // imageWidth and imageHeight must be set before super.init, which centers leftPos and
        // topPos from them.
        panel = new WirelessDialog.Layout(width, height, transmitter);
        imageWidth = panel.width;
        imageHeight = panel.height;
        super.init();
        // Stays false until the end of init, so filling the field and building sliders cannot
        // trigger a save.
        ready = false;
        if (!transmitter) {
            if (channels == null) {
                channels = new EditBox(font, leftPos + 12, topPos + 72, panel.fieldWidth, 18,
                        Component.literal("Receive channels"));
                // The filter admits only digits, commas and spaces, but ChannelList.parse in save
                // still decides whether the text is valid.
                channels.setMaxLength(768);
                channels.setFilter(value -> value.matches("[0-9, ]*"));
                ChannelList bank = menu.tile.getRedstoneChannels();
                channels.setValue(bank.isEmpty() ? "" : bank.toString());
                // After setup, every edit saves immediately; invalid text only recolors the field.
                channels.setResponder(value -> {
                    if (ready) {
                        save();
                    }
                });
            } else {
                // On re-init the existing field is only moved and resized, keeping its current
                // text.
                channels.setPosition(leftPos + 12, topPos + 72);
                channels.setWidth(panel.fieldWidth);
            }
        }
        rebuild();
        ready = true;
    }

    private void rebuild() {
        // rebuild runs with ready true when called from act and false when called from init, so
        // the prior value is restored rather than forced to true.
        boolean previous = ready;
        ready = false;
        // Focus is cleared before widgets are removed, so no removed widget stays focused.
        setFocused(null);
        clearWidgets();
        options.clear();
        onSlider = null;
        offSlider = null;
        if (page == 1 && !transmitter) {
            addRenderableWidget(channels);
        }
        // The control id decides the widget: 3 and 4 are the level sliders, 90 is the inline
        // transmission widget, and any other id becomes a button routed to act with direction 1.
        for (WirelessDialog.Control control : panel.controls(page, face, analog, on, off)) {
            switch (control.id) {
                case 3 -> onSlider = addRenderableWidget(NativeDialogWidgets.slider(control, 0, 15, on,
                        "On level: ", value -> {
                            on = value;
                            if (ready) {
                                dirty = true;
                            }
                        }));
                case 4 -> offSlider = addRenderableWidget(NativeDialogWidgets.slider(control, 0, 15, off,
                        "Off level: ", value -> {
                            off = value;
                            if (ready) {
                                dirty = true;
                            }
                        }));
                case 90 -> {
                    if (transmission == null) {
                        // Its callback sends the selected channels, range and local flag as a
                        // separate transmission payload, independent of save.
                        transmission = new NativeInlineTransmissionWidget(font, control.x, control.y,
                                control.width, menu.tile.transmissionChannels(), menu.tile.transmissionRange(),
                                menu.tile.localRedstone(), (selected, range, local) ->
                                PacketDistributor.sendToServer(new WirelessTransmissionPayload(
                                        menu.tile.getBlockPos(), menu.containerId, selected, range, local)));
                    }
                    // A reused widget is moved to this layout's slot and its child controls are
                    // re-added, since clearWidgets dropped them.
                    transmission.layout(control.x, control.y, control.width);
                    transmission.controls().forEach(widget -> addRenderableWidget(widget));
                }
                default -> options.put(control.id, addRenderableWidget(NativeDialogWidgets.button(
                        control, ignored -> act(control.id, 1))));
            }
        }
        ready = previous;
    }

    private void act(int id, int direction) {
        // Ids 100 and 101 switch to page 0 and page 1.
        if (id == 100 || id == 101) {
            if (transmission != null) {
                transmission.hide();
            }
            // The inline widget is hidden first; the new page is id minus 100, so 101 gives page
            // 1.
            page = id - 100;
            rebuild();
            return;
        }
        if (id == 5) {
            // Closing goes through onClose, which flushes and saves.
            onClose();
            return;
        }
        if (id == 1) {
            analog = !analog;
        } else if (id == 2) {
            // With direction -1 from a right-click, the face steps backward through
            // WirelessDialog.faces.
            face = DialogInput.cycle(face, WirelessDialog.faces(), direction);
        }
        // Every id other than 100, 101 and 5 saves at once and then rebuilds, so the controls
        // reflect the new analog and face values.
        save();
        rebuild();
    }

    private boolean save() {
        if (!ready) {
            return false;
        }
        // Transmitters always send an empty receive list. For receivers a null parse means invalid
        // text, which is tinted red and not sent, leaving dirty unchanged.
        ChannelList receive = transmitter ? ChannelList.EMPTY : ChannelList.parse(channels.getValue());
        if (!transmitter) {
            channels.setTextColor(receive == null ? 0xFF7777 : 0xE0E0E0);
        }
        if (receive == null) {
            return false;
        }
        PacketDistributor.sendToServer(new WirelessPayload(menu.tile.getBlockPos(), menu.containerId,
                receive, analog, on, off, Direction.from3DDataValue(face)));
        dirty = false;
        return true;
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Slider moves only set dirty, so this limits level updates to at most one packet per
        // tick.
        if (dirty) {
            save();
        }
    }

    @Override
    public void onClose() {
        // Flushes the inline widget and saves before closing; the flag stops removed from
        // repeating this.
        if (!closing) {
            closing = true;
            if (transmission != null) {
                transmission.flush();
            }
            save();
        }
        super.onClose();
    }

    @Override
    public void removed() {
        // Covers the screen being removed without onClose, using the same once-only guard.
        if (!closing) {
            closing = true;
            if (transmission != null) {
                transmission.flush();
            }
            save();
        }
        super.removed();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public boolean mouseClicked(double x, double y, int button) {
        // Right-clicking the page's cycling button (face on page 0, analog on page 1) acts with
        // direction -1, so the face steps backward.
        if (button == 1) {
            Button option = options.get(page == 0 ? 2 : 1);
            if (option != null && option.isMouseOver(x, y)) {
                option.playDownSound(minecraft.getSoundManager());
                act(page == 0 ? 2 : 1, -1);
                return true;
            }
        }
        // On page 1 the inline widget gets clicks before the default handling of the other
        // widgets.
        if (page == 1 && transmission != null && transmission.mouseClicked(x, y, button)) {
            return true;
        }
        return super.mouseClicked(x, y, button);
    }

    @Override
    public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        // A focused level slider consumes drags before default handling.
        return NativeIntegerSlider.dragFocused(getFocused(), x, y, button, dx, dy)
                || super.mouseDragged(x, y, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double x, double y, int button) {
        NativeIntegerSlider.releaseFocused(getFocused(), x, y, button);
        return super.mouseReleased(x, y, button);
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        // Enter and keypad Enter are swallowed once the inline widget has had its chance, so they
        // never reach default handling.
        if (page == 1 && transmission != null && transmission.specialKey(key)) {
            return true;
        }
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
            return true;
        }
        return super.keyPressed(key, scan, modifiers);
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int x, int y, float partial) {
        // Dims the whole window with a gradient, then draws the panel and page labels through
        // renderBg.
        graphics.fillGradient(0, 0, width, height, 0xC0101010, 0xD0101010);
        renderBg(graphics, partial, x, y);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partial, int x, int y) {
        NativeDialogVisuals.panel(graphics, font, title, leftPos, topPos, imageWidth,
                imageHeight, DialogStyle.PORT);
        // Only page 1 has labels. An existing inline widget draws its own; otherwise the receive
        // caption is drawn, plus a note when analog is on.
        if (page != 1) {
            return;
        }
        if (transmission != null) {
            transmission.renderLabels(graphics, font);
        } else {
            graphics.drawString(font, "Receive channels", leftPos + 12, topPos + 60, 0xFFFFFFFF, false);
            if (analog) {
                graphics.drawString(font, "On level follows received signal",
                        leftPos + 12, topPos + 180, 0xFFC9D9E2, false);
            }
        }
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int x, int y) {
        // Labels are drawn in renderBg.
    }
}
