/*
 * Turns a panel into rotated quads for a Sink: an optional six-faced header box, then the body
 * cells streamed by SegmentedPanelMesh.nativeCellPhase. The shorter build overloads fill in
 * defaults and derive the tile phase before the main build. Positions turn about the block's
 * vertical centre line through rx and rz, and normals through direction, so each quad reports the
 * face it ends up on.
 */
package com.evmevel.segmented;

import com.evmevel.render.LegacyVariantMatrix;

/**
 * Emits rotated terrain quads for a segmented panel: an optional header bar
 * and the body cells produced by SegmentedPanelMesh.
 */
public final class SegmentedTerrainQuads
{
    private SegmentedTerrainQuads() {}

    /**
     * Each quad arrives as 32 ints, four vertices of eight: x, y, z and u, v as raw float bits,
     * with a fixed -1 between them, one untouched slot and a packed normal that only header quads
     * fill. direction indexes NORMALS.
     */
    public interface Sink
    {
        void quad(int direction, boolean header, boolean emitOppositeCull, int[] packedVertices);
    }

    /**
     * Corner indices per face in NORMALS order; bit 4 picks max x, bit 2 max y and bit 1 max z, so
     * row 0, {1, 0, 4, 5}, is the four corners at minimum y.
     */
    private static final int[][] VERTICES = {
            {1, 0, 4, 5}, {2, 3, 7, 6}, {6, 4, 0, 2},
            {3, 1, 5, 7}, {2, 0, 1, 3}, {7, 5, 4, 6}
    };

    private static final int[][] NORMALS = {
            {0, -1, 0}, {0, 1, 0}, {0, 0, -1},
            {0, 0, 1}, {-1, 0, 0}, {1, 0, 0}
    };

    public static void build(int rotation, boolean cells, boolean body, boolean full, boolean half,
            SegmentedPanelMesh.Texture front, SegmentedPanelMesh.Texture edge, Sink out)
    {
        // A bare texture becomes a non-door Surface with aspect 1.0, front for both textures and a
        // zero tile origin.
        build(rotation, cells, body, full, half,
                new SegmentedPanelMesh.Surface(front, front, 1.0, false), edge, 0, 0, out);
    }

    public static void build(int rotation, boolean cells, boolean body, boolean full, boolean half,
            SegmentedPanelMesh.Surface front, SegmentedPanelMesh.Texture edge, int topX, int topZ, Sink out)
    {
        // Doors take their phase with a fixed aspect of 0.5 instead of the surface's own.
        build(rotation, cells, body, full, half, front, edge,
                SegmentedPanelMesh.tilePhase(topX, topZ, front.door ? 0.5 : front.aspect), out);
    }

    public static void build(int rotation, boolean cells, boolean body, boolean full, boolean half,
            SegmentedPanelMesh.Surface front, SegmentedPanelMesh.Texture edge, long phase, Sink out)
    {
        if(rotation < 0 || rotation > 3)
            throw new IllegalArgumentException("Segmented terrain rotation");
        if(cells)
            header(rotation, edge, out);
        if(body)
        {
            // Single-element arrays let the lambda carry the write position, face and buffer
            // across callbacks, since captured locals cannot be reassigned.
            int[] offset = {0};
            int[] direction = {0};
            int[][] values = {new int[32]};
            SegmentedPanelMesh.nativeCellPhase(full, half, phase, front, edge, (x, y, z, texU, texV, normalX, normalY, normalZ) ->
            {
                // Mesh units are sixteenths and z is shifted half a block, so x = 8, z = 0 becomes
                // (0.5, 0.5) before rotation.
                float vertexX = (float) (x / 16.0), height = (float) (y / 16.0), vertexZ = (float) (z / 16.0 + 0.5);
                values[0][offset[0]] = Float.floatToRawIntBits(rx(vertexX, vertexZ, rotation));
                values[0][offset[0]+1] = Float.floatToRawIntBits(height);
                values[0][offset[0]+2] = Float.floatToRawIntBits(rz(vertexX, vertexZ, rotation));
                values[0][offset[0]+3] = -1;
                values[0][offset[0]+4] = Float.floatToRawIntBits(texU);
                values[0][offset[0]+5] = Float.floatToRawIntBits(texV);
                // Each group of four vertices takes its face from its first vertex's normal.
                if(offset[0] == 0)
                    direction[0] = direction(normalX, normalY, normalZ, rotation);
                offset[0] += 8;
                // After four vertices the quad is sent and a new buffer replaces it, so the array
                // given to the sink is not overwritten; a trailing group of fewer than four is
                // never sent.
                if(offset[0] == 32)
                {
                    out.quad(direction[0], false, false, values[0]);
                    offset[0] = 0;
                    values[0] = new int[32];
                }
            });
        }
    }

    /**
     * Rotates a point in the unit square by quarter turns about (0.5, 0.5); with rotation 1,
     * (0.25, 0) becomes (0, 0.75) together with rz.
     */
    private static float rx(float x, float z, int rotation)
    {
        return rotation == 1 ? z : rotation == 2 ? 1-x : rotation == 3 ? 1-z : x;
    }

    private static float rz(float x, float z, int rotation)
    {
        return rotation == 1 ? 1-x : rotation == 2 ? 1-z : rotation == 3 ? x : z;
    }

