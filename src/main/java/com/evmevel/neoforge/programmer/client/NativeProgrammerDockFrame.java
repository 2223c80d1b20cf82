/*
 * Precomputes, for each horizontal facing, pose matrices that place content at three slot
 * positions on the block's top, each in a chip and a non-chip variant. Positions are given in
 * sixteenths of a block, mapped through the facing's layout transform and origin, raised to y
 * 1.0175, turned toward the facing, laid flat and scaled. Lookups only index this shared table.
 */
package com.evmevel.neoforge.programmer.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.evmevel.neoforge.programmer.NativeProgrammerLayout;
import com.evmevel.programmer.ProgrammerTransform;

import net.minecraft.core.Direction;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

/** Dense immutable block-to-dock matrices for the three addressable slot apertures. */
public final class NativeProgrammerDockFrame {
    /**
     * Indexed by Direction 3D data value, slot 0-2 and chip 0 or 1; the UP and DOWN entries stay
     * null.
     */
    private static final Matrix4f[][][] FRAMES = new Matrix4f[6][3][2];

    static {
        for (Direction face : Direction.Plane.HORIZONTAL) {
            NativeProgrammerLayout.Layout layout = NativeProgrammerLayout.of(face);
            ProgrammerTransform.Affine affine = layout.transform();
            for (int slot = 0; slot < 3; slot++) {
                for (int chip = 0; chip < 2; chip++) {
                    // Slot 0 sits at x 16.3, or 14.54 for a chip, z 10.05; slot 1 at x 28 and slot
                    // 2 at x 4, both at z 10.26 for a chip and 8.75 otherwise.
                    double x = slot == 0 ? chip == 1 ? 14.54 : 16.3 : slot == 1 ? 28 : 4;
                    double z = slot == 0 ? 10.05 : chip == 1 ? 10.26 : 8.75;
                    PoseStack poses = new PoseStack();
                    poses.translate(layout.originX() + affine.x(x / 16, z / 16),
                            1.0175,
                            layout.originZ() + affine.z(x / 16, z / 16));
                    poses.mulPose(Axis.YP.rotationDegrees(-face.toYRot() + 180));
                    poses.mulPose(Axis.XP.rotationDegrees(90));
                    if (slot == 0) {
                        // Slot 0 gets an extra quarter turn within its plane.
                        poses.mulPose(Axis.ZP.rotationDegrees(90));
                    }
                    // A chip scales x and y by 0.29 instead of 0.45; depth stays 0.45.
                    float scale = chip == 1 ? 0.29F : 0.45F;
                    poses.scale(scale, scale, 0.45F);
                    FRAMES[face.get3DDataValue()][slot][chip] = new Matrix4f(poses.last().pose());
                }
            }
        }
    }

    private NativeProgrammerDockFrame() {}

    private static Matrix4f frame(Direction face, int slot, boolean chip) {
        NativeProgrammerLayout.of(face);
        if (slot < 0 || slot > 2) {
            throw new IllegalArgumentException("Programmer dock slot");
        }
        return FRAMES[face.get3DDataValue()][slot][chip ? 1 : 0];
    }

    /**
     * Hands out the stored matrix itself as a read-only view, not a copy.
     */
    public static Matrix4fc matrix(Direction face, int slot, boolean chip) {
        return frame(face, slot, chip);
    }

    public static void apply(Direction face, int slot, boolean chip, PoseStack target) {
        target.mulPose(frame(face, slot, chip));
    }
}
