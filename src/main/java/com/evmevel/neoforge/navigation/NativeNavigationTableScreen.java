/*
 * A client dialog for a navigation table, where the user picks an artwork texture, types a receive
 * channel list and toggles playback options, and each change is sent straight to the server.
 * Layout comes from a dialog page whose controls bind turns into widgets, and bind runs again
 * whenever a tab switches between the general and redstone views. The fields choice, draft and
 * playback hold the edited values, and save packs them into a settings payload with the menu's
 * container id so the server can match it to the open menu.
 */
package com.evmevel.neoforge.navigation;

import com.evmevel.neoforge.ModernFinishCatalog;
import com.evmevel.neoforge.client.NativeDialogVisuals;
import com.evmevel.neoforge.client.NativeDialogWidgets;
import com.evmevel.neoforge.client.NativeMaterialPicker;
import com.evmevel.redstone.ChannelList;
import com.evmevel.ui.DialogControl;
import com.evmevel.ui.DialogInput;
import com.evmevel.ui.DialogPage;
import com.evmevel.ui.NavigationTableDialog;
import com.evmevel.ui.ProgrammableDialogLayout;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

public final class NativeNavigationTableScreen extends AbstractContainerScreen<NativeNavigationTableMenu> {
    /**
     * picker, channels and the three buttons are null when the current page has no matching
     * control, which is why the input handlers test them before use.
     */
    private NativeMaterialPicker picker; private EditBox channels; private DialogPage page; private String draft; private int choice; private boolean redstone; private NativeNavigationTableDisplay playback; private Button animatedButton; private Button speedButton; private Button activationButton;
    /**
     * Initial values are copied from the table, so the dialog starts from its stored texture,
     * channels and playback.
     */
    public NativeNavigationTableScreen(NativeNavigationTableMenu menu, Inventory inventory, Component title) { super(menu, inventory, title); this.choice = menu.tile.texture(); this.draft = menu.tile.rxChannels().toString(); this.playback = menu.tile.playback(); }
    NativeMaterialPicker materialPicker() { return picker; }
    /**
     * The image size must be set before super.init, which uses it to centre leftPos and topPos.
     */
    @Override protected void init() { ProgrammableDialogLayout panel = new ProgrammableDialogLayout(width, height); imageWidth = panel.width; imageHeight = panel.height; super.init(); bind(panel); }
    /**
     * Clears all widgets and widget references first, so a rebuild after a tab click leaves no
     * stale buttons; draft and playback are kept, so typed text and toggles carry across tabs.
     */
    private void bind(ProgrammableDialogLayout panel) { clearWidgets(); setFocused(null); picker=null; channels=null; activationButton=null; speedButton=null; animatedButton=null; page = NavigationTableDialog.page(panel, redstone, draft, playback.redstone(), playback.animated(), playback.speed());
        for (DialogControl control : page.controls()) switch(control.kind) {
            case PICKER -> { picker = new NativeMaterialPicker(choice, NativeNavigationTableScreen::artworkChoice, id -> { choice=id; save(); }).specialMaterial(-5, "Navigation", "Screens", "evmevel:items/data_chip_navigation").specialMaterial(-2, "Original artwork", "Screens", "evmevel:blocks/core_flat").specialMaterial(-1, "Black", "Screens", "minecraft:block/black_concrete"); picker.layout(control.x, control.y, control.width, control.height/22, true); addRenderableWidget(picker.searchField()); }
            // Every edit updates draft and calls save, and a starting draft that does not parse is
            // shown in red.
            case FIELD -> { channels = NativeDialogWidgets.field(control, font, 768); channels.setResponder(v -> { draft=v; save(); }); if (ChannelList.parse(draft)==null) channels.setTextColor(0xFF7777); addRenderableWidget(channels); }
            // Control id 21 selects the redstone view and any other tab selects the general one;
            // the whole page is then rebuilt for that view.
            case TAB -> addRenderableWidget(NativeDialogWidgets.button(control, b -> { redstone = control.id==21; bind(panel); }));
            case ACTIVATION -> activationButton = addRenderableWidget(NativeDialogWidgets.button(control, b -> toggleActivation()));
            // Only ids 3, 4 and 7 become buttons here; other BUTTON controls are skipped.
            case BUTTON -> { switch(control.id) { case 3 -> animatedButton = addRenderableWidget(NativeDialogWidgets.button(control, b -> toggleAnimated())); case 4 -> speedButton = addRenderableWidget(NativeDialogWidgets.button(control, b -> cycleSpeed(1))); case 7 -> addRenderableWidget(NativeDialogWidgets.button(control, b -> onClose())); default -> { } } }
            default -> { }
        } }
    /**
     * Accepts catalog entries that are general, selectable for displays, or carry playback data.
     */
    private static boolean artworkChoice(int id) { var entry = ModernFinishCatalog.option(id); return entry.general() || entry.displaySelectable() || entry.playback()!=null; }
    /**
     * An unparsable channel list sends nothing, so the server keeps its previous settings until
     * the text is valid again; the field turns white again once it parses.
     */
    private void save() { ChannelList value = ChannelList.parse(draft); if (channels!=null) channels.setTextColor(value==null?0xFF7777:0xFFFFFF); if (value!=null) PacketDistributor.sendToServer(new NativeNavigationTableSettingsPayload(menu.tile.getBlockPos(), menu.containerId, choice, value, playback)); }
    private void toggleAnimated() { playback = new NativeNavigationTableDisplay(!playback.animated(), playback.speed(), playback.redstone()); animatedButton.setMessage(Component.literal(NavigationTableDialog.animationLabel(playback.animated()))); save(); }
    /**
     * Speed cycles through three values: direction 1 comes from the left-click button and -1 from
     * right-click.
     */
    private void cycleSpeed(int direction) { playback = new NativeNavigationTableDisplay(playback.animated(), DialogInput.cycle(playback.speed(), 3, direction), playback.redstone()); speedButton.setMessage(Component.literal(NavigationTableDialog.speedLabel(playback.speed()))); save(); }
    private void toggleActivation() { playback = new NativeNavigationTableDisplay(playback.animated(), playback.speed(), !playback.redstone()); activationButton.setMessage(Component.literal(NavigationTableDialog.activationLabel(playback.redstone()))); save(); }
    /**
     * Labels are drawn here, while renderLabels is left empty, so control coordinates are used as
     * screen positions without the panel offset.
     */
    @Override protected void renderBg(GuiGraphics graphics, float partial, int mouseX, int mouseY) { NativeDialogVisuals.panel(graphics, font, title, leftPos, topPos, imageWidth, imageHeight, NavigationTableDialog.STYLE); if (picker != null) picker.render(graphics, mouseX, mouseY); for (DialogControl control : page.controls()) if (control.kind==DialogControl.Kind.LABEL) graphics.drawString(font, control.label, control.x, control.y, 0xFFFFFF, false); }
    @Override protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) { }
    @Override public void render(GuiGraphics graphics, int mouseX, int mouseY, float partial) { super.render(graphics, mouseX, mouseY, partial); renderTooltip(graphics, mouseX, mouseY); }
    /**
     * A right-click (button 1) on a playback button steps speed backward, and the two toggles flip
     * just as they do on a left click.
     */
    @Override public boolean mouseClicked(double x, double y, int button) { if (button==1) { if (animatedButton!=null && animatedButton.isMouseOver(x,y)) { toggleAnimated(); return true; } if (speedButton!=null && speedButton.isMouseOver(x,y)) { cycleSpeed(-1); return true; } if (activationButton!=null && activationButton.isMouseOver(x,y)) { toggleActivation(); return true; } } return (picker != null && picker.click(x, y, button)) || super.mouseClicked(x, y, button); }
    @Override public boolean mouseDragged(double x, double y, int button, double deltaX, double deltaY) { return (picker != null && picker.drag(x, y)) || super.mouseDragged(x, y, button, deltaX, deltaY); }
    @Override public boolean mouseReleased(double x, double y, int button) { if (picker != null) picker.release(); return super.mouseReleased(x, y, button); }
    @Override public boolean mouseScrolled(double x, double y, double horizontal, double vertical) { return (picker != null && picker.wheel(x, y, vertical)) || super.mouseScrolled(x, y, horizontal, vertical); }
    /**
     * While the channel field has focus it takes every key except 256 (Escape in GLFW), so typing
     * cannot trigger screen shortcuts such as the inventory key closing the dialog.
     */
    @Override public boolean keyPressed(int key, int scan, int modifiers) { if (picker != null && picker.keyPressed(key, scan, modifiers)) return true; if (channels!=null && channels.canConsumeInput() && key!=256) { channels.keyPressed(key, scan, modifiers); return true; } return super.keyPressed(key, scan, modifiers); }
    /**
     * Sends the current values once more before closing.
     */
    @Override public void onClose() { save(); super.onClose(); }
    @Override public boolean isPauseScreen() { return false; }
}
