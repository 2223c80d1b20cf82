/*
 * Slotless container menu that ties a player's open glass dialog to one glass block entity, plus
 * static handlers for edit payloads. Each handler first calls editing, which accepts an edit only
 * on the server thread, for a player allowed to configure, whose open menu matches the payload's
 * window id and position and is still valid. The handler then builds new settings, replacing only
 * the fields the payload covers.
 */
package com.evmevel.neoforge.glass;

import com.evmevel.neoforge.NativeConfigurationAccess;
import com.evmevel.neoforge.shape.PanelPlayback;
import com.evmevel.persistence.ProgrammableGlassSettings;
import com.evmevel.render.DiagonalCornerRules;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class NativeGlassMenu extends AbstractContainerMenu {
	public final NativeGlassEntity tile;

	private final NativeGlassBlock block;

	public NativeGlassMenu(MenuType<?> type, int id, NativeGlassEntity tile) {
		super(type, id);
		this.tile = Objects.requireNonNull(tile);
		// The block is remembered so stillValid fails once a different block occupies the
		// position.
		block = (NativeGlassBlock) tile.getBlockState().getBlock();
	}

	public NativeGlassMenu(MenuType<?> type, int id, Inventory inventory, BlockPos pos) {
		this(type, id, require(inventory.player, pos));
	}

	/**
	 * Throws when the chunk is not loaded or holds no glass entity, so the menu never exists
	 * without a tile.
	 */
	private static NativeGlassEntity require(Player player, BlockPos pos) {
		if (!player.level().hasChunkAt(pos)
				|| !(player.level().getBlockEntity(pos) instanceof NativeGlassEntity tile))
			throw new IllegalArgumentException("Missing loaded Glass");
		return tile;
	}

	@Override
	public boolean stillValid(Player player) {
		return tile.available() && tile.getBlockState().getBlock() == block
				&& NativeConfigurationAccess.canEditDialog(player, tile);
	}

	@Override
	public ItemStack quickMoveStack(Player player, int slot) {
		// There are no slots, so shift-clicking never moves anything.
		return ItemStack.EMPTY;
	}

	public static NativeGlassMenu editing(ServerPlayer player, BlockPos pos, int window) {
		return player.getServer().isSameThread() && NativeConfigurationAccess.canConfigure(player)
				&& player.containerMenu instanceof NativeGlassMenu menu
				&& menu.containerId == window && menu.tile.getBlockPos().equals(pos) && menu.stillValid(player)
				? menu : null;
	}

	public static boolean apply(ServerPlayer player, GlassSettingsPayload edit) {
		NativeGlassMenu menu = editing(player, edit.pos(), edit.window());
		if (menu == null || !edit.valid())
			return false;
		NativeGlassSettings old = menu.tile.settings();
		ProgrammableGlassSettings before = old.glass();
		// Stretch is on for every layout except 1, size is capped at 1 inside the glass settings
		// while the raw size goes to configure, and panel facing comes from the old settings.
		ProgrammableGlassSettings glass = new ProgrammableGlassSettings(edit.shade(), edit.material(),
				edit.layout(), edit.layout() != 1, edit.tint(), edit.framed(), Math.min(1, edit.size()),
				edit.join(), before.panelFacing, false);
		// Frames, vehicle display and navigation channels are kept; only glass and playback
		// change.
		return menu.tile.configure(new NativeGlassSettings(glass, old.frames(),
				new PanelPlayback(edit.mode(), edit.speed()), old.vehicleDisplay(),
				old.navigationChannels()), edit.size());
	}

	public static boolean corner(ServerPlayer player, CornerGlassGeometryPayload edit) {
		NativeGlassMenu menu = editing(player, edit.pos(), edit.window());
		if (menu == null || !edit.valid())
			return false;
		Level level = menu.tile.getLevel();
		BlockState state = menu.tile.getBlockState();
		// Only sloped corner glass accepts geometry edits.
		if (level == null || !(state.getBlock() instanceof NativeCornerGlassBlock corner) || !corner.sloped())
			return false;
		int metadata = DiagonalCornerRules.edited(NativeCornerGlassBlock.metadata(state),
				edit.inverted(), edit.far());
		BlockState next = corner.diagonalState(state, metadata, edit.size());
		// setBlock runs only when the state actually changed; true is returned either way.
		if (next != state)
			level.setBlock(edit.pos(), next, Block.UPDATE_ALL);
		return true;
	}

	public static boolean frames(ServerPlayer player, GlassFramePayload edit) {
		NativeGlassMenu menu = editing(player, edit.pos(), edit.window());
		if (menu == null || !GlassFramePayload.valid(edit.frames()))
			return false;
		NativeGlassSettings old = menu.tile.settings();
		// Size comes from the current block state, since frame edits do not carry one.
		return menu.tile.configure(new NativeGlassSettings(old.glass(), edit.frames(), old.playback(),
				old.vehicleDisplay(), old.navigationChannels()),
				menu.tile.getBlockState().getValue(NativeGlassBlock.SIZE));
	}
}
