/*
 * Holds validated overlay records in flat int arrays and draws them onto a map canvas. Circles are
 * x, z, signed radius triples, players are x, z pairs and radars are x, z, radius triples. The
 * constructor checks every record before storing it. The draw methods map world positions to
 * canvas pixels around a view centre and scale, and hand each visible piece to a caller-supplied
 * Segment. Each circle is drawn as 128 chords from precomputed sine and cosine tables. Every chord
 * and radar sweep passes through clip, which trims it to the map rectangle.
 */
package com.evmevel.navigation;

/**
 * Bounded overlay drawn above the navigation map: transmission-range circles,
 * player positions and radar rings with their sweeps.
 */
public final class NavigationOverlay {

    public static final int MAX_CIRCLES = 64;
    public static final int MAX_PLAYERS = 64;
    public static final int MAX_BYTES = 2051;
    /**
     * Built through the two-argument constructor, so its radar array is empty as well.
     */
    public static final NavigationOverlay EMPTY =
            new NavigationOverlay(new int[0], new int[0]);
    private static final int ARRAY_OUTER = -523549615;
    private static final int ARRAY_INNER = -231292;
    private static final int ARRAY_SWEEP = -21839;
    private static final int DISH_OUTER = -534143828;
    private static final int DISH_INNER = -9376527;
    private static final int DISH_SWEEP = -4326145;

    /** Encodes a circle radius; a sentinel radius is stored negative. */
    public static int encodeRadius(int radius, boolean sentinel) {
        // Example: a sentinel radius of 500 is stored as -500, and the constructor still refuses a
        // stored 0.
        return sentinel ? -radius : radius;
    }

    /** Each circle is x, z, encoded world radius (negative means Sentinel). */
    public final int[] circles;
    /** Each player is a bounded map x, z position. */
    public final int[] players;
    /**
     * Each radar is x, z, radius; 128 marks a Sentinel radar, 256 a survey
     * radar.
     */
    public final int[] radars;

    public NavigationOverlay(int[] circles, int[] players) {
        this(circles, players, new int[0]);
    }

    public NavigationOverlay(int[] circles, int[] players, int[] radars) {
        // Each array must hold whole records. Circles and radars may each hold at most 64 triples
        // (192 ints), and players at most 64 pairs (128 ints).
        if (circles.length % 3 != 0 || circles.length > MAX_CIRCLES * 3 ||
                players.length % 2 != 0 || players.length > MAX_PLAYERS * 2
                || radars.length % 3 != 0
                || radars.length > 192) {
            throw new IllegalArgumentException("Navigation overlay bounds");
        }
        for (int i = 0; i < circles.length; i += 3) {
            // position throws unless NavigationMap.bound leaves both coordinates unchanged.
            position(circles[i], circles[i + 1]);
            // The radius magnitude must lie in 1..10000; only its sign carries the sentinel flag.
            if (circles[i + 2] < -10000
                    || circles[i + 2] == 0
                    || circles[i + 2] > 10000) {
                throw new IllegalArgumentException("Navigation circle radius");
            }
        }
        for (int i = 0; i < players.length; i += 2) {
            position(players[i], players[i + 1]);
        }
        for (int i = 0; i < radars.length; i += 3) {
            position(radars[i], radars[i + 1]);
            int radius = radars[i + 2];
            // Only the two standalone radar radii are accepted, and drawRadar relies on this to
            // choose colours and sweep periods.
            if (radius != NavigationRange.SENTINEL_RADAR_RADIUS
                    && radius != NavigationRange.SURVEY_RADAR_RADIUS) {
                throw new IllegalArgumentException("Navigation radar radius");
            }
        }
        this.circles = circles;
        this.players = players;
        this.radars = radars;
    }

    private static void position(int x, int z) {
        if (NavigationMap.bound(x) != x || NavigationMap.bound(z) != z) {
            throw new IllegalArgumentException("Navigation overlay position");
        }
    }

