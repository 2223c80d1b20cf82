// Stand-in for Forge 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraftforge.common.model;

/** Holds the model transform it is given (a javax.vecmath.Matrix4f from the caller; vecmath is not on the class path). */
public class TRSRTransformation implements IModelState {
    private final Object matrix;
    public TRSRTransformation(Object matrix) { this.matrix = matrix; }
    public static TRSRTransformation identity() { return new TRSRTransformation(null); }
    public Object getMatrix() { return matrix; }
}
