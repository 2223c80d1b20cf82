/*
 * Builds the quad geometry for a round iris shutter and streams it, transformed, into a caller's
 * VertexSink. The housing (front and back rings, inner and outer walls) and a blade mesh for each
 * leaf count from 4 to 8 are precomputed once in static arrays. An instance must be given its size
 * through configure before frame or blades is called, because both depend on the diameter and
 * extents it stores. Each call sets the left/right clip bounds and then runs mesh, which
 * transforms every face into the shared from/to scratch buffers, clips them at the seam when
 * paired, and emits four vertices per quad.
 */
package com.evmevel.render;

import java.util.ArrayList;
import java.util.List;

public final class IrisDoorMesh {
    @FunctionalInterface
    public interface VertexSink {
        void vertex(double x, double y, double z, double u, double v, int shade, float nx, float ny, float nz);
    }

    public enum Artwork {
        DOOR(""),
        WINDOWED("windowed"),
        HAZARD_SHUTTER("hazard_shutter"),
        PRESSURE_SEAL("pressure_seal"),
        SENSOR_INTERLOCK("sensor_interlock"),
        OBSERVATION_WINDOW("observation_window");

        /**
         * Cached so fromChoice does not allocate a new array on each lookup.
         */
        private static final Artwork[] VALUES = values();
        private final String id;
        /**
         * Indexed by leaf count minus 4; DOOR leaves every slot null, WINDOWED uses one name for
         * all five counts, and the rest get a per-count suffix from 4 to 8.
         */
        private final String[] textures = new String[5];

        Artwork(String name) {
            this.id = "iris_blade_" + name;
            if (!name.isEmpty()) {
                for (int i = 0; i < textures.length; i++) {
                    textures[i] = "blade_" + name + ("windowed".equals(name) ? "" : "_" + (i + 4));
                }
            }
        }

        /**
         * The search starts at index 1, so DOOR is never matched by id, and any unknown id, null
         * included, falls back to DOOR.
         */
        public static Artwork fromChoice(String id) {
            for (int i = 1; i < VALUES.length; i++) {
                if (VALUES[i].id.equals(id)) {
                    return VALUES[i];
                }
            }
            return DOOR;
        }

        /**
         * Valid only for count 4 to 8; anything else indexes outside the array. DOOR returns null.
         */
        public String texture(int count) {
            return textures[count - 4];
        }

        /**
         * True for the four artworks that share one fixed UV layout, which is why a single mesh
         * serves them all.
         */
        private boolean template() {
            return this != DOOR && this != WINDOWED;
        }
    }

    private static final Face[] RAIL = housing(false);
    private static final Face[] WALL = housing(true);
    /**
     * Outer index is count minus 4; each entry holds count DOOR leaves, then the WINDOWED mesh at
     * index count, then the shared template mesh at count + 1.
     */
    private static final Face[][][] BLADES = buildBlades();

    /**
     * DOOR leaves differ only in the yaw baked into their UVs. The template slot is built with
     * HAZARD_SHUTTER, but surface tests only template(), so it serves every template artwork.
     */
    private static Face[][][] buildBlades() {
        Face[][][] meshes = new Face[5][][];
        for (int count = 4; count <= 8; count++) {
            Face[][] kinds = new Face[count + 2][];
            for (int leaf = 0; leaf < count; leaf++) {
                kinds[leaf] = blade(count, leaf * 2.0 * Math.PI / count, Artwork.DOOR);
            }
            kinds[count] = blade(count, 0.0, Artwork.WINDOWED);
            kinds[count + 1] = blade(count, 0.0, Artwork.HAZARD_SHUTTER);
            meshes[count - 4] = kinds;
        }
        return meshes;
    }

    /**
     * A tilt of 0.65 degrees about the axis (1, -1, 0); S is its sine split over that axis's two
     * components.
     */
    private static final double COS = Math.cos(Math.toRadians(0.65));
    private static final double S = Math.sin(Math.toRadians(0.65)) / Math.sqrt(2.0);

    /**
     * Scratch polygons holding x, y, z, u and v per vertex; clip ping-pongs between them, and
     * twelve rows leave room for a quad cut by both seam lines.
     */
    private double[][] from = new double[12][5];
    private double[][] to = new double[12][5];
    private double width;
    private double height;
    private double diameter;
    /**
     * Half-width of the frame in the 32-unit-across space, e.g. width 2 with diameter 2 gives 16,
     * the same as the housing's own square.
     */
    private double xExtent;
    private double yExtent;
    private double left;
    private double right;
    private boolean paired;
    private boolean rightHand;
    private boolean full;
    private boolean extendRails;

