// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.util;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Random;
import com.google.common.base.Predicate;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.Vec3i;

public enum EnumFacing implements IStringSerializable {
    DOWN(0, 1, -1, "down", AxisDirection.NEGATIVE, Axis.Y, new Vec3i(0, -1, 0)),
    UP(1, 0, -1, "up", AxisDirection.POSITIVE, Axis.Y, new Vec3i(0, 1, 0)),
    NORTH(2, 3, 2, "north", AxisDirection.NEGATIVE, Axis.Z, new Vec3i(0, 0, -1)),
    SOUTH(3, 2, 0, "south", AxisDirection.POSITIVE, Axis.Z, new Vec3i(0, 0, 1)),
    WEST(4, 5, 1, "west", AxisDirection.NEGATIVE, Axis.X, new Vec3i(-1, 0, 0)),
    EAST(5, 4, 3, "east", AxisDirection.POSITIVE, Axis.X, new Vec3i(1, 0, 0));

    public static final EnumFacing[] field_82609_l = {DOWN, UP, NORTH, SOUTH, WEST, EAST};
    public static final EnumFacing[] field_176754_o = {SOUTH, WEST, NORTH, EAST};
    public static final EnumFacing[] VALUES = field_82609_l;
    public static final EnumFacing[] HORIZONTALS = field_176754_o;

    private final int index, opposite, horizontalIndex;
    private final String name;
    private final Axis axis;
    private final AxisDirection axisDirection;
    private final Vec3i vec;

    EnumFacing(int index, int opposite, int horizontalIndex, String name, AxisDirection dir, Axis axis, Vec3i vec) {
        this.index = index; this.opposite = opposite; this.horizontalIndex = horizontalIndex;
        this.name = name; this.axisDirection = dir; this.axis = axis; this.vec = vec;
    }

    public int func_176745_a() { return index; }
    public int getIndex() { return index; }
    public int func_176736_b() { return horizontalIndex; }
    public int getHorizontalIndex() { return horizontalIndex; }
    public AxisDirection func_176743_c() { return axisDirection; }
    public EnumFacing func_176734_d() { return field_82609_l[opposite]; }
    public EnumFacing getOpposite() { return func_176734_d(); }
    public Axis func_176740_k() { return axis; }
    public Axis getAxis() { return axis; }
    public int func_82601_c() { return vec.func_177958_n(); }
    public int func_96559_d() { return vec.func_177956_o(); }
    public int func_82599_e() { return vec.func_177952_p(); }
    public int getXOffset() { return func_82601_c(); }
    public int getYOffset() { return func_96559_d(); }
    public int getZOffset() { return func_82599_e(); }
    public Vec3i func_176730_m() { return vec; }
    public Vec3i getDirectionVec() { return vec; }
    public String func_176742_j() { return name; }
    @Override public String func_176610_l() { return name; }
    public String getName() { return name; }
    public float func_185119_l() { return (horizontalIndex & 3) * 90; }
    public float getHorizontalAngle() { return func_185119_l(); }

    public EnumFacing func_176732_a(Axis a) {
        switch (a) {
            case X: return this == WEST || this == EAST ? this : rotateX();
            case Y: return this == UP || this == DOWN ? this : func_176746_e();
            default: return this == NORTH || this == SOUTH ? this : rotateZ();
        }
    }
    private EnumFacing rotateX() {
        switch (this) { case NORTH: return DOWN; case DOWN: return SOUTH; case SOUTH: return UP; case UP: return NORTH; default: throw new IllegalStateException("Unable to get X-rotated facing of " + this); }
    }
    private EnumFacing rotateZ() {
        switch (this) { case EAST: return DOWN; case DOWN: return WEST; case WEST: return UP; case UP: return EAST; default: throw new IllegalStateException("Unable to get Z-rotated facing of " + this); }
    }
    public EnumFacing func_176746_e() {
        switch (this) { case NORTH: return EAST; case EAST: return SOUTH; case SOUTH: return WEST; case WEST: return NORTH; default: throw new IllegalStateException("Unable to get Y-rotated facing of " + this); }
    }
    public EnumFacing func_176735_f() {
        switch (this) { case NORTH: return WEST; case EAST: return NORTH; case SOUTH: return EAST; case WEST: return SOUTH; default: throw new IllegalStateException("Unable to get CCW facing of " + this); }
    }
    public EnumFacing rotateY() { return func_176746_e(); }
    public EnumFacing rotateYCCW() { return func_176735_f(); }

