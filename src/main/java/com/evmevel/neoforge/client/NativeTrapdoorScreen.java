/*
 * Edits a trapdoor's artwork, shape, motion and redstone channels in a two-page container screen,
 * and sends a full NativeTrapdoorEdit through a consumer after each accepted change. The
 * constructor copies the tile's settings into the settings field. action and choose replace that
 * field, apply sends it, and rebuild recreates the widgets from the page that TrapdoorDialog
 * resolves. Page 0 shows the material picker and page 1 the channel field. The typed channel text
 * survives rebuilds in draft, while lastValidChannels holds the last text that parsed, and that is
 * the value each edit carries.
 */
package com.evmevel.neoforge.client;

import com.evmevel.neoforge.ModernFinishCatalog;
import com.evmevel.neoforge.door.NativeDoorAssets;
import com.evmevel.neoforge.trapdoor.NativeTrapdoorEdit;
import com.evmevel.neoforge.trapdoor.NativeTrapdoorEntity;
import com.evmevel.neoforge.trapdoor.NativeTrapdoorMenu;
import com.evmevel.neoforge.trapdoor.NativeTrapdoorSettings;
import com.evmevel.neoforge.trapdoor.TrapdoorSettingsPayload;
import com.evmevel.persistence.TrapdoorData;
import com.evmevel.redstone.ChannelList;
import com.evmevel.ui.DialogControl;
import com.evmevel.ui.DialogInput;
import com.evmevel.ui.DialogPage;
import com.evmevel.ui.DialogStyle;
import com.evmevel.ui.ProgrammableDialogLayout;
import com.evmevel.ui.TrapdoorDialog;
import com.evmevel.ui.TrapdoorOptions;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

public final class NativeTrapdoorScreen extends AbstractContainerScreen<NativeTrapdoorMenu> {
    /**
     * Receives each edit; the three-argument constructor forwards it to the server as a
     * TrapdoorSettingsPayload.
     */
    private final Consumer<NativeTrapdoorEdit> send;
    /**
     * Dialog buttons keyed by control id and refilled on each rebuild; validate looks up id 4
     * here, and right-click handling walks the map in insertion order.
     */
    private final Map<Integer, Button> buttons = new LinkedHashMap<>();

    private ProgrammableDialogLayout panel;
    private NativeMaterialPicker picker;
    private EditBox channels;
    private NativeTrapdoorSettings settings;
    private boolean inverted;
    /**
     * Remembers the diagonal width position (0 or 1) so that control 7 can return to it after
     * switching to position 2.
     */
    private int tallWidth;
    private int page;
    /**
     * Group opening chosen on this screen, or -1 until the player cycles it; while it is -1 the
     * tile's own value is shown and -1 is carried in the edit.
     */
    private int groupOpening = -1;
    /**
     * Channel text as typed, which may not parse; it is kept here because each rebuild replaces
     * the EditBox.
     */
    private String draft;
    private ChannelList lastValidChannels;
    /**
     * Label control from the last resolved page, reset to null at each rebuild; renderBg draws it
     * on page 1.
     */
    private DialogControl channelLabel;

    public NativeTrapdoorScreen(NativeTrapdoorMenu menu, Inventory inventory, Component title) {
        this(menu, inventory, title, edit -> PacketDistributor.sendToServer(new TrapdoorSettingsPayload(edit)));
    }

    /** Sends every edit through the given consumer. */
    public NativeTrapdoorScreen(NativeTrapdoorMenu menu, Inventory inventory, Component title, Consumer<NativeTrapdoorEdit> send) {
        super(menu, inventory, title);
        this.send = Objects.requireNonNull(send);
        NativeTrapdoorEntity tile = menu.tile;
        NativeTrapdoorSettings old = tile.settings();
        // Facing is taken from the tile's current facing rather than the stored settings, so the
        // screen starts from the block's actual orientation.
        settings = new NativeTrapdoorSettings(old.choices(), old.channels(), tile.facing().get2DDataValue(),
                old.hingeSide(), old.rotationFlipped(), old.diagonal());
        inverted = tile.inverted();
        // Position 2 has no width to remember, so it seeds tallWidth with 0.
        tallWidth = old.choices().position == 2 ? 0 : old.choices().position;
        lastValidChannels = old.channels();
        draft = lastValidChannels.toString();
    }

