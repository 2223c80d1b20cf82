/*
 * Tracks canopy block entities and their links: it looks up live hosts, follows anchor and pair
 * links to find a group's owner, and merges or splits side-by-side canopies. `at` is the lookup
 * used throughout; on a server it must run on the server thread. `prepare` builds draw geometry
 * through a per-level cache, and the level unload event drops that cache. On the client, removal
 * is reported through a callback that a client module installs with `clientRetirement`.
 */
package com.evmevel.neoforge.canopy;

import com.evmevel.persistence.CanopySettingsData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.LevelEvent;

@EventBusSubscriber(modid = "evmevel")
public final class NativeCanopyLifecycle {
	private NativeCanopyLifecycle() {}

	/**
	 * Starts as a no-op so that client-only removal has no effect until a client hook is
	 * installed.
	 */
	private static BiConsumer<Level, BlockPos> CLIENT_RETIRE = (world, pos) -> {};

	public static void clientRetirement(BiConsumer<Level, BlockPos> retire) { CLIENT_RETIRE = Objects.requireNonNull(retire); }

	/**
	 * Only acts for a self-anchored or unanchored root. It reports the pair owner first and then
	 * the host; with no pair it reports the host position twice.
	 */
	static void retireClientRoot(NativeCanopyEntity host) {
		var world = host.getLevel();
		if(world == null || !world.isClientSide) return;
		NativeCanopyLinks links = host.links();
		if(links.anchor() != null && !links.anchor().equals(host.getBlockPos())) return;
		CLIENT_RETIRE.accept(world, links.pair() == null ? host.getBlockPos() : links.pair());
		CLIENT_RETIRE.accept(world, host.getBlockPos());
	}

	static void clientRemoving(NativeCanopyEntity host) {
		Level level = host.getLevel();
		if(level == null || !level.isClientSide) return;
		BlockPos pos = host.getBlockPos();
		ChunkAccess chunk = level.getChunkSource().getChunk(pos.getX() >> 4, pos.getZ() >> 4, ChunkStatus.FULL, false);
		// The chunk is fetched without loading it. Retirement happens only when a loaded full
		// chunk shows a different block at this position, so an unloaded or partial chunk does not
		// count as removal.
		if(chunk instanceof LevelChunk full && !full.getBlockState(pos).is(host.getBlockState().getBlock())) retireClientRoot(host);
	}

	/**
	 * Weak keys let an unloaded level be collected even if the unload event is missed. The map is
	 * synchronized because the client and server levels can share it.
	 */
	private static final Map<Level, NativeCanopyGeometry.Cache> PHYSICAL =
			Collections.synchronizedMap(new WeakHashMap<>());

