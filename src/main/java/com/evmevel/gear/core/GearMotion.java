/*
 * Turns an arm's mode, swing-axis direction, column height (1 to 8) and deploy progress into
 * transforms for its vertices and boxes. In EXTEND a foot and rod slide along the column, and in
 * the ROTATE modes parts swing about a horizontal hinge axis. The pose overloads fill in defaults
 * and validate, then build a Pose whose constructor does the work once. It eases the clamped
 * progress with smoothstep, derives the foot offset or swing angle, the pivot and a cached sine
 * and cosine, and for DOUBLE hinges has ArmHinge fill a 13-slot array. The transform methods read
 * those fields instead of recomputing them. advance steps progress by elapsed ticks, and
 * interpolate blends two ticks' progress for passing back into pose.
 */
package com.evmevel.gear.core;

public final class GearMotion {
    /**
     * Hinge pivot before any shift, in block units: centered horizontally and 9/16 up. The Pose
     * constructor moves it by the middle-hinge offset or by hingeDrop.
     */
    public static final double PIVOT_X = 0.5;
    public static final double PIVOT_Y = 9.0 / 16.0;
    public static final double PIVOT_Z = 0.5;
    /**
     * Default footMinimumY. In EXTEND this is the foot's Y at zero progress, and the
     * seven-argument factory also caps hingeDrop at this value.
     */
    public static final double RETRACTED_FOOT_Y = 3.0 / 16.0;
    /**
     * 5/16: rodBottomY sits this far above footY, and the deployed ankle point uses the same
     * height above -columnHeight.
     */
    public static final double FOOT_SOCKET_Y = RETRACTED_FOOT_Y + 0.125;
    /**
     * Same height as the pivot; transformRodVertex keeps this end fixed while the bottom end
     * follows the foot.
     */
    public static final double ROD_TOP_Y = PIVOT_Y;
    /**
     * 10 * tan(pi/8) / 16, about 0.2589. With a LEGACY_CENTER hinge it replaces hingeDrop as the
     * horizontal pivot shift.
     */
    public static final double MIDDLE_HINGE_OFFSET =
        10.0 * Math.tan(Math.PI / 8) / 16.0;
    private GearMotion() {
    }

    /**
     * Midpoint between ROD_TOP_Y and the deployed ankle height -columnHeight + FOOT_SOCKET_Y +
     * socketOffset, since 0.625 / 1.25 halves their gap of columnHeight - socketOffset + 0.25. For
     * columnHeight 1 and socketOffset 0 it gives 0.5625 - 0.5 * 1.25 = -0.0625, halfway between
     * 0.5625 and -0.6875.
     */
    public static double middlePivotY(
        int columnHeight,
        double socketOffset
    ) {
        return ROD_TOP_Y
            - 0.625
            * (columnHeight - socketOffset + 0.25)
            / 1.25;
    }

    /**
     * STATIC leaves offset and angle at zero, and EXTEND only slides the foot and rod. ROTATE
     * swings every part, while ROTATE_LEVEL swings the arm but only translates the foot.
     */
    public enum Mode {
        STATIC,
        EXTEND,
        ROTATE,
        ROTATE_LEVEL
    }

    /**
     * axisX and axisZ form the unit horizontal axis that rotate turns about. NORTH and SOUTH turn
     * about X and EAST and WEST about Z; opposite directions turn the opposite way for the same
     * angle.
     */
    public enum Direction {
        NORTH(1, 0),
        EAST(0, 1),
        SOUTH(-1, 0),
        WEST(0, -1);

        private final int axisX;
        private final int axisZ;

        Direction(int axisX, int axisZ) {
            this.axisX = axisX;
            this.axisZ = axisZ;
        }

        public int axisX() {
            return axisX;
        }

        /**
         * Always zero: every direction's axis lies in the horizontal plane.
         */
        public int axisY() {
            return 0;
        }

        public int axisZ() {
            return axisZ;
        }
    }

    public static final class Vec {
        public final double x;
        public final double y;
        public final double z;

        /**
         * Each component must be finite, so a NaN or infinity coming out of any transform surfaces
         * here as IllegalArgumentException.
         */
        public Vec(double x, double y, double z) {
            requireFinite(x, "x");
            requireFinite(y, "y");
            requireFinite(z, "z");
            this.x = x;
            this.y = y;
            this.z = z;
        }

