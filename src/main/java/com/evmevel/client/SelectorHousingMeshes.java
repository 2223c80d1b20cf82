/*
 * Caches housing meshes after texture layout, keyed by base mesh identity, box corners, face mask,
 * layout and aspect. box, layout and cubeFaces fill different parts of one key and all go through
 * get. get first checks the calling thread's last result, then looks in a shared access-ordered
 * map under that map's lock, building and inserting on a miss. Entries are evicted oldest-used
 * first until the estimated byte total fits MAX_BYTES. clear empties the map and bumps a volatile
 * generation so that results other threads remembered stop matching.
 */
package com.evmevel.client;

import com.evmevel.render.ScreenHousingMesh;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedHashMap;

/** Bounded, generation-guarded layout cache for selector housings. */
final class SelectorHousingMeshes {
    static final int MAX_BYTES = 2 * 1024 * 1024; // 2 MiB estimated total

    private static final LinkedHashMap<Key, Entry> CACHE =
            new LinkedHashMap<Key, Entry>(64, .75F, true);
    /**
     * Sum of bytes over the entries now in CACHE; read and written only while holding the CACHE
     * lock.
     */
    private static int retained;
    private static volatile long generation;

    static final class Mesh {
        final ScreenHousingMesh.Face[] quads;
        final ScreenHousingMesh.Face[] triangles;
        Mesh(ScreenHousingMesh source) {
            quads = source.quads; triangles = source.triangles;
        }
    }

    private static final class Entry {
        /**
         * The strong mesh keeps it alive while cached; threads remember only the weak reference,
         * so an evicted mesh can still be collected.
         */
        final Key key; final Mesh mesh; final WeakReference<Mesh> weak; final int bytes;
        Entry(Key key, Mesh mesh) {
            this.key = key; this.mesh = mesh; weak = new WeakReference<Mesh>(mesh);
            // A rough size estimate; six quads of four vertices and no triangles give 280 + (16 +
            // 48 + 6 × 320) + 16 = 2280 bytes.
            bytes = 280 + bytes(mesh.quads) + bytes(mesh.triangles);
        }
        private static int bytes(ScreenHousingMesh.Face[] faces) {
            int total = 16 + faces.length * 8;
            for (ScreenHousingMesh.Face face : faces)
                total += 64 + face.vertices.length * 64;
            return total;
        }
    }

    private static final class Key {
        ScreenHousingMesh base; double x0, y0, z0, x1, y1, z1, aspect;
        int mask, layout;
        Key() {}
        /**
         * Copies the probe before it goes into the map, because each thread keeps rewriting its
         * own probe and a key changed inside the map would no longer be found.
         */
        Key(Key other) {
            set(other.base, other.x0, other.y0, other.z0, other.x1, other.y1,
                    other.z1, other.mask, other.layout, other.aspect);
        }
        Key set(ScreenHousingMesh base, double x0, double y0, double z0,
                double x1, double y1, double z1, int mask, int layout, double aspect) {
            this.base = base; this.x0 = x0; this.y0 = y0; this.z0 = z0;
            this.x1 = x1; this.y1 = y1; this.z1 = z1; this.mask = mask;
            this.layout = layout; this.aspect = aspect; return this;
        }
        @Override public boolean equals(Object value) {
            if (!(value instanceof Key)) return false;
            Key k = (Key) value;
            return base == k.base && x0 == k.x0 && y0 == k.y0 && z0 == k.z0
                    && x1 == k.x1 && y1 == k.y1 && z1 == k.z1 && mask == k.mask
                    && layout == k.layout && aspect == k.aspect;
        }
        private static long bits(double value) {
            // Turns -0.0 into 0.0 because equals uses ==, where the two are equal, while their raw
            // bits differ; otherwise equal keys could hash differently.
            return Double.doubleToLongBits(value == 0D ? 0D : value);
        }
        @Override public int hashCode() {
            long h = System.identityHashCode(base);
            h = 31L * h + bits(x0); h = 31L * h + bits(y0); h = 31L * h + bits(z0);
            h = 31L * h + bits(x1); h = 31L * h + bits(y1); h = 31L * h + bits(z1);
            h = 31L * h + bits(aspect);
            // A null base hashes as 0 through identityHashCode.
            return 31 * (31 * (int) (h ^ (h >>> 32)) + mask) + layout;
        }
    }

