package com.evmevel.render;

/**
 * Mount geometry for horizontally laid doors: maps a module box onto the mount's parent-space row axis.
 */
public final class LargeDoorMount {
    private LargeDoorMount() {}

    /**
     * Mount 0 is +Z, 1 is -X, 2 is -Z and 3 is +X.
     */
    public static int rowX(int mount) { return mount == 3 ? 1 : mount == 1 ? -1 : 0; }
    public static int rowZ(int mount) { return mount == 0 ? 1 : mount == 2 ? -1 : 0; }
    /** Coordinate of a finite module along the mount's parent-space row axis. */
    public static double row(int mount, double x, double z) {
        // A negative axis counts from the far face as 1 - coordinate.
        return rowX(mount) == 0 ? rowZ(mount) > 0 ? z : 1 - z : rowX(mount) > 0 ? x : 1 - x;
    }

    /**
     * Returns the module's unit-space box after its local height is rotated onto this mount's parent-space row.
     * The box's Y comes from the row coordinate and is flipped.
     */
    public static <T> T horizontal(SpaceDoorBounds.Factory<T> faces, int mount, double x0, double y0, double z0, double x1, double y1, double z1) {
        int rowX = rowX(mount), rowZ = rowZ(mount);
        // min and max keep the box ordered whichever end comes first along the row.
        double lowRow = Math.min(row(mount, x0, z0), row(mount, x1, z1));
        double highRow = Math.max(row(mount, x0, z0), row(mount, x1, z1));
        return faces.create(
                rowX == 0 ? x0 : rowX > 0 ? y0 : 1 - y1,
                1 - highRow,
                rowZ == 0 ? z0 : rowZ > 0 ? y0 : 1 - y1,
                rowX == 0 ? x1 : rowX > 0 ? y1 : 1 - y0, 1 - lowRow,
                rowZ == 0 ? z1 : rowZ > 0 ? y1 : 1 - y0);
    }
}
