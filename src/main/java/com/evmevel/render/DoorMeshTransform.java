/*
 * Rewrites packed vertex records whose first three ints hold float bits of a position and whose
 * int 6 holds light. Each position is scaled, swung around a pivot, shifted, turned for the facing
 * and moved to the world position, then written into out at the same offset; other ints of out are
 * left as they were.
 */
package com.evmevel.render;

/** Scales, swings and turns door mesh vertices into world position. */
public final class DoorMeshTransform {
    private DoorMeshTransform() {
    }

    public static void write(int[] source, int stride, int[] out,
                             boolean panel, boolean writeLight,
                             int facing, double x, double y, double z,
                             double depth, int light, double shiftX,
                             double shiftY, double pivotX, double pivotZ,
                             double angle, double size, double leafOffset) {
        // Same transform with across 1, meaning no stretch.
        write(source, stride, out, panel, writeLight, facing, x, y, z,
                depth, light, shiftX, shiftY, pivotX, pivotZ, angle, size,
                leafOffset, 1D);
    }

    /** across scales the local x axis about the pivot while the mesh is rotated. */
    public static void write(int[] source, int stride, int[] out,
                             boolean panel, boolean writeLight,
                             int facing, double x, double y, double z,
                             double depth, int light, double shiftX,
                             double shiftY, double pivotX, double pivotZ,
                             double angle, double size, double leafOffset,
                             double across) {
        // Records need at least seven ints and out must be at least as long as source.
        if (stride < 7 || source.length % stride != 0 || out.length < source.length) {
            throw new IllegalArgumentException("Door vertex record size");
        }
        double rad = Math.toRadians(angle);
        double cos = Math.cos(rad), sin = Math.sin(rad);
        // Control panels swap the light's 16-bit halves: 0x00F000A0 becomes 0x00A000F0.
        int lightOut = panel ? (light >>> 16) | (light << 16) : light;
        for (int i = 0; i < source.length; i += stride) {
            double vx = Float.intBitsToFloat(source[i]);
            double vy = Float.intBitsToFloat(source[i + 1]);
            double vz = Float.intBitsToFloat(source[i + 2]);
            // z is left unscaled.
            vx *= size;
            vy *= size;
            if (panel) {
                vy += SpaceDoorControlPanel.verticalOffset(size);
            }
            // across stretches x before the swing and the division removes it after, so across
            // must be nonzero; at angle 90 the offset (dx, dz) becomes (dz, −dx).
            double dx = (vx - pivotX) * across;
            double dz = vz - pivotZ;
            vx = (cos * dx + sin * dz) / across
                    + pivotX + shiftX + leafOffset;
            vz = -sin * dx + cos * dz + pivotZ + depth;
            vy += shiftY;
            double originalX = vx;
            // Facing 2 is a half turn, 4 and 5 quarter turns in opposite directions; any other
            // facing keeps the mesh orientation.
            if (facing == 2) {
                vx = 1.0D - vx;
                vz = 1.0D - vz;
            } else if (facing == 4) {
                vx = 1.0D - vz;
                vz = originalX;
            } else if (facing == 5) {
                vx = vz;
                vz = 1.0D - originalX;
            }
            // Stored back as raw float bits, so positions drop to float precision.
            out[i] = Float.floatToRawIntBits((float) (vx + x));
            out[i + 1] = Float.floatToRawIntBits((float) (vy + y));
            out[i + 2] = Float.floatToRawIntBits((float) (vz + z));
            // Copy the packed light into each vertex record.
            if (writeLight) {
                out[i + 6] = lightOut;
            }
        }
    }
}
