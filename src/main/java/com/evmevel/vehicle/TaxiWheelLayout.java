package com.evmevel.vehicle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Groups wheels into axles by forward offset and picks which axle steers.
 */
public final class TaxiWheelLayout {
    /**
     * Wheel roles returned by {@link #role}: a fixed wheel, a steering wheel, and a steering
     * wheel on the rear axle of a taildragger.
     */
    public static final int FIXED = 0;
    public static final int STEER = 1;
    public static final int REAR_STEER = -1;

    /** Two wheels within this many blocks of forward offset belong to one axle. */
    public static final double AXLE_TOLERANCE = 1.01D;

    public final Kind kind;
    /** Wheels on the front axle; 0 when there is only one axle. */
    public final int frontWheels;
    private final int[] roles;
    /** Average forward offset of the non-steering wheels; NaN when there is only one axle. */
    public final double pivotForward;

    public enum Kind {
        CENTRE,
        TRICYCLE,
        TAILDRAGGER,
        EQUAL
    }

    private TaxiWheelLayout(Kind kind, int[] roles, double pivotForward, int frontWheels) {
        this.kind = kind;
        this.roles = roles;
        this.pivotForward = pivotForward;
        this.frontWheels = frontWheels;
    }

    /** Base steering lock, in degrees. */
    private static final double NORMAL_LOCK = 18.0D;
    private static final double NORMAL_TANGENT =
            Math.tan(Math.toRadians(NORMAL_LOCK));
    /** Peak crawl gains for a single front wheel and for several front wheels. */
    private static final double SINGLE_GAIN =
            Math.tan(Math.toRadians(63.0D)) / NORMAL_TANGENT;
    private static final double MULTI_GAIN =
            Math.tan(Math.toRadians(59.0D)) / NORMAL_TANGENT;

    public static float wheelAngle(double radiusFactor, double speed, int frontWheels) {
        return (float) Math.toDegrees(Math.atan(NORMAL_TANGENT
                * crawlGain(radiusFactor, speed, frontWheels)));
    }

    /**
     * Example: at radius factor 4 and rest, leverage and crawl are both 1. One front wheel then
     * reaches a gain of about 6.04 and wheelAngle returns 63 degrees; several front wheels reach
     * 59. At speed 0.06 a quarter of the boost remains. At speed 0.12 or more, or radius factor 1
     * or less, the gain is 1 and the angle is 18.
     */
    public static double crawlGain(double radiusFactor, double speed, int frontWheels) {
        // The gain grows with the radius factor and fades out quadratically as speed nears 0.12.
        double leverage = Math.min(1.0D, Math.max(0.0D,
                (radiusFactor - 1.0D) / 3.0D));
        double crawl = Math.max(0.0D, 1.0D - Math.abs(speed) / 0.12D);
        // frontWheels 0, the single-axle case, uses a gain of 3, about 44 degrees at full boost.
        double target = frontWheels == 1 ? SINGLE_GAIN
                : (frontWheels > 1 ? MULTI_GAIN : 3.0D);
        return 1.0D + (target - 1.0D) * leverage * crawl * crawl;
    }

    public int role(int contact) {
        return roles[contact];
    }

    /** True when all wheels sit on a single axle and every wheel steers. */
    public boolean centred() {
        return kind == Kind.CENTRE;
    }

    /**
     * frontSign flips which end counts as the front. Wheels within AXLE_TOLERANCE of an axle's
     * first wheel join that axle.
     */
    public static TaxiWheelLayout of(final double[] forward, final int frontSign) {
        int contacts = forward.length;
        int[] roles = new int[contacts];
        Integer[] order = new Integer[contacts];
        for (int i = 0; i < contacts; i++) {
            order[i] = i;
        }
        final int sign = frontSign;
        // Front-most wheels first.
        Arrays.sort(order, new java.util.Comparator<Integer>() {
            public int compare(Integer a, Integer b) {
                return Double.compare(forward[b] * sign, forward[a] * sign);
            }
        });
        List<List<Integer>> axles = new ArrayList<List<Integer>>();
        for (int index : order) {
            List<Integer> axle = axles.isEmpty()
                    ? null : axles.get(axles.size() - 1);
            // Comparing with the axle's first, front-most wheel keeps a row of wheels 1 block
            // apart from chaining into one long axle.
            if (axle != null && Math.abs(forward[axle.get(0)] - forward[index]) <= AXLE_TOLERANCE) {
                axle.add(index);
            } else {
                axles.add(new ArrayList<Integer>(Collections.singletonList(index)));
            }
        }
        if (axles.size() < 2) {
            // A single axle: every wheel steers and there is no pivot.
            Arrays.fill(roles, STEER);
            return new TaxiWheelLayout(Kind.CENTRE, roles, Double.NaN, 0);
        }
        List<Integer> front = axles.get(0);
        List<Integer> rear = axles.get(axles.size() - 1);
        // More wheels in front than behind makes a taildragger, steered at the rear; otherwise the
        // front axle steers.
        boolean dragger = front.size() > rear.size();
        Kind kind = dragger ? Kind.TAILDRAGGER
                : (front.size() < rear.size() ? Kind.TRICYCLE : Kind.EQUAL);
        List<Integer> steering = dragger ? rear : front;
        double pivots = 0;
        int fixed = 0;
        for (List<Integer> axle : axles) {
            boolean steers = axle == steering;
            for (int index : axle) {
                roles[index] = steers ? (dragger ? REAR_STEER : STEER) : FIXED;
                if (!steers) {
                    pivots += forward[index];
                    fixed++;
                }
            }
        }
        // fixed is at least 1 here, since there are two or more axles and all but the steering one
        // are fixed.
        return new TaxiWheelLayout(kind, roles, pivots / fixed, front.size());
    }
}
