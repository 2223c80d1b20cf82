/*
 * Computes the world position of every Coupler endpoint for a vector of arm progress values, and
 * each arm's rotation, as a CouplerGraphConstraint.Model. Endpoints come in consecutive pairs, one
 * pair per constraint link. Vehicle-fixed endpoints are returned as stored, while arm endpoints
 * are converted to arm-local coordinates once in the constructor and posed on each call. Each Arm
 * copies a gear tile's motion parameters and mount basis and calibrates corrections at both ends
 * of the motion. An Arm can only be built if its point map and rotation match the payload at five
 * sample phases. Per-arm projections and a scratch vector are reused, so calls on one instance
 * must not overlap.
 */
package com.evmevel.vehicle;

import com.evmevel.gear.ArmOrientation;
import com.evmevel.gear.ArmPayload;
import com.evmevel.gear.GearTileEntity;
import com.evmevel.gear.core.ArmHinge;
import com.evmevel.gear.core.GearFootProjection;
import com.evmevel.gear.core.GearMotion;
import com.evmevel.gear.core.GearTopology;
import com.evmevel.physics.CouplerGraphConstraint;

import java.util.Objects;

import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.Vec3d;

/**
 * Constraint model evaluating Coupler endpoint positions for given arm progress values. Vehicle-fixed endpoints stay
 * where they are; arm endpoints are moved through the captured arm pose.
 */
public final class VehicleArmConstraintModel implements CouplerGraphConstraint.Model {
    private final Arm[] arms;
    private final Endpoint[] endpoints;
    /**
     * One reusable projection per arm, prepared again on every rotations or evaluate call.
     */
    private final GearFootProjection[] poses;
    // Arm-local coordinates of each arm endpoint, through the inverse mount basis.
    private final double[] local;
    private final double[] vectorScratch = new double[3];

    public VehicleArmConstraintModel(Arm[] arms, Endpoint[] endpoints) {
        Objects.requireNonNull(arms);
        Objects.requireNonNull(endpoints);
        // At most 64 arms and 1024 endpoints; the count must be even because each link needs both
        // of its ends.
        if (arms.length > 64
                || endpoints.length > 1024
                || endpoints.length % 2 != 0) {
            throw new IllegalArgumentException("Model dimensions");
        }
        // The arrays are cloned, but the Arm and Endpoint objects are shared; null elements are
        // rejected afterwards.
        this.arms = arms.clone();
        for (Arm arm : this.arms) {
            Objects.requireNonNull(arm);
        }
        this.endpoints = endpoints.clone();
        poses = new GearFootProjection[arms.length];
        for (int index = 0; index < poses.length; index++) {
            poses[index] = new GearFootProjection();
        }
        local = new double[endpoints.length * 3];
        for (int index = 0; index < this.endpoints.length; index++) {
            Endpoint endpoint = Objects.requireNonNull(this.endpoints[index]);
            // Endpoint already rejects indexes below -1, so this completes the range check at -1
            // or a valid arm.
            if (endpoint.arm >= arms.length) {
                throw new IllegalArgumentException("Endpoint arm");
            }
            if (endpoint.arm < 0) {
                continue;
            }
            Arm arm = arms[endpoint.arm];
            // The same conversion as the first half of Arm.write: shift by the payload offset less
            // half a block, rotate by the inverse basis, then add 0.5 back. For example, (11,
            // 64.5, 3.5) with offset (-10, -64, -3) and an identity basis gives local (1.0, 0.5,
            // 0.5).
            double dx = endpoint.x + arm.offsetX - 0.5;
            double dy = endpoint.y + arm.offsetY - 0.5;
            double dz = endpoint.z + arm.offsetZ - 0.5;
            for (int axis = 0; axis < 3; axis++) {
                local[index * 3 + axis] = arm.inverse[axis * 3] * dx + arm.inverse[axis * 3 + 1] * dy
                        + arm.inverse[axis * 3 + 2] * dz + 0.5;
            }
        }
    }

    public int endpointArm(int endpoint) {
        return endpoints[endpoint].arm;
    }

    public int arms() {
        return arms.length;
    }

    public int links() {
        return endpoints.length / 2;
    }

    /**
     * Size estimate: 256 plus 1024 per arm plus 96 per endpoint; 2 arms and 8 endpoints give 3072.
     */
    public long retainedBytes() {
        return 256L + 1024L * arms.length + 96L * endpoints.length;
    }

    public double nativeOffset(int arm, int nativeAxis, int originalAxis) {
        return arms[arm].nativeOffset(nativeAxis, originalAxis);
    }

