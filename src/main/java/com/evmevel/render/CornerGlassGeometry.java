/*
 * Models one glass panel that cuts diagonally across a block corner, either at one of three fixed
 * depths or as a slope whose depth changes with height, and packs each placement into a four-bit
 * metadata value. Local coordinates put the cut corner at x = z = 0 with the panel on the line x +
 * z = d. middle gives d for a height, distance offsets it across the panel's thickness, and rotate
 * turns the result by the placement's quarter turns. Projection, collision boxes and bounds all
 * reuse that chain, while edge and the joins methods compare where two placements meet a shared
 * block side. The static placement entry points build a set of candidates, score each against its
 * neighbours, the clicked side, a stacked placement and the player's position, and return the
 * winning metadata.
 */
package com.evmevel.render;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Shared geometry for diagonal quadrant and slope panels.
 */
public final class CornerGlassGeometry {
    /**
     * Divisor that turns sixteenths into block units for center and for the collision columns.
     */
    private static final int STEPS = 16;
    /**
     * Half the panel's thickness in block units; collision and bounds sample the two faces at
     * normal 0.5 ± this value.
     */
    private static final double HALF_THICKNESS = 0.125D;
    /**
     * Tolerance used by same and by the empty-range tests in collision and choose.
     */
    private static final double EPSILON = 1.0E-9D;

    /**
     * Slope sizes as slopeDepth and the low/high setup apply them: TALL reaches half depth over
     * the full height, FULL reaches full depth over the full height, WIDE reaches full depth over
     * half the height.
     */
    public static final int TALL = 0;
    public static final int FULL = 1;
    public static final int WIDE = 2;

    private final int turn, depth, mode;
    private final boolean sloped, inverted, far;
    /**
     * Vertical extent, 0 to 1 except for WIDE slopes, which occupy the upper half when inverted
     * and the lower half otherwise.
     */
    private final double low, high;

    /**
     * For slopes the depth argument is reused as the slope flags, 1 meaning inverted and 2 meaning
     * far, and the stored depth is 0; a sloped depth other than 1 or 2 sets neither flag.
     */
    public CornerGlassGeometry(int turn, int depth, boolean sloped) {
        this(turn, sloped ? 0 : depth, sloped, FULL, sloped && depth == 1,
                sloped && depth == 2);
    }

    private CornerGlassGeometry(int turn,
                                int depth,
                                boolean sloped,
                                int mode,
                                boolean inverted,
                                boolean far) {
        // Rejects turns outside 0–3, depths outside 0–2 and modes outside TALL–WIDE with
        // IllegalArgumentException.
        if (turn < 0 || turn > 3 || depth < 0 || depth > 2 || mode < 0
                || mode > WIDE) {
            throw new IllegalArgumentException("Corner glass placement");
        }
        this.turn = turn;
        this.depth = depth;
        this.sloped = sloped;
        // Straight panels report FULL whatever mode was passed.
        this.mode = sloped ? mode : FULL;
        this.inverted = inverted;
        this.far = far;
        // For example a WIDE inverted slope gets low 0.5 and high 1.
        this.low = sloped && mode == WIDE && inverted ? 0.5D : 0.0D;
        this.high = sloped && mode == WIDE && !inverted ? 0.5D : 1.0D;
    }

    public static CornerGlassGeometry diagonal(int turn,
                                               int mode,
                                               boolean inverted,
                                               boolean far) {
        return new CornerGlassGeometry(turn, 0, true, mode, inverted, far);
    }

    /**
     * Unpacks metadata as bits 0–1 turn, bit 2 inverted, bit 3 far; higher bits are ignored, so 13
     * gives turn 1, inverted and far.
     */
    public static CornerGlassGeometry diagonal(int mode, int metadata) {
        return diagonal(metadata & 3, mode, (metadata & 4) != 0,
                (metadata & 8) != 0);
    }

    /**
     * Sloped placements give turn | 4·inverted | 8·far, straight ones depth·4 + turn, so depth 2
     * turn 1 encodes as 9; both layouts stay within 0–15 and agree for placements made by the
     * public constructor.
     */
    public int metadata() {
        return sloped
                ? turn | (inverted ? 4 : 0) | (far ? 8 : 0)
                : depth * 4 + turn;
    }

    public int turn() {
        return turn;
    }

    public int mode() {
        return mode;
    }

    public boolean inverted() {
        return inverted;
    }

    public boolean far() {
        return far;
    }

    public boolean sloped() {
        return sloped;
    }

    public double low() {
        return low;
    }

