/*
 * Builds an immutable model of a display arm inside a 16-unit cell from a mount face, a horizontal
 * screen facing and DisplayArmSettings. The constructor places the display pose from the settings,
 * stacks oriented boxes from the mount face out to the display, picks screen and deck quads, and
 * measures the overall bounds. The finished boxes serve the queries: ray and trace run a slab test
 * against each box and keep the nearest entry, and collisionSlices cuts the solid boxes into
 * axis-aligned pieces. Pose and Box keep orthonormal axes, which lets inverse map world points to
 * local ones with plain dot products.
 */
package com.evmevel.display;

import com.evmevel.render.ScreenSurface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Pure display arm model and ray intersector.
 */
public final class DisplayArmGeometry {
    public static final class Vec {
        public final double x, y, z;
        public Vec(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
        public Vec add(Vec v) { return new Vec(x + v.x, y + v.y, z + v.z); }
        public Vec subtract(Vec v) { return new Vec(x - v.x, y - v.y, z - v.z); }
        public Vec scale(double value) { return new Vec(x * value, y * value, z * value); }
        public double dot(Vec v) { return x * v.x + y * v.y + z * v.z; }
        public Vec cross(Vec v) { return new Vec(y * v.z - z * v.y, z * v.x - x * v.z, x * v.y - y * v.x); }
        public double length() { return Math.sqrt(dot(this)); }
        /**
         * Throws for zero, NaN or infinite length, so callers must not pass degenerate directions.
         */
        public Vec unit() {
            double length = length();
            if (length <= 0 || !Double.isFinite(length)) throw new IllegalArgumentException("Display arm direction must be finite and nonzero");
            return scale(1 / length);
        }
    }

    /**
     * Frame of three axes: point maps local coordinates to world, and inverse projects back onto
     * the axes, which is exact only while the axes are unit and perpendicular.
     */
    public static final class Pose {
        public final Vec center, xAxis, yAxis, zAxis;
        private Pose(Vec center, Vec x, Vec y, Vec z) { this.center = center; xAxis = x; yAxis = y; zAxis = z; }
        public Vec point(double x, double y, double z) {
            return center.add(xAxis.scale(x)).add(yAxis.scale(y)).add(zAxis.scale(z));
        }
        public Vec inverse(double x, double y, double z) {
            Vec d = new Vec(x, y, z).subtract(center);
            return new Vec(d.dot(xAxis), d.dot(yAxis), d.dot(zAxis));
        }
        public Vec inverse(Vec v) { return inverse(v.x, v.y, v.z); }
    }

