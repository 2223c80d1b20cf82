package com.evmevel.render;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Pure-math iris shutter model: blade outlines, per-blade opening travel, rasterized masks on a 32 x 32 grid and the
 * collision strips derived from them.
 */
public final class IrisShutter {
    /**
     * Non-instantiable holder of static helpers.
     */
    private IrisShutter() {
    }

    /** Side of the square iris bitmap, in pixels. */
    public static final int SIZE = 32;

    public static final int BLADES = 5;

    /** Continuous frame half-width. */
    public static final double FRAME_FLAT = 14.5;

    /** Blade edge angle at {@code across} (0..1) of its width and {@code radiusFraction} of its length; the blade
     *  wraps backward toward the centre, producing a propeller spiral. */
    public static double angle(double across, double radiusFraction, int blades) {
        // Twist is 0 at both ends of the blade and peaks at 10 degrees at radiusFraction 0.5.
        double twist = Math.toRadians(10) * Math.sin(Math.PI * radiusFraction);
        double planform = 2 * Math.PI / blades;
        // Widens the blade near its outer end.
        double outerInset = Math.toRadians(8) * Math.max(0.0, Math.min(1.0, (radiusFraction - 0.76) / 0.12));
        // For 5 blades at radiusFraction 1: start = -95 degrees, end = 36 + 8 = 44 degrees, and
        // the final 30 degree term is zero.
        double start = Math.toRadians(-95) - twist;
        double end = planform / 2 + twist + outerInset;
        // The trailing term sweeps the inner part back by up to 30 degrees at the centre.
        return start + (end - start) * across
                - Math.toRadians(30) * (1 - radiusFraction);
    }

    /** Frame half-width measured along the diagonals of the octagonal opening. */
    private static final double FRAME_DIAGONAL = FRAME_FLAT * Math.sqrt(2.0);

    /** Distance from the centre to the octagonal frame opening along direction ({@code dx},{@code dy}), in units of
     *  that direction's length. */
    public static double apertureRadius(double dx, double dy) {
        // The octagon is the intersection of the square max(|x|,|y|) <= FRAME_FLAT and the diamond
        // |x|+|y| <= FRAME_DIAGONAL. For (1,0) this gives 14.5 and for (1,1) about 10.25. A zero
        // direction gives positive infinity.
        return Math.min(FRAME_FLAT / Math.max(Math.abs(dx), Math.abs(dy)), FRAME_DIAGONAL / (Math.abs(dx) + Math.abs(dy)));
    }

    /** Whether pixel ({@code x},{@code y}) lies over the housing outside the octagonal aperture. */
    public static boolean framePixel(int x, int y) {
        // Samples the pixel centre relative to the grid centre at 16.
        double dx = Math.abs(x + 0.5 - SIZE / 2.0);
        double dy = Math.abs(y + 0.5 - SIZE / 2.0);
        return Math.max(dx, dy) >= FRAME_FLAT || dx + dy >= FRAME_DIAGONAL;
    }

    /** Static housing bitmap. Frame pixels are rasterized once; the dynamic leaves are ORed over them. */
    private static final int[] FRAME_ROWS = new int[SIZE];
    static {
        // This block must stay after FRAME_DIAGONAL. It is not a compile-time constant, so reading
        // it earlier would see 0.0.
        for (int y = 0; y < SIZE; y++)
            for (int x = 0; x < SIZE; x++)
                if (framePixel(x, y))
                    FRAME_ROWS[y] |= 1 << x;
    }

    /** Housing bitmap row {@code y}. */
    public static int frameRow(int y) {
        return FRAME_ROWS[y];
    }

    /** Number of animation steps from closed to open. */
    public static final int STEPS = 16;

    /** Per-blade opening travel, cached per reduced door shape and blade count, with its rasterized masks per step. */
    public static final class Travel {
        private final double closed;
        private final double[] open;
        private final int[][] phases = new int[STEPS + 1][];

