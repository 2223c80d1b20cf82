/*
 * Runs the arm settings dialog. It keeps a local draft of the settings and deployed flag, builds
 * its widgets from the controls that GearDialog describes for the current state and page, and
 * sends the draft to the server as numbered requests. Each button or slider edit writes into the
 * tag from editableChoices, which NativeGearSettings.readChoices turns back into a new draft.
 * Button edits send at once, while slider and channel-field edits only mark the draft dirty and
 * are sent later by the tick, mouse release or close. Server replies are parked in pending by
 * acknowledge and applied by reconcile once no mouse drag is in progress; the reply then replaces
 * the draft and rebuilds the widgets.
 */
package com.evmevel.neoforge.gear.client;

import com.evmevel.gear.core.ArmHinge;
import com.evmevel.gear.core.ArmLandingAngles;
import com.evmevel.gear.core.ArmResource;
import com.evmevel.gear.core.GearTopology;
import com.evmevel.neoforge.client.NativeDialogButton;
import com.evmevel.neoforge.client.NativeDialogTabButton;
import com.evmevel.neoforge.client.NativeDialogVisuals;
import com.evmevel.neoforge.client.NativeIntegerSlider;
import com.evmevel.neoforge.gear.NativeGearDefinition;
import com.evmevel.neoforge.gear.NativeGearEntity;
import com.evmevel.neoforge.gear.NativeGearMenu;
import com.evmevel.neoforge.gear.NativeGearOrientation;
import com.evmevel.neoforge.gear.NativeGearSettings;
import com.evmevel.neoforge.gear.NativeGearSettingsPayload;
import com.evmevel.neoforge.gear.track.NativeTrackStylePayload;
import com.evmevel.redstone.ChannelList;
import com.evmevel.ui.DialogStyle;
import com.evmevel.ui.GearDialog;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/** Native whole-arm settings dialog. */
public final class NativeGearScreen extends AbstractContainerScreen<NativeGearMenu> {
    /**
     * Local working copy of the settings. It is replaced whole on every edit and by tile imports
     * and server replies, never changed in place.
     */
    private NativeGearSettings draft;
    /**
     * Deployed flag sent with every payload. Button 2 toggles it, and tile imports and replies
     * overwrite it.
     */
    private boolean target;
    /**
     * False while rebuild recreates widgets, so apply() refuses to send during that time.
     */
    private boolean ready;
    /**
     * Set by slider and channel-field edits. While it is true, tile settings are not imported over
     * the local edit, and the tick keeps retrying apply().
     */
    private boolean dirty;
    /**
     * True while a left click that a slider handled is still held. Replies and tile imports wait
     * until it clears.
     */
    private boolean dragging;
    private int page;
    /**
     * Incremented by each apply(). A reply is accepted only if it carries the current value.
     */
    private int request;
    /**
     * Request number of the last reply that reconcile applied. waitingForReply() compares it with
     * request.
     */
    private int acknowledgedRequest;
    /**
     * Tick countdown for sending dirty edits. From 0 the first dirty tick sends and resets it to
     * 2, so continuous edits go out every second tick.
     */
    private int delay;
    /**
     * Value of endpoint() when the widgets were last built. -2 is never returned by endpoint(), so
     * it only serves as a starting value.
     */
    private int observedEndpoint = -2;
    private String error = "";
    private EditBox channels;
    /**
     * -1 means the GUI scale has not been changed and nothing needs restoring.
     */
    private int previousGuiScale = -1;
    /**
     * Set in removed() so that the resize done while restoring the scale does not shrink it again
     * in init().
     */
    private boolean closing;
    /**
     * Remembers that the tile was seen adjusting its start, so that the end of the adjustment
     * triggers a single import.
     */
    private boolean observedAdjustment;
    /**
     * Buttons keyed by control id. Insertion order keeps mouseClicked checking them in build
     * order.
     */
    private final Map<Integer, Button> buttons = new LinkedHashMap<>();
    /**
     * Latest reply that matched the current request but has not been applied yet.
     */
    private NativeGearSettingsPayload.Result pending;

    public NativeGearScreen(NativeGearMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.draft = menu.tile.settings();
        this.target = menu.tile.target();
        this.observedAdjustment = menu.tile.adjustingStart();
        // The result listener only acts while this instance is the open screen, so replies that
        // arrive after it closes are ignored.
        NativeGearSettingsPayload.bindResults(result -> {
            if (Minecraft.getInstance().screen == this) acknowledge(result);
        });
    }

    public Button button(int id) {
        return buttons.get(id);
    }

