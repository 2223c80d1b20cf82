/*
 * Finds the screen-plane bounds of a posed item model and turns them into a fitted scale and
 * centring offset. The constructor precomputes the pose's sines and cosines. Callers then pass
 * every model point through include, which rotates it and widens the min/max fields, and call fit
 * once at the end to read the result.
 */
package com.evmevel.render;

/** Two-pass inventory-icon fitting for manually posed item models. */
public final class ItemIconBounds {
    private final float rx, ry, rz, sx, sy, sz, tz;
    private final double sinX, cosX, sinY, cosY, sinZ, cosZ;
    private double minX = Double.POSITIVE_INFINITY, minY = minX;
    private double maxX = Double.NEGATIVE_INFINITY, maxY = maxX;

    public ItemIconBounds(float rx, float ry, float rz, float sx, float sy, float sz, float tz) {
        this.rx = rx; this.ry = ry; this.rz = rz; this.sx = sx; this.sy = sy; this.sz = sz; this.tz = tz;
        sinX = Math.sin(Math.toRadians(rx)); cosX = Math.cos(Math.toRadians(rx));
        sinY = Math.sin(Math.toRadians(ry)); cosY = Math.cos(Math.toRadians(ry));
        sinZ = Math.sin(Math.toRadians(rz)); cosZ = Math.cos(Math.toRadians(rz));
    }

    public void include(double x, double y, double z) {
        x = (x - 0.5) * sx; y = (y - 0.5) * sy; z = (z - 0.5) * sz;
        double next = x * cosZ - y * sinZ; y = x * sinZ + y * cosZ; x = next;
        next = x * cosY + z * sinY; z = z * cosY - x * sinY; x = next;
        // Only Y is needed after the X rotation, because the bounds are kept in the X/Y plane, so
        // Z is left unchanged.
        y = y * cosX - z * sinX;
        minX = Math.min(minX, x); maxX = Math.max(maxX, x);
        minY = Math.min(minY, y); maxY = Math.max(maxY, y);
    }

    /**
     * @return {@code {rx, ry, rz, cx, cy, tz, ox, oy, oz}}, or {@code null} for an empty model.
     */
    public float[] fit() {
        if (!Double.isFinite(minX)) return null;
        // For example, a widest extent of 1.5 gives 0.75 / 1.5 = 0.5, while an extent of 0.5 would
        // give 1.5 and is capped at 0.85.
        float factor = (float) Math.min(0.75 / Math.max(maxX - minX, maxY - minY), 0.85);
        return new float[] { rx, ry, rz, (float) (-(minX + maxX) * factor / 2), (float) (-(minY + maxY) * factor / 2),
                tz, sx * factor, sy * factor, sz * factor };
    }
}