        private Travel(boolean full, int blades, int width, int height) {
            // The closed rotation is slightly negative so the blades overlap a little when shut.
            closed = Math.toRadians(full ? -0.06 : -0.5);
            open = new double[blades];

            double diameter = diameter(full, width, height);
            // For a full 1 x 1 door the diameter is about 1.4213, so flatX = 16 / 1.4213, about
            // 11.26.
            double flatX = full ? SIZE / 2 * width / diameter : FRAME_FLAT;
            double flatY = full ? SIZE / 2 * height / diameter : FRAME_FLAT;
            double pin = pinAngle(blades);
            double axisX = 16.0 * Math.cos(pin);
            double axisY = 16.0 * Math.sin(pin);
            double[] localX = new double[SIZE];
            double[] localY = new double[localX.length];
            // Edges 0..7 run up the leading side, 8..24 cross the outer end and 25..31 return down
            // the trailing side, so 32 points trace a closed outline.
            for (int edge = 0; edge < localX.length; ++edge) {
                int across = perimeterCol(edge);
                int radius = perimeterRow(edge);
                localX[edge] = leafX(across, radius, blades) - axisX;
                localY[edge] = leafY(across, radius, blades) - axisY;
            }

            for (int blade = 0; blade < blades; ++blade) {
                double rotation = 2 * Math.PI * blade / blades;
                double cosine = Math.cos(rotation), sine = Math.sin(rotation);
                double centreX = cosine * axisX - sine * axisY;
                double centreY = sine * axisX + cosine * axisY;
                // Open each blade in 2 degree steps until its outline no longer crosses the aperture.
                int degrees = 2;
                // Stops at 178 degrees at most, so the loop always terminates.
                while (degrees < 180 && intersects(localX, localY, centreX, centreY, rotation + Math.toRadians(degrees),
                        flatX, flatY, full)) {
                    degrees += 2;
                }
                // Adds half a degree of margin and caps at 180. A blade that clears at 40 degrees
                // opens to 40.5 degrees.
                open[blade] = Math.toRadians(Math.min(180.0, degrees + 0.5));
            }
        }

        /** Blade rotation at {@code movement} from 0 (closed) to 1 (open). */
        public double angle(int blade, double movement) {
            // movement is not clamped, so values outside 0..1 extrapolate past closed or open.
            return closed + (open[blade] - closed) * movement;
        }
    }

    private static boolean intersects(double[] localX, double[] localY, double centreX, double centreY, double rotation,
            double flatX, double flatY, boolean full) {
        double cosine = Math.cos(rotation), sine = Math.sin(rotation);
        // Starting from the last point closes the outline back to edge 0.
        double previousX = centreX + cosine * localX[localX.length - 1] - sine * localY[localY.length - 1];
        double previousY = centreY + sine * localX[localX.length - 1] + cosine * localY[localY.length - 1];

        for (int edge = 0; edge < localX.length; ++edge) {
            double currentX = centreX + cosine * localX[edge] - sine * localY[edge];
            double currentY = centreY + sine * localX[edge] + cosine * localY[edge];
            if (crossesAperture(previousX, previousY, currentX, currentY, flatX, flatY, full))
                return true;
            previousX = currentX;
            previousY = currentY;
        }
        return false;
    }

    private static boolean crossesAperture(double x0, double y0, double x1, double y1, double flatX,
            double flatY, boolean full) {
        // If both ends lie beyond the same slab, the segment misses the shape.
        if (outside(x0, x1, flatX) || outside(y0, y1, flatY))
            return false;

        double deltaX = x1 - x0, deltaY = y1 - y0;
        double widthX = Math.abs(deltaY), widthY = Math.abs(deltaX);
        double required = flatX * widthX + flatY * widthY;
        if (!full) {
            if (outside(x0 + y0, x1 + y1, FRAME_DIAGONAL) || outside(x0 - y0, x1 - y1, FRAME_DIAGONAL))
                return false;
            // Support width of the octagon for this edge normal, scaled by the segment length.
            required = FRAME_FLAT * Math.max(widthX, widthY) + (FRAME_DIAGONAL - FRAME_FLAT) * Math.min(widthX, widthY);
        }
        // |d x p0| is the line's distance from the centre times |d|. The line crosses the convex
        // opening when that is within the support width.
        return Math.abs(deltaX * y0 - deltaY * x0) <= required;
    }

