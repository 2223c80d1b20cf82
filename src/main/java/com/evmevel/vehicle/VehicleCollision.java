/*
 * Computes a vehicle's collision against terrain and against bodies inside it. capture reads each
 * cell's collision boxes into a Raw, prepareGeometry removes duplicates and merges touching runs
 * into a Geometry, and a VehicleCollision wraps that Geometry. pose turns the boxes by yaw into
 * OrientedBox lists cached per yaw, and clip, turn, blocked and overlapsFlight test those lists
 * against block boxes gathered by obstacles. Terrain lookups share a per-instance cache that begin
 * or withTerrainCache opens and end closes, and that is ignored once clientTerrainChanged raises
 * the shared revision. The cabin methods work on the unturned boxes in hull coordinates.
 */
package com.evmevel.vehicle;

import com.evmevel.gear.GearTileEntity;
import com.evmevel.physics.RigidTransform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.Entity;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

/**
 * A vehicle's collision boxes in hull coordinates, turned about the hull's horizontal centre
 * (half its bounds) and placed at the entity position, as EntityGroundVehicle.toWorld does.
 */
public final class VehicleCollision {
    /** Comparison switches for the benchmarks: both paths give the same result here. */
    public static boolean legacyObstacleOffsets;
    public static boolean legacyTerrainCollections;
    public static boolean legacyTerrainGrid;
    /** Raised whenever the client's terrain changes; cached terrain older than it is dropped. */
    private static volatile long terrainRevision;
    /**
     * Largest deduplicated box count that the reference construction and prepare(Raw) will still
     * merge; above it, merge returns the boxes as they are.
     */
    private static final int MERGE_LIMIT = 200_000;

    public final List<AxisAlignedBB> boxes;
    /** Union of the boxes in hull coordinates, unturned. */
    public final AxisAlignedBB bounds;
    /** Terrain block lookups since the last begin (or cache scope). */
    public int terrainQueries;
    private final Geometry geometry;
    private final double pivotX, pivotZ;
    /**
     * Turned box lists keyed by the yaw's float bits, holding at most eight yaws before the map is
     * emptied.
     */
    private final Map<Integer, List<OrientedBox>> poses = new HashMap<>();
    private World terrainWorld;
    /**
     * Maps each block position to its collision boxes for the open terrain cache; null when no
     * cache is open.
     */
    private Map<BlockPos, List<AxisAlignedBB>> terrain;
    /**
     * terrainRevision at the time the cache was opened; a mismatch makes obstacles bypass the
     * cache.
     */
    private long terrainAt;
    /**
     * Box count before deduplication and merging, reported by buildProfile.
     */
    private int rawCount;

    public VehicleCollision(VehicleWorld view) {
        this(view, true);
    }

    /** The reference construction: capture every cell, then merge. */
    private VehicleCollision(VehicleWorld view, boolean merged) {
        // A merge limit of 0 skips merging and keeps only deduplication; the public constructor
        // always merges.
        this(prepareGeometry(capture(view, false), merged ? MERGE_LIMIT : 0));
    }

    public VehicleCollision(Geometry geometry) {
        this.geometry = geometry;
        this.boxes = geometry.boxes;
        this.bounds = geometry.bounds;
        this.pivotX = geometry.pivotX;
        this.pivotZ = geometry.pivotZ;
        this.rawCount = geometry.rawCount;
    }

    public Geometry geometry() {
        return geometry;
    }

    /** Prepared boxes, their bounds and the pivot they turn about. */
    public static final class Geometry {
        public final List<AxisAlignedBB> boxes;
        public final AxisAlignedBB bounds;
        /**
         * False for hulls built by components or flightHull; capture always sets true.
         */
        public final boolean cacheable;
        final double pivotX, pivotZ;
        final int rawCount;

        Geometry(List<AxisAlignedBB> boxes, double pivotX, double pivotZ, boolean cacheable, int rawCount) {
            // The list is copied before wrapping, so later changes to the caller's list do not
            // reach this Geometry.
            this.boxes = Collections.unmodifiableList(new ArrayList<>(boxes));
            AxisAlignedBB union = null;
            for (AxisAlignedBB box : boxes) union = union == null ? box : union.func_111270_a(box);
            // With no boxes, the bounds are a zero-size box at the origin.
            this.bounds = union == null ? new AxisAlignedBB(0, 0, 0, 0, 0, 0) : union;
            this.pivotX = pivotX;
            this.pivotZ = pivotZ;
            this.cacheable = cacheable;
            this.rawCount = rawCount;
        }
    }

