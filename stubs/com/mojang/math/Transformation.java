// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package com.mojang.math;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** An affine transformation held as a matrix: translation, left rotation, scale, right rotation applied in that order. */
public final class Transformation {
    private static final Transformation IDENTITY = new Transformation(new Matrix4f());
    private final Matrix4f matrix;

    public Transformation(Matrix4f matrix) {
        this.matrix = matrix == null ? new Matrix4f() : new Matrix4f(matrix);
    }

    public Transformation(Vector3f translation, Quaternionf leftRotation, Vector3f scale, Quaternionf rightRotation) {
        Matrix4f m = new Matrix4f();
        if (translation != null) m.translate(translation);
        if (leftRotation != null) m.rotate(leftRotation);
        if (scale != null) m.scale(scale);
        if (rightRotation != null) m.rotate(rightRotation);
        this.matrix = m;
    }

    public static Transformation identity() {
        return IDENTITY;
    }

    public Matrix4f getMatrix() {
        return new Matrix4f(matrix);
    }

    public Transformation compose(Transformation other) {
        return new Transformation(new Matrix4f(matrix).mul(other.matrix));
    }

    public boolean isIdentity() {
        return (matrix.properties() & Matrix4f.PROPERTY_IDENTITY) != 0 || matrix.equals(new Matrix4f());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Transformation t && matrix.equals(t.matrix);
    }

    @Override
    public int hashCode() {
        return matrix.hashCode();
    }
}
