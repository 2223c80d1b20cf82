/*
 * Builds one journal projection matrix per horizontal facing from the authored picking data and
 * that facing's layout transform, and returns the stored matrix on lookup.
 */
package com.evmevel.neoforge.programmer.client;

import com.evmevel.neoforge.programmer.NativeProgrammerLayout;
import com.evmevel.neoforge.programmer.NativeProgrammerPicking;
import com.evmevel.programmer.ProgrammerJournalPlane;

import net.minecraft.core.Direction;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

/** Dense top-face projection for the journal texture, one matrix per horizontal facing. */
public final class NativeProgrammerJournalFrame {
    private static final Matrix4fc[] FRAMES = new Matrix4fc[6];

    static {
        ProgrammerJournalPlane plane = new ProgrammerJournalPlane(NativeProgrammerPicking.authored());
        float[] values = new float[16];
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            plane.matrix(NativeProgrammerLayout.of(facing).transform(), values);
            // Matrix4f.set(float[]) reads the 16 values in column-major order; the UP and DOWN
            // entries stay null.
            FRAMES[facing.get3DDataValue()] = new Matrix4f().set(values);
        }
    }

    private NativeProgrammerJournalFrame() {}

    public static Matrix4fc matrix(Direction facing) {
        NativeProgrammerLayout.of(facing);
        return FRAMES[facing.get3DDataValue()];
    }
}
