/*
 * Immutable render data for one column of a segmented door, with settings, window layout and
 * texture for each row. Two shorter constructors fill in a header-terrain flag of false and
 * per-row artwork copied from the anchor texture. The canonical constructor checks ranges and
 * per-row list sizes, then stores unmodifiable copies. Motion carries a door's movement state with
 * its own range checks.
 */
package com.evmevel.neoforge.segmented;

import com.evmevel.persistence.SegmentedWindowLayout;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.Direction;

/**
 * Render projection of one segmented door column, with per-row settings,
 * window layouts and textures.
 */
public record NativeSegmentedVisual(int width, int height, int column,
        Direction facing, int texture, NativeSegmentedDoorSettings settings,
        List<NativeSegmentedDoorSettings> rows, List<SegmentedWindowLayout> windows,
        boolean ready, boolean suppressed, boolean awaitingChunk,
        boolean terrainEligible, boolean headerTerrain,
        List<Integer> artwork) {
    /** Uses the anchor texture for every row. */
    public NativeSegmentedVisual(int width, int height, int column,
            Direction facing, int texture, NativeSegmentedDoorSettings settings,
            List<NativeSegmentedDoorSettings> rows,
            List<SegmentedWindowLayout> windows, boolean ready,
            boolean suppressed, boolean awaitingChunk,
            boolean terrainEligible, boolean headerTerrain) {
        // nCopies produces exactly height entries, so the artwork size check always passes on this
        // path.
        this(width, height, column, facing, texture, settings, rows, windows,
                ready, suppressed, awaitingChunk, terrainEligible,
                headerTerrain, Collections.nCopies(height, texture));
    }

    /** Constructor without header terrain. */
    public NativeSegmentedVisual(int width, int height, int column,
            Direction facing, int texture, NativeSegmentedDoorSettings settings,
            List<NativeSegmentedDoorSettings> rows,
            List<SegmentedWindowLayout> windows, boolean ready,
            boolean suppressed, boolean awaitingChunk,
            boolean terrainEligible) {
        // Header terrain defaults to false.
        this(width, height, column, facing, texture, settings, rows, windows,
                ready, suppressed, awaitingChunk, terrainEligible, false);
    }

    public NativeSegmentedVisual {
        // Width and height must each be 1 to 32, column must index within width, and facing must
        // be horizontal. The rows, windows and artwork lists must each hold one entry per row; a
        // null list fails with NullPointerException.
        if (width < 1 || width > 32 || height < 1 || height > 32
                || column < 0 || column >= width || facing == null
                || facing.getAxis().isVertical() || settings == null
                || rows.size() != height || windows.size() != height
                || artwork.size() != height) {
            throw new IllegalArgumentException("Segmented column projection");
        }
        // List.copyOf returns unmodifiable lists and throws on null elements, so later changes by
        // the caller have no effect.
        rows = List.copyOf(rows);
        windows = List.copyOf(windows);
        artwork = List.copyOf(artwork);
    }

    /**
     * Per-row texture; a row outside 0 to height-1 throws IndexOutOfBoundsException.
     */
    public int texture(int row) { return artwork.get(row); }

    /**
     * Motion state of a segmented door.
     */
    public record Motion(UUID identity, UUID motionIdentity, long sequence,
            boolean targetOpen, double initialPose, int ticksPerSection,
            long started, int duration) {
        public Motion {
            // Requires an identity, a non-negative sequence, a finite initial pose from 0 to 1,
            // and both ticks and duration from 1 to 960. motionIdentity and started are not
            // checked.
            if (identity == null || sequence < 0L || !Double.isFinite(initialPose)
                    || initialPose < 0.0 || initialPose > 1.0
                    || ticksPerSection < 1 || ticksPerSection > 960
                    || duration < 1 || duration > 960) {
                throw new IllegalArgumentException("Segmented motion projection");
            }
        }

        /** Starts at tick 0 with the duration clamped from the ticks per section. */
        public Motion(UUID id, UUID group, long sequence, boolean target,
                double initial, int ticks) {
            // Duration is ticks clamped to 1 to 960 and the start is 0, so ticks 40 gives duration
            // 40 starting at 0.
            this(id, group, sequence, target, initial, ticks,
                    0L, Math.max(1, Math.min(960, ticks)));
        }
    }
}