    public double high() {
        return high;
    }

    /**
     * Depth of a straight panel's midplane from the corner, in block units: PanelDepthPolicy.start
     * in sixteenths, plus two sixteenths.
     */
    public static double center(int depth) {
        return (PanelDepthPolicy.start(depth) + 2) / (double) STEPS;
    }

    /**
     * Midplane depth of a slope at block height y, clamped to 0–1: WIDE maps its half-height band
     * linearly (not inverted, y 0.25 gives 0.5), while TALL and FULL use y directly scaled by 0.5
     * or 1 (TALL at y 1 gives 0.5); inverted reverses the direction.
     */
    public static double slopeDepth(int mode, boolean inverted, double y) {
        if (mode == WIDE) {
            double u = y - (inverted ? 0.5D : 0.0D);
            u = Math.max(0.0D, Math.min(1.0D, u / 0.5D));
            return inverted ? 1.0D - u : u;
        }
        double u = Math.max(0.0D, Math.min(1.0D, y));
        return (inverted ? 1.0D - u : u)
                * (mode == FULL ? 1.0D : 0.5D);
    }

    /**
     * Midplane distance d from the cut corner at height y; far slopes measure from the opposite
     * side of the block, giving 1 − d.
     */
    private double middle(double y) {
        if (!sloped) {
            return center(depth);
        }
        double d = slopeDepth(mode, inverted, y);
        return far ? 1.0D - d : d;
    }

    /**
     * Shifts the midplane by normal − 0.5, so normal 0.5 is the midplane and 0.5 ± HALF_THICKNESS
     * are the faces; results below zero are clamped onto the corner.
     */
    private double distance(double y, double normal) {
        return Math.max(0, middle(y) + (normal - 0.5D));
    }

    /**
     * Maps a 0–1 parameter onto the panel's low–high range.
     */
    private double height(double y) {
        return low + (high - low) * y;
    }

    /**
     * Each vertex is (along, y, normal) followed by any further values; the clone keeps those
     * extras and only the first three entries are replaced, so every vertex needs at least three.
     */
    public List<double[]> projectQuad(double[]... quad) {
        List<double[]> projected = new ArrayList<>(quad.length);
        double[] point = new double[3];
        for (double[] vertex : quad) {
            double[] next = vertex.clone();
            project(vertex[0], vertex[1], vertex[2], point);
            next[0] = point[0];
            next[1] = point[1];
            next[2] = point[2];
            projected.add(next);
        }
        return projected;
    }

    /**
     * Places the point on the local line x + z = d, along 0 at (0, d) and along 1 at (d, 0), then
     * rotates it by turn; distance receives the scaled height because middle works in block
     * heights.
     */
    public void project(double along, double y, double normal,
                        double[] out) {
        double baseY = height(y);
        double d = distance(baseY, normal);
        rotate(along * d, baseY, (1.0D - along) * d, turn, out);
    }

    /** Turns the point a quarter turn about the block's vertical centre line per step. */
    private static void rotate(double x, double y, double z,
                               int turns, double[] out) {
        for (int i = 0; i < turns; i++) {
            double old = x;
            x = 1.0D - z;
            z = old;
        }
        out[0] = x;
        out[1] = y;
        out[2] = z;
    }

    /**
     * first and second are the two sides a corner panel touches at a given turn; first is the side
     * before turn, so turn 0 touches sides 3 and 0.
     */
    public static int first(int turn) {
        return (turn + 3) & 3;
    }

    public static int second(int turn) {
        return turn;
    }

    /**
     * Where the midplane meets the given side at height y: turn 0 gives d on both sides, turn 2
     * gives 1 − d on both, and turns 1 and 3 give 1 − d on one side; the two untouched sides
     * return -1, which callers test with < 0.
     */
    public double edge(int side, double y) {
        double d = middle(y);
        if (side == first(turn)) {
            return turn == 1 || turn == 2 ? 1.0D - d : d;
        }
        if (side == second(turn)) {
            return turn == 2 || turn == 3 ? 1.0D - d : d;
        }
        return -1.0D;
    }

    /**
     * Joins when both share the vertical range and meet side and the neighbour's opposite side at
     * the same point at bottom and top; the first test rules out untouched sides, where both
     * values could be -1 and still compare equal.
     */
    public boolean joinsEdge(int side, CornerGlassGeometry other) {
        int opposite = (side + 2) & 3;
        return edge(side, low) >= 0.0D
                && same(low, other.low)
                && same(high, other.high)
                && same(edge(side, low), other.edge(opposite, low))
                && same(edge(side, high), other.edge(opposite, high));
    }

