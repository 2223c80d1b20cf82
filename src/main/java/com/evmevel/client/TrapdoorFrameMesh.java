/*
 * Turns a panel's eight-corner box into a picture-frame border. The box is cut into a
 * three-by-three grid by four border widths, and the centre cell is dropped. Each remaining cell
 * becomes a strip whose two main faces take the artwork and whose other faces take the edge
 * sprite. build computes strip layouts once, in normalized box coordinates, and a weighted cache
 * stores them under a key of face pair, frame choice, tiling, joins, edge depth and uv corners.
 * draw maps each cached strip onto the caller's current corners, using the caller's work array as
 * scratch.
 */
package com.evmevel.client;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.evmevel.tiles.FrameAppearance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/** Draws the border strips around a framed panel, caching the strip layout per panel shape and frame choice. */
final class TrapdoorFrameMesh
{
    /**
     * Each layout weighs 1024 plus 1536 per strip, so a full eight-strip layout weighs 13312 and
     * about 157 of them fit under the 2 MiB limit before eviction.
     */
    private static final Cache<Key, List<Strip>> CACHE = CacheBuilder.newBuilder().maximumWeight(2 * 1024 * 1024)
        .weigher((Key k, List<Strip> v) -> 1024 + v.size() * 1536).build();

    private TrapdoorFrameMesh() {}

    static void clear()
    {
        CACHE.invalidateAll();
    }

    static long cachedLayouts()
    {
        // Pending eviction maintenance runs first, so the size counts only entries still held.
        CACHE.cleanUp();
        return CACHE.size();
    }

    static void draw(BufferBuilder buffer, TextureAtlasSprite artwork, TextureAtlasSprite edge, double[][] moving,
                     double[][] uv, double[][] work, int light, int choice, int first, boolean tiled)
    {
        // Edge texture depth defaults to 0.1875 when the face pair starts at face 0 and to 0.125
        // otherwise. joins of -1 makes build infer the bordered sides from the uv range.
        draw(buffer, artwork, edge, moving, uv, work, light, choice, first, tiled, first == 0 ? 0.1875 : 0.125, -1);
    }

    static void draw(BufferBuilder buffer, TextureAtlasSprite artwork, TextureAtlasSprite edge, double[][] moving,
                     double[][] uv, double[][] work, int light, int choice, int first, boolean tiled,
                     double edgeDepth, int joins)
    {
        // This key refers to the caller's uv arrays; on a cache hit it is simply discarded.
        Key key = new Key(first, choice, tiled, uv, edgeDepth, joins);
        List<Strip> strips = CACHE.getIfPresent(key);
        if (strips == null)
        {
            strips = build(key, ScreenFrameBorders.get(choice));
            // The cached key must not share the caller's uv arrays.
            key.freeze();
            CACHE.put(key, strips);
        }
        for (Strip strip : strips)
        {
            // moving[0] is the origin, and corners 1, 2 and 4 give the edge vectors for axes 0, 1
            // and 2. For example, a normalized corner (1, 0.5, 0) lands at moving[1] plus half the
            // axis-1 edge. work needs at least eight rows of three and is overwritten for every
            // strip.
            for (int i = 0; i < 8; i++)
                for (int axis = 0; axis < 3; axis++)
                    work[i][axis] = moving[0][axis]
                        + strip.corners[i][0] * (moving[1][axis] - moving[0][axis])
                        + strip.corners[i][1] * (moving[2][axis] - moving[0][axis])
                        + strip.corners[i][2] * (moving[4][axis] - moving[0][axis]);
            TrapdoorSurfaceMesh.draw(buffer, artwork, artwork, work, strip.uv, light, first, first + 2, false,
                false, false);
            // Every face outside the artwork pair gets the edge sprite, with edgeUv limiting the
            // depth direction to edgeDepth.
            for (int face = 0; face < 6; face++)
                if (face < first || face >= first + 2)
                    TEProgrammableTrapdoor.drawMesh(buffer, edge, work, strip.edgeUv, light, face, face + 1);
        }
    }

