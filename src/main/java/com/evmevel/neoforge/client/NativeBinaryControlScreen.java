/*
 * Shows a client screen that edits a mounted control's settings as local drafts and sends them to
 * the server in one payload when the player confirms. The constructor copies height, tilt,
 * direction and lever size from the menu's tile, plus control type and limits when the tile
 * supports signal control, and the cycle buttons change only these drafts. Two tabs switch between
 * a General page of mount options and a Redstone page that holds an inline transmission widget and
 * the limit buttons. Every tab switch calls rebuild, which throws away all widgets and makes them
 * again. Done, Enter, closing and removal all flush the transmission widget, and done picks one of
 * three payload types by what the tile supports.
 */
package com.evmevel.neoforge.client;

import com.evmevel.neoforge.BinaryControlMenu;
import com.evmevel.neoforge.BinaryControlPayload;
import com.evmevel.neoforge.BinaryTransmissionPayload;
import com.evmevel.neoforge.PowerLeverPayload;
import com.evmevel.neoforge.SignalControlPayload;
import com.evmevel.neoforge.EvmeVelBootstrap;
import com.evmevel.persistence.ControlMountSettings;
import com.evmevel.ui.DialogControl;
import com.evmevel.ui.DialogInput;
import com.evmevel.ui.DialogStyle;
import com.evmevel.ui.MountedControlDialog;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

