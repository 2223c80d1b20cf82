/*
 * Memoizes GearMotion poses for the thread that created the cache. It keeps up to eight poses that
 * share one key of other inputs and differ only in phase and the two angles. Each call first
 * compares that key, using bit patterns for the doubles; any difference empties the cache and
 * adopts the new key. It then scans the slots for identical phase and angle bits, and otherwise
 * builds a pose into the next slot in rotation.
 */
package com.evmevel.gear.core;

import java.util.Arrays;

public final class GearPoseCache {
    private static final int LIMIT = 8;
    /**
     * Captured at construction. Other threads skip the cache entirely, so only this thread touches
     * the arrays and key fields.
     */
    private final long ownerThread = Thread.currentThread().getId();
    private final GearMotion.Pose[] poses = new GearMotion.Pose[LIMIT];
    private final long[] phases = new long[LIMIT];
    private final long[] activeAngles = new long[LIMIT];
    private final long[] startAngles = new long[LIMIT];
    private GearMotion.Mode mode;
    private GearMotion.Direction fold;
    private GearMotion.Direction kink;
    private ArmHinge.Mode hinge;
    private int height;
    private int width;
    private int next;
    private long stowed;
    private long drop;
    private long socket;
    private boolean initialized;

    public GearMotion.Pose get(
        final GearMotion.Mode mode,
        final GearMotion.Direction direction,
        final int columnHeight,
        final double phase,
        final double stowedY,
        final double hingeDrop,
        final double socketOffset,
        final double active,
        final double start,
        final ArmHinge.Mode armHinge,
        final GearMotion.Direction hingeDirection,
        final int armLength
    ) {
        if (Thread.currentThread().getId() != ownerThread) {
            return GearMotion.pose(
                mode,
                direction,
                columnHeight,
                phase,
                stowedY,
                hingeDrop,
                socketOffset,
                active,
                start,
                armHinge,
                hingeDirection,
                armLength
            );
        }
        // Keys compare raw bits, so 0.0 and -0.0 count as different inputs.
        final long stowedBits = Double.doubleToLongBits(stowedY);
        final long dropBits = Double.doubleToLongBits(hingeDrop);
        final long socketBits = Double.doubleToLongBits(socketOffset);
        if (!initialized
            || this.mode != mode
            || this.fold != direction
            || this.height != columnHeight
            || this.stowed != stowedBits
            || this.drop != dropBits
            || this.socket != socketBits
            || this.hinge != armHinge
            || this.kink != hingeDirection
            || this.width != armLength) {
            // Clearing only the poses is enough, because stale phase and angle bits never match:
            // the lookup checks for a null pose first.
            Arrays.fill(poses, null);
            next = 0;
            this.mode = mode;
            fold = direction;
            height = columnHeight;
            stowed = stowedBits;
            drop = dropBits;
            socket = socketBits;
            hinge = armHinge;
            kink = hingeDirection;
            width = armLength;
            initialized = true;
        }
        // Phase is keyed before pose clamps it, so 1.5 and 2.0 take separate slots although both
        // give a fully deployed pose.
        final long phaseBits = Double.doubleToLongBits(phase);
        final long activeBits = Double.doubleToLongBits(active);
        final long startBits = Double.doubleToLongBits(start);
        for (int i = 0; i < LIMIT; i++) {
            if (poses[i] != null
                && phases[i] == phaseBits
                && activeAngles[i] == activeBits
                && startAngles[i] == startBits) {
                return poses[i];
            }
        }
        // If this throws, nothing is stored, but a key change above has already emptied the cache.
        final GearMotion.Pose value = GearMotion.pose(
            mode,
            direction,
            columnHeight,
            phase,
            stowedY,
            hingeDrop,
            socketOffset,
            active,
            start,
            armHinge,
            hingeDirection,
            armLength
        );
        phases[next] = phaseBits;
        activeAngles[next] = activeBits;
        startAngles[next] = startBits;
        poses[next] = value;
        // Round-robin slot: the ninth distinct pose replaces the first one stored, however
        // recently that one was used.
        next = (next + 1) % LIMIT;
        return value;
    }

    /**
     * A fixed figure, independent of how many slots are filled.
     */
    public long retainedBytes() {
        return 4096L;
    }
}
