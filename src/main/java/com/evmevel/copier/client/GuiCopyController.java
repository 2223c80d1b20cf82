/*
 * Client screen for a copy controller. It seeds a local trigger mode and scan height from the
 * tile, and builds buttons, a height slider and two text fields from a
 * CopyControllerDialog.Layout. Button presses, slider changes and accepted keystrokes all go
 * through submit, which validates the values and sends a CopyMessage. Each tick, labels re-reads
 * the tile's busy flag, chip use and mount presence to update the controls.
 */
package com.evmevel.copier.client;

import com.evmevel.client.ForgeDialogWidgets;
import com.evmevel.client.GuiOptionCycle;
import com.evmevel.client.RedstoneActivationButton;
import com.evmevel.copier.CopyControllerContainer;
import com.evmevel.copier.CopyControllerTile;
import com.evmevel.copier.CopyMessage;
import com.evmevel.network.PacketHandler;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.ChannelRange;
import com.evmevel.ui.CopyControllerDialog;
import com.evmevel.ui.DialogControl;
import com.evmevel.vehicle.VehicleMounts;

import java.io.IOException;
import java.util.List;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.gui.inventory.GuiContainer;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraftforge.fml.client.config.GuiSlider;

import org.lwjgl.input.Keyboard;

public final class GuiCopyController extends GuiContainer {
	private final CopyControllerTile tile;
	private GuiTextField increment;
	private GuiTextField channels;
	private GuiSlider heightSlider;
	/**
	 * Local copies seeded from the tile; they reach the tile only through the settings that submit
	 * sends.
	 */
	private int scanHeight;
	private int mode;
	private CopyControllerDialog.Layout layout;
	/**
	 * Empty means no local error; a set value takes priority over the tile's error and status.
	 */
	private String error = "";

	/** Create the Controller menu from its block-entity state. */
	public GuiCopyController(CopyControllerContainer container) {
		super(container);
		tile = container.tile;
		mode = tile.triggerMode;
		scanHeight = tile.height;
		field_146999_f = 340;
		field_147000_g = 228;
	}

	/** Create or rebuild every dialog control and numeric field. */
	@Override
	public void func_73866_w_() {
		// Initialization can run again on the same screen, so the layout follows the current
		// screen size, and the sizes are set before the superclass initialization that positions
		// the panel from them.
		layout = new CopyControllerDialog.Layout(field_146294_l, field_146295_m);
		field_146999_f = layout.width;
		field_147000_g = 228;
		super.func_73866_w_();
		// Emptied so that a rebuild does not add a second set of controls; the recreated fields
		// start from the tile's values, which drops any unsent text.
		field_146292_n.clear();
		increment = ForgeDialogWidgets.field(layout.field(true, Integer.toString(tile.channelIncrement)), field_146289_q, 11);
		channels = ForgeDialogWidgets.field(layout.field(false, tile.channels.toString()), field_146289_q, 768);
		for (CopyControllerDialog.Control component : layout.controls(mode, scanHeight,
						tile.useChip, hasChipMount(), tile.busy())) {
			GuiButton button;
			if (component.kind == DialogControl.Kind.SLIDER) {
				// The slider spans 1 to 16, the same range submit accepts; only a changed value is
				// stored and sent, so repeated callbacks with the same value send nothing.
				heightSlider = ForgeDialogWidgets.slider(component, 1, 16, scanHeight, "Height: ", value -> {
					if (value != scanHeight) {
						scanHeight = value;
						submit(0);
					}
				});
				button = heightSlider;
			} else button = ForgeDialogWidgets.button(component);
			button.field_146124_l = component.enabled;
			button.field_146125_m = component.visible;
			field_146292_n.add(button);
		}
		labels();
		Keyboard.enableRepeatEvents(true);
	}

	/** Return whether a Data Chip Mount is found for this controller. */
	private boolean hasChipMount() {
		// Queried on each call, so a mount attached or removed while the screen is open shows up
		// at the next tick.
		return VehicleMounts.find(tile.func_145831_w(), tile.func_174877_v(), true) != null;
	}

	/** Refresh values and labels after block-entity changes. */
	private void labels() {
		((RedstoneActivationButton) field_146292_n.get(0)).setMode(mode);
		for (GuiButton component : field_146292_n) {
			// While the tile is busy, every control except id 3, which closes the screen, is
			// disabled, and so are both text fields.
			if (component.field_146127_k != 3) component.field_146124_l = !tile.busy();
			if (component.field_146127_k == 11) {
				boolean mount = hasChipMount();
				component.field_146126_j = CopyControllerDialog.sourceLabel(tile.useChip, mount);
				component.field_146125_m = tile.useChip || mount;
			}
		}
		increment.func_146184_c(!tile.busy());
		channels.func_146184_c(!tile.busy());
	}

	/** Send settings and a command when the field values parse. */
	private void submit(int command) {
		try {
			int h = scanHeight;
			// A non-numeric increment throws NumberFormatException, which is an
			// IllegalArgumentException, so it reaches the same catch as the range checks and a
			// null channel list.
			int delta = Integer.parseInt(increment.func_146179_b());
			ChannelList receive = ChannelList.parse(channels.func_146179_b());
			if (h < 1 || h > 16 || !ChannelRange.validIncrement(delta) || receive == null)
				throw new IllegalArgumentException();
			// Only a passing submit clears the error; a failing one sends nothing and leaves the
			// error set.
			error = "";
			PacketHandler.INSTANCE.sendToServer(new CopyMessage(
					field_147002_h.field_75152_c, command, h, delta, mode, receive));
		} catch (IllegalArgumentException invalid) {
			error = "Channel increment must be -2147483646 to 2147483646";
		}
	}

