// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.util.math;

import net.minecraft.util.EnumFacing;

public class AxisAlignedBB {
    public final double field_72340_a, field_72338_b, field_72339_c, field_72336_d, field_72337_e, field_72334_f;
    public final double minX, minY, minZ, maxX, maxY, maxZ;

    public AxisAlignedBB(double x1, double y1, double z1, double x2, double y2, double z2) {
        field_72340_a = minX = Math.min(x1, x2);
        field_72338_b = minY = Math.min(y1, y2);
        field_72339_c = minZ = Math.min(z1, z2);
        field_72336_d = maxX = Math.max(x1, x2);
        field_72337_e = maxY = Math.max(y1, y2);
        field_72334_f = maxZ = Math.max(z1, z2);
    }
    public AxisAlignedBB(BlockPos p) { this(p.func_177958_n(), p.func_177956_o(), p.func_177952_p(), p.func_177958_n() + 1, p.func_177956_o() + 1, p.func_177952_p() + 1); }
    public AxisAlignedBB(BlockPos a, BlockPos b) { this(a.func_177958_n(), a.func_177956_o(), a.func_177952_p(), b.func_177958_n(), b.func_177956_o(), b.func_177952_p()); }
    public AxisAlignedBB(Vec3d a, Vec3d b) { this(a.x, a.y, a.z, b.x, b.y, b.z); }

    public AxisAlignedBB func_186666_e(double y) { return new AxisAlignedBB(minX, minY, minZ, maxX, y, maxZ); }
    public AxisAlignedBB func_72321_a(double x, double y, double z) {
        double a = minX, b = minY, c = minZ, d = maxX, e = maxY, f = maxZ;
        if (x < 0) a += x; else if (x > 0) d += x;
        if (y < 0) b += y; else if (y > 0) e += y;
        if (z < 0) c += z; else if (z > 0) f += z;
        return new AxisAlignedBB(a, b, c, d, e, f);
    }
    public AxisAlignedBB func_191195_a(double x, double y, double z) {
        double a = minX, b = minY, c = minZ, d = maxX, e = maxY, f = maxZ;
        if (x < 0) d += x; else if (x > 0) a += x;
        if (y < 0) e += y; else if (y > 0) b += y;
        if (z < 0) f += z; else if (z > 0) c += z;
        return new AxisAlignedBB(a, b, c, d, e, f);
    }
    public AxisAlignedBB func_72314_b(double x, double y, double z) {
        return new AxisAlignedBB(minX - x, minY - y, minZ - z, maxX + x, maxY + y, maxZ + z);
    }
    public AxisAlignedBB func_186662_g(double v) { return func_72314_b(v, v, v); }
    public AxisAlignedBB func_186664_h(double v) { return func_186662_g(-v); }
    public AxisAlignedBB func_191500_a(AxisAlignedBB o) {
        return new AxisAlignedBB(Math.max(minX, o.minX), Math.max(minY, o.minY), Math.max(minZ, o.minZ),
                Math.min(maxX, o.maxX), Math.min(maxY, o.maxY), Math.min(maxZ, o.maxZ));
    }
    public AxisAlignedBB func_111270_a(AxisAlignedBB o) {
        return new AxisAlignedBB(Math.min(minX, o.minX), Math.min(minY, o.minY), Math.min(minZ, o.minZ),
                Math.max(maxX, o.maxX), Math.max(maxY, o.maxY), Math.max(maxZ, o.maxZ));
    }
    public AxisAlignedBB union(AxisAlignedBB o) { return func_111270_a(o); }
    public AxisAlignedBB func_72317_d(double x, double y, double z) {
        return new AxisAlignedBB(minX + x, minY + y, minZ + z, maxX + x, maxY + y, maxZ + z);
    }
    public AxisAlignedBB func_186670_a(BlockPos p) { return func_72317_d(p.func_177958_n(), p.func_177956_o(), p.func_177952_p()); }
    public AxisAlignedBB offset(BlockPos p) { return func_186670_a(p); }
    public AxisAlignedBB offset(double x, double y, double z) { return func_72317_d(x, y, z); }
    public AxisAlignedBB func_191194_a(Vec3d v) { return func_72317_d(v.x, v.y, v.z); }