        @Override
        public String toString() {
            return "(" + x + "," + y + "," + z + ")";
        }
    }

    public static final class Bounds {
        public final double minX;
        public final double minY;
        public final double minZ;
        public final double maxX;
        public final double maxY;
        public final double maxZ;

        /**
         * Rejects non-finite values and any axis whose min exceeds its max. Equal min and max, a
         * flat box, are allowed.
         */
        public Bounds(
            double minX,
            double minY,
            double minZ,
            double maxX,
            double maxY,
            double maxZ
        ) {
            requireFinite(minX, "minX");
            requireFinite(minY, "minY");
            requireFinite(minZ, "minZ");
            requireFinite(maxX, "maxX");
            requireFinite(maxY, "maxY");
            requireFinite(maxZ, "maxZ");
            if (minX > maxX || minY > maxY || minZ > maxZ) {
                throw new IllegalArgumentException(
                    "Bounds minimum exceeds maximum."
                );
            }
            this.minX = minX;
            this.minY = minY;
            this.minZ = minZ;
            this.maxX = maxX;
            this.maxY = maxY;
            this.maxZ = maxZ;
        }

        /**
         * Inclusive on every face with a 1e-9 slack, so a point a rounding error outside still
         * counts. For example, x = 1.0000000005 against maxX 1.0 is inside.
         */
        public boolean contains(Vec point) {
            final double epsilon = 1.0E-9;
            return point.x >= minX - epsilon && point.x <= maxX + epsilon
                && point.y >= minY - epsilon && point.y <= maxY + epsilon
                && point.z >= minZ - epsilon && point.z <= maxZ + epsilon;
        }
    }

    /**
     * One evaluated arm pose. Every field is fixed in the constructor, so the transform methods
     * only apply cached values.
     */
    public static final class Pose {
        private final Mode mode;
        private final Direction direction;
        private final int columnHeight;
        /**
         * Already clamped to 0..1 by the pose factory.
         */
        private final double deployProgress;
        private final double easedDeployProgress;
        /**
         * EXTEND only: how far the foot sits above its deployed Y of -columnHeight.
         */
        private final double offsetY;
        private final double pivotX;
        private final double pivotY;
        private final double pivotZ;
        /**
         * Kept even when the middle hinge replaces it in the pivot, because rotate and
         * footCurvatureBound still read it.
         */
        private final double hingeDrop;
        private final double angleDegrees;
        /**
         * Cached so rotate needs no Math.sin or Math.cos per vertex. For DOUBLE hinges these come
         * from ArmHinge rather than from angleDegrees.
         */
        private final double sine;
        private final double cosine;
        /**
         * ROTATE_LEVEL only: the translation the deployed ankle point undergoes, which is applied
         * unrotated to foot vertices.
         */
        private final double levelOffsetX;
        private final double levelOffsetY;
        private final double levelOffsetZ;
        private final ArmHinge.Mode hingeMode;
        /**
         * Non-null only for DOUBLE hinges. The slots read here are 0 to 2 (offset in rotate), 3 to
         * 5 (upper-link offset), 6 and 7 (upper-link sine and cosine), and 11 and 12 (the pose's
         * sine and cosine).
         */
        private final double[] splitHinge;

        /**
         * Used by the boolean middle-hinge factory. It maps true to LEGACY_CENTER and false to
         * SINGLE, sets the hinge kink to the swing direction and uses an arm length of 1.
         */
        private Pose(
            Mode mode,
            Direction direction,
            int columnHeight,
            double deployProgress,
            double footMinimumY,
            double hingeDrop,
            double socketOffset,
            double targetAngle,
            double initialAngle,
            boolean usesMiddle
        ) {
            this(
                mode,
                direction,
                columnHeight,
                deployProgress,
                footMinimumY,
                hingeDrop,
                socketOffset,
                targetAngle,
                initialAngle,
                usesMiddle,
                usesMiddle
                    ? ArmHinge.Mode.LEGACY_CENTER
                    : ArmHinge.Mode.SINGLE,
                direction,
                1
            );
        }

