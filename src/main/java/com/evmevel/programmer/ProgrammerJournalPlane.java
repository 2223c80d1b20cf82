/*
 * Models the programmer's Journal screen as a flat 320 by 136 pixel plane built from three mesh
 * screen points, and converts between screen pixels, mesh space and world space. point maps a
 * pixel into mesh space; world and matrix apply a facing's affine and a block position for
 * placement and rendering. hit runs the other way, turning a world segment into pixel coordinates,
 * and action classifies a pixel as Previous, Next or neither.
 */
package com.evmevel.programmer;

public final class ProgrammerJournalPlane {
    public static final int WIDTH = 320, HEIGHT = 136;
    /**
     * o is the pixel (0,0) corner, a spans the full width, d spans the full height and n is the
     * unit normal.
     */
    private final double ox, oy, oz, ax, ay, az, dx, dy, dz, nx, ny, nz;
    private final double acrossSquared, downSquared;

    public static final class Point {
        public final double x, y, z;
        private Point(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    }
    public static final class Hit {
        public final double u, v;
        private Hit(double u, double v) { this.u = u; this.v = v; }
        public int action() { return ProgrammerJournalPlane.action(u, v); }
    }

    public ProgrammerJournalPlane(ProgrammerPicking.Mesh mesh) {
        double[][] p = mesh.screen();
        // Point 1 is the origin, point 0 ends the across edge and point 2 ends the down edge.
        ox = p[1][0]; oy = p[1][1]; oz = p[1][2];
        ax = p[0][0] - ox; ay = p[0][1] - oy; az = p[0][2] - oz;
        dx = p[2][0] - ox; dy = p[2][1] - oy; dz = p[2][2] - oz;
        // The normal is d crossed with a, so the side it points to depends on the point order in
        // the mesh.
        double cx = dy * az - dz * ay, cy = dz * ax - dx * az, cz = dx * ay - dy * ax;
        double length = (float) Math.sqrt(cx * cx + cy * cy + cz * cz);
        if (length < 0.0001) throw new IllegalArgumentException("Degenerate Programmer screen plane");
        nx = cx / length; ny = cy / length; nz = cz / length;
        acrossSquared = ax * ax + ay * ay + az * az;
        downSquared = dx * dx + dy * dy + dz * dz;
    }

    public Point point(double u, double v) {
        return new Point(ox + ax * (u / WIDTH) + dx * (v / HEIGHT),
            oy + ay * (u / WIDTH) + dy * (v / HEIGHT),
            oz + az * (u / WIDTH) + dz * (v / HEIGHT));
    }

    public Point world(ProgrammerTransform.Affine transform, int x, int y, int z, double u, double v) {
        Point p = point(u, v);
        return new Point(x + transform.x(p.x, p.z), y + p.y, z + transform.z(p.x, p.z));
    }

    public void matrix(ProgrammerTransform.Affine transform, float[] matrix) {
        if (matrix.length < 16) throw new IllegalArgumentException("Programmer journal matrix");
        // per-pixel steps: 1/WIDTH across and 1/HEIGHT down
        double ex = ax * 0.003125, ey = ay * 0.003125, ez = az * 0.003125;
        double rx = dx * 0.007352941176470588, ry = dy * 0.007352941176470588, rz = dz * 0.007352941176470588;
        // The normal column is scaled to one pixel's width, so the depth axis matches the across
        // axis.
        double scale = Math.sqrt(ex * ex + ey * ey + ez * ez);
        matrix[0] = (float) (transform.xx * ex + transform.xz * ez);
        matrix[1] = (float) ey;
        matrix[2] = (float) (transform.zx * ex + transform.zz * ez);
        matrix[3] = 0;
        matrix[4] = (float) (transform.xx * rx + transform.xz * rz);
        matrix[5] = (float) ry;
        matrix[6] = (float) (transform.zx * rx + transform.zz * rz);
        matrix[7] = 0;
        matrix[8] = (float) ((transform.xx * nx + transform.xz * nz) * scale);
        matrix[9] = (float) (ny * scale);
        matrix[10] = (float) ((transform.zx * nx + transform.zz * nz) * scale);
        matrix[11] = 0;
        // The translation is the origin nudged 0.001 along the normal, so drawing sits just off
        // the screen surface.
        matrix[12] = (float) transform.x(ox + nx * .001, oz + nz * .001);
        matrix[13] = (float) (oy + ny * .001);
        matrix[14] = (float) transform.z(ox + nx * .001, oz + nz * .001);
        matrix[15] = 1;
    }

    public Hit hit(ProgrammerTransform.Affine transform, int x, int y, int z,
                   double sx, double sy, double sz, double ex, double ey, double ez) {
        // Both segment ends move into mesh space by removing the block position and the affine
        // offset and applying the transposed rotation, as ProgrammerGeometry.local does.
        double lx = sx - x - transform.offsetX, lz = sz - z - transform.offsetZ;
        double fx = transform.xx * lx + transform.zx * lz, fy = sy - y;
        double fz = transform.xz * lx + transform.zz * lz;
        lx = ex - x - transform.offsetX; lz = ez - z - transform.offsetZ;
        double vx = transform.xx * lx + transform.zx * lz - fx, vy = ey - y - fy;
        double vz = transform.xz * lx + transform.zz * lz - fz;
        double denominator = vx * nx + vy * ny + vz * nz;
        // Only segments heading against the normal count; parallel rays and rays from behind miss.
        if (denominator >= -1e-9) return null;
        double t = ((ox - fx) * nx + (oy - fy) * ny + (oz - fz) * nz) / denominator;
        // A t outside 0..1 means the plane lies before the start or past the end of the segment.
        if (t < 0 || t > 1) return null;
        lx = fx + vx * t - ox; double ly = fy + vy * t - oy; lz = fz + vz * t - oz;
        // Pixel coordinates come from projecting onto each edge and dividing by its squared
        // length; a point halfway along a gives u=160.
        double u = (lx * ax + ly * ay + lz * az) / acrossSquared * WIDTH;
        double v = (lx * dx + ly * dy + lz * dz) / downSquared * HEIGHT;
        // Edges are inclusive, so u=320 or v=136 still counts as a hit.
        return u >= 0 && u <= WIDTH && v >= 0 && v <= HEIGHT ? new Hit(u, v) : null;
    }

    public static int action(double u, double v) {
        // Buttons occupy rows 116 up to, but not including, 132; e.g. u=40, v=124 gives -1 and
        // u=279, v=124 gives 1.
        if (v < 116 || v >= 132) return 0;
        return u >= 6 && u < 76 ? -1 : u >= 244 && u < 314 ? 1 : 0;
    }
}
