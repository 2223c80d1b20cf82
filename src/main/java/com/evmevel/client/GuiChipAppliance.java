/*
 * Runs the client screen for a scanner or printer appliance, which switches between an inventory
 * page with the container slots and a run button, and a redstone page with a trigger button and a
 * channel text field. Both pages are built from shared dialog layouts in the setup method, which
 * then ties each button to the tab state through updatePage. Edits to the trigger mode and channel
 * list are kept in local copies and sent to the server by saveRedstone. That happens when the
 * trigger cycles, when a key lands in the field, when switching tabs and when the screen closes.
 */
package com.evmevel.client;

import com.evmevel.container.ContainerChipAppliance;
import com.evmevel.network.MessageSynthesisRedstone;
import com.evmevel.network.PacketHandler;
import com.evmevel.redstone.ChannelList;
import com.evmevel.ui.ApplianceDialog;
import com.evmevel.ui.DialogControl;
import com.evmevel.ui.DialogPage;

import java.io.IOException;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.gui.inventory.GuiContainer;
import net.minecraft.inventory.Slot;

import org.lwjgl.input.Keyboard;

public final class GuiChipAppliance extends GuiContainer {
    /**
     * Kept with its concrete type so the tile's scanner flag and settings stay reachable.
     */
    private final ContainerChipAppliance container;
    /**
     * True while the redstone page is shown, false for the inventory page.
     */
    private boolean redstone;
    private int activation;
    private ChannelList channels;
    private GuiButton inventoryTab;
    private GuiButton redstoneTab;
    private GuiButton runButton;
    private GuiButton trigger;
    private GuiTextField receive;
    private DialogPage inventoryPage;
    private DialogPage redstonePage;

    public GuiChipAppliance(ContainerChipAppliance container) {
        super(container);
        this.container = container;
        // Width and height of the screen, which the background code uses as the extent of its
        // panels.
        field_146999_f = 320;
        field_147000_g = 222;
        // Trigger mode and channels are read from the tile once here, so later edits live only in
        // these fields until sent.
        activation = container.tile.activation();
        channels = container.tile.getRedstoneChannels();
    }

    @Override
    public void func_73866_w_() {
        super.func_73866_w_();
        Keyboard.enableRepeatEvents(true);
        // The button list is cleared first so building the screen again does not stack duplicate
        // buttons.
        field_146292_n.clear();
        boolean scanner = container.tile.scanner();
        inventoryPage = ApplianceDialog.page(field_147003_i, field_147009_r, scanner, false, activation, "");
        // Only the redstone page gets the current channel text; the inventory page gets an empty
        // string.
        redstonePage = ApplianceDialog.page(field_147003_i, field_147009_r, scanner, true, activation, ChannelFields.text(channels));
        inventoryTab = ForgeDialogWidgets.button(inventoryPage.control(1));
        redstoneTab = ForgeDialogWidgets.button(inventoryPage.control(2));
        runButton = ForgeDialogWidgets.button(inventoryPage.control(0));
        trigger = ForgeDialogWidgets.button(redstonePage.control(3));
        receive = ForgeDialogWidgets.field(redstonePage.control(40), field_146289_q, 768);
        ChannelFields.configure(receive);
        field_146292_n.add(inventoryTab);
        field_146292_n.add(redstoneTab);
        field_146292_n.add(runButton);
        field_146292_n.add(trigger);
        updatePage();
    }

    private void updatePage() {
        inventoryTab.field_146124_l = redstone;
        redstoneTab.field_146124_l = !redstone;
        runButton.field_146125_m = !redstone;
        trigger.field_146125_m = redstone;
        receive.func_146189_e(redstone);
        // Focus is dropped on the inventory page so hidden typing cannot reach the field.
        if (!redstone) receive.func_146195_b(false);
        // Slots are moved off screen while the redstone page is shown
        for (int index = 0; index < container.field_75151_b.size(); index++) {
            Slot slot = container.field_75151_b.get(index);
            // The slots' own coordinates are reset from the layout on each call, so they come back
            // when the inventory page returns.
            slot.field_75223_e = redstone ? -10000 : ApplianceDialog.slotX(container.tile.scanner(), index);
            slot.field_75221_f = redstone ? -10000 : ApplianceDialog.slotY(container.tile.scanner(), index);
        }
    }