    public ProgrammableDialogLayout panel() { return panel; }

    /**
     * Returns null on the channel page, so callers reach the picker only while it is shown.
     */
    public NativeMaterialPicker activePicker() { return page == 0 ? picker : null; }

    public EditBox channelField() { return channels; }

    public Button button(int id) { return buttons.get(id); }

    public int page() { return page; }

    public NativeTrapdoorSettings settings() { return settings; }

    private boolean diagonal() { return settings.diagonal(); }

    /** Door designs 15 and 16 are never offered. */
    public static boolean selectable(ModernFinishCatalog.Entry entry) {
        ModernFinishCatalog.DoorArtwork door = entry.door();
        if (door != null && (door.design() == 15 || door.design() == 16)) return false;
        // Otherwise an entry qualifies if the door assets accept it, or if it has a frame whose
        // aspect is at most 1.01.
        return NativeDoorAssets.selectable(entry, false, 0)
                || entry.frame() != null && entry.frame().aspect() <= 1.01;
    }

    @Override
    protected void init() {
        super.init();
        panel = new ProgrammableDialogLayout(width, height);
        // Screen geometry is taken from the layout, so the container's positioning and hit-testing
        // match the drawn panel.
        imageWidth = panel.width; imageHeight = panel.height;
        leftPos = panel.left; topPos = panel.top;
        // The picker is created only once and is reused by later init calls, which keeps its
        // search and selection state.
        if (picker == null) {
            picker = new NativeMaterialPicker(settings.choices().texture,
                    id -> selectable(ModernFinishCatalog.option(id)), this::choose)
                    .presentation(NativeDoorAssets::preview);
        }
        rebuild(true);
    }

    private void rebuild(boolean center) {
        // Capture the field's current text before the old EditBox is discarded.
        if (channels != null) draft = channels.getValue();
        clearWidgets(); buttons.clear(); channelLabel = null;
        TrapdoorData c = settings.choices();
        // The grouped flag is true only for a non-diagonal trapdoor in a group larger than one.
        // The group opening shown is the local choice when one is set, otherwise the tile's.
        DialogPage resolved = TrapdoorDialog.page(panel, page, c, diagonal(),
                !diagonal() && menu.tile.group().size() > 1, menu.tile.canOffsetClosedLeaf(),
                Direction.from2DDataValue(settings.facing()).getName(),
                groupOpening < 0 ? menu.tile.groupOpening() : groupOpening, settings.hingeSide(),
                settings.rotationFlipped(), draft, ChannelList.parse(draft) != null);

        channels = NativeDialogWidgets.field(TrapdoorDialog.channels(panel, draft), font, 768);
        channels.visible = channels.active = page == 1;
        // Each keystroke stores the text and calls apply, which sends an edit even when the text
        // does not parse; that edit then carries lastValidChannels.
        channels.setResponder(value -> { draft = value; apply(); });
        for (DialogControl control : resolved.controls()) {
            switch (control.kind) {
                case PICKER -> {
                    // The picker's height is passed as rows of 22 pixels; for example, a 110-pixel
                    // control gives 5 rows.
                    picker.layout(control.x, control.y, control.width, control.height / 22, center);
                    addRenderableWidget(picker.searchField());
                }
                case LABEL -> channelLabel = control;
                case FIELD -> addRenderableWidget(channels);
                // Every other control kind becomes a button whose press runs action with direction
                // 1.
                default -> {
                    Button.OnPress press = b -> action(control.id, 1);
                    Button button = NativeDialogWidgets.button(control, press);
                    buttons.put(control.id, button); addRenderableWidget(button);
                }
            }
        }
        validate();
    }

