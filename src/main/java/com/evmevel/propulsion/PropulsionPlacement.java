/*
 * Encodes a propulsion block's state in metadata, with the facing in the low three bits and power
 * in the value 8. wedgeCorner maps a click on a face to one of four quadrants. select swaps a
 * definition for its hexagonal or wedge variant. The rotate and mirror helpers adjust facing and
 * wedge corner when a block is turned. bounds gives the box for a partial-depth exhaust.
 */
package com.evmevel.propulsion;

/** Placement, metadata and corner-rotation rules for propulsion blocks. */
public final class PropulsionPlacement {
    /**
     * One clockwise turn maps facings 0 and 1 to themselves and cycles 2 → 5 → 3 → 4 → 2.
     */
    private static final int[] CLOCKWISE = {0, 1, 5, 4, 2, 3};

    private PropulsionPlacement() {
    }

    public static int facing(int meta, int fallback) {
        // The values 6 and 7 are not facings and yield fallback.
        int face = meta & 7;
        return face < 6 ? face : fallback;
    }

    public static boolean powered(int meta) {
        return (meta & 8) != 0;
    }

    public static int metadata(int facing, boolean powered) {
        return facing | (powered ? 8 : 0);
    }

    /** 0=bottom-left, 1=bottom-right, 2=top-right, 3=top-left in face coordinates. */
    public static int wedgeCorner(int facing, float hitX, float hitY, float hitZ) {
        // Projects the hit into the face's own 2D frame, mirroring where needed. For example,
        // facing 2 with hitX 0.7 and hitY 0.2 gives corner 1.
        float px, py;
        switch (facing) {
        case 0:
            px = hitX;
            py = 1F - hitZ;
            break;
        case 1:
            px = hitX;
            py = hitZ;
            break;
        case 2:
            px = hitX;
            py = hitY;
            break;
        case 3:
            px = 1F - hitX;
            py = hitY;
            break;
        case 4:
            px = 1F - hitZ;
            py = hitY;
            break;
        case 5:
            px = hitZ;
            py = hitY;
            break;
        default:
            throw new IllegalArgumentException("Propulsion face");
        }
        boolean east = px >= 0.5F, north = py >= 0.5F;
        return north ? (east ? 2 : 3) : (east ? 1 : 0);
    }

    public static PropulsionDefinition select(PropulsionDefinition definition,
            int shape, int wedgeFacing, float hitX, float hitY, float hitZ) {
        // A definition with no family or a maxConnected of 0, or a shape outside 0..2, is returned
        // unchanged.
        if (definition.family.isEmpty() || definition.maxConnected == 0 || shape < 0 || shape > 2) {
            return definition;
        }
        String id = shape == 0 ? definition.family
                : shape == 1 ? definition.family + "_hexagonal"
                : PropulsionDefinition.wedgeId(definition.family,
                wedgeCorner(wedgeFacing, hitX, hitY, hitZ));
        return PropulsionDefinition.of(id);
    }

    /**
     * A turn count of zero or less returns facing unchanged, and four turns return to the start.
     */
    public static int rotateFacing(int facing, int clockwiseTurns) {
        int result = facing;
        for (int i = 0; i < clockwiseTurns; i++) result = CLOCKWISE[result];
        return result;
    }

    public static int rotateCorner(int corner, int facing, int clockwiseTurns) {
        // Only facings 0 and 1 turn their corner, and in opposite directions: facing 1 steps 0 → 1
        // → 2 → 3, while facing 0 steps 0 → 3 → 2 → 1.
        if (facing > 1) return corner;
        boolean east = corner == 1 || corner == 2;
        boolean north = corner == 2 || corner == 3;
        for (int i = 0; i < clockwiseTurns; i++) {
            boolean e = east;
            east = facing == 1 ? !north : north;
            north = facing == 1 ? e : !e;
        }
        return north ? (east ? 2 : 3) : (east ? 1 : 0);
    }

    /** Half turns needed to mirror a side-facing wedge across the given mirror axis. */
    public static int mirrorTurns(int facing, int mirrorAxis) {
        return mirrorAxis == 1 && (facing == 2 || facing == 3)
                || mirrorAxis == 2 && (facing == 4 || facing == 5) ? 2 : 0;
    }

    /** Returns minX,minY,minZ,maxX,maxY,maxZ. */
    public static double[] bounds(float exhaustPart, int facing) {
        // part is clamped to 0..1, and 1 gives the full cube.
        double part = Math.max(0F, Math.min(1F, exhaustPart));
        if (part >= 1D) return new double[] {0, 0, 0, 1, 1, 1};
        // Otherwise returns a slab of that thickness against +Y for facing 0, -Y for 1, +Z for 2,
        // -Z for 3, +X for 4 and -X for 5. For example, part 0.25 with facing 1 gives {0, 0, 0, 1,
        // 0.25, 1}.
        switch (facing) {
        case 0:
            return new double[] {0, 1D - part, 0, 1, 1, 1};
        case 1:
            return new double[] {0, 0, 0, 1, part, 1};
        case 2:
            return new double[] {0, 0, 1D - part, 1, 1, 1};
        case 3:
            return new double[] {0, 0, 0, 1, 1, part};
        case 4:
            return new double[] {1D - part, 0, 0, 1, 1, 1};
        case 5:
            return new double[] {0, 0, 0, part, 1, 1};
        default:
            throw new IllegalArgumentException("Propulsion face");
        }
    }
}
