/*
 * Caches housing meshes built by ProgrammableLightMesh.housing, keyed by the box corners, visible
 * mask, layout and sprite aspect, and draws them through the Tessellator. The shared map is
 * access-ordered and evicts least recently used entries once their estimated bytes pass a fixed
 * budget. Each thread keeps an Emitter that remembers its last key and a weak reference to that
 * mesh, so a repeated draw with the same arguments skips the locked map lookup. The Emitter also
 * acts as the vertex sink while a mesh is emitted.
 */
package com.evmevel.client;

import com.evmevel.light.ProgrammableLightMesh;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedHashMap;

import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

final class LightHousingMeshes {
    /**
     * 256 bytes of this budget are reserved as fixed overhead, matching the 256 added in
     * retainedBytes().
     */
    private static final int BUDGET = 4 * 1024 * 1024;
    private static final class Key {
        double x0, y0, z0, x1, y1, z1, aspect; int visible, layout;
        Key(double x0, double y0, double z0, double x1, double y1, double z1,
                int visible, int layout, double aspect) {
            set(x0, y0, z0, x1, y1, z1, visible, layout, aspect);
        }
        /**
         * Copies a probe because the thread's lookup key is mutated on every miss and cannot be
         * stored in the map.
         */
        Key(Key probe) {
            this(probe.x0, probe.y0, probe.z0, probe.x1, probe.y1, probe.z1,
                probe.visible, probe.layout, probe.aspect);
        }
        Key set(double x0, double y0, double z0, double x1, double y1, double z1,
                int visible, int layout, double aspect) {
            this.x0 = x0; this.y0 = y0; this.z0 = z0;
            this.x1 = x1; this.y1 = y1; this.z1 = z1;
            this.visible = visible; this.layout = layout; this.aspect = aspect;
            return this;
        }
        boolean matches(double x0, double y0, double z0, double x1, double y1, double z1,
                int visible, int layout, double aspect) {
            return this.x0 == x0 && this.y0 == y0 && this.z0 == z0
                && this.x1 == x1 && this.y1 == y1 && this.z1 == z1
                && this.visible == visible && this.layout == layout && this.aspect == aspect;
        }
        @Override public boolean equals(Object other) {
            if (!(other instanceof Key)) return false;
            Key k = (Key) other;
            return matches(k.x0, k.y0, k.z0, k.x1, k.y1, k.z1, k.visible, k.layout, k.aspect);
        }
        /**
         * Folds -0.0 into 0.0, since matches() compares with == and treats them as equal, so equal
         * keys must hash the same.
         */
        private static long bits(double value) {
            return Double.doubleToLongBits(value == 0.0 ? 0.0 : value);
        }
        @Override public int hashCode() {
            long h = bits(x0);
            h = 31 * h + bits(y0); h = 31 * h + bits(z0);
            h = 31 * h + bits(x1); h = 31 * h + bits(y1); h = 31 * h + bits(z1);
            h = 31 * h + bits(aspect);
            return 31 * (31 * ((int) (h ^ (h >>> 32))) + visible) + layout;
        }
    }
    private static final class Entry {
        final Key key; final ProgrammableLightMesh mesh;
        final WeakReference<ProgrammableLightMesh> weak;
        final int bytes;
        /**
         * Byte estimate is 192 per entry plus what the mesh reports retaining.
         */
        Entry(Key key, ProgrammableLightMesh mesh) { this.key = key; this.mesh = mesh; weak = new WeakReference<ProgrammableLightMesh>(mesh); bytes = 192 + mesh.retainedBytes(); }
    }
    /**
     * Access order true makes a get move an entry to the end, so iteration starts at the least
     * recently used.
     */
    private static final LinkedHashMap<Key, Entry> MESHES = new LinkedHashMap<Key, Entry>(64, 0.75F, true);
    private static int retained;
    static int retainedBytes() { synchronized (MESHES) { return 256 + retained; } }
    private static final class Emitter implements ProgrammableLightMesh.Sink {
        final Key lookup = new Key(0, 0, 0, 0, 0, 0, 0, 0, 1);
        Key key;
        WeakReference<ProgrammableLightMesh> mesh;
        BufferBuilder buffer; TextureAtlasSprite sprite;
        public void vertex(double x, double y, double z, double u, double v,
                float nx, float ny, float nz) {
            // Texture coordinates pass through the sprite's func_94214_a and func_94207_b before
            // reaching the buffer.
            WorldSurface.vertex(buffer, x, y, z, sprite.func_94214_a(u), sprite.func_94207_b(v), nx, ny, nz);
        }
    }
    private static final ThreadLocal<Emitter> EMITTER =
        ThreadLocal.withInitial(() -> new Emitter());
    static void render(TextureAtlasSprite sprite, int visible, double x0, double y0, double z0,
            double x1, double y1, double z1, int layout) {
        Emitter emitter = EMITTER.get();
        ProgrammableLightMesh mesh; Entry entry;
        double aspect = UnifiedTextureSprites.aspect(sprite);
        // The weak reference lets the thread reuse a mesh evicted from the map as long as it is
        // still reachable.
        mesh = emitter.mesh == null ? null : emitter.mesh.get();
        if (mesh == null || emitter.key == null
                || !emitter.key.matches(x0, y0, z0, x1, y1, z1, visible, layout, aspect)) {
            Key lookup = emitter.lookup.set(x0, y0, z0, x1, y1, z1, visible, layout, aspect);
            synchronized (MESHES) {
                entry = MESHES.get(lookup);
                if (entry == null) {
                    Key key = new Key(lookup);
                    mesh = ProgrammableLightMesh.housing(new double[] {x0, y0, z0, x1, y1, z1},
                        visible, layout, aspect);
                    entry = new Entry(key, mesh);
                    // A mesh larger than the usable budget is returned for this draw but never
                    // stored, and evicts nothing.
                    if (entry.bytes <= BUDGET - 256) {
                        // Example: with 4,190,000 retained and a 10,000 byte entry, 4,200,000
                        // exceeds 4,194,048, so oldest entries are removed until the new entry
                        // fits.
                        while (!MESHES.isEmpty() && retained + entry.bytes > BUDGET - 256) {
                            java.util.Iterator<Entry> oldest = MESHES.values().iterator();
                            retained -= oldest.next().bytes;
                            oldest.remove();
                        }
                        MESHES.put(key, entry);
                        retained += entry.bytes;
                    }
                }
            }
            mesh = entry.mesh;
            emitter.key = entry.key;
            emitter.mesh = entry.weak;
        }
        // An empty mesh returns before a buffer is begun.
        if (mesh.vertices() == 0) return;
        Tessellator tess = Tessellator.func_178181_a();
        emitter.buffer = tess.func_178180_c();
        emitter.sprite = sprite;
        try {
            emitter.buffer.func_181668_a(7, BlockSurfaceFormat.get());
            mesh.emit(emitter);
            tess.func_78381_a();
        } finally {
            // Clearing these keeps the thread-local emitter from holding the buffer or sprite
            // between draws, including after an exception.
            emitter.buffer = null; emitter.sprite = null;
        }
    }
    /**
     * EMITTER.remove() applies to the calling thread's emitter.
     */
    static void clear() { synchronized (MESHES) { MESHES.clear(); retained = 0; }
        EMITTER.remove(); }
    private LightHousingMeshes() {}
}
