/*
 * Builds and caches hex and square tank geometry: fluid cross-sections cut to a fill level, and
 * whole static meshes. fluidOutline bisects a clip height until the clipped polygon's area matches
 * amount / capacity, then keeps the result in an access-ordered map that is trimmed to an
 * estimated byte budget. template builds a shell mesh (casing, liner, window reveals, caps) and a
 * separate glass mesh from edge walls, which are split into sprite-sized segments when tiled. It
 * caches the result in a fixed array that is emptied whenever the static budget would overflow.
 * Meshes hand their quads to a Sink, and fluidOutline, template, clear and the counters all
 * synchronize on the cache.
 */
package com.evmevel.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Bounded static and counted-fluid tank geometry. The static template field
 * has at most 36 entries.
 */
public final class HexTankGeometryCache {
    /**
     * The axis constants also serve as orientation codes: orient permutes vertex coordinates for X
     * and Z and leaves Y as is, and template accepts only 0 to 2.
     */
    static final int X = 0;
    static final int Y = 1;
    static final int Z = 2;

    /**
     * Material codes are passed through to Sink.beginQuad; PORT tags the outer end caps and GLASS
     * the window panes.
     */
    static final int CASING = 0;
    static final int LINER = 1;
    static final int PORT = 2;
    static final int GLASS = 3;

    /**
     * Both budgets are compared with estimates from retainedBytes plus per-entry overheads, not
     * measured heap sizes; the outline budget drives LRU eviction and the static budget triggers a
     * full template flush.
     */
    static final long MAX_OUTLINE_BYTES = 64L * 1024L;
    static final long MAX_STATIC_BYTES = 2L * 1024L * 1024L;

    /**
     * This is half the height of a regular hexagon with side 0.5, so HEX is regular and centred on
     * (0.5, 0.5); e.g. the edge from (0.75, 0.067) to (1.0, 0.5) has length sqrt(0.0625 + 0.1875)
     * = 0.5.
     */
    private static final double H = Math.sqrt(3.0) / 4.0;

    /**
     * The liner sits at 0.9 of the casing's size about the centre, between heights 0.04 and 0.96.
     */
    private static final double INNER = 0.9;
    private static final double FLOOR = 0.04;
    private static final double CEILING = 0.96;
    /**
     * Both outlines list (x, z) vertices in a loop, and edge i runs from vertex i to vertex i + 1
     * with wrap-around; the window and normal code depend on this order.
     */
    private static final double[][] HEX = {
            {0.25, 0.5 - H}, {0.75, 0.5 - H}, {1.0, 0.5},
            {0.75, 0.5 + H}, {0.25, 0.5 + H}, {0.0, 0.5}
    };
    private static final double[][] BLOCK = {{0.0, 0.0}, {1.0, 0.0}, {1.0, 1.0}, {0.0, 1.0}};

    private final int capacity;
    /**
     * Access order makes iteration start at the least recently read entry, which is the one
     * fluidOutline evicts first.
     */
    private final LinkedHashMap<Integer, Outline> outlines = new LinkedHashMap<>(16, 0.75F, true);
    private final Template[] templates = new Template[36];
    /**
     * These are running totals of estimated bytes held by each cache; the build counters count
     * cache misses.
     */
    private long outlineBytes;
    private long staticBytes;
    private long outlineBuilds;
    private long templateBuilds;

    /**
     * The upper bound keeps the largest outline key, capacity - 1 + capacity + 1 = 2 * capacity,
     * inside int range.
     */
    public HexTankGeometryCache(int capacity) {
        if (capacity <= 0 || capacity > 1073741822)
            throw new IllegalArgumentException("tank capacity");
        this.capacity = capacity;
    }

    /**
     * Immutable polygon stored as interleaved x, z pairs; size returns the vertex count.
     */
    public static final class Outline {
        private final double[] points;

        private Outline(double[][] points) {
            this.points = new double[points.length * 2];
            for (int i = 0; i < points.length; i++) {
                this.points[i * 2] = points[i][0];
                this.points[i * 2 + 1] = points[i][1];
            }
        }

