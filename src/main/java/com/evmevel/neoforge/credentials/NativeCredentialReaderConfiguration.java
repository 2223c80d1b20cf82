/*
 * Opens the reader's configuration menu and returns whether the click counts as handled. The
 * server also requires its own thread and NativeRedstoneChannels.open, and writes the position so
 * the client menu can find the entity.
 */
package com.evmevel.neoforge.credentials;

import com.evmevel.neoforge.NativeConfigurationAccess;
import com.evmevel.neoforge.redstone.NativeRedstoneChannels;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.Level;

public final class NativeCredentialReaderConfiguration {
	private NativeCredentialReaderConfiguration() {}

	public static boolean open(Player player, Level level, BlockPos pos, MenuType<NativeCredentialReaderMenu> type) {
		// Since && binds tighter than ||, the thread and channel checks apply only to a
		// ServerLevel, and an inert reader is refused only on the server.
		if (type == null || level instanceof ServerLevel server
			&& (!server.getServer().isSameThread() || !NativeRedstoneChannels.open(server))
			|| !NativeConfigurationAccess.canEditDialog(player, level, pos)
			|| !(level.getBlockEntity(pos) instanceof NativeCredentialReaderEntity owner)
			|| owner.isRemoved() || owner.inert() && !level.isClientSide)
			return false;
		if (player instanceof ServerPlayer serverPlayer)
			serverPlayer.openMenu(new SimpleMenuProvider((id, inventory, ignored) ->
				new NativeCredentialReaderMenu(type, id, owner), owner.getBlockState().getBlock().getName()), buffer -> buffer.writeBlockPos(pos));
		return true;
	}
}
