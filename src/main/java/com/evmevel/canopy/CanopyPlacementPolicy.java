/*
 * Works out a canopy placement from a click: its facing, a mount value, the anchor offset from the
 * clicked block, and the width it occupies. initial handles a fresh placement from the player's
 * facing and the clicked side. existing handles a click on a placed canopy and keeps its owner's
 * facing. Both hand off to anchored for the offset, and existingCell turns a surface hit into the
 * cell that holds it.
 */
package com.evmevel.canopy;

import com.evmevel.persistence.CanopySettingsData;

import java.util.Objects;

/** Computes the facing, mount and anchor offset for placing a canopy. */
public final class CanopyPlacementPolicy {
    public static final class Plan {
        public final int facing;
        public final int mount;
        public final int x;
        public final int y;
        public final int z;
        public final int occupiedWidth;

        Plan(int facing, int mount, int x, int y, int z, int occupiedWidth) {
            this.facing = facing;
            this.mount = mount;
            this.x = x;
            this.y = y;
            this.z = z;
            this.occupiedWidth = occupiedWidth;
        }
    }

    public static final class Cell {
        public final int x;
        public final int y;
        public final int z;

        Cell(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    /**
     * Direction vectors indexed by side or facing: 0 is -y, 1 is +y, 2 is -z, 3 is +z, 4 is -x and
     * 5 is +x.
     */
    private static final int[] X = { 0, 0, 0, 0, -1, 1 };
    private static final int[] Y = { -1, 1, 0, 0, 0, 0 };
    private static final int[] Z = { 0, 0, -1, 1, 0, 0 };

    private CanopyPlacementPolicy() {}

    private static boolean opening(String type) {
        return "canopy".equals(type) || "long_canopy".equals(type);
    }

    private static boolean visor(String type) {
        return "space_visor_2x1".equals(type)
            || "space_visor_3x1".equals(type)
            || "space_visor_5x1".equals(type)
            || "space_visor_5x1_double_height".equals(type);
    }

    /**
     * Maps each horizontal facing to the perpendicular direction used as the width axis; vertical
     * values throw, which callers prevent because every facing reaching here is 2 to 5.
     */
    private static int ccw(int facing) {
        return switch (facing) {
            case 2 -> 4;
            case 3 -> 5;
            case 4 -> 3;
            case 5 -> 2;
            default -> throw new IllegalArgumentException("Canopy horizontal facing");
        };
    }

    public static Plan initial(String type, int width, int length, int height, int playerFacing, int side, boolean replaceable) {
        Objects.requireNonNull(type);
        if (playerFacing < 2 || playerFacing > 5 || side < 0 || side > 5
                || width < 1 || length < 1 || height < 1) {
            throw new IllegalArgumentException("Canopy placement");
        }
        boolean space = CanopySettingsData.supports(type);
        boolean transformed = opening(type) || type.startsWith("angled_");
        // XOR 1 swaps each opposite pair, 2 with 3 and 4 with 5, so opening and angled types take
        // the opposite of the player's facing.
        int facing = !transformed ? playerFacing
            : playerFacing ^ 1;
        // A click on a horizontal side overrides this: space types take the opposite of that side
        // (side 2 gives 3), and other transformed types take the side itself.
        if (side >= 2 && (space || transformed)) facing = space ? side ^ 1 : side;
        // Space types get mount 2 on side 1 and mount 3 on side 0; other types get mount 1 on side
        // 0; every other case gets 0.
        int mount = space
            ? side == 1 ? 2 : side == 0 ? 3 : 0
            : side == 0 ? 1 : 0;
        return anchored(type, width, length, height, facing, mount, side, replaceable);
    }

    /** Resolves the cell holding the hit point, nudged slightly back through the clicked side. */
    public static Cell existingCell(int blockX, int blockY, int blockZ,
            int side, float localX, float localY, float localZ) {
        if (side < 0 || side > 5 || !Float.isFinite(localX) || !Float.isFinite(localY) || !Float.isFinite(localZ)) {
            throw new IllegalArgumentException("Canopy surface hit");
        }
        // Stepping 0.0001 back against the side's direction keeps a hit that lies on a face inside
        // the clicked block: side 5 with blockX 5 and localX 1.0 gives floor(5.9999) = 5.
        return new Cell(
            floor((double) blockX + localX - X[side] * 0.0001D),
            floor((double) blockY + localY - Y[side] * 0.0001D),
            floor((double) blockZ + localZ - Z[side] * 0.0001D));
    }

    /**
     * Rounds toward negative infinity, unlike the int cast: -0.5 casts to 0, and because -0.5 < 0
     * the result is -1.
     */
    private static int floor(double value) {
        int whole = (int) value;
        return value < whole ? whole - 1 : whole;
    }

    public static Plan existing(String type, int width, int length, int height,
            int ownerFacing, int ownerMount, int side, boolean replaceable) {
        Objects.requireNonNull(type);
        if (ownerFacing < 2 || ownerFacing > 5 || ownerMount < 0 || ownerMount > 3 || side < 0 || side > 5
                || width < 1 || length < 1 || height < 1) {
            throw new IllegalArgumentException("Existing canopy placement");
        }
        boolean space = CanopySettingsData.supports(type);
        // Non-space types keep an owner mount of 0 or 1; owner mounts 2 and 3 fall back to the
        // same side rule that initial uses.
        int mount = space
            ? side == 1 ? 2 : side == 0 ? 3 : 0
            : ownerMount < 2 ? ownerMount : side == 0 ? 1 : 0;
        return anchored(type, width, length, height, ownerFacing, mount, side, replaceable);
    }

    private static Plan anchored(String type, int width, int length, int height, int facing, int mount, int side, boolean replaceable) {
        boolean space = CanopySettingsData.supports(type);
        boolean transformed = opening(type) || type.startsWith("angled_");
        // A replaceable target puts the anchor in the clicked cell itself; otherwise the anchor
        // starts one step out through the clicked side.
        int x = replaceable ? 0 : X[side];
        int y = replaceable ? 0 : Y[side];
        int z = replaceable ? 0 : Z[side];
        int cross = ccw(facing);
        // Integer division, so widths 4 and 5 both give 2.
        int half = width / 2;
        // Space mounts 2 and 3 shift along both the width axis and the facing. Other space types
        // and visors shift along the width axis only, and space types also drop by half their
        // height, rounded down (height 3 gives 1).
        if (space && mount >= 2) {
            x += X[cross] * half + X[facing] * half;
            z += Z[cross] * half + Z[facing] * half;
        } else if (space || visor(type)) {
            x += X[cross] * half;
            z += Z[cross] * half;
            if (space) y -= height / 2;
        }
        // When a non-space transformed type is placed on the side its facing points to, the anchor
        // moves length - 1 cells further along the facing.
        if (!space && transformed && side >= 2 && side == facing) {
            x += X[facing] * (length - 1);
            z += Z[facing] * (length - 1);
        }
        // occupiedWidth is 3 for the 2x1 visor and the given width for every other type.
        return new Plan(facing, mount, x, y, z, "space_visor_2x1".equals(type) ? 3 : width);
    }
}
