/*
 * Client dialog for the copier item's options, which lets the player pick which copied properties
 * to apply. Options are read once from the item data after the menu reports the stack
 * synchronized, and no action takes effect before that. Each toggle flips a local flag or a bit in
 * the mask words, sends the whole option set to the server and rebuilds the buttons. When the
 * window is too small, the GUI scale is lowered step by step and then restored when the screen is
 * removed.
 */
package com.evmevel.neoforge.client;

import com.evmevel.items.DuplifierOptionCatalog;
import com.evmevel.neoforge.copifier.NativeCopifierItem;
import com.evmevel.neoforge.copifier.NativeCopifierMenu;
import com.evmevel.neoforge.copifier.NativeCopifierOptions;
import com.evmevel.neoforge.copifier.NativeCopifierPayload;
import com.evmevel.neoforge.copifier.NativeCopifierUndoPayload;
import com.evmevel.ui.CopifierDialog;
import com.evmevel.ui.DialogStyle;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class NativeCopifierScreen extends AbstractContainerScreen<NativeCopifierMenu> {
	/**
	 * previousGuiScale is -1 while the scale is untouched; otherwise it holds the player's setting
	 * to restore.
	 */
	private int page, previousGuiScale = -1;
	/**
	 * closing blocks further scale changes once the screen is being removed.
	 */
	private boolean loaded, connected, ignore, respectJoins, closing;
	/**
	 * Bit mask over option indexes, 64 options per long.
	 */
	private long[] words;
	private List<CopifierDialog.Control> controls = List.of();

	public NativeCopifierScreen(NativeCopifierMenu menu, Inventory inventory, Component title) {
		// The passed title is ignored in favour of a fixed one.
		super(menu, inventory, Component.literal("Duplifier: Apply Settings"));
		this.imageWidth = 420;
		this.imageHeight = CopifierDialog.height();
	}

	public static void register(RegisterMenuScreensEvent event, MenuType<NativeCopifierMenu> type) {
		event.register(type, NativeCopifierScreen::new);
	}

	public List<CopifierDialog.Control> controls() {
		return this.controls;
	}

	public int page() {
		return this.page;
	}

	public boolean loaded() {
		return this.loaded;
	}

	@Override
	protected void init() {
		// Needs a 12-pixel margin around the panel; for example a 420-wide panel needs a width of
		// at least 432.
		if (!this.closing && (this.width < this.imageWidth + 12 || this.height < this.imageHeight + 12)) {
			if (this.minecraft.getWindow().getGuiScale() > 1.0D) {
				// Only the first reduction records the original setting, so repeated steps still
				// restore the player's own value.
				if (this.previousGuiScale < 0) this.previousGuiScale = (int) this.minecraft.options.guiScale().get();
				this.minecraft.options.guiScale().set((int) this.minecraft.getWindow().getGuiScale() - 1);
				this.minecraft.resizeDisplay();
				// Resizing lays the screen out again, so scaling continues one step at a time
				// until the panel fits or the scale reaches 1.
				return;
			}
		}
		super.init();
		// Before the options load there are no controls to build.
		if (this.loaded) this.rebuild();
	}

	@Override
	public void removed() {
		this.closing = true;
		super.removed();
		if (this.previousGuiScale >= 0) {
			int restore = this.previousGuiScale;
			this.previousGuiScale = -1;
			this.minecraft.options.guiScale().set(restore);
			this.minecraft.resizeDisplay();
		}
	}

	@Override
	protected void containerTick() {
		super.containerTick();
		// Runs once, after the server has synchronized the editor stack.
		if (!this.loaded && this.menu.synchronizedStack) {
			CompoundTag root = NativeCopifierItem.data(this.menu.editorStack());
			this.words = NativeCopifierOptions.maskWords(root);
			this.connected = NativeCopifierOptions.connected(root);
			this.ignore = NativeCopifierOptions.ignoreDirectionality(root);
			this.respectJoins = NativeCopifierOptions.respectJoins(root);
			this.loaded = true;
			this.rebuild();
		}
	}

	private void rebuild() {
		this.clearWidgets();
		this.controls = CopifierDialog.controls(
			this.leftPos,
			this.topPos,
			this.page,
			this.words,
			this.connected,
			this.ignore,
			this.respectJoins,
			Component.translatable("gui.done").getString()
		);

		for (CopifierDialog.Control control : this.controls) {
			Button button = NativeDialogWidgets.button(control, ignored -> this.action(control.id));
			String hint = CopifierDialog.tooltip(control.id);
			if (!hint.isEmpty()) button.setTooltip(Tooltip.create(Component.literal(hint)));
			this.addRenderableWidget(button);
		}
	}

	private void action(int id) {
		if (!this.loaded) return;
		if (id == 99) {
			this.onClose();
			return;
		}

		// Ids below the page count select a page.
		if (id < DuplifierOptionCatalog.pages().length) {
			this.page = id;
			this.rebuild();
			return;
		}

		if (id == 97) {
			PacketDistributor.sendToServer(new NativeCopifierUndoPayload(this.menu.containerId));
			return;
		}

		if (id == 98) this.connected = !this.connected;
		else if (id == 96) this.ignore = !this.ignore;
		else if (id == 95) this.respectJoins = !this.respectJoins;
		else if (id >= 100) {
			int index = id - 100;
			this.words[index / 64] ^= 1L << index % 64;
		}

		// Every non-page action, including ids that change nothing, sends the full option set.
		PacketDistributor.sendToServer(
			new NativeCopifierPayload(this.menu.containerId, this.words, this.connected, this.ignore, this.respectJoins)
		);
		this.rebuild();
	}

	@Override
	public boolean mouseClicked(double x, double y, int button) {
		if (button == 0 || button == 1) {
			for (CopifierDialog.Control control : this.controls) {
				// Right click acts only on controls that CopifierDialog marks as cycling; hits use
				// half-open bounds.
				if (control.enabled
					&& (button == 0 || CopifierDialog.cycles(control.id))
					&& x >= control.x
					&& x < control.x + control.width
					&& y >= control.y
					&& y < control.y + control.height) {
					this.action(control.id);
					return true;
				}
			}
		}

		return super.mouseClicked(x, y, button);
	}

	@Override
	public void renderBackground(GuiGraphics graphics, int x, int y, float partial) {
		graphics.fillGradient(0, 0, this.width, this.height, -1072689136, -804253680);
		this.renderBg(graphics, partial, x, y);
	}

	@Override
	protected void renderBg(GuiGraphics graphics, float partial, int x, int y) {
		NativeDialogVisuals.panel(
			graphics,
			this.font,
			this.title,
			this.leftPos,
			this.topPos,
			this.imageWidth,
			this.imageHeight,
			DialogStyle.COPIFIER
		);
		graphics.drawString(
			this.font,
			"Choose which copied properties to apply",
			this.leftPos + 14,
			this.topPos + 92,
			-4667438,
			false
		);
	}

	@Override
	protected void renderLabels(GuiGraphics graphics, int x, int y) {
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}
}