    /**
     * Oriented box given by a center, three orthonormal axes and half-extents along them, tagged
     * with a kind constant.
     */
    public static final class Box {
        public final int kind;
        public final Vec center, xAxis, yAxis, zAxis;
        public final double halfX, halfY, halfZ;
        private Box(int kind, Vec center, Vec x, Vec y, Vec z, double hx, double hy, double hz) {
            this.kind = kind; this.center = center; xAxis = x; yAxis = y; zAxis = z; halfX = hx; halfY = hy; halfZ = hz;
        }
        public Vec point(double x, double y, double z) { return center.add(xAxis.scale(x)).add(yAxis.scale(y)).add(zAxis.scale(z)); }
        public Vec inverse(Vec v) { Vec d = v.subtract(center); return new Vec(d.dot(xAxis), d.dot(yAxis), d.dot(zAxis)); }
        public Vec[] corners() {
            Vec[] result = new Vec[8];
            // Index bit 4 picks the x sign, bit 2 the y sign and bit 1 the z sign, so corner 0 is
            // (-,-,-) and corner 7 is (+,+,+); FACES depends on this numbering.
            for (int i = 0; i < 8; i++) result[i] = point((i & 4) == 0 ? -halfX : halfX, (i & 2) == 0 ? -halfY : halfY, (i & 1) == 0 ? -halfZ : halfZ);
            return result;
        }
        public Bounds bounds() {
            // The world-x reach sums each box axis's x component times its half-extent,
            // |axis.x|·half; y and z follow the same pattern.
            double xExtent = Math.abs(xAxis.x) * halfX + Math.abs(yAxis.x) * halfY + Math.abs(zAxis.x) * halfZ;
            double yExtent = Math.abs(xAxis.y) * halfX + Math.abs(yAxis.y) * halfY + Math.abs(zAxis.y) * halfZ;
            double zExtent = Math.abs(xAxis.z) * halfX + Math.abs(yAxis.z) * halfY + Math.abs(zAxis.z) * halfZ;
            return new Bounds(center.x - xExtent, center.y - yExtent, center.z - zExtent,
                    center.x + xExtent, center.y + yExtent, center.z + zExtent);
        }
        /**
         * Slab test in box-local space on the segment parameter t in [0,1]; returns the entry t (0
         * when start is inside) or NaN on a miss. Example: local x running from -5 to 5 against
         * half 1 enters at t 0.4 and exits at 0.6.
         */
        public double ray(Vec start, Vec end) {
            Vec a = inverse(start), b = inverse(end);
            double[] origin = {a.x, a.y, a.z}; double[] direction = {b.x - a.x, b.y - a.y, b.z - a.z};
            double[] half = {halfX, halfY, halfZ};
            double low = 0, high = 1;
            for (int axis = 0; axis < 3; axis++) {
                // A segment parallel to this slab misses unless its start already lies within it.
                if (Math.abs(direction[axis]) < 1.0E-10) {
                    if (origin[axis] < -half[axis] || origin[axis] > half[axis]) return Double.NaN;
                } else {
                    double enter = (-half[axis] - origin[axis]) / direction[axis];
                    double exit = (half[axis] - origin[axis]) / direction[axis];
                    low = Math.max(low, Math.min(enter, exit)); high = Math.min(high, Math.max(enter, exit));
                    if (low > high) return Double.NaN;
                }
            }
            return low;
        }
    }

    public static final class Hit {
        public final Vec point, normal;
        Hit(Vec point, Vec normal) { this.point = point; this.normal = normal; }
    }

    public static final class Bounds {
        public final double minX, minY, minZ, maxX, maxY, maxZ;
        private Bounds(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
            this.minX = minX; this.minY = minY; this.minZ = minZ; this.maxX = maxX; this.maxY = maxY; this.maxZ = maxZ;
        }
        public Bounds union(Bounds bounds) {
            return new Bounds(Math.min(minX, bounds.minX), Math.min(minY, bounds.minY), Math.min(minZ, bounds.minZ),
                    Math.max(maxX, bounds.maxX), Math.max(maxY, bounds.maxY), Math.max(maxZ, bounds.maxZ));
        }
        public Bounds include(Vec v) {
            return new Bounds(Math.min(minX, v.x), Math.min(minY, v.y), Math.min(minZ, v.z),
                    Math.max(maxX, v.x), Math.max(maxY, v.y), Math.max(maxZ, v.z));
        }
        public boolean contains(Vec v) {
            // The tolerance lets points lying on a face count as inside despite rounding.
            double epsilon = 1.0E-8;
            return v.x >= minX - epsilon && v.x <= maxX + epsilon && v.y >= minY - epsilon && v.y <= maxY + epsilon
                    && v.z >= minZ - epsilon && v.z <= maxZ + epsilon;
        }
    }

