/*
 * Gives the map renderer a full-block box for a block, turned to match its facing state, and
 * caches one patch array per facing. The cache is cleared whenever the context's patch factory
 * changes, since the cached patches came from the previous factory.
 */
package com.evmevel.dynmap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.dynmap.renderer.CustomRenderer;
import org.dynmap.renderer.MapDataContext;
import org.dynmap.renderer.RenderPatch;
import org.dynmap.renderer.RenderPatchFactory;

public final class ApplianceRenderer extends CustomRenderer {
    private RenderPatchFactory factory;
    private final RenderPatch[][] cache = new RenderPatch[4][];

    @Override
    protected int getMaximumTextureCount() { return 6; }

    @Override
    public synchronized RenderPatch[] getRenderPatchList(MapDataContext context) {
        if (factory != context.getPatchFactory()) {
            factory = context.getPatchFactory();
            Arrays.fill(cache, null);
        }
        // East, south and west become one, two and three quarter turns; north or any other state
        // stays unrotated.
        int turn = context.getBlockType().isStateMatch("facing", "east") ? 1
                : context.getBlockType().isStateMatch("facing", "south") ? 2
                : context.getBlockType().isStateMatch("facing", "west") ? 3 : 0;
        if (cache[turn] != null) return cache[turn];
        List<RenderPatch> faces = new ArrayList<RenderPatch>();
        addBox(factory, faces, 0, 1, 0, 1, 0, 1, new int[] {0, 1, 4, 5, 2, 3});
        RenderPatch[] result = faces.toArray(new RenderPatch[0]);
        // Each patch is turned turn × 90 degrees about the vertical axis and keeps its own texture
        // index.
        if (turn != 0) for (int i = 0; i < result.length; i++) result[i] = factory.getRotatedPatch(result[i], 0, turn * 90, 0, result[i].getTextureIndex());
        cache[turn] = result;
        return result;
    }
}
