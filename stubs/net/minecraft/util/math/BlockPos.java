// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.util.math;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.entity.Entity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.Rotation;

public class BlockPos extends Vec3i {
    public static final BlockPos field_177992_a = new BlockPos(0, 0, 0);
    public static final BlockPos ORIGIN = field_177992_a;
    private static final int XZ_BITS = 26, Y_BITS = 12;
    private static final int Y_SHIFT = XZ_BITS, X_SHIFT = Y_SHIFT + Y_BITS;
    private static final long XZ_MASK = (1L << XZ_BITS) - 1, Y_MASK = (1L << Y_BITS) - 1;

    public BlockPos(int x, int y, int z) { super(x, y, z); }
    public BlockPos(double x, double y, double z) { super(x, y, z); }
    public BlockPos(Vec3i v) { this(v.func_177958_n(), v.func_177956_o(), v.func_177952_p()); }
    public BlockPos(Vec3d v) { this(v.field_72450_a, v.field_72448_b, v.field_72449_c); }
    public BlockPos(Entity e) { this(e.field_70165_t, e.field_70163_u, e.field_70161_v); }

    public BlockPos func_177963_a(double x, double y, double z) {
        return x == 0 && y == 0 && z == 0 ? this : new BlockPos(func_177958_n() + x, func_177956_o() + y, func_177952_p() + z);
    }
    public BlockPos func_177982_a(int x, int y, int z) {
        return x == 0 && y == 0 && z == 0 ? this : new BlockPos(func_177958_n() + x, func_177956_o() + y, func_177952_p() + z);
    }
    public BlockPos func_177971_a(Vec3i v) { return func_177982_a(v.func_177958_n(), v.func_177956_o(), v.func_177952_p()); }
    public BlockPos func_177973_b(Vec3i v) { return func_177982_a(-v.func_177958_n(), -v.func_177956_o(), -v.func_177952_p()); }
    public BlockPos add(int x, int y, int z) { return func_177982_a(x, y, z); }
    public BlockPos add(Vec3i v) { return func_177971_a(v); }
    public BlockPos func_177984_a() { return func_177981_b(1); }
    public BlockPos func_177981_b(int n) { return func_177967_a(EnumFacing.UP, n); }
    public BlockPos func_177977_b() { return func_177979_c(1); }
    public BlockPos func_177979_c(int n) { return func_177967_a(EnumFacing.DOWN, n); }
    public BlockPos func_177978_c() { return func_177964_d(1); }
    public BlockPos func_177964_d(int n) { return func_177967_a(EnumFacing.NORTH, n); }
    public BlockPos func_177968_d() { return func_177970_e(1); }
    public BlockPos func_177970_e(int n) { return func_177967_a(EnumFacing.SOUTH, n); }
    public BlockPos func_177976_e() { return func_177985_f(1); }
    public BlockPos func_177985_f(int n) { return func_177967_a(EnumFacing.WEST, n); }
    public BlockPos func_177974_f() { return func_177965_g(1); }
    public BlockPos func_177965_g(int n) { return func_177967_a(EnumFacing.EAST, n); }
    public BlockPos up() { return func_177984_a(); }
    public BlockPos up(int n) { return func_177981_b(n); }
    public BlockPos down() { return func_177977_b(); }
    public BlockPos down(int n) { return func_177979_c(n); }
    public BlockPos north() { return func_177978_c(); }
    public BlockPos north(int n) { return func_177964_d(n); }
    public BlockPos south() { return func_177968_d(); }
    public BlockPos south(int n) { return func_177970_e(n); }
    public BlockPos west() { return func_177976_e(); }
    public BlockPos west(int n) { return func_177985_f(n); }
    public BlockPos east() { return func_177974_f(); }
    public BlockPos east(int n) { return func_177965_g(n); }
    public BlockPos func_177972_a(EnumFacing f) { return func_177967_a(f, 1); }
    public BlockPos func_177967_a(EnumFacing f, int n) {
        return n == 0 ? this : new BlockPos(func_177958_n() + f.func_82601_c() * n, func_177956_o() + f.func_96559_d() * n,
                func_177952_p() + f.func_82599_e() * n);
    }
    public BlockPos offset(EnumFacing f) { return func_177972_a(f); }
    public BlockPos offset(EnumFacing f, int n) { return func_177967_a(f, n); }
    public BlockPos func_190942_a(Rotation r) {
        int x = func_177958_n(), y = func_177956_o(), z = func_177952_p();
        switch (r) {
            case CLOCKWISE_90: return new BlockPos(-z, y, x);
            case CLOCKWISE_180: return new BlockPos(-x, y, -z);
            case COUNTERCLOCKWISE_90: return new BlockPos(z, y, -x);
            default: return this;
        }
    }
    @Override public BlockPos func_177955_d(Vec3i o) { return new BlockPos(super.func_177955_d(o)); }
    public BlockPos func_185334_h() { return this; }
    public BlockPos toImmutable() { return func_185334_h(); }

