/*
 * Client dialog for an Observer with two pages. The status page shows power, scan state and
 * radius; the redstone page holds a receive-channel field and an inline transmission widget. Every
 * page switch rebuilds all widgets through bind from a fresh ObserverDialog layout, feeding in the
 * screen's own radar, activation and receive-draft fields so edits survive the rebuild. The
 * transmission widget is created once and only relaid out afterwards. Changes go to the server
 * immediately as NativeObserverPayload messages, and all text is drawn in renderBg while
 * renderLabels stays empty.
 */
package com.evmevel.neoforge.navigation.observer.client;

import com.evmevel.neoforge.client.NativeActivationButton;
import com.evmevel.neoforge.client.NativeDialogVisuals;
import com.evmevel.neoforge.client.NativeDialogWidgets;
import com.evmevel.neoforge.client.NativeInlineTransmissionWidget;
import com.evmevel.neoforge.client.NativeIntegerSlider;
import com.evmevel.neoforge.navigation.observer.NativeObserverMenu;
import com.evmevel.neoforge.navigation.observer.NativeObserverPayload;
import com.evmevel.redstone.ChannelList;
import com.evmevel.ui.DialogControl;
import com.evmevel.ui.DialogPage;
import com.evmevel.ui.NavigationTableDialog;
import com.evmevel.ui.ObserverDialog;
import com.evmevel.ui.ProgrammableDialogLayout;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

