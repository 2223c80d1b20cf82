/*
 * Holds an immutable array of vertex records, eight floats per vertex and four vertices per quad,
 * and writes them to a VertexConsumer either as stored or through SegmentedPanelTransform. When
 * the transform requests a tread split, emit swaps in a split copy of the records. That copy comes
 * from a shared weight-bounded cache keyed by mesh identity, axis and pixel count, and is computed
 * and stored on a miss. Builder accumulates records under the same 1 MiB budget the constructor
 * enforces.
 */
package com.evmevel.neoforge;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.evmevel.segmented.SegmentedPanelMesh;
import com.evmevel.segmented.SegmentedPanelTransform;
import com.evmevel.segmented.SegmentedTreads;

import java.util.Arrays;

/** Retained mesh records; tread splits are kept in a weight-bounded cache. */
public final class NativeSegmentedMesh {
    /**
     * 1 MiB is 262,144 floats, or 32,768 vertices per mesh.
     */
    private static final int MAX_BYTES = 1_048_576;
    /**
     * Per-thread output of SegmentedPanelTransform.vertex: position first, then normal.
     */
    private static final ThreadLocal<double[]> VERTEX = ThreadLocal.withInitial(() -> new double[6]);
    /** One probe is reused so lookups allocate no cache key. */
    private static final ThreadLocal<StripKey> STRIP_PROBE =
            ThreadLocal.withInitial(() -> new StripKey(null, 0, 0));
    /** Bounded by the retained bytes of the split records and their source meshes. */
    private static final Cache<StripKey, float[]> STRIPS = CacheBuilder.newBuilder()
            .maximumWeight(4 * 1024 * 1024)
            .weigher((StripKey key, float[] vertices) ->
                    128 + vertices.length * Float.BYTES + key.mesh.source.length * Float.BYTES)
            .build();
    /** The transform is consumed immediately and never cached, so one scratch pose per thread is safe. */
    private static final ThreadLocal<double[]> STRIP_POSE =
            ThreadLocal.withInitial(() -> new double[6]);

    /** Drops all cached tread splits. */
    public static void clearTreads() { STRIPS.invalidateAll(); STRIP_PROBE.remove(); }

    /**
     * Compared by mesh identity, not content, so meshes with equal records are split and cached
     * separately; the fields are mutable so the per-thread probe can be refilled.
     */
    private static final class StripKey {
        NativeSegmentedMesh mesh; int axis; int pixels;
        StripKey(NativeSegmentedMesh mesh, int axis, int pixels) {
            this.mesh = mesh; this.axis = axis; this.pixels = pixels;
        }
        @Override public int hashCode() { return System.identityHashCode(mesh) * 31
                + axis * 17 + pixels; }
        @Override public boolean equals(Object other) { return other instanceof StripKey key
                && mesh == key.mesh && axis == key.axis && pixels == key.pixels; }
    }

    /** X, Y, Z, U, V and normal components for every vertex. */
    private final float[] source;

    /** Copies the records, enforcing the byte budget and a whole-quad stride. */
    public NativeSegmentedMesh(float[] source) {
        // The length must be a whole number of 32-float quads and fit in MAX_BYTES.
        if (source.length % 32 != 0 || source.length * Float.BYTES > MAX_BYTES)
            throw new IllegalArgumentException("Segmented panel mesh budget/stride");
        this.source = source.clone();
    }

    public int vertices() { return source.length / 8; }
    /**
     * A fixed 64 bytes plus the float payload; the gate budget sums these values.
     */
    public int retainedBytes() { return 64 + source.length * Float.BYTES; }

    /** Emits the records in model space without a pose transform. */
    public void emitFixed(PoseStack.Pose pose, VertexConsumer out, int light, int overlay, int alpha) {
        // Dividing by 16 turns pixel units back into block units, while UVs and normals pass
        // through unchanged.
        for (int at = 0; at < source.length; at += 8) out.addVertex(pose, source[at] / 16,
                source[at + 1] / 16, source[at + 2] / 16).setColor(255, 255, 255, alpha)
                .setUv(source[at + 3], source[at + 4]).setOverlay(overlay).setLight(light)
                .setNormal(pose, source[at + 5], source[at + 6], source[at + 7]);
    }

    public void emit(PoseStack.Pose pose, VertexConsumer out, double[] transform,
            int rotation, int light, int overlay, int alpha) {
        // A split needs at least 14 transform values with entry 12 below 16; entry 11 below 2
        // selects axis 1, otherwise axis 0, and entry 12 truncated gives the pixel count.
        boolean split = transform.length >= 14 && transform[12] < 16;
        float[] source = this.source;
        double[] stripPose = split ? STRIP_POSE.get() : null;
        if (split) {
            StripKey key = STRIP_PROBE.get();
            key.mesh = this; key.axis = transform[11] < 2 ? 1 : 0; key.pixels = (int) transform[12];
            // A hit uses only the probe; a miss stores a fresh key, since the probe is overwritten
            // on the next call.
            source = STRIPS.getIfPresent(key);
            if (source == null) {
                source = SegmentedTreads.split(this.source, key.axis, key.pixels);
                STRIPS.put(new StripKey(this, key.axis, key.pixels), source);
            }
        }
        double[] world = VERTEX.get();
        for (int at = 0; at < source.length; at += 8) {
            // Each quad (four consecutive vertices) gets its own tread pose.
            if (split && at % 32 == 0)
                SegmentedPanelTransform.treadPose(source, at, transform, stripPose);
            // Split quads use the per-quad pose in stripPose; otherwise the caller's transform
            // applies to every vertex.
            SegmentedPanelTransform.vertex(source, at, split ? stripPose : transform, rotation,
                    0, 0, 0, world);
            out.addVertex(pose, (float) world[0], (float) world[1], (float) world[2])
                    .setColor(255, 255, 255, alpha).setUv(source[at + 3], source[at + 4])
                    .setOverlay(overlay).setLight(light)
                    .setNormal(pose, (float) world[3], (float) world[4], (float) world[5]);
        }
    }

    /** Collects vertex records within the mesh byte budget. */
    public static final class Builder implements SegmentedPanelMesh.Sink {
        private float[] values = new float[256];
        private int size;
        @Override public void vertex(double x, double y, double z,
                float u, float v, float nx, float ny, float nz) {
            // The budget check comes before growth, so a builder stops at 32,768 vertices.
            if (size + 8 > MAX_BYTES / Float.BYTES)
                throw new IllegalArgumentException("Segmented panel mesh byte budget");
            // Capacity doubles from 256 floats (32 vertices), capped at the budget.
            if (size + 8 > values.length)
                values = Arrays.copyOf(values,
                        Math.min(MAX_BYTES / Float.BYTES, values.length * 2));
            values[size++] = (float) x; values[size++] = (float) y; values[size++] = (float) z;
            values[size++] = u; values[size++] = v; values[size++] = nx; values[size++] = ny;
            values[size++] = nz;
        }
        /**
         * Hands the constructor a trimmed copy, which it copies again, so the builder can keep
         * being used.
         */
        public NativeSegmentedMesh finish() { return new NativeSegmentedMesh(
                Arrays.copyOf(values, size)); }
        /**
         * A trimmed copy for same-package callers, without the constructor's stride and budget
         * checks.
         */
        float[] records() { return Arrays.copyOf(values, size); }
    }
}