    /** Unmerged boxes in hull coordinates and the pivot they turn about. */
    public static class Raw {
        public final List<AxisAlignedBB> boxes;
        final double pivotX, pivotZ;
        /**
         * capture sets this to the view's tileRevision, and sets owner to the view itself.
         */
        final long signature;
        final Object owner;
        final boolean cacheable;
        /** False when some cell's boxes could not be read and a full cube stands in for them. */
        public final boolean complete;

        public Raw(List<AxisAlignedBB> boxes, double pivotX, double pivotZ, long signature, Object owner, boolean cacheable) {
            this(boxes, pivotX, pivotZ, signature, owner, cacheable, true);
        }

        Raw(List<AxisAlignedBB> boxes, double pivotX, double pivotZ, long signature, Object owner, boolean cacheable,
                boolean complete) {
            this.boxes = Collections.unmodifiableList(new ArrayList<>(boxes));
            this.pivotX = pivotX;
            this.pivotZ = pivotZ;
            this.signature = signature;
            this.owner = owner;
            this.cacheable = cacheable;
            this.complete = complete;
        }
    }

    /** Raw boxes captured on the main thread for preparation on a worker. */
    public static final class DeferredRaw extends Raw {
        DeferredRaw(Raw raw) {
            super(raw.boxes, raw.pivotX, raw.pivotZ, raw.signature, raw.owner, raw.cacheable, raw.complete);
        }
    }

    /**
     * A hull box turned by yaw about the pivot, relative to the entity position. broad is the
     * axis-aligned box around it.
     */
    public static final class OrientedBox {
        public final AxisAlignedBB source;
        public final AxisAlignedBB broad;
        final double cx, cz, hx, hz, minY, maxY, cos, sin;

        /**
         * The box centre is taken relative to the pivot and rotated as (cos·lx − sin·lz, sin·lx +
         * cos·lz): with the pivot at the origin, a centre at (1, 0) and yaw 90 lands at (0, 1). ex
         * and ez are the half-extents of the rotated rectangle's enclosing box: half-sizes 1 by
         * 0.5 become 0.5 by 1 at 90 degrees, and about 1.06 by 1.06 at 45.
         */
        public OrientedBox(AxisAlignedBB source, double pivotX, double pivotZ, double cos, double sin) {
            this.source = source;
            this.cos = cos;
            this.sin = sin;
            double lx = (source.field_72340_a + source.field_72336_d) / 2.0D - pivotX;
            double lz = (source.field_72339_c + source.field_72334_f) / 2.0D - pivotZ;
            this.cx = pivotX + cos * lx - sin * lz;
            this.cz = pivotZ + sin * lx + cos * lz;
            this.hx = (source.field_72336_d - source.field_72340_a) / 2.0D;
            this.hz = (source.field_72334_f - source.field_72339_c) / 2.0D;
            this.minY = source.field_72338_b;
            this.maxY = source.field_72337_e;
            double ex = Math.abs(cos) * hx + Math.abs(sin) * hz;
            double ez = Math.abs(sin) * hx + Math.abs(cos) * hz;
            this.broad = new AxisAlignedBB(cx - ex, minY, cz - ez, cx + ex, maxY, cz + ez);
        }

        /** Turned boxes test their own axes too; a quarter-turned box is axis-aligned. */
        private boolean turned() {
            // At yaw 90 the computed cosine is about 6e-17, below the 1e-12 cut-off, so the box is
            // treated as axis-aligned and its broad box is exact.
            return Math.abs(sin) > 1.0E-12D && Math.abs(cos) > 1.0E-12D;
        }

        /** Strict overlap with a box given relative to the entity position. */
        public boolean intersects(AxisAlignedBB other) {
            // The broad box covers the exact projections on world x and z, so this strict test
            // already settles those axes and y; boxes that only share a face do not overlap.
            if (!(broad.field_72336_d > other.field_72340_a && broad.field_72340_a < other.field_72336_d
                    && maxY > other.field_72338_b && minY < other.field_72337_e
                    && broad.field_72334_f > other.field_72339_c && broad.field_72339_c < other.field_72334_f)) return false;
            if (!turned()) return true;
            // The remaining separating axes are the box's own two horizontal directions. The
            // projections of the two centres must differ by less than the summed half-widths, and
            // equality counts as separated to keep the test strict.
            for (int axis = 0; axis < 2; axis++) {
                double nx = axis == 0 ? cos : -sin, nz = axis == 0 ? sin : cos;
                double reach = (axis == 0 ? hx : hz) + extent(other, nx, nz);
                if (Math.abs(cx * nx + cz * nz - centre(other, nx, nz)) >= reach) return false;
            }
            return true;
        }

