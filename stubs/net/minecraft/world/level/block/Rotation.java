// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Rotation {
    NONE, CLOCKWISE_90, CLOCKWISE_180, COUNTERCLOCKWISE_90;

    private static final Direction[] HORIZONTAL = {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};
    public Rotation getRotated(Rotation other) { return values()[(ordinal() + other.ordinal()) % 4]; }
    public Direction rotate(Direction d) {
        if (d == Direction.UP || d == Direction.DOWN) return d;
        int i = java.util.Arrays.asList(HORIZONTAL).indexOf(d);
        return HORIZONTAL[(i + ordinal()) % 4];
    }
    public int rotate(int rotation, int positions) { return switch (this) { case NONE -> rotation; case CLOCKWISE_90 -> (rotation + positions / 4) % positions; case CLOCKWISE_180 -> (rotation + positions / 2) % positions; case COUNTERCLOCKWISE_90 -> (rotation + positions * 3 / 4) % positions; }; }
    public static Rotation getRandom(net.minecraft.util.RandomSource random) { return values()[random.nextInt(4)]; }
}
