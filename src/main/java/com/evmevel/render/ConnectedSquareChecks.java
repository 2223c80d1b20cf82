/*
 * Self-check for ConnectedSquare.findPartitioned. It builds small cell sets, runs the search from
 * every cell and throws IllegalStateException at the first failed expectation; if none fails it
 * prints a pass line with the case count. It covers two edge-touching 2x2 squares in all
 * mirrorings and transpositions, shapes that cannot be tiled, a 6x2 strip, and a matcher that
 * matches everywhere.
 */
package com.evmevel.render;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class ConnectedSquareChecks
{
	private static long key(final int x, final int y)
	{
		return ((long)x << 32) | (y & 0xffffffffL);
	}

	private static void require(final boolean condition, final String message)
	{
		if (!condition) throw new IllegalStateException("Thruster squares: " + message);
	}

	public static void main(final String[] args)
	{
		run();
	}

	public static void run()
	{
	       int cases = 0;
		for (final int max : new int[]{2, 4, 8})
			for (final int flipX : new int[]{-1, 1})
				for (final int flipY : new int[]{-1, 1})
				for (final boolean transpose : new boolean[]{false, true})
				{
					// Two staggered 2x2 squares, in every mirrored and transposed orientation.
					final Set<Long> cells = new HashSet<>();
					// Before flipping, sector 0 covers x 0..1, y 0..1 and sector 1 covers x 2..3,
					// y 1..2, so the squares share part of an edge and find never sees either as
					// isolated.
					for (int sector = 0; sector < 2; sector++)
						for (int x = 0; x < 2; x++)
							for (int y = 0; y < 2; y++)
							{
								final int dx = (x + 2 * sector) * flipX;
								final int dy = (y + sector) * flipY;
								cells.add(key(transpose ? dy : dx, transpose ? dx : dy));
							}
					final Map<String, Integer> regions = new HashMap<>();
					for (final long cell : cells)
					{
						final int x = (int)(cell >> 32), y = (int)cell;
						// Shifting by the seed makes the matcher's offsets relative to the current
						// cell.
						final ConnectedSquare.Part part = ConnectedSquare.findPartitioned(max,
							(dx, dy) -> cells.contains(key(x + dx, y + dy)));
						require(part.size == 2, "staggered member joined as2x2");
						// The region is the chosen square's lower corner in absolute coordinates;
						// two regions, each seen by four seeds, mean all eight seeds agree on a
						// single tiling.
						final String region = (x - part.x) + "," + (y - part.y);
						regions.put(region, regions.getOrDefault(region, 0) + 1);
						for (int dx = 0; dx < 2; dx++)
							for (int dy = 0; dy < 2; dy++)
								require(cells.contains(key(x - part.x + dx, y - part.y + dy)),
									"selected square contains only real cells");
						cases++;
					}
					require(regions.size() == 2 && regions.values().stream()
						.allMatch(count -> count == 4), "every seed agrees on two nonoverlapping complete squares");
				}

		// A 2x2 block plus one cell and a 2x3 block cannot be tiled by squares of side 2 or more,
		// so every seed must stay single.
		for (final int[][] shape : new int[][][]{
			{{0,0},{1,0},{0,1},{1,1},{2,0}},
			{{0,0},{1,0},{0,1},{1,1},{0,2},{1,2}}})
		{
			final Set<Long> cells = new HashSet<>();
			for (final int[] cell : shape) cells.add(key(cell[0], cell[1]));
			for (final int[] cell : shape)
			{
				require(ConnectedSquare.findPartitioned(8, (x, y) ->
					cells.contains(key(x + cell[0], y + cell[1]))).isSingle(),
					"incomplete touching remainder never causes a partial join");
				cases++;
			}
		}

		// In a 6x2 strip with maxSize 2, each seed has a horizontal run reaching maxSize, so find
		// fails and all 12 seeds must be answered by the partitioned tiling.
		for (int dx = 0; dx < 6; dx++)
			for (int dy = 0; dy < 2; dy++)
			{
				final int x = dx, y = dy;
				require(ConnectedSquare.findPartitioned(2, (a, b) ->
					a + x >= 0 && a + x < 6 && b + y >= 0 && b + y < 2).size == 2,
					"three adjacent2x2 squares remain bounded and join consistently");
				cases++;
			}
		// An everywhere-true matcher grows the flood fill past its bounds, so the result must be
		// single.
		require(ConnectedSquare.findPartitioned(8, (x, y) -> true).isSingle(),
			"oversized component refuses bounded discovery");

// When every check passes, cases is 24 orientations times 8 seeds, plus 11, plus 12, that is 215.
System.out.println("[evmevel] thruster-square-partitions PASS cases=" + cases
			+ " mirrored/transposed stagger2x2 allseeds complete-cover no-partial bounded");
	}

	private ConnectedSquareChecks()
	{
	}
}
