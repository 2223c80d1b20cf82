/*
 * Places a door panel or one tread strip in world space and traces segments and bounds against it.
 * transform and treadTransform fill a six-value pose and pass it to poseTransform, which sets it
 * inside a quarter-turn placement about a block centre. The tracing methods map a segment into the
 * panel's local frame, test it against the box x 0..1, y -0.5..0.5, z ±1/16, against one strip of
 * it, or against a gate model, and then map the hit point and face back to world space.
 */
package com.evmevel.segmented;

import com.evmevel.physics.RigidTransform;
import com.evmevel.render.LegacyBoxTrace;

import java.util.List;

public final class SegmentedHitGeometry {
    private SegmentedHitGeometry() {}

    public static RigidTransform transform(int controller, int side, int mode, int rotation,
            int row, int bullseye, int column, int columns, double progress, int limit,
            boolean reduced, double leading) {
        double[] pose = new double[6];
        SegmentedDoorGeometry.panel(row, bullseye, column, columns, progress, limit, reduced, pose);
        // Only the third pose value takes leading, so the panel moves without any change of angle.
        pose[2] += leading;
        return poseTransform(controller, side, mode, rotation, pose);
    }

    public static RigidTransform treadTransform(int controller, int side, int mode, int rotation,
            int row, int bullseye, int column, int columns, double progress, int limit,
            int treadHeight, double leading, int tread) {
        double[] system = new double[14];
        double[] pose = new double[6];
        // The 14-value tread system has to be described before pose reads one tread out of it.
        SegmentedTreads.describe(system, row, bullseye, column, columns, progress, limit,
            treadHeight, leading);
        SegmentedTreads.pose(system, tread, pose);
        return poseTransform(controller, side, mode, rotation, pose);
    }

    private static RigidTransform poseTransform(int controller, int side, int mode, int rotation,
            double[] pose) {
        // atan2 reads pose[3] against pose[4]; the values 1 and 0 give 90 degrees.
        double spin = Math.atan2(pose[3], pose[4]) * 180 / Math.PI;
        // A nonzero pose[5] selects a tilt about the x axis and ignores pose[0]; otherwise the
        // panel turns about the vertical axis by -spin, with a half-unit x offset added.
        RigidTransform rigid = pose[5] != 0
            ? RigidTransform.translation(0, pose[1], pose[2])
                .then(rotation(1, 0, 0, spin))
            : RigidTransform.translation(pose[0], pose[1], pose[2])
                .then(rotation(0, 1, 0, -spin)).then(RigidTransform.translation(-.5, 0, 0));
        // The block offset comes from controller, side and mode; translating to its centre,
        // rotating by quarter turns and translating back by half a block makes those turns pivot
        // on the centre column.
        return RigidTransform.translation(controller + .5, side, mode + .5)
            .then(rotation(0, 1, 0, rotation * 90)).then(RigidTransform.translation(-.5, 0, -.5))
            .then(rigid);
    }

    public static LegacyBoxTrace.Hit traceStrip(RigidTransform transform, int mode, int slot,
            int tread, SegmentedGateShape.Model model, List<SegmentedGateShape.Connector> previous,
            List<SegmentedGateShape.Connector> next, SegmentedGateShape.Hit scratch,
            double sx, double sy, double sz, double ex, double ey, double ez) {
        double[] start = transform.inverse(sx, sy, sz);
        double[] end = transform.inverse(ex, ey, ez);
        // Each tread covers slot/16 of the panel: slot 4 and tread 2 give 0.5 to 0.75, so below
        // mode 2 the strip spans y 0 to 0.25 across the full x, and from mode 2 on it spans x 0.5
        // to 0.75 across the full height.
        double part0 = tread * slot / 16.0;
        double part1 = (tread + 1) * slot / 16.0;
        double[] min = {mode < 2 ? 0 : part0, mode < 2 ? part0 - .5 : -.5, -128.0 / 2048.0};
        double[] max = {mode < 2 ? 1 : part1, mode < 2 ? part1 - .5 : .5, 128.0 / 2048.0};
        if (model == null) {
            LegacyBoxTrace.Hit localHit = LegacyBoxTrace.clip(min[0], min[1], min[2], max[0],
                max[1], max[2], start[0], start[1], start[2], end[0], end[1], end[2]);
            return localHit == null ? null : world(transform, localHit);
        }
        // A slab test narrows the segment parameter to the part inside the strip box; on an axis
        // the segment runs parallel to, it either misses outright or adds no limit.
        double near = 0;
        double far = 1;
        for (int axis = 0; axis < 3; axis++) {
            double delta = end[axis] - start[axis];
            if (Math.abs(delta) < 1.0e-12) {
                if (start[axis] < min[axis] || start[axis] > max[axis]) return null;
            } else {
                double first = (min[axis] - start[axis]) / delta;
                double second = (max[axis] - start[axis]) / delta;
                near = Math.max(near, Math.min(first, second));
                far = Math.min(far, Math.max(first, second));
            }
        }
        if (near > far) return null;
        // Widening by 1e-7 inside 0..1 lets surfaces that lie on the strip's edges still reach the
        // gate model.
        double epsilon = 1.0e-7;
        near = Math.max(0, near - epsilon);
        far = Math.min(1, far + epsilon);
        // The transform is rigid, so the local parameters hold for the world endpoints too, and
        // the gate trace sees only the part of the segment inside this strip.
        return traceGate(transform, model, previous, next, scratch,
            sx + (ex - sx) * near, sy + (ey - sy) * near, sz + (ez - sz) * near,
            sx + (ex - sx) * far, sy + (ey - sy) * far, sz + (ez - sz) * far);
    }