    /**
     * Reports whether the channel text parses, enables Done (id 4) only in that case and recolours
     * the field; before the field exists it checks draft.
     */
    private boolean validate() {
        boolean valid = ChannelList.parse(channels == null ? draft : channels.getValue()) != null;
        Button done = buttons.get(4);
        if (done != null) done.active = valid;
        if (channels != null) channels.setTextColor(valid ? 14737632 : 16742263);
        return valid;
    }

    /**
     * Builds the edit from the current settings but uses lastValidChannels, so unparseable text
     * never reaches the receiver; the tile-texture flag is recomputed as layout == 1.
     */
    public NativeTrapdoorEdit edit() {
        TrapdoorData c = settings.choices();
        return new NativeTrapdoorEdit(menu.containerId, new NativeTrapdoorSettings(new TrapdoorData(
                c.texture, c.position, c.layout(), c.trigger, c.layout() == 1, c.cover, c.sliding, c.intoWall,
                c.overSurface), lastValidChannels, settings.facing(), settings.hingeSide(),
                settings.rotationFlipped(), diagonal()), inverted, groupOpening);
    }

    private void apply() {
        ChannelList parsed = ChannelList.parse(channels == null ? draft : channels.getValue());
        // When the text does not parse, the previous channels are kept rather than cleared.
        if (parsed != null) lastValidChannels = parsed;
        send.accept(edit());
        validate();
    }

    public void choose(int texture) {
        // Negative ids and ids the catalog rejects throw instead of being ignored.
        if (texture < 0 || !ModernFinishCatalog.validChoice(texture)) throw new IllegalArgumentException("Invalid trapdoor artwork");
        TrapdoorData c = settings.choices();
        // Only the texture changes; rawLayout and tileTexture are copied as stored, whereas action
        // rederives tileTexture from the layout.
        settings = new NativeTrapdoorSettings(new TrapdoorData(texture, c.position, c.rawLayout, c.trigger,
                c.tileTexture, c.cover, c.sliding, c.intoWall, c.overSurface), lastValidChannels,
                settings.facing(), settings.hingeSide(), settings.rotationFlipped(), diagonal());
        apply(); rebuild(false);
    }

    /**
     * Applies one control, with direction 1 for a press and -1 for a right click. Ids that are
     * unavailable in the current mode return early, so nothing is sent or rebuilt.
     */
    public void action(int id, int direction) {
        if (picker != null) picker.closeInventory();
        // Ids 100 and 101 are the page tabs, 4 is Done.
        if (id == 100 || id == 101) { page = id - 100; picker.closeInventory(); rebuild(true); return; }
        // Done closes the screen only when the channel text parses; otherwise the press is
        // ignored.
        if (id == 4) { if (validate()) { apply(); onClose(); } return; }
        TrapdoorData c = settings.choices(); int p=c.position, l=c.layout(), tr=c.trigger, f=settings.facing(), h=settings.hingeSide();
        boolean s=c.sliding, cv=c.cover, into=c.intoWall, surface=c.overSurface, flip=settings.rotationFlipped();
        switch (id) {
            case 2 -> {
                // Diagonal trapdoors reach position 2 through control 7 instead. Here they toggle
                // between 0 and 1 and store the result in tallWidth, while other trapdoors cycle
                // through 0 to 2.
                if (diagonal() && p == 2) return;
                p = diagonal() ? (p == 0 ? 1 : 0) : DialogInput.cycle(p, 3, direction);
                if (diagonal()) tallWidth = p;
            }
            case 7 -> {
                if (!diagonal()) return;
                // Example: at position 1, control 7 stores 1 in tallWidth and moves to 2; pressing
                // it again restores 1.
                if (p == 2) p = tallWidth; else { tallWidth = p; p = 2; }
            }
            case 6 -> l = DialogInput.cycle(l, 3, direction);
            case 8 -> {
                // Facing cycles over four values only for non-diagonal trapdoors whose tile can
                // offset the closed leaf.
                if (diagonal() || !menu.tile.canOffsetClosedLeaf()) return;
                f = DialogInput.cycle(f, 4, direction);
            }
            case 10 -> {
                // Hinge side and rotation flip apply only to diagonal trapdoors that are not
                // sliding.
                if (!diagonal() || s) return;
                h = DialogInput.cycle(h, 3, direction);
            }
            case 9 -> {
                if (!diagonal() || s) return;
                flip = !flip;
            }
            case 1 -> {
                // All four motion flags are replaced together by the combination TrapdoorOptions
                // returns for the current mode and capabilities.
                TrapdoorOptions.Motion next = TrapdoorOptions.cycleMotion(diagonal(), menu.tile.canOffsetClosedLeaf(),
                        s, cv, into, surface, direction);
                s = next.sliding; cv = next.cover; into = next.intoWall; surface = next.overSurface;
            }
            // The first cycle starts from the tile's value, because the local field is still -1.
            case 11 -> groupOpening = TrapdoorOptions.cycleGroupOpening(
                    groupOpening < 0 ? menu.tile.groupOpening() : groupOpening, direction);
            case 3 -> tr = DialogInput.cycle(tr, 3, direction);
            case 5 -> { if (!diagonal()) return; inverted = !inverted; }
            default -> { return; }
        }
        // Each handled id rebuilds the whole settings record, and tileTexture is derived as l == 1
        // so it follows the layout just chosen.
        settings = new NativeTrapdoorSettings(new TrapdoorData(c.texture,p,l,tr,l==1,cv,s,into,surface),
                lastValidChannels, f, h, flip, diagonal());
        apply(); rebuild(false);
    }

