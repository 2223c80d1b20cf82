/*
 * Places a seated rider at the block's horizontal centre and the given height, with yaw turned
 * from the facing by 45 degrees per ChairSettings.angle step.
 */
package com.evmevel.persistence;

public final class SeatPose {
    public final double x, y, z, yaw;

    public SeatPose(double seat, double facingYaw, int variant) {
        x = 0.5;
        y = seat;
        z = 0.5;
        yaw = yaw(facingYaw, variant);
    }

    public static int angleDegrees(int variant) {
        return ChairSettings.angle(variant) * 45;
    }

    public static double yaw(double facingYaw, int variant) {
        return facingYaw + angleDegrees(variant);
    }
}
