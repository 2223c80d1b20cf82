/*
 * Turns a Large Door pose into world-space collision, outline and ray-trace geometry. A pose is
 * first reduced to a Key. The raw boxes for that Key come from LargeDoorGeometry and are held in a
 * shared cache that evicts entries once an estimated byte total would pass a cap. build() then
 * moves those boxes to the root, reshapes the control pad, adds iris or diagonal-frame strips, and
 * applies horizontal mounting and multi-unit projection, in that order, to produce a Snapshot. A
 * Snapshot builds its per-cell Parts and whole-door VoxelShapes on first request and charges each
 * against its own byte budget.
 */
package com.evmevel.neoforge.door;

import com.evmevel.neoforge.NativeVoxelShapes;
import com.evmevel.persistence.SpaceDoorData;
import com.evmevel.render.IrisShutter;
import com.evmevel.render.LargeDoorGeometry;
import com.evmevel.render.LargeDoorJoin;
import com.evmevel.render.LargeDoorMount;
import com.evmevel.render.LegacyBoxTrace;
import com.evmevel.render.SpaceDoorControlPanel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Collision, outline and trace geometry for Large Doors, with a byte-budgeted cache of raw boxes. */
public final class NativeLargeDoorGeometry {
    /**
     * Estimated byte cap for the raw cache; it is also passed as the limit to every
     * NativeVoxelShapes.union call in buildPart.
     */
    private static final int BUDGET = 4 * 1024 * 1024;
    private static final int SNAPSHOT_BUDGET = 4 * 1024 * 1024;
    /**
     * Default LinkedHashMap keeps insertion order and get does not reorder, so eviction removes
     * the oldest inserted entry. The CACHE monitor guards both this map and retained.
     */
    private static final LinkedHashMap<Integer, Raw> CACHE = new LinkedHashMap<>();
    /**
     * Sum of the cost of every cached Raw; the fixed 128-byte overhead is added separately in the
     * budget checks and in retainedBytes.
     */
    private static int retained;

    private NativeLargeDoorGeometry() {}

    public static Key key(NativeDoorSettings settings, Direction face, boolean open) {
        return key(settings, face, open, false);
    }

    public static Key key(NativeDoorSettings settings, Direction face, boolean open, boolean horizontal) {
        // With no step given, an open door uses iris step 16 and a closed one uses 0.
        return key(settings, face, open, horizontal, open ? 16 : 0);
    }

    public static Key key(NativeDoorSettings settings, Direction face, boolean open,
            boolean horizontal, int irisStep) {
        // Up and down faces are rejected, and depth must be 0, 1 or 2.
        if (face.getAxis() == Direction.Axis.Y || settings.depth() < 0 || settings.depth() > 2)
            throw new IllegalArgumentException("Large Door pose");
        SpaceDoorData data = settings.door();
        // Direction is zeroed unless sliding, and blade count and step are zeroed when iris is
        // off, so poses that differ only in those ignored fields produce equal keys.
        return new Key(data.sliding, data.framed, data.hinges,
                data.sliding ? data.direction : 0, settings.depth(), data.panel, settings.panelMode(),
                settings.securityMode() > 0, face, open, horizontal,
                settings.iris() ? settings.irisBlades() : 0,
                settings.iris() ? irisStep : 0, settings.diagonalFrame());
    }

    private static Raw raw(Key pose) {
        // Iris poses always fetch the open raw boxes, because the blades are added afterwards by
        // build as separate strips.
        boolean open = pose.iris() || pose.open();
        // Packs only the fields the raw boxes depend on: face in bits 0–1, flags 4, 8 and 16,
        // direction from bit 5, depth from bit 8, then panel 1024 and open 2048. For example, face
        // 2, sliding, depth 1 and open gives 2|4|256|2048 = 2310.
        int key = pose.face().get2DDataValue() | (pose.sliding() ? 4 : 0)
                | (pose.framed() ? 8 : 0) | (pose.hinges() ? 16 : 0)
                | pose.direction() << 5 | pose.depth() << 8
                | (pose.panel() ? 1024 : 0) | (open ? 2048 : 0);
        synchronized (CACHE) {
            Raw found = CACHE.get(key);
            if (found != null) return found;
            List<LargeDoorGeometry.Box> boxes = List.copyOf(LargeDoorGeometry.boxes(
                    pose.framed(), pose.sliding(), pose.direction(), open,
                    pose.depthOffset(), pose.face().get2DDataValue(), pose.panel(), pose.depth() == 2));
            // Estimated size of 512 plus 80 per box; 20 boxes cost 2112.
            int cost = 512 + boxes.size() * 80;
            // An entry that could not fit even in an empty cache is refused, so the eviction loop
            // below always ends.
            if (cost + 128 > BUDGET) throw new IllegalStateException(
                    "Large Door raw geometry exceeds byte budget");
            // Drops the oldest entries until this entry plus the 128-byte overhead fits under the
            // cap.
            while (retained + cost + 128 > BUDGET) {
                Iterator<Map.Entry<Integer, Raw>> it = CACHE.entrySet().iterator();
                var victim = it.next(); retained -= victim.getValue().cost(); it.remove();
            }
            Raw built = new Raw(boxes, cost); CACHE.put(key, built); retained += cost;
            return built;
        }
    }