    /**
     * Maps a local box hit to world space: the point goes through rotation plus translation, and
     * the face's unit axis is rotated and snapped with face.
     */
    private static LegacyBoxTrace.Hit world(RigidTransform transform, LegacyBoxTrace.Hit hit) {
        // Face indices 0 to 5 stand for -y, +y, -z, +z, -x and +x, the same order face uses.
        int ax = hit.face == 4 ? -1 : hit.face == 5 ? 1 : 0;
        int ay = hit.face == 0 ? -1 : hit.face == 1 ? 1 : 0;
        int az = hit.face == 2 ? -1 : hit.face == 3 ? 1 : 0;
        return new LegacyBoxTrace.Hit(transform.x + transform.r[0] * hit.x + transform.r[1] * hit.y
            + transform.r[2] * hit.z, transform.y + transform.r[3] * hit.x
            + transform.r[4] * hit.y + transform.r[5] * hit.z,
            transform.z + transform.r[6] * hit.x + transform.r[7] * hit.y
            + transform.r[8] * hit.z, face((float) (transform.r[0] * ax + transform.r[1] * ay
            + transform.r[2] * az), (float) (transform.r[3] * ax + transform.r[4] * ay
            + transform.r[5] * az), (float) (transform.r[6] * ax + transform.r[7] * ay
            + transform.r[8] * az)));
    }

    /**
     * Builds an axis-angle rotation matrix row by row with Rodrigues' formula, normalising the
     * axis first; an axis of near-zero length gives the identity.
     */
    private static RigidTransform rotation(double ax, double ay, double az, double degrees) {
        double length = Math.sqrt(ax * ax + ay * ay + az * az);
        if (length < 1.0e-12) return RigidTransform.IDENTITY;
        ax /= length; ay /= length; az /= length;
        double radians = degrees / 180.0 * Math.PI;
        double c = Math.cos(radians); double s = Math.sin(radians); double t = 1 - c;
        return new RigidTransform(new double[] {
            c + ax * ax * t, ax * ay * t - az * s, ax * az * t + ay * s,
            ay * ax * t + az * s, c + ay * ay * t, ay * az * t - ax * s,
            az * ax * t - ay * s, az * ay * t + ax * s, c + az * az * t
        }, 0, 0, 0);
    }

    /**
     * Writes the world axis-aligned bounds of the full panel box into bounds[0..5], min x, y, z
     * then max x, y, z, by transforming all eight corners; bounds needs at least six slots.
     */
    public static void bounds(RigidTransform transform, double[] bounds) {
        double minX = Double.POSITIVE_INFINITY; double minY = minX; double minZ = minX;
        double maxX = Double.NEGATIVE_INFINITY; double maxY = maxX; double maxZ = maxX;
        for (int index = 0; index < 8; ++index) {
            // Bits 0, 1 and 2 of index pick the x, y and z side, so the eight indices cover each
            // corner once.
            double localX = (index & 1) == 0 ? 0 : 1;
            double localY = (index & 2) == 0 ? -.5 : .5;
            double localZ = (index & 4) == 0 ? -128.0 / 2048.0 : 128.0 / 2048.0;
            double x = transform.x + transform.r[0] * localX + transform.r[1] * localY
                + transform.r[2] * localZ;
            double y = transform.y + transform.r[3] * localX + transform.r[4] * localY
                + transform.r[5] * localZ;
            double z = transform.z + transform.r[6] * localX + transform.r[7] * localY
                + transform.r[8] * localZ;
            minX = Math.min(minX, x); minY = Math.min(minY, y); minZ = Math.min(minZ, z);
            maxX = Math.max(maxX, x); maxY = Math.max(maxY, y); maxZ = Math.max(maxZ, z);
        }
        bounds[0] = minX; bounds[1] = minY; bounds[2] = minZ;
        bounds[3] = maxX; bounds[4] = maxY; bounds[5] = maxZ;
    }