        /**
         * The part of amount along axis (0 x, 1 y, 2 z) this box may move before it touches
         * other; a box it already overlaps, or one behind it, never stops it.
         */
        public double clip(AxisAlignedBB other, double amount, int axis) {
            // Each row call narrows range to the travel distances at which the boxes overlap on
            // one axis; range[0] ends as the latest entry and range[1] as the earliest exit. For
            // example, with broad x from 0 to 1, other x from 3 to 4, overlap in y and z, and a
            // move of +5 along x, entry is 2 and exit is 4, so the result is 2; with a move of
            // +1.5 the entry lies beyond the move and 1.5 comes back.
            if (amount == 0.0D) return amount;
            double sign = amount > 0.0D ? 1.0D : -1.0D, distance = Math.abs(amount);
            double[] range = {Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY};
            boolean[] rotatedLimit = {false};
            // Separation on any axis that the move does not shift means no contact during the
            // move, so the full amount is returned.
            if (!row(range, rotatedLimit, false, broad.field_72340_a, broad.field_72336_d, other.field_72340_a, other.field_72336_d, axis == 0 ? sign : 0.0D)
                    || !row(range, rotatedLimit, false, minY, maxY, other.field_72338_b, other.field_72337_e, axis == 1 ? sign : 0.0D)
                    || !row(range, rotatedLimit, false, broad.field_72339_c, broad.field_72334_f, other.field_72339_c, other.field_72334_f, axis == 2 ? sign : 0.0D))
                return amount;
            if (turned()) {
                for (int n = 0; n < 2; n++) {
                    double nx = n == 0 ? cos : -sin, nz = n == 0 ? sin : cos;
                    double a = cx * nx + cz * nz, ra = n == 0 ? hx : hz, b = centre(other, nx, nz), rb = extent(other, nx, nz);
                    // The rate at which this box's projection moves per unit of travel; vertical
                    // movement does not shift projections on horizontal axes.
                    double k = axis == 0 ? sign * nx : axis == 2 ? sign * nz : 0.0D;
                    if (!row(range, rotatedLimit, true, a - ra, a + ra, b - rb, b + rb, k)) return amount;
                }
            }
            double enter = range[0];
            // No overlap window, a window already open at the start (an overlapping box or one
            // behind), or a window opening beyond the move all leave amount unchanged.
            if (enter >= range[1] || enter < 0.0D || enter >= distance) return amount;
            // When a rotated axis set the entry, the distance is shortened by 1e-9, never below
            // zero, so the box stops just short of contact on that axis.
            if (rotatedLimit[0]) enter = Math.max(0.0D, enter - 1.0E-9D);
            // A zero entry returns +0.0 rather than the -0.0 that sign * enter gives for negative
            // moves.
            return enter == 0.0D ? 0.0D : sign * enter;
        }

        /**
         * Narrows range to the travel distances s at which [minA, maxA] moved by s * k strictly
         * overlaps [minB, maxB]; false when it never does.
         */
        private static boolean row(double[] range, boolean[] rotatedLimit, boolean rotated,
                                   double minA, double maxA, double minB, double maxB, double k) {
            double enter, exit;
            // With k zero the interval does not move, so it either overlaps for all travel,
            // leaving range alone, or never does.
            if (k == 0.0D) {
                if (!(maxA > minB && minA < maxB)) return false;
                return true;
            } else if (k == 1.0D) {
                // Moving forward at unit rate, contact starts when A's max reaches B's min and
                // ends when A's min passes B's max; the cases for k of ±1 skip the division.
                enter = minB - maxA;
                exit = maxB - minA;
            } else if (k == -1.0D) {
                enter = minA - maxB;
                exit = maxA - minB;
            } else if (k > 0.0D) {
                enter = (minB - maxA) / k;
                exit = (maxB - minA) / k;
            } else {
                // With k negative, A moves toward lower values, so entry comes from B's max and
                // exit from B's min, both divided by the negative k to give positive distances.
                enter = (maxB - minA) / k;
                exit = (minB - maxA) / k;
            }
            // Only a later entry replaces range[0], and it records whether that binding entry came
            // from a rotated axis.
            if (enter > range[0]) {
                range[0] = enter;
                rotatedLimit[0] = rotated;
            }
            range[1] = Math.min(range[1], exit);
            return true;
        }