        public int size() { return points.length / 2; }
        public double x(int index) { return points[index * 2]; }
        public double z(int index) { return points[index * 2 + 1]; }
        double[][] copy() {
            double[][] result = new double[size()][2];
            for (int i = 0; i < result.length; i++) {
                result[i][0] = x(i);
                result[i][1] = z(i);
            }
            return result;
        }

        /**
         * Estimated as a fixed header plus 8 bytes per stored double, e.g. a 4-vertex outline
         * counts 64 + 8 * 8 = 128 bytes.
         */
        private long retainedBytes() {
            return 64L + 8L * points.length;
        }
    }

    /**
     * Holds four vertices of five doubles each (x, y, z, u, v); positions are passed through
     * orient here, while the normal is stored exactly as given.
     */
    private static final class Quad {
        final int material;
        final int color;
        final boolean diffuse;
        final float nx, ny, nz;
        private final double[] vertices;

        Quad(int material, int color, boolean diffuse, float[] normal,
             double[][] positions, double[][] uvs, int orientation) {
            this.material = material;
            this.color = color;
            this.diffuse = diffuse;
            this.nx = normal[0];
            this.ny = normal[1];
            this.nz = normal[2];
            vertices = new double[20];
            for (int i = 0; i < 4; i++) {
                double[] point = orient(positions[i], orientation);
                int offset = i * 5;
                vertices[offset] = point[0];
                vertices[offset + 1] = point[1];
                vertices[offset + 2] = point[2];
                vertices[offset + 3] = uvs[i][0];
                vertices[offset + 4] = uvs[i][1];
            }
        }
    }

    public static final class Mesh {
        private final Quad[] quads;

        private Mesh(List<Quad> quads) {
            this.quads = quads.toArray(new Quad[0]);
        }

        int vertexCount() { return quads.length * 4; }

        /**
         * A flat estimate of 256 bytes per quad plus a header, not counted from the arrays.
         */
        long retainedBytes() {
            return 64L + 256L * quads.length;
        }

        /**
         * For each quad the sink gets one beginQuad call followed by exactly four vertex calls, in
         * stored order.
         */
        public void emit(Sink sink) {
            for (Quad quad : quads) {
                sink.beginQuad(quad.material, quad.color, quad.diffuse,
                        quad.nx, quad.ny, quad.nz);
                for (int i = 0; i < quad.vertices.length; i += 5)
                    sink.vertex(quad.vertices[i], quad.vertices[i + 1], quad.vertices[i + 2],
                            quad.vertices[i + 3], quad.vertices[i + 4]);
            }
        }
    }

    public static final class Template {
        public final Mesh shell;
        public final Mesh windows;

        private Template(Mesh shell, Mesh windows) {
            this.shell = shell;
            this.windows = windows;
        }

        long retainedBytes() {
            return 64L + shell.retainedBytes() + windows.retainedBytes();
        }
    }

    /**
     * Full tanks share these two preallocated outlines, so they never enter the LRU map or its
     * byte count.
     */
    public static Outline fullOutline(boolean block) {
        return FULL[block ? 1 : 0];
    }

    public synchronized Outline fluidOutline(boolean block, int amount) {
        // Amounts outside 0..capacity are clamped rather than rejected.
        int clamped = Math.max(0, Math.min(capacity, amount));
        if (clamped == capacity) return fullOutline(block);
        // Hex and block keys occupy disjoint ranges: hex uses 0..capacity - 1, and block adds
        // capacity + 1.
        int key = clamped + (block ? capacity + 1 : 0);
        Outline cached = outlines.get(key);
        if (cached != null) return cached;

        // Binary search for the surface level: area below a level grows with the level, so after
        // 40 halvings the interval is narrower than 2^-40. For a block at half capacity the level
        // converges to 0.5 and the outline becomes (0,0), (1,0), (1,0.5), (0,0.5).
        double[][] full = block ? BLOCK : HEX;
        double target = (double) clamped / capacity;
        double low = 0.0;
        double high = 1.0;
        double fullArea = area(full);
        for (int i = 0; i < 40; i++) {
            double mid = (low + high) / 2.0;
            // At amount 0 this comparison never holds, so high halves each time and the level
            // sinks to near the bottom.
            if (area(below(full, mid)) < fullArea * target) low = mid;
            else high = mid;
        }
        Outline built = new Outline(below(full, (low + high) / 2.0));
        outlineBuilds++;
        // The 96 bytes cover the map entry and key; eviction subtracts the same figure, so
        // outlineBytes stays in step with the map.
        long added = 96L + built.retainedBytes();
        Iterator<Map.Entry<Integer, Outline>> iterator = outlines.entrySet().iterator();
        // Least recently used entries are evicted until the new one fits or the map is empty; an
        // entry larger than the budget is still stored.
        while (outlineBytes + added > MAX_OUTLINE_BYTES && iterator.hasNext()) {
            outlineBytes -= 96L + iterator.next().getValue().retainedBytes();
            iterator.remove();
        }
        // The key was just found absent, so put always adds a new entry here.
        outlines.put(key, built);
        outlineBytes += added;
        return built;
    }

