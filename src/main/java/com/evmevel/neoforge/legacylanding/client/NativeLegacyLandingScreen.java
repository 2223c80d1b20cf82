/*
 * A two-page settings dialog for a landing-gear root that keeps local copies of mode, size, pixels
 * and channel text. Every change sends the whole Configuration to the server in one payload.
 * Widgets are rebuilt from LandingGearDialog.controls whenever the page or a value changes. The
 * dirty flag marks edits that have not been sent: it blocks resyncing from the root and forces a
 * send on mouse release and on close. When the menu reports a different root instance and nothing
 * is pending, the root's settings are copied back in.
 */
package com.evmevel.neoforge.legacylanding.client;

import com.evmevel.neoforge.client.NativeActivationButton;
import com.evmevel.neoforge.client.NativeDialogVisuals;
import com.evmevel.neoforge.client.NativeDialogWidgets;
import com.evmevel.neoforge.client.NativeIntegerSlider;
import com.evmevel.neoforge.legacylanding.NativeLegacyLandingData;
import com.evmevel.neoforge.legacylanding.NativeLegacyLandingEntity;
import com.evmevel.neoforge.legacylanding.NativeLegacyLandingMenu;
import com.evmevel.neoforge.legacylanding.NativeLegacyLandingPayload;
import com.evmevel.redstone.ChannelList;
import com.evmevel.ui.DialogInput;
import com.evmevel.ui.DialogStyle;
import com.evmevel.ui.LandingGearDialog;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

/** Landing gear settings screen; server-authoritative settings mirror back into the open dialog. */
public final class NativeLegacyLandingScreen extends AbstractContainerScreen<NativeLegacyLandingMenu> {
    /**
     * Last root whose settings were copied in; containerTick compares it by reference.
     */
    private NativeLegacyLandingEntity seenRoot;
    /**
     * Page 0 or 1, switched by control ids 100 and 101; only page 1 has the channel box.
     */
    private int page;
    private int mode;
    private int pixels;
    private int size;
    private EditBox channels;
    /**
     * Holds the channel text while the box does not exist and carries it across rebuilds.
     */
    private String channelText;
    private boolean dirty;
    /**
     * Buttons by control id, used to find the size or mode button for right-click reverse cycling.
     */
    private final Map<Integer, Button> options = new HashMap<>();

    public NativeLegacyLandingScreen(NativeLegacyLandingMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.seenRoot = menu.root();
        // With no root yet, the dialog starts from the default configuration.
        NativeLegacyLandingData.Configuration cfg = seenRoot == null ? NativeLegacyLandingData.defaults() : seenRoot.settings();
        mode = cfg.mode();
        pixels = cfg.pixels();
        size = cfg.size();
        channelText = cfg.channels().toString();
    }

    @Override
    protected void init() {
        imageWidth = 280;
        // The height depends on the screen height and must be set before super.init, which
        // positions leftPos and topPos from it.
        imageHeight = LandingGearDialog.height(height);
        super.init();
        rebuild();
    }

    private void rebuild() {
        // Saves the typed text before the widgets are cleared, so a rebuild does not lose it.
        if (channels != null) channelText = channels.getValue();
        channels = null;
        clearWidgets();
        options.clear();
        if (page == 1) {
            channels = new EditBox(font, leftPos + 14, topPos + 68, 252, 18, Component.literal("Receive channels"));
            channels.setMaxLength(768);
            channels.setValue(channelText);
            channels.setResponder(value -> {
                // Unparseable text turns red but still counts as an edit; send refuses it later.
                channels.setTextColor(ChannelList.parse(value) == null ? 0xFF8888 : 0xFFFFFF);
                dirty = true;
            });
            addRenderableWidget(channels);
        }
        for (LandingGearDialog.Control control : LandingGearDialog.controls(
            leftPos, topPos, imageHeight, page, mode, size, pixels, nonWheeled())) {
            if (!control.visible) continue;
            // Control 2 is a slider over steps of 8 pixels: slider value 3 gives pixels 24, and
            // its range 0..8 covers 0..64.
            if (control.id == 2) {
                addRenderableWidget(new NativeIntegerSlider(control.x, control.y, control.width, control.height,
                    0, 8, pixels / 8, value -> Component.literal(LandingGearDialog.lengthLabel(value * 8)),
                    value -> { pixels = value * 8; dirty = true; }).sourceForge());
                continue;
            }
            // Control 0 gets an activation button and every other control a standard one; both
            // forward to action with a forward direction.
            Button button = control.id == 0 ? new NativeActivationButton(control.x, control.y, control.width,
                control.height, Component.literal(control.label), ignored -> action(control.id, 1))
                : NativeDialogWidgets.button(control, ignored -> action(control.id, 1));
            options.put(control.id, addRenderableWidget(button));
        }
    }

