/*
 * Decides whether a player may reach a Gears controller's mechanism, and whether a ray spans only
 * a small, already loaded set of chunks. menu and session share one private check that differs
 * only in the owner UUID admitted past ramp holds. That check tests world, player state,
 * controller identity, ramp holds and interaction rights, then measures distance to the
 * mechanism's boxes at the current phase.
 */
package com.evmevel.neoforge.gear;

import com.evmevel.neoforge.ramp.NativeRampHeldOwners;

import java.util.UUID;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Freshness and reach guards for routes that reveal or draw from a Gears controller.
 */
public final class NativeGearAccess {

    private NativeGearAccess() {
    }

    /** Whether the player is within reach of the controller's mechanism at its current phase. */
    public static boolean menu(Player actor, NativeGearEntity root) {
        return menu(actor, root, null);
    }

    /**
     * Passes the player's session hold from NativeGearJournal as the admitted owner, where the
     * public menu passes null.
     */
    static boolean session(Player actor, NativeGearEntity root) {
        return menu(actor, root, NativeGearJournal.sessionHold(root, actor));
    }

    private static boolean menu(
            Player actor, NativeGearEntity root, UUID admitted) {
        Level world = root.getLevel();
        // The controller must still be the formation found at its own position, so an entity that
        // is no longer that formation's controller is refused.
        if (world == null || actor.level() != world || !actor.isAlive()
                || actor.isSpectator() || root.inert() || !root.controller()
                || NativeGearFormation.at(world, root.getBlockPos()) != root
                || NativeRampHeldOwners.blockedForBreak(world, root.getBlockPos(), admitted)
                || !world.mayInteract(actor, root.getBlockPos())
                || !actor.mayUseItemAt(root.getBlockPos(), Direction.UP, actor.getMainHandItem())) {
            return false;
        }
        // The squared distance from the player's position to the nearest point of each box must be
        // at most 64, that is 8 blocks. A player at x 14 beside a box ending at x 10, and inside
        // it on y and z, scores 16 and passes.
        Vec3 point = actor.position();
        for (AABB box : NativeGearGeometry.mechanismBoxes(root, root.progress())) {
            double x = Math.max(Math.max(box.minX - point.x, 0.0), point.x - box.maxX);
            double y = Math.max(Math.max(box.minY - point.y, 0.0), point.y - box.maxY);
            double z = Math.max(Math.max(box.minZ - point.z, 0.0), point.z - box.maxZ);
            if (x * x + y * y + z * z <= 64.0) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only for a finite ray whose chunk bounding area covers at most 25 chunks, all of them
     * already loaded.
     */
    public static boolean rayLoaded(Level world, Vec3 start, Vec3 end) {
        for (double value : new double[] {start.x, start.y, start.z, end.x, end.y, end.z}) {
            if (!Double.isFinite(value)) {
                return false;
            }
        }
        // Block coordinates are floored and shifted right by 4 into chunk coordinates, so -1.5
        // becomes block -2 and chunk -1.
        int x0 = (int) Math.floor(Math.min(start.x, end.x)) >> 4;
        int x1 = (int) Math.floor(Math.max(start.x, end.x)) >> 4;
        int z0 = (int) Math.floor(Math.min(start.z, end.z)) >> 4;
        int z1 = (int) Math.floor(Math.max(start.z, end.z)) >> 4;
        // The long product cannot overflow. A 5 by 5 chunk area is allowed, while 6 by 5 is
        // refused.
        if ((long) (x1 - x0 + 1) * (z1 - z0 + 1) > 25) {
            return false;
        }
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                // getChunkNow does not load chunks, so any chunk not already loaded fails the
                // check.
                if (world.getChunkSource().getChunkNow(x, z) == null) {
                    return false;
                }
            }
        }
        return true;
    }
}
