/*
 * Tracks canopy closes that could not finish at once, per server world, and retries them when
 * something relevant changes. prepare asks the ramp reservations to clear a box around the owner.
 * If that is not READY, or the footprint restore fails, it records a Wait under the owner's
 * position, together with the cells that block it. Neighbor notifications on those cells, chunk
 * loads covering them and any ramp reservation change put waits into the retry set. The post-tick
 * handler drains that set, dropping waits whose owner is gone or no longer installed and asking
 * NativeCanopyControl to retry the rest.
 */
package com.evmevel.neoforge.canopy;

import com.evmevel.neoforge.fluid.NativeFluidWorld;
import com.evmevel.neoforge.ramp.NativeRampReservations;
import com.evmevel.neoforge.transfer.NativeTransferHolds;
import com.evmevel.persistence.CanopySettingsData;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/** Server close/tick/world-event service that tracks pending closes per world. */
@EventBusSubscriber(modid = "evmevel")
public final class NativeCanopyCloseService {
	/**
	 * Cap on recorded waits per world; a new position beyond it is refused, while a position
	 * already waiting can still be overwritten.
	 */
	private static final int LIMIT = 1024;
	/**
	 * Weak keys let a level's state go once the level is unreferenced; unload also removes it
	 * explicitly.
	 */
	private static final Map<ServerLevel, State> WORLDS = new WeakHashMap<>();

	public static final NativeCanopyControl.Access WORLD = new NativeCanopyControl.Access() {
		@Override
		public NativeCanopyControl.Close prepareClose(NativeCanopyEntity owner) {
			return prepare(owner);
		}
	};

	private NativeCanopyCloseService() {
	}

	static {
		// bindChanged returns the previously bound listener; when one exists it is rebound inside
		// a wrapper that calls it first and then this service, so neither listener is lost.
		var previous = NativeRampReservations.bindChanged((level, anchor) -> changed(level));

		if (previous != null) {
			NativeRampReservations.bindChanged((level, anchor) -> {
				previous.accept(level, anchor);
				changed(level);
			});
		}
	}

	private static boolean installed(NativeCanopyEntity owner) {
		// The pattern match and server-thread check come first, so the later checks run only on
		// the server thread of a ServerLevel.
		return owner.getLevel() instanceof ServerLevel level
				&& level.getServer().isSameThread()
				&& NativeFluidWorld.open(level)
				&& owner.available()
				&& NativeCanopyLifecycle.installed(owner);
	}

	private static void changed(ServerLevel level) {
		var state = WORLDS.get(level);

		if (state != null) {
			// A ramp change anywhere in the world may unblock any wait, so every waiting position
			// is queued for the next post-tick.
			state.retry.addAll(state.waits.keySet());
		}
	}

	public static NativeCanopyControl.Close prepare(NativeCanopyEntity owner) {
		if (!installed(owner) || !owner.publication().draws()) {
			return NativeCanopyControl.Close.REFUSED;
		}

		ServerLevel level = (ServerLevel) owner.getLevel();
		var state = WORLDS.computeIfAbsent(level, ignored -> new State());

		// Drops any earlier wait for this position, so a READY result leaves nothing stale;
		// otherwise a fresh wait is stored below.
		state.waits.remove(owner.getBlockPos());

		var blockers = new HashSet<BlockPos>();

		for (NativeCanopyEntity member : NativeCanopyLifecycle.members(owner)) {
			var cells = NativeCanopyFootprint.cells(
					member.kind(), member.getBlockPos(), member.facing(), member.settings(), member.links());

			// Released link indices point into the footprint cell list; indices outside it are
			// skipped rather than failing.
			for (int index : member.links().released()) {
				if (index >= 0 && index < cells.size()) {
					blockers.add(cells.get(index));
				}
			}
		}

		// Example: width 3, a kind with settings data and depth 16 gives 3 + 1 + 2 = 6, so the
		// query box extends 6 blocks past the owner block on every side.
		double halo = owner.width()
				+ (CanopySettingsData.supports(owner.kind())
						? owner.settings().data().depth / 16.0
						: NativeCanopyModels.builtin().dimensions(owner.kind()).length())
				+ 2.0D;
		NativeRampReservations.Result result = NativeRampReservations.prepareClose(
				level,
				owner.getBlockPos(),
				owner.getRedstoneChannels(),
				new AABB(owner.getBlockPos()).inflate(halo),
				NativeCanopySweeps.query(owner));

		if (result.status() == NativeRampReservations.Status.READY) {
			// READY alone does not finish the close: if restoring the footprint fails, control
			// falls through, a wait is recorded and the result is PENDING.
			if (NativeCanopyReservations.restoreFootprint(owner, WORLD)) {
				return NativeCanopyControl.Close.READY;
			}
		}

		blockers.addAll(result.blockedCells());

		if (state.waits.size() >= LIMIT && !state.waits.containsKey(owner.getBlockPos())) {
			return NativeCanopyControl.Close.REFUSED;
		}

		// The weak reference keeps a pending wait from holding the entity alive; the blocker set
		// is stored as an immutable snapshot.
		state.waits.put(owner.getBlockPos(), new Wait(
				new WeakReference<>(owner),
				Set.copyOf(blockers)));

		// A REFUSED reservation still leaves its wait recorded, so later world changes can retry
		// it.
		return result.status() == NativeRampReservations.Status.REFUSED
				? NativeCanopyControl.Close.REFUSED
				: NativeCanopyControl.Close.PENDING;
	}

