/*
 * Immutable 3D vector of doubles. Every arithmetic method returns a new instance, and equality and
 * hashing use the exact component values. Two points reached by different arithmetic can therefore
 * differ by rounding and not be equal.
 */
package com.evmevel.canopy;

/** An immutable point or direction of canopy geometry, in block units. */
public final class CanopyPoint {
    public static final CanopyPoint ZERO = new CanopyPoint(0, 0, 0);

    public final double x, y, z;

    public CanopyPoint(double x, double y, double z) {
        // Negative zero is folded so equal points compare and hash alike.
        this.x = x == 0.0 ? 0.0 : x;
        this.y = y == 0.0 ? 0.0 : y;
        this.z = z == 0.0 ? 0.0 : z;
    }

    public CanopyPoint add(CanopyPoint other) {
        return addVector(other.x, other.y, other.z);
    }

    public CanopyPoint addVector(double dx, double dy, double dz) {
        return new CanopyPoint(x + dx, y + dy, z + dz);
    }

    public CanopyPoint subtract(CanopyPoint other) {
        return new CanopyPoint(x - other.x, y - other.y, z - other.z);
    }

    public CanopyPoint scale(double factor) {
        return new CanopyPoint(x * factor, y * factor, z * factor);
    }

    public double dotProduct(CanopyPoint other) {
        return x * other.x + y * other.y + z * other.z;
    }

    public CanopyPoint crossProduct(CanopyPoint other) {
        return new CanopyPoint(y * other.z - z * other.y, z * other.x - x * other.z, x * other.y - y * other.x);
    }

    public double lengthSquared() {
        return x * x + y * y + z * z;
    }

    public double length() {
        return Math.sqrt(lengthSquared());
    }

    /** The unit direction; a near-zero vector stays ZERO. */
    public CanopyPoint normalize() {
        double length = length();
        // The 1.0E-4 cutoff keeps a near-zero length out of the division. For example, (0,
        // 0.00005, 0) returns ZERO, while (3, 0, 4) returns (0.6, 0, 0.8).
        return length < 1.0E-4 ? ZERO : new CanopyPoint(x / length, y / length, z / length);
    }

    public double squareDistanceTo(CanopyPoint other) {
        return subtract(other).lengthSquared();
    }

    public double distanceTo(CanopyPoint other) {
        return Math.sqrt(squareDistanceTo(other));
    }

    @Override
    public boolean equals(Object other) {
        // Compares with == and no tolerance, so a point with a NaN component is not equal to
        // itself.
        return other instanceof CanopyPoint p && p.x == x && p.y == y && p.z == z;
    }

    @Override
    public int hashCode() {
        // Combines the raw bits of the three components with 31 as the multiplier, then folds the
        // long's high half into its low half.
        long h = Double.doubleToLongBits(x);
        h = h * 31 + Double.doubleToLongBits(y);
        h = h * 31 + Double.doubleToLongBits(z);
        return (int) (h ^ h >>> 32);
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}