    /**
     * Counts zoom from the opposite end of SPANS. If SPANS had 5 entries, zoom 0 would read "Zoom
     * 5/5" and zoom 4 "Zoom 1/5".
     */
    public static String zoomLabel(int zoom) {
        return "Zoom " + (NavigationMap.SPANS.length-zoom) + "/" +
                NavigationMap.SPANS.length;
    }

    /** True when a point with the given radius may reach the visible map area. */
    public static boolean visible(NavigationCanvas c, double x, double z,
                                  double scale, double px, double pz,
                                  double radius) {
        // Compares world distances from the view centre (x, z) to the point (px, pz) against half
        // the visible extent in world units plus the radius. Example: width 200 at scale 2 gives a
        // half-width of 200; a point 250 away with radius 60 still counts as visible.
        return Math.abs(px - x) <= c.width * scale / 2 + radius
                && Math.abs(pz - z) <= (c.mapBottom - c.mapTop) * scale / 2
                + radius;
    }

    /**
     * Receives canvas-space endpoints already clipped to the map area, together with one of the
     * overlay's colour constants.
     */
    public interface Segment {
        void draw(double x0, double y0, double x1, double y1, int color);
    }

    private static final int STEPS = 128;

    /**
     * STEPS + 1 entries let chord i read index i + 1. The last chord reads index 128, which is
     * angle 2π, so the circle closes.
     */
    private static final double[] COS = new double[STEPS + 1];
    private static final double[] SIN = new double[STEPS + 1];
    static {
        for (int i = 0; i <= STEPS; i++) {
            COS[i] = Math.cos(i * 2.0 * Math.PI / STEPS);
            SIN[i] = Math.sin(i * 2.0 * Math.PI / STEPS);
        }
    }

    public void drawCircles(NavigationCanvas c, double x, double z,
                            double scale, Segment segment) {
        // The view centre maps to (width / 2, middle); dividing world offsets by scale turns them
        // into pixels. Example: a circle 100 units east at scale 2 lands 50 px right of centre.
        double middle = (c.mapTop + c.mapBottom) / 2;
        for (int i = 0; i < circles.length; i += 3) {
            int radius = circles[i + 2];
            // A negative encoded radius selects the ARRAY colour; its magnitude gives the size.
            circle(c, c.width / 2.0 + (circles[i] - x) / scale,
                    middle + (circles[i + 1] - z) / scale,
                    Math.abs(radius) / scale,
                    radius < 0 ? ARRAY_OUTER : DISH_OUTER, segment);
        }
    }

    /**
     * Radar rings and revolving sweeps are drawn on the overlay only; the
     * sweep phase follows the given tick count.
     */
    public void drawRadar(NavigationCanvas c, double x, double z,
                          double scale, double ticks, Segment ring,
                          Segment sweep) {
        if (radars.length == 0) return;
        double mid = (c.mapTop + c.mapBottom) / 2;
        // angle = ticks * 2π / period, so each radar type completes one turn every period ticks.
        // The period comes from NavigationSurface keyed by the radar radius.
        double surveyAngle = ticks * Math.PI * 2
                / NavigationSurface.period(NavigationRange.SURVEY_RADAR_RADIUS);
        double sentinelAngle = ticks * Math.PI * 2
                / NavigationSurface.period(NavigationRange.SENTINEL_RADAR_RADIUS);
        // sin, -cos makes the sweep point straight up at angle 0 and turn clockwise on screen,
        // because canvas y grows downward. At π/2 the direction is (1, 0).
        double surveyX = Math.sin(surveyAngle);
        double surveyY = -Math.cos(surveyAngle);
        double sentinelX = Math.sin(sentinelAngle);
        double sentinelY = -Math.cos(sentinelAngle);
        for (int i = 0; i < radars.length; i += 3) {
            int radarRadius = radars[i + 2];
            double radius = radarRadius / scale;
            boolean sentinel = radarRadius
                    == NavigationRange.SENTINEL_RADAR_RADIUS;
            double dx = radius * (sentinel ? sentinelX : surveyX);
            double dy = radius * (sentinel ? sentinelY : surveyY);
            double cx = c.width / 2.0 + (radars[i] - x) / scale;
            double cy = mid + (radars[i + 1] - z) / scale;
            // Skips radars whose bounding box misses the map band. circle makes the same test, but
            // the sweep below would otherwise still be clipped and drawn.
            if (cx + radius < 0 || cx - radius > c.width
                    || cy + radius < c.mapTop || cy - radius > c.mapBottom) continue;
            circle(c, cx, cy, radius, sentinel ? ARRAY_INNER : DISH_INNER, ring);
            // The sweep runs from the centre to the rim along the current phase direction and is
            // clipped like any chord.
            clip(c, cx, cy, cx + dx, cy + dy, sentinel ? ARRAY_SWEEP : DISH_SWEEP,
                    sweep);
        }
    }