    /**
     * Only straight panels join a straight neighbour; rotated must match whether side is even, and
     * the crossing at mid-height must equal the neighbour's centre, mirrored when rotated.
     */
    public boolean joinsStraight(int side,
                                 boolean rotated,
                                 int depth) {
        return !sloped && rotated == ((side & 1) == 0)
                && same(edge(side, 0.5D),
                        rotated ? 1.0D - center(depth)
                                : center(depth));
    }

    /**
     * A slope continues a diagonal wall when modes match, this panel touches side, facing has the
     * other parity from side, the vertical ranges agree, and at low and high the crossing equals
     * the wall's slope depth, measured from 0 for facings 0 and 3 and from 1 otherwise.
     */
    public boolean joinsDiagonal(int side, int facing, int wallMode, boolean wallInverted) {
        if (!sloped || wallMode != mode || edge(side, low) < 0.0D
                || (((facing ^ side) & 1) == 0)) {
            return false;
        }
        // Same low/high rule as the constructor, applied to the wall's mode and flag.
        double wallLow = wallMode == WIDE && wallInverted ? 0.5D : 0.0D;
        double wallHigh = wallMode == WIDE && !wallInverted ? 0.5D : 1.0D;
        if (!same(low, wallLow) || !same(high, wallHigh)) {
            return false;
        }
        boolean fromZero = facing == 0 || facing == 3;
        for (double y : new double[]{low, high}) {
            double d = slopeDepth(wallMode, wallInverted, y);
            if (!same(edge(side, y), fromZero ? d : 1.0D - d)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Stacks only when both share a turn, this panel reaches the shared face (top when above,
     * bottom otherwise), the other starts at it, and the midplanes line up there.
     */
    public boolean joinsVertical(boolean above, CornerGlassGeometry other) {
        if (turn != other.turn || !same(above ? high : low, above ? 1D : 0D)
                || !same(above ? other.low : other.high, above ? 0D : 1D)) {
            return false;
        }
        return same(middle(above ? 1D : 0D), other.middle(above ? 0D : 1D));
    }

    private static boolean same(double first, double second) {
        return Math.abs(first - second) < EPSILON;
    }

    /**
     * local is the point's x + z in the turn-0 frame, rewritten per turn (turn 1 becomes 1 − x +
     * z), and is compared with the midplane at y clamped to low–high; 0 means the corner side, 1
     * the far side, and thickness is ignored.
     */
    public int side(double x, double y, double z) {
        double local = turn == 0 ? x + z
                : turn == 1 ? 1.0D - x + z
                : turn == 2 ? 2.0D - x - z
                : 1.0D + x - z;
        return local < middle(Math.max(low, Math.min(high, y))) ? 0 : 1;
    }

    /**
     * Picks a turn from the clicked face and the half of it hit; face 0 gives 0 for x ≤ 0.5 and 1
     * otherwise, and faces outside 0–2 use the last branch.
     */
    public static int orientation(int face, double x, double z) {
        switch (face) {
            case 0: return x <= 0.5D ? 0 : 1;
            case 1: return z <= 0.5D ? 1 : 2;
            case 2: return x <= 0.5D ? 3 : 2;
            default: return z <= 0.5D ? 0 : 3;
        }
    }

    /**
     * Applies (4 − turn) & 3 further quarter turns, since subtraction binds before &, which undoes
     * turn; the hit's x + z in the turn-0 frame is the depth measure handed to
     * PanelDepthPolicy.fromHit.
     */
    public static int placementDepth(int turn, double x, double z, boolean horizontalFace) {
        double[] point = new double[3];
        rotate(x, 0.0D, z, 4 - turn & 3, point);
        return PanelDepthPolicy.fromHit((float) (point[0] + point[2]));
    }

    /** Describes what sits beside a candidate on one side. */
    public static final class Neighbor {
        /**
         * Shared empty neighbour, kind 0, which never joins.
         */
        public static final Neighbor NONE = new Neighbor(0, false, 0, null, 0, 0, false);
        /**
         * Kind 0 is none, 1 a straight panel, 2 a corner placement, 3 a diagonal wall; only the
         * fields of that kind are filled.
         */
        final int kind;
        final boolean rotated;
        final int depth;
        final CornerGlassGeometry corner;
        final int facing;
        final int mode;
        final boolean inverted;

        private Neighbor(int kind, boolean rotated, int depth,
                         CornerGlassGeometry corner, int facing, int mode, boolean inverted) {
            this.kind = kind;
            this.rotated = rotated;
            this.depth = depth;
            this.corner = corner;
            this.facing = facing;
            this.mode = mode;
            this.inverted = inverted;
        }

        public static Neighbor straight(boolean rotated, int depth) {
            return new Neighbor(1, rotated, depth, null, 0, 0, false);
        }

        public static Neighbor corner(int turn, int depth, boolean sloped) {
            return corner(new CornerGlassGeometry(turn, depth, sloped));
        }

        public static Neighbor corner(CornerGlassGeometry geometry) {
            return new Neighbor(2, false, 0, geometry, 0, 0, false);
        }

        public static Neighbor diagonal(int facing, int mode, boolean inverted) {
            return new Neighbor(3, false, 0, null, facing, mode, inverted);
        }

        /**
         * mode() returns -1 for empty and straight neighbours and FULL for straight corners.
         */
        public boolean diagonal() {
            return kind == 3 || (kind == 2 && corner.sloped);
        }

        public int mode() {
            return kind == 3 ? mode : kind == 2 ? corner.mode : -1;
        }
    }

    /**
     * Null and empty neighbours never join; any kind other than 0, 2 or 3 is treated as straight.
     */
    private boolean joins(int side, Neighbor neighbor) {
        if (neighbor == null || neighbor.kind == 0) {
            return false;
        }
        if (neighbor.kind == 2) {
            return joinsEdge(side, neighbor.corner);
        }
        if (neighbor.kind == 3) {
            return joinsDiagonal(side, neighbor.facing, neighbor.mode, neighbor.inverted);
        }
        return joinsStraight(side, neighbor.rotated, neighbor.depth);
    }

    /**
     * Horizontal distance from (px, pz) to segment a–b using x and z only; length holds the
     * squared length, t the clamped projection, and a near-zero length measures to a.
     */
    private static double segmentDistance(double px, double pz, double[] a, double[] b) {
        double dx = b[0] - a[0];
        double dz = b[2] - a[2];
        double length = dx * dx + dz * dz;
        double t = length < EPSILON
                ? 0.0D
                : Math.max(0.0D, Math.min(1.0D,
                        ((px - a[0]) * dx + (pz - a[2]) * dz) / length));
        double ex = a[0] + t * dx - px;
        double ez = a[2] + t * dz - pz;
        return Math.sqrt(ex * ex + ez * ez);
    }

    /**
     * Chooses the metadata of the best-scoring quadrant or slope placement.
     */
    public static int placement(boolean sloped, int clickedSide, double x, double z,
                                Neighbor[] neighbors, int stacked,
                                double playerX, double playerZ) {
        // Twelve candidates: the four turns at each depth 0–2; for slopes the depth becomes the
        // inverted/far flags.
        List<CornerGlassGeometry> candidates = new ArrayList<>();
        for (int depth = 0; depth < 3; depth++) {
            for (int turn = 0; turn < 4; turn++) {
                candidates.add(new CornerGlassGeometry(turn, depth, sloped));
            }
        }
        return choose(candidates, clickedSide, x, z, neighbors,
                stacked, playerX, playerZ);
    }

    public static int placementDiagonal(int mode, int clickedSide, double x, double z,
                                        Neighbor[] neighbors, int stacked,
                                        double playerX, double playerZ) {
        List<CornerGlassGeometry> candidates = new ArrayList<>();
        // All sixteen metadata values: every turn with each inverted/far combination at the given
        // mode.
        for (int meta = 0; meta < 16; meta++) {
            candidates.add(diagonal(mode, meta));
        }
        return choose(candidates, clickedSide, x, z, neighbors,
                stacked, playerX, playerZ);
    }

    /**
     * Joining on the clicked side adds 100, each other joined side 10 and matching stacked 5, so a
     * candidate joining the clicked side and one more starts at 110 before penalties; ties within
     * EPSILON keep the earlier candidate. neighbors needs four entries and candidates at least
     * one.
     */
    private static int choose(List<CornerGlassGeometry> candidates, int clickedSide,
                              double x, double z,
                              Neighbor[] neighbors, int stacked,
                              double playerX, double playerZ) {
        // Hits outside the block are pulled onto its edge before measuring.
        x = Math.max(0.0D, Math.min(1.0D, x));
        z = Math.max(0.0D, Math.min(1.0D, z));
        double[] a = new double[3];
        double[] b = new double[3];
        int found = candidates.get(0).metadata();
        double best = Double.NEGATIVE_INFINITY;
        for (CornerGlassGeometry candidate : candidates) {
            double score = 0.0D;
            boolean clicked = false;
            for (int side = 0; side < 4; side++) {
                if (candidate.joins(side, neighbors[side])) {
                    score += side == clickedSide ? 100.0D : 10.0D;
                    clicked |= side == clickedSide;
                }
            }
            if (candidate.metadata() == stacked) {
                score += 5.0D;
            }
            // The midplane's two ends at mid-height; for a turn-0 straight panel with centre c
            // they are (0, c) and (c, 0) in x and z.
            candidate.project(0.0D, 0.5D, 0.5D, a);
            candidate.project(1.0D, 0.5D, 0.5D, b);
            double mx = (a[0] + b[0]) / 2.0D - playerX;
            double mz = (a[2] + b[2]) / 2.0D - playerZ;
            double cx = 0.5D - playerX;
            double cz = 0.5D - playerZ;
            // Negative when the panel's midpoint is nearer the player than the block centre is.
            double player = Math.sqrt(mx * mx + mz * mz)
                    - Math.sqrt(cx * cx + cz * cz);
            // The conditional covers the whole sum: with the clicked side joined only the player
            // term counts, favouring the panel on the player's side; otherwise the hit's distance
            // from the panel dominates and the player term only breaks near-ties.
            score -= clicked ? player : segmentDistance(x, z, a, b)
                    + 0.001D * player;
            if (score > best + EPSILON) {
                best = score;
                found = candidate.metadata();
            }
        }
        return found;
    }

    /** Baked in local coordinates, then rotated with the visible vertices. */
    public <T> List<T> collision(SpaceDoorBounds.Factory<T> factory) {
        // One row for straight panels or sixteen for slopes, each split into columns 1/16 wide in
        // local x.
        List<T> result = new ArrayList<>();
        double[] a = new double[3];
        double[] b = new double[3];
        int rows = sloped ? 16 : 1;
        for (int row = 0; row < rows; row++) {
            double y0 = height(row / (double) rows);
            double y1 = height((row + 1D) / rows);
            // min is the inner face's nearest reach and max the outer face's farthest over the
            // row, so the boxes cover the slanted face across the whole row.
            double min = Math.min(distance(y0, 0.5D - HALF_THICKNESS),
                    distance(y1, 0.5D - HALF_THICKNESS));
            double max = Math.max(distance(y0, 0.5D + HALF_THICKNESS),
                    distance(y1, 0.5D + HALF_THICKNESS));
            // In column x0–x1 the band between x + z = min and x + z = max spans z from min − x1
            // to max − x0, clamped to the block; with midplane 0.5, min 0.375 and max 0.625,
            // column 0 covers z 0.3125–0.625. Columns stop once x0 reaches max.
            for (int col = 0; col < 16; col++) {
                double x0 = col / (double) STEPS;
                double x1 = Math.min(Math.min(1.0D, max),
                        (col + 1D) / STEPS);
                if (x1 <= x0 + EPSILON) {
                    break;
                }
                double z0 = Math.max(0.0D, min - x1);
                double z1 = Math.min(1.0D, max - x0);
                if (z1 <= z0 + EPSILON) {
                    continue;
                }
                // Rotation can swap which corner is smaller, so the box is rebuilt from per-axis
                // minimum and maximum.
                rotate(x0, y0, z0, turn, a);
                rotate(x1, y1, z1, turn, b);
                result.add(factory.create(Math.min(a[0], b[0]), y0,
                        Math.min(a[2], b[2]), Math.max(a[0], b[0]), y1,
                        Math.max(a[2], b[2])));
            }
        }
        return Collections.unmodifiableList(result);
    }

    /** Returns the overall bounds before per-column collision clipping. */
    public <T> T bounds(SpaceDoorBounds.Factory<T> factory) {
        // Local box from the corner to the outer face's greatest reach at low or high, capped at
        // 1, in both x and z, then rotated like collision.
        double max = Math.min(1.0D, Math.max(distance(low,
                0.5D + HALF_THICKNESS), distance(high, 0.5D + HALF_THICKNESS)));
        double[] a = new double[3];
        double[] b = new double[3];
        rotate(0.0D, low, 0.0D, turn, a);
        rotate(max, high, max, turn, b);
        return factory.create(Math.min(a[0], b[0]), low,
                Math.min(a[2], b[2]), Math.max(a[0], b[0]), high,
                Math.max(a[2], b[2]));
    }
}
