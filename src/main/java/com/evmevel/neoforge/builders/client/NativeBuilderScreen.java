/*
 * Client-side container screen for a builder block. It shows a scrollable list of designs with a
 * spinning preview, and a second settings page with a receiving-channel field and an activation
 * cycle button. rebuild() recreates every widget from the current page, the layout and the menu's
 * synced values; containerTick calls it again when menu values 9 or 10 change. User edits go to
 * the server as NativeBuilderPayload edits: kind 0 carries a design index and kind 1 carries the
 * activation mode and parsed channels. The scroll fields are shared by rebuild(), the mouse
 * handlers and renderBg, so they must stay clamped to maximum().
 */
package com.evmevel.neoforge.builders.client;

import com.evmevel.neoforge.builders.NativeBuilderEdit;
import com.evmevel.neoforge.builders.NativeBuilderMenu;
import com.evmevel.neoforge.builders.NativeBuilderPayload;
import com.evmevel.neoforge.builders.NativeBuilderProducts;
import com.evmevel.neoforge.client.NativeDialogVisuals;
import com.evmevel.neoforge.client.NativeDialogWidgets;
import com.evmevel.neoforge.mixin.NativeSlotPositionAccess;
import com.evmevel.ui.DialogControl;
import com.evmevel.ui.DialogInput;
import com.evmevel.ui.DialogPage;
import com.evmevel.ui.SynthesisDialog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "evmevel", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class NativeBuilderScreen extends AbstractContainerScreen<NativeBuilderMenu> {
    /**
     * Placeholder until init() replaces it with a layout sized to the window; every position
     * helper below reads from it.
     */
    private SynthesisDialog.Layout layout = new SynthesisDialog.Layout(true);
    private static final String[] IDS = NativeBuilderProducts.IDS;
    private static final String[] NAMES = NativeBuilderProducts.NAMES;
    private final Map<Integer, Button> buttons = new LinkedHashMap<>();
    private final com.evmevel.animation.VisualClock clock = new com.evmevel.animation.VisualClock();
    /**
     * displayedMode and displayedChoices start at -1 so they cannot match menu values before the
     * first rebuild. activation is a local copy that the settings button cycles through 0..2.
     */
    private int page, activation, displayedMode = -1, displayedChoices = -1;
    private EditBox channels;
    private String error = "";
    private DialogPage controls;
    /**
     * recipeScroll is the entry index shown in the first row, recipeCount is the number of entries
     * left after filtering, and dragOffset is the distance from the thumb top to the point being
     * dragged.
     */
    private int recipeScroll, recipeCount, dragOffset;
    private boolean dragging;

    /**
     * Upper bound for recipeScroll. A result of 0 means no scrollbar is drawn and wheel or drag
     * input on the list is ignored.
     */
    private int maximum() {
        return DialogInput.maxScroll(recipeCount, layout.visibleRows());
    }

    /**
     * The scrollbar track is a 7-pixel column at the right edge of the list area, in absolute
     * screen coordinates.
     */
    private int trackX() {
        return leftPos + layout.listRight - 7;
    }

    private int trackTop() {
        return topPos + layout.listTop;
    }

    private int trackHeight() {
        return layout.listBottom - layout.listTop;
    }

    private int thumbHeight() {
        return DialogInput.thumbHeight(trackHeight(), layout.visibleRows(), recipeCount);
    }

    private int thumbTop() {
        return DialogInput.thumbY(trackTop(), trackHeight(), thumbHeight(), recipeScroll, maximum());
    }

    /**
     * Half-open bounds, so the right and bottom edges of the list belong to whatever lies beyond
     * it.
     */
    private boolean insideList(double x, double y) {
        return x >= leftPos + layout.listLeft && x < leftPos + layout.listRight && y >= trackTop()
                && y < trackTop() + trackHeight();
    }

    /**
     * Clamps first and rebuilds only when the value actually changes, because rebuild() discards
     * and recreates every widget.
     */
    private void moveRecipes(int next) {
        int bounded = Math.clamp(next, 0, maximum());
        if (recipeScroll != bounded) {
            recipeScroll = bounded;
            rebuild();
        }
    }

    /**
     * The 312x240 size only holds until init() takes the real size from the layout.
     */
    public NativeBuilderScreen(NativeBuilderMenu menu, net.minecraft.world.entity.player.Inventory inventory,
            Component title) {
        super(menu, inventory, title);
        imageWidth = 312;
        imageHeight = 240;
        // activation is copied once here, so later server changes do not overwrite what the user
        // has cycled to.
        activation = menu.tile.activation();
    }

    /**
     * The screen is bound to the menu type only when the builder bindings report that they are
     * enabled.
     */
    @SubscribeEvent
    public static void screens(net.neoforged.neoforge.client.event.RegisterMenuScreensEvent e) {
        if (com.evmevel.neoforge.builders.NativeBuilderBindings.enabled())
            e.register(com.evmevel.neoforge.builders.NativeBuilderBindings.MENU, NativeBuilderScreen::new);
    }

    /**
     * Returns null for ids that the current page did not create.
     */
    public Button control(int id) {
        return buttons.get(id);
    }

    public EditBox channelField() {
        return channels;
    }

    public int page() {
        return page;
    }

    /**
     * Returns left, top, right and bottom of the preview box in absolute screen coordinates.
     */
    public int[] previewBounds() {
        return new int[] { leftPos + layout.previewLeft, topPos + layout.previewTop, leftPos + layout.previewRight,
                topPos + layout.previewBottom };
    }

    /**
     * True only when the whole panel lies inside the window and every active slot's 16x16 box lies
     * inside the panel; slot coordinates are relative to the panel.
     */
    public boolean controlsFit() {
        if (leftPos < 0 || topPos < 0 || leftPos + imageWidth > width || topPos + imageHeight > height)
            return false;
        for (var slot : menu.slots)
            if (slot.isActive() && (slot.y < 0 || slot.y + 16 > imageHeight || slot.x < 0 || slot.x + 16 > imageWidth))
                return false;
        return true;
    }

    @Override
    protected void init() {
        // imageWidth and imageHeight must be set before super.init(), which uses them to centre
        // the panel and set leftPos/topPos. rebuild() runs afterwards so widgets use the new
        // origin.
        layout = SynthesisDialog.layout(width, height);
        imageWidth = layout.width;
        imageHeight = layout.height;
        super.init();
        rebuild();
    }

    private void positionSlots() {
        // The menu is told the page before slots move, so its own slot state matches what is
        // drawn.
        menu.page(page);
        for (int i = 0; i < menu.slots.size(); i++) {
            var slot = (NativeSlotPositionAccess) menu.slots.get(i);
            // Hidden slots are parked far outside the screen
            boolean hidden = page != 0 || menu.digitizing() && i == 1;
            slot.evmevel$slotX(hidden ? -10_000 : layout.slotX(i, menu.digitizing()));
            slot.evmevel$slotY(hidden ? -10_000 : layout.slotY(i));
        }
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Values 9 and 10 are the ones rebuild() records. Value 10 is read as a bitmask of allowed
        // designs, so a server-side change to it must rebuild the list.
        if (displayedMode != menu.value(9) || displayedChoices != menu.value(10))
            rebuild();
    }

    /**
     * One list row. A left click selects design id through action(id, 1). The overridden
     * renderWidget draws a highlight when menu value 0 equals id and trims the label to the row
     * width minus 20 pixels.
     */
    private void recipe(int id, int row, int width, String label) {
        Button button = new Button(leftPos + layout.listLeft, topPos + layout.listTop + row * layout.rowHeight, width,
                layout.rowHeight, Component.literal(label), widget -> action(id, 1), Supplier::get) {
            @Override
            protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
                boolean selected = menu.value(0) == id;
                if (selected)
                    graphics.fill(getX() + 2, getY(), getX() + getWidth() - 2, getY() + layout.rowHeight - 2,
                            0xFF345166);
                graphics.drawString(font,
                        font.plainSubstrByWidth(getMessage().getString(), getWidth() - 20), getX() + 6,
                        getY() + (layout.rowHeight - 8) / 2, selected ? 0xFFFFFF : 0xB6C2CD, false);
            }
        };
        buttons.put(id, addRenderableWidget(button));
    }

    private boolean press() {
        return menu.tile.press();
    }

    private boolean tower() {
        return menu.tile.synthesis();
    }

    private String machine() {
        return menu.tile.design().id();
    }

    private int designs() {
        // A tower always offers 12 designs; other machines offer as many as the product table
        // lists parts for their design id.
        return tower() ? 12 : NativeBuilderProducts.parts(machine()).size();
    }

    private net.minecraft.world.item.ItemStack blockPreview() {
        // While digitizing, the preview shows the tile's processing input, or slot 0 when nothing
        // is processing; otherwise it shows the tile's recipe template.
        return menu.digitizing()
                ? (menu.tile.visual().processing() ? menu.tile.visual().input() : menu.contents().getItem(0))
                : menu.tile.recipeTemplate();
    }

    private String name(int i) {
        // Non-tower machines use the part result name. Towers use NAMES first, so index 5 gets the
        // literal label only when NAMES is shorter than 6; later indices fall back to the result's
        // name.
        return !tower() ? NativeBuilderProducts.partResult(machine(), i).getHoverName().getString()
                : i < NAMES.length ? NAMES[i]
                : i == 5 ? "Block → Output" : NativeBuilderProducts.result(i).getHoverName().getString();
    }

    private String receiving() {
        // Prefers the field's current text so an unsaved draft survives a rebuild; before any
        // field exists it falls back to the tile's stored channels.
        return channels == null ? menu.tile.channels().toString() : channels.getValue();
    }

    private void rebuild() {
        positionSlots();
        displayedMode = menu.value(9);
        displayedChoices = menu.value(10);
        // The draft must be read before clearWidgets() and the reset of channels below, which
        // would otherwise lose the typed text.
        String draft = receiving();
        clearWidgets();
        buttons.clear();
        channels = null;
        controls = SynthesisDialog.controls(
                layout,
                leftPos,
                topPos,
                page == 1,
                tower(),
                menu.digitizing(),
                activation,
                draft
        );
        for (DialogControl control : controls.controls()) {
            if (control.kind == DialogControl.Kind.FIELD) {
                // 16 * 3 * 16 is the maximum text length handed to the field builder.
                channels = addRenderableWidget(NativeDialogWidgets.field(
                        control, font, 16 * 3 * 16
                ));
                // Every keystroke revalidates and, if the text parses, sends the settings to the
                // server.
                channels.setResponder(value -> sendRedstone());
            } else if (control.kind == DialogControl.Kind.TAB || control.kind == DialogControl.Kind.BUTTON) {
                buttons.put(
                        control.id,
                        addRenderableWidget(NativeDialogWidgets.button(control, btn -> action(control.id, 1)))
                );
            }
        }
        // The settings page has no design list.
        if (page != 0) return;
        ArrayList<Integer> entries = new ArrayList<>();
        // A press rotates the order so index 0 comes last: with 4 designs the order is 1, 2, 3, 0.
        // Machines that are neither press nor tower list every design; the others list only
        // indices whose bit is set in displayedChoices, so choices 0b101 lists 0 and 2.
        for (int order = 0; order < designs(); order++) {
            int index = press() ? (order + 1) % designs() : order;
            if (!press() && !tower() || (displayedChoices & 1 << index) != 0) entries.add(index);
        }
        recipeCount = entries.size();
        // The entry count may have shrunk since the last build, so the old scroll position is
        // clamped again.
        recipeScroll = Math.clamp(recipeScroll, 0, maximum());
        // Rows leave 8 pixels for the scrollbar only when there is something to scroll.
        int rowWidth = layout.listRight - layout.listLeft - (maximum() > 0 ? 8 : 0);
        // Buttons are made only for visible rows, starting at recipeScroll, so scrolling requires
        // a rebuild.
        for (int row = 0; row < layout.visibleRows() && recipeScroll + row < recipeCount; row++) {
            int index = entries.get(recipeScroll + row);
            recipe(index, row, rowWidth, name(index));
        }
    }

    private boolean sendRedstone() {
        // With no field on screen there is nothing to validate, and callers may proceed.
        if (channels == null) return true;
        var parsed = com.evmevel.redstone.ChannelList.parse(channels.getValue());
        // A null parse marks the text invalid. It turns red, the error label is set, and false is
        // returned without sending, which blocks page switches and closing.
        channels.setTextColor(parsed == null ? 0xFF7777 : 0xE0E0E0);
        if (parsed == null) {
            error = "Invalid receiving channels";
            return false;
        }
        error = "";
        PacketDistributor.sendToServer(new NativeBuilderPayload(new NativeBuilderEdit(
                menu.containerId,
                menu.tile.getBlockPos(),
                1,
                activation,
                parsed
        )));
        return true;
    }

    /**
     * Branch order matters. Ids 99, 100, 101 and 102 are checked first. Any other id below
     * designs() on page 0 is a design choice, so id 10 reaches the activation branch only on the
     * settings page.
     */
    public void action(int id, int direction) {
        if (id == 99) {
            onClose();
        } else if (id == 102) {
            // Asks the server to run menu button 0 while digitizing and button 1 otherwise;
            // direction is not used here.
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, menu.digitizing() ? 0 : 1);
        } else if (id == 100 || id == 101) {
            if (!sendRedstone()) return;
            // A page switch happens only after the channel text validates and has been sent.
            page = id == 100 ? 0 : 1;
            rebuild();
        } else if (page == 0 && id >= 0 && id < designs()) {
            // Edit kind 0 carries the chosen design index, with an empty channel list.
            PacketDistributor.sendToServer(new NativeBuilderPayload(new NativeBuilderEdit(
                    menu.containerId,
                    menu.tile.getBlockPos(),
                    0,
                    id,
                    com.evmevel.redstone.ChannelList.EMPTY
            )));
        } else if (id == 10) {
            // floorMod keeps backward steps in range: from 0, direction -1 gives 2.
            activation = Math.floorMod(activation + (direction < 0 ? -1 : 1), 3);
            // The button's label is updated in place, because no rebuild follows.
            buttons.get(id).setMessage(Component.literal(SynthesisDialog.activationLabel(activation)));
            sendRedstone();
        }
    }

    @Override
    public boolean mouseClicked(double x, double y, int button) {
        // A left click in the scrollbar column starts a drag. Clicking on the thumb keeps the grab
        // point; clicking elsewhere centres the thumb on the pointer. The drag is applied at once,
        // so the click itself scrolls.
        if (button == 0 && page == 0 && maximum() > 0 && insideList(x, y) && x >= trackX()) {
            dragOffset = y >= thumbTop() && y < thumbTop() + thumbHeight() ? (int) y - thumbTop()
                    : thumbHeight() / 2;
            dragging = true;
            return mouseDragged(x, y, button, 0, 0);
        }
        // A right click on a design row selects it, the same as a left click.
        if (button == 1 && page == 0)
            for (int i = 0; i < designs(); i++)
                if (buttons.containsKey(i) && buttons.get(i).isMouseOver(x, y)) {
                    action(i, 1);
                    return true;
                }
        // A right click on these buttons passes direction -1. For activation this cycles backward;
        // button 102 ignores the direction.
        if (button == 1 && buttons.containsKey(102) && buttons.get(102).isMouseOver(x, y)) {
            action(102, -1);
            return true;
        }
        if (button == 1 && page == 1 && buttons.containsKey(10) && buttons.get(10).isMouseOver(x, y)) {
            action(10, -1);
            return true;
        }
        return super.mouseClicked(x, y, button);
    }

    @Override
    public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        if (dragging) {
            // Converts the pointer's y into a scroll index using the saved grab offset;
            // moveRecipes clamps it and rebuilds when it changes.
            moveRecipes(DialogInput.scrollForDrag(
                    (int) y,
                    trackTop(),
                    trackHeight(),
                    thumbHeight(),
                    maximum(),
                    dragOffset
            ));
            return true;
        }
        return super.mouseDragged(x, y, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double x, double y, int button) {
        // Any release ends a drag, whichever button was released.
        dragging = false;
        return super.mouseReleased(x, y, button);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        if (page == 0 && maximum() > 0 && vertical != 0 && insideList(x, y)) {
            // Each wheel event moves one step, whatever the delta's size; a positive delta passes
            // 1 to the helper.
            moveRecipes(DialogInput.wheel(recipeScroll, maximum(), vertical > 0 ? 1 : -1));
            return true;
        }
        return super.mouseScrolled(x, y, horizontal, vertical);
    }

    @Override
    public void onClose() {
        // The screen stays open while the channel text is invalid. A valid close also sends the
        // settings one last time.
        if (sendRedstone()) super.onClose();
    }

    @Override
    protected void renderBg(GuiGraphics g, float partial, int mouseX, int mouseY) {
        // The panel title depends on the machine kind: tower first, then press, otherwise gantry.
        NativeDialogVisuals.panel(
                g,
                font,
                Component.literal(
                tower() ? "Synthesis Tower" : press() ? "Assembly Press" : "Enclosed Gantry"),
                leftPos,
                topPos,
                imageWidth,
                imageHeight,
                SynthesisDialog.STYLE
        );
        if (page == 0)
            g.fill(leftPos + 12, topPos + 52, leftPos + imageWidth - 12, topPos + layout.machineY + 20, 0xFF17212C);
        if (page == 0) {
            // Menu value 0 is clamped into the design range so a stale or unsynced value still
            // names a valid design.
            int selected = Math.clamp(menu.value(0), 0, designs() - 1);
            g.fill(leftPos + layout.listLeft, topPos + layout.listTop, leftPos + layout.listRight,
                    topPos + layout.listBottom, 0xFF0D1118);
            if (maximum() > 0) {
                g.fill(trackX(), trackTop(), trackX() + 7, trackTop() + trackHeight(), 0xFF263642);
                g.fill(trackX() + 1, thumbTop(), trackX() + 6, thumbTop() + thumbHeight(), 0xFF718FA2);
            }
            g.drawString(font, "Designs", leftPos + layout.listLeft, topPos + layout.listHeadingY(), 0xD4DFE9,
                    false);
            // A block is previewed while digitizing, or for tower design 5; otherwise the label
            // and preview come from the selected design.
            boolean showBlock = menu.digitizing() || tower() && selected == 5;
            var block = showBlock ? blockPreview() : net.minecraft.world.item.ItemStack.EMPTY;
            String label = menu.digitizing() ? "Digitize " + (block.isEmpty() ? "block" : block
                            .getHoverName().getString())
                    : block.isEmpty() ? name(selected) : block.getHoverName().getString();
            g.drawString(font,
                    font.plainSubstrByWidth(label, layout.previewRight - layout.previewLeft),
                    leftPos + layout.previewLeft, topPos + layout.previewTop - 12, 0xD4DFE9, false);
            // Tower designs 0 to 2 use the cached model preview by id. Everything else draws the
            // result item centred in the preview content area.
            if (showBlock) blockPreview(g, block);
            else if (tower() && selected < 3) preview(g, IDS[selected]);
            else g.renderItem(!tower() ? NativeBuilderProducts.partResult(machine(), selected)
                    : NativeBuilderProducts.result(selected),
                    leftPos + (layout.previewLeft + layout.previewRight) / 2 - 8,
                    topPos + (previewContentTop() + layout.previewBottom) / 2 - 8);
            int cost = menu.selectedRfCost();
            // The RF figure is drawn only when positive, with grouping in the root locale; the
            // wording changes while digitizing.
            if (cost > 0)
                g.drawString(font, String.format(java.util.Locale.ROOT,
                                menu.digitizing() ? "Scan: %,d RF" : "Cost: %,d RF", cost),
                        leftPos + layout.previewLeft + 4, topPos + layout.previewTop + 3, 0xA9E6D4, false);
        } else {
            for (DialogControl control : controls.controls()) {
                if (control.kind != DialogControl.Kind.LABEL) continue;
                // Label 104 shows the channel error in red while one is pending.
                boolean invalid = control.id == 104 && !error.isEmpty();
                g.drawString(
                        font,
                        invalid ? error : control.label,
                        control.x,
                        control.y,
                        invalid ? 0xFF7777 : control.id == 103 ? 0xDAE8F0 : 0xA7B3C0,
                        false
                );
            }
        }
        if (page == 0) {
            String[] labels = { menu.digitizing() ? "Input"
                    : SynthesisDialog.inputLabel(menu.tile.design().id()), "Output", "Chip" };
            // Headings are placed over slots 0, 1 and 3; the slot 1 heading is skipped while
            // digitizing, because that slot is hidden then.
            int[] labelSlots = { 0, 1, 3 };
            for (int i = 0; i < labels.length; i++) if (!menu
                    .digitizing() || labelSlots[i] != 1)
                g.drawString(font, labels[i],
                        leftPos + layout.slotX(labelSlots[i], menu.digitizing()) - 3,
                        topPos + layout.machineY - 12, 0xDAE8F0, false);
            // Frames are drawn only for active slots, with a 1-pixel border around each 16x16
            // cell.
            for (int i = 0; i < menu.slots.size(); i++) if (menu.slots.get(i).isActive()) {
                int x = leftPos + layout.slotX(i, menu.digitizing());
                int y = topPos + layout.slotY(i);
                g.fill(x - 1, y - 1, x + 17, y + 17, 0xFF67727E);
                g.fill(x, y, x + 16, y + 16, 0xFF0B1017);
            }
            int start = layout.progressX(), end = start + layout.progressWidth();
            // Progress runs from 0 to 8000. For example, value 4000 over a 24-pixel bar fills 12
            // pixels.
            int progress = Math.clamp(menu.value(2), 0, 8000) * (end - start) / 8000;
            g.fill(leftPos + start, topPos + layout.machineY + 4, leftPos + end,
                    topPos + layout.machineY + 12, 0xFF303947);
            g.fill(leftPos + start, topPos + layout.machineY + 4, leftPos + start + progress,
                    topPos + layout.machineY + 12, 0xFF55CBA4);
            int rf = Math.max(0, menu.value(3));
            int capacity = Math.max(0, menu.value(4));
            // The product is taken in long to avoid int overflow on large stores. For example, rf
            // 5000, capacity 10000 and a 60-pixel bar give 30. A capacity of 0 draws an empty bar.
            int fill = capacity == 0 ? 0
                    : (int) ((long) Math.min(rf, capacity) * layout.rfWidth / capacity);
            int rx = leftPos + layout.rfX, ry = topPos + layout.rfY;
            g.fill(rx - 1, ry - 1, rx + layout.rfWidth + 1, ry + layout.rfHeight + 1, 0xFF67727E);
            g.fill(rx, ry, rx + layout.rfWidth, ry + layout.rfHeight, 0xFF0B1017);
            if (fill > 0) g.fill(rx, ry, rx + fill, ry + layout.rfHeight, 0xFF55CBA4);
            g.drawString(font, "RF", rx + 4, ry + 4, 0xFFE4EDF4, false);
            g.drawString(font, ">", leftPos + start + layout.progressWidth() / 2 - 2,
                    topPos + layout.machineY + 4, 0xD4DFE9, false);
            g.drawString(font,
                    "Inventory", leftPos + layout.inventoryX, topPos + layout.inventoryY - 10, 0xD4DFE9,
                    false);
        }
    }

    private int previewContentTop() {
        // The top 12 pixels of the preview box are kept clear of model drawing by the scissor
        // below.
        return layout.previewTop + 12;
    }

    /**
     * Draws the block preview rotating about its centre. Nothing is drawn beyond the background
     * for an empty stack.
     */
    private void blockPreview(GuiGraphics g, net.minecraft.world.item.ItemStack stack) {
        g.fill(leftPos + layout.previewLeft, topPos + layout.previewTop, leftPos + layout.previewRight,
                topPos + layout.previewBottom, 0xFF0D1118);
        if (stack.isEmpty()) return;
        // Pending draws are flushed before the scissor, so earlier GUI elements are not clipped by
        // it.
        g.flush();
        g.enableScissor(leftPos + layout.previewLeft, topPos + previewContentTop(),
                leftPos + layout.previewRight, topPos + layout.previewBottom);
        var pose = g.pose();
        pose.pushPose();
        try {
            // Moves to the centre of the content area at depth 150. The negative y scale flips
            // model space to screen space, and the block is tilted 17 degrees and spun by the
            // clock.
            pose.translate(leftPos + (layout.previewLeft + layout.previewRight) / 2.0,
                    topPos + (previewContentTop() + layout.previewBottom) / 2.0, 150);
            float scale = Math.min(layout.previewRight - layout.previewLeft,
                    layout.previewBottom - previewContentTop()) * 0.56f;
            pose.scale(scale, -scale, scale);
            pose.mulPose(com.mojang.math.Axis.XP.rotationDegrees(17));
            pose.mulPose(com.mojang.math.Axis.YP.rotationDegrees((float) (clock.sample(
                            System.nanoTime(),
                            minecraft.isPaused()
                    ) * 1.5)));
            // Shifts the unit block so it turns about its own centre rather than its corner.
            pose.translate(-0.5, -0.5, -0.5);
            com.mojang.blaze3d.systems.RenderSystem.enableDepthTest();
            var buffers = minecraft.renderBuffers().bufferSource();
            NativeBlockRecipePreview.render(
                    stack,
                    pose,
                    buffers,
                    15728880,
                    net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY,
                    menu.digitizing() && menu.value(6) == 1
                            ? 1 - Math.clamp(menu.value(2) / 8000f, 0, 1)
                            : 1
            );
            buffers.endBatch();
        } finally {
            // The finally block restores the pose stack, scissor and depth test even if rendering
            // throws.
            pose.popPose();
            g.disableScissor();
            com.mojang.blaze3d.systems.RenderSystem.disableDepthTest();
        }
    }

    private void preview(GuiGraphics g, String id) {
        g.fill(leftPos + layout.previewLeft, topPos + layout.previewTop, leftPos + layout.previewRight,
                topPos + layout.previewBottom, 0xFF0D1118);
        // Draws nothing past the background until the model cache reports ready.
        if (!NativeBuilderModelCache.ready()) return;
        g.flush();
        g.enableScissor(leftPos + layout.previewLeft, topPos + previewContentTop(),
                leftPos + layout.previewRight, topPos + layout.previewBottom);
        var pose = g.pose();
        pose.pushPose();
        try {
            pose.translate(leftPos + (layout.previewLeft + layout.previewRight) / 2,
                    topPos + (previewContentTop() + layout.previewBottom) / 2, 150);
            // Extent is the square root of width squared plus height squared plus 9, so larger
            // models shrink to fit. For example, width 4 and height 3 give sqrt(34), about 5.83.
            double extent = Math.sqrt(Math.pow(NativeBuilderModelCache.width(id), 2) + Math.pow(
                    NativeBuilderModelCache.height(id),
                    2
            ) + 9);
            // Scales so that extent spans 80 percent of the smaller side of the content area.
            float scale = (float) (Math.min(layout.previewRight - layout.previewLeft,
                    layout.previewBottom - previewContentTop()) * 0.8 / extent);
            pose.scale(scale, -scale, scale);
            pose.mulPose(com.mojang.math.Axis.XP.rotationDegrees(17));
            pose.mulPose(com.mojang.math.Axis.YP.rotationDegrees((float) (clock.sample(
                    System.nanoTime(),
                    minecraft.isPaused()
            ) * 1.5)));
            com.mojang.blaze3d.systems.RenderSystem.enableDepthTest();
            var buffers = minecraft.renderBuffers().bufferSource();
            NativeBuilderModelCache.preview(id, pose, buffers, 15728880);
            buffers.endBatch();
        } finally {
            pose.popPose();
            g.disableScissor();
            com.mojang.blaze3d.systems.RenderSystem.disableDepthTest();
        }
    }

    /**
     * Left empty so the default title and inventory captions are not drawn; renderBg draws its own
     * labels.
     */
    @Override
    protected void renderLabels(GuiGraphics g, int x, int y) {
    }

    @Override
    public void render(GuiGraphics g, int x, int y, float partial) {
        super.render(g, x, y, partial);
        if (page == 0 && x >= leftPos + layout.slotX(0, menu.digitizing())
                && x < leftPos + layout.slotX(0, menu.digitizing()) + 16
                && y >= topPos + layout.slotY(0) && y < topPos + layout.slotY(0) + 16)
            g.renderTooltip(font, Component.literal(menu.digitizing()
                                    ? "One supported block to digitize"
                                    : SynthesisDialog.inputTooltip(menu.tile.design().id())),
                    x, y);
        else if (page == 0 && x >= leftPos + layout.rfX && x < leftPos + layout.rfX + layout.rfWidth &&
                y >= topPos + layout.rfY && y < topPos + layout.rfY + layout.rfHeight)
            g.renderTooltip(font, Component.literal(
                            SynthesisDialog.rfTooltip(menu.value(3), menu.value(4))),
                    x, y);
        else if (page == 0 && x >= leftPos + layout.slotX(3, menu.digitizing())
                && x < leftPos + layout.slotX(3, menu.digitizing()) + 16
                && y >= topPos + layout.slotY(3) && y < topPos + layout.slotY(3) + 16)
            g.renderTooltip(font, Component.literal("Insert Catalog Chip to load designs"), x, y);
        else renderTooltip(g, x, y);
    }

    /**
     * The game keeps running while the screen is open.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
