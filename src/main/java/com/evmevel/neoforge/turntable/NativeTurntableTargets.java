/*
 * Builds a hit-testing view of the blocks carried by a turntable, from either the server capture
 * or the client visual, and traces a player's reach against it. Every non-air block with a
 * non-empty shape becomes a Cell whose bounds sit at its unrotated world position, and the union
 * of those bounds is kept as the extent. A ray is turned by the negative turntable angle about the
 * pivot, clipped against each cell, and the nearest hit is turned back into world space. nearest
 * checks every visited turntable and keeps the closest hit that beats the vanilla hit or the ray
 * end, which obstruction supplies.
 */
package com.evmevel.neoforge.turntable;

import com.evmevel.neoforge.surface.NativeSurfaceLayout;
import com.evmevel.neoforge.transfer.NativeRawCell;
import com.evmevel.surface.core.SurfaceLayout;
import com.evmevel.turntable.TurntableGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SignBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

final class NativeTurntableTargets {
    private final Vec3 pivot;
    private final TurntableGeometry.Face normal;
    private final List<Cell> cells;
    private final AABB extent;

    private NativeTurntableTargets(Vec3 pivot, Direction normal, List<Cell> cells) {
        this.pivot = pivot;
        // Maps by index, so this relies on Face listing its constants in the same order as
        // Direction's 3D data values.
        this.normal = TurntableGeometry.Face.values()[normal.get3DDataValue()];
        this.cells = List.copyOf(cells);
        AABB extent = null;
        // Stays null when no cell was added, which makes trace return null at once.
        for (Cell cell : cells) extent = extent == null ? cell.bounds : extent.minmax(cell.bounds);
        this.extent = extent;
    }

    static NativeTurntableTargets server(NativeTurntableCapture capture) {
        ArrayList<Cell> cells = new ArrayList<>();
        List<NativeRawCell> raw = capture.blocks().cells();
        for (int i = 0; i < raw.size(); i++) {
            NativeRawCell cell = raw.get(i);
            // The index is the position in the capture's raw cell list, so a server hit can point
            // back at its stored block; client cells get -1.
            add(cells, i, cell.pos, cell.state);
        }
        NativeSurfaceLayout surface = capture.surface();
        SurfaceLayout layout = surface.geometry;
        return new NativeTurntableTargets(new Vec3(layout.pivotX, layout.pivotY, layout.pivotZ), surface.normal, cells);
    }

    static NativeTurntableTargets client(NativeTurntableVisual visual, BlockPos origin) {
        ArrayList<Cell> cells = new ArrayList<>();
        for (NativeTurntableVisual.Cell cell : visual.cells()) {
            add(cells, -1, origin.offset(cell.offset()), cell.state());
        }
        return new NativeTurntableTargets(visual.pivot().add(Vec3.atLowerCornerOf(origin)), visual.normal(), cells);
    }

    private static void add(List<Cell> cells, int index, BlockPos pos, BlockState state) {
        if (state.isAir()) return;
        // The shape is taken at the origin with an empty getter, so it depends only on the state,
        // not on neighbours, and is later offset by pos.
        VoxelShape shape = state.getShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
        if (!shape.isEmpty()) cells.add(new Cell(index, pos, state, shape, shape.bounds().move(pos)));
    }

    Vec3 rotate(Vec3 point, double angle) {
        return pivot.add(rotateVector(point.subtract(pivot), angle));
    }

    Direction rotate(Direction local, double angle) {
        Vec3 rotated = rotateVector(Vec3.atLowerCornerOf(local.getNormal()), angle);
        // Snaps the rotated normal to the closest axis, so angles that are not quarter turns still
        // yield a single face.
        return Direction.getNearest(rotated.x, rotated.y, rotated.z);
    }

    private Vec3 rotateVector(Vec3 vector, double angle) {
        double[] rotated = TurntableGeometry.rotate(vector.x, vector.y, vector.z, normal, angle);
        return new Vec3(rotated[0], rotated[1], rotated[2]);
    }