        /**
         * Order matters: pivot, hingeDrop, direction, sine and cosine must all be assigned before
         * the ROTATE_LEVEL block calls rotate, which reads them.
         */
        private Pose(
            Mode mode,
            Direction direction,
            int columnHeight,
            double deployProgress,
            double footMinimumY,
            double hingeDrop,
            double socketOffset,
            double targetAngle,
            double initialAngle,
            boolean usesMiddle,
            ArmHinge.Mode hingeMode,
            Direction hingeKink,
            int armLength
        ) {
            this.hingeDrop = hingeDrop;
            this.hingeMode = hingeMode;
            // The pivot moves sideways, perpendicular to the swing axis, by either the
            // middle-hinge offset or hingeDrop.
            final double pivotDrop = usesMiddle
                ? MIDDLE_HINGE_OFFSET : hingeDrop;
            // For NORTH (axisX 1, axisZ 0) with a drop of 0.125, pivotX stays 0.5 and pivotZ
            // becomes 0.375. For EAST, pivotX becomes 0.625 and pivotZ stays 0.5.
            this.pivotX = PIVOT_X + direction.axisZ() * pivotDrop;
            // A SINGLE hinge lowers the pivot by hingeDrop; a middle hinge places it halfway down
            // the deployed rod.
            this.pivotY = usesMiddle
                ? middlePivotY(columnHeight, socketOffset)
                : ROD_TOP_Y - hingeDrop;
            this.pivotZ = PIVOT_Z - direction.axisX() * pivotDrop;
            this.mode = mode;
            this.direction = direction;
            this.columnHeight = columnHeight;
            this.deployProgress = deployProgress;
            this.easedDeployProgress =
                GearMotion.smoothstep(deployProgress);
            // Offset and angle are both scaled by how far the pose is from deployed, so progress 1
            // is the deployed end.
            final double retractedProgress =
                1.0 - easedDeployProgress;
            // Example: columnHeight 2, footMinimumY 3/16 and progress 0.5 (eased 0.5) give offsetY
            // = 2.1875 * 0.5 = 1.09375, so footY = -0.90625. At progress 0 footY equals
            // footMinimumY, and at 1 it is -2.
            this.offsetY = mode == Mode.EXTEND
                ? (columnHeight + footMinimumY) * retractedProgress : 0.0;
            // At progress 1 the angle is initialAngle, and at 0 it is targetAngle. With the
            // defaults 0 and 90, progress 0.5 gives 45 degrees.
            this.angleDegrees = mode == Mode.ROTATE
                || mode == Mode.ROTATE_LEVEL
                ? initialAngle + (targetAngle - initialAngle)
                * retractedProgress : 0.0;
            // Only DOUBLE hinges get the 13-slot array, which ArmHinge.prepareDouble fills using
            // the angle just computed.
            this.splitHinge = hingeMode == ArmHinge.Mode.DOUBLE
                ? new double[13] : null;
            if (splitHinge != null) {
                ArmHinge.prepareDouble(
                    direction,
                    hingeKink,
                    columnHeight,
                    socketOffset,
                    armLength,
                    angleDegrees,
                    splitHinge
                );
                sine = splitHinge[11];
                cosine = splitHinge[12];
            } else {
                // Exact values at 90 degrees, the default retracted angle, because
                // Math.cos(Math.toRadians(90)) is about 6e-17 rather than zero.
                sine = angleDegrees == 90.0
                    ? 1.0
                    : Math.sin(Math.toRadians(angleDegrees));
                cosine = angleDegrees == 90.0
                    ? 0.0
                    : Math.cos(Math.toRadians(angleDegrees));
            }
            // ROTATE_LEVEL rotates only the deployed ankle point and stores how far it moved, so
            // the foot follows the swing without tilting.
            if (mode == Mode.ROTATE_LEVEL) {
                final double deployedFootY = -columnHeight
                    + FOOT_SOCKET_Y + socketOffset;
                final Vec rotatedPivot = rotate(0.5, deployedFootY, 0.5);
                this.levelOffsetX = rotatedPivot.x - 0.5;
                this.levelOffsetY = rotatedPivot.y - deployedFootY;
                this.levelOffsetZ = rotatedPivot.z - 0.5;
            } else {
                this.levelOffsetX = 0.0;
                this.levelOffsetY = 0.0;
                this.levelOffsetZ = 0.0;
            }
        }

        public ArmHinge.Mode hingeMode() {
            return hingeMode;
        }

