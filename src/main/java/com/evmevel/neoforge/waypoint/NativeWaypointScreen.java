/*
 * Client dialog for editing waypoint settings. Local copies of every field start from
 * menu.initial, and WaypointDialog.page lays out the controls for the chosen tab. bind rebuilds
 * all widgets from that layout on each tab switch or resize, so drafts are kept as fields and not
 * read back from widgets. Every change runs save, which checks the delay and channel drafts,
 * colours invalid fields, and sends an Edit only when valid settings differ from the last ones
 * sent. Right-clicking a mode button steps it backward.
 */
package com.evmevel.neoforge.waypoint;

import com.evmevel.neoforge.client.NativeDialogVisuals;
import com.evmevel.neoforge.client.NativeDialogWidgets;
import com.evmevel.neoforge.client.NativeIntegerSlider;
import com.evmevel.redstone.ChannelList;
import com.evmevel.ui.DialogControl;
import com.evmevel.ui.DialogPage;
import com.evmevel.ui.WaypointDialog;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

public final class NativeWaypointScreen extends AbstractContainerScreen<NativeWaypointMenu> {
    private static final int TEXT = 0xDDDDDD;
    private static final int INVALID = 0xFF7777;

    /**
     * The settings last received or sent. Comparing against them avoids sending the same settings
     * twice.
     */
    private NativeWaypointSettings lastSaved;
    /**
     * Chooses the tab: true shows the redstone page, which is tab id 101.
     */
    private boolean redstone;
    private boolean automatic;
    private boolean direct;
    private int stopMode;
    private int departureMode;
    private int hoverHeight;
    /**
     * Raw text is kept so that invalid or partial input survives widget rebuilds.
     */
    private String delayDraft;
    private String channelDraft;
    private DialogPage page;
    private Button redstoneTab;
    private Button automaticButton;
    private Button directButton;
    private Button stopButton;
    private Button departureButton;
    private NativeIntegerSlider heightSlider;
    private EditBox delay;
    private EditBox channels;

    public NativeWaypointScreen(NativeWaypointMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        lastSaved = menu.initial;
        automatic = lastSaved.automatic();
        direct = lastSaved.direct();
        stopMode = lastSaved.stop();
        departureMode = lastSaved.depart();
        hoverHeight = lastSaved.height();
        delayDraft = Integer.toString(lastSaved.delay());
        channelDraft = lastSaved.channels().toString();
        imageWidth = 300;
    }

    @Override protected void init() {
        // Capped at 282 pixels and kept 12 pixels inside short windows. It is set before
        // super.init because that call centres the panel using imageHeight.
        imageHeight = Math.min(282, height - 12);
        super.init();
        bind();
    }

    private void bind() {
        // Every widget reference is nulled because the new page may lack some controls. Later code
        // then sees null instead of a widget from the other tab.
        clearWidgets();
        setFocused(null);
        channels = null;
        delay = null;
        departureButton = null;
        stopButton = null;
        directButton = null;
        automaticButton = null;
        heightSlider = null;
        page = WaypointDialog.page(leftPos, topPos, imageHeight, redstone, false, automatic, direct,
                stopMode, departureMode, hoverHeight, canChooseHeight(), delayDraft, channelDraft);
        for (DialogControl control : page.controls()) {
            if (control.kind == DialogControl.Kind.LABEL) continue;
            switch (control.id) {
                case 91 -> {
                    // Five digits of digits only keeps duration's parseInt from failing: at most
                    // 99999 fits an int.
                    delay = NativeDialogWidgets.field(control, font, 5);
                    delay.setFilter(text -> text.chars().allMatch(c -> c >= '0' && c <= '9'));
                    delay.setResponder(value -> {
                        delayDraft = value;
                        save();
                    });
                    addRenderableWidget(delay);
                }
                case 92 -> {
                    // 768 matches the limit the payload encoding allows for channel text.
                    channels = NativeDialogWidgets.field(control, font, 768);
                    channels.setResponder(value -> {
                        channelDraft = value;
                        save();
                    });
                    addRenderableWidget(channels);
                }
                case 7 -> {
                    // The slider covers heights 0 to 16, and its callback stores the value and
                    // saves.
                    heightSlider = new NativeIntegerSlider(control.x, control.y, control.width,
                            control.height, 0, 16, hoverHeight,
                            value -> Component.literal(WaypointDialog.hoverLabel(value)), value -> {
                                hoverHeight = value;
                                save();
                            }).sourceForge();
                    // The slider is enabled only when the layout marks the control enabled, which
                    // follows canChooseHeight.
                    heightSlider.active = control.enabled;
                    addRenderableWidget(heightSlider);
                }
                default -> {
                    Button button = addRenderableWidget(NativeDialogWidgets.button(control,
                            ignored -> action(control.id, 1)));
                    if (control.id == 5) stopButton = button;
                    else if (control.id == 6) departureButton = button;
                    else if (control.id == 4) directButton = button;
                    else if (control.id == 3) automaticButton = button;
                    else if (control.id == 101) redstoneTab = button;
                }
            }
        }
        // Colouring right after a rebuild shows invalid restored drafts in red before any typing.
        colorDrafts();
    }

