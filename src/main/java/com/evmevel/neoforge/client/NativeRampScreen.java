/*
 * Edits a ramp's settings in a container screen and keeps a local draft in step with the server.
 * Widgets are rebuilt from RampDialog's control list for the current page; button actions, slider
 * moves and text edits change the draft, and apply validates tread and channel text before sending
 * the full settings with a fresh request number. Server results arrive through the handler bound
 * in register and are kept only when they match this menu and the newest request. reconcile then
 * waits until no drag or left press is active and, on an error, resets the draft to the server's
 * settings. Typed field text lives in treadText and channelText so it survives each rebuild.
 */
package com.evmevel.neoforge.client;

import com.evmevel.neoforge.ramp.NativeRampDraft;
import com.evmevel.neoforge.ramp.NativeRampEdit;
import com.evmevel.neoforge.ramp.NativeRampMenu;
import com.evmevel.neoforge.ramp.RampSettingsPayload;
import com.evmevel.ramp.ControllerPlatform;
import com.evmevel.redstone.ChannelList;
import com.evmevel.ui.RampDialog;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class NativeRampScreen extends AbstractContainerScreen<NativeRampMenu> {
    private final Consumer<RampSettingsPayload> send;
    /**
     * Insertion-ordered so mouseClicked tests buttons in the order RampDialog listed them and the
     * first hit wins.
     */
    private final Map<Integer, Button> buttons = new LinkedHashMap<>();
    private NativeRampDraft draft;
    private NativeRampMenu.Status status;
    /**
     * Last status read from the menu, kept apart from the displayed one so a server result stays
     * shown until the menu's status actually changes.
     */
    private NativeRampMenu.Status observed;
    private NativeIntegerSlider start;
    private NativeIntegerSlider end;
    private EditBox tread;
    private EditBox channels;
    private String treadText;
    private String channelText;
    private int page;
    /**
     * Incremented on every send; results carrying an older number are ignored.
     */
    private int request;
    /**
     * Offsets included in the last send, compared on mouse release to decide whether slider moves
     * still need sending.
     */
    private int lastStart;
    private int lastEnd;
    /**
     * False while widgets are being rebuilt, so apply does nothing until the controls exist.
     */
    private boolean ready;
    private boolean dragging;
    /**
     * Newest matching result, held until reconcile may apply it.
     */
    private RampSettingsPayload.Result pending;

    public NativeRampScreen(NativeRampMenu menu, Inventory inventory, Component title) {
        this(menu, inventory, title, payload -> PacketDistributor.sendToServer(payload));
    }

    public NativeRampScreen(
            NativeRampMenu menu, Inventory inventory, Component title,
            Consumer<RampSettingsPayload> send) {
        super(menu, inventory, title);
        this.send = Objects.requireNonNull(send);
        draft = menu.draft();
        status = menu.status();
        observed = status;
        treadText = Integer.toString(draft.settings().treadPixels());
        // An empty channel list is shown as an empty field.
        channelText = draft.settings().channels().isEmpty()
                ? "" : draft.settings().channels().toString();
        lastStart = draft.settings().startHalf();
        lastEnd = draft.settings().endHalf();
    }

    public static void register(
            RegisterMenuScreensEvent event, MenuType<NativeRampMenu> type) {
        event.register(type, NativeRampScreen::new);
        // Results are routed to whichever screen is open at the time, and dropped if it is not a
        // ramp screen.
        RampSettingsPayload.bindResults(result -> {
            Screen current = Minecraft.getInstance().screen;
            if (current instanceof NativeRampScreen screen) {
                screen.acknowledge(result);
            }
        });
    }

    public NativeRampDraft editingDraft() { return draft; }
    public NativeRampMenu.Status displayedStatus() { return status; }
    public Button button(int id) { return buttons.get(id); }
    public EditBox treadField() { return tread; }
    public EditBox channelField() { return channels; }
    public NativeIntegerSlider startSlider() { return start; }
    public NativeIntegerSlider endSlider() { return end; }
    public int page() { return page; }

    @Override
    protected void init() {
        // Both sizes are set before super.init, which centres the panel from them to set leftPos
        // and topPos.
        imageWidth = 320;
        imageHeight = new RampDialog.Panel(height).height;
        super.init();
        rebuild();
    }

    /** Buttons stay explicit: tabs, choices, and close are action controls rather than value tracks. */
    private void option(int id, int x, int y, int width, int height, String text, boolean active) {
        // Mouse clicks on these buttons are taken first in mouseClicked; the press callback covers
        // activation through other paths.
        Button button;
        if (id == 30 || id == 31) {
            button = new NativeDialogTabButton(leftPos + x, topPos + y, width, height,
                    Component.literal(text), ignored -> action(id, 1));
        } else if (id == 3) {
            button = new Button(leftPos + x, topPos + y, width, height,
                    Component.literal(text), ignored -> action(id, 1), Supplier::get) {
                @Override
                protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
                    // Flat fill with a one-pixel border in place of the vanilla button sprite.
                    int border = this.active
                            ? (isHovered() ? 0xffa4d4e8 : 0xff607c8c)
                            : 0xff3e505c;
                    g.fill(getX(), getY(), getX() + getWidth(), getY() + getHeight(),
                            this.active ? (isHovered() ? 0xff354958 : 0xff24323e) : 0xff202a32);
                    g.fill(getX(), getY(), getX() + getWidth(), getY() + 1, border);
                    g.fill(getX(), getY() + getHeight() - 1, getX() + getWidth(), getY() + getHeight(), border);
                    g.fill(getX(), getY(), getX() + 1, getY() + getHeight(), border);
                    g.fill(getX() + getWidth() - 1, getY(), getX() + getWidth(), getY() + getHeight(), border);
                    g.drawCenteredString(font, getMessage(), getX() + getWidth() / 2,
                            getY() + (getHeight() - 8) / 2, this.active ? 0xffe0e8ec : 0xff82939f);
                }
            };
        } else {
            button = new NativeDialogButton(leftPos + x, topPos + y, width, height,
                    Component.literal(text), ignored -> action(id, 1));
        }
        button.active = active;
        buttons.put(id, button);
        addRenderableWidget(button);
    }

    private static String offset(String title, int half) { return RampDialog.offsetLabel(title, half); }

    private void remember() {
        if (tread != null) { treadText = tread.getValue(); }
        if (channels != null) { channelText = channels.getValue(); }
    }

    private void rebuild() {
        ready = false;
        // Field text is saved before the fields are discarded, so typed values carry over into the
        // new widgets.
        remember();
        clearWidgets();
        buttons.clear();
        start = null;
        end = null;
        tread = null;
        channels = null;
        RampDialog.State state = draft.dialogState();
        RampDialog.Panel panel = new RampDialog.Panel(height);
        for (RampDialog.Control control : RampDialog.controls(panel, state, page)) {
            if (control.kind == RampDialog.Kind.BUTTON) {
                option(control.id, control.x, control.y, control.width, control.height,
                        control.label, control.enabled);
                continue;
            }
            if (control.kind == RampDialog.Kind.SLIDER) {
                boolean first = control.id == 20;
                // The second slider's label depends on the escalator state: "End / on" when it is
                // 0, "Ramp height" otherwise.
                String label = first ? "Start / off" : state.escalator == 0 ? "End / on"
                        : "Ramp height";
                NativeIntegerSlider slider = new NativeIntegerSlider(
                        leftPos + control.x, topPos + control.y, control.width, control.height,
                        control.minimum, control.maximum, control.value,
                        n -> Component.literal(offset(label, n)), n -> {
                            // Dragging only changes the draft; the send happens on mouse release,
                            // or with the next apply.
                            if (first) { offsets(n, draft.settings().endHalf()); }
                            else { offsets(draft.settings().startHalf(), n); }
                        });
                slider.active = control.enabled;
                addRenderableWidget(slider);
                if (first) { start = slider; } else { end = slider; }
            } else if (control.id == 16) {
                tread = new EditBox(font, leftPos + control.x, topPos + control.y,
                        control.width, control.height, Component.literal(control.label));
                tread.setMaxLength(2);
                tread.setFilter(text -> text.matches("[0-9]{0,2}"));
                // The responder is attached after setValue, so filling the field here sends
                // nothing.
                tread.setValue(treadText);
                tread.setEditable(control.enabled);
                tread.setResponder(ignored -> {
                    String value = tread.getValue();
                    // Setting the same text again, as the step buttons can, does not cause a
                    // second send.
                    if (value.equals(treadText)) { return; }
                    treadText = value;
                    apply();
                });
                addRenderableWidget(tread);
            } else if (control.id == 8) {
                channels = new EditBox(font, leftPos + control.x, topPos + control.y,
                        control.width, control.height, Component.literal(control.label));
                channels.setMaxLength(768);
                channels.setFilter(text -> text.matches("[0-9, ]*"));
                channels.setValue(channelText);
                // Unparsable channel text is drawn red, here and again on every apply.
                channels.setTextColor(ChannelList.parse(channelText) == null
                        ? 0xff7777 : 0xe0e0e0);
                channels.setResponder(ignored -> {
                    String value = channels.getValue();
                    if (value.equals(channelText)) { return; }
                    channelText = value;
                    apply();
                });
                addRenderableWidget(channels);
            }
        }
        ready = true;
    }

    private void offsets(int startHalf, int endHalf) {
        draft = draft.offsets(startHalf, endHalf, draft.settings().treadPixels(),
                draft.settings().channels());
    }

    /**
     * Unparsable text, including an empty field, becomes Integer.MIN_VALUE instead of throwing.
     */
    private static int pixels(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException invalid) {
            return Integer.MIN_VALUE;
        }
    }

    public boolean apply() {
        // The channel colour is refreshed before validation, so invalid text is marked even though
        // nothing is sent.
        if (!ready) { return false; }
        remember();
        ChannelList bank = ChannelList.parse(channelText);
        if (channels != null) {
            channels.setTextColor(bank == null ? 0xff7777 : 0xe0e0e0);
        }
        int value = pixels(treadText);
        if (bank == null || !ControllerPlatform.validTreadPixels(value)) { return false; }
        draft = draft.offsets(draft.settings().startHalf(), draft.settings().endHalf(),
                value, bank);
        lastStart = draft.settings().startHalf();
        lastEnd = draft.settings().endHalf();
        // Each send carries the menu position, window id and a new request number, which
        // acknowledge later matches.
        send.accept(new RampSettingsPayload(new NativeRampEdit(menu.pos, menu.containerId,
                ++request, draft.settings())));
        return true;
    }

    public void action(int id, int direction) {
        if (id == 7) {
            onClose();
            return;
        }
        if (id == 30 || id == 31) {
            remember();
            // Tab ids map to pages: 30 opens page 0, 31 opens page 1.
            page = id - 30;
            rebuild();
            return;
        }
        if (id == 14 || id == 15) {
            remember();
            int value = pixels(treadText);
            // Text that is empty or outside 1 to 16 falls back to the draft's value before
            // stepping; id 15 steps with true, id 14 with false.
            if (value < 1 || value > 16) { value = draft.settings().treadPixels(); }
            String next = Integer.toString(
                    ControllerPlatform.stepTreadPixels(value, id == 15));
            if (tread != null) {
                boolean same = next.equals(tread.getValue());
                tread.setValue(next);
                // An unchanged value makes the responder return early, so apply is called directly
                // here.
                if (same) { apply(); }
            } else {
                treadText = next;
                apply();
            }
            return;
        }
        remember();
        draft = draft.action(id, direction);
        // apply runs while ready is still true; the rebuild afterwards makes the controls show the
        // new draft.
        apply();
        rebuild();
    }

    public void acknowledge(RampSettingsPayload.Result result) {
        NativeRampEdit edit = result.authoritative();
        // Results for another window, another ramp or an older request are discarded.
        if (edit.window() != menu.containerId || !edit.pos().equals(menu.pos)
                || edit.request() != request) { return; }
        pending = result;
        reconcile();
    }

    private void reconcile() {
        // Deferred while a slider is dragged or the left button is held, so the control does not
        // jump under the cursor.
        if (pending == null || dragging || minecraft.mouseHandler.isLeftPressed()) { return; }
        RampSettingsPayload.Result result = pending;
        pending = null;
        // Checked again because a newer request may have been sent while the result waited.
        if (result.authoritative().request() != request) { return; }
        status = result.status();
        // A successful result only updates the status; the local draft is kept.
        if (!status.error()) { return; }
        remember();
        draft = new NativeRampDraft(result.authoritative().settings(), menu.scanFacing,
                menu.horizontalFacing);
        treadText = Integer.toString(draft.settings().treadPixels());
        // Dropping the field keeps rebuild's remember call from overwriting the reset tread text
        // with the old field value.
        tread = null;
        lastStart = draft.settings().startHalf();
        lastEnd = draft.settings().endHalf();
        rebuild();
    }

    public void advanceEditor() {
        reconcile();
        NativeRampMenu.Status current = menu.status();
        // Uses equals, so a menu status that is unchanged leaves a server result on screen.
        if (!current.equals(observed)) {
            observed = current;
            status = current;
        }
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        advanceEditor();
    }

    @Override
    public boolean mouseClicked(double x, double y, int button) {
        if (button == 0 || button == 1) {
            for (Map.Entry<Integer, Button> entry : buttons.entrySet()) {
                int id = entry.getKey();
                Button widget = entry.getValue();
                if (widget.active && widget.isMouseOver(x, y)
                        && (button == 0 || RampDialog.reverse(id))) {
                    action(id, button == 1 ? -1 : 1);
                    return true;
                }
            }
        }
        boolean handled = super.mouseClicked(x, y, button);
        // A left click handled while a slider has focus starts a drag, which holds back reconcile.
        if (button == 0 && getFocused() instanceof NativeIntegerSlider) { dragging = handled; }
        return handled;
    }

    @Override
    public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        return NativeIntegerSlider.dragFocused(getFocused(), x, y, button, dx, dy)
                || super.mouseDragged(x, y, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double x, double y, int button) {
        NativeIntegerSlider.releaseFocused(getFocused(), x, y, button);
        if (button == 0) {
            dragging = false;
            // Sends once per drag, and only when the offsets differ from the last ones sent.
            if (draft.settings().startHalf() != lastStart
                    || draft.settings().endHalf() != lastEnd) {
                apply();
            }
            // Runs after apply, so a result held during the drag is dropped if this release sent a
            // newer request.
            reconcile();
        }
        return super.mouseReleased(x, y, button);
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.fillGradient(0, 0, width, height, 0xc0101010, 0xd0101010);
        renderBg(g, partialTick, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        NativeDialogVisuals.panel(g, font, title, leftPos, topPos, imageWidth, imageHeight,
                RampDialog.STYLE);
        if (page == 0) {
            // The tread label is greyed while the draft is set to elevator.
            g.drawString(font, "Tread px", leftPos + 164,
                    topPos + new RampDialog.Panel(height).treadLabelY(),
                    draft.settings().elevator() ? 0x78848c : 0xdae8f0, false);
        } else {
            g.drawString(font, "Receive channels", leftPos + 14, topPos + 54,
                    0xdae8f0, false);
        }
        String text = (status.error() ? "Error: " : "") + status.text();
        // The status text is wrapped to 292 pixels and clipped to the panel's bottom strip.
        g.enableScissor(leftPos + 14, topPos + imageHeight - 24, leftPos + 306,
                topPos + imageHeight - 2);
        g.drawWordWrap(font, Component.literal(text), leftPos + 14, topPos + imageHeight - 24,
                292, status.error() ? 0xff9988 : 0xe5c76b);
        g.disableScissor();
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) { }

    @Override
    public boolean isPauseScreen() { return false; }
}
