/*
 * Client screen for editing a copy controller's height, channel increment, activation mode,
 * receive channels and chip source. The constructor seeds local choices from the block entity, and
 * init rebuilds every widget from a size-dependent layout. Each edit goes through send, which
 * parses the two text fields and posts a settings payload carrying an operation code to the
 * server. While the block reports busy, send does nothing, and updateEnabled, run every tick,
 * disables every control except close. A local parse error takes precedence over the block's own
 * error and status in the two-line status box.
 */
package com.evmevel.neoforge.copier.client;

import com.evmevel.copier.core.CopySettings;
import com.evmevel.neoforge.client.NativeDialogVisuals;
import com.evmevel.neoforge.client.NativeDialogWidgets;
import com.evmevel.neoforge.client.NativeIntegerSlider;
import com.evmevel.neoforge.copier.NativeCopyMenu;
import com.evmevel.neoforge.copier.NativeCopySettingsPayload;
import com.evmevel.redstone.ChannelList;
import com.evmevel.ui.CopyControllerDialog;
import com.evmevel.ui.DialogInput;
import com.evmevel.ui.DialogStyle;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

/** Native Copy Controller screen. */
public final class NativeCopyScreen extends AbstractContainerScreen<NativeCopyMenu> {
    /**
     * Buttons keyed by control id, in insertion order. The height slider (id 10) is kept
     * separately and never stored here, and updateEnabled and renderBg read ids 0 and 11 from this
     * map directly.
     */
    private final Map<Integer, Button> buttons = new LinkedHashMap<>();

    private CopyControllerDialog.Layout panel;
    /**
     * The pending choices are seeded only in the constructor and are not reloaded in init, so a
     * window resize keeps edits that have not been sent.
     */
    private int heightChoice;
    private int activation;
    private boolean chip;
    private EditBox incrementField;
    private EditBox channelsField;
    private NativeIntegerSlider heightSlider;
    /**
     * Parse error set by send. Empty means no error; while it is non-empty it replaces the server
     * status in the status box and turns the text red.
     */
    private String error = "";

    public NativeCopyScreen(final NativeCopyMenu menu, final Inventory inventory,
            final Component title) {
        super(menu, inventory, title);
        final CopySettings settings = menu.tile.settings();
        heightChoice = settings.height;
        activation = settings.activation;
        chip = settings.chip;
    }

    /**
     * The accessors return the live widgets. Each returns null before the first init, and control
     * also returns null for an id that is not a button, such as the slider id 10.
     */
    public Button control(final int id) {
        return buttons.get(id);
    }

    public EditBox incrementField() {
        return incrementField;
    }

    public EditBox channelsField() {
        return channelsField;
    }

    public NativeIntegerSlider heightSlider() {
        return heightSlider;
    }

    @Override
    protected void init() {
        // The layout depends on the screen size, so imageWidth is set from it before super.init
        // positions the panel using imageWidth and imageHeight.
        panel = new CopyControllerDialog.Layout(width, height);
        imageWidth = panel.width;
        imageHeight = 228;
        super.init();
        // init runs again whenever the screen is resized. Clearing the widgets and the button map
        // first keeps duplicates from piling up.
        clearWidgets();
        buttons.clear();

        final CopySettings settings = menu.tile.settings();
        // On the first init the text comes from the saved settings; on later inits the text
        // already typed is carried over from the old fields. Example: typing 5 and then resizing
        // keeps 5 rather than restoring the stored increment.
        final String increment = incrementField == null
                ? Integer.toString(settings.increment) : incrementField.getValue();
        final String channels = channelsField == null
                ? settings.channels.toString() : channelsField.getValue();
        // A limit of 11 characters fits a sign plus ten digits, enough for any int such as
        // -2147483646. The 768 limit bounds the channel list text.
        incrementField = field(true, 11, increment);
        channelsField = field(false, 768, channels);

        // The layout decides which controls exist from the current activation, height, chip, mount
        // and busy state.
        for (final CopyControllerDialog.Control control : panel.controls(activation, heightChoice,
                chip, menu.tile.hasChipMount(), menu.tile.busy())) {
            if (control.id == 10) {
                // The slider spans 1 to 16 and sends only when the value actually changes, so
                // moving within the same step does not resend.
                heightSlider = addRenderableWidget(NativeDialogWidgets.slider(control, 1, 16,
                        heightChoice, "Height: ", value -> {
                            if (heightChoice != value) {
                                heightChoice = value;
                                send(0);
                            }
                        }));
                continue;
            }
            // A left click maps to direction 1. A right click on the activation button is handled
            // separately in mouseClicked with direction -1.
            final Button button = NativeDialogWidgets.button(control,
                    ignored -> action(control.id, 1));
            buttons.put(control.id, addRenderableWidget(button));
        }
        // This must run after the fields and the slider exist, because updateEnabled uses all
        // three.
        updateEnabled();
    }