    public synchronized Template template(boolean block, int orientation, boolean tiled, int rings) {
        // Only these 2 * 3 * 2 * 3 = 36 combinations are valid, which matches the template array
        // length.
        if (orientation < 0 || orientation > 2 || rings < 1 || rings > 3)
            throw new IllegalArgumentException("tank geometry key");
        // Mixed radix with block, orientation, tiled and rings - 1 as digits; e.g. block true,
        // orientation 2, untiled, 3 rings gives ((1*3+2)*2+0)*3+2 = 32.
        int key = ((((block ? 1 : 0) * 3 + orientation) * 2 + (tiled ? 1 : 0)) * 3 + rings - 1);
        Template existing = templates[key];
        if (existing != null) return existing;

        Template built = build(block, orientation, tiled, rings);
        templateBuilds++;
        long bytes = built.retainedBytes();
        // An overflowing insert does not evict selectively; it drops every cached template and
        // restarts the count.
        if (staticBytes + bytes > MAX_STATIC_BYTES) {
            Arrays.fill(templates, null);
            staticBytes = 0L;
        }
        // A template larger than the whole budget is returned but not cached, so each request
        // rebuilds it.
        if (bytes <= MAX_STATIC_BYTES) {
            templates[key] = built;
            staticBytes += bytes;
        }
        return built;
    }

    /**
     * The build counters are left untouched.
     */
    public synchronized void clear() {
        outlines.clear();
        outlineBytes = 0L;
        Arrays.fill(templates, null);
        staticBytes = 0L;
    }

    synchronized long outlineBytes() { return outlineBytes; }
    synchronized long staticBytes() { return staticBytes; }
    synchronized long outlineBuilds() { return outlineBuilds; }
    synchronized long templateBuilds() { return templateBuilds; }

    /**
     * Shoelace formula; the absolute value makes the result independent of winding, and an empty
     * polygon gives 0.
     */
    private static double area(double[][] polygon) {
        double sum = 0.0;
        for (int i = 0; i < polygon.length; i++) {
            double[] a = polygon[i];
            double[] b = polygon[(i + 1) % polygon.length];
            sum += a[0] * b[1] - b[0] * a[1];
        }
        return Math.abs(sum) * 0.5;
    }

    /**
     * Clips to the half-plane z <= level (second coordinate), keeping vertices on or below it and
     * adding a crossing point on each straddling edge; a level below every vertex gives an empty
     * polygon.
     */
    private static double[][] below(double[][] polygon, double level) {
        List<double[]> result = new ArrayList<>();
        for (int i = 0; i < polygon.length; i++) {
            double[] a = polygon[i];
            double[] b = polygon[(i + 1) % polygon.length];
            boolean aInside = a[1] <= level;
            boolean bInside = b[1] <= level;
            if (aInside) result.add(a.clone());
            if (aInside != bInside) {
                // aInside differs from bInside only when the two z values differ, so the divisor
                // is never zero.
                double t = (level - a[1]) / (b[1] - a[1]);
                result.add(new double[]{a[0] + (b[0] - a[0]) * t, level});
            }
        }
        return result.toArray(new double[0][]);
    }