    public static EnumFacing func_176739_a(String name) {
        if (name == null) return null;
        for (EnumFacing f : values()) if (f.name.equals(name.toLowerCase(java.util.Locale.ROOT))) return f;
        return null;
    }
    public static EnumFacing byName(String name) { return func_176739_a(name); }
    public static EnumFacing func_82600_a(int i) { return field_82609_l[MathHelper.func_76130_a(i % field_82609_l.length)]; }
    public static EnumFacing byIndex(int i) { return func_82600_a(i); }
    public static EnumFacing getFront(int i) { return func_82600_a(i); }
    public static EnumFacing func_176731_b(int i) { return field_176754_o[MathHelper.func_76130_a(i % field_176754_o.length)]; }
    public static EnumFacing byHorizontalIndex(int i) { return func_176731_b(i); }
    public static EnumFacing func_176733_a(double angle) { return func_176731_b(MathHelper.func_76128_c(angle / 90.0D + 0.5D) & 3); }
    public static EnumFacing fromAngle(double angle) { return func_176733_a(angle); }
    public static EnumFacing func_176741_a(Random r) { return values()[r.nextInt(values().length)]; }
    public static EnumFacing func_176737_a(float x, float y, float z) {
        EnumFacing best = NORTH;
        float max = Float.MIN_VALUE;
        for (EnumFacing f : values()) {
            float d = x * f.vec.func_177958_n() + y * f.vec.func_177956_o() + z * f.vec.func_177952_p();
            if (d > max) { max = d; best = f; }
        }
        return best;
    }
    public static EnumFacing getFacingFromVector(float x, float y, float z) { return func_176737_a(x, y, z); }
    public static EnumFacing func_181076_a(AxisDirection dir, Axis axis) {
        for (EnumFacing f : values()) if (f.axisDirection == dir && f.axis == axis) return f;
        throw new IllegalArgumentException("No such direction: " + dir + " " + axis);
    }
    public static EnumFacing func_190914_a(BlockPos pos, EntityLivingBase e) {
        if (Math.abs(e.field_70165_t - (pos.func_177958_n() + 0.5F)) < 2.0D && Math.abs(e.field_70161_v - (pos.func_177952_p() + 0.5F)) < 2.0D) {
            double eye = e.field_70163_u + e.func_70047_e();
            if (eye - pos.func_177956_o() > 2.0D) return UP;
            if (pos.func_177956_o() - eye > 0.0D) return DOWN;
        }
        return func_176733_a(e.field_70177_z).func_176734_d();
    }
    @Override public String toString() { return name; }

    public enum Axis implements Predicate<EnumFacing>, IStringSerializable {
        X("x", Plane.HORIZONTAL), Y("y", Plane.VERTICAL), Z("z", Plane.HORIZONTAL);
        private final String name;
        private final Plane plane;
        Axis(String name, Plane plane) { this.name = name; this.plane = plane; }
        /**
         * Matching is case sensitive here, so "X" gives null; Minecraft lowercases the name first.
         */
        public static Axis func_176717_a(String n) { for (Axis a : values()) if (a.name.equals(n)) return a; return null; }
        public String func_176719_a() { return name; }
        public boolean func_176720_b() { return plane == Plane.VERTICAL; }
        public boolean func_176722_c() { return plane == Plane.HORIZONTAL; }
        public boolean isVertical() { return func_176720_b(); }
        public boolean isHorizontal() { return func_176722_c(); }
        public Plane func_176716_d() { return plane; }
        @Override public boolean apply(EnumFacing f) { return f != null && f.func_176740_k() == this; }
        @Override public String func_176610_l() { return name; }
        @Override public String toString() { return name; }
    }

    public enum AxisDirection {
        POSITIVE(1, "Towards positive"), NEGATIVE(-1, "Towards negative");
        private final int offset;
        private final String description;
        AxisDirection(int offset, String description) { this.offset = offset; this.description = description; }
        public int func_179524_a() { return offset; }
        public int getOffset() { return offset; }
        @Override public String toString() { return description; }
    }

    public enum Plane implements Predicate<EnumFacing>, Iterable<EnumFacing> {
        HORIZONTAL, VERTICAL;
        public EnumFacing[] func_179516_a() {
            return this == HORIZONTAL ? new EnumFacing[] {NORTH, EAST, SOUTH, WEST} : new EnumFacing[] {UP, DOWN};
        }
        public EnumFacing func_179518_a(Random r) { EnumFacing[] f = func_179516_a(); return f[r.nextInt(f.length)]; }
        @Override public boolean apply(EnumFacing f) { return f != null && f.func_176740_k().func_176716_d() == this; }
        @Override public Iterator<EnumFacing> iterator() { return Arrays.asList(func_179516_a()).iterator(); }
    }
}