        private static double centre(AxisAlignedBB box, double nx, double nz) {
            // Projects the box centre onto the horizontal direction (nx, nz); extent below gives
            // the box's half-width along that direction.
            return (box.field_72340_a + box.field_72336_d) / 2.0D * nx + (box.field_72339_c + box.field_72334_f) / 2.0D * nz;
        }

        private static double extent(AxisAlignedBB box, double nx, double nz) {
            return (box.field_72336_d - box.field_72340_a) / 2.0D * Math.abs(nx) + (box.field_72334_f - box.field_72339_c) / 2.0D * Math.abs(nz);
        }
    }

    // ---- capture and preparation ----

    public static Raw capture(VehicleWorld view) {
        return capture(view, false);
    }

    /** Every cell's collision boxes in hull coordinates; rigid leaves out operational Arms. */
    public static Raw capture(VehicleWorld view, boolean rigid) {
        List<AxisAlignedBB> boxes = new ArrayList<>();
        VehicleStructure structure = view.structure;
        boolean complete = true;
        for (VehicleStructure.Cell cell : structure.cells) {
            // In rigid mode, cells holding an operational GearTileEntity contribute no boxes.
            if (rigid && view.func_175625_s(cell.pos) instanceof GearTileEntity
                    && ((GearTileEntity) view.func_175625_s(cell.pos)).isOperational()) continue;
            IBlockState state = view.func_180495_p(cell.pos);
            // Only boxes inside the cell's block grown by one in each direction are collected, so
            // shapes reaching into neighbouring cells are kept.
            AxisAlignedBB mask = new AxisAlignedBB(cell.pos).func_186662_g(1.0D);
            try {
                state.func_185908_a(view, cell.pos, mask, boxes, null, false);
            } catch (RuntimeException unsupported) {
                // When a block's collision lookup throws, the full cube of its cell is added
                // instead and the result is marked incomplete.
                boxes.add(new AxisAlignedBB(cell.pos));
                complete = false;
            }
        }
        // The pivot is half the maximum x and z of the structure bounds; signature is the view's
        // tileRevision.
        return new Raw(boxes, structure.bounds.field_72336_d / 2.0D, structure.bounds.field_72334_f / 2.0D,
                view.tileRevision, view, true, complete);
    }

    public static VehicleCollision prepare(Raw raw) {
        return new VehicleCollision(prepareGeometry(raw, MERGE_LIMIT));
    }

    /** Null when the raw boxes exceed the budget. */
    public static Geometry prepare(DeferredRaw raw, int budget) {
        if (raw == null || raw.boxes.size() > budget) return null;
        // Because the raw boxes already fit the budget, the budget also serves as merge limit, so
        // merging always runs when the budget is positive.
        return prepareGeometry(raw, budget);
    }

    /** Null when the hull has more raw boxes than the budget. */
    public static DeferredRaw defer(VehicleWorld view, int budget) {
        Raw raw = capture(view, false);
        return raw.boxes.size() > budget ? null : new DeferredRaw(raw);
    }

    private static Geometry prepareGeometry(Raw raw, int mergeLimit) {
        List<AxisAlignedBB> unique = deduplicate(raw.boxes);
        List<AxisAlignedBB> merged = mergeLimit > 0 ? merge(unique, mergeLimit) : unique;
        return new Geometry(merged, raw.pivotX, raw.pivotZ, raw.cacheable, raw.boxes.size());
    }

    /** The prepared hull with the given moving parts' boxes added; never cached. */
    public static VehicleCollision components(Geometry hull, List<List<AxisAlignedBB>> components) {
        // Hull boxes come first, then each part's boxes in order; the result is neither
        // deduplicated nor merged, and rawCount is the combined total.
        List<AxisAlignedBB> all = new ArrayList<>(hull.boxes);
        for (List<AxisAlignedBB> part : components) all.addAll(part);
        return new VehicleCollision(new Geometry(all, hull.pivotX, hull.pivotZ, false, all.size()));
    }