    /**
     * Writes each arm's 3x3 rotation at the given progress into {@code out}, nine values per arm. Returns false if
     * the array sizes don't match or a progress value is outside [0, 1].
     */
    public boolean rotations(double[] progress, double[] out) {
        // A size mismatch returns before writing. A bad progress value returns false after earlier
        // arms' rotations have already been written to out.
        if (progress.length != arms.length || out.length != arms.length * 9) {
            return false;
        }
        for (int index = 0; index < arms.length; index++) {
            double value = progress[index];
            if (!Double.isFinite(value) || value < 0.0 || value > 1.0) {
                return false;
            }
            Arm arm = arms[index];
            poses[index].prepare(arm.mode, arm.direction, arm.height, value, arm.stowed, arm.hinge, arm.socket,
                    arm.active, arm.start, arm.hingeMode, arm.kink, arm.width);
            arm.rotation(poses[index], out, index * 9, vectorScratch);
        }
        return true;
    }

    @Override
    public boolean evaluate(double[] progress, double[] pairs) {
        // pairs holds three doubles per endpoint, so endpoints 2k and 2k+1 fill pairs[6k] through
        // pairs[6k+5].
        if (progress.length != arms.length || pairs.length != endpoints.length * 3) {
            return false;
        }
        // Every progress value is checked, and its pose prepared, before pairs is touched, so a
        // false result leaves pairs unchanged.
        for (int index = 0; index < arms.length; index++) {
            if (!Double.isFinite(progress[index]) || progress[index] < 0.0 || progress[index] > 1.0) {
                return false;
            }
            Arm arm = arms[index];
            poses[index].prepare(arm.mode, arm.direction, arm.height, progress[index], arm.stowed, arm.hinge, arm.socket,
                    arm.active, arm.start, arm.hingeMode, arm.kink, arm.width);
        }
        for (int index = 0; index < endpoints.length; index++) {
            Endpoint endpoint = endpoints[index];
            if (endpoint.arm < 0) {
                pairs[index * 3] = endpoint.x;
                pairs[index * 3 + 1] = endpoint.y;
                pairs[index * 3 + 2] = endpoint.z;
            } else {
                int offset = index * 3;
                // Each endpoint is posed in two steps: the prepared projection moves the stored
                // local point, then writeMoved returns it to world space with the root, basis and
                // blended correction.
                poses[endpoint.arm].write(local[offset], local[offset + 1], local[offset + 2], pairs, offset);
                arms[endpoint.arm].writeMoved(progress[endpoint.arm], pairs[offset], pairs[offset + 1],
                        pairs[offset + 2], pairs, offset, true);
            }
        }
        return true;
    }

    public static final class Endpoint {
        public final int arm; // -1 for a vehicle-fixed endpoint
        public final double x, y, z;

