/*
 * Checks that the Dynmap custom renderer for the programmable diagonal wall declares the tile
 * field it reads and draws every patch in the housing texture. The renderer is loaded by class
 * name, as Dynmap loads it. A fake MapDataContext puts one block at the origin, with a state
 * string and tile fields supplied by the test. Its patch factory ignores all geometry and records
 * only the texture index, so the assertions compare indices and the patch count alone.
 */
package com.evmevel.dynmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.dynmap.renderer.CustomRenderer;
import org.dynmap.renderer.DynmapBlockState;
import org.dynmap.renderer.MapDataContext;
import org.dynmap.renderer.RenderPatch;
import org.dynmap.renderer.RenderPatchFactory;
import org.junit.jupiter.api.Test;

class DiagonalWallRendererTest {
    /**
     * Keeps only the texture index the renderer passed to the factory, which is all the assertions
     * read.
     */
    private record Patch(int texture) implements RenderPatch {
        @Override
        public int getTextureIndex() {
            return texture;
        }
    }

    /** Dynmap's side: a block at the origin with the given state and tile fields. */
    private static MapDataContext context(String state, Map<String, Object> fields) {
        // Both factory methods build a fresh Patch; getRotatedPatch ignores the source patch and
        // its rotation and keeps only the new texture index.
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
        DynmapBlockState block = new DynmapBlockState("evmevel:programmable_diagonal_wall", state);
        return new MapDataContext() {
            public RenderPatchFactory getPatchFactory() { return factory; }
            public DynmapBlockState getBlockType() { return block; }
            // Every position answers with the same wall state, so any neighbour the renderer looks
            // up is another diagonal wall.
            public DynmapBlockState getBlockTypeAt(int x, int y, int z) { return block; }
            // Map.get gives null for any key the test did not supply, so the renderer sees absent
            // tile data for other fields.
            public Object getBlockTileEntityField(String field) { return fields.get(field); }
            public Object getBlockTileEntityFieldAt(String field, int x, int y, int z) { return fields.get(field); }
            public int getX() { return 0; }
            public int getY() { return 0; }
            public int getZ() { return 0; }
        };
    }

    @Test
    void dynmapDrawsTheWallInItsHousingTexture() throws Exception {
        // Dynmap creates renderers by class name and asks for the tile fields it must supply.
        CustomRenderer renderer = (CustomRenderer) Class.forName("com.evmevel.dynmap.DiagonalWallRenderer")
                .getDeclaredConstructor().newInstance();
        // Only index 0 is checked, so the order of the returned array matters, not just that
        // housingTexture is somewhere in it.
        assertEquals("housingTexture", renderer.getTileEntityFieldsNeeded()[0]);
        // The state names an east-facing wall that is not inverted, with housing texture 0 and
        // DiagonalFill 3.
        RenderPatch[] patches = renderer.getRenderPatchList(
                context("facing=east,inverted=false", Map.of("housingTexture", 0, "DiagonalFill", 3)));
        // The message carries the actual count, so a failure shows how many patches came back.
        assertTrue(patches.length >= 6, "four faces and two end caps at least: " + patches.length);
        // Every patch, wall face and end cap alike, must carry the index that
        // HousingRenderer.texture gives for housing texture 0.
        for (RenderPatch patch : patches) assertEquals(HousingRenderer.texture(0), patch.getTextureIndex());
    }
}
