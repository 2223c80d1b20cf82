/*
 * This container screen edits the housing settings of a Storage block. The constructor seeds an
 * editing state from the block entity's housing settings. init sizes the panel, and rebuild turns
 * the control list into buttons plus the material picker. Button presses and clicks go through
 * action, and picker choices go through choose. Both replace the state with the one returned,
 * sometimes send the whole state to the server as a StorageSettingsPayload, and then rebuild. Tabs
 * are drawn in renderBg rather than as buttons, and mouseClicked hit-tests them along with every
 * other enabled control.
 */
package com.evmevel.neoforge.client;

import com.evmevel.neoforge.ModernFinishCatalog;
import com.evmevel.neoforge.storage.NativeStorageAssets;
import com.evmevel.neoforge.storage.NativeStorageEdit;
import com.evmevel.neoforge.storage.NativeStorageMenu;
import com.evmevel.neoforge.storage.StorageSettingsPayload;
import com.evmevel.persistence.HousingSettings;
import com.evmevel.ui.DialogStyle;
import com.evmevel.ui.ProgrammableBlockDialog;
import com.evmevel.ui.ProgrammableDialogLayout;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Native Storage editor; material choices and some controls are sent to the server as they change.
 */
public final class NativeStorageScreen
        extends AbstractContainerScreen<NativeStorageMenu>
{
    /**
     * Replaced, never changed in place, by action and choose; every send and rebuild reads the
     * current value.
     */
    private ProgrammableBlockDialog.State state;
    /**
     * Null until init runs; rebuild and renderBg depend on it.
     */
    private ProgrammableDialogLayout panel;
    /**
     * Empty until the first rebuild, so rendering or clicking before that finds no controls.
     */
    private List<ProgrammableBlockDialog.Control> controls = List.of();
    private final NativeMaterialPicker picker;

    public NativeStorageScreen(
            final NativeStorageMenu menu,
            final Inventory playerInventory,
            final Component title)
    {
        super(menu, playerInventory, title);
        final HousingSettings settings = menu.tile.settings().housing();
        state = new ProgrammableBlockDialog.State(
                settings.mainTexture,
                settings.layout(),
                settings.facesEnabled,
                settings.faces(),
                -1);
        // The picker starts on the saved texture, looks up each texture id in the finish catalog,
        // and reports a pick back through choose.
        picker = new NativeMaterialPicker(
                state.selectedTexture(),
                id -> ModernFinishCatalog.option(id).general(),
                this::choose).presentation(NativeStorageAssets::presentation);
    }

    public static void register(
            final RegisterMenuScreensEvent event,
            final MenuType<NativeStorageMenu> type)
    {
        event.register(type, NativeStorageScreen::new);
    }

    public ProgrammableBlockDialog.State editingState()
    { return state; }

    public ProgrammableDialogLayout panel()
    { return panel; }

    public NativeMaterialPicker activePicker()
    { return picker; }

    public List<ProgrammableBlockDialog.Control> controls()
    { return controls; }

    @Override
    protected void init()
    {
        super.init();
        // The layout depends on the screen size, so it is rebuilt on every init, including after a
        // resize.
        panel = new ProgrammableDialogLayout(width, height);
        rebuild(true);
    }

    private void rebuild(final boolean scrollSelected)
    {
        // clearWidgets also removes the picker's search field, which is why it is added again at
        // the end.
        clearWidgets();
        controls = ProgrammableBlockDialog.controls(panel, state, Component.translatable("gui.done").getString());
        for (final ProgrammableBlockDialog.Control control : controls)
        {
            // Tabs get no button; renderBg draws them and mouseClicked handles their clicks.
            if (control.tab)
            {
                continue;
            }

            final Button button = NativeDialogButton.builder(Component.literal(control.label), pressed -> action(control.id, 1))
                    .bounds(control.x, control.y, control.width, control.height).build();
            button.active = control.enabled;
            addRenderableWidget(button);
        }

        // An action can change the selected texture, so the picker is brought back in line with
        // the state on every rebuild.
        picker.select(state.selectedTexture(), false);
        // The list's start row and row count come from the current state, so its place can shift
        // as controls change.
        picker.layout(panel.listX, ProgrammableBlockDialog.listY(panel, state), panel.listWidth,
                ProgrammableBlockDialog.listRows(panel, state), scrollSelected);
        addRenderableWidget(picker.searchField());
    }

    private void send()
    {
        // The whole editing state is sent, together with the block position and container id, not
        // just the changed field.
        PacketDistributor.sendToServer(new StorageSettingsPayload(
                NativeStorageEdit.from(menu.tile.getBlockPos(), menu.containerId, state)));
    }

    public void action(final int id, final int direction)
    {
        // Any open picker inventory is closed before every action, including done.
        picker.closeInventory();

        // 100 is the done button
        if (id == 100)
        {
            onClose();
            return;
        }

        // For any other id, the state works out its own change, and direction is +1 or -1.
        state = state.action(id, direction);

        // these controls change the stored settings right away
        if (id == 106
                || id == 108
                || id == 103)
        {
            send();
        }

        // After an action the list scrolls to the selected texture; choose passes false so the
        // scroll stays where the user left it.
        rebuild(true);
    }

    public void choose(final int choice)
    {
        // Every material choice is sent at once.
        state = state.choose(choice);
        send();
        rebuild(false);
    }

    @Override
    public boolean mouseClicked(final double mouseX, final double mouseY, final int button)
    {
        // Controls, tabs included, are tested before the picker. Bounds are half-open: a control
        // at x=10 with width 20 takes mouseX from 10 up to but not including 30.
        if (button == 0 || button == 1)
        {
            for (final ProgrammableBlockDialog.Control control : controls)
            {
                // right click only steps controls 106 and 103 backwards
                if (control.enabled && ((button == 0)
                        || control.id == 106
                        || control.id == 103)
                    && mouseX >= control.x && mouseX < control.x + control.width
                    && mouseY >= control.y && mouseY < control.y + control.height)
                {
                    // A left click steps forward by 1, and a right click on 106 or 103 steps back
                    // by 1. A right click on any other control falls through to the picker.
                    action(control.id, button == 1 ? -1 : 1);
                    return true;
                }
            }
        }

        // The picker gets clicks that hit no control, then the default container handling.
        return picker.click(mouseX, mouseY, button) || super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean keyPressed(final int keyCode, final int scanCode, final int modifiers)
    { return picker.keyPressed(keyCode, scanCode, modifiers) || super.keyPressed(keyCode, scanCode, modifiers); }

    @Override
    public boolean mouseDragged(final double mouseX, final double mouseY, final int button,
            final double dragX, final double dragY)
    { return picker.drag(mouseX, mouseY) || super.mouseDragged(mouseX, mouseY, button, dragX, dragY); }

    @Override
    public boolean mouseReleased(final double mouseX, final double mouseY, final int button)
    {
        // The picker's drag is released on every mouse release, whichever button it is, before
        // default handling.
        picker.release();
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(final double mouseX, final double mouseY,
            final double horizontal, final double vertical)
    { return picker.wheel(mouseX, mouseY, vertical) || super.mouseScrolled(mouseX, mouseY, horizontal, vertical); }

    public void renderBackground(final GuiGraphics graphics, final int mouseX, final int mouseY, final float partial)
    {
        // A dark vertical gradient across the whole screen sits behind the panel.
        graphics.fillGradient(0, 0, width, height, 0xC0101010, 0xD0101010);
        renderBg(graphics, partial, mouseX, mouseY);
    }

    @Override
    protected void renderBg(final GuiGraphics graphics, final float partial, final int mouseX, final int mouseY)
    {
        // Drawn in order: panel, then tabs, then the picker on top. Buttons are renderable
        // widgets, so the screen's own render draws them.
        NativeDialogVisuals.panel(graphics, font, title, panel.left, panel.top, panel.width, panel.height, DialogStyle.DARK);
        for (final ProgrammableBlockDialog.Control control : controls)
        {
            if (control.tab)
            {
                NativeDialogVisuals.tab(graphics, font, control.label, control.x, control.y,
                        control.width, control.height, control.enabled, mouseX, mouseY);
            }
        }

        picker.render(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderLabels(final GuiGraphics graphics, final int mouseX, final int mouseY)
    { }

    @Override
    public boolean isPauseScreen()
    { return false; }
}