    public long func_177986_g() {
        return ((long) func_177958_n() & XZ_MASK) << X_SHIFT | ((long) func_177956_o() & Y_MASK) << Y_SHIFT
                | (long) func_177952_p() & XZ_MASK;
    }
    public long toLong() { return func_177986_g(); }
    public static BlockPos func_177969_a(long v) {
        int x = (int) (v << 64 - X_SHIFT - XZ_BITS >> 64 - XZ_BITS);
        int y = (int) (v << 64 - Y_SHIFT - Y_BITS >> 64 - Y_BITS);
        int z = (int) (v << 64 - XZ_BITS >> 64 - XZ_BITS);
        return new BlockPos(x, y, z);
    }
    public static BlockPos fromLong(long v) { return func_177969_a(v); }

    public static Iterable<BlockPos> func_177980_a(BlockPos a, BlockPos b) {
        return box(Math.min(a.func_177958_n(), b.func_177958_n()), Math.min(a.func_177956_o(), b.func_177956_o()),
                Math.min(a.func_177952_p(), b.func_177952_p()), Math.max(a.func_177958_n(), b.func_177958_n()),
                Math.max(a.func_177956_o(), b.func_177956_o()), Math.max(a.func_177952_p(), b.func_177952_p()));
    }
    public static Iterable<BlockPos> getAllInBox(BlockPos a, BlockPos b) { return func_177980_a(a, b); }
    private static Iterable<BlockPos> box(int x1, int y1, int z1, int x2, int y2, int z2) {
        List<BlockPos> out = new ArrayList<>();
        // Lists every position up front, x fastest, then z, then y; Minecraft 1.12.2 yields them
        // lazily with x fastest, then y, then z.
        for (int y = y1; y <= y2; y++) for (int z = z1; z <= z2; z++) for (int x = x1; x <= x2; x++) out.add(new BlockPos(x, y, z));
        return out;
    }
    public static Iterable<BlockPos.MutableBlockPos> func_191531_b(int x1, int y1, int z1, int x2, int y2, int z2) {
        List<MutableBlockPos> out = new ArrayList<>();
        // Gives a new MutableBlockPos per position; Minecraft 1.12.2 hands back one instance,
        // moved at each step, so callers that keep it see it change.
        for (BlockPos p : box(x1, y1, z1, x2, y2, z2)) out.add(new MutableBlockPos(p));
        return out;
    }
    public static Iterable<BlockPos.MutableBlockPos> func_177975_b(BlockPos a, BlockPos b) {
        List<MutableBlockPos> out = new ArrayList<>();
        for (BlockPos p : func_177980_a(a, b)) out.add(new MutableBlockPos(p));
        return out;
    }

    /**
     * Zero offsets, an n of 0 and Rotation.NONE return this mutable object itself here; Minecraft
     * 1.12.2's MutableBlockPos overrides add, offset and rotate to return an immutable copy.
     */
    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() { this(0, 0, 0); }
        public MutableBlockPos(BlockPos p) { this(p.func_177958_n(), p.func_177956_o(), p.func_177952_p()); }
        public MutableBlockPos(int x, int y, int z) { super(x, y, z); }
        public MutableBlockPos func_181079_c(int x, int y, int z) { set(x, y, z); return this; }
        public MutableBlockPos func_189532_c(double x, double y, double z) {
            return func_181079_c(MathHelper.func_76128_c(x), MathHelper.func_76128_c(y), MathHelper.func_76128_c(z));
        }
        public MutableBlockPos func_189533_g(Vec3i v) { return func_181079_c(v.func_177958_n(), v.func_177956_o(), v.func_177952_p()); }
        public MutableBlockPos setPos(int x, int y, int z) { return func_181079_c(x, y, z); }
        public MutableBlockPos func_189536_c(EnumFacing f) { return func_189534_c(f, 1); }
        public MutableBlockPos func_189534_c(EnumFacing f, int n) {
            return func_181079_c(func_177958_n() + f.func_82601_c() * n, func_177956_o() + f.func_96559_d() * n, func_177952_p() + f.func_82599_e() * n);
        }
        public void func_185336_p(int y) { set(func_177958_n(), y, func_177952_p()); }
        @Override public BlockPos func_185334_h() { return new BlockPos(this); }
    }
}
