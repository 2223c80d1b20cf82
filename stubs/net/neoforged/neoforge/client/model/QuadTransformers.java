// Stand-in for NeoForge 21.1 (no registry serves it): only what the mod calls.
package net.neoforged.neoforge.client.model;

import com.mojang.math.Transformation;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

public final class QuadTransformers {
    private QuadTransformers() {
    }

    /** Moves each vertex position by the transformation's matrix and turns each packed normal by its normal matrix. */
    public static IQuadTransformer applying(Transformation transform) {
        Matrix4f matrix = new Matrix4f(transform.getMatrix());
        Matrix3f normalMatrix = matrix.normal(new Matrix3f());
        return quad -> {
            int[] vertices = quad.getVertices();
            for (int i = 0; i + IQuadTransformer.STRIDE <= vertices.length; i += IQuadTransformer.STRIDE) {
                int p = i + IQuadTransformer.POSITION;
                Vector4f pos = new Vector4f(Float.intBitsToFloat(vertices[p]), Float.intBitsToFloat(vertices[p + 1]),
                        Float.intBitsToFloat(vertices[p + 2]), 1f);
                matrix.transform(pos);
                pos.div(pos.w);
                vertices[p] = Float.floatToRawIntBits(pos.x);
                vertices[p + 1] = Float.floatToRawIntBits(pos.y);
                vertices[p + 2] = Float.floatToRawIntBits(pos.z);
                int packed = vertices[i + IQuadTransformer.NORMAL];
                Vector3f normal = new Vector3f((byte) packed / 127f, (byte) (packed >> 8) / 127f, (byte) (packed >> 16) / 127f);
                if (normal.lengthSquared() > 0) {
                    normalMatrix.transform(normal).normalize();
                    vertices[i + IQuadTransformer.NORMAL] = (packed & 0xFF000000) | (((byte) Math.round(normal.z * 127)) & 0xFF) << 16
                            | (((byte) Math.round(normal.y * 127)) & 0xFF) << 8 | (((byte) Math.round(normal.x * 127)) & 0xFF);
                }
            }
        };
    }
}