    private boolean nonWheeled() {
        return seenRoot != null && seenRoot.kind().nonWheeled;
    }

    /**
     * Sends nothing and leaves dirty set if the channel text fails to parse. Otherwise it sends
     * the menu's selection, identity and container id with the full configuration and clears
     * dirty.
     */
    private boolean send() {
        ChannelList parsed = ChannelList.parse(channels == null ? channelText : channels.getValue());
        if (parsed == null) return false;
        PacketDistributor.sendToServer(new NativeLegacyLandingPayload(menu.selected, menu.identity, menu.containerId,
            new NativeLegacyLandingData.Configuration(mode, parsed, pixels, size)));
        dirty = false;
        return true;
    }

    public void action(int id, int direction) {
        // A page switch first tries to send, ignoring the result; id 100 opens page 0 and id 101
        // opens page 1.
        if (id == 100 || id == 101) {
            send();
            page = id - 100;
            rebuild();
            return;
        }
        if (id == 3) {
            // The dialog closes only after a successful send, so invalid channel text keeps it
            // open.
            if (send()) onClose();
            return;
        }
        if (id == 0) mode = DialogInput.cycle(mode, 3, direction);
        // Non-wheeled kinds toggle only between 0 and 4 (0 becomes 4, anything else becomes 0);
        // wheeled kinds cycle through wheelSizes in the given direction.
        if (id == 4) size = nonWheeled() ? (size == 0 ? 4 : 0)
            : DialogInput.cycle(size, LandingGearDialog.wheelSizes(), direction);
        // Every other control id also marks dirty and sends, and the rebuild refreshes labels and
        // visibility.
        dirty = true;
        send();
        rebuild();
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        NativeLegacyLandingEntity root = menu.root();
        // Server state is adopted only when the root is a different instance and no edit is
        // pending, so an unsent change is never overwritten; changed settings on the same instance
        // are not re-read here.
        if (root != null && root != seenRoot && !dirty) {
            seenRoot = root;
            NativeLegacyLandingData.Configuration cfg = root.settings();
            mode = cfg.mode();
            pixels = cfg.pixels();
            size = cfg.size();
            channelText = cfg.channels().toString();
            // Dropping the box first stops rebuild from copying the old box text over the freshly
            // loaded channel text.
            channels = null;
            rebuild();
        }
    }

    @Override
    public boolean mouseClicked(double x, double y, int button) {
        // A right-click over the size button on page 0, or the mode button on page 1, cycles that
        // value backward.
        if (button == 1) {
            Button option = options.get(page == 0 ? 4 : 0);
            if (option != null && option.isMouseOver(x, y)) {
                action(page == 0 ? 4 : 0, -1);
                return true;
            }
        }
        return super.mouseClicked(x, y, button);
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        // Enter and keypad Enter act like the done control: send, then close on success.
        if (key == 257 || key == 335) {
            action(3, 1);
            return true;
        }
        return super.keyPressed(key, scan, modifiers);
    }

    @Override
    public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        // A focused slider gets the drag first, so dragging keeps working when the pointer leaves
        // the slider.
        return NativeIntegerSlider.dragFocused(getFocused(), x, y, button, dx, dy)
            || super.mouseDragged(x, y, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double x, double y, int button) {
        NativeIntegerSlider.releaseFocused(getFocused(), x, y, button);
        // Slider moves only mark dirty; sending here sends once per drag instead of per step.
        if (dirty) send();
        return super.mouseReleased(x, y, button);
    }

    @Override
    public void onClose() {
        // Flushes pending edits on close; if the channels do not parse, nothing is sent and the
        // screen still closes.
        if (dirty) send();
        super.onClose();
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partial, int x, int y) {
        NativeDialogVisuals.panel(graphics, font, title, leftPos, topPos, imageWidth, imageHeight, DialogStyle.LANDING);
        if (page == 1) {
            // These labels line up with the channel box placed at topPos + 68.
            graphics.drawString(font, "Receive channels", leftPos + 14, topPos + 54, 0xDDDDDD, false);
            graphics.drawString(font, "On: extend with power; Off: without", leftPos + 14, topPos + 132, 0xBBBBBB, false);
            graphics.drawString(font, "Manual: right-click to move", leftPos + 14, topPos + 146, 0xBBBBBB, false);
        }
    }

    /**
     * Dims the whole screen, then draws the dialog panel on top.
     */
    @Override public void renderBackground(GuiGraphics g, int x, int y, float partial) { g.fillGradient(0,0,width,height,0xC0101010,0xD0101010); renderBg(g, partial, x, y); }
    /**
     * Default container labels are suppressed.
     */
    @Override protected void renderLabels(GuiGraphics g, int x, int y) {}
    @Override public boolean isPauseScreen() { return false; }
}