    private EditBox field(final boolean increment, final int maxLength, final String value) {
        final EditBox field = NativeDialogWidgets.field(panel.field(increment, value), font,
                maxLength);
        field.setMessage(Component.literal(increment
                ? "Redstone Channel Increment On Copy" : "Receive channels (blank = local)"));
        // Every keystroke calls send(0), so a half-typed value such as "-" fails to parse and
        // shows the error until the text parses again.
        field.setResponder(ignored -> send(0));
        return addRenderableWidget(field);
    }

    /**
     * Operation 0 only saves the settings. Operations 1 and 2 come from the buttons with those ids
     * and are passed to the server as they are.
     */
    private void send(final int operation) {
        // Edits made while the controller is busy are neither validated nor sent.
        if (menu.tile.busy()) {
            return;
        }
        try {
            final int increment = Integer.parseInt(incrementField.getValue());
            final ChannelList bank = ChannelList.parse(channelsField.getValue());
            final CopySettings choices = new CopySettings(heightChoice, increment, activation, bank, chip);
            // The error is cleared only after both fields parse, so a single valid edit removes an
            // earlier parse message.
            error = "";
            PacketDistributor.sendToServer(new NativeCopySettingsPayload(menu.containerId,
                    menu.tile.getBlockPos(), operation, choices));
        } catch (final IllegalArgumentException invalid) {
            error = "Channel increment must be -2147483646 to 2147483646";
        }
    }

    /**
     * Dispatches a control id. The direction is +1 for a left click and -1 for a right click, and
     * it only matters for cycling activation through its 3 values.
     */
    public void action(final int id, final int direction) {
        // The close button (3) stays usable while the controller is busy
        if (id != 3 && menu.tile.busy()) {
            return;
        }
        switch (id) {
        case 0 -> {
            activation = DialogInput.cycle(activation, 3, direction);
            send(0);
            updateEnabled();
        }
        // Ids 1 and 2 double as the operation code in the payload.
        case 1, 2 -> send(id);
        case 3 -> onClose();
        case 11 -> {
            // The chip toggle is sent first; updateEnabled then refreshes the source label and
            // visibility.
            chip = !chip;
            send(0);
            updateEnabled();
        }
        // The slider id 10 never reaches this switch because no button is created for it.
        default -> throw new IllegalArgumentException("Unknown Copy Controller control");
        }
    }

    private void updateEnabled() {
        final boolean editable = !menu.tile.busy();
        for (final Map.Entry<Integer, Button> entry : buttons.entrySet()) {
            // Close (id 3) stays active whatever the busy state.
            entry.getValue().active = entry.getKey() == 3 || editable;
        }
        heightSlider.active = editable;
        incrementField.setEditable(editable);
        channelsField.setEditable(editable);
        buttons.get(0).setMessage(
                Component.literal(CopyControllerDialog.activationLabel(activation)));
        final Button source = buttons.get(11);
        final boolean mount = menu.tile.hasChipMount();
        source.setMessage(Component.literal(CopyControllerDialog.sourceLabel(chip, mount)));
        // The source button is hidden when no chip is selected and no mount is attached. renderBg
        // shows the mount hint based on this visibility.
        source.visible = chip || mount;
    }

