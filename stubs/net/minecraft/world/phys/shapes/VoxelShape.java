// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.world.phys.shapes;

import it.unimi.dsi.fastutil.doubles.DoubleList;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

/** A grid of filled cells; cell i on an axis spans getCoords(axis) i to i+1. */
public abstract class VoxelShape {
    protected final DiscreteVoxelShape shape;
    protected VoxelShape(DiscreteVoxelShape shape) { this.shape = shape; }

    public abstract DoubleList getCoords(Direction.Axis axis);

    private DoubleList c(int axis) { return getCoords(axis == 0 ? Direction.Axis.X : axis == 1 ? Direction.Axis.Y : Direction.Axis.Z); }
    public boolean isEmpty() { return shape.isEmpty(); }
    public double min(Direction.Axis axis) { AABB b = emptyOrBounds(); return b == null ? Double.POSITIVE_INFINITY : b.min(axis); }
    public double max(Direction.Axis axis) { AABB b = emptyOrBounds(); return b == null ? Double.NEGATIVE_INFINITY : b.max(axis); }
    private AABB emptyOrBounds() {
        AABB r = null;
        for (AABB b : toAabbs()) r = r == null ? b : r.minmax(b);
        return r;
    }
    public AABB bounds() {
        AABB b = emptyOrBounds();
        if (b == null) throw new UnsupportedOperationException("No bounds for empty shape.");
        return b;
    }
    /** True when the point lies in a filled cell. */
    boolean containsPoint(double x, double y, double z) {
        int i = find(c(0), x), j = find(c(1), y), k = find(c(2), z);
        return i >= 0 && j >= 0 && k >= 0 && shape.isFull(i, j, k);
    }
    private static int find(DoubleList cuts, double v) {
        for (int i = 0; i + 1 < cuts.size(); i++) if (v >= cuts.getDouble(i) && v < cuts.getDouble(i + 1)) return i;
        return -1;
    }
    /**
     * This stub merges filled cells only along runs in z, so a full 2x1x1 grid gives two boxes,
     * where Minecraft also merges along x and y and gives one.
     */
    public void forAllBoxes(Shapes.DoubleLineConsumer action) {
        DoubleList xs = c(0), ys = c(1), zs = c(2);
        for (int x = 0; x < shape.xSize; x++) for (int y = 0; y < shape.ySize; y++) {
            int z = 0;
            while (z < shape.zSize) {
                if (!shape.isFull(x, y, z)) { z++; continue; }
                int z1 = z;
                while (z1 < shape.zSize && shape.isFull(x, y, z1)) z1++;
                action.consume(xs.getDouble(x), ys.getDouble(y), zs.getDouble(z), xs.getDouble(x + 1), ys.getDouble(y + 1), zs.getDouble(z1));
                z = z1;
            }
        }
    }
    public List<AABB> toAabbs() {
        List<AABB> out = new ArrayList<>();
        forAllBoxes((a, b, c, d, e, f) -> out.add(new AABB(a, b, c, d, e, f)));
        return out;
    }
    public VoxelShape optimize() { return Shapes.join(this, Shapes.empty(), BooleanOp.OR); }
    public VoxelShape move(double dx, double dy, double dz) {
        VoxelShape r = Shapes.empty();
        for (AABB b : toAabbs()) r = Shapes.or(r, Shapes.create(b.move(dx, dy, dz)));
        return r;
    }
    public java.util.Optional<net.minecraft.world.phys.Vec3> closestPointTo(net.minecraft.world.phys.Vec3 p) {
        net.minecraft.world.phys.Vec3 best = null;
        for (AABB b : toAabbs()) {
            net.minecraft.world.phys.Vec3 q = new net.minecraft.world.phys.Vec3(Math.max(b.minX, Math.min(b.maxX, p.x)), Math.max(b.minY, Math.min(b.maxY, p.y)), Math.max(b.minZ, Math.min(b.maxZ, p.z)));
            if (best == null || q.distanceToSqr(p) < best.distanceToSqr(p)) best = q;
        }
        return java.util.Optional.ofNullable(best);
    }
    /**
     * This stub has no inside case, unlike Minecraft, which returns an inside hit at from, facing
     * against the ray, when from lies in the shape.
     */
    public net.minecraft.world.phys.BlockHitResult clip(net.minecraft.world.phys.Vec3 from, net.minecraft.world.phys.Vec3 to, net.minecraft.core.BlockPos pos) {
        return isEmpty() ? null : AABB.clip(toAabbs(), from, to, pos);
    }
    @Override public String toString() { return "VoxelShape" + toAabbs(); }
}
