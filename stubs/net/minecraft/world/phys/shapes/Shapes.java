// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.world.phys.shapes;

import it.unimi.dsi.fastutil.doubles.DoubleArrayList;
import it.unimi.dsi.fastutil.doubles.DoubleList;
import java.util.TreeSet;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public final class Shapes {
    public interface DoubleLineConsumer { void consume(double x1, double y1, double z1, double x2, double y2, double z2); }

    /** Plain grid shape over explicit cut lists. */
    static final class Grid extends VoxelShape {
        private final DoubleList[] cuts;
        Grid(DiscreteVoxelShape grid, DoubleList xs, DoubleList ys, DoubleList zs) { super(grid); cuts = new DoubleList[] {xs, ys, zs}; }
        @Override public DoubleList getCoords(Direction.Axis axis) { return cuts[axis.ordinal()]; }
    }

    private static final VoxelShape EMPTY = new Grid(new BitSetDiscreteVoxelShape(0, 0, 0), DoubleArrayList.wrap(new double[] {0}), DoubleArrayList.wrap(new double[] {0}), DoubleArrayList.wrap(new double[] {0}));
    private static final VoxelShape BLOCK = box(0, 0, 0, 1, 1, 1);

    private Shapes() {}
    public static VoxelShape empty() { return EMPTY; }
    public static VoxelShape block() { return BLOCK; }
    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        if (x1 > x2 || y1 > y2 || z1 > z2) throw new IllegalArgumentException("The min values need to be smaller or equals to the max values");
        return create(x1, y1, z1, x2, y2, z2);
    }
    public static VoxelShape create(double x1, double y1, double z1, double x2, double y2, double z2) {
        if (x2 - x1 < 1.0E-7 || y2 - y1 < 1.0E-7 || z2 - z1 < 1.0E-7) return EMPTY;
        BitSetDiscreteVoxelShape g = new BitSetDiscreteVoxelShape(1, 1, 1);
        g.fill(0, 0, 0);
        return new Grid(g, DoubleArrayList.wrap(new double[] {x1, x2}), DoubleArrayList.wrap(new double[] {y1, y2}), DoubleArrayList.wrap(new double[] {z1, z2}));
    }
    public static VoxelShape create(AABB b) { return create(b.minX, b.minY, b.minZ, b.maxX, b.maxY, b.maxZ); }
    public static VoxelShape or(VoxelShape first, VoxelShape... others) {
        VoxelShape r = first;
        for (VoxelShape o : others) r = join(r, o, BooleanOp.OR);
        return r;
    }
    /**
     * This stub has no check on op.apply(false, false), unlike Minecraft, which throws
     * IllegalArgumentException for an op that is true there, such as BooleanOp.TRUE.
     */
    public static VoxelShape join(VoxelShape a, VoxelShape b, BooleanOp op) {
        DoubleList[] cuts = new DoubleList[3];
        Direction.Axis[] axes = {Direction.Axis.X, Direction.Axis.Y, Direction.Axis.Z};
        for (int i = 0; i < 3; i++) {
            TreeSet<Double> set = new TreeSet<>();
            if (!a.isEmpty()) for (double d : a.getCoords(axes[i])) set.add(d);
            if (!b.isEmpty()) for (double d : b.getCoords(axes[i])) set.add(d);
            cuts[i] = new DoubleArrayList(set.stream().mapToDouble(Double::doubleValue).toArray());
        }
        int nx = Math.max(0, cuts[0].size() - 1), ny = Math.max(0, cuts[1].size() - 1), nz = Math.max(0, cuts[2].size() - 1);
        BitSetDiscreteVoxelShape g = new BitSetDiscreteVoxelShape(nx, ny, nz);
        boolean any = false;
        for (int x = 0; x < nx; x++) for (int y = 0; y < ny; y++) for (int z = 0; z < nz; z++) {
            double px = (cuts[0].getDouble(x) + cuts[0].getDouble(x + 1)) / 2, py = (cuts[1].getDouble(y) + cuts[1].getDouble(y + 1)) / 2, pz = (cuts[2].getDouble(z) + cuts[2].getDouble(z + 1)) / 2;
            if (op.apply(a.containsPoint(px, py, pz), b.containsPoint(px, py, pz))) { g.fill(x, y, z); any = true; }
        }
        return any ? new Grid(g, cuts[0], cuts[1], cuts[2]) : EMPTY;
    }
    public static VoxelShape joinUnoptimized(VoxelShape a, VoxelShape b, BooleanOp op) { return join(a, b, op); }
    public static boolean joinIsNotEmpty(VoxelShape a, VoxelShape b, BooleanOp op) { return !join(a, b, op).isEmpty(); }
}
