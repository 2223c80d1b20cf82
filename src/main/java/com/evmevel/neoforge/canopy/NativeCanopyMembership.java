/*
 * Checks on the server whether a canopy's links still match the world and removes or unlinks what
 * no longer fits. `repair` removes a helper cell whose anchor no longer claims it, unpairs a group
 * whose pair links disagree, and tears down a root whose footprint cells are missing or taken.
 * Cells in unloaded chunks are skipped, so a partly loaded canopy is never judged broken.
 */
package com.evmevel.neoforge.canopy;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class NativeCanopyMembership {
	private NativeCanopyMembership() {}

	private static boolean loaded(ServerLevel world, BlockPos pos) {
		return world.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) != null;
	}

	/**
	 * The match requires both the entity and the world block at `pos` to be the owner's block
	 * type.
	 */
	private static NativeCanopyEntity member(NativeCanopyEntity owner, BlockPos pos) {
		var found = NativeCanopyLifecycle.at(owner.getLevel(), pos);
		return found != null && found.getBlockState().is(owner.getBlockState().getBlock())
				&& owner.getLevel().getBlockState(pos).is(owner.getBlockState().getBlock()) ? found : null;
	}

	/**
	 * Returns true only when it removed blocks.
	 */
	public static boolean repair(NativeCanopyEntity host) {
		if(!(host.getLevel() instanceof ServerLevel world) || !world.getServer().isSameThread()
				|| !host.available() || host.removing() || !NativeCanopyLifecycle.installed(host)) return false;
		var links = host.links();
		BlockPos pos = host.getBlockPos();
		BlockPos anchor = links.anchor();
		// This branch handles a helper cell anchored elsewhere.
		if(anchor != null && !anchor.equals(pos)) {
			if(!loaded(world, anchor)) return false;
			var parent = member(host, anchor);
			// An unavailable parent or an unanchored parent leaves the helper untouched.
			if(parent != null && (!parent.available() || parent.links().anchor() == null)) return false;
			// The helper is kept if its self-anchored parent's footprint still includes this
			// position.
			if(parent != null && anchor.equals(parent.links().anchor())
					&& NativeCanopyFootprint.cells(parent.kind(), anchor, parent.facing(), parent.settings(), parent.links()).contains(pos))
				return false;
			host.removing(true); world.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
			return true;
		}
		BlockPos pair = links.pair();
		if(pair != null) {
			NativeCanopyEntity owner = member(host, pair);
			// A pair counts as broken only when its chunk is loaded and the owner is missing,
			// faces another way or does not pair to itself.
			boolean broken = loaded(world, pair) && (owner == null || owner.available()
					&& (owner.facing() != host.facing() || !pair.equals(owner.links().pair())));
			// When this host is the owner, each loaded cell to its right across the joined width
			// must also point back to it.
			if(pair.equals(pos)) for(int i = 1; i < links.joinedWidth(); i++) {
				BlockPos right = pos.relative(host.facing().getClockWise(), i);
				if(loaded(world, right)) {
					NativeCanopyEntity other = member(host, right);
					if(other == null || other.available() && (other.facing() != host.facing()
							|| !pos.equals(other.links().pair()))) broken = true;
				}
			}
			if(broken) {
				var members = NativeCanopyLifecycle.members(host);
				for(var other : members) other.stageLinks(other.links().unpairedClosed());
				for(var other : members) other.notifyChanged();
			}
		}
		// An unanchored host with no saved footprint has no cells to verify.
		if(anchor == null && !links.savedFootprint()) return false;
		List<BlockPos> cells = NativeCanopyFootprint.cells(host.kind(), pos, host.facing(), host.settings(), host.links());
		for(BlockPos cell : cells) {
			// A released helper is identified by its index in `cells`.
			if(!host.links().released().isEmpty() && host.links().released().contains(cells.indexOf(cell))
					|| !loaded(world, cell)) continue;
			var other = member(host, cell);
			if(other != null && !other.available()) continue;
			boolean rootLegacy = other == host && anchor == null;
			// A cell held by something not anchored here invalidates the whole canopy
			if(other != null && (rootLegacy || pos.equals(other.links().anchor()))) continue;
			// Removes the canopy's cells first, then removes the host itself if it is still
			// installed.
			NativeCanopyRemoval.remove(host, host.getBlockState(), pos,
					(level, target) -> level.setBlock(target, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL));
			if(NativeCanopyLifecycle.at(world, pos) == host) {
				host.removing(true);
				world.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
			}
			return true;
		}
		return false;
	}
}
