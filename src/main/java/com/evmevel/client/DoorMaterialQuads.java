/*
 * Cuts one baked quad into pieces so that a sprite repeats over it in a grid of texture cells,
 * with each piece carrying its own UVs inside the sprite. `tile` projects each vertex onto two
 * in-plane axes, chosen by the quad's face, into cell units scaled by the pattern and the sprite's
 * aspect ratio. It then visits every whole cell the projection touches. `clip` trims the polygon
 * to that cell one edge at a time, interpolating vertex data. Each clipped polygon is fanned into
 * triangles, which are emitted as degenerate quads.
 */
package com.evmevel.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.client.renderer.vertex.VertexFormatElement;
import net.minecraft.util.EnumFacing;

/** Splits a quad into pieces clipped to repeated texture cells. */
final class DoorMaterialQuads {
    static List<BakedQuad> tile(BakedQuad quad, TextureAtlasSprite sprite, double patternSize) {
        // Uses the same pattern size on both axes.
        return tile(quad, sprite, patternSize, patternSize);
    }

    static List<BakedQuad> tile(BakedQuad quad, TextureAtlasSprite sprite,
                                double patternX, double patternY) {
        int[] source = quad.func_178209_a();
        int stride = source.length / 4;
        // Picks the two in-plane position components from the face axis: an X-facing quad uses z
        // and y, a Y-facing quad x and z, and a Z-facing quad x and y.
        EnumFacing.Axis axis = quad.func_178210_d().func_176740_k();
        int u = axis == EnumFacing.Axis.X ? 2 : 0;
        int v = axis == EnumFacing.Axis.Y ? 2 : 1;
        // An aspect of 2 gives a width of 2 and a height of 1, so a wide sprite spans two units of
        // scaled position per cell.
        double spriteWidth = Math.max(1F, UnifiedTextureSprites.aspect(sprite));
        double spriteHeight = Math.max(1F, 1F / UnifiedTextureSprites.aspect(sprite));
        List<Point> polygon = new ArrayList<Point>(4);
        double minU = Double.POSITIVE_INFINITY, minV = Double.POSITIVE_INFINITY;
        double maxU = Double.NEGATIVE_INFINITY, maxV = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < 4; i++) {
            int[] vertex = Arrays.copyOfRange(source, i * stride, (i + 1) * stride);
            // Only x and y components are multiplied by the pattern scale, while z (index 2) is
            // used as is. t is negated, so the cell rows count downward as y rises.
            double s = Float.intBitsToFloat(vertex[u]) * (u == 2 ? 1D : patternX) / spriteWidth;
            double t = -Float.intBitsToFloat(vertex[v]) * (v == 2 ? 1D : patternY) / spriteHeight;
            polygon.add(new Point(vertex, s, t));
            minU = Math.min(minU, s); maxU = Math.max(maxU, s);
            minV = Math.min(minV, t); maxV = Math.max(maxV, t);
        }
        List<BakedQuad> result = new ArrayList<BakedQuad>();
        // The 1e-7 slack keeps float error from adding an empty cell at the edges; for example, s
        // in 0..2.00000005 visits cells 0 and 1 only.
        for (int cellU = (int) Math.floor(minU + 1e-7); cellU < Math.ceil(maxU - 1e-7); cellU++) {
            for (int cellV = (int) Math.floor(minV + 1e-7); cellV < Math.ceil(maxV - 1e-7); cellV++) {
                // Four half-plane clips cut the polygon down to cellU..cellU+1 by cellV..cellV+1;
                // a cell the quad does not reach ends up with fewer than three points and produces
                // nothing.
                List<Point> clipped = clip(polygon, true, cellU, true, quad.getFormat());
                clipped = clip(clipped, true, cellU + 1, false, quad.getFormat());
                clipped = clip(clipped, false, cellV, true, quad.getFormat());
                clipped = clip(clipped, false, cellV + 1, false, quad.getFormat());
                // Fans the clipped convex polygon from its first point. Each triangle is stored as
                // a quad whose fourth vertex repeats the third, so an n-point piece yields n - 2
                // quads.
                for (int i = 1; i + 1 < clipped.size(); i++) {
                    Point[] triangle = { clipped.get(0), clipped.get(i), clipped.get(i + 1),
                        clipped.get(i + 1) };
                    int[] data = new int[stride * 4];
                    for (int corner = 0; corner < 4; corner++) {
                        System.arraycopy(triangle[corner].data, 0, data, corner * stride, stride);
                        // UV is the position inside the cell times 16, mapped into the sprite's
                        // region of the atlas.
                        data[corner * stride + quad.getFormat().func_177344_b(0) / 4] =
                            Float.floatToRawIntBits(sprite.func_94214_a((triangle[corner].u - cellU) * 16));
                        data[corner * stride + quad.getFormat().func_177344_b(0) / 4 + 1] =
                            Float.floatToRawIntBits(sprite.func_94207_b((triangle[corner].v - cellV) * 16));
                    }
                    result.add(new BakedQuad(data, quad.func_178211_c(), quad.func_178210_d(), sprite,
                        quad.shouldApplyDiffuseLighting(), quad.getFormat()));
                }
            }
        }
        return result;
    }

    /**
     * One clipping pass against a single line. For each edge from the previous point a to b, a
     * crossing adds the intersection point, and b is kept when it is inside; points on the
     * boundary count as inside.
     */
    private static List<Point> clip(List<Point> input, boolean useU, double boundary,
                                    boolean greaterEqual, VertexFormat format) {
        List<Point> out = new ArrayList<Point>();
        for (int i = 0; i < input.size(); i++) {
            Point a = input.get((i + input.size() - 1) % input.size()), b = input.get(i);
            double av = useU ? a.u : a.v, bv = useU ? b.u : b.v;
            boolean aIn = greaterEqual ? av >= boundary : av <= boundary;
            boolean bIn = greaterEqual ? bv >= boundary : bv <= boundary;
            if (aIn != bIn) {
                double t = (boundary - av) / (bv - av);
                int[] blended = a.data.clone();
                // Every float element of the format is interpolated at t, while other element
                // types keep a's values.
                for (int e = 0; e < format.func_177345_h(); e++) {
                    VertexFormatElement element = format.func_177348_c(e);
                    if (element.func_177367_b() == VertexFormatElement.EnumType.FLOAT) {
                        int offset = format.func_181720_d(e) / 4;
                        for (int c = 0; c < element.func_177370_d(); c++) {
                            float av0 = Float.intBitsToFloat(a.data[offset + c]);
                            float bv0 = Float.intBitsToFloat(b.data[offset + c]);
                            blended[offset + c] = Float.floatToRawIntBits((float) (av0 + (bv0 - av0) * t));
                        }
                    }
                }
                // The cell coordinates are interpolated at the same t as the vertex data, so later
                // clips and UVs stay consistent with the blended position.
                out.add(new Point(blended, a.u + (b.u - a.u) * t, a.v + (b.v - a.v) * t));
            }
            if (bIn) out.add(b);
        }
        return out;
    }

    private static final class Point {
        final int[] data;
        final double u, v;
        Point(int[] data, double u, double v) { this.data = data; this.u = u; this.v = v; }
    }

    private DoorMaterialQuads() {}
}
