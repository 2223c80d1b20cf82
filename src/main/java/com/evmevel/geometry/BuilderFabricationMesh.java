/*
 * Turns a list of textured triangles into a voxel grid that can be revealed cell by cell, and
 * emits the exposed cube faces as packed vertex data. The Model constructor moves and scales the
 * triangles into grid space. It fills the interior by counting ray crossings along x, then marks
 * and colours surface cells from texture samples. For non-press models it floods colours inward.
 * Finally it ranks solid cells bottom layer first. Callers turn a progress fraction into a cell
 * count with count and pass that count to build, which reads rank to decide which faces are
 * exposed.
 */
package com.evmevel.geometry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class BuilderFabricationMesh {
    /**
     * Corner offsets (a, c) for a face on the positive side of an axis; NEGATIVE lists the same
     * square in reverse order, so the two sides wind opposite ways.
     */
    private static final int[][] POSITIVE = {{0, 0}, {1, 0}, {1, 1}, {0, 1}};
    private static final int[][] NEGATIVE = {{0, 1}, {1, 1}, {1, 0}, {0, 0}};
    /**
     * Palette for unpainted press cells, picked by two bits of a hash in color.
     */
    private static final int[] MATTER = {0x51c7d6, 0xb23d48, 0xa8b0b8, 0x38424c};

    private BuilderFabricationMesh() {
    }

    @FunctionalInterface
    public interface Pixels {
        /**
         * Returns a colour for texture coordinates (u, v); the code treats the top byte as alpha
         * and ignores samples whose alpha is below 128.
         */
        int sample(double u, double v);
    }

    public static final class Triangle {
        /**
         * Nine values, x, y, z for each of three vertices; the Model constructor clones this array
         * and then rewrites the clone in place.
         */
        private final double[] points;
        /**
         * Six values, u and v for each vertex, in the same vertex order as points.
         */
        private final double[] uv;
        /**
         * Hits from triangles that share this id count once per crossing plane in fillInterior, so
         * a ray through an edge shared by two of them does not count twice.
         */
        private final int surface;
        private final Pixels pixels;

        public Triangle(double[] points, double[] uv, int surface, Pixels pixels) {
            this.points = points;
            this.uv = uv;
            this.surface = surface;
            this.pixels = pixels;
        }

        private Triangle transformed(double[] next) {
            return new Triangle(next, uv, surface, pixels);
        }

        /**
         * b holds barycentric weights from project; the three uv pairs are blended with them
         * before sampling.
         */
        private int pixel(double[] b) {
            return pixels.sample(b[0] * uv[0] + b[1] * uv[2] + b[2] * uv[4],
                b[0] * uv[1] + b[1] * uv[3] + b[2] * uv[5]);
        }

        private double coordinate(int axis, double[] b) {
            return b[0] * points[axis] + b[1] * points[3 + axis] + b[2] * points[6 + axis];
        }
    }

    // Projects (u, v) onto the triangle along the given axis; writes barycentric weights and reports whether the point lies inside.
    private static boolean project(double[] source, int offset, double u, double v, double[] out) {
        // offset picks the dropped axis and the other two form the 2D plane, e.g. offset 0 uses y
        // as u and z as v. A near-zero denominator means the projected triangle is edge-on. The
        // small negative tolerance keeps points lying on a shared edge inside both triangles.
        int i0 = (offset + 1) % 3;
        int i1 = (offset + 2) % 3;
        double x = source[i0], y = source[i1];
        double x0 = source[3 + i0], y0 = source[3 + i1];
        double x1 = source[6 + i0], y1 = source[6 + i1];
        double denominator = (y0 - y1) * (x - x1) + (x1 - x0) * (y - y1);
        if (Math.abs(denominator) < 1.0e-12) return false;
        out[0] = ((y0 - y1) * (u - x1) + (x1 - x0) * (v - y1)) / denominator;
        out[1] = ((y1 - y) * (u - x1) + (x - x1) * (v - y1)) / denominator;
        out[2] = 1.0 - out[0] - out[1];
        return out[0] >= -1.0e-7 && out[1] >= -1.0e-7 && out[2] >= -1.0e-7;
    }

    private static final class Hit {
        final double x;
        /**
         * +1 when the ray enters through the surface and -1 when it leaves, judged from the sign
         * of the triangle's x normal.
         */
        final int delta;
        final int surface;

        Hit(double x, int delta, int surface) {
            this.x = x;
            this.delta = delta;
            this.surface = surface;
        }
    }

    private static final class Bounds {
        final double[] min = {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY};
        final double[] max = {Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};

        void add(double[] source, int offset) {
            for (int axis = 0; axis < 3; axis++) {
                min[axis] = Math.min(min[axis], source[offset + axis]);
                max[axis] = Math.max(max[axis], source[offset + axis]);
            }
        }

        /**
         * False until add has run at least once, because min starts at positive infinity; an empty
         * triangle list therefore yields a 1x1x1 grid with no solid cells.
         */
        boolean valid() {
            return Double.isFinite(min[0]) && max[0] >= min[0];
        }

        double extent(int axis) {
            return max[axis] - min[axis];
        }

        double center(int axis) {
            return (min[axis] + max[axis]) / 2.0;
        }
    }

    public static final class Model {
        private final boolean press;
        private final int resolution, nx, ny, nz;
        private final double originX, originZ;
        public final double minX, minZ, maxX, maxZ;
        /**
         * Per-cell arrays indexed by index(x, y, z).
         */
        private final boolean[] solid;
        /**
         * paint holds six face colours per cell at id * 6 + axis * 2 + (positive side ? 1 : 0),
         * with 0 meaning unpainted. rank is a cell's 1-based position in order, or 0 for an empty
         * cell. order lists solid cell ids in build order. material is null for press models.
         */
        private final int[] paint, rank, order, material;
        public final long bytes;

        public Model(List<Triangle> source, boolean press, boolean module, double fixedScale) {
            this.press = press;
            // Only non-module press models are rotated: the new y is minus the old z and the new z
            // is the old y, applied before the bounds are measured.
            boolean flip = press && !module;
            List<Triangle> triangles = new ArrayList<>(source.size());
            Bounds bounds = new Bounds();
            for (Triangle triangle : source) {
                double[] points = triangle.points.clone();
                for (int i = 0; i < points.length; i += 3) {
                    if (flip) {
                        double y = points[i + 1];
                        points[i + 1] = -points[i + 2];
                        points[i + 2] = y;
                    }
                    bounds.add(points, i);
                }
                triangles.add(triangle.transformed(points));
            }
            // fixedScale applies only to flipped models and can only shrink them. The loop then
            // caps the scale so no axis exceeds 1 unit for press or 2 units otherwise; e.g. a
            // press model with extents 4, 2, 1 gets min(1, 1/4, 1/2, 1) = 0.25. The 1e-4 floor
            // avoids dividing by the zero extent of a flat model.
            double scale = flip ? Math.min(1.0, fixedScale) : 1.0;
            double maximum = press ? 1.0 : 2.0;
            if (bounds.valid()) {
                for (int axis = 0; axis < 3; axis++) {
                    scale = Math.min(scale, maximum / Math.max(1.0e-4, bounds.extent(axis)));
                }
            }
            double scaledWidth = bounds.valid() ? bounds.extent(0) * scale : 0.0;
            double scaledHeight = bounds.valid() ? bounds.extent(1) * scale : 0.0;
            double scaledDepth = bounds.valid() ? bounds.extent(2) * scale : 0.0;
            // The footprint is centred on the origin in x and z, while y runs from 0 up to the
            // scaled height.
            minX = -scaledWidth / 2.0;
            maxX = scaledWidth / 2.0;
            minZ = -scaledDepth / 2.0;
            maxZ = scaledDepth / 2.0;
            resolution = press ? 64 : 32;
            // The grid origin snaps down to a whole cell, so cell edges fall on multiples of
            // 1/resolution; e.g. width 1.0 at resolution 64 gives minimumX -32, originX -0.5 and
            // nx 64. max(1, ...) keeps every dimension at least one cell.
            int minimumX = (int) Math.floor(minX * resolution), minimumZ = (int) Math.floor(minZ * resolution);
            originX = minimumX / (double) resolution;
            originZ = minimumZ / (double) resolution;
            nx = Math.max(1, (int) Math.ceil(maxX * resolution) - minimumX);
            ny = Math.max(1, (int) Math.ceil(scaledHeight * resolution));
            nz = Math.max(1, (int) Math.ceil(maxZ * resolution) - minimumZ);
            int total = nx * ny * nz;
            solid = new boolean[total];
            paint = new int[total * 6];
            rank = new int[total];
            material = press ? null : new int[total];
            if (bounds.valid()) {
                for (Triangle triangle : triangles) {
                    double[] points = triangle.points;
                    for (int i = 0; i < points.length; i += 3) {
                        // Moves vertices into grid space, where cell i spans [i, i + 1) /
                        // resolution on each axis; only the cloned arrays held by triangles
                        // change, never the caller's.
                        points[i] = (points[i] - bounds.center(0)) * scale - originX;
                        points[i + 1] = (points[i + 1] - bounds.min[1]) * scale;
                        points[i + 2] = (points[i + 2] - bounds.center(2)) * scale - originZ;
                    }
                }
                // Both passes need grid-space coordinates; painting runs second, so surface cells
                // the crossing count missed still become solid and get colours.
                fillInterior(triangles);
                paintSurfaces(triangles);
            }
            // Non-press models give unpainted solid cells a colour from nearby paint; press models
            // use the matter palette in color instead.
            if (!press) propagateGantryMaterial();
            int fabricated = 0;
            for (boolean value : solid) if (value) fabricated++;
            order = new int[fabricated];
            int next = 0;
            // The loop order y, x, z makes order run layer by layer from the bottom, so any prefix
            // of it is a partial build; rank is stored 1-based so that 0 can mark empty cells.
            for (int y = 0; y < ny; y++) for (int x = 0; x < nx; x++) for (int z = 0; z < nz; z++) {
                int id = index(x, y, z);
                if (solid[id]) {
                    order[next] = id;
                    rank[id] = ++next;
                }
            }
            // Memory estimate: 29 bytes per cell cover one boolean, six paint ints and one rank
            // int, plus 4 per cell for material, 4 per ordered cell and a flat 256 per source
            // triangle.
            bytes = 128L + 29L * total + (press ? 0L : 4L * total) + 4L * order.length + 256L * source.size();
        }

        // Scans rows along x and fills cells whose winding number is non-zero; each surface counts once per crossing plane.
        private void fillInterior(List<Triangle> triangles) {
            List<Hit> hits = new ArrayList<>();
            double[] b = new double[3];
            Set<Integer> surfaces = new HashSet<>();
            for (int y = 0; y < ny; y++) for (int z = 0; z < nz; z++) {
                hits.clear();
                // The ray runs through cell centres in y and z; only opaque texels register a hit,
                // so transparent parts of a surface leave gaps in the fill.
                double py = midpoint(y), pz = midpoint(z);
                for (Triangle triangle : triangles) {
                    double[] p = triangle.points;
                    if (!project(p, 0, py, pz, b) || (triangle.pixel(b) >>> 24) < 128) continue;
                    // The x component of (p1 - p0) x (p2 - p0); a negative value counts as
                    // entering (+1), otherwise leaving (-1).
                    double normal = (p[4] - p[1]) * (p[8] - p[2]) - (p[5] - p[2]) * (p[7] - p[1]);
                    hits.add(new Hit(triangle.coordinate(0, b), normal < 0.0 ? 1 : -1, triangle.surface));
                }
                hits.sort(Comparator.comparingDouble(hit -> hit.x));
                int depth = 0, cursor = 0;
                for (int x = 0; x < nx; x++) {
                    double px = midpoint(x);
                    // Consumes every hit at or before this cell centre, grouping hits within 1e-6
                    // of the group's first into one plane. depth carries along the whole row, so
                    // with an entry at 0.2 and an exit at 0.8, only cells whose centres lie
                    // between them are filled.
                    while (cursor < hits.size() && hits.get(cursor).x <= px) {
                        double plane = hits.get(cursor).x;
                        surfaces.clear();
                        while (cursor < hits.size() && Math.abs(hits.get(cursor).x - plane) < 1.0e-6) {
                            Hit hit = hits.get(cursor++);
                            if (surfaces.add(hit.surface)) depth += hit.delta;
                        }
                    }
                    if (depth != 0) solid[index(x, y, z)] = true;
                }
            }
        }

        /**
         * Rasterises each triangle onto the grid along its dominant normal axis. Each covered cell
         * is marked solid and its texel colour goes on the faces the triangle points toward. A
         * later triangle overwrites an earlier colour on the same face.
         */
        private void paintSurfaces(List<Triangle> triangles) {
            double[] b = new double[3];
            int[] cell = new int[3];
            for (Triangle triangle : triangles) {
                double[] p = triangle.points;
                // Full cross product (p1 - p0) x (p2 - p0); its largest component picks the axis
                // to project along, and a near-zero one means a degenerate triangle, which is
                // skipped.
                double[] normal = {(p[4] - p[1]) * (p[8] - p[2]) - (p[5] - p[2]) * (p[7] - p[1]), (p[5] - p[2]) * (p[6] - p[0]) - (p[3] - p[0]) * (p[8] - p[2]), (p[3] - p[0]) * (p[7] - p[1]) - (p[4] - p[1]) * (p[6] - p[0])};
                int major = 0;
                for (int axis = 1; axis < 3; axis++) if (Math.abs(normal[axis]) > Math.abs(normal[major])) major = axis;
                double majorComponent = Math.abs(normal[major]);
                if (majorComponent < 1.0e-12) continue;
                int a = (major + 1) % 3, c = (major + 2) % 3;
                int minimumA = surfaceMin(p, a), maximumA = surfaceMax(p, a);
                int minimumC = surfaceMin(p, c), maximumC = surfaceMax(p, c);
                // Walks cell columns over the triangle's bounding box on the other two axes,
                // clamped to the grid, and samples each at its centre.
                for (int vertexA = minimumA; vertexA < maximumA; vertexA++) {
                    for (int vertexC = minimumC; vertexC < maximumC; vertexC++) {
                        if (!project(p, major, midpoint(vertexA), midpoint(vertexC), b)) continue;
                        int color = triangle.pixel(b);
                        if ((color >>> 24) < 128) continue;
                        double plane = triangle.coordinate(major, b) * resolution;
                        // The nudge puts a face lying exactly on a cell boundary into the cell
                        // behind it: plane 10.0 gives cell 9 for a positive normal and cell 10 for
                        // a negative one.
                        cell[major] = (int) Math.floor(plane - (normal[major] > 0.0 ? 1.0e-5 : -1.0e-5));
                        cell[a] = vertexA;
                        cell[c] = vertexC;
                        if (!inside(cell[0], cell[1], cell[2])) continue;
                        int id = index(cell[0], cell[1], cell[2]);
                        solid[id] = true;
                        // Each axis whose normal component exceeds a tenth of the dominant one
                        // gets this colour on the side the normal points to, so sloped triangles
                        // colour two or three faces.
                        for (int sign = 0; sign < 3; sign++) if (Math.abs(normal[sign]) > majorComponent * 0.1) paint[id * 6 + sign * 2 + (normal[sign] > 0.0 ? 1 : 0)] = color;
                    }
                }
            }
        }

        /**
         * Lowest cell index the triangle touches on axis, clamped at 0.
         */
        private int surfaceMin(double[] p, int axis) {
            return Math.max(0, (int) Math.floor(Math.min(p[axis], Math.min(p[3 + axis], p[6 + axis])) * resolution));
        }

        /**
         * One past the highest cell index touched, clamped to the grid size on that axis; used as
         * an exclusive bound.
         */
        private int surfaceMax(double[] p, int axis) {
            int count = axis == 0 ? nx : axis == 1 ? ny : nz;
            return Math.min(count, (int) Math.ceil(Math.max(p[axis], Math.max(p[3 + axis], p[6 + axis])) * resolution));
        }

        /**
         * Breadth-first flood fill. Each solid cell with a painted face seeds the queue with its
         * first non-zero side colour, and unset solid neighbours take the colour of the cell that
         * reached them, i.e. the nearest painted cell in six-neighbour steps. Material is set
         * non-zero before a cell is queued, so each cell is queued at most once and solid.length
         * slots always suffice.
         */
        private void propagateGantryMaterial() {
            int[] queue = new int[solid.length];
            int capacity = 0, cursor = 0;
            for (int id = 0; id < solid.length; id++) if (solid[id]) for (int side = 0; side < 6; side++) if (paint[id * 6 + side] != 0) {
                material[id] = paint[id * 6 + side];
                queue[capacity++] = id;
                break;
            }
            while (cursor < capacity) {
                int id = queue[cursor++];
                // Inverse of index, where id = (y * nz + z) * nx + x.
                int x = id % nx, z = id / nx % nz, y = id / (nx * nz);
                for (int axis = 0; axis < 3; axis++) for (int sign = -1; sign <= 1; sign += 2) {
                    int xx = x + (axis == 0 ? sign : 0), yy = y + (axis == 1 ? sign : 0), zz = z + (axis == 2 ? sign : 0);
                    if (!inside(xx, yy, zz)) continue;
                    int neighbour = index(xx, yy, zz);
                    if (!solid[neighbour] || material[neighbour] != 0) continue;
                    material[neighbour] = material[id];
                    queue[capacity++] = neighbour;
                }
            }
        }

        private double midpoint(int value) {
            return (value + 0.5) / resolution;
        }

        private boolean inside(int x, int y, int z) {
            return x >= 0 && x < nx && y >= 0 && y < ny && z >= 0 && z < nz;
        }

        private int index(int x, int y, int z) {
            return (y * nz + z) * nx + x;
        }

        public int count(double progress) {
            // Clamps progress to [0, 1]; e.g. 0.5 with 1000 solid cells gives 500.
            return (int) Math.floor(Math.max(0.0, Math.min(1.0, progress)) * order.length);
        }

        public double height(double progress) {
            int fabricated = count(progress);
            // Top of the layer holding the last counted cell, since order runs bottom layer first;
            // e.g. a last cell in layer 3 at resolution 32 gives 4 / 32 = 0.125.
            return fabricated == 0 ? 0.0 : (order[fabricated - 1] / (nx * nz) + 1) / (double) resolution;
        }

        private boolean occupied(int x, int y, int z, int fabricated) {
            if (!inside(x, y, z)) return false;
            int value = rank[index(x, y, z)];
            // A neighbour hides a face only if it is among the first fabricated cells of order.
            return value > 0 && value <= fabricated;
        }

        /**
         * Emits one quad for each face of the first fabricated cells whose neighbour across that
         * face is not yet built, as four vertices of four ints each. fabricated must not exceed
         * order.length; values from count never do.
         */
        public int[] build(int fabricated) {
            Vertices vertices = new Vertices();
            double[] point = new double[3];
            int[] cell = new int[3];
            for (int progress = 0; progress < fabricated; progress++) {
                int id = order[progress];
                int x = id % nx, z = id / nx % nz, y = id / (nx * nz);
                cell[0] = x;
                cell[1] = y;
                cell[2] = z;
                for (int axis = 0; axis < 3; axis++) for (int sign = -1; sign <= 1; sign += 2) {
                    int xx = x + (axis == 0 ? sign : 0), yy = y + (axis == 1 ? sign : 0), zz = z + (axis == 2 ? sign : 0);
                    if (occupied(xx, yy, zz, fabricated)) continue;
                    int side = axis * 2 + (sign > 0 ? 1 : 0);
                    int color = color(id, side);
                    // Fixed lighting per face: top 1.0, bottom 0.6, x faces 0.78, z faces 0.9; the
                    // alpha byte is dropped from the shaded rgb.
                    double shade = axis == 1 ? sign > 0 ? 1.0 : 0.6 : axis == 0 ? 0.78 : 0.9;
                    int rgb = (int) ((color >>> 16 & 255) * shade) << 16 | (int) ((color >>> 8 & 255) * shade) << 8 | (int) ((color & 255) * shade);
                    int a = (axis + 1) % 3, c = (axis + 2) % 3;
                    for (int[] corner : sign > 0 ? POSITIVE : NEGATIVE) {
                        // Each corner is rebuilt from scratch before the origin is added, so the
                        // += never accumulates; y needs no offset because the grid starts at y =
                        // 0.
                        point[axis] = (cell[axis] + (sign > 0 ? 1 : 0)) / (double) resolution;
                        point[a] = (cell[a] + corner[0]) / (double) resolution;
                        point[c] = (cell[c] + corner[1]) / (double) resolution;
                        point[0] += originX;
                        point[2] += originZ;
                        // The side index 0..5 is packed into the top byte of the colour word.
                        vertices.add(point, side << 24 | rgb);
                    }
                }
            }
            return Arrays.copyOf(vertices.data, vertices.size);
        }

        private int color(int id, int side) {
            int painted = paint[id * 6 + side];
            if (painted != 0) return painted;
            // Unpainted press cells get a pseudo-random matter color derived from the cell index.
            if (press) return MATTER[id * 1103515245 + 12345 >>> 16 & 3];
            // Press models return above, so material, which is null for them, is only read for
            // non-press models; cells still at 0 get a fixed grey.
            return material[id] != 0 ? material[id] : 0xffa8b0b8;
        }
    }

    private static final class Vertices {
        int[] data = new int[4096];
        int size;

        void add(double[] point, int color) {
            // Doubles the array whenever the next four ints would not fit; each vertex is three
            // raw float bit patterns followed by the colour word.
            if (size + 4 > data.length) data = Arrays.copyOf(data, data.length * 2);
            for (int axis = 0; axis < 3; axis++) data[size++] = Float.floatToRawIntBits((float) point[axis]);
            data[size++] = color;
        }
    }
}
