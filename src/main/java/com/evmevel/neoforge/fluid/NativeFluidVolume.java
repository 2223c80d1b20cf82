/*
 * Splits a unit block's fluid space into axis-aligned cuboid cells around solid boxes, each tagged
 * with a side id from a `Side` policy. `build()` gathers sorted cut coordinates per axis (0, 1,
 * every solid box edge and optional extra cuts) and hands them to the shared `FluidRuns` instance,
 * which creates the cells through its `createCell` hook. `faces()` lazily sweeps the cut grid one
 * x slab at a time, keeping three byte planes of side ids. It emits a quad on each grid-cell side
 * whose neighbor has another id or lies outside the grid. Budgets on scratch memory, sweep work
 * and face count are checked before allocating, and the result or the failure is cached.
 */
package com.evmevel.neoforge.fluid;

import com.evmevel.fluid.FluidRuns;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.TreeSet;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Immutable split of a block's fluid space into cuboid cells around solid boxes. */
public final class NativeFluidVolume
{
    /**
     * Maps a block-local point to a side id; the `RUNS` hook forwards to it and ignores its
     * support and position arguments.
     */
    @FunctionalInterface
    public interface Side
    {
        int at(double x, double y, double z);
    }

    public record Cell(AABB box, int side) {}

    public record Face(List<Vec3> vertices, int side, int axis)
    {
        public Face
        {
            vertices = List.copyOf(vertices);
        }
    }

    /**
     * Adapts `FluidRuns` to `AABB`, with axis 0 as x, 1 as y and 2 as z.
     */
    private static final FluidRuns<AABB, Cell, Side, Void> RUNS =
            new FluidRuns<>()
            {
                @Override
                protected double minimum(AABB box, int axis)
                {
                    return axis == 0 ? box.minX : axis == 1 ? box.minY : box.minZ;
                }

                @Override
                protected double maximum(AABB box, int axis)
                {
                    return axis == 0 ? box.maxX : axis == 1 ? box.maxY : box.maxZ;
                }

                @Override
                protected int side(
                        Side policy, Void support, double[] position, double x, double y, double z)
                {
                    return policy.at(x, y, z);
                }

                @Override
                protected Cell createCell(
                        double minX, double minY, double minZ,
                        double maxX, double maxY, double maxZ, int side)
                {
                    return new Cell(new AABB(minX, minY, minZ, maxX, maxY, maxZ), side);
                }
            };

    /** Assigns every point to side 0. */
    public static final Side SINGLE_SIDE = (x, y, z) -> 0;

    private final List<AABB> solid;
    private final List<Cell> cells;
    /**
     * Sorted distinct coordinates per axis; `volumeFaces` turns cell edges into grid indices by
     * binary search in these arrays.
     */
    private final double[][] cuts;
    /**
     * Volatile so the unsynchronized first read in `faces()` sees a fully built list.
     */
    private volatile List<Face> faces;
    /**
     * Holds the budget failure so later calls rethrow it instead of repeating the sweep.
     */
    private volatile IllegalStateException faceFailure;

    // Budgets for face extraction: sweep work, scratch bytes, retained bytes and estimated bytes per face.
    private static final long MAX_FACE_WORK = 33554432L;
    private static final long MAX_FACE_SCRATCH = 4194304L;
    private static final long MAX_FACE_RETAINED = 8388608L;
    /**
     * With the 8 MiB retained budget minus 256 bytes, at most 21844 faces fit; adding the next one
     * throws.
     */
    private static final int FACE_BYTES = 384;
    /**
     * Cached because `values()` returns a new array on every call.
     */
    private static final Direction[] DIRECTIONS = Direction.values();

    private NativeFluidVolume(List<AABB> solid, List<Cell> cells, double[][] cuts)
    {
        this.solid = solid;
        this.cells = List.copyOf(cells);
        this.cuts = cuts;
    }

