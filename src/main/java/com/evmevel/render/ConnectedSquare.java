/*
 * Decides whether a cell, seen through a matcher of offsets from it, belongs to an axis-aligned
 * square of matching cells with sides from 2 to maxSize, and where in that square it sits. find
 * accepts only a square that is complete and has no matching cell on the one-cell ring around it.
 * findPartitioned falls back to flood-filling the seed's 4-connected component and tiling all of
 * it with such squares by backtracking, then returns the tile that holds the seed. Every failure
 * yields Part.SINGLE.
 */
package com.evmevel.render;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public final class ConnectedSquare
{
	private ConnectedSquare()
	{
	}

	/**
	 * size is the square's side, and x and y are the seed's offsets from the square's lowest
	 * corner, so that corner sits at (-x, -y) relative to the seed.
	 */
	public static final class Part
	{
		public static final Part SINGLE = new Part(1, 0, 0);

		public final int size, x, y;

		public Part(final int size, final int x, final int y)
		{
			this.size = size;
			this.x = x;
			this.y = y;
		}

		public boolean isSingle()
		{
			return size == 1;
		}
	}

	@FunctionalInterface
	public interface Matcher
	{
		/**
		 * Reports whether the cell at offset (dx, dy) from the seed counts; offset (0, 0) is the
		 * seed itself.
		 */
		boolean matches(int dx, int dy);
	}

	/**
	 * The runs from the seed in the four directions span the candidate square. Example with
	 * maxSize 4 and a lone 3x3 block where the seed is its middle-left cell: left 0, right 2, down
	 * 1 and up 1 give width 3 and height 3, and the result is Part(3, 0, 1).
	 */
	public static Part find(final int maxSize, final Matcher matcher)
	{
		final int left = distance(maxSize, matcher, -1, 0);
		final int right = distance(maxSize, matcher, 1, 0);
		final int down = distance(maxSize, matcher, 0, -1);
		final int up = distance(maxSize, matcher, 0, 1);
		if (left < 0 || right < 0 || down < 0 || up < 0)
			return Part.SINGLE;

		final int width = left + 1 + right;
		final int height = down + 1 + up;
		if (width != height || width < 2 || width > maxSize)
			return Part.SINGLE;

		// Scans the square plus a one-cell ring around it, corners included: every inside cell
		// must match and no ring cell may, so a square touching other matching cells is rejected
		// here.
		for (int dx = -left - 1; dx <= right + 1; dx++)
			for (int dy = -down - 1; dy <= up + 1; dy++)
			{
				final boolean inside = dx >= -left && dx <= right && dy >= -down && dy <= up;
				if (matcher.matches(dx, dy) != inside)
					return Part.SINGLE;
			}

		return new Part(width, left, down);
	}

	public static Part findPartitioned(final int maxSize, final Matcher matcher)
	{
		// Matcher results are memoised under packed coordinates, because find and the flood fill
		// can ask for the same offset more than once.
		final Map<Long, Boolean> matches = new HashMap<>();
		final Matcher cached = (x, y) -> matches.computeIfAbsent(key(x, y), key ->
			matcher.matches(x, y)).booleanValue();

		// An isolated complete square around the seed needs no partitioning.
		final Part part = find(maxSize, cached);
		if (!part.isSingle()) return part;
		if (!cached.matches(0, 0)) return Part.SINGLE;

		// Collect the connected component, ordered by row then column, within fixed bounds.
		final Comparator<Long> order = (a, b) ->
		{
			final int y = Integer.compare((int)a.longValue(), (int)b.longValue());
			return y != 0 ? y : Integer.compare((int)(a.longValue() >> 32), (int)(b.longValue() >> 32));
		};
		// Ordering by row (the low 32 bits, y) and then by column (the high bits, x) makes
		// cells.first() the lowest-row, leftmost remaining cell, and cover relies on that.
		final TreeSet<Long> cells = new TreeSet<>(order);
		final ArrayDeque<Long> pending = new ArrayDeque<>();
		cells.add(key(0, 0)); pending.add(key(0, 0));
		int minx = 0, maxx = 0, miny = 0, maxy = 0;
		// The caps keep discovery finite for unbounded matchers: at most max(256, 4*maxSize^2)
		// cells and an extent below max(16, 2*maxSize) on each axis, e.g. 256 and 16 for maxSize
		// 8. Exceeding either gives SINGLE.
		final int capacity = Math.max(256, 4 * maxSize * maxSize);
		final int extent = Math.max(16, 2 * maxSize);
		while (!pending.isEmpty())
		{
			final long key = pending.removeFirst();
			final int cx = (int)(key >> 32), cy = (int)key;
			for (int d = 0; d < 4; d++)
			{
				// Directions 0 to 3 step +x, -x, +y and -y.
				final int nx = cx + (d == 0 ? 1 : d == 1 ? -1 : 0);
				final int ny = cy + (d == 2 ? 1 : d == 3 ? -1 : 0);
				final long child = key(nx, ny);
				if (cells.contains(child) || !cached.matches(nx, ny)) continue;
				cells.add(child);
				pending.add(child);
				minx = Math.min(minx, nx); maxx = Math.max(maxx, nx);
				miny = Math.min(miny, ny); maxy = Math.max(maxy, ny);
				if (cells.size() > capacity || maxx - minx >= extent || maxy - miny >= extent)
					return Part.SINGLE;
			}
		}

		// The whole component must tile into squares; pick the one holding the seed.
		final List<int[]> squares = new ArrayList<>();
		// cover empties cells and fills squares with {cornerX, cornerY, size} entries relative to
		// the seed; the one-element array is its shared step counter.
		if (!cover(cells, maxSize, squares, new int[]{0})) return Part.SINGLE;
		// The seed's tile is the one whose half-open span [corner, corner + size) contains 0 on
		// both axes; its offsets are the negated corner.
		for (final int[] square : squares)
			if (square[0] <= 0 && square[1] <= 0 &&
				square[0] + square[2] > 0 && square[1] + square[2] > 0)
				return new Part(square[2], -square[0], -square[1]);
		return Part.SINGLE;
	}

	/**
	 * Packs x into the high 32 bits and y into the low 32; masking y stops a negative y from
	 * sign-extending over x, and (int) and >> 32 recover the two values.
	 */
	private static long key(final int x, final int y)
	{
		return ((long)x << 32) | (y & 0xffffffffL);
	}

	// Backtracking tiling from the first remaining cell, largest squares first, with a step budget.
	private static boolean cover(final TreeSet<Long> cells, final int maxSize,
		final List<int[]> squares, final int[] work)
	{
		if (cells.isEmpty()) return true;
		// The counter is shared by the whole recursion, so more than 4096 calls in total abandon
		// the search.
		if (++work[0] > 4096) return false;
		// Nothing below this cell and nothing to its left in its row remains uncovered, so any
		// square that covers it must have it as its lower-left corner.
		final long first = cells.first();
		final int fx = (int)(first >> 32), fy = (int)first;
		// Sizes below 2 are never tried, so a component that needs a lone cell cannot be covered.
		for (int size = maxSize; size >= 2; size--)
		{
			boolean complete = true;
			for (int x = 0; x < size && complete; x++)
				for (int y = 0; y < size; y++)
					if (!cells.contains(key(fx + x, fy + y))) { complete = false; break; }
			if (!complete) continue;
			for (int x = 0; x < size; x++)
				for (int y = 0; y < size; y++)
					cells.remove(key(fx + x, fy + y));
			squares.add(new int[]{fx, fy, size});
			if (cover(cells, maxSize, squares, work)) return true;
			// Undoes the placement, so the next smaller size starts from the same cells and
			// squares.
			squares.remove(squares.size() - 1);
			for (int x = 0; x < size; x++)
				for (int y = 0; y < size; y++)
					cells.add(key(fx + x, fy + y));
		}
		return false;
	}

	/**
	 * Counts consecutive matches from the seed along (sx, sy) up to the first miss. A run that
	 * still matches at step maxSize returns -1, because no square of allowed size could end there.
	 * With maxSize 3, matches at steps 1 and 2 and a miss at step 3 give 2.
	 */
	private static int distance(final int maxSize, final Matcher matcher, final int sx, final int sy)
	{
		int value = 0;
		for (int step = 1; step <= maxSize; step++)
		{
			if (!matcher.matches(sx * step, sy * step))
				return value;
			if (step == maxSize)
				return -1;
			value = step;
		}
		return value;
	}
}