    public void configure(double width, double height, boolean paired, boolean rightHand, boolean full) {
        this.width = width;
        this.height = height;
        this.paired = paired;
        this.rightHand = rightHand;
        this.full = full;
        this.diameter = IrisShutter.diameter(full, width, height);
        this.xExtent = 16.0 * width / diameter;
        this.yExtent = 16.0 * height / diameter;
    }

    /**
     * Block size of one unit of the 32-unit-across mesh space; mesh uses it to convert blade z,
     * which is in block units, into x/y units.
     */
    public double blockPerPixel() {
        return diameter / 32.0;
    }

    /**
     * When paired, the right-hand half keeps x >= 0 and the left-hand half keeps x <= 0, so the
     * two halves meet at the seam; infinite bounds switch clipping off.
     */
    private void clipAtSeam(double minimum, double maximum) {
        left = paired && rightHand ? 0.0 : minimum;
        right = paired && !rightHand ? 0.0 : maximum;
    }

    /**
     * With extendRails the frame is stretched by framePosition and only the seam clips it;
     * otherwise it is also bounded at plus or minus xExtent.
     */
    public void frame(boolean wall, boolean extendRails, boolean materialOverride, VertexSink sink) {
        this.extendRails = extendRails;
        clipAtSeam(extendRails ? Double.NEGATIVE_INFINITY : -xExtent, extendRails ? Double.POSITIVE_INFINITY : xExtent);
        mesh(wall ? WALL : RAIL, 1.0, 0.0, 0.0, 0.0, materialOverride, sink);
    }

    /**
     * Blades are never bounded except at the seam. width and height are truncated to int before
     * the travel is computed.
     */
    public void blades(Artwork artwork, int count, double progress, VertexSink sink) {
        clipAtSeam(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);
        IrisShutter.Travel travel = IrisShutter.travel(full, count, (int) width, (int) height);
        double pin = IrisShutter.pinAngle(count);
        double px = 16.0 * Math.cos(pin);
        double py = 16.0 * Math.sin(pin);
        double fraction = Math.max(0.0, Math.min(1.0, progress));
        for (int leaf = 0; leaf < count; leaf++) {
            // open swings the leaf about its pin; (dx, dy) is p minus R(open) applied to p, which
            // leaves the pin p fixed.
            double open = travel.angle(leaf, fraction);
            double c = Math.cos(open);
            double s = Math.sin(open);
            // rotate the leaf about its pin rather than the centre
            double dx = px * (1.0 - c) + py * s;
            double dy = py * (1.0 - c) - px * s;
            // The leaf's slot around the circle; the combined rotation passed to mesh is yaw plus
            // open, with the pin offset also turned by yaw.
            double yaw = leaf * 2.0 * Math.PI / count;
            double ca = Math.cos(yaw);
            double sa = Math.sin(yaw);
            // DOOR uses a per-leaf mesh whose UVs match that leaf's yaw; other artworks share one
            // mesh per count.
            int kind = artwork == Artwork.DOOR ? leaf : (artwork == Artwork.WINDOWED ? count : count + 1);
            mesh(BLADES[count - 4][kind], ca * c - sa * s, sa * c + ca * s, ca * dx - sa * dy, sa * dx + ca * dy, false, sink);
        }
    }

    /**
     * Outer-square points (|coordinate| about 16) snap to just inside the extent; with
     * extendRails, inner points shift outward by extent - 16, e.g. extent 24 moves 10 to 18 and 16
     * to 23.955. Zero is left alone so copySign cannot push an axis point to one side.
     */
    private double framePosition(double coordinate, double extent) {
        if (Math.abs(coordinate) > 15.99999) {
            return Math.copySign(extent - 0.045, coordinate);
        }
        return extendRails && coordinate != 0.0 ? coordinate + Math.copySign(extent - 16.0, coordinate) : coordinate;
    }

    private static double[] point(double x, double y, double z, double u, double v) {
        return new double[] {x, y, z, u, v};
    }

    /**
     * The vertex arrays can be shared between neighbouring faces, so they must not be changed
     * after construction.
     */
    private static final class Face {
        final double[][] vertices;
        final double nx;
        final double ny;
        final double nz;