	/**
	 * Handle a dialog button press: cycle the mode, close the screen, or send
	 * the button's command with the current settings.
	 *
	 * @param component the pressed dialog button
	 */
	@Override
	protected void func_146284_a(GuiButton component) {
		// Id 11 sends command 3, id 3 closes, id 0 cycles the mode, and any other id is sent as
		// its own command, so id 5 calls submit(5).
		if (component.field_146127_k == 10) {
			// Nothing to send for this control.
		} else if (component.field_146127_k == 11) submit(3);
		else if (component.field_146127_k == 3) field_146297_k.field_71439_g.func_71053_j();
		else if (component.field_146127_k == 0) {
			// The mode is updated before submit so the new value is sent, and labels shows it
			// without waiting for a tick.
			mode = GuiOptionCycle.next(mode, 3);
			submit(0);
			labels();
		} else submit(component.field_146127_k);
	}

	/** Draw the dialog panel. */
	@Override
	protected void func_146976_a(float partialTicks, int mouseX, int mouseY) {
		func_73734_a(field_147003_i, field_147009_r, field_147003_i + field_146999_f, field_147009_r + field_147000_g, 0xEE18212C);
	}

	/** Draw static text and the bounded status message. */
	@Override
	protected void func_146979_b(int mouseX, int mouseY) {
		field_146289_q.func_78276_b("Copy Controller", 12, 8, 0xFFFFFF);
		if (!tile.useChip && !hasChipMount())
			field_146289_q.func_78279_b("Attach a Data Chip Mount to copy from a Vehicle Chip.", 12,
					CopyControllerDialog.mountHintY(), layout.fieldWidth, 0xCDD7E4);
		field_146289_q.func_78276_b("Redstone Channel Increment On Copy", 12, 65, 0xCDD7E4);
		field_146289_q.func_78276_b("Receive channels (blank = local)", 12, 131, 0xCDD7E4);
		func_73734_a(10, 172, field_146999_f - 10, 196, 0xFF101722);
		// The local error comes first, then the tile's error, then the tile's status.
		String message = !error.isEmpty() ? error : tile.error.isEmpty() ? tile.status : tile.error;
		List<String> lines = field_146289_q.func_78271_c(CopyControllerDialog.status(message), field_146999_f - 28);
		// At most two wrapped lines fit the 172 to 196 box, drawn at y 175 and 184; the second
		// colour is used when either error is set.
		for (int i = 0; i < Math.min(2, lines.size()); i++)
			field_146289_q.func_78276_b(lines.get(i), 14, 175 + i * 9, error.isEmpty() && tile.error.isEmpty() ? 0xCDD7E4 : 0xFF8888);
	}

	/** Draw fields, controls, and the complete-message tooltip. */
	@Override
	public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
		func_146276_q_();
		GlStateManager.func_179140_f();
		GlStateManager.func_179097_i();
		super.func_73863_a(mouseX, mouseY, partialTicks);
		GlStateManager.func_179140_f();
		GlStateManager.func_179097_i();
		increment.func_146194_f();
		channels.func_146194_f();
		func_191948_b(mouseX, mouseY);
		// Coordinates here are screen-relative, so the box bounds are shifted by the panel origin;
		// the tooltip appears only when the message wraps to more than two lines.
		if (mouseX >= field_147003_i + 10 && mouseX < field_147003_i + field_146999_f - 10
				&& mouseY >= field_147009_r + 172 && mouseY < field_147009_r + 196) {
			String message = !error.isEmpty() ? error : tile.error.isEmpty() ? tile.status : tile.error;
			List<String> lines = field_146289_q.func_78271_c(message, Math.min(340, field_146294_l - 30));
			if (lines.size() > 2) drawHoveringText(lines, mouseX, mouseY, field_146289_q);
		}
	}

	/** Use stock mode cycling, otherwise update the focused field. */
	@Override
	protected void func_73864_a(int mouseX, int mouseY, int mouseButton) throws IOException {
		// A right-click handled on button 0 returns early, so neither text field sees it; other
		// clicks reach the buttons and then both fields.
		if (GuiOptionCycle.rightClick(field_146297_k, field_146292_n, mouseX, mouseY, mouseButton, this::func_146284_a, 0)) return;
		super.func_73864_a(mouseX, mouseY, mouseButton);
		increment.func_146192_a(mouseX, mouseY, mouseButton);
		channels.func_146192_a(mouseX, mouseY, mouseButton);
	}

	/** Send accepted numeric field edits while preserving keyboard shortcuts. */
	@Override
	protected void func_73869_a(char character, int key) throws IOException {
		// Short-circuit evaluation gives the channels field the key only when the increment field
		// did not take it; a taken key submits at once, so a partial entry such as "-" sets the
		// error.
		if (increment.func_146201_a(character, key) || channels.func_146201_a(character, key)) submit(0);
		else super.func_73869_a(character, key);
	}

	/** Refresh displayed state once per client tick. */
	@Override
	public void func_73876_c() {
		super.func_73876_c();
		increment.func_146178_a();
		channels.func_146178_a();
		labels();
	}

	/** Restore client-wide keyboard repeat behavior. */
	@Override
	public void func_146281_b() {
		super.func_146281_b();
		Keyboard.enableRepeatEvents(false);
	}

	@Override public boolean func_73868_f() { return false; }
}