    /**
     * Each axis uses a `TreeSet`, so duplicate edges collapse and 0 and 1 are always present.
     * Example: a solid slab covering the full x and z range with y from 0 to 0.5 gives y cuts {0,
     * 0.5, 1} and x and z cuts {0, 1}.
     */
    public static NativeFluidVolume build(
            List<AABB> localSolid, Side side, double[]... extraCuts)
    {
        Objects.requireNonNull(side);
        List<AABB> solid = List.copyOf(localSolid);
        double[][] cuts = new double[3][];
        for (int axis = 0; axis < 3; axis++)
        {
            TreeSet<Double> sorted = new TreeSet<>();
            sorted.add(0D);
            sorted.add(1D);
            for (AABB solidBox : solid)
            {
                double min = axis == 0 ? solidBox.minX : axis == 1 ? solidBox.minY : solidBox.minZ;
                double max = axis == 0 ? solidBox.maxX : axis == 1 ? solidBox.maxY : solidBox.maxZ;
                // Solids must be finite and lie within the block, or building fails.
                if (!Double.isFinite(min) || !Double.isFinite(max) || min < 0 || max > 1)
                    throw new IllegalArgumentException("Unclipped fluid solid");
                sorted.add(min);
                sorted.add(max);
            }
            // Extra cuts are optional, but when given they must be exactly three arrays, one per
            // axis, each with values in [0, 1].
            if (extraCuts.length != 0)
            {
                if (extraCuts.length != 3)
                    throw new IllegalArgumentException("Three cut axes required");
                for (double cut : extraCuts[axis])
                {
                    if (!Double.isFinite(cut) || cut < 0 || cut > 1)
                        throw new IllegalArgumentException("Invalid fluid cut");
                    sorted.add(cut);
                }
            }
            cuts[axis] = sorted.stream().mapToDouble(Double::doubleValue).toArray();
        }
        List<Cell> cells = new ArrayList<>();
        RUNS.append(cells, solid, cuts, side, null, null);
        return new NativeFluidVolume(solid, cells, cuts);
    }

    public List<AABB> solids()
    {
        return this.solid;
    }

    public List<Cell> cells()
    {
        return this.cells;
    }

    public boolean hasSide(int side)
    {
        for (Cell cell : this.cells) if (cell.side == side) return true;
        return false;
    }

    /**
     * The half-open test gives a point on a shared face to just one cell, but a point at
     * coordinate 1 on any axis matches no cell and yields -1.
     */
    public int sideAt(double x, double y, double z)
    {
        for (Cell cell : this.cells)
        {
            AABB box = cell.box;
            if (x >= box.minX && x < box.maxX && y >= box.minY && y < box.maxY
                    && z >= box.minZ && z < box.maxZ)
            {
                return cell.side;
            }
        }
        return -1;
    }

    /**
     * Becomes true only after a successful `faces()` call; a failed computation leaves it false.
     */
    public boolean facesMaterialized()
    {
        return this.faces != null;
    }

    /** Lazily computes the cell boundary faces; a failed computation is rethrown on later calls. */
    public List<Face> faces()
    {
        // Double-checked locking: the volatile field is read once outside the lock and again
        // inside it.
        List<Face> value = this.faces;
        if (value == null) synchronized (this)
        {
            value = this.faces;
            if (value == null)
            {
                if (this.faceFailure != null) throw this.faceFailure;
                try
                {
                    this.faces = value = List.copyOf(volumeFaces(this.cells, this.cuts));
                }
                catch (IllegalStateException exception)
                {
                    this.faceFailure = exception;
                    throw exception;
                }
            }
        }
        return value;
    }

