/*
 * Builds world-space conservative collision boxes for a canopy's face geometry on one background
 * daemon thread, and keeps the finished indexes per server level in a least-recently-used cache
 * capped by a byte budget. A SweepQuery's readiness call goes through request, which reports a
 * cached index as READY or else registers one pending job per block position and tries to submit
 * it. The post-tick handler submits jobs the full queue turned away, drops jobs whose owner
 * changed or left, moves finished results into the cache and calls NativeCanopyControl.retryClose
 * so the owner can try again. The worker only runs build on an immutable Input; unloading a level
 * drops its state and cancels its jobs.
 */
package com.evmevel.neoforge.canopy;

import com.evmevel.canopy.CanopyBoundsIndex;
import com.evmevel.canopy.CanopyFace;
import com.evmevel.canopy.CanopyPhysics;
import com.evmevel.canopy.CanopySweepBounds;
import com.evmevel.neoforge.fluid.NativeFluidWorld;
import com.evmevel.neoforge.ramp.NativeRampReservations;
import com.evmevel.persistence.CanopySettingsData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/** Off-thread retained closure geometry. */
@EventBusSubscriber(modid = "evmevel")
public final class NativeCanopySweeps {
	/**
	 * Cap on the estimated bytes held in one level's ready cache; each entry is charged its
	 * index's retainedBytes plus 4096 bytes of overhead.
	 */
	private static final long BUDGET = 8L * 1024 * 1024;
	/**
	 * One thread with a queue of four, so at most five builds are outstanding; further submits
	 * throw RejectedExecutionException, which submit swallows so the tick loop can retry. Core and
	 * maximum size are both one, so the keep-alive never retires the thread.
	 */
	private static final ThreadPoolExecutor WORKER = new ThreadPoolExecutor(
			1, 1, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<>(4),
			task -> {
				var thread = new Thread(task, "Vandor native canopy closure");
				// Daemon, so a running build does not keep the JVM alive at shutdown.
				thread.setDaemon(true);
				return thread;
			}, new ThreadPoolExecutor.AbortPolicy());

	/**
	 * Cache key compared by value: equals and hashCode read the snapshot and settings fields
	 * rather than the snapshot's identity, so separate snapshots describing the same shape at the
	 * same position share one cached index.
	 */
	public record Input(NativeCanopyRenderSnapshot visual, int x, int y, int z) {
		public Input {
			Objects.requireNonNull(visual);
		}

		@Override
		public boolean equals(Object other) {
			if (this == other) return true;
			if (!(other instanceof Input that)) return false;
			var mine = visual;
			var theirs = that.visual;
			var mineData = mine.settings().data();
			var theirData = theirs.settings().data();
			return x == that.x && y == that.y && z == that.z
					&& mine.kind().equals(theirs.kind()) && mine.facing() == theirs.facing()
					&& mine.width() == theirs.width() && mine.mask() == theirs.mask()
					&& mine.roof() == theirs.roof() && mine.centered() == theirs.centered()
					&& mineData.depth == theirData.depth && mineData.scale == theirData.scale
					&& mineData.mount == theirData.mount && mineData.motion == theirData.motion
					&& mineData.hinge == theirData.hinge && mineData.angle == theirData.angle
					&& mineData.openable == theirData.openable
					&& mineData.slideForward == theirData.slideForward;
		}

		/**
		 * Must hash exactly the fields equals compares; a field added to one and not the other
		 * breaks cache lookups.
		 */
		@Override
		public int hashCode() {
			var data = visual.settings().data();
			int h = visual.kind().hashCode();
			h = 31 * h + x; h = 31 * h + y; h = 31 * h + z;
			h = 31 * h + visual.facing(); h = 31 * h + visual.width();
			h = 31 * h + visual.mask(); h = 31 * h + visual.roof();
			h = 31 * h + (visual.centered() ? 1 : 0);
			h = 31 * h + data.depth; h = 31 * h + data.scale;
			h = 31 * h + data.mount; h = 31 * h + data.motion;
			h = 31 * h + data.hinge; h = 31 * h + data.angle;
			h = 31 * h + (data.openable ? 1 : 0);
			return 31 * h + (data.slideForward ? 1 : 0);
		}
	}

	/**
	 * One build request per block position; future stays null until the executor accepts it, and
	 * failed stops resubmission until the entry is removed or replaced.
	 */
	private static final class Pending {
		final Input input;
		final NativeCanopyEntity owner;
		Future<CanopyBoundsIndex> future;
		boolean failed;