	public static NativeCanopyEntity at(Level level, BlockPos pos) {
		if(level == null) return null;
		// Server lookups are refused off the server thread instead of returning a stale or racy
		// result.
		if(level instanceof ServerLevel server && !server.getServer().isSameThread())
			throw new IllegalStateException("Canopy preparation requires owning thread");
		// Server lookups only see chunks that are already loaded
		var chunk = level instanceof ServerLevel server
				? server.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4)
				: level.getChunkSource().getChunk(pos.getX() >> 4, pos.getZ() >> 4, ChunkStatus.FULL, false);
		// Returns null when the chunk is not loaded, not full, or holds no live canopy entity at
		// this position.
		if(!(chunk instanceof LevelChunk full)) return null;
		BlockEntity entity = full.getBlockEntities().get(pos);
		return entity instanceof NativeCanopyEntity host && !host.isRemoved() ? host : null;
	}

	/**
	 * Identity comparison rejects a stale entity object that has been replaced at the same
	 * position.
	 */
	public static boolean installed(NativeCanopyEntity host) { return at(host.getLevel(), host.getBlockPos()) == host; }

	public static void prepare(NativeCanopyEntity host) {
		// Skips hosts that have nothing pending or are no longer the live entity at their
		// position.
		if(!host.pending() || !installed(host)) return;
		if(host.topologyPending() && host.available() && host.publication().draws())
			host.contacts(NativeCanopyTopology.resolve(host));
		// The publication is read only after any topology update, so the new publication starts
		// from the current state.
		var previous = host.publication();
		if(host.available() && previous.draws()) {
			var pos = host.getBlockPos();
			// The cache is created lazily per level with a capacity argument of 1L << 24
			// (16,777,216).
			var cache = PHYSICAL.computeIfAbsent(host.getLevel(), unused -> new NativeCanopyGeometry.Cache(1L << 24));
			var geometry = cache.prepare(previous.visual(), previous.progress(), pos.getX(), pos.getY(), pos.getZ());
			host.prepared(new NativeCanopyEntity.Publication(previous.visual(), geometry, previous.progress(),
					previous.targetOpen(), previous.waiting(), true, true, false));
		} else {
			// Hosts that are unavailable or not drawn publish without geometry and keep their own
			// draw and inert flags.
			host.prepared(new NativeCanopyEntity.Publication(previous.visual(), null, previous.progress(),
					previous.targetOpen(), previous.waiting(), previous.draws(), true, host.inert()));
		}
	}

	/**
	 * Follows the anchor one step only. The target is accepted only if it is the same block type,
	 * so a broken link falls back to the host itself.
	 */
	public static NativeCanopyEntity constituent(NativeCanopyEntity host) {
		BlockPos anchor = host.links().anchor();
		if(anchor == null || anchor.equals(host.getBlockPos())) return host;
		NativeCanopyEntity candidate = at(host.getLevel(), anchor);
		return sameBlock(host, candidate) ? candidate : host;
	}

	/**
	 * Resolves the constituent first, then follows its pair one step with the same block-type
	 * check.
	 */
	public static NativeCanopyEntity owner(NativeCanopyEntity host) {
		NativeCanopyEntity member = constituent(host);
		BlockPos pair = member.links().pair();
		if(pair == null || pair.equals(member.getBlockPos())) return member;
		NativeCanopyEntity candidate = at(member.getLevel(), pair);
		return sameBlock(member, candidate) ? candidate : member;
	}

	private static boolean sameBlock(NativeCanopyEntity a, NativeCanopyEntity b) {
		return b != null && a.getBlockState().is(b.getBlockState().getBlock());
	}

	/**
	 * Walks clockwise from the owner across the joined width. For example, with an owner facing
	 * north at x=5 and width 3, it scans x=5, 6 and 7. A cell is kept only if it anchors itself
	 * and either is the owner or names the owner as its pair.
	 */
	static List<NativeCanopyEntity> members(NativeCanopyEntity host) {
		NativeCanopyEntity root = owner(host);
		List<NativeCanopyEntity> result = new ArrayList<>();
		int width = root.links().pair() == null ? 1 : root.links().joinedWidth();
		for(int i = 0; i < width; i++) {
			NativeCanopyEntity member = at(root.getLevel(), root.getBlockPos().relative(root.facing().getClockWise(), i));
			if(sameBlock(root, member) && constituent(member) == member
					&& (member == root || root.getBlockPos().equals(member.links().pair())))
				result.add(member);
		}
		return result;
	}

	/**
	 * Only self-anchored, closed and fully retracted canopy kinds can join. Both sides are tried,
	 * so a host can merge left and then right in one call.
	 */
	public static void tryPair(NativeCanopyEntity host) {
		if(!host.available() || !installed(host) || !(host.kind().equals("canopy") || host.kind().equals("long_canopy"))
				|| constituent(host) != host) return;
		NativeCanopyEntity root = owner(host);
		if(root.links().open() || root.links().progress() != 0) return;
		CanopySettingsData data = host.settings().data();
		Direction facing = host.facing();
		for(Direction direction : new Direction[] {facing.getCounterClockWise(), facing.getClockWise()}) {
			// The left neighbour is one block counter-clockwise. The right neighbour lies past the
			// root's current width; for example, a root at x=5 with width 2 facing north checks
			// x=4 and x=7.
			BlockPos edge = root.getBlockPos().relative(
					direction, direction == facing.getCounterClockWise() ? 1 : root.width());
			NativeCanopyEntity adjacent = at(host.getLevel(), edge);
			if(!sameBlock(host, adjacent) || !adjacent.available() || constituent(adjacent) != adjacent
					|| adjacent.facing() != facing) continue;
			CanopySettingsData otherData = adjacent.settings().data();
			// The slide direction only has to match when motion is 0.
			if(otherData.mount != data.mount || otherData.motion != data.motion
					|| (data.motion == 0 && otherData.slideForward != data.slideForward)
					|| otherData.angle != data.angle) continue;
			NativeCanopyEntity other = owner(adjacent);
			if(other == root || !other.available() || other.links().open() || other.links().progress() != 0
					|| root.width() + other.width() > 9) continue;
			List<NativeCanopyEntity> group = members(root);
			group.addAll(members(other));
			// The counter-clockwise group's root becomes the new pair target, which keeps the
			// owner at the leftmost cell that `members` scans from.
			NativeCanopyEntity left = direction == facing.getCounterClockWise() ? other : root;
			for(NativeCanopyEntity member : group)
				member.stageLinks(member.links().withPair(left.getBlockPos(), group.size()));
			// All links are staged before any change is announced, so no member is notified while
			// the group is half-updated.
			for(NativeCanopyEntity member : group) member.notifyChanged();
			// Moving `root` to `left` lets the second direction test against the merged group.
			root = left;
		}
	}

	/**
	 * Returns null when the hit cannot be resolved to an available, installed constituent.
	 */
	public static NativeCanopyEntity unpairForRemoval(NativeCanopyEntity hit) {
		NativeCanopyEntity base = constituent(hit);
		if(!base.available() || !installed(base)) return null;
		NativeCanopyEntity root = owner(base);
		// The removed base is marked first and then skipped explicitly when the survivors try to
		// re-pair.
		base.markRemoving();
		if(root.links().pair() != null) {
			List<NativeCanopyEntity> group = members(root);
			// Each survivor is reset to an unpaired, closed state with width 1 and progress 0,
			// which satisfies the closed-and-retracted rule in `tryPair`.
			for(NativeCanopyEntity member : group) member.stageLinks(member.links().unpairedClosed());
			for(NativeCanopyEntity member : group) member.notifyChanged();
			for(NativeCanopyEntity member : group) if(member != base) tryPair(member);
		}
		return base;
	}

	@SubscribeEvent
	public static void unload(LevelEvent.Unload event) {
		// The cache is cleared as well as removed, so its contents are released at once.
		var cache = PHYSICAL.remove(event.getLevel());
		if(cache != null) cache.clear();
	}
}