    public EditBox channelField() {
        return channels;
    }

    public NativeGearSettings editingSettings() {
        return draft;
    }

    public int page() {
        return page;
    }

    public String error() {
        return error;
    }

    public boolean waitingForReply() {
        // True from an apply() until reconcile applies the reply to that same request number.
        return acknowledgedRequest != request;
    }

    @Override
    protected void init() {
        // Step the GUI scale down until the dialog fits; the original scale is restored on removal.
        if (!closing && height < 234 && minecraft.getWindow().getGuiScale() > 1) {
            // The user's own scale is recorded only on the first step down, so several steps still
            // restore the original value.
            if (previousGuiScale < 0) previousGuiScale = ((Integer) minecraft.options.guiScale().get());
            minecraft.options.guiScale().set((int) minecraft.getWindow().getGuiScale() - 1);
            minecraft.resizeDisplay();
            // Returning here keeps widgets from being built at the old scale; the display resize
            // lays the screen out again at the smaller scale.
            return;
        }
        GearDialog.Panel panel = new GearDialog.Panel(width, height);
        imageWidth = panel.width;
        imageHeight = panel.height;
        // A second check against the panel's real height, which needs 12 spare pixels; for example
        // a panel 230 high on a 236-high screen forces another step down.
        if (!closing && height < imageHeight + 12 && minecraft.getWindow().getGuiScale() > 1) {
            if (previousGuiScale < 0) previousGuiScale = ((Integer) minecraft.options.guiScale().get());
            minecraft.options.guiScale().set((int) minecraft.getWindow().getGuiScale() - 1);
            minecraft.resizeDisplay();
            return;
        }
        super.init();
        rebuild();
    }

    @Override
    public void removed() {
        closing = true;
        super.removed();
        // Restores the recorded scale once and resets the marker, so a later removal does not
        // restore it again.
        if (previousGuiScale >= 0) {
            int restore = previousGuiScale;
            previousGuiScale = -1;
            minecraft.options.guiScale().set(restore);
            minecraft.resizeDisplay();
        }
    }

    private void option(int id, int x, int y, int w, String label, boolean enabled) {
        // Ids 20 and 21 are page tabs and get tab styling. Every button's press calls action(id,
        // 1), meaning a forward step.
        Button button = id == 20 || id == 21 ? new NativeDialogTabButton(leftPos + x, topPos + y, w,
                20, Component.literal(label), ignored -> action(id, 1))
                : NativeDialogButton.builder(Component.literal(label), ignored -> action(id, 1))
                        .bounds(leftPos + x, topPos + y, w, 20).build();
        button.active = enabled;
        buttons.put(id, button);
        addRenderableWidget(button);
    }

    private boolean landing() {
        // A landing arm is one whose assembly exists and has a foot kind other than NONE.
        return menu.tile.assembly() != null
                && menu.tile.assembly().kind() != GearTopology.FootKind.NONE;
    }

    private void slider(GearDialog.Control control) {
        int id = control.id;
        // Sliders 13 and 16 move in 15-unit steps. A range of 0..180 becomes slider positions
        // 0..12, a value of 90 becomes position 6, and the label and the stored value are the
        // position times 15.
        int step = id == 13 || id == 16 ? 15 : 1;
        NativeIntegerSlider slider = new NativeIntegerSlider(leftPos + control.x, topPos + control.y,
                control.width, control.height, control.minimum / step, control.maximum / step,
                (int) control.value / step, n -> Component.literal(GearDialog.sliderLabel(id, n * step)),
                n -> {
                    if (id == 13 || id == 16) {
                        // The middle argument is true only for slider 16. The draft's angle record
                        // is rebuilt rather than the tag.
                        draft = draft.withAngles(draft.angles().edit(landing(), id == 16, n * step));
                    } else {
                        CompoundTag next = draft.editableChoices();
                        if (id == 10) {
                            next.putInt("JoinRange", n);
                        } else if (id == 12) {
                            next.putInt("LoadHeight", n);
                        } else throw new IllegalArgumentException("Unknown arm slider");
                        draft = NativeGearSettings.readChoices(next);
                    }
                    // Slider moves are only marked dirty, so a drag does not send one packet per
                    // position.
                    dirty = true;
                });
        slider.active = control.enabled;
        addRenderableWidget(slider);
    }