    private static void circle(NavigationCanvas c, double cx, double cy,
                               double radius, int color, Segment segment) {
        // Bounding-box rejection: the circle lies wholly left, right, above or below the map area.
        if (cx+radius < 0 || cx-radius > c.width ||
                cy+radius < c.mapTop || cy-radius > c.mapBottom) return;

        // Skip circles that fully enclose the visible map area.
        double farX = Math.max(Math.abs(cx), Math.abs(cx-c.width));
        double farY = Math.max(Math.abs(cy-c.mapTop),
                Math.abs(cy-c.mapBottom));
        // farX and farY reach the farthest map corner. If the radius exceeds that distance, every
        // corner is inside the circle and no chord can cross the view. Squared values avoid a
        // square root. Example: map 0..100 square centred at (50, 50) gives a corner distance of
        // about 70.7, so radius 80 draws nothing.
        if (farX*farX+farY*farY < radius*radius) return;

        // Chord i joins the points at angles i and i + 1 steps.
        for (int i = 0; i < STEPS; i++) {
            clip(c, cx + radius * COS[i], cy + radius * SIN[i],
                    cx + radius * COS[i + 1], cy + radius * SIN[i + 1],
                    color, segment);
        }
    }

    /**
     * Parametric clipping: the segment is x + dx*t, y + dy*t for t in [0, 1], trimmed to 0..width
     * horizontally and mapTop..mapBottom vertically.
     */
    private static void clip(NavigationCanvas c, double x, double y,
                             double endX, double endY, int color,
                             Segment segment) {
        double dx = endX - x, dy = endY - y;
        // An axis-parallel segment lying outside its slab can never enter. Otherwise a zero delta
        // sets that slab's parameters to 0 and 1 so it does not limit t.
        if ((dx == 0 && (x < 0 || x > c.width)) ||
                (dy == 0 && (y < c.mapTop || y > c.mapBottom))) return;

        // l, r, t and b are the t values where the line meets each edge. The smaller of each pair
        // is the entry and the larger is the exit.
        double l = dx == 0 ? 0 : -x/dx*1;
        double r = dx == 0 ? 1 : (c.width-x)/dx*1;
        double t = dy == 0 ? 0 : (c.mapTop-y)/dy*1;
        double b = dy == 0 ? 1 : (c.mapBottom-y)/dy*1;

        // Example: x = -10, endX = 10, width 100 gives l = 0.5 and r = 5.5. With y inside the
        // band, start = 0.5 and end = 1, so the drawn piece runs from x = 0 to x = 10.
        double start = Math.max(0, Math.max(
                Math.min(l, r), Math.min(t, b)));
        double end = Math.min(1, Math.min(
                Math.max(l, r), Math.max(t, b)));

        // start < end rejects segments that miss the rectangle or only touch it at one point.
        if (start < end) segment.draw(
                x + dx*start, y + dy*start,
                x + dx*end, y + dy*end, color);
    }
}
