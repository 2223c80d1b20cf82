/*
 * Checks the Dynmap renderer for segmented doors: a cell whose artwork is the gate picket is drawn
 * from gate meshes, and other cells as a flat panel in their housing texture. column builds a fake
 * world holding a single door column at x 0, z 0, counted downward from a chosen row at y 0. It
 * answers the tile fields each cell of that column would hold. render loads the renderer by class
 * name and asks it for the patches of the cell at the origin, so the row argument picks which cell
 * is drawn.
 */
package com.evmevel.dynmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evmevel.tiles.ScreenHousingTextures;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.dynmap.renderer.CustomRenderer;
import org.dynmap.renderer.DynmapBlockState;
import org.dynmap.renderer.MapDataContext;
import org.dynmap.renderer.RenderPatch;
import org.dynmap.renderer.RenderPatchFactory;
import org.junit.jupiter.api.Test;

class SegmentedDoorMapRendererTest {
    /**
     * Keeps only the texture index handed to the factory; the test compares indices, never
     * geometry.
     */
    private record Patch(int texture) implements RenderPatch {
        @Override
        public int getTextureIndex() {
            return texture;
        }
    }

    /** Dynmap's side: a closed door column whose cells, from the top down, show the given artwork. */
    private static MapDataContext column(int row, int... artwork) {
        // Both methods return a new Patch with just the texture, whatever the coordinates or the
        // rotated source patch.
        RenderPatchFactory factory = new RenderPatchFactory() {
            @Override
            public RenderPatch getPatch(double x0, double y0, double z0, double xu, double yu, double zu, double xv,
                    double yv, double zv, double uMin, double uMax, double vMin, double vMinAtUMax, double vMax,
                    double vMaxAtUMax, SideVisible side, int texture) {
                return new Patch(texture);
            }

            @Override
            public RenderPatch getRotatedPatch(RenderPatch patch, int x, int y, int z, int texture) {
                return new Patch(texture);
            }
        };
        DynmapBlockState door = new DynmapBlockState("evmevel:segmented_door", "facing=south");
        DynmapBlockState air = new DynmapBlockState("minecraft:air", "");
        return new MapDataContext() {
            public RenderPatchFactory getPatchFactory() { return factory; }
            public DynmapBlockState getBlockType() { return door; }
            // A cell at height y is door when row - y falls inside the artwork array, otherwise
            // air. With row 1 and two entries, y 1 is the top cell and y 0 the one below.
            public DynmapBlockState getBlockTypeAt(int x, int y, int z) { return x == 0 && z == 0 && row - y >= 0 && row - y < artwork.length ? door : air; }
            public Object getBlockTileEntityField(String field) { return getBlockTileEntityFieldAt(field, 0, 0, 0); }
            public Object getBlockTileEntityFieldAt(String field, int x, int y, int z) {
                // at is the cell's index counted from the top of the column, and any cell outside
                // the column gets null for every field.
                int at = row - y;
                if (x != 0 || z != 0 || at < 0 || at >= artwork.length) return null;
                // SegmentedTopOffset is the cell's distance below the top, SegmentedHeight the
                // column length and SegmentedTexture that cell's artwork. The column is one wide;
                // unknown field names give null from get.
                return Map.of("SegmentedTopOffset", at, "SegmentedHeight", artwork.length, "SegmentedTexture", artwork[at],
                        "SegmentedColumns", 1).get(field);
            }
            public int getX() { return 0; }
            public int getY() { return 0; }
            public int getZ() { return 0; }
        };
    }

    /**
     * A fresh renderer is created on every call, so the two renders in the gate test share no
     * renderer state.
     */
    private static RenderPatch[] render(MapDataContext context) throws Exception {
        return ((CustomRenderer) Class.forName("com.evmevel.dynmap.SegmentedDoorMapRenderer").getDeclaredConstructor()
                .newInstance()).getRenderPatchList(context);
    }

    @Test
    void gateRowsDrawTheGateMeshesAndOtherRowsTheirPanel() throws Exception {
        // The picket's artwork value is its position in ScreenHousingTextures.IDS, found with
        // indexOf.
        int picket = Arrays.asList(ScreenHousingTextures.IDS).indexOf("segmented_gate_picket");
        // Row 0 puts the origin in the top cell, the picket, with a cell in housing texture 5
        // below it.
        RenderPatch[] gate = render(column(0, picket, 5));
        assertTrue(gate.length > 0);
        for (RenderPatch patch : gate) {
            // Gate materials are numbered from BUILTIN_COUNT upward, so subtracting it must leave
            // a valid index into SegmentedGateMapMeshes.MATERIALS.
            int material = patch.getTextureIndex() - ScreenHousingTextures.BUILTIN_COUNT;
            assertTrue(material >= 0 && material < SegmentedGateMapMeshes.MATERIALS.length, "a gate material: " + material);
        }
        // The row below is a panel in housing texture 5, its edges in the slot after the plain panel.
        int edge = ScreenHousingTextures.BUILTIN_COUNT + SegmentedGateMapMeshes.MATERIALS.length + 1;
        // Row 1 moves the origin down to the lower cell. Its patches must use exactly two indices:
        // 5 for the panel and edge for its borders.
        assertEquals(Set.of(5, edge), Arrays.stream(render(column(1, picket, 5))).map(RenderPatch::getTextureIndex).collect(Collectors.toSet()));
    }
}
