/*
 * Keeps a byte-bounded, least-recently-used cache of surface meshes that are remapped for a sprite
 * and a layout. Each lookup fills one shared probe key and returns the cached mesh when there is a
 * hit. On a miss it builds the mesh through glassTexture when mode is 0, or through textureLayout
 * otherwise. The result is stored under a copy of the key and the oldest entries are evicted until
 * the byte total fits. Every method that touches shared state is synchronized, because LOOKUP and
 * `retained` are shared by all callers.
 */
package com.evmevel.client;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/** Retained cache for glass surface sprite mappings. */
final class GlassSurfaceMapping {
    /**
     * 8 MiB, that is 8,388,608 bytes, counted with the estimate made in Entry.
     */
    private static final long BUDGET = 8L * 1024L * 1024L;

    /**
     * Mesh and sprite are matched by identity, in both hashCode and equals, so meshes that are
     * equal but separate objects give separate entries.
     */
    private static final class Key {
        StaticSurfaceMesh mesh;
        TextureAtlasSprite sprite;
        int column, row, columns, rows;
        int mode;
        boolean flipU;
        boolean flipV;
        boolean raw;
        double bx, by;

        Key() {
        }

        Key(Key source) {
            mesh = source.mesh;
            sprite = source.sprite;
            column = source.column;
            row = source.row;
            columns = source.columns;
            rows = source.rows;
            mode = source.mode;
            flipU = source.flipU; flipV = source.flipV;
            raw = source.raw;
            bx = source.bx; by = source.by;
        }

        void set(StaticSurfaceMesh mesh, TextureAtlasSprite sprite,
                GlassSurfaceGroups.Layout layout, boolean raw, double bx, double by,
                int mode) {
            this.mesh = mesh;
            this.sprite = sprite;
            column = layout.column;
            row = layout.row;
            columns = layout.columns;
            rows = layout.rows;
            flipU = layout.flipU; flipV = layout.flipV;
            this.raw = raw;
            this.bx = bx;
            this.by = by;
            this.mode = mode;
        }

        /**
         * Drops the mesh and sprite references, so the static probe does not keep them alive
         * between calls.
         */
        void release() {
            mesh = null;
            sprite = null;
        }

        private static int bits(double value) {
            // Turns -0.0 into 0.0 before hashing, because equals compares with ==, which treats
            // the two as equal; without this, equal keys could hash differently.
            long bits = Double.doubleToLongBits(value == 0D ? 0D : value);
            return (int) (bits ^ (bits >>> 32));
        }

        @Override
        public int hashCode() {
            int hash = System.identityHashCode(mesh);
            hash = 31 * hash + System.identityHashCode(sprite);
            hash = 31 * hash + column;
            hash = 31 * hash + row;
            hash = 31 * hash + columns;
            hash = 31 * hash + rows;
            hash = 31 * hash + (flipU ? 1 : 0);
            hash = 31 * hash + (flipV ? 1 : 0);
            hash = 31 * hash + (raw ? 1 : 0);
            hash = 31 * hash + bits(bx); hash = 31 * hash + bits(by);
            return 31 * hash + mode;
        }

        @Override
        public boolean equals(Object value) {
            if (!(value instanceof Key)) return false;
            Key k = (Key) value;
            return mesh == k.mesh && sprite == k.sprite && column == k.column
                    && row == k.row && columns == k.columns && rows == k.rows
                    && flipU == k.flipU && flipV == k.flipV
                    && raw == k.raw && bx == k.bx && by == k.by && mode == k.mode;
        }
    }

    private static final class Entry {
        final StaticSurfaceMesh mesh;
        final long bytes;

        Entry(StaticSurfaceMesh source, StaticSurfaceMesh mapped) {
            mesh = mapped;
            // Estimate with a fixed overhead of 192 bytes: a source of 1,000 bytes and a mapped
            // mesh of 2,000 bytes give 3,192 bytes.
            bytes = 192L + source.cacheRetainedBytes() + mapped.cacheRetainedBytes();
        }
    }

    private static final Map<Key, Entry> CACHE =
            new LinkedHashMap<Key, Entry>(128, 0.75F, true);
    // Reused probe key; copied before it is stored in the cache.
    private static final Key LOOKUP = new Key();
    private static long retained;

    static StaticSurfaceMesh map(StaticSurfaceMesh mesh, TextureAtlasSprite sprite,
            GlassSurfaceGroups.Layout layout, boolean raw, double borderX, double borderY) {
        // Calls without a mode use mode 0, which takes the glassTexture path.
        return map(mesh, sprite, layout, raw, borderX, borderY, 0);
    }

    static synchronized StaticSurfaceMesh map(StaticSurfaceMesh mesh, TextureAtlasSprite sprite,
            GlassSurfaceGroups.Layout layout, boolean raw, double borderX, double borderY,
            int mode) {
        LOOKUP.set(mesh, sprite, layout, raw, borderX, borderY, mode);
        try {
            Entry found = CACHE.get(LOOKUP);
            if (found != null) return found.mesh;
            StaticSurfaceMesh result = mode == 0
                    ? mesh.glassTexture(sprite, layout, raw, borderX, borderY)
                    : mesh.textureLayout(sprite, layout, raw, borderX, borderY, mode);
            Entry next = new Entry(mesh, result);
            // A result larger than the whole budget is returned without being cached, so it can
            // never push out the whole cache.
            if (next.bytes <= BUDGET) {
                CACHE.put(new Key(LOOKUP), next);
                retained += next.bytes;
                // Evict least recently used entries until back within budget.
                while (retained > BUDGET) {
                    Iterator<Entry> oldest = CACHE.values().iterator();
                    retained -= oldest.next().bytes;
                    oldest.remove();
                }
            }
            return result;
        } finally {
            // Runs on every exit path, including a throw from the mesh builders.
            LOOKUP.release();
        }
    }

    static synchronized long retainedBytes() { return retained; }

    static synchronized int entries() { return CACHE.size(); }

    static synchronized void clear() {
        CACHE.clear(); LOOKUP.release();
        // Setting the total to zero keeps the byte count in step with the emptied map.
        retained = 0L;
    }

    private GlassSurfaceMapping() {}
}