    public double func_72316_a(AxisAlignedBB o, double d) {
        if (o.maxY > minY && o.minY < maxY && o.maxZ > minZ && o.minZ < maxZ) {
            if (d > 0 && o.maxX <= minX) d = Math.min(d, minX - o.maxX);
            else if (d < 0 && o.minX >= maxX) d = Math.max(d, maxX - o.minX);
        }
        return d;
    }
    public double func_72323_b(AxisAlignedBB o, double d) {
        if (o.maxX > minX && o.minX < maxX && o.maxZ > minZ && o.minZ < maxZ) {
            if (d > 0 && o.maxY <= minY) d = Math.min(d, minY - o.maxY);
            else if (d < 0 && o.minY >= maxY) d = Math.max(d, maxY - o.minY);
        }
        return d;
    }
    public double func_72322_c(AxisAlignedBB o, double d) {
        if (o.maxX > minX && o.minX < maxX && o.maxY > minY && o.minY < maxY) {
            if (d > 0 && o.maxZ <= minZ) d = Math.min(d, minZ - o.maxZ);
            else if (d < 0 && o.minZ >= maxZ) d = Math.max(d, maxZ - o.minZ);
        }
        return d;
    }
    public boolean func_72326_a(AxisAlignedBB o) { return func_186668_a(o.minX, o.minY, o.minZ, o.maxX, o.maxY, o.maxZ); }
    public boolean func_186668_a(double x1, double y1, double z1, double x2, double y2, double z2) {
        return minX < x2 && maxX > x1 && minY < y2 && maxY > y1 && minZ < z2 && maxZ > z1;
    }
    public boolean func_72318_a(Vec3d v) {
        return v.x > minX && v.x < maxX && v.y > minY && v.y < maxY && v.z > minZ && v.z < maxZ;
    }
    public double func_72320_b() { return (maxX - minX + maxY - minY + maxZ - minZ) / 3.0D; }
    public Vec3d func_189972_c() { return new Vec3d(minX + (maxX - minX) * 0.5D, minY + (maxY - minY) * 0.5D, minZ + (maxZ - minZ) * 0.5D); }
    public boolean func_181656_b() {
        return Double.isNaN(minX) || Double.isNaN(minY) || Double.isNaN(minZ) || Double.isNaN(maxX) || Double.isNaN(maxY) || Double.isNaN(maxZ);
    }

    public RayTraceResult func_72327_a(Vec3d from, Vec3d to) {
        double[] t = {1.0D};
        EnumFacing side = null;
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        side = clip(t, side, dx, dy, dz, minX, minY, maxY, minZ, maxZ, EnumFacing.WEST, from.x, from.y, from.z);
        side = clip(t, side, -dx, dy, dz, -maxX, minY, maxY, minZ, maxZ, EnumFacing.EAST, -from.x, from.y, from.z);
        side = clip(t, side, dy, dz, dx, minY, minZ, maxZ, minX, maxX, EnumFacing.DOWN, from.y, from.z, from.x);
        side = clip(t, side, -dy, dz, dx, -maxY, minZ, maxZ, minX, maxX, EnumFacing.UP, -from.y, from.z, from.x);
        side = clip(t, side, dz, dx, dy, minZ, minX, maxX, minY, maxY, EnumFacing.NORTH, from.z, from.x, from.y);
        side = clip(t, side, -dz, dx, dy, -maxZ, minX, maxX, minY, maxY, EnumFacing.SOUTH, -from.z, from.x, from.y);
        if (side == null) return null;
        return new RayTraceResult(from.func_72441_c(t[0] * dx, t[0] * dy, t[0] * dz), side);
    }
    private static EnumFacing clip(double[] t, EnumFacing side, double da, double db, double dc, double plane,
            double bMin, double bMax, double cMin, double cMax, EnumFacing face, double a0, double b0, double c0) {
        if (da * da < 1.0E-7D) return side;
        double s = (plane - a0) / da;
        // Requiring s below t[0], which starts at 1, skips a crossing exactly at to; Minecraft
        // 1.12.2 accepts parameters up to and including 1.
        if (s < 0 || s >= t[0]) return side;
        double b = b0 + s * db, c = c0 + s * dc;
        // Allows the crossing to lie up to 1.0E-7 outside the face; Minecraft 1.12.2 checks the
        // face bounds with no margin.
        if (b < bMin - 1.0E-7D || b > bMax + 1.0E-7D || c < cMin - 1.0E-7D || c > cMax + 1.0E-7D) return side;
        t[0] = s;
        return face;
    }

    @Override public boolean equals(Object o) {
        // Uses ==, so 0.0 equals -0.0 and NaN equals nothing; Minecraft 1.12.2 compares each bound
        // with Double.compare, which does the reverse.
        return this == o || o instanceof AxisAlignedBB b && b.minX == minX && b.minY == minY && b.minZ == minZ
                && b.maxX == maxX && b.maxY == maxY && b.maxZ == maxZ;
    }
    @Override public int hashCode() { return java.util.Objects.hash(minX, minY, minZ, maxX, maxY, maxZ); }
    @Override public String toString() { return "box[" + minX + ", " + minY + ", " + minZ + " -> " + maxX + ", " + maxY + ", " + maxZ + "]"; }
}