    public static Snapshot build(NativeDoorSettings settings, Direction face, boolean open,
            BlockPos root) {
        return build(settings, face, open, root, false);
    }

    public static Snapshot build(NativeDoorSettings settings, Direction face, boolean open,
            BlockPos root, boolean horizontal) {
        return build(settings, face, open, root, horizontal, 1, 1);
    }

    public static Snapshot build(NativeDoorSettings settings, Direction face, boolean open,
            BlockPos root, boolean horizontal, int columns, int rows) {
        return build(key(settings, face, open, horizontal), root, columns, rows);
    }

    /**
     * Columns and rows count door units, 1 or 2 each; every unit spans 3×3 cells, as part() and
     * owner() assume.
     */
    public static Snapshot build(Key pose, BlockPos root, int columns, int rows) {
        if (columns < 1 || columns > 2 || rows < 1 || rows > 2)
            throw new IllegalArgumentException("Large Door group size");
        Direction face = pose.face();
        boolean horizontal = pose.horizontal();
        List<LargeDoorGeometry.Box> source = raw(pose).boxes();
        List<AABB> boxes = new ArrayList<>(source.size() + 1);
        for (var b : source) {
            boxes.add(new AABB(b.x0, b.y0, b.z0,
                    b.x1, b.y1, b.z1).move(root));
        }
        // For a panel pose the last raw box is taken as the control pad. It is moved back to
        // root-relative coordinates so the inflation and mirroring act in local space.
        if (pose.panel() && !boxes.isEmpty()) {
            AABB pad = boxes.removeLast()
                    .move(-root.getX(), -root.getY(), -root.getZ());
            if (pose.security()) {
                // Security mode grows the pad by 21/320 above and below, then by 15/320 on both
                // sides along the face's axis.
                pad = pad.inflate(0d, 21d / 320d, 0d);
                pad = face.getAxis() == Direction.Axis.X
                        ? pad.inflate(15d / 320d, 0d, 0d)
                        : pad.inflate(0d, 0d, 15d / 320d);
            }
            boxes.add(pad.move(root));
            // Panel mode 2 adds a mirrored copy of the pad, chosen by the face's 3D data value.
            if (pose.panelMode() == 2) {
                boxes.add(SpaceDoorControlPanel.mirror(AABB::new, pad.minX,
                        pad.minY, pad.minZ, pad.maxX, pad.maxY, pad.maxZ,
                        face.get3DDataValue()).move(root));
            }
        }
        if (pose.shaped()) {
            // A diagonal frame on a non-sliding door shifts the strips a further 0.3275 beyond the
            // depth offset.
            double offset = pose.depthOffset()
                    + (pose.diagonalFrame() && !pose.sliding() ? 0.3275d : 0d);
            var strips = IrisShutter.collision(pose.direction() == 6,
                    pose.diagonalFrame(), pose.irisBlades(), pose.irisStep(),
                    3, 3, 0, 0, columns, rows, offset, face.get2DDataValue());
            for (var b : strips) {
                boxes.add(new AABB(b.x0, b.y0, b.z0, b.x1,
                        b.y1, b.z1).move(root));
            }
        }
        // Each box is remapped in root-relative coordinates and then moved back. This runs before
        // the join projection, so the projection sees boxes that are already mounted.
        if (horizontal) boxes.replaceAll(box -> LargeDoorMount.horizontal(AABB::new, face.get2DDataValue(), box.minX - root.getX(), box.minY - root.getY(), box.minZ - root.getZ(), box.maxX - root.getX(), box.maxY - root.getY(), box.maxZ - root.getZ()).move(root));
        if (columns != 1 || rows != 1)
            boxes.replaceAll(box -> LargeDoorJoin.project(AABB::new,
                    face.get2DDataValue(), horizontal, columns, rows,
                    box.minX - root.getX(), box.minY - root.getY(),
                    box.minZ - root.getZ(), box.maxX - root.getX(),
                    box.maxY - root.getY(), box.maxZ - root.getZ()).move(root));
        return new Snapshot(pose, root, boxes, columns, rows);
    }

