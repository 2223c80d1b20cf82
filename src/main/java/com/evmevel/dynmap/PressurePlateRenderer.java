/*
 * Draws a pressure plate as one box spanning 1/16 to 15/16 in x and z, with all six sides using
 * the material chosen from the PlateTexture tile-entity field.
 */
package com.evmevel.dynmap;

import java.util.ArrayList;
import java.util.List;

import org.dynmap.renderer.MapDataContext;
import org.dynmap.renderer.RenderPatch;

/** Map-accurate pressure plate. */
public final class PressurePlateRenderer extends HousingRenderer {
    @Override public String[] getTileEntityFieldsNeeded() {return new String[] {"PlateTexture"};}

    @Override public RenderPatch[] getRenderPatchList(MapDataContext c) {
        List<RenderPatch> patches = new ArrayList<>();
        int material = texture(c.getBlockTileEntityField("PlateTexture"));
        // An unpowered plate (power 0) stands 1/16 tall, and any other power value halves that to
        // 0.5/16.
        double height = c.getBlockType().isStateMatch("power", "0") ? 1 / 16.0 : 0.5 / 16.0;
        addBox(c.getPatchFactory(), patches, 1 / 16.0, 15 / 16.0, 0, height, 1 / 16.0, 15 / 16.0,
            new int[]{material, material, material, material, material, material});
        return patches.toArray(new RenderPatch[0]);
    }
}
