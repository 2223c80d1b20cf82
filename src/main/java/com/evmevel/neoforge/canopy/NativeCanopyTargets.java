/*
 * Tracks loaded canopy entities in a spatial tile index and answers two questions from their
 * published geometry: which canopy a line segment hits first, and which extra shapes a
 * block-collision query should see. trace visits indexed hosts near the segment with a per-thread
 * Finder that keeps the nearest hit, and traceOwner turns a geometry hit into a BlockHitResult,
 * moving hits on a wide canopy to the column block that was struck. blockCollisions lazily appends
 * canopy boxes after the vanilla shapes, skips any host whose published geometry changed since the
 * boxes were gathered, and turns boxes into VoxelShapes through a shared synchronized LRU cache
 * that level unload clears.
 */
package com.evmevel.neoforge.canopy;

import com.evmevel.canopy.CanopyPhysics;
import com.evmevel.canopy.CanopyPoint;
import com.evmevel.neoforge.fluid.NativeFluidWorld;
import com.evmevel.neoforge.world.NativeLoadedTileIndex;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.LevelEvent;

/** Retained canopy faces used for immediate hits and lightweight physics. */
@EventBusSubscriber(modid = "evmevel")
public final class NativeCanopyTargets {
	private static final NativeLoadedTileIndex<NativeCanopyEntity> INDEX =
			new NativeLoadedTileIndex<>(NativeCanopyEntity.class);
	// Reentrant traces get a fresh finder instead of sharing the thread's one.
	private static final ThreadLocal<Finder> FINDERS = ThreadLocal.withInitial(Finder::new);
	/**
	 * Each cached shape is charged a flat 768 bytes, so the cache holds at most 8 MiB / 768 =
	 * 10922 shapes.
	 */
	private static final long BUDGET = 8L * 1024 * 1024;
	private static final long COST = 16 * 48L;
	/**
	 * Access-ordered, so the first key is the least recently used box.
	 */
	private static final LinkedHashMap<AABB, VoxelShape> SHAPES =
			new LinkedHashMap<>(32, .75F, true);

	/**
	 * root is always the owner's position, while hit may name a different column block of a wide
	 * canopy.
	 */
	public record Target(BlockPos root, BlockHitResult hit) {
	}

	/**
	 * Keeps the geometry snapshot seen when the query began, so current can tell by identity
	 * whether the host has since published new geometry.
	 */
	private record Source(NativeCanopyEntity owner, NativeCanopyGeometry.Snapshot geometry) {
	}

	private NativeCanopyTargets() {
	}

	public static void add(NativeCanopyEntity host) {
		INDEX.add(host);
	}

	public static void remove(NativeCanopyEntity host) {
		INDEX.remove(host);
	}

	static void visit(Level level, AABB bounds, Consumer<NativeCanopyEntity> visitor) {
		INDEX.visit(level, bounds, null, visitor);
	}

	static boolean hasMembers(Level level) {
		return INDEX.hasMembers(level);
	}

	static boolean nearby(Level level, AABB bounds) {
		return INDEX.hasNearbyBuckets(level, bounds, 8.0);
	}

	private static boolean finite(Vec3 p) {
		return p != null && Double.isFinite(p.x) && Double.isFinite(p.y) && Double.isFinite(p.z);
	}

	/**
	 * Null when the owner is unavailable, not drawn, has no geometry, or the segment misses.
	 */
	public static BlockHitResult traceOwner(NativeCanopyEntity owner, Vec3 start, Vec3 end) {
		NativeCanopyEntity.Publication publication = owner.publication();
		NativeCanopyGeometry.Snapshot geometry = publication.geometry();
		if (!owner.available() || !publication.draws() || geometry == null) return null;
		var hit = geometry.trace(new CanopyPoint(start.x, start.y, start.z),
				new CanopyPoint(end.x, end.y, end.z));
		if (hit == null) return null;
		var selected = owner.getBlockPos();
		if ((owner.kind().equals("canopy") || owner.kind().equals("long_canopy"))
				&& publication.visual().width() > NativeCanopyModels.builtin()
						.dimensions(owner.kind()).width()) {
			// Projects the hit onto the canopy's right-hand axis. For example, facing north, right
			// is east (stepX 1, stepZ 0); a hit at x = origin + 2.3 gives local 1.8 + .5 = 2.3, so
			// column 2.
			var right = owner.facing().getClockWise();
			double local = (hit.x - selected.getX() - .5) * right.getStepX()
					+ (hit.z - selected.getZ() - .5) * right.getStepZ() + .5;
			// Clamping to 0..width-1 keeps hits on the outer edges inside the canopy.
			int column = Math.max(0, Math.min(publication.visual().width() - 1,
					(int) Math.floor(local)));
			selected = selected.relative(right, column);
			// The hit column must still be a constituent owned by this canopy.
			var member = NativeCanopyLifecycle.at(owner.getLevel(), selected);
			if (member == null || NativeCanopyLifecycle.constituent(member) != member
					|| NativeCanopyLifecycle.owner(member) != owner) return null;
		}
		return new BlockHitResult(new Vec3(hit.x, hit.y, hit.z),
				Direction.from3DDataValue(hit.face), selected, false);
	}

