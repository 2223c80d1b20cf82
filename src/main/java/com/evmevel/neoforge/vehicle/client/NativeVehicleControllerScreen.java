/*
 * Client screen for the vehicle controller menu, registered for NativeVehicleBindings.MENU on the
 * mod bus. controls() rebuilds every widget whenever the page changes or the emergency park option
 * appears or disappears. containerTick re-reads the active states from the menu each tick. Most
 * buttons send numeric ids to the server-side menu through send(), while writing a design sends a
 * WriteDesign packet with the typed name. renderLabels draws each page's text from the menu's
 * block count and flight readout.
 */
package com.evmevel.neoforge.vehicle.client;

import com.evmevel.neoforge.client.NativeDialogVisuals;
import com.evmevel.neoforge.client.NativeDialogWidgets;
import com.evmevel.neoforge.vehicle.NativeVehicleBindings;
import com.evmevel.neoforge.vehicle.NativeVehicleMenu;
import com.evmevel.neoforge.vehicle.NativeVehiclePropulsion;
import com.evmevel.physics.FlightEnvelope;
import com.evmevel.ui.DialogControl;
import com.evmevel.ui.VehicleControllerDialog;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "evmevel", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class NativeVehicleControllerScreen extends AbstractContainerScreen<NativeVehicleMenu> {
	private Button action;
	private Button scan;
	private Button flightTab;
	private Button writeDesign;
	/**
	 * Current page: 0 is the main page, 2 is security and 3 is flight; the tabs never select any
	 * other value.
	 */
	private int page;
	private EditBox name;
	/**
	 * Keeps the typed name outside the EditBox so it survives each rebuild in controls(), which
	 * always creates a fresh field.
	 */
	private String draftName;
	private Button securityControl;
	private Button emergency;

	public NativeVehicleControllerScreen(NativeVehicleMenu menu, Inventory inventory, Component title) {
		super(menu, inventory, title);
		draftName = menu.designName;
	}

	public Button actionButton() {
		return action;
	}

	public Button scanButton() {
		return scan;
	}

	public Button flightTab() {
		return flightTab;
	}

	public Button writeDesignButton() {
		return writeDesign;
	}

	public EditBox designName() {
		return name;
	}

	@SubscribeEvent
	public static void register(RegisterMenuScreensEvent event) {
		event.register(NativeVehicleBindings.MENU, NativeVehicleControllerScreen::new);
	}

	@Override
	protected void init() {
		imageWidth = VehicleControllerDialog.width(width);
		imageHeight = VehicleControllerDialog.height(height);
		// The size is set first because super.init() centres the panel from imageWidth and
		// imageHeight to work out leftPos and topPos, and every control placement uses those.
		super.init();
		controls();
	}

	private void controls() {
		// The references are cleared along with the widgets, so containerTick and the accessors
		// see null for any control that is not on the current page.
		clearWidgets();
		writeDesign = null;
		securityControl = null;
		emergency = null;
		scan = null;
		action = null;
		name = null;
		boolean installed = menu.controller != null;
		// With a controller installed, the tabs lead to pages 0, 2 and 3 at indices 0 to 2;
		// without one, only pages 0 and 3 appear, so the flight tab sits at index tabs - 1 in both
		// cases.
		int tabs = installed ? 3 : 2;
		addTab(0, 0, tabs);
		if (installed)
			addTab(2, 1, tabs);
		flightTab = addTab(3, tabs - 1, tabs);
		boolean hasEmergency = page == 0 && menu.offersEmergencyPark();
		button(VehicleControllerDialog.done(leftPos, topPos, imageWidth, imageHeight, hasEmergency), ignored -> onClose());
		if (hasEmergency)
			emergency = button(VehicleControllerDialog.safePark(leftPos, topPos, imageWidth, imageHeight, true), ignored -> send(4));
		if (page == 2)
			securityControl = button(VehicleControllerDialog.security(leftPos, topPos, imageWidth, menu.securityEnabled(), menu.mayChangeSecurity()), ignored -> send(menu.securityEnabled() ? 3 : 2));
		if (page != 0)
			return;
		if (installed) {
			name = (EditBox) addRenderableWidget(NativeDialogWidgets.field(VehicleControllerDialog.name(leftPos, topPos, imageWidth, draftName), font, 40));
			// The responder keeps draftName current, so a rebuild such as a tab switch fills the
			// new field with the same text.
			name.setResponder(value -> draftName = value);
			// Sends the name held in draftName together with the container id; the button starts
			// out active only when canWrite() holds.
			writeDesign = button(VehicleControllerDialog.write(leftPos, topPos, imageWidth, canWrite()), ignored -> PacketDistributor.sendToServer(new NativeVehicleBindings.WriteDesign(menu.containerId, draftName)));
			scan = button(VehicleControllerDialog.scan(leftPos, topPos, imageWidth, imageHeight), ignored -> send(1));
		}
		action = button(VehicleControllerDialog.convert(leftPos, topPos, imageWidth, imageHeight, installed), ignored -> send(0));
	}

	private Button addTab(int target, int index, int count) {
		// Clicking a tab stores its page and rebuilds every widget from scratch.
		return button(VehicleControllerDialog.tab(leftPos, topPos, imageWidth, target, index, count, page), ignored -> {
			page = target;
			controls();
		});
	}

	/**
	 * Writing needs permission from the menu and a positive block count, so a count of zero or
	 * below keeps the button inactive.
	 */
	private boolean canWrite() {
		return menu.mayChangeSecurity() && menu.blocks() > 0;
	}

	@Override
	protected void containerTick() {
		super.containerTick();
		// Rebuild when the emergency park button should appear or disappear
		if (page == 0 && emergency != null != menu.offersEmergencyPark())
			controls();
		// The active states are re-read every tick so the buttons follow the menu's current values
		// without a rebuild.
		if (writeDesign != null)
			writeDesign.active = canWrite();
		if (securityControl != null) {
			securityControl.active = menu.mayChangeSecurity();
			securityControl.setMessage(Component.literal(VehicleControllerDialog.securityLabel(menu.securityEnabled())));
		}
	}

	@Override
	public boolean mouseClicked(double x, double y, int mouse) {
		// Mouse button 1 is handled here so the security toggle also responds to it; every other
		// click takes the default path.
		if (mouse == 1 && securityControl != null && securityControl.active && securityControl.isMouseOver(x, y)) {
			securityControl.onPress();
			return true;
		}
		return super.mouseClicked(x, y, mouse);
	}

	private Button button(DialogControl control, Button.OnPress press) {
		return addRenderableWidget(NativeDialogWidgets.button(control, press));
	}

	// Sends a menu button id to the server-side menu
	private void send(int action) {
		// When gameMode is missing, the click is dropped.
		if (minecraft.gameMode != null)
			minecraft.gameMode.handleInventoryButtonClick(menu.containerId, action);
	}

	@Override
	protected void renderBg(GuiGraphics graphics, float partial, int mouseX, int mouseY) {
		NativeDialogVisuals.panel(graphics, font, Component.literal("Vehicle Controller"),
			leftPos, topPos, imageWidth, imageHeight, VehicleControllerDialog.SHELL);
	}

	@Override
	protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
		// Coordinates in this method are relative to the panel's top-left corner; content is the
		// text width available inside the panel.
		int content = VehicleControllerDialog.contentWidth(imageWidth);
		if (page == 2) {
			text(graphics, 62, "Require an accepted Access Card to assemble.");
			graphics.drawWordWrap(font, Component.literal("Configure the accepted card on the attached Access Card Mount. Leave the accepted card inserted to allow Taxi conversion. Removing it blocks new conversions. Park remains available."), 14, 134, content, 0xFFAABBCC);
			return;
		}
		// A negative count marks a failed scan, and zero means nothing has been scanned yet.
		int count = menu.blocks();
		NativeVehiclePropulsion.Readout data = menu.flightReadout();
		if (page == 0) {
			if (name != null) {
				text(graphics, 63, "Vehicle name");
				String chipHelp = count <= 0 ? "Scan the parked craft before writing vehicle data." : "Attach a Data Chip Mount to write vehicle data.";
				graphics.drawWordWrap(font, Component.literal(chipHelp), 14 + content / 2, 100, content / 2, 0xFFAABBCC);
			}
			// The label index is mode() + 1, which leaves 0 for a menu without a craft.
			text(graphics, 130, "Mode: " + VehicleControllerDialog.modeLabel(menu.craft == null ? 0 : menu.craft.mode() + 1));
			if (count > 0)
				text(graphics, 144, (menu.craft == null ? "Scanned blocks: " : "Carried blocks: ") + count);
			if (data != null) text(graphics, 157, FlightEnvelope.weightEquation(data.mass(), data.effectiveMass()));
			else if (count < 0) text(graphics, 174, "Scan failed. See the message in chat.");
			return;
		}
		// Everything from here on draws page 3, the flight page.
		if (data == null) {
			text(graphics, 63, count < 0 ? "Scan failed. See the message in chat." : "Scan the connected craft to read its weight.");
			return;
		}
		if (data.drives() == 0) {
			text(graphics, 63, "Theoretical Max Takeoff Weight: 0 units");
			text(graphics, 79, "Install a Maxwell Drive to fly.");
			text(graphics, 95, FlightEnvelope.weightEquation(data.mass(), data.effectiveMass()));
			return;
		}
		text(graphics, 63, "Maxwell Drives: " + data.drives() + "     Fuel: " + data.fuel() + " / " + data.capacity() + " mB");
		text(graphics, 79, FlightEnvelope.weightEquation(data.mass(), data.effectiveMass()));
		text(graphics, 93, "Theoretical Max Takeoff Weight: " + (long) Math.floor(data.ratedTakeoffMass()));
		text(graphics, 107, "Current takeoff limit: " + (long) Math.floor(data.takeoffMass()));
		// The altitude is shown only when the thrust can carry the effective mass.
		boolean supported = FlightEnvelope.canFly(data.effectiveMass(), data.thrust());
		// Outside the overworld the ceiling is capped at one below the build limit; for example,
		// it becomes 255 when getMaxBuildHeight() is 256.
		double ceiling = minecraft.level.dimension() == Level.OVERWORLD
			? data.ceiling()
			: Math.min(data.ceiling(), minecraft.level.getMaxBuildHeight() - 1);
		text(graphics, 121, "Projected max altitude: " + (supported ? "Y " + Math.round(ceiling) : "Unavailable"));
		// The first verse appears when there is some thrust but too little for the load; the
		// second appears when the craft can fly in the overworld with a ceiling below 10000.
		if (!supported && data.thrust() > 0)
			verse(graphics, "The runway waits still", "Laden wings cannot take flight", "Let the cargo go");
		else if (supported && ceiling < 10000 && minecraft.level.dimension() == Level.OVERWORLD)
			verse(graphics, "The thin heavens wait", "Thrust fades as the air grows thin", "Clouds keep their distance");
	}

	/**
	 * Draws one line at the left text margin, x 14, without a shadow.
	 */
	private void text(GuiGraphics graphics, int y, String message) {
		graphics.drawString(font, message, 14, y, 0xFFDAE8F0, false);
	}

	private void verse(GuiGraphics graphics, String first, String second, String third) {
		graphics.drawString(font, first, 14, 152, 0xFF9FBCD2, false);
		graphics.drawString(font, second, 14, 162, 0xFF9FBCD2, false);
		graphics.drawString(font, third, 14, 172, 0xFF9FBCD2, false);
	}
}