    /** Body 0 of the hull: its wheel, track and ski cells, or every other cell. */
    public static Map<Integer, VehicleCollision> flightHull(EntityGroundVehicle craft, boolean wheels) {
        // Cells are split by whether their block path contains wheel, landing, track or ski;
        // wheels true keeps those cells and false keeps the rest. Only key 0 is ever filled, and
        // the map is empty when no cell matches.
        Map<Integer, VehicleCollision> result = new LinkedHashMap<>();
        VehicleWorld view = craft.view;
        List<AxisAlignedBB> boxes = new ArrayList<>();
        for (VehicleStructure.Cell cell : view.structure.cells) {
            String path = VehicleStructure.path(cell.state);
            boolean wheel = path.contains("wheel") || path.contains("landing") || path.contains("track") || path.contains("ski");
            if (wheel != wheels) continue;
            IBlockState state = view.func_180495_p(cell.pos);
            try {
                state.func_185908_a(view, cell.pos, new AxisAlignedBB(cell.pos).func_186662_g(1.0D), boxes, null, false);
            } catch (RuntimeException unsupported) {
                boxes.add(new AxisAlignedBB(cell.pos));
            }
        }
        if (!boxes.isEmpty()) {
            // The Raw is built non-cacheable, so the Geometry reports cacheable false.
            result.put(0, new VehicleCollision(prepareGeometry(new Raw(boxes, view.structure.bounds.field_72336_d / 2.0D,
                    view.structure.bounds.field_72334_f / 2.0D, view.tileRevision, view, false), MERGE_LIMIT)));
        }
        return result;
    }

    /** Exact duplicates removed, order kept. */
    private static List<AxisAlignedBB> deduplicate(List<AxisAlignedBB> boxes) {
        // A LinkedHashSet keeps the first occurrence of each equal box in its original position.
        return new ArrayList<>(new LinkedHashSet<>(boxes));
    }

    /**
     * Joins boxes that share two extents and touch along the third, axis by axis, until nothing
     * joins or the pass limit is reached.
     */
    private static List<AxisAlignedBB> merge(List<AxisAlignedBB> boxes, int limit) {
        // Over the limit, the boxes come back unmerged. Otherwise one pass runs per axis in the
        // order x, y, z: three unit cubes in a row along x become one box in the x pass, and two
        // such rows stacked in y then join in the y pass.
        List<AxisAlignedBB> current = new ArrayList<>(boxes);
        if (current.size() > limit) return current;
        for (int axis = 0; axis < 3; axis++) current = mergeAxis(current, axis);
        return current;
    }

    /** The earlier pairwise merge; kept for comparison. */
    private static List<AxisAlignedBB> legacyMerge(List<AxisAlignedBB> boxes, int limit) {
        return merge(deduplicate(boxes), limit);
    }

    private static List<AxisAlignedBB> mergeAxis(List<AxisAlignedBB> boxes, int axis) {
        // Rows group boxes whose four extents off the merge axis are exactly equal, kept in
        // first-seen order.
        Map<List<Double>, List<AxisAlignedBB>> rows = new LinkedHashMap<>();
        for (AxisAlignedBB box : boxes) {
            List<Double> key = axis == 0 ? List.of(box.field_72338_b, box.field_72337_e, box.field_72339_c, box.field_72334_f)
                    : axis == 1 ? List.of(box.field_72340_a, box.field_72336_d, box.field_72339_c, box.field_72334_f)
                    : List.of(box.field_72340_a, box.field_72336_d, box.field_72338_b, box.field_72337_e);
            rows.computeIfAbsent(key, k -> new ArrayList<>()).add(box);
        }
        List<AxisAlignedBB> result = new ArrayList<>();
        for (List<AxisAlignedBB> row : rows.values()) {
            // Sorting by the low end lets one sweep extend a run while the next box starts at or
            // before the run's high end, so touching and overlapping boxes join: x spans [0,1] and
            // [1,2] give [0,2], while [0,1] and [1.5,2] stay apart.
            row.sort((a, b) -> Double.compare(min(a, axis), min(b, axis)));
            AxisAlignedBB run = null;
            for (AxisAlignedBB box : row) {
                if (run != null && min(box, axis) <= max(run, axis)) {
                    run = run.func_111270_a(box);
                } else {
                    if (run != null) result.add(run);
                    run = box;
                }
            }
            if (run != null) result.add(run);
        }
        return result;
    }

    private static double min(AxisAlignedBB box, int axis) {
        return axis == 0 ? box.field_72340_a : axis == 1 ? box.field_72338_b : box.field_72339_c;
    }

    private static double max(AxisAlignedBB box, int axis) {
        return axis == 0 ? box.field_72336_d : axis == 1 ? box.field_72337_e : box.field_72334_f;
    }

    // ---- poses ----

