/*
 * Client screen for a buffer block's settings dialog, with a casing material picker, shape and
 * texture-layout toggles, a level gauge with status text, and a second signal page that hosts an
 * inline transmission widget. init() builds buttons from the controls that BufferDialog.Layout
 * returns, and each button routes its control id through act(). Every settings change calls
 * send(), which sends casing, layout and shape together in one payload. Mouse and key input go to
 * the picker on the main page and to the transmitter on the signal page. containerTick() refreshes
 * the fluid name and tint that renderBg() draws for hex tanks.
 */
package com.evmevel.neoforge.reservoir.client;

import com.evmevel.neoforge.ModernFinishCatalog;
import com.evmevel.neoforge.client.NativeDialogButton;
import com.evmevel.neoforge.client.NativeDialogTabButton;
import com.evmevel.neoforge.client.NativeDialogVisuals;
import com.evmevel.neoforge.client.NativeInlineTransmissionWidget;
import com.evmevel.neoforge.client.NativeMaterialPicker;
import com.evmevel.neoforge.reservoir.NativeBatteryEntity;
import com.evmevel.neoforge.reservoir.NativeBufferMenu;
import com.evmevel.neoforge.reservoir.NativeBufferSettingsPayload;
import com.evmevel.neoforge.reservoir.NativeHexTankEntity;
import com.evmevel.ui.BufferDialog;
import com.evmevel.ui.DialogStyle;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

public final class NativeBufferScreen extends AbstractContainerScreen<NativeBufferMenu> {
  /**
   * Fixed at construction; it chooses the dialog title, the gauge colour, the port text instead of
   * a fluid name, and it pins the layout to 1.
   */
  private final boolean battery;
  private final NativeMaterialPicker picker;
  private BufferDialog.Layout panel;
  private boolean signalPage;
  /**
   * Set in removed() before the scale is restored, so the init() that the restoring resize
   * triggers does not shrink the scale again.
   */
  private boolean closing;
  /**
   * Mirrors the tile's shape flag, is flipped by control 1 and is sent in every settings payload.
   */
  private boolean block;
  private NativeInlineTransmissionWidget transmitter;
  private Button shapeButton;
  private Button layoutButton;
  private int casing;
  private int layout;
  /**
   * -1 means the GUI scale was not changed here; otherwise it holds the player's option value to
   * put back in removed().
   */
  private int previousGuiScale = -1;
  /**
   * Opaque ARGB tint for the gauge, which containerTick() only overwrites when some member holds
   * fluid, so it keeps its last value once the tanks drain.
   */
  private int fluidColor = 0xff3388dd;
  private String fluidLabel = "Empty";

  public NativeBufferScreen(NativeBufferMenu menu, Inventory inventory, Component title) {
    super(menu, inventory, title);
    battery = menu.tile instanceof NativeBatteryEntity;
    casing = menu.tile.casing();
    // Batteries always use layout 1; other tiles start from their stored layout.
    layout = battery ? 1 : menu.tile.settings().layout;
    block = menu.tile.blockShape();
    // Choosing a casing stores it and immediately sends the full settings payload.
    picker = new NativeMaterialPicker(casing, id -> ModernFinishCatalog.option(id).general(), choice -> {
      casing = choice;
      send();
    });
    if (battery) {
      picker.originalArtwork("evmevel:blocks/matter/casing");
    }
  }

  public NativeMaterialPicker picker() {
    return picker;
  }