    /**
     * Slices a Snapshot into one grid cell. Collision boxes are clipped to a slab that is bounded
     * only along the width and row axes. The edge cells are open outward, so geometry hanging past
     * the group goes to the outermost cell. The outline is clipped to the cell's own block cube
     * instead.
     */
    private static Part buildPart(Snapshot snapshot, int column, int row) {
        Direction face = snapshot.key.face();
        Direction width = face.getCounterClockWise();
        Direction rows = NativeLargeDoorLifecycle.rows(face,
                snapshot.key.horizontal());
        BlockPos pos = NativeLargeDoorLifecycle.cell(snapshot.root, face,
                snapshot.key.horizontal(), column, row);
        double[] min = {Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY,
                Double.NEGATIVE_INFINITY};
        double[] max = {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY,
                Double.POSITIVE_INFINITY};
        clipAxis(min, max, pos, width, column, snapshot.columns * 3);
        clipAxis(min, max, pos, rows, row, snapshot.rows * 3);
        AABB partition = new AABB(min[0], min[1], min[2],
                max[0], max[1], max[2]);
        // The block cube of this cell; outline and selection pieces come only from boxes that
        // reach inside it.
        AABB unit = new AABB(pos);
        List<AABB> collisions = new ArrayList<>();
        List<AABB> local = new ArrayList<>();
        AABB outline = null;
        List<AABB> shapedSelection = snapshot.key.shaped() ? new ArrayList<>()
                : null;
        for (AABB box : snapshot.boxes) {
            if (box.intersects(partition)) {
                AABB clipped = box.intersect(partition); collisions.add(clipped);
                local.add(clipped.move(-pos.getX(), -pos.getY(), -pos.getZ()));
            }
            if (box.intersects(unit)) {
                AABB clipped = box.intersect(unit);
                // The outline is the single bounding box of every clipped piece in the cell.
                outline = outline == null ? clipped : outline.minmax(clipped);
                if (shapedSelection != null)
                    shapedSelection.add(clipped.move(-pos.getX(), -pos.getY(), -pos.getZ()));
            }
        }
        // When an open horizontal door leaves nothing in this cell, the selection is empty so the
        // gap cannot be targeted. Any other empty cell falls back to a full-cube outline.
        boolean clearAperture = outline == null
                && snapshot.key.horizontal() && snapshot.key.open();
        outline = outline == null ? new AABB(0d, 0d, 0d, 1d, 1d, 1d)
                : outline.move(-pos.getX(), -pos.getY(), -pos.getZ());
        VoxelShape collision = NativeVoxelShapes.union(local, BUDGET);
        VoxelShape selection = shapedSelection != null
                ? NativeVoxelShapes.union(shapedSelection, BUDGET)
                : clearAperture ? Shapes.empty()
                : NativeVoxelShapes.union(List.of(outline), BUDGET);
        // Estimated retained size: 128 plus 80 per collision piece plus the voxel-shape estimates.
        // The counts passed match the number of boxes in each union.
        int cost = 128 + collisions.size() * 80
                + NativeVoxelShapes.retainedCost(collision, local.size())
                + NativeVoxelShapes.retainedCost(selection,
                shapedSelection != null ? shapedSelection.size()
                        : clearAperture ? 0 : 1);
        return new Part(pos, collisions, outline, collision, selection, cost);
    }

    /**
     * Writes one axis of the slab. Inner parts get [0,1] relative to the cell, and the first or
     * last part is unbounded outward. On a negative axis the bounds are flipped with 1 − x. For
     * example, part 0 of 3 on a west axis at x=5 gives min 5 and max +∞.
     */
    private static void clipAxis(double[] min, double[] max, BlockPos cell,
            Direction axis, int part, int count) {
        double low = part == 0 ? Double.NEGATIVE_INFINITY : 0d;
        double high = part == count - 1 ? Double.POSITIVE_INFINITY : 1d;
        boolean positive = axis.getAxisDirection() == Direction.AxisDirection.POSITIVE;
        int index = axis.getAxis() == Direction.Axis.X ? 0
                : axis.getAxis() == Direction.Axis.Y ? 1 : 2;
        int coordinate = axis.getAxis().choose(cell.getX(), cell.getY(), cell.getZ());
        min[index] = coordinate + (positive ? low : 1d - high);
        max[index] = coordinate + (positive ? high : 1d - low);
    }