    /**
     * Box kinds; DETAIL boxes are hit by rays but left out of collisionSlices.
     */
    public static final int BASE = 0, ARM = 1, DETAIL = 2, HOUSING = 3;
    private static final Vec UP = new Vec(0, 1, 0), EAST = new Vec(1, 0, 0), SOUTH = new Vec(0, 0, 1);
    /**
     * Center of the 16-unit cell; base and display offsets are measured from here.
     */
    private static final Vec CENTER = new Vec(8, 8, 8);
    /**
     * Indexed by face: 0 down, 1 up, 2 -z, 3 +z, 4 -x, 5 +x.
     */
    private static final Vec[] DIRECTIONS = {
            new Vec(0, -1, 0), new Vec(0, 1, 0), new Vec(0, 0, -1), new Vec(0, 0, 1), new Vec(-1, 0, 0), new Vec(1, 0, 0)
    };
    /**
     * Indexed by settings.half (0 full, 1 half height); each pair is {screen, deck} in
     * display-local coordinates, with SMALL_SURFACES used for small screens.
     */
    private static final ScreenSurface.Quad[][] SURFACES = {{
            ScreenSurface.quad(-8, 8, -8, -1.02, 8, -1.02), ScreenSurface.quad(-8, 8, -7.98, -9, -7.98, -1)
    }, {
            ScreenSurface.quad(-8, 8, -4, -1.02, 4, -1.02), ScreenSurface.quad(-8, 8, -3.98, -9, -3.98, -1)
    }};
    private static final ScreenSurface.Quad[][] SMALL_SURFACES = {{
            ScreenSurface.quad(-6, 6, -6, -1.02, 6, -1.02), ScreenSurface.quad(-6, 6, -5.98, -9, -5.98, -1)
    }, {
            ScreenSurface.quad(-6, 6, -3, -1.02, 3, -1.02), ScreenSurface.quad(-6, 6, -2.98, -9, -2.98, -1)
    }};

    /**
     * Corner-index quads into corners(), ordered -x, +x, -y, +y, -z, +z.
     */
    public static final int[][] FACES = {
            {0, 1, 3, 2}, {4, 6, 7, 5}, {0, 4, 5, 1}, {2, 3, 7, 6}, {0, 2, 6, 4}, {1, 5, 7, 3}
    };

    public final int mountFace, screenFacing;
    public final DisplayArmSettings settings;
    public final Pose display;
    public final Vec baseCenter, baseSocket, rearSocket;
    public final List<Box> boxes;
    public final Bounds bounds;
    private final ScreenSurface.Quad screen, deck;

    private DisplayArmGeometry(int mountFace, int screenFacing, DisplayArmSettings settings, boolean smallScreen) {
        // Out-of-range mount faces fall back to 1 (up), and non-horizontal screen facings fall
        // back to 2.
        this.mountFace = mountFace >= 0 && mountFace < 6 ? mountFace : 1;
        this.screenFacing = screenFacing >= 2 && screenFacing < 6 ? screenFacing : 2;
        this.settings = settings == null ? DisplayArmSettings.DEFAULT : settings;
        DisplayArmSettings s = this.settings;
        // For facing 2 (-z), backward is +z and horizontal = UP × backward = +x; a positive right
        // moves the display toward -horizontal, so right 1 puts the center at x 7, and the default
        // forward 4 at z 4.
        Vec normal = DIRECTIONS[this.screenFacing], backward = normal.scale(-1), horizontal = UP.cross(backward);
        Vec displayCenter = CENTER.add(horizontal.scale(-s.right)).add(UP.scale(s.height)).add(normal.scale(s.forward));
        // Display axes are EAST, UP and SOUTH rotated by the settings and expressed in the
        // (horizontal, UP, backward) frame; with zero angles they equal that frame, so display +z
        // points behind the screen.
        display = new Pose(displayCenter, rotate(EAST, horizontal, UP, backward, s), rotate(UP, horizontal, UP, backward, s), rotate(SOUTH, horizontal, UP, backward, s));

        List<Box> result = new ArrayList<>();
        Vec baseNormal = DIRECTIONS[this.mountFace];
        // The base sits on the cell face opposite the mount direction, 8 units from center, and
        // its local z points along that direction toward the display.
        baseCenter = CENTER.subtract(baseNormal.scale(8));
        Pose base = along(baseCenter, baseNormal);
        // Box 0 seeds the bounds fold below. The plate spans local z 0..1, the studs 1.0..1.3 and
        // the riser 1..2, so the arm starts at z 2.
        result.add(new Box(BASE, base.point(0, 0, 0.5), base.xAxis, base.yAxis, base.zAxis, 4, 4, 0.5));
        for (int sx : new int[] {-1, 1}) for (int sy : new int[] {-1, 1}) result.add(new Box(DETAIL,
                base.point(sx * 3.1, sy * 3.1, 1.15), base.xAxis, base.yAxis, base.zAxis, 0.3, 0.3, 0.15));
        result.add(new Box(BASE, base.point(0, 0, 1.5), base.xAxis, base.yAxis, base.zAxis, 1.3, 1.3, 0.5));
        Vec armStart = base.point(0, 0, 2);
        baseSocket = base.point(0, 0, 4);
        // Socket 2.5 units behind the display center, on the back-plate side.
        rearSocket = display.point(0, 0, 2.5);
        result.add(beam(armStart, baseSocket, 0.875, ARM));
        result.add(beam(baseSocket, rearSocket, 0.875, ARM));
        result.add(new Box(BASE, baseSocket, base.xAxis, base.yAxis, base.zAxis, 0.9, 0.9, 0.9));
        result.add(new Box(BASE, display.point(0, 0, 1.5), display.xAxis, display.yAxis, display.zAxis, 2, 2, 0.5));
        result.add(new Box(DETAIL, rearSocket, display.xAxis, display.yAxis, display.zAxis, 0.9, 0.9, 0.5));

        // Screen half-width is 6 or 8; half mode halves only the height.
        double half = smallScreen ? 6 : 8;
        double screenHalfHeight = s.half ? half / 2 : half;
        result.add(new Box(HOUSING, display.center, display.xAxis, display.yAxis, display.zAxis, half, screenHalfHeight, 1));
        // The input deck sits just below the housing and reaches toward the viewer along display
        // -z, spanning local z -9..-1.
        if (s.input) result.add(new Box(HOUSING,
                display.point(0, -screenHalfHeight - 0.5, -5), display.xAxis, display.yAxis, display.zAxis, half, 0.5, 4));
        ScreenSurface.Quad[] layout = (smallScreen ? SMALL_SURFACES : SURFACES)[s.half ? 1 : 0];
        screen = layout[0]; deck = layout[1];
        boxes = Collections.unmodifiableList(result);

        Bounds measured = result.get(0).bounds();
        for (int i = 1; i < result.size(); i++) measured = measured.union(result.get(i).bounds());
        // Deck vertices count toward bounds only when input is on, matching hasSurface.
        for (int slot = 0; slot < (s.input ? 2 : 1); slot++) for (ScreenSurface.Vertex vertex : surface(slot).vertices) {
            measured = measured.include(display.point(vertex.x, vertex.y, vertex.z));
        }
        bounds = measured;
    }

