/*
 * Builds and caches the boxes and voxel shapes for door leaves, control panels and iris or
 * diagonal-frame shutters, and ray-traces against them. Leaf and panel states are normalized and
 * packed into an index below 4096. That index addresses a lock-guarded array cache whose entries
 * are built on first use and evicted oldest-first once their summed cost would pass a byte budget.
 * Shutter shapes live in a separate insertion-ordered map with its own budget. The outline, shape
 * and panel methods read from these caches, and trace weighs the leaf or shutter boxes against up
 * to two panel boxes to pick the reported hit.
 */
package com.evmevel.neoforge.door;

import com.evmevel.neoforge.NativeVoxelShapes;
import com.evmevel.persistence.SpaceDoorData;
import com.evmevel.render.IrisShutter;
import com.evmevel.render.LargeDoorGeometry;
import com.evmevel.render.LegacyBoxTrace;
import com.evmevel.render.SpaceDoorBounds;
import com.evmevel.render.SpaceDoorControlPanel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class NativeDoorGeometry {
	private static final SpaceDoorBounds.Factory<AABB> BOXES = AABB::new;
	/**
	 * KEYS slots cover every packed key, since leaf keys stay below 2048 and panel keys set bit
	 * 2048 with lower bits up to 1024. MASK wraps ring positions, and FIXED_BYTES is a fixed
	 * overhead counted against the same BUDGET as the entries.
	 */
	private static final int KEYS = 4096, MASK = KEYS - 1, BUDGET = 4194304, FIXED_BYTES = 49280;
	/**
	 * Slots are read without the lock so hits avoid contention; writes here and to the counters
	 * below happen only inside synchronized(CACHE).
	 */
	private static final AtomicReferenceArray<Entry> CACHE = new AtomicReferenceArray<>(KEYS);
	/**
	 * Ring of cached keys in insertion order: head is the oldest, size the count, and retained the
	 * summed cost of live entries.
	 */
	private static final int[] FIFO = new int[KEYS];
	private static int head, size, retained;

	/**
	 * Cached bounds with their shape, which is null for panel entries, and the byte cost charged
	 * to the budget.
	 */
	private record Entry(AABB bounds, VoxelShape shape, int cost) {
	}

	/**
	 * Every input that changes the shutter boxes, including the optional leaf box, so equal
	 * settings share one cached Shutter.
	 */
	private record ShutterKey(
		Direction face,
		double offset,
		boolean full,
		boolean frame,
		int blades,
		int step,
		int width,
		int column,
		int row,
		AABB leaf
	) {
	}

	private record Shutter(List<AABB> boxes, VoxelShape shape, int cost) {
	}

	/**
	 * Iteration follows insertion order, which eviction uses to drop the oldest shutter first;
	 * access is guarded by synchronizing on the map itself.
	 */
	private static final LinkedHashMap<ShutterKey, Shutter> SHUTTERS = new LinkedHashMap<>();
	private static int shutterBytes;
	private NativeDoorGeometry() {
	}

	/**
	 * Maps the horizontal facings, 3D data values 2 to 5, to 0 to 3 so they fit the two low key
	 * bits; create adds 2 back.
	 */
	private static int face(Direction face) {
		int value = face.get3DDataValue() - 2;
		if (value < 0 || value > 3) throw new IllegalArgumentException("Ordinary door facing must be horizontal");
		return value;
	}

	private static void depth(int value) {
		if (value < 0 || value > 2)
			throw new IllegalArgumentException("Ordinary door depth");
	}

	// Normalizes the leaf state and packs it into a cache index.
	private static int leafKey(
		boolean sliding,
		boolean framed,
		boolean hinges,
		int depth,
		Direction face,
		boolean open,
		boolean left,
		boolean paired,
		boolean orphan
	) {
		// Clears fields that do not change the geometry so equivalent states share one slot. A
		// sliding leaf keeps only face, depth and orphan, and a closed hinged leaf drops side and
		// pairing. Framed survives on a closed leaf only at depth 2 with hinges, an open unframed
		// leaf drops pairing, and hinges count only at depth 2. For example, a closed hinged leaf
		// at depth 1 packs the same with left=true as with left=false.
		depth(depth);
		if (sliding) {
			open = left = framed = paired = hinges = false;
		} else {
			if (!open) {
				left = false;
				paired = false;
				if (depth != 2 || !hinges) framed = false;
			} else if (!framed) paired = false;
			if (depth != 2) hinges = false;
		}
		// Bits: 0-1 face, 2 sliding, 3 open, 4 left, 5 framed, 6 paired, 7 hinges, 8-9 depth, 10
		// orphan, so the result stays below 2048 and never collides with panel keys.
		return face(face)
			| (sliding ? 4 : 0)
			| (open ? 8 : 0)
			| (left ? 16 : 0)
			| (framed ? 32 : 0)
			| (paired ? 64 : 0)
			| (hinges ? 128 : 0)
			| depth << 8
			| (orphan ? 1024 : 0);
	}

	/**
	 * Double-checked lookup: a lock-free read first, then a second read under the lock so two
	 * threads never build the same slot twice.
	 */
	private static Entry entry(int key) {
		Entry found = CACHE.get(key);
		if (found != null) return found;
		synchronized (CACHE) {
			found = CACHE.get(key);
			if (found != null) return found;
			Entry built = create(key);
			// An entry that could not fit even in an empty cache is refused rather than flushing
			// everything.
			if (built.cost + FIXED_BYTES > BUDGET) throw new IllegalStateException("Door geometry exceeds retained budget");
			// Evicts the oldest keys until the new cost fits; head+1 is masked before use, so head
			// 4095 wraps to 0.
			while (size > 0 && retained + built.cost + FIXED_BYTES > BUDGET) {
				int victim = FIFO[head];
				head = head + 1 & MASK;
				size--;
				Entry removed = CACHE.getAndSet(victim, null);
				// A slot may already be empty, so only an entry actually removed gives back its
				// cost.
				if (removed != null) retained -= removed.cost;
			}
			if (size == KEYS) throw new IllegalStateException("Door geometry queue overflow");
			// Appends at the tail, head+size wrapped by MASK.
			FIFO[head + size & MASK] = key;
			size++;
			retained += built.cost;
			CACHE.set(key, built);
			return built;
		}
	}

	private static Entry create(int key) {
		// Bit 11 marks a panel key, and its lower 11 bits follow the panel layout.
		if ((key & 2048) != 0) return panelEntry(key & 2047);
		// Unpacks the layout written by leafKey.
		int face = (key & 3) + 2, depth = key >>> 8 & 3;
		boolean sliding = (key & 4) != 0, open = (key & 8) != 0, left = (key & 16) != 0, framed = (key & 32) != 0, paired = (key & 64) != 0, hinges = (key & 128) != 0, orphan = (key & 1024)
			!= 0;
		AABB local = sliding || !open
			? SpaceDoorBounds.closed(BOXES, face, sliding)
			: SpaceDoorBounds.rotatingOpen(BOXES, face, left, framed, paired);
		// Orphan leaves are placed with no depth offset.
		double offset = orphan ? 0 : SpaceDoorData.positionOffset(sliding, framed, hinges, depth);
		AABB bounds = SpaceDoorBounds.positioned(
			BOXES,
			local.minX,
			local.minY,
			local.minZ,
			local.maxX,
			local.maxY,
			local.maxZ,
			face,
			offset,
			!sliding && open
		);
		VoxelShape shape = NativeVoxelShapes.union(List.of(bounds), 4145024);
		// Cost is the shape's retained estimate plus 128 for the entry itself.
		return new Entry(bounds, shape, NativeVoxelShapes.retainedCost(shape, 1) + 128);
	}

	public static AABB outline(NativeDoorSettings settings, Direction face, boolean open, boolean hingeLeft, boolean paired) {
		SpaceDoorData door = settings.door();
		return entry(leafKey(door.sliding, door.framed, door.hinges, settings.depth(), face, open, hingeLeft, paired, false)).bounds;
	}

	public static VoxelShape shape(
		NativeDoorSettings settings,
		Direction face,
		boolean open,
		boolean hingeLeft,
		boolean paired,
		boolean collision
	) {
		// Treats the leaf as the lower half and uses iris step 16 when open and 0 when closed.
		return shape(settings, face, open, hingeLeft, paired, false, open ? 16 : 0, collision);
	}

	public static VoxelShape shape(
		NativeDoorSettings settings,
		Direction face,
		boolean open,
		boolean hingeLeft,
		boolean paired,
		boolean upper,
		int step,
		boolean collision
	) {
		// Iris doors use only the shutter strips, with no leaf box.
		if (settings.iris()) return shutter(settings, face, hingeLeft, paired, upper, step, null).shape();
		SpaceDoorData door = settings.door();
		// An open sliding door has no collision, though its outline still exists for selection.
		boolean clear = collision && door.sliding && open;
		// Diagonal frames join the static frame strips (step 0) with the leaf box, leaving the
		// leaf out when it should not collide.
		if (settings.diagonalFrame()) return shutter(
			settings,
			face,
			hingeLeft,
			paired,
			upper,
			0,
			clear ? null : outline(settings, face, open, hingeLeft, paired)
		).shape();
		if (clear) return Shapes.empty();
		return entry(leafKey(door.sliding, door.framed, door.hinges, settings.depth(), face, open, hingeLeft, paired, false)).shape;
	}

	private static Shutter shutter(
		NativeDoorSettings settings,
		Direction face,
		boolean hingeLeft,
		boolean paired,
		boolean upper,
		int step,
		AABB leaf
	) {
		// In a paired door the hinge-left leaf is column 1 of a two-wide span; upper selects row 1
		// of the two-high span.
		int width = paired ? 2 : 1, column = paired && hingeLeft ? 1 : 0, row = upper ? 1 : 0;
		com.evmevel.persistence.SpaceDoorData door = settings.door();
		boolean frame = settings.diagonalFrame();
		// A diagonal frame on a hinged door sits 0.3275 further along the offset than the leaf.
		double offset = SpaceDoorData.positionOffset(door.sliding, door.framed, door.hinges, settings.depth()) + (
			frame && !door.sliding ? 0.3275 : 0
		);
		// Blade count is zeroed for diagonal frames, so frames with any blade setting share one
		// entry.
		ShutterKey key = new ShutterKey(
			face,
			offset,
			settings.fullIris(),
			frame,
			frame ? 0 : settings.irisBlades(),
			step,
			width,
			column,
			row,
			leaf
		);
		// The whole lookup and build runs under the lock, so concurrent callers wait rather than
		// build twice.
		synchronized (SHUTTERS) {
			Shutter found = SHUTTERS.get(key);
			if (found != null) return found;
			List<LargeDoorGeometry.Box> strips = IrisShutter.collision(
				key.full(),
				key.frame(),
				key.blades(),
				key.step(),
				width,
				2,
				column,
				row,
				1,
				1,
				offset,
				face.get2DDataValue()
			);
			List<AABB> boxes = new ArrayList<>(strips.size() + 1);
			for (LargeDoorGeometry.Box strip : strips)
				boxes.add(new AABB(strip.x0, strip.y0, strip.z0, strip.x1, strip.y1, strip.z1));
			if (leaf != null) boxes.add(leaf);
			VoxelShape shape = NativeVoxelShapes.union(boxes, BUDGET);
			// Cost is 256 per shutter plus 80 per box plus the shape's retained estimate; with 10
			// boxes that is 1056 plus the estimate.
			int cost = 256 + boxes.size() * 80 + NativeVoxelShapes.retainedCost(shape, boxes.size());
			// Drops the oldest shutters until the new one fits; once the map is empty the new
			// shutter is stored even if over budget.
			while (shutterBytes + cost > BUDGET && !SHUTTERS.isEmpty()) {
				var entries = SHUTTERS.values().iterator();
				shutterBytes -= entries.next().cost;
				entries.remove();
			}
			// Boxes are kept as an unmodifiable copy, which trace iterates outside the lock.
			Shutter built = new Shutter(List.copyOf(boxes), shape, cost);
			SHUTTERS.put(key, built);
			shutterBytes += cost;
			return built;
		}
	}

	/**
	 * Orphan leaves are keyed as framed, hingeless and depth 0, so after normalization only face,
	 * sliding, open, side and pairing vary.
	 */
	public static AABB orphanOutline(boolean slidingModel, Direction face, boolean open, boolean hingeLeft, boolean paired) {
		return entry(leafKey(slidingModel, true, false, 0, face, open, hingeLeft, paired, true)).bounds;
	}

	public static VoxelShape orphanShape(
		boolean slidingModel,
		Direction face,
		boolean open,
		boolean hingeLeft,
		boolean paired,
		boolean collision
	) {
		// Same no-collision rule as an open sliding door in shape.
		if (collision && slidingModel && open) return Shapes.empty();
		return entry(leafKey(slidingModel, true, false, 0, face, open, hingeLeft, paired, true)).shape;
	}

	private static Entry panelEntry(int key) {
		// Unpacks the layout written by panel: bits 0-1 face, 2 sliding, 3 framed, 4 hinges, 5-6
		// depth, 7 right, 8 security, 9 upper, 10 mirror.
		int face = (key & 3) + 2, depth = key >>> 5 & 3;
		boolean sliding = (key & 4) != 0, framed = (key & 8) != 0, hinges = (key & 16) != 0, right = (key & 128)
			!= 0, security = (key & 256) != 0, upper = (key & 512) != 0, mirror = (key & 1024) != 0;
		double offset = SpaceDoorData.positionOffset(sliding, framed, hinges, depth);
		AABB box = SpaceDoorControlPanel.bounds(
			BOXES,
			face,
			right ? SpaceDoorControlPanel.Side.RIGHT : SpaceDoorControlPanel.Side.LEFT,
			offset,
			sliding,
			depth == 2
		);
		// Security mode grows the box by 0.04375 both up and down.
		if (security) box = box.inflate(0, 0.04375, 0);
		if (mirror) box = SpaceDoorControlPanel.mirror(
			BOXES,
			box.minX,
			box.minY,
			box.minZ,
			box.maxX,
			box.maxY,
			box.maxZ,
			face
		);
		// An upper-half query gets the same box moved down one block.
		box = box.move(0, upper ? -1 : 0, 0);
		// Panels need only bounds, so no shape is built and a flat 160 is charged.
		return new Entry(box, null, 160);
	}

	public static AABB panel(
		NativeDoorSettings settings,
		Direction face,
		SpaceDoorControlPanel.Side side,
		boolean upper,
		boolean mirrored
	) {
		// No panel side gives null instead of a box.
		if (side == SpaceDoorControlPanel.Side.NONE) return null;
		com.evmevel.persistence.SpaceDoorData door = settings.door();
		int depth = settings.depth();
		depth(depth);
		boolean framed = door.framed, hinges = door.hinges;
		// Mirrors leaf normalization: framed and hinges survive only on a hinged door at depth 2,
		// and framed only together with hinges.
		if (door.sliding || depth != 2) framed = hinges = false;
		else if (!hinges) framed = false;
		int key = 2048
			| face(face)
			| (door.sliding ? 4 : 0)
			| (framed ? 8 : 0)
			| (hinges ? 16 : 0)
			| depth << 5
			| (side == SpaceDoorControlPanel.Side.RIGHT ? 128 : 0)
			| (settings.securityMode() > 0 ? 256 : 0)
			| (upper ? 512 : 0)
			| (mirrored ? 1024 : 0);
		return entry(key).bounds;
	}

	/**
	 * Uses the same depth offset as the leaf, so hit testing follows the configured panel and
	 * security modes.
	 */
	public static boolean panelContains(NativeDoorSettings settings, double normalZ, double lowerY, double scale) {
		com.evmevel.persistence.SpaceDoorData door = settings.door();
		return SpaceDoorControlPanel.containsConfigured(
			door.sliding,
			settings.depth() == 2,
			settings.panelMode(),
			settings.securityMode(),
			SpaceDoorData.positionOffset(door.sliding, door.framed, door.hinges, settings.depth()),
			normalZ,
			lowerY,
			scale
		);
	}

	/**
	 * Adapts an AABB to the coordinate form of LegacyBoxTrace.clip; callers treat null as a miss.
	 */
	private static LegacyBoxTrace.Hit clip(AABB b, double sx, double sy, double sz, double ex, double ey, double ez) {
		return LegacyBoxTrace.clip(b.minX, b.minY, b.minZ, b.maxX, b.maxY, b.maxZ, sx, sy, sz, ex, ey, ez);
	}

	public static LegacyBoxTrace.Hit trace(
		NativeDoorSettings settings,
		boolean slidingPrototype,
		Direction face,
		boolean open,
		boolean hingeLeft,
		boolean paired,
		SpaceDoorControlPanel.Side side,
		boolean upper,
		boolean missingLower,
		Vec3 start,
		Vec3 end
	) {
		return trace(
			settings,
			slidingPrototype,
			face,
			open,
			hingeLeft,
			paired,
			side,
			upper,
			missingLower,
			start.x,
			start.y,
			start.z,
			end.x,
			end.y,
			end.z
		);
	}

	public static LegacyBoxTrace.Hit trace(
		NativeDoorSettings settings,
		boolean slidingPrototype,
		Direction face,
		boolean open,
		boolean hingeLeft,
		boolean paired,
		SpaceDoorControlPanel.Side side,
		boolean upper,
		boolean missingLower,
		double sx,
		double sy,
		double sz,
		double ex,
		double ey,
		double ez
	) {
		// Uses iris step 16 when open and 0 when closed, as the shape overload does.
		return trace(
			settings,
			slidingPrototype,
			face,
			open,
			hingeLeft,
			paired,
			side,
			upper,
			missingLower,
			open ? 16 : 0,
			sx,
			sy,
			sz,
			ex,
			ey,
			ez
		);
	}

	public static LegacyBoxTrace.Hit trace(
		NativeDoorSettings settings,
		boolean slidingPrototype,
		Direction face,
		boolean open,
		boolean hingeLeft,
		boolean paired,
		SpaceDoorControlPanel.Side side,
		boolean upper,
		boolean missingLower,
		int irisStep,
		double sx,
		double sy,
		double sz,
		double ex,
		double ey,
		double ez
	) {
		LegacyBoxTrace.Hit hit;
		// With no settings or a missing lower half the orphan leaf of slidingPrototype is traced;
		// plain doors trace their leaf outline.
		if (settings == null || missingLower || !settings.iris() && !settings.diagonalFrame()) {
			hit = clip(
				settings != null && !missingLower
					? outline(settings, face, open, hingeLeft, paired)
					: orphanOutline(slidingPrototype, face, open, hingeLeft, paired),
				sx,
				sy,
				sz,
				ex,
				ey,
				ez
			);
		} else {
			// Iris doors start from the overhang trace, then every shutter strip, plus the leaf
			// box for diagonal frames, competes for the hit nearest the start point.
			hit = settings.iris() ? NativeIrisGeometry.overhang(
				settings.fullIris(),
				settings.irisBlades(),
				SpaceDoorData.positionOffset(true, false, false, settings.depth()),
				face,
				false,
				irisStep,
				paired ? 2 : 1,
				2,
				paired && hingeLeft ? 1 : 0,
				upper ? 1 : 0,
				sx,
				sy,
				sz,
				ex,
				ey,
				ez
			) : null;
			AABB leaf = settings.iris() ? null : outline(settings, face, open, hingeLeft, paired);
			for (AABB box : shutter(settings, face, hingeLeft, paired, upper, settings.iris() ? irisStep : 0, leaf).boxes) {
				LegacyBoxTrace.Hit candidate = clip(box, sx, sy, sz, ex, ey, ez);
				if (candidate != null && (hit == null || candidate.distance(sx, sy, sz) < hit.distance(sx, sy, sz)))
					hit = candidate;
			}
		}
		// Panels are skipped for orphan leaves and for doors with no panel side.
		if (missingLower || settings == null || side == SpaceDoorControlPanel.Side.NONE) return hit;
		// A panel face pointing toward its side, clockwise for RIGHT and counterclockwise
		// otherwise, wins even over a nearer hit; a right panel on a north-facing door prefers its
		// east face.
		int priority = (side == SpaceDoorControlPanel.Side.RIGHT ? face.getClockWise() : face.getCounterClockWise())
			.get3DDataValue();
		// Panel mode 2 also tests the mirrored panel.
		for (int index = 0; index < (settings.panelMode() == 2 ? 2 : 1); index++) {
			LegacyBoxTrace.Hit candidate = clip(
				panel(settings, face, side, upper, index != 0),
				sx,
				sy,
				sz,
				ex,
				ey,
				ez
			);
			if (candidate != null && (candidate.face == priority || hit == null || candidate.distance(
				sx,
				sy,
				sz
			) < hit.distance(sx, sy, sz))) hit = candidate;
		}
		return hit;
	}

	/**
	 * Includes the fixed overhead, so an empty cache reports 49280.
	 */
	static long retainedBytes() {
		synchronized (CACHE) {
			return FIXED_BYTES + retained;
		}
	}

	static int entries() {
		synchronized (CACHE) {
			return size;
		}
	}

	/**
	 * Resets only the leaf and panel cache; stale FIFO slots need no clearing because size is
	 * zero.
	 */
	static void clear() {
		synchronized (CACHE) {
			for (int i = 0; i < KEYS; i++) CACHE.set(i, null);
			retained = size = head = 0;
		}
	}
}
