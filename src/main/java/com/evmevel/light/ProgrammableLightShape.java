/*
 * Returns the min and max corners of a Light block inside the unit cube. Type 0 is a full block,
 * type 1 a back panel 1/16 thick, and type 2 a half block picked by upper.
 */
package com.evmevel.light;

/** Pure Light block geometry. */
public final class ProgrammableLightShape {
    private ProgrammableLightShape() {}

    public static double[] bounds(int type, int facing, boolean upper, boolean small) {
        if (type < 0 || type > 2 || facing < 0 || facing > 5)
            throw new IllegalArgumentException("Light shape");
        double x0 = 0, y0 = 0, x1 = 1, y1 = 1;
        double z0 = type == 1 ? 0.9375D : 0, z1 = 1;
        if (type == 2) {
            if (facing == 1) { z0 = upper ? 0D : .5D; z1 = upper ? .5D : 1D; }
            else if (facing == 0) { z0 = upper ? .5D : 0D; z1 = upper ? 1D : .5D; }
            else { y0 = upper ? .5D : 0D; y1 = upper ? 1D : .5D; }
        }
        if (type == 1 && small) { x0 = .25D; x1 = .75D; y0 = .25D; y1 = .75D; }
        // Bounds are built for facing 2 and then rotated. For type 1, facing 3 gives 0, 0, 0, 1,
        // 1, 0.0625, and for type 2 upper always ends up as the top half.
        switch (facing) {
            case 0: return new double[] { x0, z0, 1D - y1, x1, z1, 1D - y0 };
            case 1: return new double[] { x0, 1D - z1, y0, x1, 1D - z0, y1 };
            case 3: return new double[] { 1D - x1, y0, 1D - z1, 1D - x0, y1, 1D - z0 };
            case 4: return new double[] { z0, y0, 1D - x1, z1, y1, 1D - x0 };
            case 5: return new double[] { 1D - z1, y0, x0, 1D - z0, y1, x1 };
            default: return new double[] { x0, y0, z0, x1, y1, z1 };
        }
    }
}