    /**
     * Collects everything GearDialog needs to decide which controls appear and which are enabled,
     * taken from the live tile and the local draft.
     */
    private GearDialog.State layoutState() {
        GearDialog.State s = new GearDialog.State();
        // "Rest" needs progress exactly 1 together with a deployed tile target, not the local
        // target flag.
        s.rest = menu.tile.progress() == 1 && menu.tile.target();
        s.atEndpoint = endpoint() >= 0;
        s.rotating = menu.tile.definition().kind == NativeGearDefinition.Kind.ROTATING;
        s.fixed = menu.tile.definition().kind == NativeGearDefinition.Kind.MOUNT;
        s.landing = landing();
        ArmLandingAngles angles = draft.angles();
        s.start = angles.start(s.landing);
        s.end = angles.end(s.landing);
        s.anglesConfigured = angles.configured();
        // The hinge can be edited only at rest and only while the start angle is 0.
        s.hingeEditable = s.rest && s.start == 0;
        s.canJoin = !s.landing && !s.fixed;
        // Carrying is offered only on a non-fixed, non-rotating, non-landing arm whose mount axis
        // is vertical.
        s.canCarry = !s.fixed && !s.rotating && !s.landing && menu.tile.mount().getAxis() == Direction.Axis.Y;
        s.canPush = menu.tile.canPushBlocks();
        s.canFoot = menu.tile.canConfigureFootFacing();
        s.canTransferResources = menu.tile.canTransferResources();
        s.resource = draft.resourceTransfer();
        s.resourceOut = draft.resourceOut();
        s.join = draft.join();
        s.carry = draft.carryLoad();
        s.push = draft.pushBlocks();
        s.rotate = draft.rotatePayload();
        s.target = target;
        s.trigger = draft.trigger();
        s.joinRange = draft.joinRange();
        s.loadHeight = draft.loadHeight();
        s.hinge = draft.middleHinge() ? "Double" : "Single";
        s.kink = ArmHinge.kinkLabel(draft.direction(), draft.kinkDirection());
        // Fold direction indices 0 to 3 map to north, east, south and west in local space before
        // they are turned into world names.
        s.fold = worldFacing((new Direction[]{Direction.NORTH, Direction.EAST, Direction.SOUTH,
                Direction.WEST})[draft.direction()]);
        s.foot = worldFacing(Direction.from2DDataValue(draft.footFacing()));
        // The track name is shown only when the tile has a track descriptor.
        if (menu.tile.trackDescriptor() != null) s.track = menu.tile.trackDescriptor().style().name();
        return s;
    }

    private void rebuild() {
        // Records the endpoint the new layout is built for, so containerTick can detect when a
        // rebuild is needed.
        observedEndpoint = endpoint();
        ready = false;
        clearWidgets();
        buttons.clear();
        // Cleared so that page 0, which has no FIELD control, leaves channelField() null and
        // apply() skips channel parsing.
        channels = null;
        for (GearDialog.Control control : GearDialog.controls(new GearDialog.Panel(width, height),
                layoutState(), page)) {
            if (control.kind == GearDialog.Kind.SLIDER) slider(control);
            else if (control.kind == GearDialog.Kind.FIELD) {
                channels = new EditBox(font, leftPos + control.x, topPos + control.y,
                        control.width, control.height, Component.literal(control.label));
                channels.setMaxLength(768);
                channels.setValue(draft.channels().toString());
                channels.setEditable(control.enabled);
                // The responder is attached after setValue, so filling the box does not mark the
                // draft dirty. Unparseable text turns red but still marks it dirty, and apply()
                // then rejects it.
                channels.setResponder(value -> {
                    channels.setTextColor(ChannelList.parse(value) == null
                            ? 0xFF8888 : 0xFFFFFF);
                    dirty = true;
                });
                addRenderableWidget(channels);
            } else {
                option(control.id, control.x, control.y, control.width, control.label,
                        control.enabled);
                // option() always builds buttons 20 high, so the height the layout asks for is
                // applied afterwards.
                buttons.get(control.id).setHeight(control.height);
            }
        }
        ready = true;
    }

    private int endpoint() {
        // Returns 0 fully at progress 0, 1 fully at progress 1, and -1 anywhere in between.
        return menu.tile.progress() == 0 ? 0 : menu.tile.progress() == 1 ? 1 : -1;
    }