    /** The boxes turned by yaw, relative to the entity position; the same list for the same yaw. */
    public List<OrientedBox> pose(float yaw) {
        // Keying by the float bits means 0.0 and -0.0 are cached separately.
        int key = Float.floatToIntBits(yaw);
        List<OrientedBox> cached = poses.get(key);
        if (cached != null) return cached;
        double c = Math.cos(Math.toRadians(yaw)), s = Math.sin(Math.toRadians(yaw));
        List<OrientedBox> result = new ArrayList<>(boxes.size());
        for (AxisAlignedBB box : boxes) result.add(new OrientedBox(box, pivotX, pivotZ, c, s));
        result = Collections.unmodifiableList(result);
        // When eight yaws are cached, the whole map is cleared before the new entry is stored.
        if (poses.size() >= 8) poses.clear();
        poses.put(key, result);
        return result;
    }

    /** The box around the turned hull, relative to the entity position. */
    public AxisAlignedBB bounds(float yaw) {
        AxisAlignedBB result = null;
        for (OrientedBox box : pose(yaw)) result = result == null ? box.broad : result.func_111270_a(box.broad);
        // A hull with no boxes gets a zero-size box at the origin.
        return result == null ? new AxisAlignedBB(0, 0, 0, 0, 0, 0) : result;
    }

    public static boolean relativeIntersects(OrientedBox box, AxisAlignedBB obstacle, double x, double y, double z) {
        // The obstacle is shifted by minus the entity position into the entity-relative frame that
        // the oriented boxes use.
        return box.intersects(obstacle.func_72317_d(-x, -y, -z));
    }

    public static double relativeClip(OrientedBox box, AxisAlignedBB obstacle, double x, double y, double z,
                                      double amount, int axis) {
        return box.clip(obstacle.func_72317_d(-x, -y, -z), amount, axis);
    }

    // ---- terrain ----

    public static void clientTerrainChanged() {
        // Any cache opened before this increment stops being used by obstacles and is replaced on
        // the next begin.
        terrainRevision++;
    }

    /** Starts one movement step: terrain lookups are counted from here and cached until end. */
    public void begin(World world, EntityGroundVehicle craft) {
        terrainQueries = 0;
        // An open cache for the same world and revision is reused, so lookups cached in earlier
        // steps carry over until end is called.
        if (terrain == null || terrainWorld != world || terrainAt != terrainRevision) openTerrain(world);
    }

    public void end() {
        // After end, obstacles reads the world on every lookup and caches nothing until begin or
        // withTerrainCache opens a cache.
        terrain = null;
        terrainWorld = null;
    }

    /** Runs the action with one terrain cache for all its steps. */
    public void withTerrainCache(World world, EntityGroundVehicle craft, Runnable action) {
        Map<BlockPos, List<AxisAlignedBB>> previous = terrain;
        World previousWorld = terrainWorld;
        // A fresh cache is opened even if one is already open; the caller's cache and world are
        // put back afterwards, even if the action throws.
        openTerrain(world);
        terrainQueries = 0;
        try {
            action.run();
        } finally {
            terrain = previous;
            terrainWorld = previousWorld;
        }
    }

    /** Benchmark hook: the section grid size does not change results here. */
    public void withTerrainSections(int horizontal, int vertical, Runnable action) {
        action.run();
    }

    private void openTerrain(World world) {
        terrain = new HashMap<>();
        terrainWorld = world;
        terrainAt = terrainRevision;
    }