        /**
         * In a DOUBLE hinge the upper link turns by its own sine and cosine (slots 6 and 7) about
         * an axis through the origin, then shifts by slots 3 to 5. LEGACY_CENTER leaves it in
         * place, and other modes rotate it with the rest of the arm.
         */
        public Vec transformUpperLinkVertex(
            double x,
            double y,
            double z
        ) {
            if (splitHinge != null) {
                final double angleSine =
                    splitHinge[6];
                final double angleCosine =
                    splitHinge[7];
                // Component of the point along the axis: the k·v term of the Rodrigues rotation
                // formula.
                final double horizontal = direction.axisX() * x
                    + direction.axisZ() * z;
                final double inverse = 1.0 - angleCosine;
                return new Vec(
                    x * angleCosine
                        - direction.axisZ() * y * angleSine
                        + direction.axisX() * horizontal * inverse
                        + splitHinge[3],
                    y * angleCosine
                        + (direction.axisZ() * x
                            - direction.axisX() * z) * angleSine
                        + splitHinge[4],
                    z * angleCosine
                        + direction.axisX() * y * angleSine
                        + direction.axisZ() * horizontal * inverse
                        + splitHinge[5]
                );
            }
            if (hingeMode == ArmHinge.Mode.LEGACY_CENTER) {
                return new Vec(x, y, z);
            }
            return rotate(x, y, z);
        }

        /**
         * Gives 0 when the mode does not rotate, and ArmHinge's value for DOUBLE hinges. Otherwise
         * it is the point's distance from the pivot in the plane across the axis, plus twice
         * |hingeDrop|.
         */
        public double footCurvatureBound(
            double x,
            double y,
            double z,
            double socketOffset
        ) {
            requireFinite(x, "x");
            requireFinite(y, "y");
            requireFinite(z, "z");
            requireFinite(socketOffset, "socketOffset");
            if (mode != Mode.ROTATE && mode != Mode.ROTATE_LEVEL) {
                return 0.0;
            }
            if (mode == Mode.ROTATE_LEVEL) {
                // A level foot swings with its deployed ankle point.
                x = 0.5;
                y = -columnHeight + FOOT_SOCKET_Y + socketOffset;
                z = 0.5;
            }
            if (splitHinge != null) {
                return ArmHinge.curvatureBound(
                    direction,
                    splitHinge,
                    x,
                    y,
                    z
                );
            }
            // NORTH and SOUTH turn about X, so only the Y and Z distances count; EAST and WEST
            // turn about Z. Example for NORTH with hingeDrop 0.125: pivot (0.5, 0.4375, 0.375) and
            // point (0.5, -1, 0.5) give hypot(1.4375, 0.125) ≈ 1.443, and adding 0.25 makes about
            // 1.693.
            final double distance = direction.axisX() != 0
                ? Math.hypot(y - pivotY, z - pivotZ)
                : Math.hypot(x - pivotX, y - pivotY);
            return distance + 2.0 * Math.abs(hingeDrop);
        }

        public Mode mode() {
            return mode;
        }

        public Direction direction() {
            return direction;
        }

        public int columnHeight() {
            return columnHeight;
        }

        public double deployProgress() {
            return deployProgress;
        }

        public double easedDeployProgress() {
            return easedDeployProgress;
        }

        public double footOffsetY() {
            return offsetY;
        }

        /**
         * The deployed footY is -columnHeight. EXTEND lifts it by offsetY, and the other modes
         * leave offsetY at 0.
         */
        public double footY() {
            return -columnHeight + offsetY;
        }

        public double rodBottomY() {
            return footY() + FOOT_SOCKET_Y;
        }

        public double rodTopY() {
            return ROD_TOP_Y;
        }

        public double angleDegrees() {
            return angleDegrees;
        }

        /**
         * EXTEND slides the foot up by offsetY, and ROTATE_LEVEL translates it by the ankle's
         * movement. ROTATE and STATIC rotate it; STATIC has angle 0, so outside DOUBLE hinges
         * rotate returns the point unchanged.
         */
        public Vec transformFootVertex(double x, double y, double z) {
            if (mode == Mode.EXTEND) {
                return new Vec(x, y + offsetY, z);
            }
            if (mode == Mode.ROTATE_LEVEL) {
                return new Vec(
                    x + levelOffsetX,
                    y + levelOffsetY,
                    z + levelOffsetZ
                );
            }
            return rotate(x, y, z);
        }