        public Endpoint(int arm, double x, double y, double z) {
            // Coordinates must be finite and within ±1,000,000 on each axis.
            if (arm < -1 || !Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
                    || Math.abs(x) > 1_000_000.0 || Math.abs(y) > 1_000_000.0 || Math.abs(z) > 1_000_000.0) {
                throw new IllegalArgumentException("Endpoint bounds");
            }
            this.arm = arm;
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    public static final class Arm {
        /**
         * Throws IllegalArgumentException from the constructor when the owner is unhealthy or its
         * pose cannot be matched.
         */
        public static Arm capture(GearTileEntity owner) {
            return new Arm(owner);
        }

        private Arm(GearTileEntity owner) {
            // The owner must be operational, must have an assembly and a payload, and must not be
            // carrying an ownership journal, taxi data or a dropped recovery.
            if (owner == null || !owner.isOperational() || owner.assembly() == null || owner.payload() == null
                    || owner.payload().hasOwnershipJournal() || owner.hasTaxiData() || owner.recoveryDropped()) {
                throw new IllegalArgumentException("Arm pose requires a healthy captured owner");
            }
            middle = owner.middleHinge();
            hingeMode = owner.hingeMode();
            kink = owner.kinkDirection();
            width = owner.armSize();
            ArmPayload payload = owner.payload();
            // The placed basis is copied to doubles in row-major order; row i is native axis i, as
            // nativeOffset reads it.
            int[] authoritativeBasis = payload.placedTileBasis();
            placed = new double[9];
            for (int index = 0; index < 9; index++) {
                placed[index] = authoritativeBasis[index];
            }
            // Most parameters come from the pose at progress 0; the pose at progress 1 supplies
            // only the start angle.
            GearMotion.Pose low = owner.pose(0.0), high = owner.pose(1.0);
            mode = low.mode();
            direction = low.direction();
            height = low.columnHeight();
            stowed = low.footOffsetY() - height;
            socket = owner.footMountOffset();
            // The hinge value is nonzero only for a non-middle, ROTATE_LEVEL arm of size 2 with a
            // wheel foot; every other case uses 0.
            hinge = middle || mode != GearMotion.Mode.ROTATE_LEVEL || owner.armSize() != 2
                    || owner.assembly().kind() != GearTopology.FootKind.WHEEL
                            ? 0.0 : 0.1328125;
            active = low.angleDegrees();
            start = high.angleDegrees();
            rootX = owner.func_174877_v().func_177958_n();
            rootY = owner.func_174877_v().func_177956_o();
            rootZ = owner.func_174877_v().func_177952_p();
            offsetX = payload.offset.func_177958_n();
            offsetY = payload.offset.func_177956_o();
            offsetZ = payload.offset.func_177952_p();
            EnumFacing mount = owner.mountDirection();
            basis = basis(mount);
            // inverse is the transpose of basis, in row-major order.
            inverse = new double[]{basis[0], basis[3], basis[6], basis[1], basis[4], basis[7],
                    basis[2], basis[5], basis[8]};
            correction = new double[6];
            double[] dynamicOrigin = new double[3];
            // Calibrate the origin against the payload transform at both ends of the motion.
            for (int endpoint = 0; endpoint < 2; endpoint++) {
                // Runs uncalibrated so the raw origin can be compared; correction at progress 0 is
                // the payload position plus the root, minus this uncalibrated origin, and likewise
                // at progress 1.
                write(endpoint, 0.0, 0.0, 0.0, dynamicOrigin, 0, false);
                Vec3d actual = payload.transform(owner, endpoint, 0.0, 0.0, 0.0);
                correction[endpoint * 3] = actual.field_72450_a + rootX - dynamicOrigin[0];
                correction[endpoint * 3 + 1] = actual.field_72448_b + rootY - dynamicOrigin[1];
                correction[endpoint * 3 + 2] = actual.field_72449_c + rootZ - dynamicOrigin[2];
            }
            // Verify the point map against the payload transform at sample phases.
            for (double t : new double[]{0.0, 0.25, 0.5, 0.75, 1.0}) for (int sample = 0; sample < 4; sample++) {
                double lx = sample == 1 ? 1.0 : 0.0, ly = sample == 2 ? 1.0 : 0.0,
                        lz = sample == 3 ? 1.0 : 0.0;
                write(t, lx, ly, lz, dynamicOrigin, 0, true);
                Vec3d actual = payload.transform(owner, t, lx, ly, lz);
                if (Math.abs(dynamicOrigin[0] - actual.field_72450_a - rootX) > 1e-8 || Math.abs(dynamicOrigin[1] - actual.field_72448_b - rootY) > 1e-8 || Math.abs(dynamicOrigin[2] - actual.field_72449_c - rootZ) > 1e-8)
                    throw new IllegalArgumentException("Unproven Source arm pose descriptor");
            }
            // Verify the rotation against the payload frame at the same sample phases.
            GearFootProjection exactPose = new GearFootProjection();
            double[] exactRotation = new double[9];
            double[] basisScratch = new double[3];
            for (double t : new double[]{0.0, 0.25, 0.5, 0.75, 1.0}) {
                exactPose.prepare(mode, direction, height, t, stowed, hinge, socket, active, start,
                        hingeMode, kink, width);
                rotation(exactPose, exactRotation, 0, basisScratch);
                double[] expected = VehicleArmCouplers.payloadFrame(payload, owner, t).r;
                // value is entry (row, column) of expected multiplied by the transposed placed
                // basis, which the closed-form rotation must reproduce.
                for (int row = 0; row < 3; row++) for (int column = 0; column < 3; column++) {
                    double value = 0.0;
                    for (int index = 0; index < 3; index++)
                        value += expected[row * 3 + index] * placed[column * 3 + index];
                    if (Math.abs(exactRotation[row * 3 + column] - value) > 1e-8)
                        throw new IllegalArgumentException("Unproven Source head basis descriptor");
                }
            }
        }

        /**
         * Component originalAxis of native axis nativeAxis; for example, nativeOffset(0, 2) is
         * placed[2].
         */
        public double nativeOffset(int nativeAxis, int originalAxis) {
            return placed[nativeAxis * 3 + originalAxis];
        }

        /** Writes the 3x3 rotation of the placed tile basis at the prepared pose, row by row, into out at start. */
        private void rotation(GearFootProjection pose, double[] out, int start, double[] scratch) {
            // Column c starts from placed row c, is taken into arm-local space through inverse,
            // rotated by the pose, and brought back through basis.
            for (int column = 0; column < 3; column++) {
                double px = placed[column * 3], py = placed[column * 3 + 1], pz = placed[column * 3 + 2];
                pose.vector(inverse[0] * px + inverse[1] * py + inverse[2] * pz,
                        inverse[3] * px + inverse[4] * py + inverse[5] * pz,
                        inverse[6] * px + inverse[7] * py + inverse[8] * pz, scratch, 0);
                for (int row = 0; row < 3; row++) out[start + row * 3 + column] = basis[row * 3] * scratch[0]
                        + basis[row * 3 + 1] * scratch[1] + basis[row * 3 + 2] * scratch[2];
            }
        }

        private GearMotion.Pose pose(double progress) {
            // Builds a pose from the captured parameters on each call; the parameters are passed
            // in the same order as to GearFootProjection.prepare.
            return GearMotion.pose(mode, direction, height, progress, stowed, hinge, socket,
                    active, start, hingeMode, kink, width);
        }

        private static double[] basis(EnumFacing facing) {
            Vec3d x = ArmOrientation.vector(facing, 1.0, 0.0, 0.0);
            Vec3d y = ArmOrientation.vector(facing, 0.0, 1.0, 0.0);
            Vec3d z = ArmOrientation.vector(facing, 0.0, 0.0, 1.0);
            // The columns are the images of the unit x, y and z axes under the mount orientation,
            // stored row-major.
            return new double[]{x.field_72450_a, y.field_72450_a, z.field_72450_a,
                    x.field_72448_b, y.field_72448_b, z.field_72448_b,
                    x.field_72449_c, y.field_72449_c, z.field_72449_c};
        }

        /** Maps one arm-local point at the given progress to world coordinates, with end calibration applied. */
        public void write(double progress, double x, double y, double z, double[] out, int start) {
            write(progress, x, y, z, out, start, true);
        }

        /**
         * calibrated is false only during calibration in the constructor; every other caller
         * applies the correction.
         */
        private void write(double progress, double x, double y, double z, double[] out, int start,
                boolean calibrated) {
            // The same arm-local conversion that the model constructor precomputes into local.
            double px = x + offsetX - 0.5, py = y + offsetY - 0.5, pz = z + offsetZ - 0.5;
            GearMotion.Vec moved = pose(progress).transformFootVertex(
                    inverse[0] * px + inverse[1] * py + inverse[2] * pz + 0.5,
                    inverse[3] * px + inverse[4] * py + inverse[5] * pz + 0.5,
                    inverse[6] * px + inverse[7] * py + inverse[8] * pz + 0.5);
            writeMoved(progress, moved, out, start, calibrated);
        }

        private void writeMoved(double progress, GearMotion.Vec moved, double[] out,
                int start, boolean calibrated) {
            writeMoved(progress, moved.x, moved.y, moved.z, out,
                    start, calibrated);
        }

        private void writeMoved(double progress, double moved_x, double moved_y, double moved_z, double[] out,
                int start, boolean calibrated) {
            double moved_lx = moved_x - 0.5, moved_ly = moved_y - 0.5, moved_lz = moved_z - 0.5;
            // Smoothstep weights: at progress 0, a is 1 and b is 0; at progress 1 the reverse.
            // Progress 0.25 gives a 0.84375 and b 0.15625, and the two always sum to 1.
            double a = 1.0 - progress;
            a = a * a * (3.0 - 2.0 * a);
            double b = progress * progress * (3.0 - 2.0 * progress);
            for (int axis = 0; axis < 3; axis++) {
                double rootAxis = axis == 0 ? rootX : (axis == 1 ? rootY : rootZ);
                // World position = root + 0.5 + basis × (moved − 0.5), plus the end corrections
                // blended by a and b.
                out[start + axis] = rootAxis + 0.5 + basis[axis * 3] * moved_lx
                        + basis[axis * 3 + 1] * moved_ly + basis[axis * 3 + 2] * moved_lz
                        + (calibrated ? correction[axis] * a + correction[3 + axis] * b : 0.0);
            }
        }

        private final boolean middle;
        private final ArmHinge.Mode hingeMode;
        private final GearMotion.Direction kink;
        private final int width;
        private final GearMotion.Mode mode;
        private final GearMotion.Direction direction;
        private final int height;
        /**
         * Motion parameters are fed in a fixed order to GearFootProjection.prepare and
         * GearMotion.pose; active is the angle at progress 0 and start is the angle at progress 1.
         */
        private final double stowed, hinge, socket, active, start;
        private final double rootX, rootY, rootZ, offsetX, offsetY, offsetZ;
        /**
         * basis is the row-major mount rotation and inverse its transpose; correction holds two
         * xyz offsets, for progress 0 and progress 1; placed is the payload's placed-tile basis.
         */
        private final double[] basis, inverse, correction, placed;
    }
}
