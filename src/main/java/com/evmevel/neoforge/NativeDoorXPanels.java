/*
 * Splits a door model's quads into per-panel quad lists. Each source quad is read into polygon
 * rows, clipped by the DoorPanelSplit against one panel, then fanned back into quads. Front faces
 * can also get cap quads along the clipped edges. `quad` packs the rows back into the block vertex
 * layout that `build` reads from.
 */
package com.evmevel.neoforge;

import com.evmevel.render.DoorPanelSplit;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.Direction;

/** Clips a door model's quads into the panels of a split, optionally adding edge caps. */
final class NativeDoorXPanels {
    private NativeDoorXPanels() {}

    @SuppressWarnings("unchecked")
    static List<BakedQuad>[] build(List<BakedQuad> source, boolean right, boolean caps) {
        // The diagonal split is the default when the caller does not choose one.
        return build(source, right, caps, DoorPanelSplit.DIAGONAL);
    }

    @SuppressWarnings("unchecked")
    static List<BakedQuad>[] build(List<BakedQuad> source, boolean right,
                                   boolean caps, DoorPanelSplit split) {
        // There is one list per panel, and each panel walks every source quad again, so a quad can
        // end up in several panels or in none.
        List<BakedQuad>[] result = new List[split.panelCount()];
        for (int panel = 0; panel < result.length; panel++) {
            ArrayList<BakedQuad> out = new ArrayList<>();
            for (var q : source) {
                int[] raw = q.getVertices();
                ArrayList<float[]> polygon = new ArrayList<>();
                for (int v = 0; v < 4; v++) {
                    // Each vertex takes 8 ints. A row holds x,y,z from ints 0-2 and u,v from ints
                    // 4-5. Its normal comes from the quad's face direction, not from the packed
                    // normal.
                    int at = v * 8;
                    polygon.add(new float[] {
                            Float.intBitsToFloat(raw[at]), Float.intBitsToFloat(raw[at + 1]),
                            Float.intBitsToFloat(raw[at + 2]), Float.intBitsToFloat(raw[at + 4]),
                            Float.intBitsToFloat(raw[at + 5]), q.getDirection().getStepX(),
                            q.getDirection().getStepY(), q.getDirection().getStepZ()});
                }
                // The first vertex is kept from before clipping because its z and normal decide
                // whether caps are added.
                float[] original = polygon.getFirst();
                // Side index 1 means a right-hand door and 0 a left-hand one.
                polygon = new ArrayList<>(split.clip(polygon, right ? 1 : 0, panel));
                // Fans out from vertex 0, emitting each triangle as a quad with its last point
                // doubled. A clipped pentagon gives 3 quads, and fewer than 3 points give none.
                for (int v = 1; v + 1 < polygon.size(); v++) {
                    out.add(quad(q, new float[][] {polygon.get(0), polygon.get(v), polygon.get(v + 1), polygon.get(v + 1)}));
                }
                // Caps are made only for faces whose normal z is above .5 and whose first vertex
                // sits at z .5625, within 1e-6.
                if (caps && original[7] > .5F && Math.abs(original[2] - .5625F) < .000001) {
                    // Walks every edge, including the closing edge from the last point back to the
                    // first, against each plane of the panel. A null cap is skipped.
                    for (int v = 0; v < polygon.size(); v++) {
                        for (int plane = 0; plane < split.planeCount(panel); plane++) {
                            float[][] cap = split.cap(right ? 1 : 0, panel, plane,
                                    polygon.get(v), polygon.get((v + 1) % polygon.size()));
                            if (cap != null) out.add(quad(q, cap));
                        }
                    }
                }
            }
            // Each panel's list is stored as an immutable copy.
            result[panel] = List.copyOf(out);
        }
        return result;
    }

    private static BakedQuad quad(BakedQuad source, float[][] points) {
        int[] raw = new int[32];
        float[] n = points[0];
        // The normal is taken from the first point and packed into the low three bytes as x,y,z
        // scaled by 127. For example, (0,0,1) packs to 127 << 16.
        int normal = ((byte)(n[5] * 127) & 255) | (((byte)(n[6] * 127) & 255) << 8)
                | (((byte)(n[7] * 127) & 255) << 16);
        for (int v = 0; v < 4; v++) {
            for (int a = 0; a < 3; a++) raw[v * 8 + a] = Float.floatToRawIntBits(points[v][a]);
            // Colour -1 sets every channel byte to 255, and int 6 of each vertex stays 0.
            raw[v * 8 + 3] = -1;
            raw[v * 8 + 4] = Float.floatToRawIntBits(points[v][3]);
            raw[v * 8 + 5] = Float.floatToRawIntBits(points[v][4]);
            raw[v * 8 + 7] = normal;
        }
        // The quad has no tint index, its face is the direction nearest the normal, and it keeps
        // the source sprite.
        return new BakedQuad(raw, -1, Direction.getNearest(n[5], n[6], n[7]), source.getSprite(), false, false);
    }
}