  @Override
  protected void init() {
    // Step the GUI scale down until the dialog fits; the original scale is restored in removed().
    if (!closing && (width < 282 || height < 238)
        && minecraft.getWindow().getGuiScale() > 1d) {
      // Only the first step records the option, so repeated shrinking keeps the player's value: at
      // scale 3 with a too-small window it sets 2 and resizes, the new init() may step to 1, and
      // it stops there because the scale must stay above 1.
      if (previousGuiScale < 0) previousGuiScale = (int) minecraft.options.guiScale().get();
      minecraft.options.guiScale().set((int) minecraft.getWindow().getGuiScale() - 1);
      minecraft.resizeDisplay();
      // The resize runs init() again at the new size, so nothing is built at the old size.
      return;
    }
    panel = new BufferDialog.Layout(width, height);
    imageWidth = panel.width;
    imageHeight = panel.height;
    super.init();
    // Widgets are rebuilt from scratch on each init() so that page switches and resizes never
    // leave stale buttons behind.
    clearWidgets();
    if (!signalPage) {
      picker.layout(panel.left + 12, panel.top + 68, panel.pickerWidth, panel.pickerRows + 1, false);
      addRenderableWidget(picker.searchField());
    }
    // Cleared so that act() and the right-click handling never touch a button from an earlier
    // build.
    shapeButton = null;
    layoutButton = null;
    for (BufferDialog.Control control : panel.controls(signalPage, battery, block, layout)) {
      if (control.id == 102) {
        // Created once and then only moved on later builds, so values entered on the signal page
        // survive page switches and resizes.
        if (transmitter == null) {
          transmitter = NativeBufferTransmitWidget.create(menu.tile, menu.containerId, font,
              control.x, control.y, control.width);
        }
        transmitter.layout(control.x, control.y, control.width);
        transmitter.controls().forEach(child -> addRenderableWidget((AbstractWidget) child));
        continue;
      }
      MutableComponent label = Component.literal(control.label);
      Button button = control.tab
          ? new NativeDialogTabButton(control.x, control.y, control.width, control.height, label,
              ignored -> act(control.id))
          : NativeDialogButton.builder(label, ignored -> act(control.id))
              .bounds(control.x, control.y, control.width, control.height).build();
      button.active = control.enabled;
      addRenderableWidget(button);
      // Ids 1 and 2 are kept so that act() can relabel them and right-clicks can reach them.
      if (control.id == 1) shapeButton = button;
      if (control.id == 2) layoutButton = button;
    }
  }

  @Override
  protected void containerTick() {
    super.containerTick();
    // Only hex tanks show a fluid; other tiles keep the default label and colour.
    if (!(menu.tile instanceof NativeHexTankEntity tank)) return;
    var first = FluidStack.EMPTY;
    boolean mixed = false;
    // The first non-empty member fluid becomes the reference, and any member that differs in fluid
    // or components marks the group mixed; with water, empty, lava the label reads "Mixed fluids"
    // while the tint stays water's.
    for (NativeHexTankEntity member : tank.members()) {
      var current = member.visibleFluid();
      if (current.isEmpty()) continue;
      if (first.isEmpty()) first = current;
      else if (!FluidStack.isSameFluidSameComponents(first, current)) mixed = true;
    }
    fluidLabel = first.isEmpty() ? "Empty" : mixed ? "Mixed fluids" : first.getHoverName().getString();
    // ORing in 0xff000000 forces full alpha onto the tint.
    if (!first.isEmpty()) fluidColor = 0xff000000
        | IClientFluidTypeExtensions.of(first.getFluid()).getTintColor(first);
  }

  private void act(int id) {
    switch (id) {
      case 0 -> onClose();
      case 1 -> {
        block = !block;
        send();
        shapeButton.setMessage(Component.literal(BufferDialog.shapeLabel(block)));
      }
      case 2 -> {
        // Toggles between 1 and 2; any other stored value becomes 1.
        layout = layout == 1 ? 2 : 1;
        send();
        layoutButton.setMessage(Component.literal(BufferDialog.textureLabel(layout)));
      }
      case 100, 101 -> {
        // Id 100 is the main tab and 101 the signal tab; the transmitter and the picker's
        // inventory overlay are shut before the widgets are rebuilt for the chosen page.
        if (transmitter != null) transmitter.hide();
        if (!signalPage) picker.closeInventory();
        signalPage = id == 101;
        rebuildWidgets();
      }
      // Only the ids produced by BufferDialog controls are expected here.
      default -> throw new IllegalArgumentException("Unknown Buffer control");
    }
  }

  /**
   * Each send carries all three settings, so the server always receives a complete state rather
   * than a single change.
   */
  private void send() {
    PacketDistributor.sendToServer(new NativeBufferSettingsPayload(menu.containerId,
        menu.tile.getBlockPos(), casing, layout, block));
  }

