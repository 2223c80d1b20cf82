/*
 * Fits an item model's GUI view. fit collects the corner positions of every quad, both the
 * unculled ones and those of each cull face, into an ItemIconBounds seeded from the current GUI
 * transform. It asks that for nine numbers, which become the three vectors of a new GUI transform.
 * The other transforms pass through untouched. project is separate point math that centres, scales
 * and rotates a point the same way without translating it.
 */
package com.evmevel.client;

import com.evmevel.render.ItemIconBounds;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.client.renderer.block.model.ItemCameraTransforms;
import net.minecraft.client.renderer.block.model.ItemTransformVec3f;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.Vec3d;

import org.lwjgl.util.vector.Vector3f;

/**
 * Keeps control and vehicle item icons inside their inventory slot: the model's quads are measured
 * under the GUI transform, which is then rescaled and recentred (ItemIconBounds holds the rule).
 */
public final class ControlItemPadding {
    /** The null entry takes the quads without a cull face. */
    private static final EnumFacing[] FACES = {null, EnumFacing.UP, EnumFacing.DOWN, EnumFacing.NORTH,
        EnumFacing.SOUTH, EnumFacing.EAST, EnumFacing.WEST};

    private ControlItemPadding() {}

    /**
     * A model point under the GUI transform without its translation: centred on 0.5, scaled, then
     * turned about Z, Y and X in that order.
     */
    public static Vec3d project(Vec3d point, ItemTransformVec3f gui) {
        double x = (point.field_72450_a - 0.5) * gui.field_178363_d.x;
        double y = (point.field_72448_b - 0.5) * gui.field_178363_d.y;
        double z = (point.field_72449_c - 0.5) * gui.field_178363_d.z;
        double rz = Math.toRadians(gui.field_178364_b.z), ry = Math.toRadians(gui.field_178364_b.y),
                rx = Math.toRadians(gui.field_178364_b.x);
        // Turns about Z first, then about Y, then about X. next holds each new value, so the
        // paired line still reads the old one. For example, rz = 90 degrees takes (0.5, 0, 0) to
        // about (0, 0.5, 0) before the Y and X turns.
        double next = x * Math.cos(rz) - y * Math.sin(rz);
        y = x * Math.sin(rz) + y * Math.cos(rz);
        x = next;
        next = x * Math.cos(ry) + z * Math.sin(ry);
        z = z * Math.cos(ry) - x * Math.sin(ry);
        x = next;
        next = y * Math.cos(rx) - z * Math.sin(rx);
        z = y * Math.sin(rx) + z * Math.cos(rx);
        // After the X turn, next holds y, so the result is (x, next, z).
        return new Vec3d(x, next, z);
    }

    /** The transforms with only the GUI transform fitted to the model; unchanged for a model without quads. */
    public static ItemCameraTransforms fit(IBakedModel model, ItemCameraTransforms base) {
        ItemTransformVec3f gui = base.field_178354_e;
        ItemIconBounds bounds = new ItemIconBounds(gui.field_178364_b.x, gui.field_178364_b.y, gui.field_178364_b.z,
                gui.field_178363_d.x, gui.field_178363_d.y, gui.field_178363_d.z, gui.field_178365_c.z);
        for (EnumFacing face : FACES) {
            for (BakedQuad quad : model.func_188616_a(null, face, 0L)) {
                int[] raw = quad.func_178209_a();
                // Each quad's data holds four vertices of equal stride; the first three ints of
                // each vertex are read as float position bits, whatever the stride is.
                int stride = raw.length / 4;
                for (int i = 0; i < 4; i++) {
                    bounds.include(Float.intBitsToFloat(raw[i * stride]), Float.intBitsToFloat(raw[i * stride + 1]),
                            Float.intBitsToFloat(raw[i * stride + 2]));
                }
            }
        }
        float[] fit = bounds.fit();
        if (fit == null) return base;
        ItemTransformVec3f fitted = new ItemTransformVec3f(new Vector3f(fit[0], fit[1], fit[2]),
                new Vector3f(fit[3], fit[4], fit[5]), new Vector3f(fit[6], fit[7], fit[8]));
        // fitted takes the sixth argument, the place of base.field_178354_e read above; every
        // other argument is copied across.
        return new ItemCameraTransforms(base.field_188036_k, base.field_188037_l, base.field_188038_m,
                base.field_188039_n, base.field_178353_d, fitted, base.field_181699_o, base.field_181700_p);
    }
}
