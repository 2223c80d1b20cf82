/*
 * Client editor for a canopy block's settings, which keeps a local draft and sends it to the
 * server whenever its serialized form differs from the last copy sent. Material pages (0 main, 2
 * side) show a material picker, and page 1 shows buttons, sliders and the channel field; every
 * edit replaces the draft and then calls apply. Each send carries a rising request number. Server
 * results are matched against the latest request and applied only once no left-button drag is in
 * progress. A rejected edit restores the server's settings and shows an error.
 */
package com.evmevel.neoforge.client;

import com.evmevel.canopy.CanopyGlazing;
import com.evmevel.neoforge.ModernFinishCatalog;
import com.evmevel.neoforge.ModernHousingTags;
import com.evmevel.neoforge.canopy.CanopySettingsPayload;
import com.evmevel.neoforge.canopy.NativeCanopyEdit;
import com.evmevel.neoforge.canopy.NativeCanopyMenu;
import com.evmevel.neoforge.canopy.NativeCanopySettings;
import com.evmevel.neoforge.door.NativeDoorAssets;
import com.evmevel.persistence.CanopySettingsData;
import com.evmevel.redstone.ChannelList;
import com.evmevel.screen.VehicleInstrument;
import com.evmevel.tiles.GlassTextures;
import com.evmevel.ui.CanopyDialog;
import com.evmevel.ui.DialogControl;
import com.evmevel.ui.DialogPage;
import com.evmevel.ui.DialogStyle;
import com.evmevel.ui.ProgrammableDialogLayout;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class NativeCanopyScreen extends AbstractContainerScreen<NativeCanopyMenu> {
	private static final int SHADE_BASE = -1000;
	/**
	 * Delivers each payload; the three-argument constructor sends it to the server, and the
	 * four-argument one lets callers capture payloads instead.
	 */
	private final Consumer<CanopySettingsPayload> send;
	/**
	 * sidePicker is null when the tile kind has no display panels, and page 2 then has no picker
	 * of its own.
	 */
	private final NativeMaterialPicker mainPicker, sidePicker;
	/**
	 * Keyed by control id in insertion order; mouseClicked hit-tests buttons in this order, so the
	 * first active match wins.
	 */
	private final Map<Integer, Button> buttons = new LinkedHashMap<>();
	private NativeCanopySettings draft;
	/**
	 * Serialized snapshot of the last draft sent (or received from the server), compared in apply
	 * so unchanged settings are not resent.
	 */
	private CompoundTag sent;
	private ProgrammableDialogLayout panel;
	private EditBox channels;
	/**
	 * request counts sends and identifies the newest edit; sliderDelay throttles slider sends in
	 * advanceEditor.
	 */
	private int page, request, sliderDelay;
	/**
	 * ready is false while rebuild runs, so responders fired during widget creation do not send;
	 * sliderDirty marks a slider change that has not been sent yet.
	 */
	private boolean ready, sliderDirty, dragging;
	/**
	 * Server result held until the mouse is released so a revert cannot jump a slider mid-drag.
	 */
	private CanopySettingsPayload.Result pending;
	private String error = "";
	private DialogControl channelLabel;

	public NativeCanopyScreen(NativeCanopyMenu menu, Inventory inventory, Component title) {
		this(menu, inventory, title, payload -> PacketDistributor.sendToServer(payload));
	}

	public NativeCanopyScreen(
		NativeCanopyMenu menu,
		Inventory inventory,
		Component title,
		Consumer<CanopySettingsPayload> send
	) {
		super(menu, inventory, title);
		this.send = Objects.requireNonNull(send);
		// Both the draft and the sent snapshot start from the tile's current settings, so nothing
		// is sent until the user changes something.
		this.draft = menu.tile.settings();
		this.sent = tag(this.draft);
		this.mainPicker = this.newPicker(false);
		// Pickers are built after draft is set because newPicker reads the current selection from
		// it.
		this.sidePicker = this.panelTabs() ? this.newPicker(true) : null;
	}

	private NativeMaterialPicker newPicker(boolean side) {
		NativeMaterialPicker picker = new NativeMaterialPicker(
			this.selected(side),
			id -> {
				ModernFinishCatalog.Entry e = ModernFinishCatalog.option(id);
				return e.general() || e.displaySelectable();
			},
			this::choose
		)
			.presentation(NativeDoorAssets::preview);
		if (this.panelTabs()) {
			for (VehicleInstrument view : VehicleInstrument.values()) {
				// Flight-face instruments are offered only when the canopy kind supports display
				// panels; choose rejects them otherwise.
				if (VehicleInstrument.flightFace(view.choice)) {
					picker.specialMaterial(view.choice, view.label, "Vehicle Status", "evmevel:glass-palette/clear");
				}
			}
		}

		// Shade i gets id -1000 - i; for example shade 2 is -1002, which selected and choose map
		// back to the same index.
		for (int i = 0; i < GlassTextures.IDS.length; i++) {
			picker.specialMaterial(
				-1000 - i, GlassTextures.LABELS[i], "Glass", "evmevel:glass-palette/" + GlassTextures.IDS[i]
			);
		}

		return picker;
	}

	public static void register(RegisterMenuScreensEvent event, MenuType<NativeCanopyMenu> type) {
		event.register(
			type, (menu, inventory, title) -> new NativeCanopyScreen((NativeCanopyMenu) menu, inventory, title)
		);
		// Results arrive independently of any screen, so they go to whichever canopy screen is
		// open and are dropped when none is.
		CanopySettingsPayload.bindResults(result -> {
			Screen current = Minecraft.getInstance().screen;
			if (current instanceof NativeCanopyScreen screen) {
				screen.acknowledge(result);
			}
		});
	}

	public NativeCanopySettings editingSettings() {
		return this.draft;
	}

	public ProgrammableDialogLayout panel() {
		return this.panel;
	}

	public NativeMaterialPicker activePicker() {
		// Page 1 has no picker, so callers get null there.
		return this.materials() ? this.picker() : null;
	}

	public EditBox channelField() {
		return this.channels;
	}

	public Button button(int id) {
		return this.buttons.get(id);
	}

	public int page() {
		return this.page;
	}

	public String error() {
		return this.error;
	}

	private static CompoundTag tag(NativeCanopySettings settings) {
		CompoundTag tag = new CompoundTag();
		settings.write(tag);
		return tag;
	}

	private boolean side() {
		return this.page == 2;
	}

	private boolean materials() {
		return this.page != 1;
	}

	private boolean panelTabs() {
		return CanopyGlazing.supportsDisplays(((NativeCanopyMenu) this.menu).tile.kind());
	}

	private NativeMaterialPicker picker() {
		return this.side() ? this.sidePicker : this.mainPicker;
	}

	// Glass shades are offered in the picker as negative ids counting down from -1000.
	private int selected(boolean side) {
		CanopySettingsData data = this.draft.data();
		int choice = data.material(side);
		// For example, material -1 with shade 3 yields -1003; any other material id is returned as
		// is.
		return choice == -1 ? -1000 - data.shade(side) : choice;
	}

	/**
	 * When side tabs exist, the side finish from the draft is written into the tag before an edit,
	 * so side values survive the read-back.
	 */
	private void separateSide(CompoundTag next) {
		if (this.panelTabs()) {
			this.draft.data().sideFinish().write(new ModernHousingTags(next));
		}
	}

	private boolean resizable() {
		return CanopySettingsData.supports(((NativeCanopyMenu) this.menu).tile.kind());
	}

	private boolean opening() {
		// Only these two kinds are passed to the dialog as opening canopies.
		return ((NativeCanopyMenu) this.menu).tile.kind().equals("canopy")
			|| ((NativeCanopyMenu) this.menu).tile.kind().equals("long_canopy");
	}

	@Override
	protected void init() {
		super.init();
		// The dialog layout decides the panel size and position, and the container screen's bounds
		// are overwritten to match it.
		this.panel = new ProgrammableDialogLayout(this.width, this.height);
		this.imageWidth = this.panel.width;
		this.imageHeight = this.panel.height;
		this.leftPos = this.panel.left;
		this.topPos = this.panel.top;
		this.rebuild(true);
	}

	private void rebuild(boolean center) {
		// Keeps unparsed channel text across rebuilds; only the first build, when no field exists
		// yet, formats the saved channel list.
		String text = this.channels == null ? this.draft.data().channels.toString() : this.channels.getValue();
		this.ready = false;
		this.clearWidgets();
		this.buttons.clear();
		this.channels = null;
		this.channelLabel = null;
		CanopySettingsData data = this.draft.data();
		DialogPage resolved = CanopyDialog.page(
			this.panel, this.page, data, this.panelTabs(), this.resizable(), this.opening(), text
		);

		for (DialogControl c : resolved.controls()) {
			switch (c.kind) {
				case PICKER -> {
					NativeMaterialPicker picker = this.picker();
					picker.select(this.selected(this.side()), false);
					// Row count is the control height divided by 22; for example a 220-pixel
					// control gives 10 rows.
					picker.layout(c.x, c.y, c.width, c.height / 22, center);
					this.addRenderableWidget(picker.searchField());
				}
				case FIELD -> {
					// Field accepts up to 768 characters.
					this.channels = (EditBox) this.addRenderableWidget(NativeDialogWidgets.field(c, this.font, 768));
					this.channels.setResponder(value -> {
						// Text turns a warning colour while the channel list does not parse, and
						// apply then leaves the draft unchanged.
						this.channels.setTextColor(ChannelList.parse(value) == null ? 16746632 : 16777215);
						this.apply();
					});
				}
				case SLIDER -> {
					// Control id 0 edits depth over 0 to 80 px; any other slider edits inner scale
					// over 10 to 100 percent.
					boolean depth = c.id == 0;
					this.addRenderableWidget(
						new NativeIntegerSlider(
								c.x, c.y, c.width, c.height, depth ? 0 : 10, depth ? 80 : 100, depth ? data.depth : data.scale,
								n -> Component.literal(depth ? "Depth: " + n + " px" : "Inner size: " + n + "%"),
								n -> this.slider(depth ? "CanopyDepth" : "CanopyScale", n)
							)
							.sourceForge()
					);
				}
				// Label controls are not widgets; renderBg draws the stored label on page 1.
				case LABEL -> this.channelLabel = c;
				default -> {
					// Left clicks reach action through mouseClicked first, which also lets right
					// clicks cycle backwards.
					Button.OnPress press = b -> this.action(c.id, 1);
					Button button = NativeDialogWidgets.button(c, press);
					this.buttons.put(c.id, button);
					this.addRenderableWidget(button);
				}
			}
		}

		this.ready = true;
	}

	/**
	 * Updates only the draft and marks it dirty; the send happens later in advanceEditor or on
	 * mouse release, so a drag does not send every step.
	 */
	private void slider(String key, int value) {
		CompoundTag next = tag(this.draft);
		if (next.getInt(key) != value) {
			next.putInt(key, value);
			this.draft = NativeCanopySettings.read(next);
			this.sliderDirty = true;
		}
	}

	/**
	 * Returns false, sending nothing, while rebuilding or while the channel text fails to parse;
	 * otherwise merges the channels, clears the slider flag and sends only if the serialized draft
	 * differs from the last one sent.
	 */
	public boolean apply() {
		if (!this.ready) {
			return false;
		} else {
			if (this.channels != null) {
				ChannelList parsed = ChannelList.parse(this.channels.getValue());
				if (parsed == null) {
					return false;
				}

				CompoundTag next = tag(this.draft);
				next.putIntArray("CanopyChannels", parsed.toArray());
				this.draft = NativeCanopySettings.read(next);
			}

			this.sliderDirty = false;
			CompoundTag next = tag(this.draft);
			if (next.equals(this.sent)) {
				return true;
			} else {
				this.sent = next;
				this.send
					.accept(
						new CanopySettingsPayload(
							new NativeCanopyEdit(
								((NativeCanopyMenu) this.menu).tile.getBlockPos(),
								((NativeCanopyMenu) this.menu).containerId,
								++this.request,
								this.draft
							)
						)
					);
				return true;
			}
		}
	}

	public void choose(int choice) {
		CompoundTag next = tag(this.draft);
		this.separateSide(next);
		// With four glass textures, the shade ids are -1000 down to -1003.
		boolean shade = choice <= -1000 && choice > -1000 - GlassTextures.IDS.length;
		if (!shade
			&& (!NativeCanopySettings.validMaterial(choice) || VehicleInstrument.flightFace(choice) && !this.panelTabs())) {
			// Invalid ids, and flight faces on canopies without panels, are rejected before the
			// draft changes.
			throw new IllegalArgumentException("Invalid Canopy material");
		} else {
			if (shade) {
				next.putInt(this.side() ? "CanopySideShade" : "CanopyShade", -1000 - choice);
			}

			// A shade is stored as material -1 plus a shade index; for example choice -1002 stores
			// shade 2.
			next.putInt(this.side() ? "CanopySideMaterial" : "CanopyMaterial", shade ? -1 : choice);
			this.draft = NativeCanopySettings.read(next);
			this.picker().select(choice, false);
			this.apply();
		}
	}

	/**
	 * Steps one up or down and wraps: value 0, count 4, direction -1 gives 3, and value 3 with
	 * direction 1 gives 0.
	 */
	private static int cycle(int value, int count, int direction) {
		return Math.floorMod(value + (direction < 0 ? -1 : 1), count);
	}

	public void action(int id, int direction) {
		// Id 8 closes, and onClose still flushes pending edits; ids 90, 91 and 93 switch to pages
		// 0, 1 and 2.
		if (id == 8) {
			this.onClose();
		} else if (id != 90 && id != 91 && id != 93) {
			CanopySettingsData d = this.draft.data();
			CompoundTag next = tag(this.draft);
			switch (id) {
				case 2:
					this.separateSide(next);
					next.putInt(
						this.side() ? "CanopySideTint" : "CanopyTint", cycle(d.tint(this.side()), 4, direction)
					);
					break;
				case 3:
					next.putInt("CanopyMotion", cycle(d.motion, 2, direction));
					break;
				case 4:
					next.putInt(
						"CanopyAngle",
						cycle(d.angle, ((NativeCanopyMenu) this.menu).tile.kind().equals("long_canopy") ? 4 : 3, direction)
					);
					break;
				case 5:
					next.putBoolean("CanopyOpenable", !d.openable);
					break;
				case 6:
					next.putInt("CanopyHinge", cycle(d.hinge, 4, direction));
					break;
				case 7:
					// Three redstone modes: 0 is off, 1 is redstone on power, 2 is redstone
					// without activate-on-power; mode 0 also stores activate-on-power as true.
					int mode = cycle(!d.redstone ? 0 : d.activateOnPower ? 1 : 2, 3, direction);
					next.putBoolean("CanopyRedstone", mode != 0);
					next.putBoolean("CanopyActivateOnPower", mode != 2);
					break;
				case 11:
					next.putBoolean("CanopySlideForward", !d.slideForward);
					break;
				case 12:
					this.separateSide(next);
					int layout = cycle(d.textureLayout(this.side()), 3, direction);
					next.putInt(this.side() ? "CanopySideTextureLayout" : "CanopyTextureLayout", layout);
					if (!this.side()) {
						// On the main surface, layout 1 also sets the tile-material flag, and any
						// other layout clears it.
						next.putBoolean("CanopyTileMaterial", layout == 1);
					}
					break;
				default:
					// Unknown ids leave the draft untouched and send nothing.
					return;
			}

			this.draft = NativeCanopySettings.read(next);
			this.apply();
			// Rebuilt without recentering so button labels show the new values while the picker
			// keeps its place.
			this.rebuild(false);
		} else {
			// Pending edits are sent before the page changes, and the picker's inventory is closed
			// on leaving a material page.
			this.apply();
			if (this.materials()) {
				this.picker().closeInventory();
			}

			this.page = id == 93 ? 2 : id - 90;
			this.rebuild(true);
		}
	}

	public void acknowledge(CanopySettingsPayload.Result result) {
		NativeCanopyEdit ack = result.authoritative();
		// Results for another window, another position or an older request are dropped.
		if (ack.window() == ((NativeCanopyMenu) this.menu).containerId
			&& ack.pos().equals(((NativeCanopyMenu) this.menu).tile.getBlockPos())
			&& ack.request() == this.request) {
			this.pending = result;
			this.reconcile();
		}
	}

	private void reconcile() {
		if (this.pending != null && !this.dragging && !this.minecraft.mouseHandler.isLeftPressed()) {
			CanopySettingsPayload.Result result = this.pending;
			this.pending = null;
			// Checked again because another edit may have been sent while this result waited.
			if (result.authoritative().request() == this.request) {
				if (result.applied()) {
					this.error = "";
				} else {
					// On rejection the draft and the sent snapshot both adopt the server's
					// settings, so the reverted state is not sent back.
					this.draft = result.authoritative().settings();
					this.sent = tag(this.draft);
					this.error = "Blocked: close first or clear the new surface.";
					this.rebuild(false);
				}
			}
		}
	}

	public void advanceEditor() {
		// sliderDelay starts at 0, so the first dirty tick sends at once; after that it resets to
		// 2, giving at most one send every other tick while dragging.
		if (this.sliderDirty && --this.sliderDelay <= 0) {
			this.apply();
			this.sliderDelay = 2;
		}

		this.reconcile();
	}

	@Override
	protected void containerTick() {
		super.containerTick();
		this.advanceEditor();
	}

	@Override
	public boolean mouseClicked(double x, double y, int button) {
		if (button == 0 || button == 1) {
			for (Map.Entry<Integer, Button> entry : this.buttons.entrySet()) {
				Button b = entry.getValue();
				int id = entry.getKey();
				if (b.active
					&& b.isMouseOver(x, y)
					&& (button == 0 || id == 2 || id == 3 || id == 4 || id == 5 || id == 6 || id == 7 || id == 11 || id == 12)) {
					this.action(id, button == 1 ? -1 : 1);
					return true;
				}
			}
		}

		if (this.materials() && this.picker().click(x, y, button)) {
			return true;
		} else {
			boolean handled = super.mouseClicked(x, y, button);
			if (button == 0 && this.getFocused() instanceof NativeIntegerSlider) {
				// Marks a slider drag, which keeps reconcile from applying server results until
				// release.
				this.dragging = handled;
			}

			return handled;
		}
	}

	@Override
	public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
		// A focused slider gets drags first, then the picker on material pages, then the default
		// handling.
		return NativeIntegerSlider.dragFocused(this.getFocused(), x, y, button, dx, dy)
			|| this.materials() && this.picker().drag(x, y)
			|| super.mouseDragged(x, y, button, dx, dy);
	}

	@Override
	public boolean mouseReleased(double x, double y, int button) {
		NativeIntegerSlider.releaseFocused(this.getFocused(), x, y, button);
		if (this.materials()) {
			this.picker().release();
		}

		if (button == 0) {
			this.dragging = false;
			// Releasing the left button sends any slider change still held back and applies any
			// server result that was waiting.
			if (this.sliderDirty) {
				this.apply();
			}

			this.reconcile();
		}

		return super.mouseReleased(x, y, button);
	}

	@Override
	public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
		return this.materials() && this.picker().wheel(x, y, vertical) || super.mouseScrolled(x, y, horizontal, vertical);
	}

	@Override
	public boolean keyPressed(int key, int scan, int modifiers) {
		return this.materials() && this.picker().keyPressed(key, scan, modifiers)
			|| super.keyPressed(key, scan, modifiers);
	}

	@Override
	public void onClose() {
		// Sends the latest draft, including channel text and slider changes not yet sent, before
		// the screen closes.
		this.apply();
		super.onClose();
	}

	public void renderBackground(GuiGraphics graphics, int x, int y, float partial) {
		graphics.fillGradient(0, 0, this.width, this.height, -1072689136, -804253680);
		this.renderBg(graphics, partial, x, y);
	}

	protected void renderBg(GuiGraphics graphics, float partial, int x, int y) {
		if (this.panel != null) {
			NativeDialogVisuals.panel(
				graphics,
				this.font,
				this.title,
				this.panel.left,
				this.panel.top,
				this.panel.width,
				this.panel.height,
				DialogStyle.CANOPY
			);
			if (this.materials()) {
				this.picker().render(graphics, x, y);
			} else if (this.channelLabel != null) {
				graphics.drawString(
					this.font, this.channelLabel.label, this.channelLabel.x, this.channelLabel.y, 16777215, false
				);
			}

			if (!this.error.isEmpty()) {
				// Panels shorter than 300 show the error as one line cut to the panel width near
				// the top; taller ones wrap it at 154 pixels above the done row.
				if (this.panel.height < 300) {
					graphics.drawString(
						this.font,
						this.font.plainSubstrByWidth(this.error, this.panel.width - 24),
						this.panel.left + 12,
						this.panel.top + 18,
						-21880,
						false
					);
				} else {
					graphics.drawWordWrap(
						this.font,
						Component.literal(this.error),
						this.panel.controlsX,
						this.panel.doneY - 34,
						154,
						-21880
					);
				}
			}
		}
	}

	@Override
	protected void renderLabels(GuiGraphics graphics, int x, int y) {
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}
}
