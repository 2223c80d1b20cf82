/*
 * Decides whether a player may use a canopy's settings menu, and opens it. `open` resolves the hit
 * block to its owner and then calls `usable`. `usable` checks that the owner is live, drawn and
 * within reach, and on the server opens the menu with the owner's position as extra data for the
 * client.
 */
package com.evmevel.neoforge.canopy;

import com.evmevel.neoforge.NativeConfigurationAccess;
import com.evmevel.neoforge.redstone.NativeRedstoneChannels;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class NativeCanopyMenus {
	private NativeCanopyMenus() {}

	public static boolean usable(Player player, NativeCanopyEntity owner) {
		var level = owner.getLevel();
		if(level instanceof ServerLevel server && !server.getServer().isSameThread()) return false;
		// On the server, preparation runs before the checks so that the publication and its
		// geometry bounds are current.
		if(level instanceof ServerLevel && owner.available() && NativeCanopyLifecycle.installed(owner))
			NativeCanopyLifecycle.prepare(owner);
		if(level == null || player.level() != level || !player.isAlive() || player.isSpectator()
				|| !owner.available() || !NativeCanopyLifecycle.installed(owner)
				|| NativeCanopyLifecycle.owner(owner) != owner || !owner.publication().draws()
				|| owner.publication().geometry() == null) return false;
		if(level instanceof ServerLevel server && (!server.getServer().isSameThread()
				|| !NativeRedstoneChannels.open(server))) return false;
		BlockPos pos = owner.getBlockPos();
		// The limit of 64 is a squared distance, so the eye must be within 8 blocks of the nearest
		// point of the canopy's bounds.
		return distanceSq(player.getEyePosition(), owner.publication().geometry().bounds()) <= 64
				&& level.mayInteract(player, pos)
				&& player.mayUseItemAt(pos, Direction.UP, player.getMainHandItem());
	}

	/** Squared distance from the eye to the nearest point of the box. */
	public static double distanceSq(Vec3 eye, AABB box) {
		// Each axis gap is zero when the eye lies within the box on that axis. For example, with
		// eye x=10 and a box spanning 2 to 5, the result is max(-8, max(0, 5)) = 5.
		double x = Math.max(box.minX - eye.x, Math.max(0, eye.x - box.maxX));
		double y = Math.max(box.minY - eye.y, Math.max(0, eye.y - box.maxY));
		double z = Math.max(box.minZ - eye.z, Math.max(0, eye.z - box.maxZ));
		return x * x + y * y + z * z;
	}

	public static boolean open(Player player, Level level, BlockPos hit,
			MenuType<NativeCanopyMenu> type) {
		if(type == null || !NativeConfigurationAccess.canConfigure(player)) return false;
		if(level instanceof ServerLevel server && !server.getServer().isSameThread()) return false;
		NativeCanopyEntity member = NativeCanopyLifecycle.at(level, hit);
		if(member == null) return false;
		NativeCanopyEntity owner = NativeCanopyLifecycle.owner(member);
		if(!usable(player, owner)) return false;
		// The owner's position is written as extra data so the client-side menu constructor can
		// find the same owner.
		if(player instanceof ServerPlayer serverPlayer) serverPlayer.openMenu(new SimpleMenuProvider(
				(id, inventory, ignored) -> new NativeCanopyMenu(type, id, owner),
				owner.getBlockState().getBlock().getName()),
				(RegistryFriendlyByteBuf buffer) -> buffer.writeBlockPos(owner.getBlockPos()));
		// On the client this returns true without opening anything.
		return true;
	}
}
