// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.client.resources.model;

import com.mojang.math.Transformation;

import org.joml.Quaternionf;

/** The 24 block model rotations (x and y in steps of 90 degrees) as model states. */
public enum BlockModelRotation implements ModelState {
    X0_Y0(0, 0), X0_Y90(0, 90), X0_Y180(0, 180), X0_Y270(0, 270),
    X90_Y0(90, 0), X90_Y90(90, 90), X90_Y180(90, 180), X90_Y270(90, 270),
    X180_Y0(180, 0), X180_Y90(180, 90), X180_Y180(180, 180), X180_Y270(180, 270),
    X270_Y0(270, 0), X270_Y90(270, 90), X270_Y180(270, 180), X270_Y270(270, 270);

    private final Transformation transformation;

    BlockModelRotation(int x, int y) {
        Quaternionf rotation = new Quaternionf().rotateYXZ((float) Math.toRadians(-y), (float) Math.toRadians(-x), 0F);
        this.transformation = new Transformation(null, rotation, null, null);
    }

    public static BlockModelRotation by(int x, int y) {
        // An angle that is not a multiple of 90 makes valueOf throw IllegalArgumentException here,
        // where the game's lookup gives null.
        return valueOf("X" + Math.floorMod(x, 360) + "_Y" + Math.floorMod(y, 360));
    }

    @Override
    public Transformation getRotation() {
        return transformation;
    }
}