    public static DisplayArmGeometry create(int mountFace, int screenFacing, DisplayArmSettings settings) {
        return create(mountFace, screenFacing, settings, false);
    }

    public static DisplayArmGeometry create(int mountFace, int screenFacing, DisplayArmSettings settings, boolean smallScreen) {
        return new DisplayArmGeometry(mountFace, screenFacing, settings, smallScreen);
    }

    /**
     * Slot 1 returns the deck quad even when input is off; hasSurface reports whether the deck is
     * part of the model.
     */
    public ScreenSurface.Quad surface(int id) {
        if (id == 0) return screen;
        if (id == 1) return deck;
        throw new IllegalArgumentException("Display arm surface slot must be 0 or 1");
    }

    /**
     * && binds tighter than ||, so slot 1 counts only with input on.
     */
    public boolean hasSurface(int id) { return id == 0 || id == 1 && settings.input; }

    /**
     * Nearest entry parameter over all boxes, as a fraction of start→end, or NaN when no box is
     * hit.
     */
    public double ray(Vec start, Vec end) {
        double result = Double.POSITIVE_INFINITY;
        for (Box box : boxes) {
            double hit = box.ray(start, end);
            if (!Double.isNaN(hit)) result = Math.min(result, hit);
        }
        return Double.isInfinite(result) ? Double.NaN : result;
    }