		Pending(Input input, NativeCanopyEntity owner) {
			this.input = input;
			this.owner = owner;
		}
	}

	private static final class State {
		final Map<BlockPos, Pending> pending = new HashMap<>();
		/**
		 * Access order makes iteration start at the least recently used entry, and each get in
		 * ready refreshes an entry's place.
		 */
		final LinkedHashMap<Input, CanopyBoundsIndex> ready = new LinkedHashMap<>(16, .75F, true);
		long retained;

		/**
		 * Evicts oldest entries until the new one fits. For example, with 7.9 MiB retained and a
		 * 300 KiB cost, entries are removed from the front until retained plus cost is at most 8
		 * MiB.
		 */
		void put(Input input, CanopyBoundsIndex index) {
			long cost = index.retainedBytes() + 4096;
			// Oversized indexes are never stored; this also ensures the loop below ends before the
			// map empties, since evicting everything brings retained to zero.
			if (cost > BUDGET) return;
			while (retained + cost > BUDGET) {
				var iterator = ready.entrySet().iterator();
				var old = iterator.next();
				retained -= old.getValue().retainedBytes() + 4096;
				iterator.remove();
			}
			var old = ready.put(input, index);
			if (old != null) retained -= old.retainedBytes() + 4096;
			retained += cost;
		}
	}

	/**
	 * Weak keys let a level's state be collected even if no unload event arrives; the map is
	 * unsynchronized, so callers stay on the server thread.
	 */
	private static final Map<ServerLevel, State> WORLDS = new WeakHashMap<>();

	private NativeCanopySweeps() {
	}

	private static Input input(NativeCanopyEntity owner) {
		var p = owner.getBlockPos();
		return new Input(owner.publication().visual(), p.getX(), p.getY(), p.getZ());
	}

	/**
	 * The ServerLevel casts in ready and request depend on this check passing first.
	 */
	private static boolean installed(NativeCanopyEntity owner) {
		return owner.getLevel() instanceof ServerLevel world
				&& world.getServer().isSameThread() && NativeFluidWorld.open(world)
				&& owner.available() && NativeCanopyLifecycle.installed(owner);
	}

	/**
	 * Runs on the worker and reads only the Input. It polls the interrupt flag every 64 faces
	 * (count 0, 64, 128, …) so cancel can end a long build early.
	 */
	public static CanopyBoundsIndex build(Input input) {
		var visual = input.visual();
		var context = new CanopySweepBounds.Context(
				visual.kind(), visual.width(), visual.settings().data(), 1.0, 0.0);
		var faces = NativeCanopyModels.builtin().geometry(visual.kind(), visual.width(),
				visual.mask(), visual.roof(), visual.centered(), visual.settings().data());
		var boxes = new ArrayList<CanopyPhysics.Box>(faces.size());
		int count = 0;
		for (var face : faces) {
			if ((count++ & 63) == 0 && Thread.currentThread().isInterrupted()) {
				throw new CancellationException("Canopy sweep retired");
			}
			var local = context.bounds(face);
			boxes.add(CanopySweepBounds.conservativeWorld(context, local,
					visual.facing(), input.x(), input.y(), input.z()));
		}
		return new CanopyBoundsIndex(boxes);
	}

	/**
	 * cancel(true) interrupts a running build; removing the queued FutureTask (the same Runnable
	 * submit queued) frees one of the four queue slots at once.
	 */
	private static void cancel(Pending pending) {
		if (pending.future != null) {
			pending.future.cancel(true);
			if (pending.future instanceof Runnable task) WORKER.remove(task);
		}
	}

	/**
	 * No-op once submitted or failed; if the queue is full the future stays null and tick tries
	 * again.
	 */
	private static void submit(Pending pending) {
		if (pending.future != null || pending.failed) return;
		var immutable = pending.input;
		try {
			pending.future = WORKER.submit(() -> build(immutable));
		} catch (RejectedExecutionException ignored) {
			// Leave the request unsubmitted; a later tick retries it.
		}
	}

	private static CanopyBoundsIndex ready(NativeCanopyEntity owner) {
		if (!installed(owner)) return null;
		var state = WORLDS.computeIfAbsent((ServerLevel) owner.getLevel(), ignored -> new State());
		return state.ready.get(input(owner));
	}

