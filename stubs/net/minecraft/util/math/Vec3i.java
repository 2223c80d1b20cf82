// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.util.math;

public class Vec3i implements Comparable<Vec3i> {
    public static final Vec3i field_177959_e = new Vec3i(0, 0, 0);
    private int x, y, z;

    public Vec3i(int x, int y, int z) { this.x = x; this.y = y; this.z = z; }
    public Vec3i(double x, double y, double z) { this(MathHelper.func_76128_c(x), MathHelper.func_76128_c(y), MathHelper.func_76128_c(z)); }

    void set(int x, int y, int z) { this.x = x; this.y = y; this.z = z; }

    public int func_177958_n() { return x; }
    public int func_177956_o() { return y; }
    public int func_177952_p() { return z; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }

    public Vec3i func_177955_d(Vec3i o) {
        return new Vec3i(y * o.func_177952_p() - z * o.func_177956_o(), z * o.func_177958_n() - x * o.func_177952_p(), x * o.func_177956_o() - y * o.func_177958_n());
    }
    public double func_177954_c(double px, double py, double pz) {
        double dx = x - px, dy = y - py, dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }
    public double func_177957_d(double px, double py, double pz) {
        double dx = x + 0.5 - px, dy = y + 0.5 - py, dz = z + 0.5 - pz;
        return dx * dx + dy * dy + dz * dz;
    }
    public double func_177951_i(Vec3i o) { return func_177954_c(o.func_177958_n(), o.func_177956_o(), o.func_177952_p()); }
    public double func_185332_f(int px, int py, int pz) { return Math.sqrt(func_177954_c(px, py, pz)); }

    @Override public boolean equals(Object o) {
        return this == o || o instanceof Vec3i v && v.func_177958_n() == x && v.func_177956_o() == y && v.func_177952_p() == z;
    }
    @Override public int hashCode() { return (y + z * 31) * 31 + x; }
    /**
     * Orders by y, then z, then x via Integer.compare; 1.12.2 subtracts the coordinates, which can
     * flip the sign when the difference overflows int.
     */
    @Override public int compareTo(Vec3i o) {
        return y != o.func_177956_o() ? Integer.compare(y, o.func_177956_o()) : z != o.func_177952_p() ? Integer.compare(z, o.func_177952_p()) : Integer.compare(x, o.func_177958_n());
    }
    @Override public String toString() { return getClass().getSimpleName() + "{x=" + x + ", y=" + y + ", z=" + z + "}"; }
}