@EventBusSubscriber(modid = "evmevel", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class NativeBinaryControlScreen extends AbstractContainerScreen<BinaryControlMenu> {
    /**
     * Page 0 is the General tab and page 1 is the Redstone tab; only a tab click in mouseClicked
     * changes it.
     */
    private int page;
    private int heightValue, tilt, direction, size, controlType;
    /**
     * These defaults of 5 and 15 stay in place when the tile lacks signal control, because the
     * constructor overwrites them only in that case.
     */
    private int lowLimit = 5;
    private int highLimit = 15;
    /**
     * Created on the first init and kept on later inits, so its values survive a window resize.
     */
    private NativeInlineTransmissionWidget transmission;
    /**
     * Maps control id to its button for the current page only, because rebuild clears the map.
     * Both cycle and the right-click handler look buttons up here.
     */
    private final Map<Integer, Button> mountButtons = new HashMap<>();
    /**
     * The title passed to the factory is ignored, because the constructor uses the block's name
     * instead.
     */
    @SubscribeEvent public static void register(RegisterMenuScreensEvent event) { event.register(EvmeVelBootstrap.BINARY_CONTROL_MENU.get(), (menu, inventory, title) -> new NativeBinaryControlScreen(menu, inventory, title)); }

    public NativeBinaryControlScreen(BinaryControlMenu menu, Inventory inventory, Component title) {
        // The screen title comes from the tile's block name, not from the title parameter.
        super(menu, inventory, menu.tile.getBlockState().getBlock().getName());
        imageWidth = 280;
        imageHeight = 232;
        var settings = menu.tile.mountSettings();
        heightValue = settings.height; tilt = settings.tilt; direction = settings.direction; size = menu.tile.getPowerLeverSize();
        if (menu.tile.supportsSignalControl()) {
            controlType = menu.tile.getControlType(); lowLimit = menu.tile.getLowLimit(); highLimit = menu.tile.getHighLimit();
        }
    }

    /**
     * Read-only accessors for the drafts, the inline widget, the page's buttons and the panel
     * geometry; none of them sends anything to the server.
     */
    public int page() { return page; }
    public int sizeDraft() { return size; }
    public int controlTypeDraft() { return controlType; }
    public int lowLimitDraft() { return lowLimit; }
    public int highLimitDraft() { return highLimit; }
    public ControlMountSettings mountDraft() { return ControlMountSettings.of(heightValue, tilt, direction); }
    public NativeInlineTransmissionWidget inlineWidget() { return transmission; }
    public Button mountButton(int id) { return mountButtons.get(id); }
    public int panelLeft() { return leftPos; }
    public int panelTop() { return topPos; }
    public int panelWidth() { return imageWidth; }
    public int panelHeight() { return imageHeight; }

    @Override protected void init() {
        super.init();
        // The widget's callback sends a BinaryTransmissionPayload carrying the tile position and
        // the container id. On a later init the existing widget is flushed and then moved to the
        // new panel origin, at offset 12,62 and 256 wide.
        if (transmission == null) transmission = new NativeInlineTransmissionWidget(font, leftPos + 12, topPos + 62, 256, menu.tile.transmissionChannels(), menu.tile.transmissionRange(), menu.tile.localRedstone(), (channels, range, local) -> PacketDistributor.sendToServer(new BinaryTransmissionPayload(menu.tile.getBlockPos(), menu.containerId, channels, range, local)));
        else { transmission.flush(); transmission.layout(leftPos + 12, topPos + 62, 256); }
        // Rebuilding on each init places every button relative to the new leftPos and topPos.
        rebuild();
    }

    private void rebuild() {
        // Focus is cleared first so no removed widget stays focused. The map is emptied so a
        // right-click cannot cycle a button left over from the other page.
        setFocused(null); clearWidgets(); mountButtons.clear();
        if (page == 0) {
            if (menu.tile.isSelectableControlType()) addOption(MountedControlDialog.typeControl(leftPos, topPos, controlType));
            if (menu.tile.supportsPowerLeverSize()) addOption(MountedControlDialog.sizeControl(leftPos, topPos, menu.tile.isTwinPowerLever(), size));
            for (var control : MountedControlDialog.controls(leftPos, topPos, heightValue, tilt, direction)) addOption(control);
        } else {
            for (var widget : transmission.controls()) addRenderableWidget(widget);
            if (menu.tile.supportsSignalControl()) for (var control : MountedControlDialog.limitControls(leftPos, topPos, lowLimit, highLimit)) addOption(control);
        }
        // The Done button sits at the same spot on both pages.
        addRenderableWidget(NativeDialogButton.builder(Component.translatable("gui.done"), button -> done()).bounds(leftPos + 114, topPos + 206, 154, 20).build());
    }

    /**
     * A left click cycles forward by 1; the right-click path in mouseClicked cycles by -1 instead.
     */
    private void addOption(DialogControl control) { var button = NativeDialogButton.builder(Component.literal(control.label), pushed -> cycle(control.id, 1)).bounds(control.x, control.y, control.width, control.height).build(); mountButtons.put(control.id, button); addRenderableWidget(button); }
    // Ids: 7 low limit, 8 high limit, 9 height, 10 tilt, 11 direction, 12 size, 13 control type
    private void cycle(int id, int direction) {
        // The counts passed to DialogInput.cycle are 2 for size, 3 for control type and 4 each for
        // height, tilt and direction.
        if (id == 12) size = DialogInput.cycle(size, 2, direction);
        if (id == 13) controlType = DialogInput.cycle(controlType, 3, direction);
        // The limit helpers receive both limits, so each one is moved with the other in view.
        if (id == 7) lowLimit = MountedControlDialog.cycleLow(lowLimit, highLimit, direction);
        if (id == 8) highLimit = MountedControlDialog.cycleHigh(lowLimit, highLimit, direction);
        if (id == 9) heightValue = DialogInput.cycle(heightValue, 4, direction);
        if (id == 10) tilt = DialogInput.cycle(tilt, 4, direction);
        // The parameter named direction shadows the field, so the field must be written through
        // this.
        if (id == 11) this.direction = DialogInput.cycle(this.direction, 4, direction);
        // Every caller passes an id that came from a button in this map, so the lookup finds the
        // button being cycled.
        Button button = mountButtons.get(id);
        String label = switch (id) {
            case 9 -> MountedControlDialog.heightLabel(heightValue);
            case 10 -> MountedControlDialog.tiltLabel(tilt);
            case 12 -> MountedControlDialog.sizeLabel(menu.tile.isTwinPowerLever(), size);
            case 13 -> MountedControlDialog.typeLabel(controlType);
            case 7 -> MountedControlDialog.lowLabel(lowLimit);
            case 8 -> MountedControlDialog.highLabel(highLimit);
            // The default branch covers id 11, the direction control.
            default -> MountedControlDialog.directionLabel(this.direction);
        };
        button.setMessage(Component.literal(label));
    }

    private void done() {
        transmission.flush();
        // Signal control wins over lever size. The control type is sent as -1 when the tile does
        // not offer a choice of type, and each payload carries the mount draft.
        if (menu.tile.supportsSignalControl()) PacketDistributor.sendToServer(new SignalControlPayload(menu.tile.getBlockPos(), menu.containerId, mountDraft(), lowLimit, highLimit, menu.tile.isSelectableControlType() ? controlType : -1));
        else if (menu.tile.supportsPowerLeverSize()) PacketDistributor.sendToServer(new PowerLeverPayload(menu.tile.getBlockPos(), menu.containerId, mountDraft(), size));
        else PacketDistributor.sendToServer(new BinaryControlPayload(menu.tile.getBlockPos(), menu.containerId, mountDraft()));
        // onClose flushes the transmission widget again before the screen closes.
        onClose();
    }

    /**
     * Both hooks flush pending transmission edits. The null check covers a call that comes before
     * init has created the widget.
     */
    @Override public void onClose() { if (transmission != null) transmission.flush(); super.onClose(); }
    @Override public void removed() { if (transmission != null) transmission.flush(); super.removed(); }
    @Override public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button == 0)
            for (int tab = 0; tab < 2; tab++) {
                // Tab hit boxes are 100 by 20 at panel offsets x 12 and x 116, y 30. A click at
                // leftPos+120, topPos+40 selects tab 1.
                int x = leftPos + (tab == 0 ? 12 : 116);
                if (mouseX >= x && mouseX < x + 100 && mouseY >= topPos + 30 && mouseY < topPos + 50) {
                    // Clicking the tab that is already active is consumed without a rebuild.
                    // Switching hides the transmission widget before the page changes.
                    if (page != tab) { transmission.hide(); page = tab; rebuild(); }
                    return true;
                }
            }
        // A right-click over an option button plays the click sound here and cycles that option
        // backwards.
        if (button == 1) for (var entry : mountButtons.entrySet()) if (entry.getValue().isMouseOver(mouseX, mouseY)) { entry.getValue().playDownSound(minecraft.getSoundManager()); cycle(entry.getKey(), -1); return true; }
        // The transmission widget receives clicks only while the Redstone page is shown.
        if (page == 1 && transmission.mouseClicked(mouseX, mouseY, button)) return true;
        return super.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * A focused slider takes the drag first; other drags fall through to the default handling.
     */
    @Override public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) { return NativeIntegerSlider.dragFocused(getFocused(), mouseX, mouseY, button, dragX, dragY) || super.mouseDragged(mouseX, mouseY, button, dragX, dragY); }
    @Override public boolean mouseReleased(double mouseX, double mouseY, int button) { NativeIntegerSlider.releaseFocused(getFocused(), mouseX, mouseY, button); return super.mouseReleased(mouseX, mouseY, button); }

    @Override public boolean keyPressed(int key, int scan, int modifiers) {
        // On the Redstone page the transmission widget gets the first chance at a key. Otherwise
        // Enter on either keyboard confirms, just as the Done button does.
        if (page == 1 && transmission.specialKey(key)) return true;
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) { done(); return true; }
        return super.keyPressed(key, scan, modifiers);
    }

    @Override public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Dims the whole screen with a dark gradient and then draws the panel over it.
        graphics.fillGradient(0, 0, width, height, 0xC0101010, 0xD0101010);
        renderBg(graphics, partialTick, mouseX, mouseY);
    }

    @Override protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        NativeDialogVisuals.panel(graphics, font, title, leftPos, topPos, imageWidth, imageHeight, DialogStyle.SIGNAL);
        // The tab's boolean argument is page != tab, so it is false only for the active tab.
        for (int tab = 0; tab < 2; tab++) NativeDialogVisuals.tab(graphics, font, tab == 0 ? "General" : "Redstone", leftPos + (tab == 0 ? 12 : 116), topPos + 30, 100, 20, page != tab, mouseX, mouseY);
        // The Redstone page draws the widget's labels. Tiles with signal control also get the
        // detent text and a hint at y offsets 160 and 174.
        if (page == 1) { transmission.renderLabels(graphics, font); if (menu.tile.supportsSignalControl()) { graphics.drawString(font, MountedControlDialog.detentLabel(lowLimit, highLimit), leftPos + 14, topPos + 160, 0xFFDAE8F0, false); graphics.drawString(font, "Click to cycle four levels", leftPos + 14, topPos + 174, 0xFFDAE8F0, false); } }
    }
    /**
     * Left empty so the default container title and inventory labels are not drawn over the panel.
     */
    @Override protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {}
    @Override public boolean isPauseScreen() { return false; }
}
