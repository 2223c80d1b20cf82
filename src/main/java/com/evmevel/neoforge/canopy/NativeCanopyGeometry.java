/*
 * Builds and caches the collision and outline geometry for one canopy at a given open progress. A
 * Snapshot takes the built-in model faces for the render snapshot's kind, width, mask, roof and
 * settings and poses them for the progress. It turns them into world-space collision boxes,
 * overall bounds and a relative outline shape, and keeps the faces for ray tracing. Cache stores
 * Snapshots under an estimated byte budget and evicts the least recently used ones first.
 */
package com.evmevel.neoforge.canopy;

import com.evmevel.canopy.CanopyFace;
import com.evmevel.canopy.CanopyPhysics;
import com.evmevel.canopy.CanopyPoint;
import com.evmevel.canopy.CanopyTransform;
import com.evmevel.persistence.CanopySettingsData;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class NativeCanopyGeometry {
    private NativeCanopyGeometry() {}

    public static final class Snapshot {
        private final List<CanopyFace> faces;
        private final AABB[] collision;
        private final List<AABB> boxes;
        private final int facing;
        private final int x;
        private final int y;
        private final int z;
        private final AABB bounds;
        private final VoxelShape outline;
        /**
         * Outlines for up to 64 positions other than the origin; their coordinates sit in
         * memberOrigins as flat x, y, z triples, so entry i starts at index i * 3.
         */
        private final VoxelShape[] memberOutlines = new VoxelShape[64];
        private final int[] memberOrigins = new int[64 * 3];
        private int memberOutlineCount;
        private final long retainedBytes;

        private Snapshot(NativeCanopyRenderSnapshot visual, double progress, int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
            facing = visual.facing();
            CanopySettingsData data = visual.settings().data();
            // The canopy and long_canopy kinds always follow the progress; any other kind does so
            // only when its settings are supported and marked openable.
            boolean moving = visual.kind().equals("canopy")
                    || visual.kind().equals("long_canopy")
                    || CanopySettingsData.supports(visual.kind()) && data.openable;
            List<CanopyFace> base = NativeCanopyModels.builtin().geometry(visual.kind(), visual.width(),
                    visual.mask(), visual.roof(), visual.centered(), data);
            // A non-moving canopy is always posed at progress 0.0, whatever progress the caller
            // passes.
            faces = CanopyTransform.faces(base, visual.kind(), visual.width(), data,
                    moving ? progress : 0.0);
            List<CanopyPhysics.Box> scalar = CanopyPhysics.boxes(faces, facing, x, y, z,
                    CanopySettingsData.supports(visual.kind()));
            collision = new AABB[scalar.size()];
            for (int i = 0; i < collision.length; i++) {
                CanopyPhysics.Box b = scalar.get(i);
                collision[i] = new AABB(b.minX, b.minY, b.minZ, b.maxX, b.maxY, b.maxZ);
            }
            // An unmodifiable view over the collision array, so boxes() and appendIntersecting
            // hand out the same AABB instances.
            boxes = Collections.unmodifiableList(Arrays.asList(collision));
            CanopyPhysics.Box b = CanopyPhysics.bounds(scalar, x, y, z);
            bounds = new AABB(b.minX, b.minY, b.minZ, b.maxX, b.maxY, b.maxZ);
            // The outline is relative to the snapshot's own block origin, as VoxelShapes expect.
            outline = Shapes.create(bounds.move(-x, -y, -z));
            // A rough memory estimate: a fixed base, plus 80 per box, plus 256 per face and 128
            // per point. For example, 3 boxes and one 4-point face give 66560 + 240 + 256 + 512 =
            // 67568.
            long bytes = 66560L + collision.length * 80L;
            for (CanopyFace face : faces) bytes += 256L + face.points() * 128L;
            retainedBytes = bytes;
        }

        public AABB bounds() { return bounds; }
        public VoxelShape outline() { return outline; }
        /**
         * Returns the bounds as a shape relative to another block, such as a helper cell of the
         * same canopy. The origin reuses the prebuilt outline, and known positions are found by a
         * linear scan; synchronized guards the shared arrays and counter.
         */
        public synchronized VoxelShape outlineAt(int px, int py, int pz) {
            if (px == x && py == y && pz == z) return outline;
            for (int i = 0; i < memberOutlineCount; i++) {
                int at = i * 3;
                if (memberOrigins[at] == px && memberOrigins[at + 1] == py && memberOrigins[at + 2] == pz) {
                    return memberOutlines[i];
                }
            }
            VoxelShape shape = Shapes.create(bounds.move(-px, -py, -pz));
            // After 64 positions are stored, new shapes are still built and returned but no longer
            // cached.
            if (memberOutlineCount < memberOutlines.length) {
                int at = memberOutlineCount * 3;
                memberOrigins[at] = px;
                memberOrigins[at + 1] = py;
                memberOrigins[at + 2] = pz;
                memberOutlines[memberOutlineCount++] = shape;
            }
            return shape;
        }
        public List<AABB> boxes() { return boxes; }
        public long retainedBytes() { return retainedBytes; }
        /**
         * Adds each collision box that overlaps the query; output is appended to, not cleared.
         */
        public void appendIntersecting(AABB query, List<AABB> output) {
            for (AABB box : collision) if (box.intersects(query)) output.add(box);
        }
        public CanopyPhysics.Hit trace(CanopyPoint start, CanopyPoint end) {
            return CanopyPhysics.trace(faces, facing, x, y, z, start, end);
        }
    }

    /**
     * Least-recently-used cache keyed by render snapshot, exact progress and origin, which counts
     * each entry as its estimated bytes plus 4096 of overhead.
     */
    public static final class Cache {
        private record Key(NativeCanopyRenderSnapshot visual, long progress, int x, int y, int z) {}
        private final long budget;
        /**
         * Access-order mode moves each entry to the tail when it is read, so the head is always
         * the least recently used entry.
         */
        private final LinkedHashMap<Key, Snapshot> entries = new LinkedHashMap<>(16, 0.75f, true);
        private long retained;

        public Cache(long budget) {
            if (budget < 0L) throw new IllegalArgumentException("Negative canopy geometry budget");
            this.budget = budget;
        }

        public Snapshot prepare(NativeCanopyRenderSnapshot visual, double progress,
                int x, int y, int z) {
            // Negative zero passes this check, because -0.0 < 0.0 is false.
            if (!Double.isFinite(progress) || progress < 0.0 || progress > 1.0) {
                throw new IllegalArgumentException("Canopy progress");
            }
            // Keying on the raw bits means only bit-identical progress values share an entry; 0.0
            // and -0.0 get separate entries.
            Key key = new Key(visual, Double.doubleToLongBits(progress), x, y, z);
            Snapshot hit = entries.get(key);
            if (hit != null) return hit;
            Snapshot next = new Snapshot(visual, progress, x, y, z);
            long cost = next.retainedBytes() + 4096L;
            // A snapshot whose cost alone exceeds the budget is returned without being stored, and
            // nothing is evicted for it.
            if (cost <= budget) {
                // Evicts from the head until the new entry fits; because cost <= budget, the loop
                // ends at the latest when the map is empty.
                while (retained + cost > budget) {
                    Iterator<Map.Entry<Key, Snapshot>> iterator = entries.entrySet().iterator();
                    Map.Entry<Key, Snapshot> old = iterator.next();
                    retained -= old.getValue().retainedBytes() + 4096L;
                    iterator.remove();
                }
                entries.put(key, next);
                retained += cost;
            }
            return next;
        }

        public long retainedBytes() { return retained; }
        public int size() { return entries.size(); }
        /**
         * Resets the byte count together with the map so the two stay consistent.
         */
        public void clear() {
            entries.clear();
            retained = 0L;
        }
    }
}
