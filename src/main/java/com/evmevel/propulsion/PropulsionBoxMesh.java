/*
 * Turns authored cuboid faces into four-vertex quad records. Face checks and copies its input,
 * picks each corner from the CORNERS table, and rotates its UV rectangle in 90° steps. bake writes
 * position and atlas UV into an int array of raw float bits, then hands it to
 * PropulsionModelRotation.quad.
 */
package com.evmevel.propulsion;

/** Pure local-space topology and UV generation for static propulsion-engine cuboids. */
public final class PropulsionBoxMesh {
    /** Corner indices per face direction; bit 4 = x, 2 = y, 1 = z selects "to" over "from". */
    private static final int[][] CORNERS = {
        {1, 0, 4, 5}, {2, 3, 7, 6}, {6, 4, 0, 2},
        {3, 1, 5, 7}, {2, 0, 1, 3}, {7, 5, 4, 6}};

    private PropulsionBoxMesh() { }

    /** One authored visible face of a cuboid. */
    public static final class Face {
        public final String sprite;
        public final int direction;
        public final int cull;
        public final int tint;
        public final boolean shade;
        private final float[] from;
        private final float[] to;
        private final float[] uv;
        private final int rotation;

        public Face(String sprite, float[] from, float[] to, int direction, float[] uv,
                int rotation, int cull, int tint, boolean shade) {
            // Rejects any face whose arrays are the wrong size, whose direction is outside 0..5,
            // or whose rotation is not a multiple of 90.
            if (sprite == null || from.length != 3 || to.length != 3 || uv.length != 4
                    || direction < 0 || direction > 5 || rotation % 90 != 0) {
                throw new IllegalArgumentException("Authored engine box face");
            }
            this.sprite = sprite;
            // The arrays are cloned, so later changes to the caller's arrays cannot alter a built
            // face.
            this.from = from.clone();
            this.to = to.clone();
            this.direction = direction;
            this.uv = uv.clone();
            this.rotation = rotation;
            this.cull = cull;
            this.tint = tint;
            this.shade = shade;
        }

        public float position(int vertex, int axis) {
            int corner = CORNERS[direction][vertex];
            int bit = axis == 0 ? 4 : axis == 1 ? 2 : 1;
            // Coordinates are authored in sixteenths: e.g. direction 0, vertex 2 is corner 4, so X
            // comes from "to" and Y and Z from "from", each divided by 16.
            return ((corner & bit) == 0 ? from : to)[axis] / 16.0F;
        }

        private float u(int vertex) {
            // Rotation shifts which corner of the uv rectangle a vertex reads: at 90, vertex 0
            // reads source 1, which still takes uv[0] for U but uv[3] for V.
            int source = (vertex + rotation / 90) % 4;
            return source == 0 || source == 1 ? uv[0] : uv[2];
        }

        private float v(int vertex) {
            int source = (vertex + rotation / 90) % 4;
            return source == 0 || source == 3 ? uv[1] : uv[3];
        }
    }

    /** Writes position and UV for the face's four vertices, then hands them to PropulsionModelRotation.quad. */
    public static int bake(Face face, int tint, int format, PropulsionObjMesh.Sprite sprite,
            int[] vertices) {
        int stride = vertices.length / 4;
        // At least 8 ints per vertex are required; this method fills only slots 0–2 and 4–5 and
        // leaves the rest to the caller and quad.
        if (vertices.length % 4 != 0 || stride < 8) {
            throw new IllegalArgumentException("Engine vertex record");
        }
        for (int vertex = 0; vertex < 4; vertex++) {
            int corner = CORNERS[face.direction][vertex];
            int base = vertex * stride;
            vertices[base] = Float.floatToRawIntBits(((corner & 4) == 0 ? face.from : face.to)[0] / 16.0F);
            vertices[base + 1] = Float.floatToRawIntBits(((corner & 2) == 0 ? face.from : face.to)[1] / 16.0F);
            vertices[base + 2] = Float.floatToRawIntBits(((corner & 1) == 0 ? face.from : face.to)[2] / 16.0F);
            // Pulls each UV 0.1% toward the opposite corner, insetting the sample: e.g. u 0
            // against 16 becomes 0.016.
            float u = (float) (face.u(vertex) * 0.999D + face.u((vertex + 2) % 4) * 0.001D);
            float v = (float) (face.v(vertex) * 0.999D + face.v((vertex + 2) % 4) * 0.001D);
            // Maps the local 0..16 UV linearly into the sprite's atlas range.
            vertices[base + 4] = Float.floatToRawIntBits(sprite.minU()
                    + (sprite.maxU() - sprite.minU()) * u / 16.0F);
            vertices[base + 5] = Float.floatToRawIntBits(sprite.minV()
                    + (sprite.maxV() - sprite.minV()) * v / 16.0F);
        }
        return PropulsionModelRotation.quad(vertices, tint, format, true);
    }
}
