package com.evmevel.client;

import java.nio.ByteBuffer;

/**
 * Batching and per-frame budgeting for vehicle mesh uploads.
 */
final class VehicleMeshUpload {
    /** Bytes per upload batch for non-translucent meshes. */
    static final int BATCH_BYTES = 256 * 1024;

    /** Byte budget across all uploads in one frame. */
    static final int FRAME_BYTES = 1024 * 1024;

    /** Wall-clock budget in nanoseconds (1 ms) across one frame. */
    static final long FRAME_NANOS = 1_000_000L;

    private VehicleMeshUpload() {}

    /** Bytes in the next upload, always a whole number of quads. */
    static int nextBytes(int total, int uploaded, int stride,
                         boolean translucent) {
        // The upper bound keeps stride * 4 from overflowing int.
        if (stride <= 0 || stride > Integer.MAX_VALUE / 4) {
            throw new IllegalArgumentException("Invalid vertex stride");
        }
        // A quad is four vertices. Total and uploaded must both fall on quad boundaries so uploads
        // never split a quad.
        int quad = stride * 4;
        if (uploaded < 0 || total < uploaded || total % quad != 0 ||
                uploaded % quad != 0) {
            throw new IllegalArgumentException("Incomplete quad records");
        }
        // Translucent meshes always go up as the whole remainder in one piece.
        if (translucent) {
            return total - uploaded;
        }
        // The largest whole number of quads within BATCH_BYTES, at least one. For example, stride
        // 28 gives quad 112 and 2340 quads, which is 262080 bytes.
        int batch = Math.max(1, BATCH_BYTES / quad) * quad;
        return Math.min(total - uploaded, batch);
    }

    /** Independent view of a byte range of the source buffer. */
    static ByteBuffer slice(ByteBuffer source, int offset, int length) {
        // duplicate keeps the source's position and limit untouched. Byte order is reapplied
        // because duplicate and slice do not carry it over.
        ByteBuffer view = source.duplicate().order(source.order());
        view.position(offset);
        // addExact throws on int overflow. position and limit throw if the range lies outside the
        // source.
        view.limit(Math.addExact(offset, length));
        return view.slice().order(source.order());
    }

    /** Per-frame upload byte and wall-clock budget, reset each render frame. */
    static final class Budget {
        private int bytes;
        private int submissions;
        private long nanos;

        Budget() {
            reset();
        }

        void reset() {
            bytes = FRAME_BYTES;
            nanos = FRAME_NANOS;
            submissions = 0;
        }

        /**
         * Refuses empty requests and any request once the frame's time budget is spent.
         */
        boolean allows(int next, boolean translucent) {
            if (next <= 0 || nanos <= 0L) {
                return false;
            }
            // An unsplittable translucent upload larger than the whole frame budget could never
            // fit. It is allowed only as the frame's first submission, which can leave bytes
            // negative for the rest of the frame.
            return next <= bytes || (translucent && submissions == 0 &&
                    next > FRAME_BYTES);
        }

        void submitted(int next, long elapsedNanos) {
            bytes -= next;
            // Negative elapsed times are clamped so they cannot refund the time budget.
            nanos -= Math.max(0L, elapsedNanos);
            submissions++;
        }
    }

    /** Incremental bounding-box scan over vertex positions, resumable across calls. */
    static final class Bounds {
        double minX = Double.POSITIVE_INFINITY;
        double minY = minX;
        double minZ = minX;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = maxX;
        double maxZ = maxX;
        private int vertex;

        /**
         * The vertex cursor persists between calls, so a large mesh can be scanned over several
         * frames. Returns true once every vertex is covered.
         */
        boolean scan(ByteBuffer data, int vertices, int stride, int xOffset,
                     int vertexBudget) {
            // A negative budget scans nothing. The step never runs past vertices.
            int end = vertex + Math.min(Math.max(0, vertexBudget),
                    vertices - vertex);
            while (vertex < end) {
                // x, y and z are read as consecutive floats at xOffset within each vertex, using
                // absolute gets that leave the buffer position unchanged.
                int at = vertex * stride + xOffset;
                float x = data.getFloat(at);
                float y = data.getFloat(at + 4);
                float z = data.getFloat(at + 8);
                minX = Math.min(minX, x);
                minY = Math.min(minY, y);
                minZ = Math.min(minZ, z);
                maxX = Math.max(maxX, x);
                maxY = Math.max(maxY, y);
                maxZ = Math.max(maxZ, z);
                vertex++;
            }
            return vertex == vertices;
        }
    }
}