    private static List<Face> volumeFaces(List<Cell> cells, double[][] cuts)
    {
        // No cells means no faces, and the budget checks are skipped.
        if (cells.isEmpty()) return List.of();
        int xCells = cuts[0].length - 1, yCells = cuts[1].length - 1, zCells = cuts[2].length - 1;
        long plane = (long) yCells * zCells;
        long rangesBytes = cells.size() * 7L * 4L;
        // Scratch holds 7 ints per cell plus three byte planes. With 1000 cells the ranges take
        // 28000 bytes, which leaves room for planes of up to 1388682 grid cells.
        if (rangesBytes > MAX_FACE_SCRATCH - 256L || plane > (MAX_FACE_SCRATCH - 256L - rangesBytes) / 3L)
            throw new IllegalStateException("Fluid face sweep exceeds checked work/scratch budget: plane="
                    + plane + " runs=" + cells.size());
        // Keeps xCells·(9·plane + cells) + 2·plane within the work budget, rearranged as a
        // division so no product can overflow. With plane 100 and 1000 cells, at most 17660 slabs
        // pass.
        if (xCells > (MAX_FACE_WORK - 2L * plane) / (9L * plane + cells.size()))
            throw new IllegalStateException("Fluid face sweep exceeds checked work/scratch budget: x="
                    + xCells + " plane=" + plane + " runs=" + cells.size());
        // Per cell this stores the grid index ranges [minX, maxX), [minY, maxY) and [minZ, maxZ),
        // then the side id.
        int[] ranges = new int[cells.size() * 7];
        int index = 0;
        for (Cell cell : cells)
        {
            ranges[index++] = Arrays.binarySearch(cuts[0], cell.box.minX);
            ranges[index++] = Arrays.binarySearch(cuts[0], cell.box.maxX);
            ranges[index++] = Arrays.binarySearch(cuts[1], cell.box.minY);
            ranges[index++] = Arrays.binarySearch(cuts[1], cell.box.maxY);
            ranges[index++] = Arrays.binarySearch(cuts[2], cell.box.minZ);
            ranges[index++] = Arrays.binarySearch(cuts[2], cell.box.maxZ);
            ranges[index++] = cell.side;
        }
        // `previous`, `owner` and `next` hold the side ids of slabs x - 1, x and x + 1, with -1
        // for grid cells covered by no cell.
        byte[] previous = new byte[(int) plane], owner = new byte[(int) plane], next = new byte[(int) plane];
        Arrays.fill(previous, (byte) -1);
        fillPlane(owner, 0, ranges, zCells);
        // When there is only one slab, `next` stays all -1, so the east faces are emitted.
        fillPlane(next, xCells > 1 ? 1 : -1, ranges, zCells);
        List<Face> faces = new ArrayList<>();
        for (int x = 0; x < xCells; x++)
        {
            for (int y = 0; y < yCells; y++) for (int z = 0; z < zCells; z++)
            {
                if (owner[y * zCells + z] < 0) continue;
                int side = owner[y * zCells + z];
                double x0 = cuts[0][x], x1 = cuts[0][x + 1];
                double y0 = cuts[1][y], y1 = cuts[1][y + 1];
                double z0 = cuts[2][z], z1 = cuts[2][z + 1];
                // Quads are emitted per grid cell, so a cell spanning several grid cells yields
                // several quads on one side.
                for (Direction direction : DIRECTIONS)
                {
                    int nextY = y + direction.getStepY(), nextZ = z + direction.getStepZ();
                    // Steps outside the y or z range give no neighbor, so the face is emitted at
                    // the block edge. The x step picks the adjacent slab, which is all -1 past
                    // either end.
                    byte[] neighbor = nextY < 0 || nextY >= yCells || nextZ < 0 || nextZ >= zCells ? null :
                            direction.getStepX() < 0 ? previous :
                            direction.getStepX() > 0 ? next : owner;
                    // Equal ids mean the face is interior to one side and is skipped; a different
                    // side or uncovered space keeps it.
                    if (neighbor != null && neighbor[nextY * zCells + nextZ] == side) continue;
                    if (256L + (faces.size() + 1L) * FACE_BYTES > MAX_FACE_RETAINED)
                        throw new IllegalStateException("Fluid face list exceeds checked retained budget: faces="
                                + faces.size());
                    // Each quad is wound so that `NativeFluidSurface.normal` points out of the
                    // grid cell.
                    Vec3[] vertices = switch (direction)
                    {
                        case DOWN -> new Vec3[] { new Vec3(x0, y0, z0), new Vec3(x1, y0, z0), new Vec3(x1, y0, z1), new Vec3(x0, y0, z1) };
                        case UP -> new Vec3[] { new Vec3(x0, y1, z0), new Vec3(x0, y1, z1), new Vec3(x1, y1, z1), new Vec3(x1, y1, z0) };
                        case WEST -> new Vec3[] { new Vec3(x0, y1, z0), new Vec3(x0, y0, z0), new Vec3(x0, y0, z1), new Vec3(x0, y1, z1) };
                        case EAST -> new Vec3[] { new Vec3(x1, y1, z0), new Vec3(x1, y1, z1), new Vec3(x1, y0, z1), new Vec3(x1, y0, z0) };
                        case NORTH -> new Vec3[] { new Vec3(x0, y1, z0), new Vec3(x1, y1, z0), new Vec3(x1, y0, z0), new Vec3(x0, y0, z0) };
                        default -> new Vec3[] { new Vec3(x0, y1, z1), new Vec3(x0, y0, z1), new Vec3(x1, y0, z1), new Vec3(x1, y1, z1) };
                    };
                    faces.add(new Face(Arrays.asList(vertices), side,
                            direction.getAxis() == Direction.Axis.X ? 0 :
                            direction.getAxis() == Direction.Axis.Y ? 1 : 2));
                }
            }
            // The three buffers rotate instead of being reallocated, and the freed one is refilled
            // with slab x + 2, or left empty past the last slab.
            byte[] discard = previous;
            previous = owner;
            owner = next;
            next = discard;
            fillPlane(next, x + 2 < xCells ? x + 2 : -1, ranges, zCells);
        }
        return faces;
    }

    /**
     * Clears the plane, then paints every cell whose x range contains `x` over its y and z index
     * range; a negative `x` leaves the plane empty.
     */
    private static void fillPlane(byte[] plane, int x, int[] ranges, int zCells)
    {
        Arrays.fill(plane, (byte) -1);
        if (x < 0) return;
        for (int index = 0; index < ranges.length; index += 7)
        {
            if (x < ranges[index] || x >= ranges[index + 1]) continue;
            for (int y = ranges[index + 2]; y < ranges[index + 3]; y++)
                Arrays.fill(plane, y * zCells + ranges[index + 4], y * zCells + ranges[index + 5],
                        (byte) ranges[index + 6]);
        }
    }
}
