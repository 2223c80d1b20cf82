// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.client.renderer.block.model;

import net.minecraftforge.common.model.IModelState;

public enum ModelRotation implements IModelState {
    X0_Y0(0, 0), X0_Y90(0, 90), X0_Y180(0, 180), X0_Y270(0, 270),
    X90_Y0(90, 0), X90_Y90(90, 90), X90_Y180(90, 180), X90_Y270(90, 270),
    X180_Y0(180, 0), X180_Y90(180, 90), X180_Y180(180, 180), X180_Y270(180, 270),
    X270_Y0(270, 0), X270_Y90(270, 90), X270_Y180(270, 180), X270_Y270(270, 270);

    private final int x;
    private final int y;

    ModelRotation(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public static ModelRotation func_177524_a(int x, int y) {
        int xi = Math.floorMod(x, 360) / 90;
        int yi = Math.floorMod(y, 360) / 90;
        // Angles round down to quarter turns here (45 acts as 0), while Minecraft returns null for
        // them.
        return values()[xi * 4 + yi];
    }

    int xDegrees() {
        return x;
    }

    int yDegrees() {
        return y;
    }
}
