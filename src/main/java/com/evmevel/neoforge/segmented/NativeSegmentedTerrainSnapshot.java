/*
 * Holds the model data that terrain rendering reads for one door cell, attached to models through
 * the DATA property. The canonical constructor requires a horizontal facing, a non-negative
 * revision, and a column and row each from 0 to 31. eligible decides whether a column's visual can
 * use terrain at all. cell builds a snapshot from a published visual, and unstaged builds one from
 * raw settings. ClientProjection bundles a snapshot with one block entity's client-side flags.
 */
package com.evmevel.neoforge.segmented;

import com.evmevel.neoforge.ModernFinishCatalog;

import net.minecraft.core.Direction;
import net.neoforged.neoforge.client.model.data.ModelProperty;

/**
 * Immutable terrain model data for one segmented door cell.
 */
public record NativeSegmentedTerrainSnapshot(Direction facing, int texture,
        boolean header, boolean body, boolean top, boolean bottom,
        long revision, int column, int row) {
    /** Convenience constructor for column 0, row 0. */
    public NativeSegmentedTerrainSnapshot(Direction facing, int texture,
            boolean header, boolean body, boolean top, boolean bottom,
            long revision) {
        // Places the cell at column 0, row 0.
        this(facing, texture, header, body, top, bottom, revision, 0, 0);
    }

    public static final ModelProperty<NativeSegmentedTerrainSnapshot> DATA = new ModelProperty<>();
    /**
     * Placeholder snapshot with texture -1, facing north and every flag off.
     */
    public static final NativeSegmentedTerrainSnapshot EMPTY =
            new NativeSegmentedTerrainSnapshot(Direction.NORTH, -1, false,
            false, false, false, 0L);

    public NativeSegmentedTerrainSnapshot {
        // A vertical or null facing, a negative revision, or a column or row outside 0 to 31 is
        // rejected.
        if (facing == null || facing.getAxis().isVertical() || revision < 0L
                || column < 0 || column >= 32 || row < 0 || row >= 32) {
            throw new IllegalArgumentException("Segmented terrain publication");
        }
    }

    /**
     * Only unshifted, non-straight columns with full 16-pixel treads, native
     * panels and no frame finishes qualify for terrain rendering.
     */
    public static boolean eligible(NativeSegmentedVisual visual) {
        // Any shift, nonzero direction or straight layout disqualifies the whole column before
        // rows are checked.
        if (visual.settings().direction != 0 || visual.settings().position != 0
                || visual.settings().straight) {
            return false;
        }
        for (int row = 0; row < visual.height(); row++) {
            if (visual.settings().treadPixels != 16) return false;
            int choice = visual.texture(row);
            // Textures past the catalog's end, complex artwork and non-native panels disqualify
            // the column. Negative choices pass the bound check and skip the category check below.
            if (choice >= ModernFinishCatalog.ENTRIES.size()
                    || NativeSegmentedArtwork.complex(choice)
                    || !visual.rows().get(row).nativePanel()) {
                return false;
            }
            if (choice >= 0) {
                // Only the part before the first slash is compared, so a category such as
                // "Frames/Oak" reads as "Frames" and disqualifies the column.
                String category = ModernFinishCatalog.option(choice).category();
                int slash = category.indexOf('/');
                if (slash >= 0) category = category.substring(0, slash);
                if (category.equals("Frame") || category.equals("Frames")) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Builds the terrain data for one row of a column. */
    public static NativeSegmentedTerrainSnapshot cell(NativeSegmentedVisual visual,
            int row, int texture, boolean body, long revision) {
        if (row < 0 || row >= visual.height()) {
            throw new IllegalArgumentException("Segmented terrain row");
        }
        // Only row 0 of an unshifted column with direction 0 gets the top and header flags. The
        // last row is marked bottom, so a 1-row column is both top and bottom.
        boolean top = row == 0 && visual.settings().direction == 0
                && visual.settings().position == 0;
        return new NativeSegmentedTerrainSnapshot(visual.facing(), texture,
                top, body, top, row == visual.height() - 1, revision,
                visual.column(), row);
    }

    /** Terrain data for a row without a published visual. */
    public static NativeSegmentedTerrainSnapshot unstaged(Direction facing,
            int texture, int row, int height, NativeSegmentedDoorSettings settings) {
        // Without a visual, the cell has body off, revision 0 and column 0.
        boolean top = row == 0 && settings.direction == 0 && settings.position == 0;
        return new NativeSegmentedTerrainSnapshot(facing, texture,
                top, false, top, row == height - 1, 0L, 0, row);
    }

    /**
     * Client-side terrain state of one block entity.
     */
    public record ClientProjection(NativeSegmentedTerrainSnapshot terrain,
            boolean awaitingChunk, boolean suppressed, boolean headerTerrain,
            long revision) {
        /**
         * Default projection that wraps the empty snapshot with all flags off.
         */
        public static final ClientProjection EMPTY =
                new ClientProjection(NativeSegmentedTerrainSnapshot.EMPTY,
                false, false, false, 0L);

        public ClientProjection {
            // Rejects a null terrain snapshot or a negative revision.
            if (terrain == null || revision < 0L) {
                throw new IllegalArgumentException("Segmented client projection");
            }
        }
    }
}
