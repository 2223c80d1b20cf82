/*
 * Precomputes every reserved-cell list for telescopic feet at class load and supplies the depth,
 * lookup and keep tests that work on those offsets.
 */
package com.evmevel.gear.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Precomputed cell layouts for legacy telescopic landing feet. */
public final class LegacyLandingLayout {
    public static final int MAX_DEPTH = 5;
    /**
     * Largest list: a 3x3 column six layers deep minus the centre at depth 0, so 9 × 6 - 1 = 53.
     */
    public static final int MAX_CELLS = 53;

    public static final class Offset {
        public final int x, y, z;
        private Offset(int x, int y, int z) {
            this.x = x; this.y = y; this.z = z;
        }
    }

    private static final List<List<List<Offset>>> CELLS = build();

    private static List<List<List<Offset>>> build() {
        List<List<List<Offset>>> all = new ArrayList<>();
        // Builds three shapes: a single cell straight down, a 3x3 square centred on the owner, and
        // a 2x2 square toward +x and +z. Layer d sits at y = -d, and the owner cell (0,0,0) is
        // skipped.
        for (int size = 0; size < 3; size++) {
            List<List<Offset>> depths = new ArrayList<>();
            int radius = size == 0 ? 0 : 1;
            int min = size == 2 ? 0 : -radius;
            for (int depth = 0; depth <= MAX_DEPTH; depth++) {
                List<Offset> cells = new ArrayList<>();
                for (int d = 0; d <= depth; d++) {
                    for (int x = min; x <= radius; x++) {
                        for (int z = min; z <= radius; z++) {
                            if (d == 0 && x == 0 && z == 0) continue;
                            cells.add(new Offset(x, -d, z));
                        }
                    }
                }
                depths.add(Collections.unmodifiableList(cells));
            }
            all.add(Collections.unmodifiableList(depths));
        }
        return Collections.unmodifiableList(all);
    }

    public static int depth(double reach, int size) {
        if (!Double.isFinite(reach) || reach < 0.0 || reach > 4.0
                || size < 0 || size > 4) {
            throw new IllegalArgumentException("Telescopic footprint bounds");
        }
        // Example: reach 2.3 with size 3 gives ceil(2.3) = 3 plus 1 = 4; the bounds cap the result
        // at MAX_DEPTH, 5.
        return (int) Math.ceil(reach) + (size >= 3 ? 1 : 0);
    }

    public static List<Offset> reserved(double reach, int size) {
        // Sizes 0 to 2 share the single-column table, while sizes 3 and 4 use the 3x3 and 2x2
        // tables.
        return CELLS.get(size < 3 ? 0 : size - 2).get(depth(reach, size));
    }

    public static boolean kept(int d, int x, int z, int locked, int size) {
        int radius = size >= 3 ? 1 : 0;
        // Wide sizes keep one extra layer past locked and may keep d = 0; size 4 keeps only
        // non-negative x and z.
        return d <= locked + (radius == 1 ? 1 : 0)
                && Math.abs(x) <= radius && Math.abs(z) <= radius
                && (size != 4 || (x >= 0 && z >= 0))
                && (d > 0 || radius == 1);
    }

    public static boolean ownerOffset(int x, int y, int z) {
        return Math.abs((long) x) <= 1 && Math.abs((long) z) <= 1
                && y >= 0 && y <= MAX_DEPTH && (x != 0 || y != 0 || z != 0);
    }

    public static boolean connectedEnd(boolean loaded, boolean sameNetwork,
            int owner, int clicked, int proposed, int supplied,
            float ownerReach, float clickedReach) {
        // Also requires proposed and supplied to share parity and the two reaches to agree within
        // 0.001.
        return loaded && sameNetwork && owner == clicked
                && (proposed & 1) == (supplied & 1)
                && Math.abs(ownerReach - clickedReach) < 0.001F;
    }

    public static int endStep(int size) { return size == 4 ? 2 : 1; }

    private LegacyLandingLayout() {}
}