    /**
     * Turns a normal the same way without the offset, then picks the face by y sign, then z, then
     * x; with rotation 1, (1, 0, 0) gives rz = -1 and face 2, and a zero normal gives 5.
     */
    private static int direction(float x, float y, float z, int rotation)
    {
        float rx = rotation == 1 ? z : rotation == 2 ? -x : rotation == 3 ? -z : x;
        float rz = rotation == 1 ? -x : rotation == 2 ? -z : rotation == 3 ? x : z;
        return y < 0 ? 0 : y > 0 ? 1 : rz < 0 ? 2 : rz > 0 ? 3 : rx < 0 ? 4 : 5;
    }

    private static void header(int rotation, SegmentedPanelMesh.Texture edge, Sink out)
    {
        // zMin and zMax only set the v range of the four side faces.
        float[] min = {0, .877F, 6/16F}, max = {1, 1.002F, 10/16F};
        float zMin = -0.031999588F, zMax = 1.9680004F;
        // Minus binds tighter than &, so rotation 1 asks for 270 degrees; rotation 0 copies
        // corners without the matrix.
        float[][] rotate = LegacyVariantMatrix.y((4-rotation & 3)*90);
        for(int direction = 0; direction < 6; direction++)
        {
            float uMin = direction < 4 ? 0 : 6, uMax = direction < 4 ? 16 : 10;
            float vMin = direction < 2 ? 6 : zMin, vMax = direction < 2 ? 10 : zMax;
            float[][] position = new float[4][3];
            float[] u = new float[4], v = new float[4];
            // The bounding box of the rotated corners, from which the second pass rebuilds the
            // face.
            float[] low = {Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY};
            float[] high = {Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY};
            for(int vertex = 0; vertex < 4; vertex++)
            {
                int index = VERTICES[direction][vertex];
                float x = ((index & 4) == 0 ? min : max)[0], y = ((index & 2) == 0 ? min : max)[1], z = ((index & 1) == 0 ? min : max)[2];
                if(rotation == 0)
                { position[vertex][0] = x; position[vertex][1] = y; position[vertex][2] = z; }
                else LegacyVariantMatrix.apply(rotate, x, y, z, position[vertex]);
                for(int axis = 0; axis < 3; axis++)
                { low[axis] = Math.min(low[axis], position[vertex][axis]); high[axis] = Math.max(high[axis], position[vertex][axis]); }
                // Inset each UV slightly toward the opposite edge to avoid texture bleeding.
                float rawU = vertex < 2 ? uMin : uMax, rawOppositeU = vertex < 2 ? uMax : uMin;
                float rawV = vertex == 0 || vertex == 3 ? vMin : vMax;
                float rawOppositeV = vertex == 0 || vertex == 3 ? vMax : vMin;
                // With uMin 0 and uMax 16, the first vertex gets u = 0.016.
                u[vertex] = edge.u(rawU * .999 + rawOppositeU * .001);
                v[vertex] = edge.v(rawV * .999 + rawOppositeV * .001);
            }
            // The face is re-indexed after rotation and its corners come from the rotated box in
            // that face's VERTICES order; each corner finds the rotated position it equals to
            // inherit that UV.
            int side = direction(NORMALS[direction][0], NORMALS[direction][1], NORMALS[direction][2], rotation);
            // Each component times 127 is stored as a signed byte, x low, then y, then z, so (0,
            // -1, 0) packs as 0x8100.
            int packedNormal = ((byte) (NORMALS[side][0] * 127)) & 255 | (((byte) (NORMALS[side][1] * 127)) & 255) << 8 | (((byte) (NORMALS[side][2] * 127)) & 255) << 16;
            int[] values = new int[32];
            for(int vertex = 0; vertex < 4; vertex++)
            {
                int index = VERTICES[side][vertex];
                float x = ((index & 4) == 0 ? low : high)[0], y = ((index & 2) == 0 ? low : high)[1], z = ((index & 1) == 0 ? low : high)[2], texU = u[0], texV = v[0]; int packedSlot = 0;
                for(int slot = 0; slot < 4; slot++)
                    if(Math.abs(position[slot][0] - x) < 1.0E-5F && Math.abs(position[slot][1] - y) < 1.0E-5F && Math.abs(position[slot][2] - z) < 1.0E-5F)
                    { packedSlot = slot; break; }
                // packedSlot is 0 both on a match at slot 0 and on no match, so slot 0 is checked
                // again; an unmatched corner aborts the build.
                if(packedSlot == 0 && (Math.abs(position[0][0] - x) >= 1.0E-5F || Math.abs(position[0][1] - y) >= 1.0E-5F || Math.abs(position[0][2] - z) >= 1.0E-5F))
                    throw new IllegalStateException("Header face corner");
                texU = u[packedSlot]; texV = v[packedSlot];
                int offset = vertex * 8;
                values[offset] = Float.floatToRawIntBits(x); values[offset+1] = Float.floatToRawIntBits(y); values[offset+2] = Float.floatToRawIntBits(z);
                values[offset+3] = -1; values[offset+4] = Float.floatToRawIntBits(texU); values[offset+5] = Float.floatToRawIntBits(texV); values[offset+7] = packedNormal;
            }
            out.quad(side, true, true, values);
        }
    }
}
