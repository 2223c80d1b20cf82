// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.core;

import io.netty.buffer.ByteBuf;
import java.util.Iterator;
import java.util.function.Predicate;
import java.util.stream.Stream;
import javax.annotation.Nullable;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.StringRepresentable;
import org.joml.Matrix4f;
import org.joml.Vector4f;

public enum Direction implements StringRepresentable {
    DOWN(0, 1, -1, "down", AxisDirection.NEGATIVE, Axis.Y, new Vec3i(0, -1, 0)),
    UP(1, 0, -1, "up", AxisDirection.POSITIVE, Axis.Y, new Vec3i(0, 1, 0)),
    NORTH(2, 3, 2, "north", AxisDirection.NEGATIVE, Axis.Z, new Vec3i(0, 0, -1)),
    SOUTH(3, 2, 0, "south", AxisDirection.POSITIVE, Axis.Z, new Vec3i(0, 0, 1)),
    WEST(4, 5, 1, "west", AxisDirection.NEGATIVE, Axis.X, new Vec3i(-1, 0, 0)),
    EAST(5, 4, 3, "east", AxisDirection.POSITIVE, Axis.X, new Vec3i(1, 0, 0));

    public static final StreamCodec<ByteBuf, Direction> STREAM_CODEC = ByteBufCodecs.idMapper(Direction::from3DDataValue, Direction::get3DDataValue);
    private static final Direction[] BY_3D = {DOWN, UP, NORTH, SOUTH, WEST, EAST};
    private static final Direction[] BY_2D = {SOUTH, WEST, NORTH, EAST};

    private final int data3d, oppositeIndex, data2d;
    private final String name;
    private final AxisDirection axisDirection;
    private final Axis axis;
    private final Vec3i normal;

    Direction(int data3d, int opposite, int data2d, String name, AxisDirection axisDirection, Axis axis, Vec3i normal) {
        this.data3d = data3d; this.oppositeIndex = opposite; this.data2d = data2d; this.name = name;
        this.axisDirection = axisDirection; this.axis = axis; this.normal = normal;
    }

    public int get3DDataValue() { return data3d; }
    public int get2DDataValue() { return data2d; }
    public AxisDirection getAxisDirection() { return axisDirection; }
    public Axis getAxis() { return axis; }
    public Vec3i getNormal() { return normal; }
    public int getStepX() { return normal.getX(); }
    public int getStepY() { return normal.getY(); }
    public int getStepZ() { return normal.getZ(); }
    public org.joml.Vector3f step() { return new org.joml.Vector3f(getStepX(), getStepY(), getStepZ()); }
    public String getName() { return name; }
    public String getSerializedName() { return name; }
    public String toString() { return name; }
    public Direction getOpposite() { return BY_3D[oppositeIndex]; }
    public float toYRot() { return (data2d & 3) * 90; }
    public boolean isFacingAngle(float yaw) { float r = yaw * (float) (Math.PI / 180); return getStepX() * -Math.sin(r) + getStepZ() * Math.cos(r) > 0; }

    public Direction getClockWise() {
        return switch (this) {
            case NORTH -> EAST; case EAST -> SOUTH; case SOUTH -> WEST; case WEST -> NORTH;
            default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        };
    }
    public Direction getCounterClockWise() {
        return switch (this) {
            case NORTH -> WEST; case WEST -> SOUTH; case SOUTH -> EAST; case EAST -> NORTH;
            default -> throw new IllegalStateException("Unable to get CCW facing of " + this);
        };
    }
    public Direction getClockWise(Axis around) {
        return switch (around) {
            // Around X this stub turns DOWN to NORTH, NORTH to UP, UP to SOUTH and SOUTH to DOWN,
            // the reverse of Minecraft, which turns DOWN to SOUTH, SOUTH to UP, UP to NORTH and
            // NORTH to DOWN. getCounterClockWise(Axis.X) is built from three of these turns, so it
            // is reversed too. The Z case matches Minecraft.
            case X -> switch (this) { case DOWN -> NORTH; case NORTH -> UP; case UP -> SOUTH; case SOUTH -> DOWN; default -> this; };
            case Y -> axis == Axis.Y ? this : getClockWise();
            case Z -> switch (this) { case DOWN -> WEST; case WEST -> UP; case UP -> EAST; case EAST -> DOWN; default -> this; };
        };
    }
    public Direction getCounterClockWise(Axis around) { return getClockWise(around).getClockWise(around).getClockWise(around); }