	/**
	 * READY when cached; otherwise a pending entry at this position belonging to another owner or
	 * older input is cancelled and replaced. New entries are refused once 1024 positions are
	 * pending, and a failed entry keeps returning REFUSED until its input changes or it is
	 * retired.
	 */
	private static NativeRampReservations.Status request(NativeCanopyEntity owner) {
		if (!installed(owner)) return NativeRampReservations.Status.REFUSED;
		var state = WORLDS.computeIfAbsent((ServerLevel) owner.getLevel(), ignored -> new State());
		var input = input(owner);
		if (state.ready.containsKey(input)) return NativeRampReservations.Status.READY;
		var pos = owner.getBlockPos();
		var pending = state.pending.get(pos);
		if (pending != null && (pending.owner != owner || !pending.input.equals(input))) {
			state.pending.remove(pos);
			cancel(pending);
			pending = null;
		}
		if (pending == null) {
			if (state.pending.size() >= 1024) return NativeRampReservations.Status.REFUSED;
			pending = new Pending(input, owner);
			state.pending.put(pos, pending);
		}
		submit(pending);
		return pending.failed ? NativeRampReservations.Status.REFUSED : NativeRampReservations.Status.PENDING;
	}

	/**
	 * readiness must return READY before intersects is called; the index is captured then, so
	 * later cache eviction does not affect this query object.
	 */
	public static NativeRampReservations.SweepQuery query(NativeCanopyEntity owner) {
		return new NativeRampReservations.SweepQuery() {
			private CanopyBoundsIndex index;

			@Override
			public NativeRampReservations.Status readiness() {
				var status = request(owner);
				index = status == NativeRampReservations.Status.READY ? ready(owner) : null;
				return status;
			}

			@Override
			public boolean intersects(AABB box) {
				if (index == null) throw new IllegalStateException("Canopy sweep not ready");
				return index.intersects(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ);
			}
		};
	}

	/**
	 * Walks every pending job of the level once per tick, in map order.
	 */
	@SubscribeEvent
	public static void tick(LevelTickEvent.Post event) {
		if (!(event.getLevel() instanceof ServerLevel world)) return;
		var state = WORLDS.get(world);
		if (state == null) return;
		int submitted = 0;
		var iterator = state.pending.entrySet().iterator();
		while (iterator.hasNext()) {
			var entry = iterator.next();
			var pending = entry.getValue();
			// The owner's visual or position changed, or it left the world, so the result would no
			// longer match.
			if (!installed(pending.owner) || !pending.input.equals(input(pending.owner))) {
				cancel(pending);
				iterator.remove();
				continue;
			}
			if (pending.failed) continue;
			if (pending.future == null) {
				// At most four deferred submissions per tick.
				if (submitted++ < 4) submit(pending);
				continue;
			}
			if (!pending.future.isDone()) continue;
			try {
				var index = pending.future.get();
				// put would silently drop an index this large, so it is marked failed to stop it
				// being rebuilt forever.
				if (index.retainedBytes() + 4096 > BUDGET) {
					pending.failed = true;
					NativeCanopyControl.retryClose(pending.owner);
					continue;
				}
				state.put(pending.input, index);
				iterator.remove();
				// Runs after the index is cached, so the owner's next readiness call sees READY.
				NativeCanopyControl.retryClose(pending.owner);
			} catch (InterruptedException e) {
				// Restores the interrupt flag and stops this tick's pass; remaining jobs are
				// handled next tick.
				Thread.currentThread().interrupt();
				return;
			} catch (ExecutionException | CancellationException e) {
				pending.failed = true;
				System.getLogger(NativeCanopySweeps.class.getName()).log(
						System.Logger.Level.ERROR,
						"Canopy close geometry failed; retaining safe pose", e);
				NativeCanopyControl.retryClose(pending.owner);
			}
		}
	}

	/**
	 * Removes the job only if it belongs to this owner, so a newer entity at the same position
	 * keeps its request; cached indexes stay, since they are keyed by content.
	 */
	public static void retire(NativeCanopyEntity owner) {
		if (!(owner.getLevel() instanceof ServerLevel world)
				|| !world.getServer().isSameThread()) return;
		var state = WORLDS.get(world);
		if (state == null) return;
		var pending = state.pending.get(owner.getBlockPos());
		if (pending != null && pending.owner == owner) {
			state.pending.remove(owner.getBlockPos());
			cancel(pending);
		}
	}

	@SubscribeEvent
	public static void unload(LevelEvent.Unload event) {
		if (!(event.getLevel() instanceof ServerLevel world)) return;
		var state = WORLDS.remove(world);
		if (state == null) return;
		for (var pending : state.pending.values()) cancel(pending);
	}
}