	/**
	 * Rejects non-finite endpoints and segments longer than 64 blocks (squared length over 4096);
	 * the visit box is the segment's box widened by 12 blocks on every side.
	 */
	public static Target trace(Level level, Vec3 start, Vec3 end) {
		if (!NativeFluidWorld.open(level) || !finite(start) || !finite(end)
				|| start.distanceToSqr(end) > 4096.0
				|| !INDEX.hasMembers(level)) return null;
		var finder = FINDERS.get();
		if (finder.active) finder = new Finder();
		finder.active = true;
		finder.start = start;
		finder.end = end;
		finder.distance = Double.POSITIVE_INFINITY;
		try {
			INDEX.visit(level, new AABB(start, end).inflate(12.0),
					null, finder);
			return finder.best;
		} finally {
			// Clears references so the thread-local finder does not keep vectors or hits alive
			// after the call.
			finder.active = false;
			finder.end = null;
			finder.start = null;
			finder.best = null;
		}
	}

	/**
	 * Keeps the squared distance from start; the strict comparison means the first host visited
	 * wins ties.
	 */
	private static final class Finder implements Consumer<NativeCanopyEntity> {
		boolean active;
		Vec3 start, end;
		double distance;
		Target best;

		@Override
		public void accept(NativeCanopyEntity owner) {
			var hit = traceOwner(owner, start, end);
			if (hit == null) return;
			double d = start.distanceToSqr(hit.getLocation());
			if (d < distance) {
				distance = d;
				best = new Target(owner.getBlockPos(), hit);
			}
		}
	}

	/**
	 * Synchronized because SHAPES is shared static state that unload also clears. Equal boxes
	 * reuse one VoxelShape, and the oldest entries are evicted until one more fits the budget.
	 */
	private static synchronized VoxelShape shape(AABB box) {
		var value = SHAPES.get(box);
		if (value != null) return value;
		value = Shapes.create(box);
		while ((SHAPES.size() + 1L) * COST > BUDGET) {
			var iterator = SHAPES.keySet().iterator();
			iterator.next();
			iterator.remove();
		}
		SHAPES.put(box, value);
		return value;
	}

	/**
	 * Checked again on every advance, so a host that republishes mid-iteration stops contributing.
	 */
	private static boolean current(Source source) {
		// A source is stale once its host publishes different geometry.
		NativeCanopyEntity host = source.owner();
		return host.available() && host.publication().draws()
				&& host.publication().geometry() == source.geometry()
				&& NativeCanopyLifecycle.installed(host);
	}

	@SubscribeEvent
	public static synchronized void unload(LevelEvent.Unload event) {
		SHAPES.clear();
	}

	/**
	 * Returns the vanilla iterable unchanged when no index bucket lies within 12 blocks; otherwise
	 * hosts are gathered afresh each time iterator() is called.
	 */
	public static Iterable<VoxelShape> blockCollisions(
			Level level, AABB query, Iterable<VoxelShape> vanilla) {
		if (!INDEX.hasNearbyBuckets(level, query, 12.0)) return vanilla;
		return () -> {
			var sources = new ArrayList<Source>();
			INDEX.visit(level, query.inflate(12.0), null, host -> {
				var publication = host.publication();
				if (host.available() && publication.draws() && publication.geometry() != null
						&& publication.geometry().bounds().intersects(query)) {
					sources.add(new Source(host, publication.geometry()));
				}
			});
			Iterator<VoxelShape> base = vanilla.iterator();
			return new Iterator<>() {
				int ownerIndex, boxIndex;
				VoxelShape pending;

				// Drops a buffered shape whose source went stale, then scans the remaining boxes
				// of each current source for one that intersects the query, buffering at most one
				// shape.
				private void advance() {
					if (pending != null && !current(sources.get(ownerIndex))) {
						pending = null;
						ownerIndex++;
						boxIndex = 0;
					}
					while (pending == null && ownerIndex < sources.size()) {
						Source source = sources.get(ownerIndex);
						if (!current(source)) {
							ownerIndex++;
							boxIndex = 0;
							continue;
						}
						List<AABB> boxes = source.geometry().boxes();
						while (boxIndex < boxes.size()) {
							AABB value = boxes.get(boxIndex++);
							if (value.intersects(query)) {
								pending = shape(value);
								return;
							}
						}
						ownerIndex++;
						boxIndex = 0;
					}
				}

				@Override
				public boolean hasNext() {
					// All vanilla shapes are returned before any canopy shape.
					if (base.hasNext()) return true;
					advance();
					return pending != null;
				}

				@Override
				public VoxelShape next() {
					if (base.hasNext()) return base.next();
					advance();
					if (pending == null) throw new NoSuchElementException();
					var next = pending;
					pending = null;
					return next;
				}
			};
		};
	}

	/**
	 * An estimate from the flat per-shape cost, not a measured size.
	 */
	public static synchronized long retainedBytes() {
		return SHAPES.size() * COST;
	}
}
