/*
 * Groups neighbouring glass cells that may merge into one panel and computes per-cell edge masks.
 * Cells are read through the Cells lookup. capture floods outward from a start cell over four-way
 * neighbours accepted by compatible and an optional edge filter. It then splits the reached set
 * into rectangles, so each cell learns its offset and size within its rectangle. contour and
 * authored look only at the surrounding cells and pack which sides and corners join into an int
 * bitmask, and nothing is kept between calls.
 */
package com.evmevel.neoforge.glass;

import com.evmevel.neoforge.shape.NativePanelLayout;
import com.evmevel.persistence.FrameSettings;
import com.evmevel.persistence.ProgrammableGlassSettings;
import com.evmevel.render.GlassConnections;
import com.evmevel.surface.JoinedRectangles;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiPredicate;

public final class NativeGlassGroups {
	/**
	 * Cap on the cells one capture may gather; reaching it stops the search and skips the
	 * rectangle split.
	 */
	public static final int LIMIT = 4096;

	/**
	 * settings may not be null and depth must lie in 0..2.
	 */
	public record Cell(NativeGlassSettings settings, boolean rotated, int depth, int materialKey, boolean playbackSensitive) {
		public Cell {
			Objects.requireNonNull(settings);
			if (depth < 0 || depth > 2)
				throw new IllegalArgumentException("Glass group plane");
		}
	}

	@FunctionalInterface
	public interface Cells {
		Cell at(int x, int y);
	}

	private static boolean pose(Cell a, Cell b) {
		return b != null && a.rotated == b.rotated && a.depth == b.depth;
	}

	/**
	 * False when a is null, when b is null or differs in rotation or depth, or when b has join
	 * cleared. With frame set only the framed flag and frame settings are compared; otherwise
	 * material key, tint and texture layout must match, and playback is compared only when a is
	 * playback sensitive.
	 */
	public static boolean compatible(Cell a, Cell b, boolean frame) {
		if (a == null || !pose(a, b) || !b.settings.glass().join)
			return false;
		ProgrammableGlassSettings x = a.settings.glass();
		ProgrammableGlassSettings y = b.settings.glass();
		if (frame) {
			FrameSettings f = a.settings.frames();
			FrameSettings g = b.settings.frames();
			return x.framed == y.framed && f.front == g.front && f.interior == g.interior
					&& f.exteriorChoice() == g.exteriorChoice() && f.tile == g.tile;
		}
		return a.materialKey == b.materialKey && x.tint == y.tint && x.textureLayout() == y.textureLayout()
				&& (!a.playbackSensitive || a.settings.playback().equals(b.settings.playback()));
	}

	public static Map<Long, NativePanelLayout> capture(Cells cells, int x, int y, boolean frame) {
		return capture(cells, x, y, frame, (a, b) -> true);
	}

	/**
	 * Keys pack x in the high 32 bits and y in the low 32, as the decoding in the loop shows.
	 */
	public static Map<Long, NativePanelLayout> capture(Cells cells, int x, int y, boolean frame, BiPredicate<Long, Long> edge) {
		Cell root = Objects.requireNonNull(cells.at(x, y));
		long start = JoinedRectangles.cell(x, y);
		Map<Long, Cell> members = new LinkedHashMap<>();
		members.put(start, root);
		ArrayDeque<Long> queue = new ArrayDeque<>();
		queue.add(start);
		// A root with join cleared skips the search and ends up as a one-cell group.
		if (root.settings.glass().join)
			while (!queue.isEmpty() && members.size() < LIMIT) {
				long current = queue.removeFirst();
				int cx = (int) (current >> 32);
				int cy = (int) current;
				Cell owner = members.get(current);
				for (int direction = 0; direction < 4; direction++) {
					int nx = cx + (direction == 0 ? 1 : direction == 1 ? -1 : 0);
					int ny = cy + (direction == 2 ? 1 : direction == 3 ? -1 : 0);
					long key = JoinedRectangles.cell(nx, ny);
					// Each neighbour is tested against the cell that reached it, not the root, so
					// a chain of pairwise matches can reach cells that differ from the root.
					if (!members.containsKey(key) && edge.test(current, key)) {
						Cell next = cells.at(nx, ny);
						if (compatible(owner, next, frame)) {
							members.put(key, next);
							queue.addLast(key);
							if (members.size() >= LIMIT)
								break;
						}
					}
				}
			}
		Map<Long, NativePanelLayout> result = new HashMap<>();
		// At the cap every member becomes a unit panel instead of being partitioned.
		if (members.size() >= LIMIT)
			for (long key : members.keySet())
				result.put(key, NativePanelLayout.UNIT);
		else
			for (JoinedRectangles.Rect rect : JoinedRectangles.partition(members.keySet()))
				for (int row = 0; row < rect.height; row++)
					for (int col = 0; col < rect.width; col++)
						result.put(JoinedRectangles.cell(rect.x + col, rect.y + row),
								new NativePanelLayout(col, row, rect.width, rect.height, false, false));
		return Map.copyOf(result);
	}