    public static LegacyBoxTrace.Hit trace(RigidTransform transform,
            double sx, double sy, double sz, double ex, double ey, double ez) {
        // World points are taken relative to the transform origin and multiplied by the transpose
        // of r, which inverts r when it is a pure rotation.
        double ox = sx - transform.x;
        double oy = sy - transform.y;
        double oz = sz - transform.z;
        double tx = ex - transform.x;
        double ty = ey - transform.y;
        double tz = ez - transform.z;
        LegacyBoxTrace.Hit hit = LegacyBoxTrace.clip(0, -.5, -128.0 / 2048.0, 1, .5, 128.0 / 2048.0,
            transform.r[0] * ox + transform.r[3] * oy + transform.r[6] * oz,
            transform.r[1] * ox + transform.r[4] * oy + transform.r[7] * oz,
            transform.r[2] * ox + transform.r[5] * oy + transform.r[8] * oz,
            transform.r[0] * tx + transform.r[3] * ty + transform.r[6] * tz,
            transform.r[1] * tx + transform.r[4] * ty + transform.r[7] * tz,
            transform.r[2] * tx + transform.r[5] * ty + transform.r[8] * tz);
        if (hit == null) return null;
        int ax = hit.face == 4 ? -1 : hit.face == 5 ? 1 : 0;
        int ay = hit.face == 0 ? -1 : hit.face == 1 ? 1 : 0;
        int az = hit.face == 2 ? -1 : hit.face == 3 ? 1 : 0;
        int face = face((float) (transform.r[0] * ax + transform.r[1] * ay + transform.r[2] * az),
            (float) (transform.r[3] * ax + transform.r[4] * ay + transform.r[5] * az),
            (float) (transform.r[6] * ax + transform.r[7] * ay + transform.r[8] * az));
        return new LegacyBoxTrace.Hit(transform.x + transform.r[0] * hit.x + transform.r[1] * hit.y
            + transform.r[2] * hit.z, transform.y + transform.r[3] * hit.x
            + transform.r[4] * hit.y + transform.r[5] * hit.z,
            transform.z + transform.r[6] * hit.x + transform.r[7] * hit.y
            + transform.r[8] * hit.z, face);
    }

    /**
     * Works like trace but tests the gate model, whose coordinates are the local ones shifted by
     * +0.5 on y and z; model.ray fills scratch, and the shift is undone before the hit is mapped
     * back.
     */
    public static LegacyBoxTrace.Hit traceGate(RigidTransform transform,
            SegmentedGateShape.Model model,
            List<SegmentedGateShape.Connector> previous,
            List<SegmentedGateShape.Connector> next, SegmentedGateShape.Hit scratch,
            double sx, double sy, double sz, double ex, double ey, double ez) {
        double ox = sx - transform.x;
        double oy = sy - transform.y;
        double oz = sz - transform.z;
        double tx = ex - transform.x;
        double ty = ey - transform.y;
        double tz = ez - transform.z;
        if (!model.ray(transform.r[0] * ox + transform.r[3] * oy + transform.r[6] * oz,
            transform.r[1] * ox + transform.r[4] * oy + transform.r[7] * oz + .5,
            transform.r[2] * ox + transform.r[5] * oy + transform.r[8] * oz + .5,
            transform.r[0] * tx + transform.r[3] * ty + transform.r[6] * tz,
            transform.r[1] * tx + transform.r[4] * ty + transform.r[7] * tz + .5,
            transform.r[2] * tx + transform.r[5] * ty + transform.r[8] * tz + .5,
            previous, next, scratch)) return null;
        double localX = scratch.x;
        double localY = scratch.y - .5;
        double localZ = scratch.z - .5;
        int face = face((float) (transform.r[0] * scratch.nx + transform.r[1] * scratch.ny
            + transform.r[2] * scratch.nz), (float) (transform.r[3] * scratch.nx
            + transform.r[4] * scratch.ny + transform.r[5] * scratch.nz),
            (float) (transform.r[6] * scratch.nx + transform.r[7] * scratch.ny
            + transform.r[8] * scratch.nz));
        return new LegacyBoxTrace.Hit(transform.x + transform.r[0] * localX + transform.r[1] * localY
            + transform.r[2] * localZ, transform.y + transform.r[3] * localX
            + transform.r[4] * localY + transform.r[5] * localZ,
            transform.z + transform.r[6] * localX + transform.r[7] * localY
            + transform.r[8] * localZ, face);
    }

    /**
     * Returns the face whose unit axis has the largest dot product with the vector; (0.6, 0.8, 0)
     * scores 0.8 on +y and gives 1.
     */
    private static int face(float x, float y, float z) {
        // best starts at the smallest positive float, so a zero vector keeps the default 2, and
        // ties keep the earlier face because the test is strict.
        int answer = 2; float best = Float.MIN_VALUE;
        for (int face = 0; face < 6; ++face) {
            int ax = face == 4 ? -1 : face == 5 ? 1 : 0;
            int ay = face == 0 ? -1 : face == 1 ? 1 : 0;
            int az = face == 2 ? -1 : face == 3 ? 1 : 0;
            float score = x * ax + y * ay + z * az;
            if (score > best) { best = score; answer = face; }
        }
        return answer;
    }
}
