/*
 * Runs the client screen for an appliance menu, which has two pages. The inventory page shows the
 * menu's slots and a run button. The redstone page hides the slots and shows a trigger-mode button
 * and a channel text field. Both pages take their layout from ApplianceDialog pages built in init.
 * Tab switches, field edits, trigger changes and closing all go through saveSettings. On the
 * redstone page it parses the channel text and sends the mode and channels to the server, but only
 * when the text parses.
 */
package com.evmevel.neoforge.appliances;

import com.evmevel.neoforge.client.NativeDialogVisuals;
import com.evmevel.neoforge.client.NativeDialogWidgets;
import com.evmevel.neoforge.mixin.NativeSlotPositionAccess;
import com.evmevel.redstone.ChannelList;
import com.evmevel.ui.ApplianceDialog;
import com.evmevel.ui.DialogControl;
import com.evmevel.ui.DialogPage;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.neoforged.neoforge.network.PacketDistributor;

public final class NativeApplianceScreen extends AbstractContainerScreen<NativeApplianceMenu> {
    /**
     * True while the redstone page is shown and false on the inventory page; saveSettings and
     * showPage both branch on it.
     */
    private boolean redstone;
    private int activation;
    private Button inventoryTab;
    private Button redstoneTab;
    private Button run;
    private Button trigger;
    private EditBox receive;
    /**
     * Raw channel text kept outside the field, so the redstone page is rebuilt with it when init
     * runs again.
     */
    private String draft;
    private DialogPage inventoryPage;
    private DialogPage redstonePage;

    public NativeApplianceScreen(NativeApplianceMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        imageWidth = 320;
        imageHeight = 222;
        activation = menu.tile.activation();
        draft = menu.tile.getRedstoneChannels().toString();
    }

    @Override protected void init() {
        super.init();
        // Both pages are built at the same origin; only the redstone page is given the current
        // draft text.
        inventoryPage = ApplianceDialog.page(leftPos, topPos, menu.tile.scanner(), false, activation, "");
        redstonePage = ApplianceDialog.page(leftPos, topPos, menu.tile.scanner(), true, activation, draft);
        inventoryTab = addRenderableWidget(NativeDialogWidgets.button(inventoryPage.control(1), button -> selectPage(false)));
        redstoneTab = addRenderableWidget(NativeDialogWidgets.button(inventoryPage.control(2), button -> selectPage(true)));
        // Sends button id 0 to the server-side menu rather than acting locally.
        run = addRenderableWidget(NativeDialogWidgets.button(inventoryPage.control(0), button -> minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 0)));
        trigger = addRenderableWidget(NativeDialogWidgets.button(redstonePage.control(3), button -> cycle(1)));
        receive = addRenderableWidget(NativeDialogWidgets.field(redstonePage.control(40), font, 768));
        // Each keystroke reparses the whole text and, if it is valid, sends the settings at once.
        receive.setResponder(value -> {
            draft = value;
            saveSettings();
        });
        showPage();
    }

    private void selectPage(boolean selection) {
        // Switching tabs is refused while the channel text does not parse; from the inventory page
        // saveSettings returns true, so leaving it always succeeds.
        if (!saveSettings()) return;
        redstone = selection;
        showPage();
    }

    private void showPage() {
        // The tab for the page already shown is disabled, and only the other tab can be clicked.
        inventoryTab.active = redstone;
        redstoneTab.active = !redstone;
        run.visible = !redstone;
        trigger.visible = redstone;
        receive.setVisible(redstone);
        if (!redstone) receive.setFocused(false);
        for (int index = 0; index < menu.slots.size(); index++) {
            NativeSlotPositionAccess slot = (NativeSlotPositionAccess) (Object) menu.slots.get(index);
            // On the redstone page slots are moved to -10000, far outside the panel, so they are
            // neither drawn nor clickable; the inventory page restores them from the dialog
            // layout.
            slot.evmevel$slotX(redstone ? -10000 : ApplianceDialog.slotX(menu.tile.scanner(), index));
            slot.evmevel$slotY(redstone ? -10000 : ApplianceDialog.slotY(menu.tile.scanner(), index));
        }
    }

    private void cycle(int step) {
        // floorMod keeps the mode in 0..2 both ways, e.g. 0 with step -1 gives 2 and 2 with step 1
        // gives 0.
        activation = Math.floorMod(activation + step, 3);
        trigger.setMessage(Component.literal(ApplianceDialog.trigger(activation)));
        saveSettings();
    }

    private boolean saveSettings() {
        // Nothing is sent from the inventory page or before init has created the field.
        if (!redstone || receive == null) return true;
        ChannelList bank = ChannelList.parse(draft);
        // Invalid text is shown in red and the previous server settings stay untouched.
        receive.setTextColor(bank == null ? 0xFF7777 : 0xE0E0E0);
        if (bank == null) return false;
        PacketDistributor.sendToServer(new NativeApplianceRedstonePayload(menu.containerId, menu.tile.getBlockPos(), activation, bank));
        return true;
    }

    @Override public boolean mouseClicked(double x, double y, int button) {
        // A right click on the trigger button cycles the mode backwards.
        if (redstone && button == 1 && trigger.isMouseOver(x, y)) {
            cycle(-1);
            return true;
        }
        return super.mouseClicked(x, y, button);
    }

    @Override public void onClose() {
        saveSettings();
        super.onClose();
    }

    @Override public void renderBackground(GuiGraphics graphics, int x, int y, float partial) {
        graphics.fillGradient(0, 0, width, height, 0xC0101010, 0xD0101010);
        renderBg(graphics, partial, x, y);
    }

    @Override protected void renderBg(GuiGraphics graphics, float partial, int x, int y) {
        NativeDialogVisuals.panel(graphics, font, title, leftPos, topPos, imageWidth, imageHeight, ApplianceDialog.SHELL);
        // Slot frames are drawn only on the inventory page, matching where showPage places the
        // slots.
        if (redstone) return;
        for (Slot slot : menu.slots) {
            int sx = leftPos + slot.x;
            int sy = topPos + slot.y;
            // A one-pixel 18x18 border, then the 16x16 slot interior inside it.
            graphics.fill(sx - 1, sy - 1, sx + 17, sy + 17, 0xFF607C8C);
            graphics.fill(sx, sy, sx + 16, sy + 16, 0xFF10181F);
        }
    }

    @Override protected void renderLabels(GuiGraphics graphics, int x, int y) {
        for (DialogControl control : (redstone ? redstonePage : inventoryPage).controls()) {
            if (control.kind != DialogControl.Kind.LABEL) continue;
            // Control coordinates are absolute, so the panel origin is subtracted for label space;
            // the label with id 50 is drawn in a dimmer colour.
            graphics.drawString(font, control.label, control.x - leftPos, control.y - topPos, control.id == 50 ? 0x9FAEBB : 0xDAE8F0, false);
        }
    }

    @Override public void render(GuiGraphics graphics, int x, int y, float partial) {
        super.render(graphics, x, y, partial);
        renderTooltip(graphics, x, y);
    }

    /**
     * The game keeps running while this screen is open.
     */
    @Override public boolean isPauseScreen() { return false; }
}
