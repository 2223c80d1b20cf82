/*
 * Client dialog for a turntable with two pages: mechanism controls on page 0 and redstone channel
 * settings on page 1. Mechanism actions reach the server as inventory button ids: scan 0, restore
 * 1, height 8 plus value, turn 32 plus heading, speed 48 plus value. Signal settings go as one
 * NativeTurntableSignalsPayload built by publish. Editable state lives in fields that survive
 * widget rebuilds. containerTick adopts direction changes from the server and refreshes which
 * controls are enabled.
 */
package com.evmevel.neoforge.turntable;

import com.evmevel.neoforge.client.NativeActivationButton;
import com.evmevel.neoforge.client.NativeDialogVisuals;
import com.evmevel.neoforge.client.NativeDialogWidgets;
import com.evmevel.neoforge.client.NativeIntegerSlider;
import com.evmevel.redstone.ChannelList;
import com.evmevel.turntable.TurntableSettings;
import com.evmevel.ui.DialogControl;
import com.evmevel.ui.TurntableDialog;

import java.util.List;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

/** Turntable mechanism and signal dialog. */
public final class NativeTurntableScreen
        extends AbstractContainerScreen<NativeTurntableMenu> {
    /**
     * The four fields hold, in draft order, the scan, rotation, direction and restore channel
     * banks.
     */
    private final EditBox[] channelFields = new EditBox[4];
    /**
     * Null until the first init seeds it from the menu. Rebuilding widgets keeps it, so unsaved
     * text survives tab switches and resizes.
     */
    private String[] draft;
    private NativeIntegerSlider heightSlider;
    private NativeIntegerSlider angleSlider;
    private NativeIntegerSlider speedSlider;
    private NativeIntegerSlider snapSlider;
    private Button scan;
    private Button restore;
    private Button turn;
    private Button scanChoice;
    private Button rotationChoice;
    private Button directionChoice;
    private Button save;
    private int page;
    /**
     * Quarter-turn index from 0 to 3 chosen on the angle slider.
     */
    private int heading;
    private int scanMode;
    private int rotationMode;
    /**
     * Snap tolerance in tenths, so a tolerance of 0.5 is held as 5.
     */
    private int snapSteps;
    private boolean clockwise;
    /**
     * Last clockwise value read from the menu. Only a change in that value overrides the local
     * choice.
     */
    private boolean observedClockwise;

    public NativeTurntableScreen(NativeTurntableMenu menu,
                                 Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    @Override
    protected void init() {
        // The size is set before super.init because that call centres leftPos and topPos from
        // imageWidth and imageHeight.
        imageWidth = TurntableDialog.width(width);
        imageHeight = TurntableDialog.height(height);
        super.init();
        if (draft == null) {
            TurntableSettings settings = menu.signalSettings();
            draft = new String[] {settings.scanChannels.toString(),
                    settings.rotationChannels.toString(),
                    settings.directionChannels.toString(),
                    settings.restoreChannels.toString()};
            scanMode = settings.scanMode;
            rotationMode = settings.rotationMode;
            observedClockwise = clockwise = settings.clockwise;
            // Tolerance becomes rounded tenths, so 1.27 becomes 12.7 and then 13.
            snapSteps = (int) Math.round(settings.snapTolerance * 10D);
            // The angle rounds to the nearest quarter turn and wraps into 0 to 3, so 270 gives 3
            // and -90 gives -1 and then 3.
            heading = Math.floorMod((int) Math.round(menu.angle() / 90D), 4);
        }
        addRenderableWidget(NativeDialogWidgets.button(TurntableDialog.tab(
                leftPos, topPos, 0, page), button -> show(0)));
        addRenderableWidget(NativeDialogWidgets.button(TurntableDialog.tab(
                leftPos, topPos, 1, page), button -> show(1)));
        // Widgets from the page not being built are cleared, so updateControls and mouse handlers
        // see null instead of stale buttons.
        snapSlider = speedSlider = angleSlider = heightSlider = null;
        save = directionChoice = rotationChoice = scanChoice = turn = null;
        if (page == 0) initMechanism();
        else initRedstone();
        // Scan, restore and close appear on both pages.
        scan = action(7, button -> send(0));
        restore = action(8, button -> send(1));
        action(9, button -> onClose());
        updateControls();
    }

    private void initMechanism() {
        // Heights 1 to 16 send ids 9 to 24.
        heightSlider = slider(10, 1, 16, menu.height(),
                value -> "Height: " + value, value -> send(8 + value));
        // The slider works in half rpm, so 2.5 rpm shows as 5 and sends id 53.
        speedSlider = slider(12, 1, 20, (int)Math.round(menu.rpm()*2D),
                TurntableDialog::rpm, value -> send(48 + value));
        directionChoice = addRenderableWidget(NativeDialogWidgets.button(
                TurntableDialog.direction(leftPos, topPos, clockwise, true),
                button -> changeDirection()));
        // Moving the angle slider only updates heading. Nothing is sent until turn is pressed,
        // which sends ids 32 to 35.
        angleSlider = slider(11, 0, 3, heading,
                value -> "Angle: " + value*90 + " degrees",
                value -> heading = value);
        turn = addRenderableWidget(NativeDialogWidgets.button(
                TurntableDialog.turn(leftPos, topPos, false),
                button -> send(32 + heading)));
        // Each snap change publishes the whole signal settings, not just the tolerance.
        snapSlider = slider(13, 0, 50, snapSteps, TurntableDialog::snap,
                value -> { snapSteps = value; publish(); });
    }

    private NativeIntegerSlider slider(int id, int min, int max, int value,
                                       IntFunction<String> label,
                                       IntConsumer change) {
        // The label function sizes the initial layout and also renders the live label for each
        // slider value.
        DialogControl c = TurntableDialog.slider(leftPos, topPos, imageWidth,
                id, label.apply(value), true);
        return addRenderableWidget(new NativeIntegerSlider(c.x, c.y, c.width,
                        c.height, min, max, value,
                        amount -> Component.literal(label.apply(amount)), change)
                .sourceForge());
    }

    private void initRedstone() {
        scanChoice = modeChoice(0, scanMode);
        rotationChoice = modeChoice(1, rotationMode);
        for (int i = 0; i < channelFields.length; i++) {
            // index is a per-iteration copy so each responder writes its own draft slot.
            int index = i; EditBox input = NativeDialogWidgets.field(
                    TurntableDialog.bank(leftPos, topPos, imageWidth, i, draft[i]),
                    font, 768);
            channelFields[i] = addRenderableWidget(input);
            input.setResponder(value -> {
                draft[index] = value;
                // Text that ChannelList.parse rejects turns red, and the refresh disables save
                // until every bank parses.
                input.setTextColor(ChannelList.parse(value) == null
                        ? 0xFF7777 : 0xFFFFFF);
                updateControls();
            });
        }
        save = addRenderableWidget(NativeDialogWidgets.button(
                TurntableDialog.save(leftPos, topPos, true), button -> {
                    // The dialog returns to the mechanism page only when publish actually sent the
                    // settings.
                    if (publish()) show(0);
                }));
    }

    private Button modeChoice(int index, int value) {
        DialogControl c = TurntableDialog.mode(leftPos, topPos, index, value);
        return addRenderableWidget(new NativeActivationButton(c.x, c.y,
                c.width, c.height, Component.literal(c.label), button -> changeMode(index, 1)));
    }

    private Button action(int id, Button.OnPress press) {
        return addRenderableWidget(NativeDialogWidgets.button(
                TurntableDialog.action(leftPos, topPos, imageWidth, imageHeight,
                        id, true), press));
    }

    private void show(int selected) {
        page = selected;
        // rebuildWidgets runs init again. draft is already set, so the page switch keeps all local
        // state.
        rebuildWidgets();
    }

    private void changeMode(int index, int step) {
        if (index == 0) {
            // Scan mode cycles 0, 1, 2, and stepping back from 0 gives 2.
            scanMode = Math.floorMod(scanMode + step, 3);
            scanChoice.setMessage(Component.literal(TurntableDialog.modeLabel(index, scanMode)));
        } else {
            // Rotation mode alternates between 1 and 2 only: from 2 a forward step gives 1 plus
            // floorMod(2, 2), which is 1.
            rotationMode = 1 + Math.floorMod(rotationMode - 1 + step, 2);
            rotationChoice.setMessage(Component.literal(TurntableDialog.modeLabel(index, rotationMode)));
        }
    }

    private void changeDirection() {
        clockwise = !clockwise;
        // The flip is reverted when publish refuses, so the label never shows a direction the
        // server was not sent.
        if (!publish()) clockwise = !clockwise;
        directionChoice.setMessage(Component.literal(
                TurntableDialog.directionLabel(clockwise)));
    }

    private boolean publish() {
        // Nothing is sent while the menu is busy, and callers treat false as not saved.
        if (menu.busy()) return false;
        ChannelList[] banks = new ChannelList[draft.length];
        for (int i = 0; i < banks.length; i++) {
            banks[i] = ChannelList.parse(draft[i]);
            // One unparseable bank blocks the whole publish.
            if (banks[i] == null) return false;
        }
        // Mode changes from the choice buttons reach the server only through this payload, via
        // save, a snap change or a direction toggle.
        PacketDistributor.sendToServer(new NativeTurntableSignalsPayload(
                menu.containerId, scanMode, rotationMode, snapSteps, clockwise,
                banks[0], banks[1], banks[2], banks[3]));
        return true;
    }

    private void send(int operation) {
        if (minecraft.gameMode != null)
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, operation);
    }

    private void updateControls() {
        // Returns early when called before the action buttons exist during init.
        if (scan == null || restore == null) return;
        boolean idle = !menu.busy();
        // Scan needs an idle turntable with nothing captured. Restore needs a capture that is not
        // moving.
        scan.active = idle && !menu.captured();
        restore.active = idle && menu.captured() && !menu.moving();
        if (page == 0) {
            speedSlider.active = snapSlider.active = idle;
            directionChoice.active = idle;
            // Height is adjustable exactly when scan is.
            heightSlider.active = scan.active;
            turn.active = angleSlider.active = idle && menu.captured();
        } else if (save != null) {
            // Save stays disabled while any bank's text fails to parse.
            for (String channels : draft) idle &= ChannelList.parse(channels) != null;
            save.active = idle;
        }
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        boolean value = menu.signalSettings().clockwise;
        if (value != observedClockwise) {
            // A server-side direction change replaces the local value and the button label.
            clockwise = observedClockwise = value;
            if (directionChoice != null) directionChoice.setMessage(Component.literal(
                    TurntableDialog.directionLabel(value)));
        }
        updateControls();
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partial,
                            int mouseX, int mouseY) {
        NativeDialogVisuals.panel(graphics, font, Component.literal(
                "Turntable Controller"), leftPos, topPos, imageWidth, imageHeight,
                TurntableDialog.SHELL);
        // On page 1 only banks 2 and 3 get text labels drawn here.
        if (page == 1) for (int i = 2; i < 4; i++)
            graphics.drawString(font, TurntableDialog.bankLabel(i), leftPos+12,
                    topPos+TurntableDialog.bankLabelY(i),
                    0xCDD7E4, false);
        int top = topPos + TurntableDialog.statusTop(page);
        int bottom = topPos + TurntableDialog.statusBottom(page, imageHeight);
        graphics.fill(leftPos+10, top, leftPos+imageWidth-10, bottom,
                0xFF101722);
        List<FormattedCharSequence> lines = font.split(
                Component.literal("Status: " + menu.status()), imageWidth-28);
        for (int i = 0; i < lines.size(); i++) {
            // Lines that would start at or below the status box bottom are dropped, clipping long
            // status text.
            if (top+i*font.lineHeight >= bottom) break;
            graphics.drawString(font, lines.get(i), leftPos+14,
                    top+i*font.lineHeight, 0xCDD7E4, false);
        }
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {}

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // A right click on page 1 steps a mode choice backwards.
        if (button == 1 && page == 1) {
            if (scanChoice.isMouseOver(mouseX, mouseY)) { changeMode(0, -1); return true; }
            if (rotationChoice.isMouseOver(mouseX, mouseY)) { changeMode(1, -1); return true; }
        }
        // A right click on the direction button toggles it like a left click, but only while it is
        // active.
        if (button == 1 && page == 0
                && directionChoice.active && directionChoice.isMouseOver(mouseX, mouseY)) {
            changeDirection(); return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button,
                                double deltaX, double deltaY) {
        // The focused slider gets the drag first, and the screen's default handling runs only if
        // the slider declines.
        return NativeIntegerSlider.dragFocused(
                getFocused(), mouseX, mouseY, button, deltaX, deltaY)
                || super.mouseDragged(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Release goes to the focused slider first, then always to the default handling.
        NativeIntegerSlider.releaseFocused(
                getFocused(), mouseX, mouseY, button);
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while this dialog is open.
        return false;
    }
}