        /**
         * Keeps a connector rigid with the arm but anchored to the foot. The vertex is rotated,
         * then shifted by the gap between the foot point's moved and rotated positions. For ROTATE
         * these match, so the result is just the rotated vertex; for ROTATE_LEVEL the rotated
         * shape rides along with the level foot.
         */
        public Vec transformConnectorVertex(
            double x,
            double y,
            double z,
            double footX,
            double footY,
            double footZ
        ) {
            final Vec movedFoot = transformFootVertex(
                footX,
                footY,
                footZ
            );
            final Vec rotatedFoot = rotate(footX, footY, footZ);
            final Vec rotatedVertex = rotate(x, y, z);
            // EXTEND and STATIC move the connector exactly like the foot.
            if (mode == Mode.EXTEND || mode == Mode.STATIC) {
                return transformFootVertex(x, y, z);
            }
            return new Vec(
                movedFoot.x + rotatedVertex.x - rotatedFoot.x,
                movedFoot.y + rotatedVertex.y - rotatedFoot.y,
                movedFoot.z + rotatedVertex.z - rotatedFoot.z
            );
        }

        /**
         * Bounds of the moved box, taken from its eight moved corners. Each transform is a
         * rotation plus a translation, so these corners enclose the whole moved box.
         */
        public Bounds transformConnectorBounds(
            Bounds bounds,
            double footX,
            double footY,
            double footZ
        ) {
            double minimumX = Double.POSITIVE_INFINITY;
            double minimumY = Double.POSITIVE_INFINITY;
            double minimumZ = Double.POSITIVE_INFINITY;
            double maximumX = Double.NEGATIVE_INFINITY;
            double maximumY = Double.NEGATIVE_INFINITY;
            double maximumZ = Double.NEGATIVE_INFINITY;
            // Bit 0 picks X, bit 1 picks Y and bit 2 picks Z. For example, corner 5 (binary 101)
            // is (maxX, minY, maxZ).
            for (int corner = 0; corner < 8; corner++) {
                final Vec vertex = transformConnectorVertex(
                    (corner & 1) == 0 ? bounds.minX : bounds.maxX,
                    (corner & 2) == 0 ? bounds.minY : bounds.maxY,
                    (corner & 4) == 0 ? bounds.minZ : bounds.maxZ,
                    footX,
                    footY,
                    footZ
                );
                minimumX = Math.min(minimumX, vertex.x);
                minimumY = Math.min(minimumY, vertex.y);
                minimumZ = Math.min(minimumZ, vertex.z);
                maximumX = Math.max(maximumX, vertex.x);
                maximumY = Math.max(maximumY, vertex.y);
                maximumZ = Math.max(maximumZ, vertex.z);
            }
            return new Bounds(
                minimumX,
                minimumY,
                minimumZ,
                maximumX,
                maximumY,
                maximumZ
            );
        }

        /**
         * Parts fixed to the column: unchanged while extending, swung with the arm otherwise.
         */
        public Vec transformRigidVertex(double x, double y, double z) {
            if (mode == Mode.EXTEND) {
                return new Vec(x, y, z);
            }
            return rotate(x, y, z);
        }

        /**
         * Rod vertices are authored at deployed length. In EXTEND each keeps its fractional
         * position between ROD_TOP_Y and the rod bottom, so the rod shrinks toward its top as the
         * foot rises.
         */
        public Vec transformRodVertex(double x, double deployedY, double z) {
            requireFinite(deployedY, "deployedY");
            if (mode != Mode.EXTEND) {
                return rotate(x, deployedY, z);
            }
            final double deployedBottomY =
                -columnHeight + FOOT_SOCKET_Y;
            // The denominator is columnHeight + 0.25, at least 1.25 over the factory's height
            // range. Example with columnHeight 1, progress 0 and footMinimumY 3/16: the deployed
            // bottom is -0.6875 and the current bottom 0.5. A vertex at -0.0625 has fraction 0.5
            // and moves to 0.5625 - 0.5 * 0.0625 = 0.53125.
            final double topFraction =
                (ROD_TOP_Y - deployedY)
                    / (ROD_TOP_Y - deployedBottomY);
            final double currentY =
                ROD_TOP_Y - topFraction
                    * (ROD_TOP_Y - rodBottomY());
            return new Vec(x, currentY, z);
        }

        public Bounds transformFootBounds(final Bounds bounds) {
            return transformBounds(bounds, 1);
        }

        public Bounds transformRigidBounds(final Bounds bounds) {
            return transformBounds(bounds, 0);
        }

