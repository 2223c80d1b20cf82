/*
 * Builds and caches the static frame mesh drawn around a programmable glass tile. get turns the
 * tile into a Key held in the shared PROBE: the atlas sprites, the edge and corner mask, the front
 * choice and the layout size. It then reuses a cached mesh or captures a new one through emit. The
 * cache stays within 256 entries and an 8 MiB byte budget by evicting the least recently used
 * meshes. emit lays out edge and corner boxes from the mask and, for a bordered front choice, adds
 * a textured nine-slice overlay. PROBE is reset after each call so it holds no sprite references
 * between calls.
 */
package com.evmevel.client;

import com.evmevel.tiles.FrameAppearance;
import com.evmevel.tiles.ScreenHousingTextures;
import com.evmevel.tiles.TileEntityProgrammableGlass;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureMap;

final class GlassFrameMesh {
    /**
     * Byte budget for all cached meshes: 8 << 20 = 8,388,608. Each entry also counts 128 bytes of
     * overhead.
     */
    private static final long MAX_BYTES = 8L << 20;
    /**
     * Running total of the costs of the entries in CACHE. The put, eviction and clear paths keep
     * it in step.
     */
    private static long retainedBytes;
    /**
     * Access-ordered LinkedHashMap: every get moves the entry to the end, so the first key in
     * iteration order is the least recently used and is evicted first.
     */
    private static final Map<Key, StaticSurfaceMesh> CACHE = new LinkedHashMap<>(64, 0.75F, true);

    static void clear() {
        CACHE.clear();
        retainedBytes = 0L;
        PROBE.set(null, null, null, 0, 0, 0, 0);
    }

    /**
     * True when PROBE holds no sprites, which is the state that clear, get and the public emit all
     * leave it in.
     */
    static boolean probeEmpty() {
        return PROBE.front == null && PROBE.inner == null && PROBE.outer == null;
    }

    static long retainedBytes() {
        return retainedBytes;
    }

    interface Sprites {
        void texture(TextureAtlasSprite sprite);
    }

    /**
     * Identity of a mesh. Sprites are compared by reference, matching the identityHashCode used in
     * hashCode, so distinct sprite objects always give different keys.
     */
    private static final class Key {
        TextureAtlasSprite front;
        TextureAtlasSprite inner;
        TextureAtlasSprite outer;
        int mask;
        int choice;
        int columns;
        int rows;

        Key() {
        }

        Key(Key source) {
            set(source.front, source.inner, source.outer, source.mask, source.choice, source.columns, source.rows);
        }

        /**
         * Overwrites every field and returns this, so the shared PROBE can be filled and used as a
         * lookup key in one expression.
         */
        Key set(
                TextureAtlasSprite f,
                TextureAtlasSprite i,
                TextureAtlasSprite o,
                int m,
                int c,
                int w,
                int h
        ) {
            front = f;
            inner = i;
            outer = o;
            mask = m;
            choice = c;
            columns = w;
            rows = h;
            return this;
        }

