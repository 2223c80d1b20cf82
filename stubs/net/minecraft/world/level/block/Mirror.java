// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Mirror {
    NONE, LEFT_RIGHT, FRONT_BACK;

    public Direction mirror(Direction d) {
        if (this == FRONT_BACK && (d == Direction.WEST || d == Direction.EAST)) return d == Direction.WEST ? Direction.EAST : Direction.WEST;
        if (this == LEFT_RIGHT && (d == Direction.NORTH || d == Direction.SOUTH)) return d == Direction.NORTH ? Direction.SOUTH : Direction.NORTH;
        return d;
    }
    public Rotation getRotation(Direction d) {
        boolean flips = (this == FRONT_BACK && (d == Direction.WEST || d == Direction.EAST)) || (this == LEFT_RIGHT && (d == Direction.NORTH || d == Direction.SOUTH));
        return flips ? Rotation.CLOCKWISE_180 : Rotation.NONE;
    }
    public int mirror(int rotation, int positions) {
        int half = positions / 2, r = rotation > half ? rotation - positions : rotation;
        return switch (this) { case FRONT_BACK -> (positions - r) % positions; case LEFT_RIGHT -> (half - r + positions) % positions; default -> rotation; };
    }
}