    /** Per-thread last lookup; the generation guard drops it after a clear. */
    private static final class Local {
        /**
         * probe is reused on every lookup to avoid allocating a key; key and mesh hold the last
         * result, and generation starts at -1 so it never matches the counter.
         */
        final Key probe = new Key(); Key key; WeakReference<Mesh> mesh;
        long generation = -1L;
    }
    private static final ThreadLocal<Local> LOCAL =
            ThreadLocal.withInitial(Local::new);

    static Mesh box(double x0, double y0, double z0, double x1, double y1,
                    double z1, int layout, double aspect) {
        // A null base tells get to build a plain box from the corners; mask -1 keeps every face.
        return get(null, x0, y0, z0, x1, y1, z1, -1, layout, aspect);
    }
    static Mesh layout(ScreenHousingMesh base, int layout, double aspect) {
        // The zero corners only keep keys uniform; a non-null base ignores them.
        return get(base, 0, 0, 0, 0, 0, 0, -1, layout, aspect);
    }
    static Mesh cubeFaces(int visible, int layout, double aspect) {
        // A non-negative mask selects which cube faces boxFaces keeps.
        return get(ScreenHousingMesh.cube(), 0, 0, 0, 0, 0, 0, visible,
                layout, aspect);
    }

    private static Mesh get(ScreenHousingMesh base, double x0, double y0, double z0,
                            double x1, double y1, double z1, int mask,
                            int layout, double aspect) {
        Local local = LOCAL.get();
        Key probe = local.probe.set(base, x0, y0, z0, x1, y1, z1, mask,
                layout, aspect);
        Mesh mesh = local.mesh == null ? null : local.mesh.get();
        // The shortcut needs the weak mesh still alive, no clear since it was stored, and
        // identical key values.
        if (mesh != null && local.generation == generation
                && probe.equals(local.key)) return mesh;
        synchronized (CACHE) {
            // A hit also moves the entry to the newest end of the access order.
            Entry entry = CACHE.get(probe);
            if (entry == null) {
                ScreenHousingMesh source = base == null
                        ? ScreenHousingMesh.box(x0, y0, z0, x1, y1, z1)
                        : (mask < 0 ? base : base.boxFaces(mask));
                mesh = new Mesh(source.textureLayout(layout, aspect));
                entry = new Entry(new Key(probe), mesh);
                // A mesh larger than the whole budget is still returned and remembered by this
                // thread, but it is never stored in the map.
                if (entry.bytes <= MAX_BYTES) {
                    // Removes entries from the least recently used end until the new one fits or
                    // the map is empty.
                    while (!CACHE.isEmpty()
                            && retained + entry.bytes > MAX_BYTES) {
                        Iterator<Entry> oldest = CACHE.values().iterator();
                        retained -= oldest.next().bytes;
                        oldest.remove();
                    }
                    CACHE.put(entry.key, entry);
                    retained += entry.bytes;
                }
            }
            local.key = entry.key; local.mesh = entry.weak;
            local.generation = generation;
            return entry.mesh;
        }
    }

    static int retainedBytes() {
        synchronized (CACHE) { return retained; }
    }

    static int entries() {
        synchronized (CACHE) { return CACHE.size(); }
    }

    /** Invalidates thread-local probes through a volatile generation check. */
    static void clear() {
        // Bumping the generation under the lock makes every thread's fast path miss on its next
        // call; LOCAL.remove resets only the calling thread.
        synchronized (CACHE) { CACHE.clear(); retained = 0; generation++; }
        LOCAL.remove();
    }

    private SelectorHousingMeshes() {}
}
