// Stand-in for Forge 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraftforge.common.model;

import javax.vecmath.Matrix4f;

/** Holds the model transform it is given; null stands for the identity. */
public class TRSRTransformation implements IModelState {
    private final Matrix4f matrix;
    public TRSRTransformation(Matrix4f matrix) { this.matrix = matrix; }
    /**
     * Holds null here, so getMatrix() returns null, where Forge's identity holds an identity
     * matrix.
     */
    public static TRSRTransformation identity() { return new TRSRTransformation(null); }
    public Matrix4f getMatrix() { return matrix; }
}
