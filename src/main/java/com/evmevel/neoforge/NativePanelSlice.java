/*
 * Turns one authored WindowOutline slice into flat double arrays of frame quads, hex edges, glass
 * quads and edge openings, so callers read geometry through index accessors. get builds a key from
 * the pane's grid size, flip-adjusted cell, shape and border, and memoizes slices in a cache
 * bounded by each slice's estimated byte cost.
 */
package com.evmevel.neoforge;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.evmevel.neoforge.shape.NativePanelLayout;
import com.evmevel.neoforge.shape.NativePortholeLayout;
import com.evmevel.surface.WindowOutline;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;

/** Immutable local-coordinate geometry for one column/row pane slice. */
final class NativePanelSlice {
    /**
     * The weight is cost() in bytes, so the cache holds roughly 2,097,152 bytes of slices before
     * evicting.
     */
    private static final Cache<Key, NativePanelSlice> CACHE = CacheBuilder.newBuilder()
        .maximumWeight(2048 * 1024L).<Key, NativePanelSlice>weigher((key, slice) -> slice.cost()).build();
    private final double[] frame, edge, glass, openings;

    /**
     * Flattens fixed-size records back to back. multiplyExact throws on int overflow of the total
     * length, and any record of the wrong length throws.
     */
    private static double[] copy(final List<double[]> source, final int stride) {
        final double[] result = new double[Math.multiplyExact(source.size(), stride)];
        int offset = 0;
        for (final double[] value : source) {
            if (value.length != stride) throw new IllegalArgumentException("Aperture record stride");
            System.arraycopy(value, 0, result, offset, stride);
            offset += stride;
        }
        return result;
    }

    /** Owns caller-immune primitive arrays of an authored local slice. */
    NativePanelSlice(final WindowOutline.Slice source) {
        frame = copy(source.frameQuads, 8);
        edge = copy(source.hexEdges, 4);
        glass = copy(source.glassQuads, 8);
        // Eight slots: 2 axes × 2 sides × 2 ends. NaN marks a side with no opening.
        openings = new double[8];
        Arrays.fill(openings, Double.NaN);
        for (int axis = 0; axis < 2; axis++) for (int side = 0; side < 2; side++) {
            // Side 0 or 1 is passed to edgeOpening as 0 or 16. Example: axis 1, side 0 stores at
            // indices 4 and 5.
            final double[] opening = source.edgeOpening(axis, side * 16);
            if (opening != null) {
                final int at = (axis * 2 + side) * 2;
                openings[at] = opening[0];
                openings[at + 1] = opening[1];
            }
        }
    }

    /** Cached slice for the descriptor's pane cell, with flips folded into column and row. */
    static NativePanelSlice get(final NativePortholeLayout descriptor) {
        final NativePanelLayout pane = descriptor.pane();
        // Flips are folded into the cell index, so mirrored panes share one entry. Example: 4
        // columns, column 0 with flipU becomes column 3.
        final Key key = new Key(pane.columns(), pane.rows(),
            pane.flipU() ? pane.columns() - 1 - pane.column() : pane.column(),
            pane.flipV() ? pane.rows() - 1 - pane.row() : pane.row(),
            descriptor.shape(), descriptor.extraBorder());
        // The fast path skips the loader. On a miss, checked loader failures arrive wrapped in
        // ExecutionException and are rethrown with their cause.
        final NativePanelSlice found = CACHE.getIfPresent(key);
        if (found != null) return found;
        try {
            return CACHE.get(key, () -> new NativePanelSlice(WindowOutline.localSlice(
                key.columns, key.rows, key.shape, key.border, key.column, key.row)));
        } catch (final ExecutionException failure) {
            throw new IllegalStateException("Aperture construction failed", failure.getCause());
        }
    }

    int frameCount() { return frame.length / 8; }
    double frame(final int quad, final int value) { return frame[quad * 8 + value]; }
    int edgeCount() { return edge.length / 4; }
    double edge(final int segment, final int value) { return edge[segment * 4 + value]; }
    int glassCount() { return glass.length / 8; }
    double glass(final int quad, final int value) { return glass[quad * 8 + value]; }
    double opening(final int axis, final int side, final int end) {
        return openings[(axis * 2 + side) * 2 + end];
    }

    /** Conservative retained bytes plus fixed object/key overhead. */
    int cost() { return 384 + (frame.length + edge.length + glass.length + openings.length) * 8; }
    /**
     * cleanUp runs pending evictions first, so evicted slices are not counted.
     */
    static long retainedBytes() {
        CACHE.cleanUp();
        long result = 0;
        for (final NativePanelSlice value : CACHE.asMap().values()) result += value.cost();
        return result;
    }

    /** Immutable shape-query key for one panel slice. */
    private record Key(int columns, int rows, int column, int row, int shape, int border) { }
}