    private List<AxisAlignedBB> obstacles(World world, Entity entity, AxisAlignedBB query) {
        List<AxisAlignedBB> result = new ArrayList<>();
        int x0 = (int) Math.floor(query.field_72340_a), x1 = (int) Math.floor(query.field_72336_d);
        // Vertical scanning starts one layer below the query and is clamped to 0..255; for a query
        // with minimum y 64.0 it starts at 63.
        int y0 = Math.max(0, (int) Math.floor(query.field_72338_b) - 1), y1 = Math.min(255, (int) Math.floor(query.field_72337_e));
        int z0 = (int) Math.floor(query.field_72339_c), z1 = (int) Math.floor(query.field_72334_f);
        // The cache is used only when it was opened for this world at the current revision.
        boolean cached = terrain != null && terrainWorld == world && terrainAt == terrainRevision;
        for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) for (int y = y0; y <= y1; y++) {
            BlockPos pos = new BlockPos(x, y, z);
            List<AxisAlignedBB> found = cached ? terrain.get(pos) : null;
            if (found == null) {
                // Each position read from the world counts as one query; an unloaded position or
                // air yields an empty list, which is cached like any other.
                terrainQueries++;
                found = new ArrayList<>();
                if (world.func_175667_e(pos)) {
                    IBlockState state = world.func_180495_p(pos);
                    if (!state.func_177230_c().isAir(state, world, pos))
                        state.func_185908_a(world, pos, new AxisAlignedBB(pos).func_186662_g(1.0D), found, entity, false);
                }
                if (cached) terrain.put(pos, found);
            }
            // Boxes that only touch the query are kept too, so callers see obstacles resting
            // exactly against the swept area.
            for (AxisAlignedBB box : found) if (box.func_72326_a(query) || touches(box, query)) result.add(box);
        }
        return result;
    }

    private static boolean touches(AxisAlignedBB a, AxisAlignedBB b) {
        // The comparisons are inclusive, so boxes sharing only a face or edge count as touching.
        return a.field_72340_a <= b.field_72336_d && a.field_72336_d >= b.field_72340_a && a.field_72338_b <= b.field_72337_e
                && a.field_72337_e >= b.field_72338_b && a.field_72339_c <= b.field_72334_f && a.field_72334_f >= b.field_72339_c;
    }

    /** The part of amount along axis the hull at (x, y, z) and yaw may move through the terrain. */
    public double clip(World world, EntityGroundVehicle craft, double x, double y, double z, double amount, int axis, float yaw) {
        if (amount == 0.0D) return amount;
        // Each turned box clips amount in turn against the block boxes along its swept broad box,
        // so later boxes start from the already reduced amount; once amount reaches zero, no
        // further box can move.
        for (OrientedBox box : pose(yaw)) {
            AxisAlignedBB query = box.broad.func_72317_d(x, y, z).func_72321_a(
                    axis == 0 ? amount : 0.0D, axis == 1 ? amount : 0.0D, axis == 2 ? amount : 0.0D);
            for (AxisAlignedBB obstacle : obstacles(world, craft, query))
                amount = relativeClip(box, obstacle, x, y, z, amount, axis);
            if (amount == 0.0D) break;
        }
        return amount;
    }

    /** The yaw after the requested change, or the current yaw when the turned hull would overlap terrain. */
    public float turn(World world, EntityGroundVehicle craft, double x, double y, double z, float yaw, float change) {
        if (change == 0.0F) return yaw;
        float next = yaw + change;
        // The turn is refused only when the new yaw overlaps terrain and the current one does not,
        // so a hull that already overlaps can still turn.
        return blocked(world, craft, x, y, z, next) && !blocked(world, craft, x, y, z, yaw) ? yaw : next;
    }

    private boolean blocked(World world, Entity entity, double x, double y, double z, float yaw) {
        // Obstacles come from each box's broad box at the position, and the exact oriented test
        // then decides.
        for (OrientedBox box : pose(yaw))
            for (AxisAlignedBB obstacle : obstacles(world, entity, box.broad.func_72317_d(x, y, z)))
                if (relativeIntersects(box, obstacle, x, y, z)) return true;
        return false;
    }

    /** The earlier turn, by the broad boxes; kept for comparison. */
    private float legacyTurn(World world, Entity entity, double x, double y, double z, float yaw, float change) {
        if (change == 0.0F) return yaw;
        float next = yaw + change;
        return blocked(world, entity, x, y, z, next) && !blocked(world, entity, x, y, z, yaw) ? yaw : next;
    }

    /** The earlier clip; kept for comparison. */
    private double legacyClip(World world, Entity entity, double x, double y, double z, double amount, int axis, float yaw) {
        if (amount == 0.0D) return amount;
        for (OrientedBox box : pose(yaw)) {
            AxisAlignedBB query = box.broad.func_72317_d(x, y, z).func_72321_a(
                    axis == 0 ? amount : 0.0D, axis == 1 ? amount : 0.0D, axis == 2 ? amount : 0.0D);
            for (AxisAlignedBB obstacle : obstacles(world, entity, query))
                amount = box.clip(obstacle.func_72317_d(-x, -y, -z), amount, axis);
        }
        return amount;
    }

    /** Whether every chunk the hull sweeps through on this move is loaded. */
    public boolean loaded(World world, double x, double y, double z, double dx, double dy, double dz, float yaw) {
        // The swept area is the turned bounds at (x, y, z), stretched by the move.
        AxisAlignedBB area = bounds(yaw).func_72317_d(x, y, z).func_72321_a(dx, dy, dz);
        // Chunk indices come from shifting floored coordinates right by 4: x from -1.5 to 17.2
        // floors to -2 and 17, giving chunks -1 through 1. One block at y 64 in each chunk is
        // checked.
        int x0 = (int) Math.floor(area.field_72340_a) >> 4, x1 = (int) Math.floor(area.field_72336_d) >> 4;
        int z0 = (int) Math.floor(area.field_72339_c) >> 4, z1 = (int) Math.floor(area.field_72334_f) >> 4;
        for (int cx = x0; cx <= x1; cx++)
            for (int cz = z0; cz <= z1; cz++)
                if (!world.func_175667_e(new BlockPos(cx << 4, 64, cz << 4))) return false;
        return true;
    }

    /** Whether this body, moved by the transform and (dx, dy, dz), overlaps terrain. */
    public boolean overlapsFlight(World world, EntityGroundVehicle craft, RigidTransform part, double dx, double dy, double dz) {
        for (AxisAlignedBB box : boxes) {
            double minX = Double.POSITIVE_INFINITY, minY = minX, minZ = minX, maxX = Double.NEGATIVE_INFINITY, maxY = maxX, maxZ = maxX;
            // Corner bits 1, 2 and 4 pick the maximum x, y and z; the eight corners mapped by
            // part.point bound an axis-aligned box around the moved hull box.
            for (int corner = 0; corner < 8; corner++) {
                double[] p = part.point((corner & 1) == 0 ? box.field_72340_a : box.field_72336_d,
                        (corner & 2) == 0 ? box.field_72338_b : box.field_72337_e, (corner & 4) == 0 ? box.field_72339_c : box.field_72334_f);
                minX = Math.min(minX, p[0]); maxX = Math.max(maxX, p[0]);
                minY = Math.min(minY, p[1]); maxY = Math.max(maxY, p[1]);
                minZ = Math.min(minZ, p[2]); maxZ = Math.max(maxZ, p[2]);
            }
            AxisAlignedBB moved = new AxisAlignedBB(minX + dx, minY + dy, minZ + dz, maxX + dx, maxY + dy, maxZ + dz);
            // obstacles also returns boxes that only touch, so the strict test here is what
            // rejects mere contact.
            for (AxisAlignedBB obstacle : obstacles(world, craft, moved)) if (obstacle.func_72326_a(moved)) return true;
        }
        return false;
    }

    // ---- the cabin: bodies walking inside the hull, in hull coordinates ----

    public double clipCabin(AxisAlignedBB body, double amount, int axis) {
        // Each hull box limits amount in turn along one axis, using the block box offset methods
        // of ordinary entity movement.
        for (AxisAlignedBB box : boxes) {
            if (amount == 0.0D) break;
            amount = axis == 0 ? box.func_72316_a(body, amount) : axis == 1 ? box.func_72323_b(body, amount) : box.func_72322_c(body, amount);
        }
        return amount;
    }

    public boolean clearBody(double x, double z, double y, double radius, double height) {
        // The parameters come in the order x, z, y. The body is a box of half-width radius
        // standing on y, and strict intersection lets it rest exactly on a deck top.
        AxisAlignedBB body = new AxisAlignedBB(x - radius, y, z - radius, x + radius, y + height, z + radius);
        for (AxisAlignedBB box : boxes) if (box.func_72326_a(body)) return false;
        return true;
    }

    /** The highest deck top between low and high where a body of this size stands clear; NaN if none. */
    public double deckHeight(double x, double z, double low, double high, double radius, double height) {
        double best = Double.NaN;
        for (AxisAlignedBB box : boxes) {
            double top = box.field_72337_e;
            // Only tops in [low, high] that beat the best found so far are tried, and the box must
            // overlap the body's footprint strictly; with tops 1 and 3 and the range 0 to 2, only
            // the top at 1 qualifies.
            if (top < low || top > high || (!Double.isNaN(best) && top <= best)) continue;
            if (box.field_72340_a >= x + radius || box.field_72336_d <= x - radius
                    || box.field_72339_c >= z + radius || box.field_72334_f <= z - radius) continue;
            if (clearBody(x, z, top, radius, height)) best = top;
        }
        return best;
    }

    public String buildProfile() {
        // raw is the count before deduplication and merging, so the two numbers show how much
        // merging reduced the box count.
        return "boxes=" + boxes.size() + " raw=" + rawCount;
    }
}