    /**
     * X maps (x, y, z) to (y, z, x) and Z swaps y and z, turning the vertical axis of geometry
     * built upright into the chosen axis.
     */
    private static double[] orient(double[] value, int orientation) {
        if (orientation == X) return new double[]{value[1], value[2], value[0]};
        if (orientation == Z) return new double[]{value[0], value[2], value[1]};
        return value;
    }

    /**
     * Interpolates a fraction along the edge in the xz plane, then scales the point about the
     * centre; e.g. x = 1.0 at scale 0.9 becomes 0.95.
     */
    private static double[] point(double[][] outline, int edge, double along,
                                  double y, double scale) {
        double[] a = outline[edge];
        double[] b = outline[(edge + 1) % outline.length];
        double x = a[0] + (b[0] - a[0]) * along;
        double z = a[1] + (b[1] - a[1]) * along;
        return new double[]{0.5 + (x - 0.5) * scale, y, 0.5 + (z - 0.5) * scale};
    }

    private static double[] window(double[][] outline, int edge, int orientation) {
        // The edges parallel to x (0 and 2 on the square, 0 and 3 on the hexagon) get no window
        // unless the tank is upright.
        boolean longDirect = outline.length == 4
                ? edge == 0 || edge == 2
                : edge == 0 || edge == 3;
        if (orientation != Y && longDirect) return null;
        double[] a = outline[edge];
        double[] b = outline[(edge + 1) % outline.length];
        double length = Math.hypot(b[0] - a[0], b[1] - a[1]);
        // Half the window width is 2/16 in world units, converted to a fraction of the edge. A hex
        // edge of 0.5 gives an opening from 0.25 to 0.75, and a block edge of 1 gives 0.375 to
        // 0.625; height is always 6/16 to 10/16.
        double half = (2.0 / 16.0) / length;
        return new double[]{0.5 - half, 0.5 + half, 6.0 / 16.0, 10.0 / 16.0};
    }

    /**
     * Builds a non-diffuse quad with a fixed upward normal; top faces get planar UVs from their x
     * and z, others the whole 0..16 sprite.
     */
    private static void quad(List<Quad> quads, int material, int color,
                             double[][] vertices, int orientation, boolean topFace) {
        double[][] uvs = topFace
                ? new double[4][2]
                : new double[][]{{0, 0}, {0, 16}, {16, 16}, {16, 0}};
        if (topFace) {
            for (int i = 0; i < 4; i++) {
                // UVs come from the unoriented positions, so a cap's texture follows its outline
                // whatever the orientation.
                uvs[i][0] = vertices[i][0] * 16.0;
                uvs[i][1] = vertices[i][2] * 16.0;
            }
        }
        quads.add(new Quad(material, color, false, new float[]{0.0F, 1.0F, 0.0F}, vertices, uvs, orientation));
    }

    private static void side(double[][] outline, List<Quad> quads, int material,
                             int color, int edge, double from, double to,
                             double bottom, double top, double scale, int orientation) {
        // The vertex order top-from, bottom-from, bottom-to, top-to matches casingSegment.
        quad(quads, material, color, new double[][]{
                point(outline, edge, from, top, scale),
                point(outline, edge, from, bottom, scale),
                point(outline, edge, to, bottom, scale),
                point(outline, edge, to, top, scale)
        }, orientation, false);
    }

    /**
     * Fans the polygon from its vertex average: each edge yields one quad whose first and last
     * vertices both sit at the centre, forming a triangle.
     */
    private static void cap(double[][] outline, List<Quad> quads, int material,
                            double y, double scale, int orientation) {
        double centerX = 0.0;
        double centerZ = 0.0;
        for (double[] point : outline) {
            centerX += point[0];
            centerZ += point[1];
        }
        centerX = 0.5 + (centerX / outline.length - 0.5) * scale;
        centerZ = 0.5 + (centerZ / outline.length - 0.5) * scale;
        for (int i = 0; i < outline.length; i++) {
            quad(quads, material, 0xFFFFFF, new double[][]{
                    {centerX, y, centerZ},
                    point(outline, i, 0.0, y, scale),
                    point(outline, i, 1.0, y, scale),
                    {centerX, y, centerZ}
            }, orientation, true);
        }
    }

