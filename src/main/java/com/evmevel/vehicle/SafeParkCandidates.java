package com.evmevel.vehicle;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Objects;
import java.util.PriorityQueue;

/**
 * Yields positions within radius columns of (x, z) and the given height range in ascending squared
 * distance from (x, y, z), one per call, probing column load state lazily.
 */
public final class SafeParkCandidates {
    private final int x;
    private final int y;
    private final int z;
    private final int[] levels;
    private final PriorityQueue<Column> queue;

    public SafeParkCandidates(int x, int y, int z, int radius, int minimumY, int maximumY) {
        // Long casts keep Math.abs from overflowing on Integer.MIN_VALUE.
        if (Math.abs((long) x) > 30_000_000
                || Math.abs((long) z) > 30_000_000
                || radius < 0
                || radius > 16
                || minimumY < -2048
                || maximumY > 2048
                || maximumY < minimumY
                || (long) maximumY - minimumY + 1L > 512L) {
            throw new IllegalArgumentException("Safe Park search bounds");
        }
        this.x = x;
        this.y = y;
        this.z = z;
        // Vertical levels ordered by distance from the start height, lower level first on ties.
        var world = new Integer[maximumY - minimumY + 1];
        for (var index = 0; index < world.length; index++) {
            world[index] = minimumY + index;
        }
        Arrays.sort(world, Comparator
                .comparingLong((Integer candidate) -> Math.abs((long) candidate - y))
                .thenComparingInt(Integer::intValue));
        // For y=64 over 62..66 this gives 64, 63, 65, 62, 66.
        levels = new int[world.length];
        for (var index = 0; index < levels.length; index++) {
            levels[index] = world[index];
        }
        // Each column sits in the queue once, keyed by its next level; since levels grow in |dy|,
        // a column's distance never drops, so the head is always the nearest remaining position.
        queue = new PriorityQueue<>((first, second) -> {
            var distance = Long.compare(distance(first), distance(second));
            if (distance != 0) {
                return distance;
            }
            distance = Integer.compare(levels[first.level], levels[second.level]);
            if (distance != 0) {
                return distance;
            }
            distance = Integer.compare(first.dz, second.dz);
            return distance != 0 ? distance : Integer.compare(first.dx, second.dx);
        });
        for (var dx = -radius; dx <= radius; dx++) {
            for (var dz = -radius; dz <= radius; dz++) {
                queue.add(new Column(dx, dz));
            }
        }
    }

    private long distance(Column column) {
        var dy = (long) levels[column.level] - y;
        return (long) column.dx * column.dx + (long) column.dz * column.dz + dy * dy;
    }

    /**
     * Returns null when the queue is empty or when loadProbeBudget unloaded-column probes are used
     * up; done() tells these apart.
     */
    public Candidate next(Columns loadedColumns, int loadProbeBudget) {
        Objects.requireNonNull(loadedColumns);
        if (loadProbeBudget < 1 || loadProbeBudget > 4096) {
            throw new IllegalArgumentException("Safe Park column budget");
        }
        while (!queue.isEmpty()) {
            var column = queue.peek();
            if (!column.loaded) {
                if (loadProbeBudget-- == 0) {
                    return null;
                }
                if (!loadedColumns.loaded(x + column.dx, z + column.dz)) {
                    // A column found unloaded is dropped for good.
                    queue.remove();
                    continue;
                }
                // Cached so later levels of this column skip the probe.
                column.loaded = true;
            }
            queue.remove();
            var result = new Candidate(x + column.dx, levels[column.level], z + column.dz, distance(column));
            if (++column.level < levels.length) {
                queue.add(column);
            }
            return result;
        }
        return null;
    }

    public boolean done() {
        return queue.isEmpty();
    }

    public static final class Candidate {
        public final int x;
        public final int y;
        public final int z;
        public final long distanceSquared;

        private Candidate(int x, int y, int z, long distanceSquared) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.distanceSquared = distanceSquared;
        }
    }

    /**
     * level indexes levels, pointing at the next height to emit.
     */
    private static final class Column {
        final int dx;
        final int dz;
        int level;
        boolean loaded;

        Column(int dx, int dz) {
            this.dx = dx;
            this.dz = dz;
        }
    }

    public interface Columns {
        boolean loaded(int x, int z);
    }
}