    private static boolean outside(double a0, double a1, double limit) {
        // Only a segment with both ends past the same limit is outside. A segment spanning the
        // band is not.
        return a0 > limit && a1 > limit || a0 < -limit && a1 < -limit;
    }

    /**
     * Access-ordered LinkedHashMap acting as an LRU cache capped at 64 entries. A get reorders
     * entries, so every access must hold the class lock.
     */
    private static final Map<Long, Travel> TRAVELS = new LinkedHashMap<Long, Travel>(
            32, 0.75f, true) {
        private static final long serialVersionUID = 1;
        @Override protected boolean removeEldestEntry(Map.Entry<Long, Travel> eldest) {
            return size() > 64;
        }
    };

    public static synchronized Travel travel(boolean full, int blades, int width, int height) {
        // width and height must not both be zero. Equal ratios share one Travel: 4 x 2 and 2 x 1
        // both reduce to 2 x 1.
        int divisor = gcd(width, height);
        width = full ? width / divisor : 1;
        height = full ? height / divisor : 1;
        // Bit 0 holds full, bits 1..3 hold blades - 4, bits 4..35 hold height and bits 36 up hold
        // width. Keys stay distinct only for blades 4..11.
        long key = (long) width << 36 | (long) height << 4 | (blades - 4) << 1 | (full ? 1 : 0);
        Travel cached = TRAVELS.get(key);
        if (cached == null) {
            cached = new Travel(full, blades, width, height);
            TRAVELS.put(key, cached);
        }
        return cached;
    }

    /** Iris footprint at {@code step}: aperture pixels are zero. */
    public static synchronized int[] rows(boolean full, int irisBlades, int step, int doorWidth, int doorHeight) {
        Travel travel = travel(full, irisBlades, doorWidth, doorHeight);
        // Non-full doors rasterize on the unit square and ignore the door size.
        if (!full) {
            doorWidth = 1;
            doorHeight = 1;
        }
        if (travel.phases[step] == null)
            travel.phases[step] = mask(travel, full, irisBlades, step, doorWidth, doorHeight);
        return travel.phases[step];
    }

    /** Local collision strips of the frame or the leaves for one module of a joined door. */
    public static List<LargeDoorGeometry.Box> collision(boolean full, boolean frame, int blades, int step,
            int width, int height, int col, int row, int openingColumns, int openingRows, double depth,
            int facing) {
        List<LargeDoorGeometry.Box> list = new ArrayList<>();
        int doorWidth = width * openingColumns;
        int doorHeight = height * openingRows;
        int diameter = Math.min(doorWidth, doorHeight);
        int[] rows = frame ? null : rows(full, blades, step, doorWidth, doorHeight);
        // A row's bits give one strip per run of set bits. For leaves a zero bit is an open
        // aperture pixel.
        for (int mask = 0, x; mask < SIZE; mask++) {
            int bits = (frame ? frameRow(mask) : rows[mask]);
            if (bits == 0)
                continue;
            double y0 = stripEdge(mask, doorHeight, diameter, full, frame) / openingRows - row, y1 = stripEdge(mask + 1, doorHeight, diameter, full, frame) / openingRows - row;
            for (int bit = 0; bit < SIZE; ) {
                // The post-increment leaves bit one past the run's first pixel, so the run covers
                // pixels bit - 1 up to x.
                if ((bits & 1 << bit++) == 0)
                    continue;
                for (x = bit; x < SIZE && (bits & 1 << x) != 0; x++);
                double x0 = stripEdge(bit - 1, doorWidth, diameter, full, frame) / openingColumns - col, x1 = stripEdge(x, doorWidth, diameter, full, frame) / openingColumns - col;
                // Narrow modules clamp their strips to the unit module.
                if (width < 3) { x0 = Math.max(0, x0); y0 = Math.max(0, y0); x1 = Math.min(1, x1); y1 = Math.min(1, y1); }
                if (x0 < x1 && y0 < y1)
                    LargeDoorGeometry.irisStrip(list, x0, y0, x1, y1, depth, facing);
                // Resumes scanning after the run that was just emitted.
                bit = x;
            }
        }
        return list;
    }

