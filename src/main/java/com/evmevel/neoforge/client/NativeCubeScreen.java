/*
 * Lets a player edit a programmable block's finish on the client, choosing one editor when it is
 * built from the kind of block entity: a porthole or glass pane, a diagonal or plain wall editor,
 * a slab or stair editor, or the basic block editor. rebuild turns whichever editor state is set
 * into dialog controls and widgets and lays out the material picker beside them. Button clicks
 * reach action and picker selections reach choose. Each of these replaces the immutable editor
 * state, copies its housing back into state, may send a payload to the server, and then rebuilds.
 * Every branch tests the editors in the same order: porthole, diagonal, wall, shape, then base.
 */
package com.evmevel.neoforge.client;

import com.evmevel.neoforge.FinishPayload;
import com.evmevel.neoforge.ModernFinishCatalog;
import com.evmevel.neoforge.ProgrammableMenu;
import com.evmevel.neoforge.TextureJoinPayload;
import com.evmevel.neoforge.EvmeVelBootstrap;
import com.evmevel.neoforge.glass.CornerGlassGeometryPayload;
import com.evmevel.neoforge.shape.DiagonalGeometryPayload;
import com.evmevel.neoforge.shape.NativeCornerWallBlock;
import com.evmevel.neoforge.shape.NativeDiagonalWallBlock;
import com.evmevel.neoforge.shape.NativeProgrammableSlab;
import com.evmevel.neoforge.shape.NativeProgrammableStairs;
import com.evmevel.neoforge.shape.NativeWallDialog;
import com.evmevel.neoforge.shape.NativeWallEntity;
import com.evmevel.neoforge.shape.ProgrammableShapeEntity;
import com.evmevel.neoforge.shape.ShapeAppearancePayload;
import com.evmevel.neoforge.shape.WallAppearancePayload;
import com.evmevel.persistence.StairState;
import com.evmevel.persistence.WallSettings;
import com.evmevel.render.DiagonalCornerRules;
import com.evmevel.surface.TextureJoinSettings;
import com.evmevel.ui.DiagonalWallDialog;
import com.evmevel.ui.DialogControl;
import com.evmevel.ui.PlainWallDialog;
import com.evmevel.ui.PortholeDialog;
import com.evmevel.ui.ProgrammableBlockDialog;
import com.evmevel.ui.ProgrammableDialogLayout;
import com.evmevel.ui.SlabStairDialog;
import com.evmevel.ui.WallVariantDialog;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Native menu form of the selected programmable-block source UI facts. */
@EventBusSubscriber(modid = "evmevel", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class NativeCubeScreen extends AbstractContainerScreen<ProgrammableMenu> {
	/**
	 * Base block settings. Whenever a wall or shape editor changes, this is reset to that editor's
	 * housing, so it always matches what send reports.
	 */
	private ProgrammableBlockDialog.State state;
	private TextureJoinSettings textureJoin;
	private ProgrammableDialogLayout panel;
	/**
	 * Stays empty until init runs rebuild. mouseClicked loops over it, so it must never be null.
	 */
	private List<? extends DialogControl> controls = List.of();
	private SlabStairDialog.State shapeState;
	private PlainWallDialog.State wallState;
	private DiagonalWallDialog.State diagonal;
	private NativePortholePane porthole;
	/**
	 * Fixed when the screen is built. It tells the slab and stair editor which layout to use.
	 */
	private final boolean stair;
	private NativeIntegerSlider treadSlider;
	private NativeMaterialPicker picker;
	/**
	 * Keeps the picker made in the constructor, so rebuild can switch back to it after picker has
	 * pointed at the exterior or porthole picker.
	 */
	private final NativeMaterialPicker mainPicker;
	/**
	 * Made the first time an exterior wall page is shown and reused after that, so its list
	 * position survives a page switch.
	 */
	private NativeMaterialPicker exteriorPicker;

	/**
	 * Returns null when no picker is showing, as on the porthole navigation page.
	 */
	public NativeInventorySamplePicker inventoryPicker() { return picker == null ? null : picker.inventoryPicker(); }

	public NativeMaterialPicker activePicker() { return picker; }

	@SubscribeEvent
	public static void register(RegisterMenuScreensEvent event) {
		event.register(EvmeVelBootstrap.PROGRAMMABLE_MENU.get(), (menu, inventory, title) -> new NativeCubeScreen(menu, inventory, title));
	}

	/**
	 * Replaces the title unless the tile is a ProgrammableShapeEntity. Only stairs and slabs get a
	 * shape editor. A wall entity gets either the porthole pane or a plain wall editor. The
	 * diagonal and corner states are built on top of wallState, so they must be set after it.
	 */
	public NativeCubeScreen(ProgrammableMenu menu, Inventory inventory, Component title) {
		super(menu, inventory, menu.tile instanceof ProgrammableShapeEntity ? title : Component.literal("Programmable Block"));
		state = menu.tile.settings();
		textureJoin = menu.tile.textureJoin();
		stair = menu.tile.getBlockState().getBlock() instanceof NativeProgrammableStairs;
		if (menu.tile instanceof ProgrammableShapeEntity shape && (stair || shape.getBlockState().getBlock() instanceof NativeProgrammableSlab)) {
			ProgrammableShapeEntity.Appearance appearance = shape.appearance();
			shapeState = new SlabStairDialog.State(state, appearance.sideTexture(), appearance.stairs().tread, appearance.stairs().roll);
		}
		if (menu.tile instanceof NativeWallEntity wall) {
			if (wall.isPorthole() || wall.isGlass()) {
				// The pane calls rebuild(false) when its page changes, which keeps the picker from
				// being recentred.
				porthole = new NativePortholePane(menu, () -> rebuild(false));
			} else {
				wallState = NativeWallDialog.editor(wall.wallAppearance());
			}
		}
		if (wallState != null && menu.tile.getBlockState().getBlock() instanceof NativeDiagonalWallBlock) {
			BlockState current = menu.tile.getBlockState();
			// Facing is stored as its 3D data value and turned back with Direction.from3DDataValue
			// when geometry is sent.
			diagonal = new DiagonalWallDialog.State(wallState, current.getValue(NativeDiagonalWallBlock.FACING).get3DDataValue(), current.getValue(NativeDiagonalWallBlock.INVERTED));
		}
		if (wallState != null && menu.tile instanceof NativeWallEntity wall && wall.getBlockState().getBlock() instanceof NativeCornerWallBlock corner && corner.sloped()) {
			cornerSize = NativeCornerWallBlock.size(wall.wallSettings());
			cornerMetadata = corner.metadata(wall.getBlockState());
		}
		// selectedTexture reads porthole, wallState and shapeState, so the picker must be made
		// after all three are set.
		picker = porthole != null ? porthole.picker() : new NativeMaterialPicker(selectedTexture(), id -> ModernFinishCatalog.option(id).general(), this::choose);
		mainPicker = picker;
	}

	public NativePortholePane portholePane() { return porthole; }

	public ProgrammableBlockDialog.State editingState() { return state; }

	public SlabStairDialog.State editingShapeState() { return shapeState; }

	public DiagonalWallDialog.State editingDiagonalState() { return diagonal; }

	public PlainWallDialog.State editingWallState() { return wallState; }

	/**
	 * Uses the same precedence as the rest of the screen: porthole first, then wall, then shape,
	 * then the base state.
	 */
	private int selectedTexture() {
		return porthole != null ? porthole.selectedTexture() : wallState != null ? wallState.selectedTexture() : shapeState == null ? state.selectedTexture() : shapeState.selectedTexture();
	}

	public int scroll() { return picker == null ? 0 : picker.scroll(); }

	public List<Integer> visibleRows() { return picker == null ? List.of() : picker.rows(); }

	public ProgrammableDialogLayout panel() { return panel; }

	@Override
	protected void init() {
		super.init();
		panel = new ProgrammableDialogLayout(width, height);
		rebuild(true);
	}

	/**
	 * center is passed to picker.layout. Actions pass true, while picks and page changes pass
	 * false.
	 */
	private void rebuild(boolean center) {
		if (porthole != null) {
			// On the navigation page there is no picker, so every use of picker checks for null.
			picker = porthole.showNavigation() ? null : porthole.picker();
		} else if (wallState != null && wallState.exterior) {
			if (exteriorPicker == null) exteriorPicker = new NativeMaterialPicker(selectedTexture(), NativeWallDialog::surfaceOption, this::choose).originalArtwork("evmevel:frame-default/metal_side").sampling(false);
			picker = exteriorPicker;
		} else {
			picker = mainPicker;
		}
		// Removes the old widgets first, because each rebuild adds a full new set.
		clearWidgets();
		String done = Component.translatable("gui.done").getString();
		if (porthole != null) controls = porthole.controls(panel);
		else if (diagonal != null) controls = DiagonalWallDialog.controls(panel, diagonal, done);
		else if (wallState != null) controls = PlainWallDialog.controls(panel, wallState, done);
		else if (shapeState != null) controls = SlabStairDialog.controls(panel, shapeState, stair, done);
		else controls = ProgrammableBlockDialog.controls(panel, state, done, textureJoin);
		// The constructor sets cornerSize to zero or more only for sloped corner walls, and only
		// when wallState is non-null. Exterior pages leave out the corner rows.
		if (cornerSize >= 0 && !wallState.exterior) {
			// Copied into a mutable list because the dialog may return an immutable one, then
			// frozen again with copyOf.
			java.util.ArrayList<DialogControl> rows = new java.util.ArrayList<>(controls);
			rows.addAll(WallVariantDialog.corner(panel, cornerSize, cornerMetadata));
			controls = java.util.List.copyOf(rows);
		}
		// Adds the texture-join rows to interior wall pages and to the porthole's texture-join
		// page.
		if (((wallState != null && !wallState.exterior) || (porthole != null && porthole.textureJoinPage()))) controls = WallVariantDialog.textureJoin(panel, controls, textureJoin);
		for (DialogControl control : controls) {
			// On slab and stair editors, control 130 becomes a slider over tread indexes 0 to 3
			// instead of a button. Moving it updates shapeState, refreshes state, sends the change
			// and relabels the slider. Every other control becomes a button that calls action with
			// direction 1.
			if (shapeState != null && control.id == 130) {
				treadSlider = new NativeIntegerSlider(control.x, control.y, control.width, control.height, 0, 3, SlabStairDialog.treadIndex(shapeState.tread), value -> Component.literal(SlabStairDialog.treadLabel(shapeState.tread)), value -> {
					shapeState = shapeState.chooseTread(value);
					state = shapeState.housing;
					send();
					treadSlider.setMessage(Component.literal(SlabStairDialog.treadLabel(shapeState.tread)));
				}).sourceForge();
				treadSlider.active = control.enabled;
				addRenderableWidget(treadSlider);
			} else addRenderableWidget(NativeDialogWidgets.button(control, ignored -> action(control.id, 1)));
		}
		if (picker != null) {
			// Selects the current texture again, so the highlight follows changes made by action
			// or choose.
			picker.select(selectedTexture(), false);
			// Position, width and rows follow the same editor precedence as selectedTexture.
			// Diagonal walls also set wallState, so they use the plain wall list size.
			picker.layout(panel.listX, porthole != null ? PortholeDialog.listY(panel) : wallState != null ? PlainWallDialog.listY(panel) : shapeState == null ? ProgrammableBlockDialog.listY(panel, state) : SlabStairDialog.listY(panel), porthole != null ? porthole.listWidth(panel) : wallState != null ? PlainWallDialog.listWidth(panel, wallState) : panel.listWidth, porthole != null ? porthole.listRows(panel) : wallState != null ? PlainWallDialog.listRows(panel, wallState) : shapeState == null ? ProgrammableBlockDialog.listRows(panel, state) : SlabStairDialog.listRows(panel), center);
			addRenderableWidget(picker.searchField());
		}
		if (porthole != null && porthole.showNavigation()) {
			addRenderableWidget(porthole.navigation().create(font, panel));
		}
	}

	/**
	 * Wall editors, diagonal ones included, send WallAppearancePayload with walls and frames. The
	 * base editor sends FinishPayload with texture, layout and faces. Slabs and stairs send
	 * ShapeAppearancePayload with the side texture and stair tread and roll.
	 */
	private void send() {
		if (wallState != null) {
			PacketDistributor.sendToServer(new WallAppearancePayload(menu.tile.getBlockPos(), menu.containerId, NativeWallDialog.appearance(wallState), wallState.walls, wallState.frames));
		} else if (shapeState == null) {
			PacketDistributor.sendToServer(new FinishPayload(menu.tile.getBlockPos(), state.mainTexture, state.layout, state.facesEnabled, state.faces()));
		} else {
			PacketDistributor.sendToServer(new ShapeAppearancePayload(menu.tile.getBlockPos(), menu.containerId, new ProgrammableShapeEntity.Appearance(state, shapeState.sideTexture, new StairState(shapeState.tread, shapeState.roll))));
		}
	}

	/**
	 * direction is 1 for a left click and -1 for a right click. The texture-join (240), close
	 * (100) and corner ids are handled before any editor sees them. The picker's inventory is
	 * closed first for every action.
	 */
	public void action(int id, int direction) {
		if (picker != null) picker.closeInventory();
		if (id == 240) {
			textureJoin = textureJoin.cycleDirection(direction);
			if (porthole != null) porthole.textureJoinChanged(textureJoin);
			PacketDistributor.sendToServer(new TextureJoinPayload(menu.tile.getBlockPos(), menu.containerId, textureJoin.direction, textureJoin.parity));
			rebuild(false);
			return;
		}
		if (id == 100) {
			onClose();
			return;
		}
		if (id == CORNER_SIZE || id == CORNER_SLOPE) {
			cornerAction(id, direction);
			return;
		}
		if (porthole != null) {
			porthole.action(id, direction);
			return;
		}
		if (diagonal != null) {
			diagonal = diagonal.action(id, direction);
			wallState = diagonal.wall;
			state = wallState.base.housing;
			if (DiagonalWallDialog.geometryOperation(id)) {
				WallSettings walls = wallState.walls;
				// The height mode is 2 for half height, 1 for full width and 0 otherwise.
				// halfHeight wins when both are set.
				PacketDistributor.sendToServer(new DiagonalGeometryPayload(menu.tile.getBlockPos(), menu.containerId, walls.halfHeight ? 2 : walls.fullWidth ? 1 : 0, walls.fill, walls.join, Direction.from3DDataValue(diagonal.facing), diagonal.inverted));
			} else if (id == 103) {
				send();
			}
			// Diagonal actions rebuild and return here, so they skip the send rule below.
			rebuild(true);
			return;
		}
		if (wallState != null) {
			wallState = wallState.action(id, direction);
			state = wallState.base.housing;
		} else if (shapeState == null) state = state.action(id, direction);
		else {
			shapeState = shapeState.action(id, direction);
			state = shapeState.housing;
		}
		// Only these ids send the change. Ids 128 and 131 send only when a slab or stair is open.
		if (id == 103 || id == 106 || id == 108 || (shapeState != null && (id == 128 || id == 131))) send();
		rebuild(true);
	}

	/**
	 * cornerSize is -1 unless the block is a sloped corner wall. Bits 4 and 8 of cornerMetadata
	 * are sent as two flags.
	 */
	private int cornerSize = -1, cornerMetadata;

	/**
	 * These ids are sent to cornerAction before the porthole and wall editors can claim them.
	 */
	static final int CORNER_SIZE = 272, CORNER_SLOPE = 273;

	/**
	 * Sends CornerGlassGeometryPayload, then copies the size into wallState's first two wall
	 * flags. Size 2 gives true and true, size 1 gives true and false, and size 0 gives false and
	 * false. Fill, join and porthole settings are kept.
	 */
	private void cornerAction(int id, int direction) {
		if (id == CORNER_SIZE) cornerSize = DiagonalCornerRules.nextSize(cornerSize, direction);
		else cornerMetadata = DiagonalCornerRules.toggleSlope(cornerMetadata, cornerSize);
		PacketDistributor.sendToServer(new CornerGlassGeometryPayload(menu.tile.getBlockPos(), menu.containerId, cornerSize, (cornerMetadata & 4) != 0, (cornerMetadata & 8) != 0));
		WallSettings walls = wallState.walls;
		wallState = wallState.withWalls(new WallSettings(cornerSize != 0, cornerSize == 2, walls.fill, walls.join, walls.joinPortholes, walls.portholeShape));
		rebuild(false);
	}

	/**
	 * Called back by the picker. Every editor except the porthole sends right away. The rebuild
	 * does not recentre, so the list stays where the player left it.
	 */
	public void choose(int choice) {
		if (porthole != null) {
			porthole.choose(choice);
			return;
		}
		if (diagonal != null) {
			diagonal = diagonal.choose(choice);
			wallState = diagonal.wall;
			state = wallState.base.housing;
			send();
			rebuild(false);
			return;
		}
		if (wallState != null) {
			wallState = wallState.choose(choice);
			state = wallState.base.housing;
		} else if (shapeState == null) state = state.choose(choice);
		else {
			shapeState = shapeState.choose(choice);
			state = shapeState.housing;
		}
		send();
		rebuild(false);
	}

	public static final int CUSTOM_ROW = Integer.MIN_VALUE;

	@Override
	public boolean mouseClicked(double mouseX, double mouseY, int button) {
		// Left click triggers any enabled control. Right click only triggers controls that cycle
		// backwards, such as texture join, corner rows, porthole reverse options, diagonal
		// geometry, 103, 106 and slab/stair 131. The hit test includes the top-left edge but not
		// the right or bottom edge.
		if (button == 0 || button == 1) for (DialogControl control : controls) if (control.enabled && (button == 0 || control.id == 240 || control.id == CORNER_SIZE || control.id == CORNER_SLOPE || (porthole != null && porthole.reverseOption(control.id)) || (diagonal != null && DiagonalWallDialog.geometryOperation(control.id)) || control.id == 106 || control.id == 103 || (shapeState != null && control.id == 131)) && mouseX >= control.x && mouseX < control.x + control.width && mouseY >= control.y && mouseY < control.y + control.height) {
			// The tread slider gets the click through super, so it can start a drag rather than
			// run action.
			if (shapeState != null && control.id == 130) return button == 0 && super.mouseClicked(mouseX, mouseY, button);
			action(control.id, button == 1 ? -1 : 1);
			return true;
		}
		// Clicks that miss every control go to the picker, then to the default handling.
		return (picker != null && picker.click(mouseX, mouseY, button)) || super.mouseClicked(mouseX, mouseY, button);
	}

	@Override
	public boolean keyPressed(int key, int scan, int modifiers) {
		return (picker != null && picker.keyPressed(key, scan, modifiers)) || super.keyPressed(key, scan, modifiers);
	}

	@Override
	public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
		// A focused slider's drag comes before the picker's scrollbar drag.
		return NativeIntegerSlider.dragFocused(getFocused(), mouseX, mouseY, button, dragX, dragY) || ((picker != null && picker.drag(mouseX, mouseY)) || super.mouseDragged(mouseX, mouseY, button, dragX, dragY));
	}

	@Override
	public boolean mouseReleased(double mouseX, double mouseY, int button) {
		// Both the slider and the picker drag are released on every mouse-up, even when the
		// pointer is outside them.
		NativeIntegerSlider.releaseFocused(getFocused(), mouseX, mouseY, button);
		if (picker != null) picker.release();
		return super.mouseReleased(mouseX, mouseY, button);
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
		return (picker != null && picker.wheel(mouseX, mouseY, deltaY)) || super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
	}

	@Override
	public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
		// Darkens the world with a translucent gradient, then draws the panel. That is why
		// renderBg is called from here.
		graphics.fillGradient(0, 0, width, height, 0xC0101010, 0xD0101010);
		renderBg(graphics, partial, mouseX, mouseY);
	}

	@Override
	protected void renderBg(GuiGraphics graphics, float partial, int mouseX, int mouseY) {
		NativeDialogVisuals.panel(graphics, font, title, panel.left, panel.top, panel.width, panel.height, WallVariantDialog.SHELL);
		// Shown when the selected index is past the built-in catalog and renderChoice returns 0.
		// The text is right-aligned 12 pixels inside the panel edge.
		if (picker != null && selectedTexture() >= ModernFinishCatalog.ENTRIES.size() && ModernFinishCatalog.renderChoice(selectedTexture()) == 0) graphics.drawString(font, "Saved artwork unavailable", panel.left + panel.width - font.width("Saved artwork unavailable") - 12, panel.top + 8, 0xFFFFCF70, false);
		if (picker != null) picker.render(graphics, mouseX, mouseY);
		if (porthole != null && porthole.showNavigation()) porthole.navigation().label(graphics, font, panel);
	}

	@Override
	protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {}

	@Override
	public boolean isPauseScreen() { return false; }
}