        public Bounds transformUpperLinkBounds(
            final Bounds bounds
        ) {
            return transformBounds(bounds, 2);
        }

        /**
         * kind 0 is rigid, 1 is foot and 2 is upper link. Like transformConnectorBounds, it
         * returns the box around the eight moved corners.
         */
        private Bounds transformBounds(
            final Bounds bounds,
            final int kind
        ) {
            if (bounds == null) {
                throw new IllegalArgumentException(
                    "Bounds are missing."
                );
            }
            double minimumX = Double.POSITIVE_INFINITY;
            double minimumY = Double.POSITIVE_INFINITY;
            double minimumZ = Double.POSITIVE_INFINITY;
            double maximumX = Double.NEGATIVE_INFINITY;
            double maximumY = Double.NEGATIVE_INFINITY;
            double maximumZ = Double.NEGATIVE_INFINITY;
            for (int corner = 0; corner < 8; corner++) {
                final double x = (corner & 1) == 0
                    ? bounds.minX : bounds.maxX;
                final double y = (corner & 2) == 0
                    ? bounds.minY : bounds.maxY;
                final double z = (corner & 4) == 0
                    ? bounds.minZ : bounds.maxZ;
                final Vec vertex = kind == 2
                    ? transformUpperLinkVertex(x, y, z)
                    : kind == 1
                        ? transformFootVertex(x, y, z)
                        : transformRigidVertex(x, y, z);
                minimumX = Math.min(minimumX, vertex.x);
                minimumY = Math.min(minimumY, vertex.y);
                minimumZ = Math.min(minimumZ, vertex.z);
                maximumX = Math.max(maximumX, vertex.x);
                maximumY = Math.max(maximumY, vertex.y);
                maximumZ = Math.max(maximumZ, vertex.z);
            }
            return new Bounds(
                minimumX,
                minimumY,
                minimumZ,
                maximumX,
                maximumY,
                maximumZ
            );
        }

        /**
         * Rodrigues rotation about the direction's horizontal axis. DOUBLE hinges turn about an
         * axis through the origin and add ArmHinge's offset from slots 0 to 2. Other hinges turn
         * about the pivot and add hingeDrop * sine * cosine to Y.
         */
        private Vec rotate(double x, double y, double z) {
            if (splitHinge != null) {
                final double horizontal = direction.axisX() * x
                    + direction.axisZ() * z;
                final double oneMinusCosine = 1.0 - cosine;
                return new Vec(
                    x * cosine - direction.axisZ() * y * sine
                        + direction.axisX() * horizontal * oneMinusCosine
                        + splitHinge[0],
                    y * cosine
                        + (direction.axisZ() * x
                            - direction.axisX() * z) * sine
                        + splitHinge[1],
                    z * cosine + direction.axisX() * y * sine
                        + direction.axisZ() * horizontal * oneMinusCosine
                        + splitHinge[2]
                );
            }
            requireFinite(x, "x");
            requireFinite(y, "y");
            requireFinite(z, "z");
            final double localX = x - pivotX;
            final double localY = y - pivotY;
            final double localZ = z - pivotZ;
            final double axisX = direction.axisX();
            final double axisZ = direction.axisZ();
            final double horizontal = axisX * localX
                + axisZ * localZ;
            final double oneMinusCosine = 1.0 - cosine;
            // Example for NORTH at 90 degrees with hingeDrop 0: (0.5, -1, 0.5) is local (0,
            // -1.5625, 0) and ends at (0.5, 0.5625, -1.0625), swung level toward -Z.
            final double resultX = pivotX + localX * cosine
                - axisZ * localY * sine
                + axisX * horizontal * oneMinusCosine;
            // The extra lift is zero at 0 and 90 degrees and largest at 45, where a hingeDrop of
            // 3/16 adds 0.09375.
            final double resultY = pivotY + localY * cosine
                + (axisZ * localX - axisX * localZ) * sine
                + hingeDrop * sine * cosine;
            final double resultZ = pivotZ + localZ * cosine
                + axisX * localY * sine
                + axisZ * horizontal * oneMinusCosine;
            return new Vec(resultX, resultY, resultZ);
        }
    }

    /**
     * Defaults the foot's lowest Y to RETRACTED_FOOT_Y.
     */
    public static Pose pose(
        Mode mode,
        Direction direction,
        int columnHeight,
        double deployProgress
    ) {
        return pose(
            mode,
            direction,
            columnHeight,
            deployProgress,
            RETRACTED_FOOT_Y
        );
    }