        /**
         * Normal is (b - a) x (d - a), normalised. A fan triangle whose c and d repeat the same
         * point still gets its triangle normal, and a zero-length result falls back to +z.
         */
        Face(double[] a, double[] b, double[] c, double[] d) {
            vertices = new double[][] {a, b, c, d};
            double ax = b[0] - a[0];
            double ay = b[1] - a[1];
            double az = b[2] - a[2];
            double bx = d[0] - a[0];
            double by = d[1] - a[1];
            double bz = d[2] - a[2];
            double x = ay * bz - az * by;
            double y = az * bx - ax * bz;
            double z = ax * by - ay * bx;
            double len = Math.sqrt(x * x + y * y + z * z);
            nx = len == 0.0 ? 0.0 : x / len;
            ny = len == 0.0 ? 0.0 : y / len;
            nz = len == 0.0 ? 1.0 : z / len;
        }
    }

    /**
     * Template artworks map position linearly into one fixed region of a 1024-wide texture. DOOR
     * turns the point by the leaf's yaw and samples a 32-unit image centred on 0.5, so the leaves
     * together show one picture. WINDOWED maps the 16x8 cell grid straight onto the texture.
     */
    private static double[] surface(int col, int row, double z, int count, double yaw, Artwork artwork) {
        double x = IrisShutter.leafX(col, row, count);
        double y = IrisShutter.leafY(col, row, count);
        if (artwork.template()) {
            return point(x, y, z, (316.5 + x * 33.333333333333336) / 1024.0, (458.5 - y * 33.333333333333336) / 1024.0);
        }
        if (artwork == Artwork.DOOR) {
            return point(x, y, z, 0.5 + (x * Math.cos(yaw) - y * Math.sin(yaw)) / 32.0, 0.5 - (x * Math.sin(yaw) + y * Math.cos(yaw)) / 32.0);
        }
        return point(x, y, z, col / 16.0, 1.0 - row / 8.0);
    }

    /**
     * Cells outside the 16x8 grid count as open, so border cells get side walls. The open cells
     * form two 4x3 windows: columns 2-5 and 10-13, rows 3-5.
     */
    private static boolean metal(int col, int row) {
        return col >= 0 && col < 16 && row >= 0 && row < 8
                && ((col < 2 || col >= 6) && (col < 10 || col >= 14) || row < 3 || row >= 6);
    }

