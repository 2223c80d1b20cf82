/*
 * Turns an authored face into four vertex records for a rotation given in degrees. bake writes
 * rotated positions into slots 0..2, sprite-mapped UVs into slots 4 and 5, and a packed normal
 * into slot 7 of each record, leaving other slots alone. Positions and normals go through
 * PropulsionModelRotation's point and normal matrices. The return value is objDirection's face for
 * the rotated quad. Face holds copies of its arrays, and Sprite supplies atlas bounds and pixel
 * size for UV mapping.
 */
package com.evmevel.propulsion;

/** Bakes authored engine faces into rotated vertex records. */
public final class PropulsionObjMesh {
    private PropulsionObjMesh() {
    }

    public static final class Face {
        public final String sprite;
        private final float[] position;
        /**
         * Twelve floats, one normal of three components for each vertex.
         */
        private final float[] normal;
        /**
         * Eight floats, one (u, v) pair in 0..1 of the sprite for each vertex.
         */
        private final float[] uv;

        public Face(String sprite, float[] position, float[] normal, float[] uv) {
            if (sprite == null || position.length != 12 || normal.length != 12
                    || uv.length != 8) throw new IllegalArgumentException(
                    "Authored engine face");
            this.sprite = sprite;
            this.position = position.clone();
            this.normal = normal.clone();
            this.uv = uv.clone();
        }

        public float position(int vertex, int axis) {
            return position[vertex * 3 + axis];
        }

        /**
         * Reads entries 0..2, which belong to the first vertex.
         */
        public float normal(int axis) {
            return normal[axis];
        }
    }

    public interface Sprite {
        float minU();
        float maxU();
        float minV();
        float maxV();
        int width();
        int height();
    }

    public static int bake(
            Face face, int x, int y, Sprite sprite, int[] data) {
        // A record must be at least eight ints because slot 7 holds the normal.
        int stride = data.length / 4;
        if (data.length % 4 != 0 || stride < 8) throw new IllegalArgumentException(
                "Engine vertex record");
        float[] uv = new float[8];
        float averageU = 0F, averageV = 0F;
        for (int v = 0; v < 4; v++) {
            int dst = v * stride;
            for (int a = 0; a < 3; a++) {
                data[dst + a] = Float.floatToRawIntBits(
                        PropulsionModelRotation.component(x, y, a,
                                face.position[v * 3], face.position[v * 3 + 1],
                                face.position[v * 3 + 2], true));
            }
            float nx = PropulsionModelRotation.normal(x, y, 0, face.normal[v * 3],
                    face.normal[v * 3 + 1], face.normal[v * 3 + 2]);
            float ny = PropulsionModelRotation.normal(x, y, 1, face.normal[v * 3],
                    face.normal[v * 3 + 1], face.normal[v * 3 + 2]);
            float nz = PropulsionModelRotation.normal(x, y, 2, face.normal[v * 3],
                    face.normal[v * 3 + 1], face.normal[v * 3 + 2]);
            float inverse = (float) (1D / Math.sqrt(nx * nx
                    + ny * ny + nz * nz));
            nx *= inverse;
            ny *= inverse;
            nz *= inverse;
            // Math.round followed by & 0xff stores each component as a signed byte, so -1 becomes
            // -127, that is 0x81; the top byte keeps its previous value.
            data[dst + 7] = (data[dst + 7] & 0xff000000)
                    | (Math.round(nx * 127F) & 0xff)
                    | ((Math.round(ny * 127F) & 0xff) << 8)
                    | ((Math.round(nz * 127F) & 0xff) << 16);
            uv[v * 2] = sprite.minU() + (sprite.maxU() - sprite.minU())
                    * (face.uv[v * 2] * 16F) / 16F;
            // V is flipped, so authored v = 0 maps to maxV and v = 1 maps to minV.
            uv[v * 2 + 1] = sprite.minV() + (sprite.maxV() - sprite.minV())
                    * ((1F - face.uv[v * 2 + 1]) * 16F) / 16F;
            averageU += uv[v * 2] / 4F;
            averageV += uv[v * 2 + 1] / 4F;
        }
        // Texels per unit of atlas UV on each axis; ep is 1/256 of a texel on the denser axis.
        float tx = sprite.width() / (sprite.maxU() - sprite.minU());
        float ty = sprite.height() / (sprite.maxV() - sprite.minV());
        float texels = tx > ty ? tx : ty;
        float ep = 1F / (texels * 256F);
        for (int v = 0; v < 4; v++) {
            data[v * stride + 4] = Float.floatToRawIntBits(
                    contract(uv[v * 2], averageU, ep));
            data[v * stride + 5] = Float.floatToRawIntBits(
                    contract(uv[v * 2 + 1], averageV, ep));
        }
        return PropulsionModelRotation.objDirection(data, stride);
    }

    /**
     * Moves a UV 1/256 of the way toward the quad's mean UV; for example, original 0.5 with
     * average 0.4 gives 0.5 - 0.1/256. When that step is under ep, meaning the UV is within one
     * texel of the mean, it moves exactly ep toward the mean instead. If it is already within 2 *
     * ep of the mean, it lands on the midpoint.
     */
    private static float contract(float original, float average, float ep) {
        float next = original * (1F - 1F / 256F) + average / 256F;
        float delta = original - next;
        if (Math.abs(delta) < ep) {
            next = Math.abs(original - average) < ep * 2F ? (original + average) / 2F
                    : original + (delta < 0F ? ep : -ep);
        }
        return next;
    }
}