    private Hit trace(NativeTurntableEntity owner, Vec3 start, Vec3 end, float angle, double bestDistance) {
        if (extent == null) return null;
        // Bring the ray into the unrotated frame of the captured blocks.
        Vec3 localStart = rotate(start, -angle);
        Vec3 localEnd = rotate(end, -angle);
        // The box around an axis-aligned ray is flat, so a small inflate keeps it from missing
        // cells it only touches at an edge.
        AABB ray = new AABB(localStart, localEnd).inflate(1.0E-3D);
        if (!extent.intersects(ray)) return null;
        double best = bestDistance;
        Hit best0 = null;
        for (Cell cell : cells) {
            if (!cell.bounds.intersects(ray)) continue;
            // Returns null on a miss; the point and face are in the unrotated frame.
            BlockHitResult hit = cell.outline.clip(localStart, localEnd, cell.source);
            if (hit == null) continue;
            double distance = localStart.distanceToSqr(hit.getLocation());
            // Distances are squared. The tolerance means a hit must be clearly nearer, so on a tie
            // the earlier cell or the caller's bound wins.
            if (distance + 1.0E-8D >= best) continue;
            best = distance;
            best0 = new Hit(owner, cell, hit.getLocation(), hit.getDirection(), rotate(hit.getLocation(), angle), rotate(hit.getDirection(), angle), distance, angle);
        }
        return best0;
    }

    static Hit nearest(Player player, Vec3 start, Vec3 end, NativeTurntableEntity currentOwner, float currentAngle, HitResult mainHit) {
        // Starts just past the full squared length so a hit exactly at the end still counts, e.g.
        // a ray of length 5 gives 25.0000001.
        double best = start.distanceToSqr(end) + 1.0E-7D;
        if (mainHit != null && mainHit.getType() != HitResult.Type.MISS) {
            best = Math.min(best, start.distanceToSqr(mainHit.getLocation()));
        }
        final double maxDistance = best;
        // Array holder because the lambda cannot assign a local; each turntable is traced against
        // the best distance so far, so later ones replace it only when nearer.
        final Hit[] result = new Hit[1];
        NativeTurntableCollisions.visit(player.level(), owner -> {
            NativeTurntableTargets targets = owner.targets();
            if (targets == null || owner.interactionId() == null) return;
            // The turntable being handled uses the caller's angle; others use the client visual
            // angle or the server position angle.
            float angle = owner == currentOwner
                    ? currentAngle
                    : player.level().isClientSide ? owner.visualAngle() : (float) owner.positionAngle();
            Hit hit = targets.trace(owner, start, end, angle, result[0] == null ? maxDistance : result[0].distance);
            if (hit != null) result[0] = hit;
        });
        return result[0];
    }

    static HitResult obstruction(Player player, Vec3 start, Vec3 end) {
        Level level = player.level();
        BlockHitResult blockHit = level.clip(new ClipContext(start, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        // Squared, matching the squared limit that getEntityHitResult compares against, so
        // entities behind the block hit are ignored.
        double maxDistance = blockHit.getType() == HitResult.Type.MISS ? start.distanceToSqr(end) : start.distanceToSqr(blockHit.getLocation());
        EntityHitResult entityHit = ProjectileUtil.getEntityHitResult(player, start, end,
                new AABB(start, end).inflate(1.0D), entity -> !entity.isSpectator() && entity.isPickable(), maxDistance);
        return entityHit == null ? blockHit : entityHit;
    }

    record Cell(int index, BlockPos source, BlockState state, VoxelShape outline, AABB bounds) {
        boolean barrel() {
            return state.is(Blocks.BARREL);
        }

        boolean sign() {
            return state.getBlock() instanceof SignBlock;
        }
    }

    /**
     * Holds the hit in both the unrotated frame and world space, with its squared distance and the
     * angle used.
     */
    record Hit(NativeTurntableEntity owner, Cell cell, Vec3 local, Direction localFace,
               Vec3 point, Direction face, double distance, float angle) {}
}