    /** Door-space position of a strip edge, for the fixed frame or for the leaves. */
    private static double stripEdge(int strip, int doorSpan, int diameter, boolean full, boolean frame) {
        // Full doors stretch the leaf grid over the whole span. Otherwise it is a centred square
        // of side diameter.
        return frame ? frameCoordinate(strip, doorSpan, diameter)
                : coordinate(strip, doorSpan, full ? doorSpan : diameter);
    }

    /** Whether door-space point ({@code x},{@code y}) is covered by a blade at {@code step}. */
    public static boolean containsBlade(boolean full, int blades, int step, int doorWidth, int doorHeight, double x, double y) {
        // density converts door units into grid pixels, with the door centre moved to the origin.
        double density = SIZE / diameter(full, doorWidth, doorHeight);
        x = (x - doorWidth * 0.5) * density;
        y = (y - doorHeight * 0.5) * density;
        // 2304 is 48 squared. Points farther than 48 pixels from the centre are rejected before
        // any blade is tested.
        if (x * x + y * y > 2304.0) return false;
        Travel travel = travel(full, blades, doorWidth, doorHeight);
        double pin = pinAngle(blades);
        double pinX = 16.0 * Math.cos(pin);
        double pinY = 16.0 * Math.sin(pin);
        for (int blade = 0; blade < blades; blade++) {
            double blocks = 2 * Math.PI * blade / blades;
            double cb = Math.cos(blocks), sb = Math.sin(blocks);
            // Rotate into the blade's frame, then undo its opening turn about the pin.
            double angle = travel.angle(blade, step / (double) STEPS);
            double ca = Math.cos(angle), sa = Math.sin(angle);
            double localX = cb * x + sb * y - pinX, localY = -sb * x + cb * y - pinY;
            if (insideBlade(pinX + ca * localX + sa * localY, pinY - sa * localX + ca * localY, blades)) return true;
        }
        return false;
    }

    /** Rasterizes frame and blades at {@code step}, sampling pixel centres. */
    private static int[] mask(Travel travel, boolean full, int blades, int step, int doorWidth, int doorHeight) {
        int[] rows = new int[SIZE];
        // Step 0 is fully closed, so every bit is set without rasterizing.
        if (step == 0) {
            Arrays.fill(rows, -1);
            return rows;
        }
        if (!full)
            System.arraycopy(FRAME_ROWS, 0, rows, 0, SIZE);

        double diameter = diameter(full, doorWidth, doorHeight);
        double pin = pinAngle(blades);
        double pivotX = 16.0 * Math.cos(pin);
        double pivotY = 16.0 * Math.sin(pin);
        for (int blade = 0; blade < blades; ++blade) {
            double angle = travel.angle(blade, step / (double) STEPS);
            double ca = Math.cos(angle), sa = Math.sin(angle);
            double blockAngle = 2 * Math.PI * blade / blades;
            double cb = Math.cos(blockAngle), sb = Math.sin(blockAngle);
            for (int y = 0; y < SIZE; ++y) {
                for (int x = 0; x < SIZE; ++x) {
                    // Pixels already covered by the housing or an earlier blade are skipped.
                    if ((rows[y] & 1 << x) != 0) continue;
                    // Pixel centres sit at x - 15.5, stretched by the door aspect for full doors.
                    double px = (x - (SIZE - 1) * 0.5) * doorWidth / diameter;
                    double py = (y - (SIZE - 1) * 0.5) * doorHeight / diameter;
                    // Rotate into the blade's frame relative to its pin, then undo its opening turn.
                    double rotatedX = cb * px + sb * py - pivotX;
                    double rotatedY = -sb * px + cb * py - pivotY;
                    double reverseX = pivotX + ca * rotatedX + sa * rotatedY;
                    double reverseY = pivotY - sa * rotatedX + ca * rotatedY;
                    if (insideBlade(reverseX, reverseY, blades)) rows[y] |= 1 << x;
                }
            }
        }
        return rows;
    }