    @Override
    public boolean mouseClicked(double x, double y, int button) {
        // A right click runs an active button in reverse (direction -1), except for Done and the
        // tabs (ids 100 and up).
        if (button == 1) {
            for (Map.Entry<Integer, Button> entry : buttons.entrySet()) {
                if (entry.getKey() != 4 && entry.getKey() < 100
                        && entry.getValue().active && entry.getValue().isMouseOver(x, y)) {
                    action(entry.getKey(), -1); return true;
                }
            }
        }
        // Other clicks go to the picker only on page 0, then fall through to the default widget
        // handling.
        return page == 0 && picker.click(x, y, button) || super.mouseClicked(x, y, button);
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        if (page == 0 && picker.keyPressed(key, scan, modifiers)) return true;
        // While the channel field is focused, keys other than Escape (256), Enter (257) and keypad
        // Enter (335) go straight to the field. This keeps the container screen's own key
        // handling, such as the inventory key closing the screen, from acting on typed keys.
        if (page == 1 && channels.isFocused() && key != 256 && key != 257 && key != 335) {
            channels.keyPressed(key, scan, modifiers); return true;
        }
        // Either Enter key acts like Done.
        if (key == 257 || key == 335) { action(4, 1); return true; }
        return super.keyPressed(key, scan, modifiers);
    }

    @Override
    public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        return page == 0 && picker.drag(x, y) || super.mouseDragged(x, y, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double x, double y, int button) {
        // The picker is released on every page, unlike in the other mouse handlers, so a drag
        // cannot stay active after the button is let go.
        picker.release();
        return super.mouseReleased(x, y, button);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        return page == 0 && picker.wheel(x, y, vertical) || super.mouseScrolled(x, y, horizontal, vertical);
    }

    @Override
    public void renderBackground(GuiGraphics g, int x, int y, float partial) {
        // Dims the world with a translucent gradient, then draws the panel through renderBg.
        g.fillGradient(0, 0, width, height, 0xc0101010, 0xd0101010);
        this.renderBg(g, partial, x, y);
    }

    @Override
    protected void renderBg(GuiGraphics g, float partial, int x, int y) {
        NativeDialogVisuals.panel(g, font, title, panel.left, panel.top, panel.width, panel.height,
                DialogStyle.PROGRAMMABLE);
        // On page 1 this draws the label control found by the last rebuild.
        if (page == 0) picker.render(g, x, y);
        else g.drawString(font, channelLabel.label, channelLabel.x, channelLabel.y, 0xffcbd6e2, false);
    }

    /**
     * Left empty so the default container title and inventory labels are not drawn over the panel.
     */
    @Override protected void renderLabels(GuiGraphics g, int x, int y) {}
    @Override public boolean isPauseScreen() { return false; }
}