    private String worldFacing(Direction local) {
        // Rotates the local direction by the mount orientation, snaps it to the nearest axis and
        // capitalises the name, for example "north" becomes "North".
        Vec3 mapped = NativeGearOrientation.vector(menu.tile.mount(), local.getStepX(),
                local.getStepY(), local.getStepZ());
        Direction face = Direction.getNearest(mapped.x, mapped.y, mapped.z);
        String name = face.getName();
        return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    /**
     * direction is +1 for a press or left click and -1 for a right click, and cycling settings
     * step by it.
     */
    public void action(int id, int direction) {
        // Track style is cycled through a separate payload without touching the draft. From
        // ordinal 0 with direction -1, floorMod gives 2.
        if (id == 15 && menu.tile.trackDescriptor() != null) {
            PacketDistributor.sendToServer(new NativeTrackStylePayload(
                    menu.containerId, menu.selectedPosition(), menu.selectedIdentity(),
                    Math.floorMod(menu.tile.trackDescriptor().style().ordinal() + direction, 3)));
            return;
        }
        if (id == 4) {
            onClose();
            return;
        }
        if (id == 20 || id == 21) {
            // Sends the current draft, including channel text, before switching to page 0 or 1.
            apply();
            page = id - 20;
            rebuild();
            return;
        }
        CompoundTag next = draft.editableChoices();
        switch (id) {
            case 0 -> next.putInt("Trigger", Math.floorMod(draft.trigger() + direction, 3));
            case 1 -> {
                // The kink is re-expressed for the new fold before Direction is stored. From
                // direction 3 with +1 the fold becomes 0.
                int fold = Math.floorMod(draft.direction() + direction, 4);
                next.putInt("KinkDirection",
                        ArmHinge.reorientKink(
                                draft.direction(), draft.kinkDirection(), fold));
                next.putInt("Direction", fold);
            }
            // The target toggle leaves the tag unchanged, but it still goes through readChoices,
            // apply and rebuild.
            case 2 -> target = !target;
            case 7 -> next.putBoolean("RotatePayload", !draft.rotatePayload());
            case 9 -> next.putBoolean("JoinArms", !draft.join());
            case 11 -> next.putBoolean("CarryLoad", !draft.carryLoad());
            case 14 -> next.putBoolean("PushBlocks",
                    !draft.pushBlocks());
            case 17 -> next.putInt("FootFacing", Math.floorMod(draft.footFacing() + direction, 4));
            case 18 -> {
                next.putBoolean("MiddleHinge", !draft.middleHinge());
                // Reads the old middle-hinge value: turning the hinge on writes mode 2, and
                // turning it off writes mode 0.
                next.putInt(
                        "HingeMode",
                        draft.middleHinge()
                                ? 0
                                : 2);
            }
            case 19 -> next.putInt("KinkDirection",
                    ArmHinge.cycleRelativeKink(
                            draft.direction(), draft.kinkDirection(), direction));
            case 23 -> next.putInt("ResourceTransfer",
                    ArmResource.cycle(
                            draft.resourceTransfer(), direction).ordinal());
            case 24 -> next.putBoolean("ResourceOut",
                    !draft.resourceOut());
            // Unknown ids return without sending anything or rebuilding.
            default -> { return; }
        }
        draft = NativeGearSettings.readChoices(next);
        apply();
        rebuild();
    }

    /**
     * Returns false without sending while widgets are being built or when the channel text does
     * not parse. In the second case dirty stays set, so the tick keeps retrying and showing the
     * error.
     */
    public boolean apply() {
        if (!ready) return false;
        if (channels != null) {
            var parsed = ChannelList.parse(channels.getValue());
            if (parsed == null) {
                error = "Invalid channel list";
                return false;
            }
            CompoundTag next = draft.editableChoices();
            next.putString("Channels", parsed.toString());
            next.putBoolean("LegacyAnyChannels", false);
            draft = NativeGearSettings.readChoices(next);
        }
        // Cleared before sending. A reply with a higher request number supersedes the earlier
        // ones.
        dirty = false;
        PacketDistributor.sendToServer(new NativeGearSettingsPayload(
                menu.containerId, menu.selectedPosition(), draft, target, ++request));
        return true;
    }

    public void acknowledge(NativeGearSettingsPayload.Result result) {
        NativeGearSettingsPayload state = result.authoritative();
        // Only replies for this window and the selected position to the newest request are kept.
        // Replies to older requests are dropped.
        if (state.window() == menu.containerId
                && state.owner().equals(menu.selectedPosition()) && state.request() == request)
            pending = result;
        else return;
        reconcile();
    }

    private void reconcile() {
        // Waits while a slider is dragged or the left button is held, so the widgets are not
        // rebuilt under the cursor; the tick and mouse release call this again.
        if (pending == null || dragging || minecraft.mouseHandler.isLeftPressed()) return;
        NativeGearSettingsPayload.Result result = pending;
        // If the menu cannot rebind to the reply's controller, pending is kept and retried on the
        // next tick.
        if (!menu.rebind(minecraft.player, result.controller(), result.controllerIdentity())) return;
        pending = null;
        // A newer apply() may have happened since acknowledge, and in that case this reply is
        // discarded.
        if (result.authoritative().request() != request) return;
        acknowledgedRequest = result.authoritative().request();
        // Evaluated against the rejected local draft before it is overwritten by the server's
        // settings.
        boolean invalidLanding = !result.applied()
                && landing()
                && menu.tile.definition().kind == NativeGearDefinition.Kind.ROTATING
                && draft.landingAnglesVersion() == 1
                && !menu.tile.landingEndpoints(draft).valid();
        draft = result.authoritative().settings();
        target = result.authoritative().deployed();
        error = result.applied() ? "" : invalidLanding
                ? "Choose angles with at least one grid-aligned landing-foot endpoint"
                : "Return to rest or clear the new arm shape.";
        rebuild();
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        NativeGearEntity previous = menu.tile;
        // When resolve swaps in a different tile object, its settings are imported unless a local
        // edit or drag is in progress.
        if (menu.resolve(minecraft.player) && previous != menu.tile) {
            if (!dirty && !dragging) {
                draft = menu.tile.settings();
                target = menu.tile.target();
                rebuild();
            }
        }
        if (menu.tile.adjustingStart()) {
            observedAdjustment = true;
        } else if (observedAdjustment && !dirty && !dragging && !waitingForReply()) {
            // Import the committed settings once adjustment ends and no local edit or reply is pending.
            observedAdjustment = false;
            draft = menu.tile.settings();
            target = menu.tile.target();
            rebuild();
        }
        // A change of endpoint alters which controls are enabled, so the layout is rebuilt once
        // the screen is idle.
        if (endpoint() != observedEndpoint && !dirty && !dragging && !waitingForReply()) rebuild();
        // Sends dirty edits no more often than every second tick.
        if (dirty && --delay <= 0) {
            apply();
            delay = 2;
        }
        reconcile();
    }

    @Override
    public boolean mouseClicked(double x, double y, int button) {
        // Active buttons are handled here before the widgets see the click. Right clicks cycle
        // backwards, except on button 4 and on ids 20 and up other than 23 and 24.
        if (button == 0 || button == 1) for (Map.Entry<Integer, Button> entry : buttons.entrySet()) {
            if (entry.getValue().active && entry.getValue().isMouseOver(x, y)
                    && (button == 0 || (entry.getKey() != 4 && (entry.getKey() < 20
                            || entry.getKey() == 23 || entry.getKey() == 24)))) {
                action(entry.getKey(), button == 1 ? -1 : 1);
                return true;
            }
        }
        boolean handled = super.mouseClicked(x, y, button);
        // dragging is set only when a left click was taken by a focused slider.
        if (button == 0 && getFocused() instanceof NativeIntegerSlider) dragging = handled;
        return handled;
    }

    @Override
    public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        // The focused slider gets the drag first, and the default handling runs only if it does
        // not take it.
        return NativeIntegerSlider.dragFocused(getFocused(), x, y, button, dx, dy)
                || super.mouseDragged(x, y, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double x, double y, int button) {
        NativeIntegerSlider.releaseFocused(getFocused(), x, y, button);
        // Ending a left-button drag sends any pending slider edit at once and applies a reply that
        // was waiting for the release.
        if (button == 0) {
            dragging = false;
            if (dirty) apply();
            reconcile();
        }
        return super.mouseReleased(x, y, button);
    }

    @Override
    public void onClose() {
        // Edits still waiting for the tick are sent before the screen closes.
        if (dirty) apply();
        super.onClose();
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partial) {
        g.fillGradient(0, 0, width, height, 0xC0101010, 0xD0101010);
        renderBg(g, partial, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics g, float partial, int mouseX, int mouseY) {
        NativeDialogVisuals.panel(g, font, title, leftPos, topPos, imageWidth, imageHeight,
                DialogStyle.GEAR);
        if (page == 1)
            g.drawString(font, "Receive channels", leftPos + 12, topPos + 86, 0xFFFFFF, false);
        // The error is clipped to the panel width less 24 pixels and drawn near the bottom edge.
        if (!error.isEmpty())
            g.drawString(font, font.plainSubstrByWidth(error, imageWidth - 24), leftPos + 12,
                    topPos + imageHeight - 28, 0xFFFFAA88, false);
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {}

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