	public static void retire(NativeCanopyEntity owner) {
		// Off the server thread, or on a client level, retiring does nothing.
		if (!(owner.getLevel() instanceof ServerLevel level) || !level.getServer().isSameThread()) {
			return;
		}

		var state = WORLDS.get(level);

		if (state != null) {
			state.waits.remove(owner.getBlockPos());
			state.retry.remove(owner.getBlockPos());
		}
	}

	/** Per-entity physics and repair funnel. */
	public static void tick(NativeCanopyEntity owner) {
		// A cell held by a transfer skips the whole tick, both server and client.
		if (NativeTransferHolds.reserved(owner.getLevel(), owner.getBlockPos())) {
			return;
		}

		if (owner.getLevel() instanceof ServerLevel level) {
			// Every 20 game ticks membership is repaired; when the repair reports true, the rest
			// of this tick is skipped.
			if (level.getGameTime() % 20L == 0L && NativeCanopyMembership.repair(owner)) {
				return;
			}
		}

		// An opening canopy no longer needs a pending close.
		if (owner.links().open()) {
			retire(owner);
		}

		if (owner.getLevel() instanceof ServerLevel) {
			NativeCanopyControl.tick(owner, WORLD);
		} else {
			var publication = owner.publication();
			var motion = owner.links();

			if (owner.available()
					&& NativeCanopyLifecycle.installed(owner)
					&& publication.draws()
					&& NativeCanopyControl.opening(owner)
					&& !motion.waiting()) {
				// Client-side prediction moves progress by 1/16 per tick toward 1 or 0, clamped;
				// from 0.9375 opening it reaches 1.0, after which progress stops changing and
				// nothing is staged.
				float step = (motion.open() ? 1 : -1) / 16.0F;
				float progress = Math.max(0.0F, Math.min(1.0F, motion.progress() + step));

				if (progress != motion.progress()) {
					owner.stageLinks(motion.withMotion(progress, motion.open(), false));
				}
			}

			NativeCanopyLifecycle.prepare(owner);
		}
	}

	@SubscribeEvent
	public static void neighbors(BlockEvent.NeighborNotifyEvent event) {
		if (!(event.getLevel() instanceof ServerLevel level)) {
			return;
		}

		var state = WORLDS.get(level);

		if (state == null) {
			return;
		}

		for (var entry : state.waits.entrySet()) {
			if (entry.getValue().cells().contains(event.getPos())) {
				state.retry.add(entry.getKey());
			}
		}
	}

	@SubscribeEvent
	public static void loaded(ChunkEvent.Load event) {
		if (!(event.getLevel() instanceof ServerLevel level)) {
			return;
		}

		var state = WORLDS.get(level);

		if (state == null) {
			return;
		}

		ChunkPos chunk = event.getChunk().getPos();

		for (var entry : state.waits.entrySet()) {
			for (BlockPos cell : entry.getValue().cells()) {
				// Shifting by 4 gives chunk coordinates, flooring negatives: x = -1 falls in chunk
				// -1. One matching cell is enough to queue the wait.
				if ((cell.getX() >> 4) == chunk.x && (cell.getZ() >> 4) == chunk.z) {
					state.retry.add(entry.getKey());
					break;
				}
			}
		}
	}

	@SubscribeEvent
	public static void tick(LevelTickEvent.Post event) {
		if (!(event.getLevel() instanceof ServerLevel level)) {
			return;
		}

		var state = WORLDS.get(level);

		if (state == null) {
			return;
		}

		for (BlockPos pos : state.retry) {
			var wait = state.waits.get(pos);
			var owner = wait == null ? null : wait.owner().get();

			// Waits whose owner was collected or uninstalled are dropped instead of retried.
			if (owner == null || !installed(owner)) {
				state.waits.remove(pos);
			} else {
				NativeCanopyControl.retryClose(owner);
			}
		}

		// Cleared after the pass, so each queued position is retried at most once per tick.
		state.retry.clear();
	}

	@SubscribeEvent
	public static void unload(LevelEvent.Unload event) {
		if (event.getLevel() instanceof ServerLevel level) {
			WORLDS.remove(level);
		}
	}

	private static final class State {
		/**
		 * Pending closes keyed by owner position, with the positions queued for retry on the next
		 * post-tick.
		 */
		final Map<BlockPos, Wait> waits = new HashMap<>();
		final Set<BlockPos> retry = new HashSet<>();
	}

	/**
	 * Weakly held owner plus the cells whose change may unblock its close.
	 */
	private record Wait(WeakReference<NativeCanopyEntity> owner, Set<BlockPos> cells) {
	}
}