    /**
     * Defaults hingeDrop to 0.
     */
    public static Pose pose(
        Mode mode,
        Direction direction,
        int columnHeight,
        double deployProgress,
        double footMinimumY
    ) {
        return pose(
            mode,
            direction,
            columnHeight,
            deployProgress,
            footMinimumY,
            0.0
        );
    }

    /**
     * Defaults socketOffset to 0.
     */
    public static Pose pose(
        Mode mode,
        Direction direction,
        int columnHeight,
        double deployProgress,
        double footMinimumY,
        double hingeDrop
    ) {
        return pose(
            mode,
            direction,
            columnHeight,
            deployProgress,
            footMinimumY,
            hingeDrop,
            0.0
        );
    }

    /**
     * The one overload that range-checks socketOffset (0 to 1) and hingeDrop (0 to 3/16). It then
     * defaults the retracted-end angle to 90 degrees.
     */
    public static Pose pose(
        Mode mode,
        Direction direction,
        int columnHeight,
        double deployProgress,
        double footMinimumY,
        double hingeDrop,
        double socketOffset
    ) {
        requireFinite(socketOffset, "socketOffset");
        if (socketOffset < 0.0 || socketOffset > 1.0) {
            throw new IllegalArgumentException(
                "Socket offset must fit within one block"
            );
        }
        requireFinite(hingeDrop, "hingeDrop");
        if (hingeDrop < 0.0
            || hingeDrop > RETRACTED_FOOT_Y) {
            throw new IllegalArgumentException(
                "Hinge drop must be between zero and three "
                    + "sixteenths of a block."
            );
        }
        requireFinite(footMinimumY, "stowedFootY");
        if (mode == null || direction == null) {
            throw new IllegalArgumentException(
                "Animation mode and direction are required."
            );
        }
        if (columnHeight < 1 || columnHeight > 8) {
            throw new IllegalArgumentException(
                "Column height must be between 1 and 8."
            );
        }
        return pose(
            mode,
            direction,
            columnHeight,
            deployProgress,
            footMinimumY,
            hingeDrop,
            socketOffset,
            90.0
        );
    }

    /**
     * Defaults the deployed-end angle to 0.
     */
    public static Pose pose(
        Mode mode,
        Direction direction,
        int columnHeight,
        double deployProgress,
        double footMinimumY,
        double hingeDrop,
        double socketOffset,
        double rotationDegrees
    ) {
        return pose(
            mode,
            direction,
            columnHeight,
            deployProgress,
            footMinimumY,
            hingeDrop,
            socketOffset,
            rotationDegrees,
            0.0
        );
    }

    /**
     * Selects the SINGLE hinge, without the middle pivot.
     */
    public static Pose pose(
        Mode mode,
        Direction direction,
        int columnHeight,
        double deployProgress,
        double footMinimumY,
        double hingeDrop,
        double socketOffset,
        double rotationDegrees,
        double initialRotationDegrees
    ) {
        return pose(
            mode,
            direction,
            columnHeight,
            deployProgress,
            footMinimumY,
            hingeDrop,
            socketOffset,
            rotationDegrees,
            initialRotationDegrees,
            false
        );
    }