    private void action(int id, int direction) {
        switch (id) {
            case 1 -> onClose();
            case 100, 101 -> {
                // Ids 100 and 101 switch tabs, and the page layout differs between them, so all
                // widgets are rebuilt.
                redstone = id == 101;
                bind();
            }
            case 3 -> { automatic = !automatic; automaticButton.setMessage(Component.literal(WaypointDialog.automaticLabel(automatic))); save(); }
            case 4 -> { direct = !direct; directButton.setMessage(Component.literal(WaypointDialog.directLabel(direct))); save(); }
            // stopMode cycles through 0, 1, 2. floorMod keeps a backward step in range: 0 with
            // direction -1 gives 2.
            case 5 -> { stopMode = Math.floorMod(stopMode + direction, 3); stopButton.setMessage(Component.literal(WaypointDialog.stopLabel(stopMode))); heightSlider.active = canChooseHeight(); save(); }
            // departureMode alternates between 1 and 2: from 1 with +1, 1 + floorMod(1, 2) = 2;
            // from 2 with +1, 1 + floorMod(2, 2) = 1; from 1 with -1, 1 + floorMod(-1, 2) = 2.
            case 6 -> { departureMode = 1 + Math.floorMod(departureMode - 1 + direction, 2); departureButton.setMessage(Component.literal(WaypointDialog.departLabel(departureMode))); heightSlider.active = canChooseHeight(); save(); }
        }
    }

    /**
     * Hover height matters only when the stop or departure mode is 2.
     */
    private boolean canChooseHeight() { return stopMode == 2 || departureMode == 2; }
    /**
     * An empty draft gives -1, which validDelay rejects, so parseInt never sees an empty string.
     */
    private int duration() { return delayDraft.isEmpty() ? -1 : Integer.parseInt(delayDraft); }
    private boolean validDelay(int value) { return value >= 0 && value <= 72_000; }

    private void colorDrafts() {
        if (delay != null) delay.setTextColor(validDelay(duration()) ? TEXT : INVALID);
        if (channels != null) channels.setTextColor(ChannelList.parse(channelDraft) == null ? INVALID : TEXT);
    }

    private void save() {
        int duration = duration();
        ChannelList output = ChannelList.parse(channelDraft);
        if (delay != null) delay.setTextColor(validDelay(duration) ? TEXT : INVALID);
        if (channels != null) channels.setTextColor(output == null ? INVALID : TEXT);
        // Nothing is sent while either draft is invalid. lastSaved stays as it was, so the first
        // valid edit afterwards is sent.
        if (!validDelay(duration) || output == null) return;
        NativeWaypointSettings edited = new NativeWaypointSettings(automatic, direct, duration, output,
                stopMode, departureMode, hoverHeight);
        if (!edited.equals(lastSaved)) {
            PacketDistributor.sendToServer(new NativeWaypointBindings.Edit(menu.containerId, edited));
            lastSaved = edited;
        }
    }

    @Override public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Button 1 is the right mouse button. Each mode button is tried in turn, and the first one
        // under the cursor steps backward.
        if (button == 1) {
            if (reversed(automaticButton, 3, mouseX, mouseY)) return true;
            if (reversed(directButton, 4, mouseX, mouseY)) return true;
            if (reversed(stopButton, 5, mouseX, mouseY)) return true;
            if (reversed(departureButton, 6, mouseX, mouseY)) return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    private boolean reversed(Button button, int control, double x, double y) {
        // Null buttons belong to controls missing from the current page and are skipped.
        if (button == null || !button.isMouseOver(x, y)) return false;
        action(control, -1);
        return true;
    }

    @Override public boolean keyPressed(int key, int scan, int modifiers) {
        // While a text field can take input, every key except escape (256) goes to the field, so
        // keys such as the inventory key do not close the screen while typing.
        if (getFocused() instanceof EditBox field && field.canConsumeInput() && key != 256) {
            field.keyPressed(key, scan, modifiers);
            return true;
        }
        return super.keyPressed(key, scan, modifiers);
    }

    @Override public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // A slider being dragged gets the drag first, and the default handling runs only if the
        // slider does not take it.
        return NativeIntegerSlider.dragFocused(getFocused(), mouseX, mouseY, button, dragX, dragY)
                || super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // The focused slider always hears the release, and the default release handling still runs
        // after it.
        NativeIntegerSlider.releaseFocused(getFocused(), mouseX, mouseY, button);
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // Label controls are drawn here at their absolute coordinates, which is why renderLabels,
        // drawn with a panel-relative offset, is left empty.
        NativeDialogVisuals.panel(graphics, font, title, leftPos, topPos, imageWidth, imageHeight,
                WaypointDialog.STYLE);
        for (DialogControl control : page.controls()) {
            if (control.kind == DialogControl.Kind.LABEL) {
                graphics.drawString(font, control.label, control.x, control.y, TEXT, false);
            }
        }
    }

    @Override protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) { }
    @Override public boolean isPauseScreen() { return false; }
    /**
     * Apart from redstoneTab, widget fields are reset on each rebuild, so these accessors return
     * null when the current page lacks that control.
     */
    public Button redstoneTabControl() { return redstoneTab; }
    public Button stopModeControl() { return stopButton; }
    public Button departureModeControl() { return departureButton; }
    public NativeIntegerSlider heightControl() { return heightSlider; }
    public Button automaticControl() { return automaticButton; }
    public Button departureControl() { return directButton; }
    public EditBox delayField() { return delay; }
    public EditBox channelsField() { return channels; }
}