    /** Whether a blade-space point lies within radius 16 and within the blade's angular span at its radius. */
    private static boolean insideBlade(double x, double y, int blades) {
        double radius = x * x + y * y;
        if (radius > 256.0) return false;
        // radius becomes a 0..1 fraction of the blade length.
        radius = Math.sqrt(radius) / 16.0;
        double centre = angle(0.5, radius, blades);
        // Comparing cosines keeps the test correct across the atan2 wrap. The 1e-8 tolerance keeps
        // points on the blade edge inside.
        return Math.cos(Math.atan2(y, x) - centre)
                >= Math.cos(angle(1.0, radius, blades) - centre) - 1e-8;
    }

    /**
     * Euclid's algorithm. gcd(0, 0) returns 0.
     */
    private static int gcd(int left, int right) { while (right != 0) { int next = left % right; left = right; right = next; } return left; }

    /** Door-space position of leaf grid edge {@code strip}; the outer edges reach the door bounds. */
    public static double coordinate(int strip, double doorSpan, double diameter) {
        // With doorSpan 3 and diameter 2, edge 16 lies at 0.5 + 1 = 1.5, while edges 0 and 32 snap
        // to 0 and 3.
        return strip == 0 ? 0 : strip == SIZE ? doorSpan : (doorSpan - diameter) / 2 + strip * diameter / SIZE;
    }

    /** Door-space position of frame grid edge {@code strip}: each half keeps its rim width, and the centre edge
        sits at the middle of the span. */
    public static double frameCoordinate(int strip, double doorSpan, double diameter) {
        double clear = strip * diameter / SIZE;
        // With doorSpan 3 and diameter 2: edge 8 is at 0.5, edge 16 at 1.5 and edge 24 at 1.5 + 1
        // = 2.5.
        return strip < SIZE / 2 ? clear : strip > SIZE / 2 ? clear + doorSpan - diameter : doorSpan / 2;
    }

    public static double diameter(boolean full, double doorWidth, double doorHeight) {
        // The 1.005 margin lets the circle over a full door's diagonal reach past the corners. A 1
        // x 1 door gives about 1.4213.
        return full ? Math.hypot(doorWidth, doorHeight) * 1.005 : Math.min(doorWidth, doorHeight);
    }

    public static double pinAngle(int blades) {
        return angle(1.0, 1.0, blades);
    }

    public static double leafX(int across, int radius, int blades) {
        // radius 0..8 maps to 0..1 of the length and across 0..16 to 0..1 of the width. The result
        // spans 0..16 pixels.
        return 2 * radius * Math.cos(angle(across / (SIZE / 2.0), radius / (SIZE / 4.0), blades));
    }

    public static double leafY(int across, int radius, int blades) {
        return 2 * radius * Math.sin(angle(across / (SIZE / 2.0), radius / (SIZE / 4.0), blades));
    }

    public static int perimeterCol(int edge) {
        return Math.max(0, Math.min(SIZE / 2, edge - SIZE / 4));
    }

    public static int perimeterRow(int edge) {
        // Rises to 8 over edges 0..8 and falls back to 1 by edge 31.
        return Math.min(SIZE / 4, Math.min(edge, SIZE - edge));
    }
}