	public static int contour(Cells cells, int x, int y) {
		return contour(cells, x, y, (a, b) -> true);
	}

	/**
	 * Bits 0 to 3 are set for unjoined sides -x, +x, -y, +y; bits 4 to 7 mark an inner corner
	 * where both adjacent sides join but the diagonal cell is not compatible.
	 */
	public static int contour(Cells cells, int x, int y, BiPredicate<Long, Long> edge) {
		Cell root = Objects.requireNonNull(cells.at(x, y));
		// Tiled or non-joining glass reports all four sides as open.
		if (root.settings.frames().tile || !root.settings.glass().join)
			return 0b1111;
		boolean[] joined = new boolean[4];
		int mask = 0;
		for (int side = 0; side < 4; side++) {
			int nx = x + (side == 0 ? -1 : side == 1 ? 1 : 0);
			int ny = y + (side == 2 ? -1 : side == 3 ? 1 : 0);
			joined[side] = edge.test(JoinedRectangles.cell(x, y), JoinedRectangles.cell(nx, ny))
					&& compatible(root, cells.at(nx, ny), true);
			if (!joined[side])
				mask |= 1 << side;
		}
		for (int side = 0; side < 2; side++)
			for (int vertical = 0; vertical < 2; vertical++)
				if (joined[side] && joined[2 + vertical] && !compatible(root, cells.at(x + (side == 0 ? -1 : 1),
						y + (vertical == 0 ? -1 : 1)), true))
					mask |= 1 << (4 + side + vertical * 2);
		return mask;
	}

	public static int authored(Cells cells, int x, int y) {
		return authored(cells, x, y, false);
	}

	public static int authored(Cells cells, int x, int y, boolean bent) {
		Cell root = Objects.requireNonNull(cells.at(x, y));
		ProgrammableGlassSettings g = root.settings.glass();
		FrameSettings f = root.settings.frames();
		// 0 means no connection bits for bent glass, unframed glass, or glass with any frame
		// override or tiling.
		if (bent || !g.framed || f.front >= 0 || f.interior >= 0 || f.exteriorChoice() >= 0 || f.tile)
			return 0;
		// Non-joining framed glass gets all four side bits (1+2+4+8).
		if (!g.join)
			return 15;
		var c = GlassConnections.calculate((dx, dy) -> {
			Cell next = cells.at(x + dx, y + dy);
			// Neighbours here only need the same pose and join, not the full compatible test.
			return pose(root, next) && next.settings.glass().join;
		});
		return (c.left ? 1 : 0) | (c.right ? 2 : 0) | (c.bottom ? 4 : 0) | (c.top ? 8 : 0)
				| (c.innerBottomLeft ? 16 : 0) | (c.innerBottomRight ? 32 : 0) | (c.innerTopLeft ? 64 : 0)
				| (c.innerTopRight ? 128 : 0);
	}

	private NativeGlassGroups() {}
}