        @Override
        public int hashCode() {
            int h = System.identityHashCode(front);
            h = 31 * h + System.identityHashCode(inner);
            h = 31 * h + System.identityHashCode(outer);
            h = 31 * h + mask;
            h = 31 * h + choice;
            h = 31 * h + columns;
            return 31 * h + rows;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Key)) return false;
            Key k = (Key) o;
            return front == k.front
                    && inner == k.inner
                    && outer == k.outer
                    && mask == k.mask
                    && choice == k.choice
                    && columns == k.columns
                    && rows == k.rows;
        }
    }

    /**
     * Single-cell layout at the origin, used when the caller gives no layout.
     */
    private static final GlassSurfaceGroups.Layout UNIT =
            new GlassSurfaceGroups.Layout(0, 0, 1, 1);

    static StaticSurfaceMesh get(TileEntityProgrammableGlass tile) {
        return get(tile, UNIT);
    }

    static StaticSurfaceMesh get(
            TileEntityProgrammableGlass tile,
            GlassSurfaceGroups.Layout layout
    ) {
        return get(tile, layout, GlassSurfaceGroups.frameMask(tile));
    }

    static StaticSurfaceMesh get(
            TileEntityProgrammableGlass tile,
            GlassSurfaceGroups.Layout layout,
            int mask
    ) {
        // The key returned here is the shared PROBE. It is fit only for the lookup, since later
        // calls overwrite it.
        Key key = key(tile, layout, mask);
        try {
            StaticSurfaceMesh mesh = CACHE.get(key);
            if (mesh != null) return mesh;
            // PROBE is copied before storing, because a map key that changes afterwards could no
            // longer be found under its hash.
            key = new Key(key);
            StaticSurfaceMesh.Capture b = StaticSurfaceMesh.capture();
            emit(b, key);
            mesh = b.finish();
            // A mesh costing more than the whole budget is returned but not cached. Skipping it
            // keeps the loop below from evicting every entry and still being over the limit.
            long cost = 128L + mesh.cacheRetainedBytes();
            if (cost <= MAX_BYTES) {
                CACHE.put(key, mesh);
                retainedBytes += cost;
                // Evicts from the least recently used end until both limits hold. The new entry is
                // last in order and its cost is at most MAX_BYTES, so it survives the loop.
                while (CACHE.size() > 256 || retainedBytes > MAX_BYTES) {
                    Key oldest = CACHE.keySet().iterator().next();
                    retainedBytes -= 128L + CACHE.remove(oldest).cacheRetainedBytes();
                }
            }
            return mesh;
        } finally {
            // Clears the sprite references from PROBE even when emitting throws.
            PROBE.set(null, null, null, 0, 0, 0, 0);
        }
    }

    private static Key key(
            TileEntityProgrammableGlass tile,
            GlassSurfaceGroups.Layout layout,
            int mask
    ) {
        // Looks up, in the block texture atlas, the sprites for the paths returned by
        // frameAppearance's rail, interior and exterior methods; these become front, inner and
        // outer.
        TextureMap atlas = Minecraft.func_71410_x().func_147117_R();
        return PROBE.set(
                atlas.func_110572_b(tile.frameAppearance.rail("evmevel:blocks/space_doors/medium/double_frame_metal")),
                atlas.func_110572_b(tile.frameAppearance.interior("evmevel:blocks/programmable_glass/metal_side")),
                atlas.func_110572_b(tile.frameAppearance.exterior("evmevel:blocks/programmable_glass/metal_side")),
                mask,
                tile.frameAppearance.front,
                layout.columns,
                layout.rows
        );
    }

    /**
     * Draws the single-cell frame straight into the buffer, without reading or filling the cache.
     */
    static void emit(TileEntityProgrammableGlass tile, BufferBuilder buffer) {
        try {
            emit(buffer, key(tile, UNIT, GlassSurfaceGroups.frameMask(tile)));
        } finally {
            PROBE.set(null, null, null, 0, 0, 0, 0);
        }
    }

    /**
     * One reusable key, so a cache hit allocates nothing. Because it is shared static state, calls
     * that use it must not overlap across threads.
     */
    private static final Key PROBE = new Key();

    private static void texture(BufferBuilder buffer, TextureAtlasSprite sprite) {
        // Only buffers that implement Sprites are told which sprite the following quads use; other
        // buffers skip this step.
        if (buffer instanceof Sprites) ((Sprites) buffer).texture(sprite);
    }

    private static void quad(BufferBuilder buffer, TextureAtlasSprite sprite, boolean reverse, double[]... points) {
        // Announces the edge sprite that FrameEdgeTextures derives from the sprite and points.
        // WorldSurface.quad still receives the original sprite.
        texture(buffer, FrameEdgeTextures.edge(sprite, points));
        WorldSurface.quad(buffer, sprite, reverse, points);
    }

    private static void emit(BufferBuilder b, Key key) {
        int mask = key.mask;
        // The indexes below read widths as left, right, top and bottom fractions of a block;
        // multiplying by 16 turns them into model units.
        double[] widths = ScreenFrameBorders.get(key.choice);
        // Mask bits 1, 2, 4 and 8 enable the left, right, bottom and top edges, and a negative
        // choice uses a fixed 1-unit bar. For example, mask 9 with choice -1 gives left = 1 and
        // top = 1, with the other two at 0.
        double left = (mask & 1) != 0 ? key.choice < 0 ? 1.0 : widths[0] * 16.0 : 0.0;
        double right = (mask & 2) != 0 ? key.choice < 0 ? 1.0 : widths[1] * 16.0 : 0.0;
        double bottom = (mask & 4) != 0 ? key.choice < 0 ? 1.0 : widths[3] * 16.0 : 0.0;
        double top = (mask & 8) != 0 ? key.choice < 0 ? 1.0 : widths[2] * 16.0 : 0.0;
        // Side bars span the full height, while the bottom and top bars run only between them, so
        // no boxes overlap. With mask 9 this gives a left box 0..1 by 0..16 and a top box 1..16 by
        // 15..16.
        if (left > 0.0)
            box(b, key, 0.0, 0.0, left, 16.0);
        if (right > 0.0)
            box(b, key, 16.0 - right, 0.0, 16.0, 16.0);
        if (bottom > 0.0)
            box(b, key, left, 0.0, 16.0 - right, bottom);
        if (top > 0.0)
            box(b, key, left, 16.0 - top, 16.0 - right, 16.0);
        // Each bit 16 << corner adds a standalone corner block. Corner bit 0 means right and bit 1
        // means top, so corner 0 is bottom-left and corner 3 is top-right.
        for (int corner = 0; corner < 4; corner++) {
            if ((mask & (16 << corner)) == 0) continue;
            boolean rightCorner = (corner & 1) != 0;
            boolean topCorner = (corner & 2) != 0;
            double w = key.choice < 0 ? 1.0 : widths[rightCorner ? 1 : 0] * 16.0;
            double h = key.choice < 0 ? 1.0 : widths[topCorner ? 2 : 3] * 16.0;
            box(b, key, rightCorner ? 16.0 - w : 0.0, topCorner ? 16.0 - h : 0.0,
                    rightCorner ? 16.0 : w, topCorner ? 16.0 : h);
        }
        // Only non-negative choices that FrameAppearance marks as bordered get the textured
        // overlay.
        if (key.choice >= 0 && FrameAppearance.border(key.choice)) {
            front(b, key, Minecraft.func_71410_x().func_147117_R().func_110572_b(ScreenHousingTextures.texture(key.choice)), widths);
        }
    }

    private static void front(BufferBuilder b, Key key, TextureAtlasSprite sprite, double[] border) {
        texture(b, sprite);
        // Edges switched off in the mask get zero width for placement. The UVs below still use the
        // full border, so each slice samples the same texture region it would with all edges on.
        double l = (key.mask & 1) != 0 ? border[0] : 0.0;
        double r = (key.mask & 2) != 0 ? border[1] : 0.0;
        double t = (key.mask & 8) != 0 ? border[2] : 0.0;
        double d = (key.mask & 4) != 0 ? border[3] : 0.0;
        // Nine-slice over the front that skips the centre cell. y is flipped through 1 - cut, so
        // row 0 lies at the top of the face.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                if (row == 1 && col == 1) continue;
                double x0 = ScreenFrameBorders.cut(col, l, r) * 16.0;
                double x1 = ScreenFrameBorders.cut(col + 1, l, r) * 16.0;
                double y0 = (1.0 - ScreenFrameBorders.cut(row + 1, t, d)) * 16.0;
                double y1 = (1.0 - ScreenFrameBorders.cut(row, t, d)) * 16.0;
                // Cells collapsed by a zero-width edge have no area and are skipped.
                if (x1 <= x0 || y1 <= y0) continue;
                double u0 = sprite.func_94214_a(ScreenFrameBorders.cut(col, border[0], border[1]) * 16.0);
                double u1 = sprite.func_94214_a(ScreenFrameBorders.cut(col + 1, border[0], border[1]) * 16.0);
                double v0 = sprite.func_94207_b(ScreenFrameBorders.cut(row, border[2], border[3]) * 16.0 / FrameAppearance.aspect(key.choice));
                double v1 = sprite.func_94207_b(ScreenFrameBorders.cut(row + 1, border[2], border[3]) * 16.0 / FrameAppearance.aspect(key.choice));
                // Each cell is drawn on the plane z = 6 and again on z = 10 with reversed winding,
                // covering both faces of the frame.
                WorldSurface.rawQuad(b, false, x0, y0, 6.0, u0, v1, x0, y1, 6.0, u0, v0, x1, y1, 6.0, u1, v0, x1, y0, 6.0, u1, v1);
                WorldSurface.rawQuad(b, true, x0, y0, 10.0, u0, v1, x0, y1, 10.0, u0, v0, x1, y1, 10.0, u1, v0, x1, y0, 10.0, u1, v1);
            }
        }
        concave(b, key, sprite, border);
    }

    private static void concave(BufferBuilder b, Key key, TextureAtlasSprite sprite, double[] border) {
        texture(b, sprite);
        // Covers each enabled standalone corner with the matching corner of the sprite. Bottom
        // corners read v from (1 - h) * 16 / aspect up to 16 / aspect; top corners read from 0 up
        // to h * 16 / aspect.
        for (int corner = 0; corner < 4; corner++) {
            if ((key.mask & (16 << corner)) == 0) continue;
            boolean right = (corner & 1) != 0;
            boolean top = (corner & 2) != 0;
            double l = border[right ? 1 : 0];
            double h = border[top ? 2 : 3];
            double x0 = right ? 16.0 - l * 16.0 : 0.0;
            double x1 = right ? 16.0 : l * 16.0;
            double y0 = top ? 16.0 - h * 16.0 : 0.0;
            double y1 = top ? 16.0 : h * 16.0;
            double u0 = sprite.func_94214_a(right ? (1.0 - l) * 16.0 : 0.0);
            double u1 = sprite.func_94214_a(right ? 16.0 : l * 16.0);
            double v0 = sprite.func_94207_b(top ? 0.0 : (1.0 - h) * 16.0 / FrameAppearance.aspect(key.choice));
            double v1 = sprite.func_94207_b(top ? h * 16.0 / FrameAppearance.aspect(key.choice) : 16.0 / FrameAppearance.aspect(key.choice));
            WorldSurface.rawQuad(b, false, x0, y0, 6.0, u0, v1, x0, y1, 6.0, u0, v0, x1, y1, 6.0, u1, v0, x1, y0, 6.0, u1, v1);
            WorldSurface.rawQuad(b, true, x0, y0, 10.0, u0, v1, x0, y1, 10.0, u0, v0, x1, y1, 10.0, u1, v0, x1, y0, 10.0, u1, v1);
        }
    }

    /**
     * Draws a frame box from (x, y) to (r, t) in 0..16 units, 4 units deep between z = 6 and z =
     * 10. The front and back faces use k.front and the four sides use outer or inner.
     */
    private static void box(BufferBuilder b, Key k, double x, double y, double r, double t) {
        double u0 = x;
        double u1 = r;
        double v0 = 16.0 - t;
        double v1 = 16.0 - y;
        // For fixed 1-unit bars touching a block edge, the UVs are pinned to a half-unit strip at
        // that edge of the sprite. For example, a left bar 0..1 samples u 0..0.5, and a bottom bar
        // with y 0..1 samples v 15.5..16.
        if (k.choice < 0) {
            if (y == 0.0 && t - y <= 1.0) {
                v0 = 15.5;
                v1 = 16.0;
            } else if (t == 16.0 && t - y <= 1.0) {
                v0 = 0.0;
                v1 = 0.5;
            }
            if (x == 0.0 && r - x <= 1.0) {
                u0 = 0.0;
                u1 = 0.5;
            } else if (r == 16.0 && r - x <= 1.0) {
                u0 = 15.5;
                u1 = 16.0;
            }
        }
        // With a bordered overlay, the front and back faces move 0.016 inward. This keeps the
        // overlay quads at exactly 6 and 10 in front of them instead of coplanar.
        double inset = k.choice >= 0 && FrameAppearance.border(k.choice) ? 0.016 : 0.0;
        if (k.front != null)
            quad(b, k.front, false, new double[]{x, y, 6.0 + inset, u0, v1},
                    new double[]{x, t, 6.0 + inset, u0, v0}, new double[]{r, t, 6.0 + inset, u1, v0},
                    new double[]{r, y, 6.0 + inset, u1, v1});
        if (k.front != null)
            quad(b, k.front, true, new double[]{x, y, 10.0 - inset, u0, v1},
                    new double[]{x, t, 10.0 - inset, u0, v0}, new double[]{r, t, 10.0 - inset, u1, v0},
                    new double[]{r, y, 10.0 - inset, u1, v1});
        // Sides lying on the block boundary use the outer sprite and the others use inner. Each
        // side maps its 4-unit depth to a 0..4 sprite range and its length to the matching
        // coordinate.
        quad(b, y == 0.0 ? k.outer : k.inner, false, new double[]{x, y, 6.0, x, 0.0},
                new double[]{r, y, 6.0, r, 0.0}, new double[]{r, y, 10.0, r, 4.0},
                new double[]{x, y, 10.0, x, 4.0});
        quad(b, t == 16.0 ? k.outer : k.inner, true, new double[]{x, t, 6.0, x, 0.0},
                new double[]{r, t, 6.0, r, 0.0}, new double[]{r, t, 10.0, r, 4.0},
                new double[]{x, t, 10.0, x, 4.0});
        quad(b, x == 0.0 ? k.outer : k.inner, true, new double[]{x, y, 6.0, 0.0, 16.0 - y},
                new double[]{x, t, 6.0, 0.0, 16.0 - t}, new double[]{x, t, 10.0, 4.0, 16.0 - t},
                new double[]{x, y, 10.0, 4.0, 16.0 - y});
        quad(b, r == 16.0 ? k.outer : k.inner, false, new double[]{r, y, 6.0, 0.0, 16.0 - y},
                new double[]{r, t, 6.0, 0.0, 16.0 - t}, new double[]{r, t, 10.0, 4.0, 16.0 - t},
                new double[]{r, y, 10.0, 4.0, 16.0 - y});
    }
}