    private static double[] casingUV(double[][] outline, int edge, double along,
                                     double y, boolean tiled, double scale) {
        double[] a = outline[edge];
        double[] b = outline[(edge + 1) % outline.length];
        double length = Math.hypot(b[0] - a[0], b[1] - a[1]);
        // Untiled u spans the sprite once per edge, while tiled u grows by 16 per unit of scaled
        // edge length; v runs from 16 at the bottom to 0 at the top.
        double x = along * (tiled ? length * scale : 1.0);
        return new double[]{x * 16.0, (1.0 - y) * 16.0};
    }

    private static void casingSide(double[][] outline, List<Quad> quads, int material,
                                   int edge, double from, double to, double bottom,
                                   double top, double scale, int orientation,
                                   boolean tiled, double radialMultiplier) {
        double[] a = outline[edge];
        double[] b = outline[(edge + 1) % outline.length];
        double length = Math.hypot(b[0] - a[0], b[1] - a[1]) * scale * radialMultiplier;
        double start = from;
        // Cuts the span at each whole unit of scaled length, so no segment is wider than one
        // sprite. A block edge at scale 1 with 3 rings has length 3 and splits at 1/3 and 2/3,
        // while a hex edge with 3 rings (length 1.5) splits only at 2/3.
        if (tiled && length > 0.0) {
            int next = (int) Math.floor(from * length) + 1;
            for (; next < to * length; next++) {
                double boundary = next / length;
                casingSegment(outline, quads, material, edge, start, boundary, bottom,
                        top, scale, orientation, true, radialMultiplier);
                start = boundary;
            }
        }
        casingSegment(outline, quads, material, edge, start, to, bottom, top,
                scale, orientation, tiled, radialMultiplier);
    }

    private static void casingSegment(double[][] outline, List<Quad> quads, int material,
                                      int edge, double from, double to, double bottom,
                                      double top, double scale, int orientation,
                                      boolean tiled, double radialMultiplier) {
        double[][] positions = {
                point(outline, edge, from, top, scale),
                point(outline, edge, from, bottom, scale),
                point(outline, edge, to, bottom, scale),
                point(outline, edge, to, top, scale)
        };
        double effectiveScale = scale * radialMultiplier;
        double[][] uvs = {
                casingUV(outline, edge, from, top, tiled, effectiveScale),
                casingUV(outline, edge, from, bottom, tiled, effectiveScale),
                casingUV(outline, edge, to, bottom, tiled, effectiveScale),
                casingUV(outline, edge, to, top, tiled, effectiveScale)
        };
        double[] a = outline[edge];
        double[] b = outline[(edge + 1) % outline.length];
        double length = Math.hypot(b[0] - a[0], b[1] - a[1]);
        if (tiled) {
            // The midpoint's unwrapped u picks the tile the segment lies in; subtracting that
            // tile's start brings u back into 0..16, e.g. the span 1/3..2/3 at length 3 runs
            // 16..32 and becomes 0..16.
            double unwrapped = (from + to) * 0.5 * length * scale * radialMultiplier;
            double base = Math.floor(unwrapped) * 16.0;
            for (double[] uv : uvs) uv[0] -= base;
        }
        // Every segment must stay within a single 16x16 sprite
        for (double[] uv : uvs) {
            if (uv[0] < -0.00001 || uv[0] > 16.00001 || uv[1] < -0.00001 || uv[1] > 16.00001)
                throw new IllegalStateException("Tank casing crossed its atlas sprite boundary");
        }
        // (dz, 0, -dx) / length turns the edge direction a quarter in the xz plane, pointing
        // outward for this vertex order, e.g. (0, 0, -1) for the square edge along z = 0; it is
        // then oriented like the positions.
        double[] outward = orient(new double[]{
                (b[1] - a[1]) / length, 0.0, (a[0] - b[0]) / length
        }, orientation);
        quads.add(new Quad(material, 0xFFFFFF, true,
                new float[]{(float) outward[0], (float) outward[1], (float) outward[2]},
                positions, uvs, orientation));
    }