    public static Direction from3DDataValue(int v) { return BY_3D[Math.abs(v % 6)]; }
    public static Direction from2DDataValue(int v) { return BY_2D[Math.abs(v % 4)]; }
    public static Direction fromYRot(double yaw) { return from2DDataValue((int) Math.floor(yaw / 90.0 + 0.5) & 3); }
    @Nullable public static Direction byName(@Nullable String name) {
        if (name == null) return null;
        for (Direction d : values()) if (d.name.equals(name)) return d;
        return null;
    }
    public static Direction get(AxisDirection dir, Axis axis) {
        for (Direction d : values()) if (d.axisDirection == dir && d.axis == axis) return d;
        throw new IllegalArgumentException("No such direction: " + dir + " " + axis);
    }
    public static Direction fromAxisAndDirection(Axis axis, AxisDirection dir) { return get(dir, axis); }
    @Nullable public static Direction fromDelta(int dx, int dy, int dz) {
        for (Direction d : values()) if (d.getStepX() == dx && d.getStepY() == dy && d.getStepZ() == dz) return d;
        return null;
    }
    public static Direction getNearest(double x, double y, double z) { return getNearest((float) x, (float) y, (float) z); }
    public static Direction getNearest(float x, float y, float z) {
        Direction best = NORTH;
        float bestDot = Float.MIN_VALUE;
        for (Direction d : BY_3D) {
            float dot = x * d.getStepX() + y * d.getStepY() + z * d.getStepZ();
            if (dot > bestDot) { bestDot = dot; best = d; }
        }
        return best;
    }
    public static Direction rotate(Matrix4f matrix, Direction d) {
        Vector4f v = matrix.transform(new Vector4f(d.getStepX(), d.getStepY(), d.getStepZ(), 0.0F));
        return getNearest(v.x(), v.y(), v.z());
    }
    public static Stream<Direction> stream() { return Stream.of(BY_3D); }

    public enum Axis implements StringRepresentable, Predicate<Direction> {
        X("x"), Y("y"), Z("z");
        private final String name;
        Axis(String name) { this.name = name; }
        public String getName() { return name; }
        public String getSerializedName() { return name; }
        public String toString() { return name; }
        public boolean isVertical() { return this == Y; }
        public boolean isHorizontal() { return this != Y; }
        public int choose(int x, int y, int z) { return this == X ? x : this == Y ? y : z; }
        public double choose(double x, double y, double z) { return this == X ? x : this == Y ? y : z; }
        public boolean test(@Nullable Direction d) { return d != null && d.getAxis() == this; }
        public Plane getPlane() { return this == Y ? Plane.VERTICAL : Plane.HORIZONTAL; }
        @Nullable public static Axis byName(String name) { for (Axis a : values()) if (a.name.equals(name)) return a; return null; }
    }

    public enum AxisDirection {
        POSITIVE(1, "Towards positive"), NEGATIVE(-1, "Towards negative");
        private final int step;
        private final String name;
        AxisDirection(int step, String name) { this.step = step; this.name = name; }
        public int getStep() { return step; }
        public String getName() { return name; }
        public String toString() { return name; }
        public AxisDirection opposite() { return this == POSITIVE ? NEGATIVE : POSITIVE; }
    }

    public enum Plane implements Iterable<Direction>, Predicate<Direction> {
        HORIZONTAL(new Direction[]{NORTH, EAST, SOUTH, WEST}), VERTICAL(new Direction[]{UP, DOWN});
        private final Direction[] faces;
        Plane(Direction[] faces) { this.faces = faces; }
        public boolean test(@Nullable Direction d) { return d != null && (d.getAxis() == Axis.Y) == (this == VERTICAL); }
        public Iterator<Direction> iterator() { return java.util.Arrays.asList(faces).iterator(); }
        public Stream<Direction> stream() { return Stream.of(faces); }
        public int length() { return faces.length; }
    }
}