  @Override
  public boolean mouseClicked(double x, double y, int button) {
    if (signalPage) return transmitter.mouseClicked(x, y, button) || super.mouseClicked(x, y, button);
    // A right-click on the shape or layout button toggles it as well; the layout button can be
    // absent, so it is null-checked.
    if (button == GLFW.GLFW_MOUSE_BUTTON_RIGHT) {
      if (shapeButton.isMouseOver(x, y)) { act(1); return true; }
      if (layoutButton != null && layoutButton.isMouseOver(x, y)) { act(2); return true; }
    }
    return picker.click(x, y, button) || super.mouseClicked(x, y, button);
  }

  @Override
  public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
    // && binds tighter than ||, so the picker is consulted only on the main page and the
    // superclass gets the event otherwise.
    return !signalPage && picker.drag(x, y) || super.mouseDragged(x, y, button, dx, dy);
  }

  @Override
  public boolean mouseReleased(double x, double y, int button) {
    if (!signalPage) picker.release();
    return super.mouseReleased(x, y, button);
  }

  @Override
  public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
    return !signalPage && picker.wheel(x, y, vertical)
        || super.mouseScrolled(x, y, horizontal, vertical);
  }

  @Override
  public boolean keyPressed(int key, int scan, int modifiers) {
    if (signalPage) return transmitter.specialKey(key) || super.keyPressed(key, scan, modifiers);
    // Escape first closes the picker's inventory overlay and keeps the screen open.
    if (key == GLFW.GLFW_KEY_ESCAPE && picker.inventoryPicker() != null) {
      picker.closeInventory();
      return true;
    }
    return picker.keyPressed(key, scan, modifiers) || super.keyPressed(key, scan, modifiers);
  }

  @Override
  public void onClose() {
    if (transmitter != null) transmitter.hide();
    super.onClose();
  }

  @Override
  public void removed() {
    // Must be set before any resize below can re-enter init().
    closing = true;
    super.removed();
    if (previousGuiScale >= 0) {
      int restore = previousGuiScale;
      previousGuiScale = -1;
      minecraft.options.guiScale().set(restore);
      minecraft.resizeDisplay();
    }
  }

  @Override
  protected void renderLabels(GuiGraphics graphics, int x, int y) {}

  @Override
  public void renderBackground(GuiGraphics graphics, int x, int y, float partial) {
    graphics.fillGradient(0, 0, width, height, 0xc0101010, 0xd0101010);
    renderBg(graphics, partial, x, y);
  }

  @Override
  protected void renderBg(GuiGraphics graphics, float partial, int x, int y) {
    NativeDialogVisuals.panel(graphics, font, Component.literal(BufferDialog.title(battery)),
        leftPos, topPos, imageWidth, imageHeight, DialogStyle.BUFFER);
    // The signal page draws only the transmitter's labels on top of the panel.
    if (signalPage) {
      transmitter.renderLabels(graphics, font);
      return;
    }
    graphics.drawString(font, "Casing", leftPos + 12, topPos + 56, 0x96a8ba, false);
    picker.render(graphics, x, y);
    int gx = leftPos + panel.settingsX;
    int gy = topPos + 68;
    int w = 18;
    int h = panel.gaugeHeight;
    graphics.fill(gx - 2, gy - 2, gx + w + 2, gy + h + 2, 0xff98a8b8);
    graphics.fill(gx, gy, gx + w, gy + h, 0xff0c1219);
    int capacity = menu.capacity();
    int amount = menu.amount();
    int filled = BufferDialog.filled(h, amount, capacity);
    // The bar grows upward from the bottom of the 18-pixel-wide gauge, green for batteries and the
    // fluid tint otherwise.
    graphics.fill(gx, gy + h - filled, gx + w, gy + h, battery ? 0xff62d884 : fluidColor);
    int tx = leftPos + panel.statusX;
    graphics.drawWordWrap(font, Component.literal(BufferDialog.amount(amount, capacity, battery)),
        tx, topPos + 68, panel.statusWidth, 0xffffff);
    graphics.drawString(font, BufferDialog.percent(amount, capacity), tx, topPos + 90,
        0xcdd7e4, false);
    String name = battery ? "Green port: RF input\nOrange port: RF output"
        : amount == 0 ? "Empty" : fluidLabel;
    graphics.drawWordWrap(font, Component.literal(name), tx, topPos + 106,
        panel.statusWidth, 0xcdd7e4);
  }

  @Override
  public boolean isPauseScreen() {
    // The game keeps running while this dialog is open.
    return false;
  }
}