    private static List<Strip> build(Key key, double[] borders)
    {
        double[][] uv = key.uv;
        // Component 0 of uv is horizontal; the vertical one is component 2 when first is 0, else
        // component 1.
        int v = key.first == 0 ? 2 : 1;
        int uAxis = axis(uv, 0);
        int vAxis = axis(uv, v);
        // The three axis indices sum to 3, so depth is whichever axis is left; uAxis 0 and vAxis 2
        // give depth 1.
        int depth = 3 - uAxis - vAxis;
        double du = uv[1 << uAxis][0] - uv[0][0];
        double dv = uv[1 << vAxis][v] - uv[0][v];
        double u0 = Math.min(uv[0][0], uv[1 << uAxis][0]);
        double u1 = Math.max(uv[0][0], uv[1 << uAxis][0]);
        double v0 = Math.min(uv[0][v], uv[1 << vAxis][v]);
        double v1 = Math.max(uv[0][v], uv[1 << vAxis][v]);
        // tiled borders every side. With joins at -1, a side is bordered only when the uv range
        // comes within 0.002 of that texture edge. Otherwise bits 1, 2, 4 and 8 mark left, right,
        // top and bottom as joined, with no border.
        boolean left = key.tiled || (key.joins < 0 ? u0 < 0.002 : (key.joins & 1) == 0);
        boolean right = key.tiled || (key.joins < 0 ? u1 > 0.998 : (key.joins & 2) == 0);
        boolean top = key.tiled || (key.joins < 0 ? v0 < 0.002 : (key.joins & 4) == 0);
        boolean bottom = key.tiled || (key.joins < 0 ? v1 > 0.998 : (key.joins & 8) == 0);
        double l = left ? borders[0] : 0.0;
        double r = right ? borders[1] : 0.0;
        double t = top ? borders[2] : 0.0;
        double b = bottom ? borders[3] : 0.0;
        // Cut positions splitting 0..1 into the grid; with l = r = 0.0625 the columns span
        // 0..0.0625, 0.0625..0.9375 and 0.9375..1.
        double[] us = { 0.0, l, 1.0 - r, 1.0 };
        double[] vs = { 0.0, t, 1.0 - b, 1.0 };
        double[] sourceU = { left ? 0.0 : borders[0], borders[0], 1.0 - borders[1], right ? 1.0 : 1.0 - borders[1] };
        double[] sourceV = { top ? 0.0 : borders[2], borders[2], 1.0 - borders[3], bottom ? 1.0 : 1.0 - borders[3] };
        List<Strip> result = new ArrayList<>(8);
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 3; col++)
            {
                // Skipping the centre and any zero-width cell caps a layout at eight strips.
                if (row == 1 && col == 1 || us[col + 1] - us[col] < 1.0e-9
                    || vs[row + 1] - vs[row] < 1.0e-9)
                    continue;
                Strip strip = new Strip();
                for (int i = 0; i < 8; i++)
                {
                    // When du is negative the low/high choice flips and the position is mirrored
                    // below, so texture order follows the uv direction. With du < 0 and col 0, the
                    // bit-clear corner takes cut 1 at position 1 - us[1].
                    int ui = col + (((i & (1 << uAxis)) == 0) == (du > 0.0) ? 0 : 1);
                    int vi = row + (((i & (1 << vAxis)) == 0) == (dv > 0.0) ? 0 : 1);
                    double pu = us[ui];
                    double pv = vs[vi];
                    if (du < 0.0)
                        pu = 1.0 - pu;
                    if (dv < 0.0)
                        pv = 1.0 - pv;
                    strip.corners[i][uAxis] = pu;
                    strip.corners[i][vAxis] = pv;
                    strip.corners[i][depth] = (i & (1 << depth)) == 0 ? 0.0 : 1.0;
                    for (int axis = 0; axis < 3; axis++)
                        strip.edgeUv[i][axis] = strip.corners[i][axis] * (axis == depth ? key.edgeDepth : 1.0);
                    strip.uv[i][0] = sourceU[ui];
                    // The vertical texture coordinate is divided by FrameAppearance.aspect for
                    // this choice; the remaining component, 3 - v, is 0 or 1 by depth.
                    strip.uv[i][v] = sourceV[vi] / FrameAppearance.aspect(key.choice);
                    strip.uv[i][3 - v] = (i & (1 << depth)) == 0 ? 0.0 : 1.0;
                }
                result.add(strip);
            }
        return result;
    }

    /**
     * Picks the corner axis whose step from corner 0 to corner 1 << axis changes the given uv
     * component most in magnitude; ties keep the lower axis.
     */
    private static int axis(double[][] uv, int component)
    {
        int best = 0;
        for (int axis = 1; axis < 3; axis++)
            if (Math.abs(uv[1 << axis][component] - uv[0][component])
                > Math.abs(uv[1 << best][component] - uv[0][component]))
                best = axis;
        return best;
    }

    private static final class Strip
    {
        final double[][] corners = new double[8][3];
        final double[][] uv = new double[8][3];
        final double[][] edgeUv = new double[8][3];
    }

    private static final class Key
    {
        final int first, choice, joins;
        final double edgeDepth;
        final boolean tiled;
        double[][] uv;
        /**
         * Computed once at construction; freeze copies equal values, so the hash stays valid.
         */
        final int hash;

        Key(int first, int choice, boolean tiled, double[][] uv, double edgeDepth, int joins)
        {
            this.joins = joins;
            this.edgeDepth = edgeDepth;
            this.first = first;
            this.choice = choice;
            this.tiled = tiled;
            this.uv = uv;
            this.hash = 31 * (31 * (31 * (31 * (31 * first + choice) + (tiled ? 1 : 0))
                + Arrays.deepHashCode(uv)) + joins) + Double.hashCode(edgeDepth);
        }

        void freeze()
        {
            // Expects at least eight rows and clones each one.
            double[][] copy = new double[8][];
            for (int i = 0; i < 8; i++)
                copy[i] = uv[i].clone();
            uv = copy;
        }

        @Override
        public int hashCode()
        {
            return this.hash;
        }

        @Override
        public boolean equals(Object o)
        {
            if (!(o instanceof Key))
                return false;
            Key k = (Key) o;
            // Arrays.deepEquals compares uv by content rather than by array identity.
            return this.first == k.first && this.choice == k.choice && this.joins == k.joins
                && this.edgeDepth == k.edgeDepth && this.tiled == k.tiled && Arrays.deepEquals(this.uv, k.uv);
        }
    }
}