    @Override
    protected void containerTick() {
        // Refreshing every tick picks up busy-state and mount changes from the block entity
        // without reopening the screen.
        super.containerTick();
        updateEnabled();
    }

    @Override
    public boolean mouseClicked(final double x, final double y, final int button) {
        // Right click on the activation button cycles backwards
        if (button == 1 && buttons.get(0).isMouseOver(x, y)) {
            action(0, -1);
            return true;
        }
        return super.mouseClicked(x, y, button);
    }

    @Override
    public boolean mouseDragged(final double x, final double y, final int button,
            final double dx, final double dy) {
        // The focused slider gets the drag first; if it does not consume it, default handling
        // runs.
        return NativeIntegerSlider.dragFocused(getFocused(), x, y, button, dx, dy)
                || super.mouseDragged(x, y, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(final double x, final double y, final int button) {
        // The release goes to the slider and is still passed to super, so normal release handling
        // is not skipped.
        NativeIntegerSlider.releaseFocused(getFocused(), x, y, button);
        return super.mouseReleased(x, y, button);
    }

    private String currentStatus() {
        // Priority: the local parse error first, then the block's error, then the block's status.
        if (!error.isEmpty()) {
            return error;
        }
        return menu.tile.error().isEmpty() ? menu.tile.status() : menu.tile.error();
    }

    @Override
    protected void renderBg(final GuiGraphics graphics, final float partial,
            final int mouseX, final int mouseY) {
        NativeDialogVisuals.panel(graphics, font, Component.literal("Copy Controller"),
                leftPos, topPos, imageWidth, imageHeight, DialogStyle.COPY);
        if (!buttons.get(11).visible) {
            graphics.drawWordWrap(font,
                    Component.literal("Attach a Data Chip Mount to copy from a Vehicle Chip."),
                    leftPos + 12, topPos + CopyControllerDialog.mountHintY(), panel.fieldWidth, 0xcdd7e4);
        }
        graphics.drawString(font, "Redstone Channel Increment On Copy",
                leftPos + 12, topPos + 65, 0xcdd7e4, false);
        graphics.drawString(font, "Receive channels (blank = local)",
                leftPos + 12, topPos + 131, 0xcdd7e4, false);

        // The status box spans 24 pixels from y 172 relative to the panel. render uses the same
        // bounds for its tooltip hit test.
        graphics.fill(leftPos + 10, topPos + 172,
                leftPos + imageWidth - 10, topPos + 172 + 24, 0xff101722);
        final List<FormattedCharSequence> lines = font.split(
                Component.literal(CopyControllerDialog.status(currentStatus())), imageWidth - 28);
        final int color = error.isEmpty() && menu.tile.error().isEmpty() ? 0xcdd7e4 : 0xff8888;
        // At most two lines at 9-pixel spacing fit in the 24-pixel box. Lines beyond two are
        // dropped here and appear only in the tooltip.
        for (int i = 0; i < Math.min(2, lines.size()); i++) {
            graphics.drawString(font, lines.get(i), leftPos + 14,
                    topPos + 175 + i * 9, color, false);
        }
    }

    @Override
    public void render(final GuiGraphics graphics, final int x, final int y, final float partial) {
        super.render(graphics, x, y, partial);
        // Show the full status as a tooltip when it does not fit in the two-line box
        if (x >= leftPos + 10 && x < leftPos + imageWidth - 10
                && y >= topPos + 172
                && y < topPos + 172 + 24) {
            // The raw status, without CopyControllerDialog.status formatting, is wrapped at up to
            // 340 pixels, and a tooltip appears only when it needs more than two lines.
            final List<FormattedCharSequence> lines = font.split(
                    Component.literal(currentStatus()), Math.min(340, width - 30));
            if (lines.size() > 2) {
                graphics.renderTooltip(font, lines, x, y);
            }
        }
    }

    @Override
    protected void renderLabels(final GuiGraphics graphics, final int x, final int y) {
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