/** Fixed Observer dialog with its status page and redstone page. */
public final class NativeObserverScreen
    extends AbstractContainerScreen<NativeObserverMenu> {
  /**
   * Created on the first bind that has control 90. mouseClicked, keyPressed and renderBg use it
   * only while redstone is true.
   */
  private NativeInlineTransmissionWidget transmission;
  private DialogPage page;
  private Button radarButton;
  private Button activationButton;
  private EditBox receiving;
  /**
   * True while the redstone page is shown; the screen opens on the status page.
   */
  private boolean redstone;
  private boolean radar;
  private boolean activation;
  /**
   * Set by the first user edit of the receive field. From then on, transmission edits no longer
   * overwrite the receive draft.
   */
  private boolean receivingEdited;
  /**
   * Holds the raw field text even when it fails to parse, so a rebuild restores exactly what was
   * typed.
   */
  private String receiveDraft;

  public NativeObserverScreen(
      NativeObserverMenu menu,
      Inventory inventory,
      Component title) {
    super(menu, inventory, title);
    // Read from the tile once; later toggles change only these copies and the server.
    radar = menu.tile.radar();
    activation = menu.tile.redstoneActivation();
    receiveDraft = menu.tile.getRedstoneChannels().toString();
  }

  @Override
  protected void init() {
    ProgrammableDialogLayout layout = new ProgrammableDialogLayout(width, height);
    // imageWidth and imageHeight must be set before super.init, which centres the panel from them
    // into leftPos and topPos.
    imageWidth = layout.width;
    imageHeight = layout.height;
    super.init();
    bind(layout);
  }

  private void bind(ProgrammableDialogLayout layout) {
    // Clears stale widget references, so toggles and right-clicks never act on a button from the
    // previous page.
    clearWidgets();
    setFocused(null);
    activationButton = null;
    radarButton = null;
    receiving = null;
    page = ObserverDialog.page(layout, redstone, radar, activation, receiveDraft);
    for (DialogControl control : page.controls()) {
      // Control ids are assigned by ObserverDialog.page.
      switch (control.id) {
        case 6 -> {
          receiving = NativeDialogWidgets.field(control, font, 768);
          receiving.setResponder(this::editReceiving);
          // Red text marks a draft that ChannelList.parse rejects by returning null.
          receiving.setTextColor(
              ChannelList.parse(receiveDraft) == null ? 0xFF7777 : 0xFFFFFF);
          addRenderableWidget(receiving);
        }
        case 20 ->
            addRenderableWidget(
                NativeDialogWidgets.button(
                    control,
                    b -> {
                      // Both page buttons hide the transmission widget if it was showing, then
                      // rebuild with the new page flag.
                      if (redstone) transmission.hide();
                      redstone = false;
                      bind(layout);
                    }));
        case 21 ->
            addRenderableWidget(
                NativeDialogWidgets.button(
                    control,
                    b -> {
                      if (redstone) transmission.hide();
                      redstone = true;
                      bind(layout);
                    }));
        // Closing through onClose ensures the transmission widget is flushed.
        case 7 ->
            addRenderableWidget(NativeDialogWidgets.button(control, b -> onClose()));
        case 1 ->
            activationButton =
                (Button)
                    addRenderableWidget(
                        new NativeActivationButton(
                            control.x,
                            control.y,
                            control.width,
                            control.height,
                            Component.literal(control.label),
                            b -> toggleActivation()));
        case 92 ->
            radarButton =
                (Button)
                    addRenderableWidget(NativeDialogWidgets.button(control, b -> toggleRadar()));
        case 90 -> bindTransmitter(control);
        default -> {}
      }
    }
  }

  private void bindTransmitter(DialogControl anchor) {
    // Reusing the existing widget keeps its state across page rebuilds; only its position is
    // updated.
    if (transmission == null) {
      transmission =
          new NativeInlineTransmissionWidget(
              font,
              anchor.x,
              anchor.y,
              anchor.width,
              menu.tile.channels(),
              menu.tile.range(),
              false,
              this::editTransmission);
      transmission.hideLocal();
    } else {
      transmission.layout(anchor.x, anchor.y, anchor.width);
    }
    // The widget's local control is left out of the screen's widgets.
    for (AbstractWidget widget : transmission.controls())
      if (widget != transmission.localControl()) addRenderableWidget(widget);
  }

  private void editReceiving(String value) {
    receivingEdited = true;
    receiveDraft = value;
    ChannelList parsed = ChannelList.parse(value);
    receiving.setTextColor(parsed == null ? 0xFF7777 : 0xFFFFFF);
    // Only parseable text is sent. Invalid text stays as the draft and is shown in red.
    if (parsed != null)
      PacketDistributor.sendToServer(
          NativeObserverPayload.receiving(menu.containerId, parsed));
  }

  private void editTransmission(ChannelList channels, int distance, boolean unused) {
    // Until the user edits the receive field, a tile using legacy receiving mirrors the transmit
    // channels into the receive draft. The responder is detached during setValue so the mirrored
    // text does not count as a user edit, which would set receivingEdited and send a receiving
    // payload.
    if (!receivingEdited && menu.tile.usesLegacyReceiving()) {
      receiveDraft = channels.toString();
      if (receiving != null) {
        receiving.setResponder(null);
        receiving.setValue(receiveDraft);
        receiving.setResponder(this::editReceiving);
      }
    }
    PacketDistributor.sendToServer(
        new NativeObserverPayload(menu.containerId, channels, distance));
  }

  private void toggleRadar() {
    radar = !radar;
    radarButton.setMessage(Component.literal(ObserverDialog.scanLabel(radar)));
    // Modes 1 and 0 mean radar on and off; sendMode sends them with empty channels and the tile's
    // current range.
    sendMode(radar ? 1 : 0);
  }

  private void toggleActivation() {
    activation = !activation;
    activationButton.setMessage(Component.literal(ObserverDialog.activationLabel(activation)));
    // Modes 3 and 2 mean activation on and off.
    sendMode(activation ? 3 : 2);
  }

  private void sendMode(int mode) {
    PacketDistributor.sendToServer(
        new NativeObserverPayload(
            menu.containerId, ChannelList.EMPTY, menu.tile.range(), mode));
  }

  @Override
  public boolean mouseClicked(double x, double y, int button) {
    // While its page is shown, the transmission widget gets the first chance at the click.
    if (redstone && transmission.mouseClicked(x, y, button)) return true;
    // Right-click (button 1) also toggles these two buttons, handled here before the default
    // dispatch.
    if (button == 1 && radarButton != null && radarButton.isMouseOver(x, y)) {
      toggleRadar();
      return true;
    }
    if (button == 1 && activationButton != null && activationButton.isMouseOver(x, y)) {
      toggleActivation();
      return true;
    }
    return super.mouseClicked(x, y, button);
  }

  @Override
  public boolean keyPressed(int key, int scan, int modifiers) {
    if (redstone && transmission.specialKey(key)) return true;
    // A focused, editable field takes every key except Escape (256), so keys such as the inventory
    // key don't close the screen while typing; Escape still reaches super and closes.
    if (getFocused() instanceof EditBox field && field.canConsumeInput() && key != 256) {
      field.keyPressed(key, scan, modifiers);
      return true;
    }
    return super.keyPressed(key, scan, modifiers);
  }

  @Override
  public void onClose() {
    // The transmission widget is flushed on every close path, including Escape and the close
    // button.
    if (transmission != null) transmission.flush();
    super.onClose();
  }

  @Override
  public boolean isPauseScreen() {
    return false;
  }

  @Override
  public boolean mouseDragged(double x, double y, int b, double dx, double dy) {
    // A focused slider takes the drag first; otherwise default dragging applies.
    return NativeIntegerSlider.dragFocused(getFocused(), x, y, b, dx, dy)
        || super.mouseDragged(x, y, b, dx, dy);
  }

  @Override
  public boolean mouseReleased(double x, double y, int b) {
    NativeIntegerSlider.releaseFocused(getFocused(), x, y, b);
    return super.mouseReleased(x, y, b);
  }

  @Override
  protected void renderBg(GuiGraphics graphics, float partial, int x, int y) {
    NativeDialogVisuals.panel(
        graphics,
        font,
        title,
        leftPos,
        topPos,
        imageWidth,
        imageHeight,
        NavigationTableDialog.STYLE);
    if (redstone) {
      // page.control finds positions by id in the current page, so the redstone page must have 93
      // and the status page must have 94 and 95.
      DialogControl label = page.control(93);
      graphics.drawString(font, label.label, label.x, label.y, 0xFFFFFF, false);
      transmission.renderLabels(graphics, font);
    } else {
      DialogControl status = page.control(94);
      if (menu.tile.powered())
        graphics.drawString(
            font,
            ObserverDialog.powerLabel(menu.tile.scanning()),
            status.x,
            status.y,
            0xABCFE8,
            false);
      else
        for (int line = 0; line < ObserverDialog.UNPOWERED.length; line++)
          graphics.drawString(
              font, ObserverDialog.UNPOWERED[line], status.x, status.y + line * 12, 0xFFBF83, false);
      DialogControl radius = page.control(95);
      graphics.drawString(
          font,
          ObserverDialog.radiusLabel(menu.tile.radius()),
          radius.x,
          radius.y,
          0xABCFE8,
          false);
    }
  }

  @Override
  protected void renderLabels(GuiGraphics graphics, int x, int y) {}
}
