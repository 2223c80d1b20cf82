/*
 * Multiplies one vehicle body's articulation transform onto the current OpenGL matrix; the
 * block-position overload first maps a block to its body index.
 */
package com.evmevel.client;

import com.evmevel.physics.RigidTransform;
import com.evmevel.vehicle.EntityGroundVehicle;

import java.nio.DoubleBuffer;

import net.minecraft.util.math.BlockPos;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

final class VehicleArticulationRender {

    private static final DoubleBuffer MATRIX =
            BufferUtils.createDoubleBuffer(16);

    static void apply(EntityGroundVehicle craft, int body, float partial) {
        // Body 0, or an inactive articulation, leaves the matrix unchanged.
        if (body == 0 || !craft.articulation.active()) return;
        RigidTransform t = craft.articulation.renderBody(body, partial);
        double[] r = t.r;
        MATRIX.clear();
        // OpenGL takes column-major order, so r is read row-major (r[1] is row 0, column 1) and
        // written column by column, with the translation in the last column.
        MATRIX.put(r[0]).put(r[3]).put(r[6]).put(0)
              .put(r[1]).put(r[4]).put(r[7]).put(0)
              .put(r[2]).put(r[5]).put(r[8]).put(0)
              .put(t.x).put(t.y).put(t.z).put(1).flip();
        GL11.glMultMatrix(MATRIX);
    }

    static void apply(EntityGroundVehicle craft, BlockPos owner, float partial) {
        if (craft.articulation.active()) {
            apply(craft, craft.articulation.bodyAt(owner), partial);
        }
    }

    private VehicleArticulationRender() {}
}