    /**
     * Each blade is 0.018 thick, centred on z = 0.
     */
    private static Face[] blade(int count, double yaw, Artwork artwork) {
        boolean window = artwork == Artwork.WINDOWED;
        List<Face> faces = new ArrayList<>();
        // A solid blade is a fan from grid point (11, 6) over 32 perimeter points; each step adds
        // a top triangle, a reversed bottom triangle and a side quad, giving 96 faces.
        if (!window) {
            double[] top = surface(11, 6, 0.009, count, yaw, artwork);
            double[] bottom = surface(11, 6, -0.009, count, yaw, artwork);
            double[] a = surface(0, 0, 0.009, count, yaw, artwork);
            double[] b = surface(0, 0, -0.009, count, yaw, artwork);
            for (int i = 1; i <= 32; i++) {
                int col = IrisShutter.perimeterCol(i);
                int row = IrisShutter.perimeterRow(i);
                double[] nextA = surface(col, row, 0.009, count, yaw, artwork);
                double[] nextB = surface(col, row, -0.009, count, yaw, artwork);
                faces.add(new Face(a, nextA, top, top));
                faces.add(new Face(nextB, b, bottom, bottom));
                faces.add(new Face(b, nextB, nextA, a));
                a = nextA;
                b = nextB;
            }
            return faces.toArray(new Face[0]);
        }
        // The windowed blade is built cell by cell so the window holes stay empty.
        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 16; col++) {
                if (!metal(col, row)) {
                    continue;
                }
                double[][] lo = new double[4][];
                double[][] hi = new double[4][];
                int[] cols = {col, col, col + 1, col + 1};
                int[] rows = {row, row + 1, row + 1, row};
                for (int i = 0; i < 4; i++) {
                    lo[i] = surface(cols[i], rows[i], -0.009, count, yaw, artwork);
                    hi[i] = surface(cols[i], rows[i], 0.009, count, yaw, artwork);
                }
                faces.add(new Face(hi[0], hi[1], hi[2], hi[3]));
                faces.add(new Face(lo[3], lo[2], lo[1], lo[0]));
                // side walls only where the neighbouring cell is open
                boolean[] edge = {!metal(col - 1, row), !metal(col, row + 1), !metal(col + 1, row), !metal(col, row - 1)};
                // Edge i runs from corner i to corner i + 1, which is the side facing neighbour i:
                // left, top, right, bottom.
                for (int i = 0; i < 4; i++) {
                    if (edge[i]) {
                        int j = (i + 1) % 4;
                        faces.add(new Face(lo[i], lo[j], hi[j], hi[i]));
                    }
                }
            }
        }
        return faces.toArray(new Face[0]);
    }

    /**
     * index % 64 steps by pi/32, and the wrap lets index 64 close the ring. The outer radius
     * projects the direction onto the square of half-size 16, e.g. index 8 gives the corner (16,
     * 16).
     */
    private static double[] framePoint(int index, boolean outer, double z) {
        double a = index % 64 * Math.PI / 32.0;
        double dx = Math.cos(a);
        double dy = Math.sin(a);
        // cos(pi/2) is not exactly zero in doubles; snapping makes axis points exactly 0 for the
        // seam clip and framePosition's zero test.
        if (Math.abs(dx) < 1e-12) {
            dx = 0.0;
        }
        if (Math.abs(dy) < 1e-12) {
            dy = 0.0;
        }
        double perimeter = 16.0 / Math.max(Math.abs(dx), Math.abs(dy));
        double radius = outer ? perimeter : IrisShutter.apertureRadius(dx, dy);
        double x = dx * radius;
        double y = dy * radius;
        return point(x, y, z, 0.5 + x / 32.0, 0.5 - y / 32.0);
    }

    /**
     * Either 64 segments of inner and outer walls, or front and back annulus faces at z 0.337 and
     * 0.663; 128 faces each way.
     */
    private static Face[] housing(boolean walls) {
        List<Face> faces = new ArrayList<>();
        for (int i = 0; i < 64; i++) {
            if (walls) {
                for (boolean outer : new boolean[] {false, true}) {
                    faces.add(wall(i, outer));
                }
                continue;
            }
            for (double z : new double[] {0.337, 0.663}) {
                double[] a = framePoint(i, false, z);
                double[] b = framePoint(i, true, z);
                double[] c = framePoint(i + 1, true, z);
                double[] d = framePoint(i + 1, false, z);
                // The front ring uses reversed winding so its normal faces away from the back
                // ring.
                faces.add(z > 0.5 ? new Face(a, b, c, d) : new Face(d, c, b, a));
            }
        }
        return faces.toArray(new Face[0]);
    }

    private static Face wall(int i, boolean outer) {
        double[] a = framePoint(i, outer, 0.337);
        double[] b = framePoint(i + 1, outer, 0.337);
        double[] c = framePoint(i + 1, outer, 0.663);
        double[] d = framePoint(i, outer, 0.663);
        // u repeats every 16 segments, four times around; v spans only a thin band of the texture.
        double u0 = i % 16 / 16.0;
        double u1 = (i % 16 + 1) / 16.0;
        d[3] = u0;
        a[3] = u0;
        c[3] = u1;
        b[3] = u1;
        b[4] = 0.009;
        a[4] = 0.009;
        d[4] = 0.038;
        c[4] = 0.038;
        return new Face(a, b, c, d);
    }

    /**
     * c, s, dx and dy rotate and translate the face in x/y; frame calls pass the identity.
     */
    private void mesh(Face[] faces, double c, double s, double dx, double dy, boolean materialOverride, VertexSink sink) {
        // Blades are recognised by array identity, so only the static RAIL and WALL arrays get
        // frame treatment.
        boolean blade = faces != RAIL && faces != WALL;
        double zToPixels = blade ? S / blockPerPixel() : 0.0;
        double pixelsToZ = S * blockPerPixel();
        for (Face f : faces) {
            for (int i = 0; i < 4; i++) {
                double[] v = f.vertices[i];
                double[] p = from[i];
                double x = v[0];
                double y = v[1];
                double z = v[2];
                if (blade) {
                    // tilt blades slightly about the diagonal so overlapping leaves don't z-fight
                    double shift = (x + y) * ((COS - 1.0) / 2.0) - z * zToPixels;
                    z = 0.5 + z * COS + (x + y) * pixelsToZ;
                    x += shift;
                    y += shift;
                } else {
                    // Frame faces are stretched to the configured extents instead of being tilted.
                    x = framePosition(x, xExtent);
                    y = framePosition(y, yExtent);
                }
                p[0] = dx + c * x - s * y;
                p[1] = dy + s * x + c * y;
                p[2] = z;
                p[3] = v[3];
                p[4] = v[4];
                // Override UVs stretch one image across the whole frame from the stretched
                // position, and give walls v from 0 at the front (z 0.337) to 1 at the back (z
                // 0.663).
                if (faces == RAIL && materialOverride) {
                    p[3] = 0.5 + x / (2.0 * xExtent);
                    p[4] = 0.5 - y / (2.0 * yExtent);
                } else if (faces == WALL && materialOverride) {
                    p[4] = (v[2] - 0.337) / 0.326;
                }
            }
            // Clipping may swap from and to, so from must be read only after these calls.
            int n = 4;
            if (left != Double.NEGATIVE_INFINITY) {
                n = clip(n, left, 1);
            }
            if (right != Double.POSITIVE_INFINITY) {
                n = clip(n, right, -1);
            }

            double fx = f.nx;
            double fy = f.ny;
            double fz = f.nz;
            if (blade) {
                // The same tilt is applied to the normal, without unit conversion, since a normal
                // carries no length.
                double shift = (fx + fy) * ((COS - 1.0) / 2.0) - fz * S;
                fz = fz * COS + (fx + fy) * S;
                fx += shift;
                fy += shift;
            }
            float nx = (float) (c * fx - s * fy);
            float ny = (float) (s * fx + c * fy);
            float nz = (float) fz;
            // n == 4 means no cut was made; n of 0 emits nothing.
            if (n == 4) {
                for (int i = 0; i < 4; i++) {
                    vertex(sink, from[i], nx, ny, nz);
                }
            } else {
                // emit the clipped polygon as a fan of degenerate quads
                for (int i = 2; i < n; i++) {
                    // A clipped polygon of n vertices becomes n - 2 quads, e.g. 5 vertices give 3
                    // quads and 12 vertices.
                    vertex(sink, from[0], nx, ny, nz);
                    vertex(sink, from[i - 1], nx, ny, nz);
                    vertex(sink, from[i], nx, ny, nz);
                    vertex(sink, from[i], nx, ny, nz);
                }
            }
        }
    }

    // Clips the polygon in "from" against the vertical line x = edge, keeping the side given by sign.
    private int clip(int n, double edge, int sign) {
        // A face already fully removed by the first clip stays empty.
        if (n == 0) {
            return 0;
        }
        // Points exactly on the edge count as inside.
        int inside = 0;
        for (int i = 0; i < n; i++) {
            if ((from[i][0] - edge) * sign >= 0.0) {
                inside++;
            }
        }
        // All inside leaves from untouched; none inside returns 0 and drops the face.
        if (inside == n || inside == 0) {
            return inside;
        }
        int count = 0;
        double[] prev = from[n - 1];
        for (int i = 0; i < n; i++) {
            double[] curr = from[i];
            boolean a = (prev[0] - edge) * sign >= 0.0;
            boolean b = (curr[0] - edge) * sign >= 0.0;
            if (a != b) {
                // All five components are interpolated, so UVs follow the cut; e.g. prev x = -2,
                // curr x = 2 and edge 0 give t = 0.5.
                double t = (edge - prev[0]) / (curr[0] - prev[0]);
                double[] cut = to[count++];
                for (int k = 0; k < 5; k++) {
                    cut[k] = prev[k] + t * (curr[k] - prev[k]);
                }
            }
            if (b) {
                System.arraycopy(curr, 0, to[count++], 0, 5);
            }
            prev = curr;
        }
        // The result becomes from, and the old buffer becomes scratch for the next clip.
        double[][] swap = from;
        from = to;
        to = swap;
        return count;
    }

    private static void vertex(VertexSink sink, double[] p, float nx, float ny, float nz) {
        // Faces whose normal lies almost in the x/y plane, the side walls, are drawn darker than
        // faces looking along z.
        int shade = Math.abs(nz) < 0.02 ? 153 : 255;
        sink.vertex(p[0], p[1], p[2], p[3], p[4], shade, nx, ny, nz);
    }
}
