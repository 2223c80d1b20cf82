/*
 * Turns a trapdoor layout into textured vertices for a VertexConsumer. The factories leave exactly
 * one layout set per instance, a surface or a frame, along with its textures. emit passes the
 * animated corner points to that layout, which calls back the sinks of a per-thread Emission; each
 * sink transforms the point through the current pose and writes a full vertex. emit and emitEdges
 * fill the Emission before the layout runs and clear it afterwards, so a thread runs only one
 * emission at a time.
 */
package com.evmevel.neoforge;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.evmevel.render.TrapdoorFrameLayout;
import com.evmevel.render.TrapdoorRigidEdges;
import com.evmevel.render.TrapdoorSurfaceLayout;
import com.evmevel.segmented.SegmentedPanelMesh;

import org.joml.Vector3f;

/** Trapdoor quads emitted directly from animated corner coordinates. */
public final class NativeTrapdoorMesh {
    /**
     * One reusable sink state per thread, so emitting allocates no lambdas or vectors per call;
     * its consumer field doubles as the busy flag.
     */
    private static final ThreadLocal<Emission> EMISSION = ThreadLocal.withInitial(Emission::new);

    private final TrapdoorSurfaceLayout surface;
    private final TrapdoorFrameLayout frame;
    private final SegmentedPanelMesh.Texture upper, lower, edge;
    private NativeTrapdoorMesh(TrapdoorSurfaceLayout s, TrapdoorFrameLayout r, SegmentedPanelMesh.Texture u,
            SegmentedPanelMesh.Texture l, SegmentedPanelMesh.Texture e) {
        // The surface factory passes lower as the edge texture and the frame factory passes its
        // artwork for both halves, so only a null argument to a factory reaches this check.
        if (u == null || l == null || e == null) throw new IllegalArgumentException("Trapdoor material");
        surface = s;
        frame = r;
        upper = u;
        lower = l;
        edge = e;
    }

    public static NativeTrapdoorMesh surface(TrapdoorSurfaceLayout s, SegmentedPanelMesh.Texture upper,
            SegmentedPanelMesh.Texture lower) {
        if (s == null) throw new IllegalArgumentException("Trapdoor surface");
        return new NativeTrapdoorMesh(s, null, upper, lower, lower);
    }

    public static NativeTrapdoorMesh frame(TrapdoorFrameLayout r, SegmentedPanelMesh.Texture artwork,
            SegmentedPanelMesh.Texture edge) {
        if (r == null) throw new IllegalArgumentException("Trapdoor frame");
        return new NativeTrapdoorMesh(null, r, artwork, artwork, edge);
    }

    public long retainedBytes() {
        // Since exactly one layout is set, a null surface means frame is present.
        return 96L + (surface == null ? frame.retainedBytes() : surface.retainedBytes());
    }

    public void emit(double[][] points, double[][] scratch, PoseStack.Pose pose, VertexConsumer consumer,
            int light, int overlay) {
        Emission e = EMISSION.get();
        // A non-null consumer means this thread is already inside an emission; going on would
        // overwrite the pose and textures the outer layout is still using.
        if (e.consumer != null) throw new IllegalStateException("Reentrant Trapdoor emission");
        e.pose = pose;
        e.consumer = consumer;
        e.light = light;
        e.overlay = overlay;
        e.upper = upper;
        e.lower = lower;
        e.edge = edge;
        try {
            if (surface != null) surface.emit(points, e.artwork);
            else frame.emit(points, scratch, e.artwork, e.edges);
        } finally {
            // Clearing in finally resets the busy flag and drops the caller's pose and consumer
            // even when a layout throws; the next call overwrites light and overlay.
            e.pose = null;
            e.consumer = null;
            e.upper = null;
            e.lower = null;
            e.edge = null;
        }
    }

    /** Emits the rigid edges with the given edge texture, bypassing artwork layouts. */
    public static void emitEdges(double[][] points, boolean diagonal, boolean tall, SegmentedPanelMesh.Texture edge, PoseStack.Pose pose,
            VertexConsumer consumer, int light, int overlay) {
        Emission e = EMISSION.get();
        if (e.consumer != null) throw new IllegalStateException("Reentrant Trapdoor edges");
        e.pose = pose;
        e.consumer = consumer;
        e.light = light;
        e.overlay = overlay;
        e.edge = edge;
        try {
            // Only the edge sink is handed over, so upper and lower are never read here.
            TrapdoorRigidEdges.emit(points, diagonal, tall, e.edges);
        } finally {
            e.pose = null;
            e.consumer = null;
            e.edge = null;
        }
    }

    private static final class Emission {
        final Vector3f position = new Vector3f(), normal = new Vector3f();
        PoseStack.Pose pose;
        VertexConsumer consumer;
        int light, overlay;
        SegmentedPanelMesh.Texture upper, lower, edge;
        /**
         * When the layout's half flag is true the vertex uses the lower texture, otherwise the
         * upper one.
         */
        final TrapdoorSurfaceLayout.Sink artwork = (x, y, z, u, v, half, nx, ny, nz) ->
                vertex(half ? lower : upper, x, y, z, u, v, nx, ny, nz);
        /**
         * The half flag is ignored here: every edge vertex uses the single edge texture.
         */
        final TrapdoorSurfaceLayout.Sink edges = (x, y, z, u, v, lower, nx, ny, nz) -> vertex(this.edge, x, y, z, u, v, nx, ny, nz);
        void vertex(SegmentedPanelMesh.Texture texture, double x, double y, double z, double u, double v, float nx, float ny, float nz) {
            pose.pose().transformPosition((float) x, (float) y, (float) z, position);
            pose.transformNormal(nx, ny, nz, normal);
            // Colour is fixed opaque white, and u and v are multiplied by 16 before the texture
            // maps them, so a layout u of 0.5 reaches texture.u as 8.0.
            consumer.addVertex(position.x, position.y, position.z).setColor(255, 255, 255, 255)
                    .setUv(texture.u(u * 16.0), texture.v(v * 16.0)).setOverlay(overlay).setLight(light)
                    .setNormal(normal.x, normal.y, normal.z);
        }
    }
}
