/*
 * Opens the engine configuration menu and applies a validated Draft of edits to an engine's
 * redstone light settings. open checks that the position is loaded, the engine is available and
 * the player may edit it before opening a menu on the server. apply has two paths. A shape that
 * differs from the block's own goes straight to NativePropulsionShape. Otherwise the edits are
 * written as successive setting replacements through edit(), either across the connected group or
 * on the single engine, and the service is flushed after each batch and at the end.
 */
package com.evmevel.neoforge.propulsion;

import com.evmevel.neoforge.NativeConfigurationAccess;
import com.evmevel.persistence.RedstoneLightData;
import com.evmevel.propulsion.PropulsionDefinition;
import com.evmevel.redstone.ChannelList;

import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.Level;

public final class NativePropulsionConfiguration {
	private NativePropulsionConfiguration() {
	}

	public static boolean open(Player player, Level world, BlockPos pos, MenuType<NativePropulsionMenu> type) {
		// All checks run on both sides. The client returns true after passing them and leaves
		// opening the menu to the server.
		if (type == null || !NativePropulsionService.loaded(world, pos) || !(world.getBlockEntity(pos) instanceof NativePropulsionEntity owner)
				|| !owner.available() || !NativeConfigurationAccess.canEdit(player, owner)) return false;
		if (world.isClientSide) return true;
		if (player instanceof ServerPlayer server) {
			// The menu is built with the owner entity and titled with the block's name, and the
			// block position is sent along with the open request.
			server.openMenu(new SimpleMenuProvider((id, inventory, actor) -> new NativePropulsionMenu(type, id, owner), owner.getBlockState().getBlock().getName()), pos);
			return true;
		}
		return false;
	}

	public record Draft(ChannelList channels, boolean updateParticles, int particleLevel,
			boolean updateJoin, boolean join, boolean updateSide, int sideTexture,
			boolean updateShape, int shape, boolean inverted, boolean analog, int threshold) {
		public Draft {
			// Valid ranges are particleLevel 0..3, shape 0..2 and threshold 0..15, with
			// sideTexture non-negative and a non-null channel list. Anything else fails
			// construction.
			if (channels == null || particleLevel < 0 || particleLevel > 3 || sideTexture < 0
					|| shape < 0 || shape > 2 || threshold < 0 || threshold > 15) {
				throw new IllegalArgumentException("Invalid engine edit");
			}
		}
	}

	static boolean apply(NativePropulsionEntity selected, Draft draft, Player player) {
		if (!(selected.getLevel() instanceof ServerLevel) || !selected.available() || !NativePropulsionService.installed(selected)) return false;
		PropulsionDefinition definition = ((NativePropulsionBlock) selected.getBlockState().getBlock()).definition();
		// A shape different from the current one is handled entirely by
		// NativePropulsionShape.configure, and no other draft field is applied in this call. The
		// check at the end of the method is therefore reached only with an unchanged shape.
		if (draft.updateShape && draft.shape != definition.shape) {
			return NativePropulsionShape.configure(selected, draft.shape, player);
		}
		// Connectable engines apply edits group-wide in a fixed order: inverted, then analog and
		// threshold, then channels, then the optional particle, join and side edits. The first two
		// edits each recompute the group. The rest share one freshly recomputed list.
		if (definition.maxConnected > 0) {
			edit(group(selected), d -> copy(d, d.channel, d.particleLevel, draft.inverted, d.analog, d.particleThreshold, d.join, d.sideTexture), null);
			edit(group(selected), d -> copy(d, d.channel, d.particleLevel, d.inverted, draft.analog, draft.threshold, d.join, d.sideTexture), null);
			List<NativePropulsionEntity> peers = group(selected);
			// Every peer takes the first listed channel as its channel and stores the full draft
			// list.
			edit(peers, d -> copy(d, draft.channels.first(), d.particleLevel, d.inverted, d.analog, d.particleThreshold, d.join, d.sideTexture), draft.channels);
			if (draft.updateParticles) edit(peers, d -> copy(d, d.channel, draft.particleLevel, d.inverted, d.analog, d.particleThreshold, d.join, d.sideTexture), null);
			if (draft.updateJoin) edit(peers, d -> copy(d, d.channel, d.particleLevel, d.inverted, d.analog, d.particleThreshold, draft.join, d.sideTexture), null);
			if (draft.updateSide) edit(peers, d -> copy(d, d.channel, d.particleLevel, d.inverted, d.analog, d.particleThreshold, d.join, draft.sideTexture), null);
		} else {
			// A standalone engine gets its channel, its optional particle level and its optional
			// side texture in one replacement.
			edit(List.of(selected), d -> copy(d, draft.channels.first(), draft.updateParticles ? draft.particleLevel : d.particleLevel, d.inverted, d.analog, d.particleThreshold, d.join, draft.updateSide ? draft.sideTexture : d.sideTexture), draft.channels);
		}
		// The selected engine always ends with the draft's inverted, analog and threshold values,
		// even after the group edits above.
		edit(List.of(selected), d -> copy(d, d.channel, d.particleLevel, draft.inverted, draft.analog, draft.threshold, d.join, d.sideTexture), null);
		if (draft.updateShape && !definition.family.isEmpty()) {
			// Family engines re-run shape configuration with their current shape. Join is then
			// reapplied unless that shape is the wedge, shape 2.
			if (!NativePropulsionShape.configure(selected, draft.shape, player)) return false;
			if (draft.updateJoin && draft.shape != 2) edit(List.of(selected), d -> copy(d, d.channel, d.particleLevel, d.inverted, d.analog, d.particleThreshold, draft.join, d.sideTexture), null);
		}
		NativePropulsionService.flush(selected.getLevel());
		return true;
	}

	private static List<NativePropulsionEntity> group(NativePropulsionEntity selected) {
		// Membership is refreshed before it is read, so the list reflects the group as it stands
		// after the previous edit.
		NativePropulsionService.refresh(selected);
		return NativePropulsionService.members(selected);
	}

	private static void edit(List<NativePropulsionEntity> peers, UnaryOperator<RedstoneLightData> change, ChannelList channels) {
		for (NativePropulsionEntity peer : peers) {
			NativeRedstoneLightSettings before = peer.settings();
			// A null channel list keeps each peer's existing list. Only the data part changes.
			peer.installSettings(new NativeRedstoneLightSettings(change.apply(before.data()), channels == null ? before.channels() : channels));
		}
		// There is one flush per batch, using the first peer's level; an empty list flushes
		// nothing.
		if (!peers.isEmpty()) NativePropulsionService.flush(peers.get(0).getLevel());
	}

	private static RedstoneLightData copy(RedstoneLightData d, int channel, int particles, boolean inverted,
			boolean analog, int threshold, boolean join, int side) {
		// channelSignal, channelLevel, manualOn and initialized are always carried over unchanged
		// from the source data.
		return new RedstoneLightData(channel, d.channelSignal, d.channelLevel, d.manualOn, particles,
				d.initialized, inverted, analog, threshold, join, side);
	}
}