    /**
     * Tries the iris blade overhang first, in root-relative coordinates converted back to world
     * space. Then it clips every box and keeps the hit nearest the start. Equal distances keep the
     * earlier hit, and null means nothing was hit.
     */
    public static LegacyBoxTrace.Hit trace(Snapshot snapshot, double sx, double sy, double sz,
            double ex, double ey, double ez) {
        LegacyBoxTrace.Hit best = null; Key key = snapshot.key;
        if (key.iris()) {
            BlockPos root = snapshot.root;
            LegacyBoxTrace.Hit tip = NativeIrisGeometry.overhang(
                    key.direction() == 6, key.irisBlades(),
                    key.depthOffset(), key.face(), key.horizontal(),
                    key.irisStep(), snapshot.columns * 3,
                    snapshot.rows * 3, -1, -1, sx - root.getX(),
                    sy - root.getY(), sz - root.getZ(), ex - root.getX(),
                    ey - root.getY(), ez - root.getZ());
            if (tip != null) best = new LegacyBoxTrace.Hit(tip.x + root.getX(),
                    tip.y + root.getY(), tip.z + root.getZ(), tip.face);
        }
        for (AABB box : snapshot.boxes) {
            LegacyBoxTrace.Hit hit = LegacyBoxTrace.clip(box.minX, box.minY, box.minZ,
                    box.maxX, box.maxY, box.maxZ, sx, sy, sz, ex, ey, ez);
            if (hit == null) continue;
            if (best == null || hit.distance(sx, sy, sz) < best.distance(sx, sy, sz))
                best = hit;
        }
        return best;
    }

    public static BlockPos owner(Snapshot snapshot, double x, double y, double z) {
        Direction face = snapshot.key.face();
        Direction width = face.getCounterClockWise();
        // Distance along the width direction. On a negative axis the +1 accounts for block
        // coordinates being the minimum corner. With west width, root x=10 and x=8.5, it gives
        // 1.5+1 = 2.5, so column 2.
        double column = (x - snapshot.root.getX()) * width.getStepX()
                + (z - snapshot.root.getZ()) * width.getStepZ();
        if (width.getAxisDirection() == Direction.AxisDirection.NEGATIVE)
            column += 1d;
        double row = snapshot.key.horizontal()
                ? LargeDoorMount.row(face.get2DDataValue(),
                        x - snapshot.root.getX(), z - snapshot.root.getZ())
                : y - snapshot.root.getY();
        return NativeLargeDoorLifecycle.cell(snapshot.root, face,
                snapshot.key.horizontal(), cellIndex(column, snapshot.columns * 3),
                cellIndex(row, snapshot.rows * 3));
    }

    /**
     * Floors, then clamps into [0, count−1], so points outside the group map to the nearest edge
     * cell.
     */
    private static int cellIndex(double value, int count) {
        return Math.max(0, Math.min(count - 1, (int) Math.floor(value)));
    }

    public static void appendCollisions(Snapshot snapshot, AABB query, List<AABB> output) {
        // Skips boxes already in output by equality; contains is a linear scan for each box.
        for (AABB box : snapshot.boxes) if (box.intersects(query) && !output.contains(box)) output.add(box);
    }

    public static boolean panelContains(NativeDoorSettings settings, double normal,
            double y) {
        // Delegates with 1.5 as the final argument.
        return NativeDoorGeometry.panelContains(settings, normal, y, 1.5d);
    }

    static long retainedBytes() {
        // Includes the fixed 128-byte overhead that the budget checks also count.
        synchronized (CACHE) { return retained + 128L; }
    }

    static int entries() {
        synchronized (CACHE) { return CACHE.size(); }
    }

    static void clear() {
        synchronized (CACHE) { CACHE.clear(); retained = 0; }
    }

    private record Raw(List<LargeDoorGeometry.Box> boxes, int cost) {}