    private static void wall(double[][] outline, List<Quad> quads, int material,
                             int edge, double scale, double bottom, double top,
                             int orientation, boolean tiled, double radialMultiplier) {
        // Without an opening the edge is a single casing side; with one, it is a full-width band
        // below, a full-width band above and one piece on each side of the window.
        double[] opening = window(outline, edge, orientation);
        if (opening == null) {
            casingSide(outline, quads, material, edge, 0, 1, bottom, top,
                    scale, orientation, tiled, radialMultiplier);
            return;
        }
        casingSide(outline, quads, material, edge, 0, 1, bottom, opening[2],
                scale, orientation, tiled, radialMultiplier);
        casingSide(outline, quads, material, edge, 0, 1, opening[3], top,
                scale, orientation, tiled, radialMultiplier);
        casingSide(outline, quads, material, edge, 0, opening[0], opening[2], opening[3],
                scale, orientation, tiled, radialMultiplier);
        casingSide(outline, quads, material, edge, opening[1], 1, opening[2], opening[3],
                scale, orientation, tiled, radialMultiplier);
    }

    /**
     * rings becomes the radial multiplier for the casing only, so it changes just the casing's
     * tiling; the liner is never tiled.
     */
    private static Template build(boolean block, int orientation, boolean tiled, int rings) {
        double[][] outline = block ? BLOCK : HEX;
        List<Quad> shell = new ArrayList<>();
        List<Quad> windows = new ArrayList<>();
        for (int edge = 0; edge < outline.length; edge++) {
            wall(outline, shell, CASING, edge, 1.0, 0.0, 1.0, orientation, tiled, rings);
            wall(outline, shell, LINER, edge, INNER, FLOOR, CEILING, orientation, false, 1.0);
            double[] opening = window(outline, edge, orientation);
            if (opening != null) {
                // Reveal quads join the outer casing at scale 1 to the liner at INNER: two upright
                // jambs at the opening's ends and two horizontal pieces at its bottom and top,
                // tinted 0xB5C2CC.
                for (double end : new double[]{opening[0], opening[1]}) {
                    quad(shell, CASING, 0xB5C2CC, new double[][]{
                            point(outline, edge, end, opening[2], 1.0),
                            point(outline, edge, end, opening[3], 1.0),
                            point(outline, edge, end, opening[3], INNER),
                            point(outline, edge, end, opening[2], INNER)
                    }, orientation, false);
                }
                for (double y : new double[]{opening[2], opening[3]}) {
                    quad(shell, CASING, 0xB5C2CC, new double[][]{
                            point(outline, edge, opening[0], y, 1.0),
                            point(outline, edge, opening[1], y, 1.0),
                            point(outline, edge, opening[1], y, INNER),
                            point(outline, edge, opening[0], y, INNER)
                    }, orientation, false);
                }
                // The glass goes into the separate windows mesh, pushed out to scale 1.0005 so it
                // does not lie in the casing plane.
                side(outline, windows, GLASS, 0xFFFFFF, edge,
                        opening[0], opening[1], opening[2], opening[3], 1.0005, orientation);
            }
        }
        // The outer end caps sit at heights 0 and 1, then the liner floor and ceiling use the
        // inner scale.
        cap(outline, shell, PORT, 0.0, 1.0, orientation);
        cap(outline, shell, PORT, 1.0, 1.0, orientation);
        cap(outline, shell, LINER, FLOOR, INNER, orientation);
        cap(outline, shell, LINER, CEILING, INNER, orientation);
        return new Template(new Mesh(shell), new Mesh(windows));
    }

    /**
     * Receives the quads from Mesh.emit.
     */
    public interface Sink {
        void beginQuad(int material, int color, boolean diffuse, float nx, float ny, float nz);
        void vertex(double x, double y, double z, double u, double v);
    }

    /**
     * Static initialisers run in text order, so this must stay after HEX and BLOCK, or the Outline
     * constructor would receive null arrays.
     */
    private static final Outline[] FULL = {new Outline(HEX), new Outline(BLOCK)};
}
