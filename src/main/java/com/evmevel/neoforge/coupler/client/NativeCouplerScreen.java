/*
 * Client dialog for a vehicle coupler, registered for the coupler menu type. The polarity and
 * joint flags start from the block and are toggled locally. Each toggle or channel edit sends one
 * Edit packet with the parsed channel list and both flags. Text that fails to parse blocks
 * sending, turns the field red and keeps the screen open. The latch label and status line are
 * re-read from the block on every tick and frame.
 */
package com.evmevel.neoforge.coupler.client;

import com.evmevel.neoforge.client.NativeDialogVisuals;
import com.evmevel.neoforge.client.NativeDialogWidgets;
import com.evmevel.neoforge.coupler.NativeCouplerBindings;
import com.evmevel.neoforge.coupler.NativeCouplerMenu;
import com.evmevel.redstone.ChannelList;
import com.evmevel.ui.CouplerDialog;
import com.evmevel.ui.DialogControl;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "evmevel", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class NativeCouplerScreen extends AbstractContainerScreen<NativeCouplerMenu> {
  private EditBox channels;
  private Button polarity;
  private Button joint;
  private Button latch;
  /**
   * These flags are kept outside init, so rebuilding the widgets on resize does not reset them to
   * the block's values.
   */
  private boolean inverted;
  private boolean articulated;

  @SubscribeEvent
  public static void register(RegisterMenuScreensEvent event) {
    event.register(NativeCouplerBindings.MENU, NativeCouplerScreen::new);
  }

  public NativeCouplerScreen(
      NativeCouplerMenu menu, Inventory inventory, Component title) {
    super(menu, inventory, title);
    imageWidth = 260;
    imageHeight = 218;
    inverted = menu.owner.inverted();
    articulated = menu.owner.articulated();
  }

  @Override
  protected void init() {
    super.init();
    // init runs again on every resize, so the old field's text is reused to keep what the player
    // typed instead of reloading the block's channels.
    String value = channels == null ? menu.owner.getRedstoneChannels().toString() :
        channels.getValue();
    addRenderableWidget(NativeDialogWidgets.button(
        CouplerDialog.tab(leftPos, topPos), ignored -> { }));
    channels = addRenderableWidget(NativeDialogWidgets.field(
        CouplerDialog.channels(leftPos, topPos, value), font,
        768));
    // Every keystroke goes through send, so the text colour tracks validity and each valid edit
    // reaches the server at once.
    channels.setResponder(text -> send());
    DialogControl activation = CouplerDialog.polarity(leftPos, topPos, inverted);
    polarity = addRenderableWidget(NativeDialogWidgets.button(
        activation, ignored -> changePolarity()));
    joint = addRenderableWidget(NativeDialogWidgets.button(
        CouplerDialog.joint(leftPos, topPos, articulated, true), ignored -> changeJoint()));
    latch = addRenderableWidget(NativeDialogWidgets.button(CouplerDialog.latch(
        leftPos, topPos, menu.owner.engaged()), ignored -> {
      // The latch press first pushes the current settings. Only if the channel text parses does it
      // ask the server to handle menu button 0.
      if (send() && minecraft.gameMode != null) {
        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 0);
      }
    }));
    addRenderableWidget(NativeDialogWidgets.button(
        CouplerDialog.done(leftPos, topPos), ignored -> onClose()));
  }

  /**
   * Flips the flag, then flips it back if send refuses the channel text, so the label shows the
   * value that was last sent or loaded.
   */
  private void changeJoint() {
    articulated = !articulated;
    if (!send()) articulated = !articulated;
    joint.setMessage(Component.literal(CouplerDialog.jointLabel(articulated)));
  }

  private void changePolarity() {
    inverted = !inverted;
    if (!send()) inverted = !inverted;
    polarity.setMessage(Component.literal(CouplerDialog.polarityLabel(inverted)));
  }

  /**
   * The colour is set before the null check, so the field turns 0xFF7777 when ChannelList.parse
   * fails and back to white once it succeeds.
   */
  private boolean send() {
    ChannelList bank = ChannelList.parse(channels.getValue());
    channels.setTextColor(bank == null ? 0xFF7777 : 0xFFFFFF);
    if (bank == null) return false;
    PacketDistributor.sendToServer(new NativeCouplerBindings.Edit(
        menu.owner.getBlockPos(), menu.containerId, bank, inverted, articulated));
    return true;
  }

  @Override
  protected void containerTick() {
    super.containerTick();
    latch.setMessage(Component.literal(CouplerDialog.latchLabel(menu.owner.engaged())));
  }

  @Override
  public boolean mouseClicked(double x, double y, int button) {
    // Button widgets ignore right clicks, so they are caught here and toggle joint or polarity
    // just as a left click would.
    if (button == 1 && joint.isMouseOver(x, y)) {
      changeJoint();
      return true;
    }
    if (button == 1 && polarity.isMouseOver(x, y)) {
      changePolarity();
      return true;
    }
    return super.mouseClicked(x, y, button);
  }

  @Override
  public void onClose() {
    // Closing waits on a successful send, so bad channel text keeps the screen open.
    if (send()) super.onClose();
  }

  @Override
  public boolean isPauseScreen() {
    return false;
  }

  @Override
  protected void renderBg(GuiGraphics graphics, float partial, int x, int y) {
    NativeDialogVisuals.panel(graphics, font, Component.literal("Vehicle Coupler"),
        leftPos, topPos, imageWidth, imageHeight, CouplerDialog.SHELL);
    graphics.drawString(font, "Receive channels",
        leftPos + 12, topPos + 60,
        0xFFFFFF, false);
    String state = menu.owner.paired() ? "Connected" :
        menu.owner.engaged() ? "Waiting for an opposing head" : "Released";
    graphics.drawString(font, state,
        leftPos + 12, topPos + 152,
        0xCDD7E4, false);
  }

  /**
   * The empty body stops the base class from drawing its default title and inventory labels over
   * the panel.
   */
  @Override
  protected void renderLabels(GuiGraphics graphics, int x, int y) {
    // All labels are painted in renderBg.
  }
}