    /**
     * The normal is the axis of the face plane nearest the hit in local space, signed by the hit's
     * side; ties favor x, then y. A start inside a box hits at t 0, so the point is start itself.
     */
    public Hit trace(Vec start, Vec end) {
        double nearest = Double.POSITIVE_INFINITY; Box target = null;
        for (Box box : boxes) {
            double hit = box.ray(start, end);
            if (!Double.isNaN(hit) && hit < nearest) { nearest = hit; target = box; }
        }
        if (target == null) return null;
        Vec point = start.add(end.subtract(start).scale(nearest));
        Vec local = target.inverse(point);
        double xd = Math.abs(Math.abs(local.x) - target.halfX), yd = Math.abs(Math.abs(local.y) - target.halfY),
                zd = Math.abs(Math.abs(local.z) - target.halfZ);
        Vec normal = xd <= yd && xd <= zd ? target.xAxis.scale(Math.signum(local.x))
                : yd <= zd ? target.yAxis.scale(Math.signum(local.y)) : target.zAxis.scale(Math.signum(local.z));
        return new Hit(point, normal);
    }

    /**
     * Each non-DETAIL box is cut into cells of at most 4 units per axis, and each cell's
     * axis-aligned bounds are emitted, so a rotated box is covered more tightly than by its single
     * bounds().
     */
    public List<Bounds> collisionSlices() {
        List<Bounds> result = new ArrayList<>();
        for (Box box : boxes) {
            if (box.kind == DETAIL) continue;
            int countX = slices(box.halfX), countY = slices(box.halfY), countZ = slices(box.halfZ);
            double halfX = box.halfX / countX, halfY = box.halfY / countY, halfZ = box.halfZ / countZ;
            for (int x = 0; x < countX; x++) for (int y = 0; y < countY; y++) for (int z = 0; z < countZ; z++) {
                Vec cellCenter = box.point(-box.halfX + (2 * x + 1) * halfX,
                        -box.halfY + (2 * y + 1) * halfY, -box.halfZ + (2 * z + 1) * halfZ);
                result.add(new Box(box.kind, cellCenter, box.xAxis, box.yAxis, box.zAxis, halfX, halfY, halfZ).bounds());
            }
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * A half-extent of 8 gives 4 cells of half 2; 0.5 gives 1.
     */
    private static int slices(double halfExtent) { return Math.max(1, (int)Math.ceil(halfExtent / 2.0)); }

    /**
     * Box centered between the ends, with half-length at least radius so a short beam is still a
     * cube; a zero-length segment takes SOUTH as its axis. !(radius > 0) also rejects NaN.
     */
    public static Box beam(Vec start, Vec end, double radius, int kind) {
        if (!(radius > 0) || !Double.isFinite(radius)) throw new IllegalArgumentException("Display arm shaft radius must be positive");
        Vec delta = end.subtract(start); double length = delta.length();
        Pose pose = along(start.add(end).scale(0.5), length < 1.0E-9 ? SOUTH : delta.scale(1 / length));
        return new Box(kind, pose.center, pose.xAxis, pose.yAxis, pose.zAxis, radius, radius, Math.max(length / 2, radius));
    }

    private static Pose along(Vec center, Vec z) {
        // z must be unit length; UP is swapped for EAST when z is nearly vertical so the cross
        // product cannot shrink toward zero.
        Vec temporary = Math.abs(z.y) < 0.9 ? UP : EAST, x = temporary.cross(z).unit();
        return new Pose(center, x, z.cross(x), z);
    }

    /**
     * Rolls about local z, then pitches about local x, then yaws about local y, all in degrees,
     * and maps the result onto the given axes.
     */
    private static Vec rotate(Vec v, Vec x, Vec y, Vec z, DisplayArmSettings s) {
        double roll = Math.toRadians(s.roll), pitch = Math.toRadians(s.pitch), yaw = Math.toRadians(s.yaw);
        double nx = v.x * Math.cos(roll) - v.y * Math.sin(roll);
        double ny = v.x * Math.sin(roll) + v.y * Math.cos(roll);
        double nz = v.z;
        double py = ny * Math.cos(pitch) - nz * Math.sin(pitch);
        double pz = ny * Math.sin(pitch) + nz * Math.cos(pitch);
        double yx = nx * Math.cos(yaw) + pz * Math.sin(yaw);
        double yz = -nx * Math.sin(yaw) + pz * Math.cos(yaw);
        return x.scale(yx).add(y.scale(py)).add(z.scale(yz));
    }
}
