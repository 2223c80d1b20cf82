// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.util.math;

public class Vec3d {
    public static final Vec3d field_186680_a = new Vec3d(0, 0, 0);
    public final double field_72450_a, field_72448_b, field_72449_c;
    public final double x, y, z;

    public Vec3d(double x, double y, double z) {
        if (x == -0.0D) x = 0.0D;
        if (y == -0.0D) y = 0.0D;
        if (z == -0.0D) z = 0.0D;
        this.field_72450_a = this.x = x;
        this.field_72448_b = this.y = y;
        this.field_72449_c = this.z = z;
    }
    public Vec3d(Vec3i v) { this(v.func_177958_n(), v.func_177956_o(), v.func_177952_p()); }

    public Vec3d func_72444_a(Vec3d o) { return new Vec3d(o.x - x, o.y - y, o.z - z); }
    public Vec3d func_72432_b() {
        double l = Math.sqrt(x * x + y * y + z * z);
        return l < 1.0E-4D ? field_186680_a : new Vec3d(x / l, y / l, z / l);
    }
    public double func_72430_b(Vec3d o) { return x * o.x + y * o.y + z * o.z; }
    public Vec3d func_72431_c(Vec3d o) { return new Vec3d(y * o.z - z * o.y, z * o.x - x * o.z, x * o.y - y * o.x); }
    public Vec3d func_178788_d(Vec3d o) { return func_178786_a(o.x, o.y, o.z); }
    public Vec3d func_178786_a(double dx, double dy, double dz) { return func_72441_c(-dx, -dy, -dz); }
    public Vec3d func_178787_e(Vec3d o) { return func_72441_c(o.x, o.y, o.z); }
    public Vec3d func_72441_c(double dx, double dy, double dz) { return new Vec3d(x + dx, y + dy, z + dz); }
    public double func_72438_d(Vec3d o) { return Math.sqrt(func_72436_e(o)); }
    public double func_72436_e(Vec3d o) { return func_186679_c(o.x, o.y, o.z); }
    public double func_186679_c(double px, double py, double pz) {
        double dx = px - x, dy = py - y, dz = pz - z;
        return dx * dx + dy * dy + dz * dz;
    }
    public Vec3d func_186678_a(double f) { return new Vec3d(x * f, y * f, z * f); }
    public double func_72433_c() { return Math.sqrt(x * x + y * y + z * z); }
    public double func_189985_c() { return x * x + y * y + z * z; }
    public Vec3d func_72429_b(Vec3d to, double px) { return along(to, to.x - x, (px - x) / (to.x - x)); }
    public Vec3d func_72435_c(Vec3d to, double py) { return along(to, to.y - y, (py - y) / (to.y - y)); }
    public Vec3d func_72434_d(Vec3d to, double pz) { return along(to, to.z - z, (pz - z) / (to.z - z)); }
    private Vec3d along(Vec3d to, double d, double t) {
        if (d * d < 1.0000000116860974E-7D || t < 0 || t > 1) return null;
        return new Vec3d(x + (to.x - x) * t, y + (to.y - y) * t, z + (to.z - z) * t);
    }
    public Vec3d func_178789_a(float a) {
        // Rotations here and in the look vector use this stub's exact sine and cosine, so results
        // can differ slightly from the table-based 1.12.2 values.
        float c = MathHelper.func_76134_b(a), s = MathHelper.func_76126_a(a);
        return new Vec3d(x, y * c + z * s, z * c - y * s);
    }
    public Vec3d func_178785_b(float a) {
        float c = MathHelper.func_76134_b(a), s = MathHelper.func_76126_a(a);
        return new Vec3d(x * c + z * s, y, z * c - x * s);
    }
    public static Vec3d func_189986_a(float pitch, float yaw) {
        float f = MathHelper.func_76134_b(-yaw * 0.017453292F - (float) Math.PI);
        float f1 = MathHelper.func_76126_a(-yaw * 0.017453292F - (float) Math.PI);
        float f2 = -MathHelper.func_76134_b(-pitch * 0.017453292F);
        float f3 = MathHelper.func_76126_a(-pitch * 0.017453292F);
        return new Vec3d(f1 * f2, f3, f * f2);
    }
    @Override public boolean equals(Object o) {
        return this == o || o instanceof Vec3d v && Double.compare(v.x, x) == 0 && Double.compare(v.y, y) == 0 && Double.compare(v.z, z) == 0;
    }
    /**
     * Objects.hash adds an extra constant term; 1.12.2 combines the coordinate bits without it, so
     * hash values differ.
     */
    @Override public int hashCode() { return java.util.Objects.hash(x, y, z); }
    @Override public String toString() { return "(" + x + ", " + y + ", " + z + ")"; }
}