    /**
     * Record equality makes this the identity of a pose; fields the settings say are inactive are
     * already zeroed by key().
     */
    public record Key(boolean sliding, boolean framed, boolean hinges, int direction,
            int depth, boolean panel, int panelMode, boolean security, Direction face,
            boolean open, boolean horizontal, int irisBlades, int irisStep,
            boolean diagonalFrame) {
        public boolean iris() { return irisBlades != 0; }

        /**
         * Shaped poses get extra strip boxes in build and per-piece selection shapes in buildPart.
         */
        boolean shaped() { return iris() || diagonalFrame; }

        double depthOffset() {
            return SpaceDoorData.positionOffset(sliding, framed, hinges, depth);
        }
    }

    /**
     * Holds a built door's world boxes. Parts and world shapes are filled on demand. cost grows as
     * they are added and is read or written only under this object's monitor.
     */
    public static final class Snapshot {
        private final Key key; private final BlockPos root;
        private final List<AABB> boxes; private final AABB bounds;
        private final AtomicReferenceArray<Part> parts;
        private final int columns;
        private final int rows;
        private int cost; private volatile List<VoxelShape> worldShapes;

        private Snapshot(Key key, BlockPos root, List<AABB> boxes, int columns, int rows) {
            this.columns = columns; this.rows = rows;
            // Nine cells per door unit, so 36 slots for a 2×2 group.
            parts = new AtomicReferenceArray<>(9 * columns * rows);
            this.key = key; this.root = root.immutable(); this.boxes = List.copyOf(boxes);
            AABB broad = null; for (AABB box : boxes) broad = broad == null ? box : broad.minmax(box);
            // With no boxes, the bounds fall back to the root block cube.
            bounds = broad == null ? new AABB(root) : broad;
            // Same base estimate as a raw cache entry.
            cost = 512 + boxes.size() * 80;
        }

        public int columns() { return columns; }

        public int rows() { return rows; }

        public Key key() { return key; }

        public BlockPos root() { return root; }

        public List<AABB> boxes() { return boxes; }

        public AABB bounds() { return bounds; }

        /**
         * Double-checked build: a lock-free read of the atomic slot, then a build under the
         * monitor so each part is built once. A part over budget throws and leaves its slot empty,
         * so later calls try again.
         */
        public Part part(int column, int row) {
            if (column < 0 || column >= columns * 3
                    || row < 0 || row >= rows * 3)
                throw new IllegalArgumentException("Large Door part");
            // Slots are column-major; with rows=1, column 2 row 1 maps to 2·3+1 = 7.
            int index = column * rows * 3 + row; Part found = parts.get(index);
            if (found != null) return found;
            synchronized (this) {
                found = parts.get(index);
                if (found != null) return found;
                Part built = NativeLargeDoorGeometry.buildPart(
                        this, column, row);
                if (cost + (long) built.cost() > SNAPSHOT_BUDGET)
                    throw new IllegalStateException(
                            "Large Door snapshot exceeds checked retained budget");
                cost += built.cost();
                parts.set(index, built); return built;
            }
        }

        /**
         * The volatile field allows a lock-free fast path; the monitor makes sure the list is
         * built and charged once.
         */
        public List<VoxelShape> worldShapes() {
            List<VoxelShape> found = worldShapes;
            if (found != null) return found;
            synchronized (this) {
                found = worldShapes;
                if (found != null) return found;
                ArrayList<VoxelShape> shapes = new ArrayList<>(boxes.size());
                // Base cost of 64 plus 8 per box for the list, before the shape estimates.
                int added = 64 + boxes.size() * 8;
                for (AABB box : boxes) {
                    VoxelShape shape = Shapes.create(box);
                    shapes.add(shape);
                    added += NativeVoxelShapes.retainedCost(shape, 1);
                }
                if (cost + (long) added > SNAPSHOT_BUDGET)
                    throw new IllegalStateException(
                            "Large Door world shapes exceed checked retained budget");
                cost += added;
                worldShapes = List.copyOf(shapes);
                return worldShapes;
            }
        }

        /**
         * Synchronized because cost changes under the same monitor in part() and worldShapes().
         */
        public synchronized int retainedBytes() { return cost; }
    }

    public record Part(BlockPos pos, List<AABB> collision,
            AABB outline, VoxelShape collisionShape, VoxelShape outlineShape,
            int cost) {
        /**
         * The compact constructor stores an unmodifiable copy of the collision list.
         */
        public Part { collision = List.copyOf(collision); }
    }
}