    /**
     * Requires both angles within -180 to 180, a height of 1 to 8, and non-null mode and
     * direction. deployProgress must be finite and is then clamped to 0..1.
     */
    public static Pose pose(
        Mode mode,
        Direction direction,
        int columnHeight,
        double deployProgress,
        double footMinimumY,
        double hingeDrop,
        double socketOffset,
        double rotationDegrees,
        double initialRotationDegrees,
        boolean middleHinge
    ) {
        requireFinite(
            initialRotationDegrees,
            "startAngle"
        );
        requireFinite(
            rotationDegrees,
            "activeAngle"
        );
        if (initialRotationDegrees < -180.0
            || initialRotationDegrees > 180.0
            || rotationDegrees < -180.0
            || rotationDegrees > 180.0) {
            throw new IllegalArgumentException(
                "Arm endpoints must be within -180 to 180 degrees"
            );
        }
        if (columnHeight < 1 || columnHeight > 8
            || mode == null || direction == null) {
            throw new IllegalArgumentException("Invalid arm pose");
        }
        requireFinite(footMinimumY, "stowedFootY");
        requireFinite(hingeDrop, "hingeDrop");
        requireFinite(socketOffset, "socketOffset");
        return new Pose(
            mode,
            direction,
            columnHeight,
            clampUnit(deployProgress),
            footMinimumY,
            hingeDrop,
            socketOffset,
            rotationDegrees,
            initialRotationDegrees,
            middleHinge
        );
    }



/**
 * Full form with an explicit hinge. It applies the same checks as the boolean form, plus a
 * non-null hinge mode and kink and an armLength of 1 or 2.
 */
public static Pose pose(
    Mode mode,
    Direction direction,
    int columnHeight,
    double deployProgress,
    double footMinimumY,
    double hingeDrop,
    double socketOffset,
    double rotationDegrees,
    double initialRotationDegrees,
    ArmHinge.Mode armHingeMode,
    Direction armHingeDirection,
    int armLength
) {
    requireFinite(initialRotationDegrees, "startAngle");
    requireFinite(rotationDegrees, "activeAngle");
    if (initialRotationDegrees < -180.0
        || initialRotationDegrees > 180.0
        || rotationDegrees < -180.0
        || rotationDegrees > 180.0) {
        throw new IllegalArgumentException(
            "Arm endpoints must be within -180 to 180 degrees"
        );
    }
    if (columnHeight < 1 || columnHeight > 8
        || mode == null
        || direction == null
        || armHingeMode == null
        || armHingeDirection == null
        || armLength < 1 || armLength > 2) {
        throw new IllegalArgumentException("Invalid arm pose");
    }
    requireFinite(footMinimumY, "stowedFootY");
    requireFinite(hingeDrop, "hingeDrop");
    requireFinite(socketOffset, "socketOffset");
    // Only LEGACY_CENTER switches on the middle pivot and middlePivotY.
    return new Pose(
        mode,
        direction,
        columnHeight,
        clampUnit(deployProgress),
        footMinimumY,
        hingeDrop,
        socketOffset,
        rotationDegrees,
        initialRotationDegrees,
        armHingeMode == ArmHinge.Mode.LEGACY_CENTER,
        armHingeMode,
        armHingeDirection,
        armLength
    );
}

/**
 * Cubic ease 3v² - 2v³ on the clamped value. 0 and 1 stay fixed with zero slope there, 0.5 stays
 * 0.5, and 0.25 becomes 0.15625.
 */
public static double smoothstep(double progress) {
        final double value = clampUnit(progress);
        return value * value * (3.0 - 2.0 * value);
    }

    /**
     * Steps raw progress by elapsed / duration, toward 1 when deploying and toward 0 otherwise,
     * clamped. Example: 0.4 with 1 of 10 ticks gives 0.5 when deploying and 0.3 when retracting.
     */
    public static double advance(
        double currentProgress,
        boolean deploying,
        double elapsedTicks,
        double durationTicks
    ) {
        final double current = clampUnit(currentProgress);
        requireFinite(elapsedTicks, "deltaTicks");
        requireFinite(durationTicks, "durationTicks");
        if (elapsedTicks < 0.0 || durationTicks <= 0.0) {
            throw new IllegalArgumentException(
                "Delta must be nonnegative and duration must be positive."
            );
        }
        final double change = elapsedTicks / durationTicks;
        // A step of a full duration or more, including an overflow to infinity from a tiny
        // duration, jumps straight to the end.
        if (change >= 1.0 || Double.isInfinite(change)) {
            return deploying ? 1.0 : 0.0;
        }
        return deploying
            ? Math.min(1.0, current + change)
            : Math.max(0.0, current - change);
    }

    /**
     * Linear blend of two clamped progress values by the clamped partial tick. For example, 0.2
     * and 0.6 at 0.25 give 0.3.
     */
    public static double interpolate(
        double previousProgress,
        double currentProgress,
        double partialTick
    ) {
        final double previous = clampUnit(previousProgress);
        final double current = clampUnit(currentProgress);
        final double alpha = clampUnit(partialTick);
        return previous + (current - previous) * alpha;
    }

    /**
     * Throws on NaN or infinity rather than clamping them, and names the field progress.
     */
    private static double clampUnit(double value) {
        requireFinite(value, "progress");
        return Math.max(0.0, Math.min(1.0, value));
    }

    private static void requireFinite(double value, String field) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            throw new IllegalArgumentException(field + " must be finite.");
        }
    }
}