    // Returns false when the channel text cannot be parsed
    private boolean saveRedstone() {
        // With no redstone page or no field there is nothing to save, which counts as success.
        if (!redstone || receive == null) return true;
        ChannelList parsed = ChannelFields.parse(receive);
        // Text that does not parse keeps the old channels and sends nothing.
        if (parsed == null) return false;
        channels = parsed;
        PacketHandler.INSTANCE.sendToServer(new MessageSynthesisRedstone(
                field_147002_h.field_75152_c, container.tile.func_174877_v(), activation, channels));
        return true;
    }

    @Override
    protected void func_146284_a(GuiButton button) {
        if (button.field_146127_k == 0) {
            field_146297_k.field_71442_b.func_78756_a(field_147002_h.field_75152_c, 0);
        } else if (button.field_146127_k == 3) {
            // The trigger changes locally even if the channel text then fails to parse and nothing
            // is sent.
            activation = GuiOptionCycle.next(activation, 3);
            trigger.field_146126_j = ApplianceDialog.trigger(activation);
            saveRedstone();
        } else if ((button.field_146127_k == 1 || button.field_146127_k == 2) && saveRedstone()) {
            redstone = button.field_146127_k == 2;
            updatePage();
        }
    }

    @Override
    protected void func_73864_a(int mouseX, int mouseY, int button) throws IOException {
        if (redstone) {
            // The text field takes the click first, then a right click may be handled for button 3
            // and stop further handling.
            receive.func_146192_a(mouseX, mouseY, button);
            if (GuiOptionCycle.rightClick(field_146297_k, field_146292_n, mouseX, mouseY, button, this::func_146284_a, 3)) return;
        }
        super.func_73864_a(mouseX, mouseY, button);
    }

    @Override
    protected void func_73869_a(char character, int key) throws IOException {
        // Each key the field accepts tries a save, so valid text is sent on every keystroke.
        if (redstone && receive.func_146201_a(character, key)) {
            saveRedstone();
            return;
        }
        super.func_73869_a(character, key);
    }

    @Override
    public void func_73876_c() {
        super.func_73876_c();
        // Null until the setup method has run.
        if (receive != null) receive.func_146178_a();
    }

    @Override
    public void func_146281_b() {
        // Any last valid channel text is sent when the screen closes; invalid text is dropped.
        saveRedstone();
        // Undoes the repeat setting turned on in the setup method.
        Keyboard.enableRepeatEvents(false);
        super.func_146281_b();
    }

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        func_146276_q_();
        super.func_73863_a(mouseX, mouseY, partialTicks);
        if (redstone) receive.func_146194_f();
        func_191948_b(mouseX, mouseY);
    }

    @Override
    protected void func_146976_a(float partialTicks, int mouseX, int mouseY) {
        func_73734_a(field_147003_i, field_147009_r, field_147003_i + field_146999_f, field_147009_r + field_147000_g, ApplianceDialog.SHELL.body);
        func_73734_a(field_147003_i, field_147009_r, field_147003_i + field_146999_f, field_147009_r + ApplianceDialog.SHELL.headerHeight,
                ApplianceDialog.SHELL.header);
        // The slots are off screen on the redstone page, so no slot frames are drawn.
        if (redstone) return;
        for (Slot slot : field_147002_h.field_75151_b) {
            int sx = field_147003_i + slot.field_75223_e;
            int sy = field_147009_r + slot.field_75221_f;
            // An 18 by 18 border, then a 16 by 16 inner box one pixel in, around each slot.
            func_73734_a(sx - 1, sy - 1, sx + 17, sy + 17, 0xFF607C8C);
            func_73734_a(sx, sy, sx + 16, sy + 16, 0xFF10181F);
        }
    }

    @Override
    protected void func_146979_b(int mouseX, int mouseY) {
        field_146289_q.func_78276_b(container.tile.scanner() ? "Scanner" : "Printer",
                ApplianceDialog.SHELL.titleX, ApplianceDialog.SHELL.titleY, 0xFFFFFF);
        DialogHeader.logo(0, 0, field_146999_f, ApplianceDialog.SHELL.logoHeaderHeight);
        DialogPage page = redstone ? redstonePage : inventoryPage;
        for (DialogControl control : page.controls()) {
            if (control.kind == DialogControl.Kind.LABEL) {
                // Controls carry positions that include the screen origin passed to the page
                // builder, so it is subtracted here; label 50 gets a dimmer colour.
                field_146289_q.func_78276_b(control.label, control.x - field_147003_i, control.y - field_147009_r,
                        control.id == 50 ? 0x9FAEBB : 0xDAE8F0);
            }
        }
    }
}
