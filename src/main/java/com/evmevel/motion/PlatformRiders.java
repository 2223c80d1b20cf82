/*
 * Moves entities carried by platforms, records where each was last supported and uses that record
 * to clip collision boxes near its feet. The three-argument move sets a new position, grounds the
 * entity, calls supported and, for server players, sends a MessagePlatformMotion built from the
 * pre-move box. Records live in two weak maps picked by recent, so entries do not keep entities
 * alive. recentCollision, at lowest priority, applies a record no older than 20 ticks and within
 * 0.75 blocks horizontally to the event's box list, using PlatformSupportPolicy's rules.
 * CollisionScope installs a thread-local co-moving set that coMoving queries.
 */
package com.evmevel.motion;

import com.evmevel.network.MessagePlatformMotion;
import com.evmevel.network.PacketHandler;
import com.evmevel.vehicle.EntityGroundVehicle;

import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.entity.Entity;
import net.minecraft.entity.item.EntityBoat;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.item.EntityMinecart;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraftforge.event.world.GetCollisionBoxesEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

/**
 * Moves entities carried by platforms and, for a short time after they were
 * supported, clips collision boxes just above their feet so they are not
 * pushed back up.
 */
@Mod.EventBusSubscriber(modid = "evmevel")
public final class PlatformRiders {

    private PlatformRiders() {}

    /**
     * Synchronized weak-key map; each entity keeps only its newest Support, since supported
     * overwrites the previous entry.
     */
    private static final Map<Entity, Support> RECENT_SERVER =
        Collections.synchronizedMap(new WeakHashMap<Entity, Support>());
    /** Client-side support records, kept apart from the server's. */
    private static final Map<Entity, Support> RECENT_CLIENT =
        Collections.synchronizedMap(new WeakHashMap<Entity, Support>());

    /**
     * Picks the map from a flag on the entity's world, so client-side and server-side records
     * never mix.
     */
    private static Map<Entity, Support> recent(Entity entity) {
        return entity.field_70170_p.field_72995_K ? RECENT_CLIENT : RECENT_SERVER;
    }

    /**
     * Snapshot taken when the entity was last carried: world time, dimension, horizontal position
     * and box bottom. The age used later is the same world clock minus tick.
     */
    private static final class Support {
        final long tick;
        final int dimension;
        final double x;
        final double z;
        final double height;

        Support(Entity entity) {
            tick = entity.field_70170_p.func_82737_E();
            dimension = entity.field_71093_bK;
            x = entity.field_70165_t;
            z = entity.field_70161_v;
            height = entity.func_174813_aQ().field_72338_b;
        }
    }

    /** Per-thread set of entities that are moving together. */
    private static final ThreadLocal<Set<Entity>> CO_MOVING = new ThreadLocal<Set<Entity>>();

    /** Nesting-safe scope that installs a co-moving set and restores the previous one on close. */
    public static final class CollisionScope implements AutoCloseable {
        /**
         * Read during field initialization, before the constructor body installs members, so close
         * can restore the enclosing set; scopes must therefore close in reverse order of opening.
         */
        private final Set<Entity> previous = CO_MOVING.get();

        public CollisionScope(Set<Entity> members) {
            CO_MOVING.set(members);
        }

        @Override public void close() {
            // Removing rather than storing null leaves no thread-local entry behind once the
            // outermost scope closes.
            if (previous == null) CO_MOVING.remove();
            else CO_MOVING.set(previous);
        }
    }

    /** Whether the entity belongs to the current thread's co-moving set. */
    public static boolean coMoving(Entity entity) {
        Set<Entity> group = CO_MOVING.get();
        // With no active scope the set is null and nothing counts as co-moving.
        return group != null && group.contains(entity);
    }

    /** Records the entity's current position and feet height as its latest support. */
    public static void supported(Entity entity) {
        recent(entity).put(entity, new Support(entity));
    }

    /**
     * Reports "none" without a record, otherwise the recorded height, age in ticks, current
     * eligibility and two live fields of the entity.
     */
    public static String diagnostic(Entity entity) {
        Support support = recent(entity).get(entity);
        if (support == null) return "none";
        return "height=" + support.height + " age="
            + (entity.field_70170_p.func_82737_E() - support.tick)
            + " eligible=" + eligible(entity)
            + " motionY=" + entity.field_70181_x + " grounded=" + entity.field_70122_E;
    }

    /**
     * True only for the mod's ground vehicles, boats and minecarts.
     */
    public static boolean vehicle(Entity entity) {
        return entity instanceof EntityGroundVehicle
            || entity instanceof EntityBoat
            || entity instanceof EntityMinecart;
    }

    /**
     * The same four conditions PlatformSupportPolicy.available combines, read from the entity's
     * fields; the last applies to players only.
     */
    private static boolean available(Entity entity) {
        return !entity.field_70128_L
            && !entity.field_70145_X
            && !entity.func_184218_aH()
            && !(entity instanceof EntityPlayer
                && ((EntityPlayer) entity).field_71075_bZ.field_75100_b);
    }

    /** An available entity that is not moving upward faster than 0.1. */
    public static boolean eligible(Entity entity) {
        // Upward motion of exactly 0.1 is still eligible; 0.11 is not.
        return PlatformSupportPolicy.eligible(available(entity), entity.field_70181_x);
    }

    public static void move(Entity entity, double dx, double dy, double dz) {
        // Without a separate surface delta the surface is taken to move with the entity.
        move(entity, dx, dy, dz, dy);
    }

    public static void move(Entity entity, double dx, double dy, double dz,
                            double surfaceDy) {
        // Passes null, -1 and NaN to withArm when no support block is given.
        move(entity, dx, dy, dz, surfaceDy, null, -1, Double.NaN);
    }

    /** Moves the entity, grounds it and, for server players, sends the motion to the client. */
    public static void move(Entity entity, double dx, double dy, double dz,
                            double surfaceDy, BlockPos support, int surface,
                            double supportProgress) {
        // Read before moving because the message needs the old bottom: with bottom 64.0, dy 0.25
        // and surfaceDy 0.1 it carries 64.15 and 64.25.
        double previousSurface = entity.func_174813_aQ().field_72338_b;
        MessagePlatformMotion frame = entity instanceof EntityPlayerMP
            ? new MessagePlatformMotion((EntityPlayer) entity,
                previousSurface + dy - surfaceDy, previousSurface + dy)
                .withHorizontal(dx, dz).withArm(support, surface, supportProgress)
            : null;
        entity.func_70107_b(entity.field_70165_t + dx,
            entity.field_70163_u + dy, entity.field_70161_v + dz);
        entity.field_70122_E = true;
        entity.field_70143_R = 0.0f;
        entity.field_70181_x = 0;
        // Recorded after the move, so the support snapshot holds the new position and feet height.
        supported(entity);
        if (frame != null) PacketHandler.INSTANCE.sendTo(frame, (EntityPlayerMP) entity);
    }

    /**
     * Clips the box for a moving, eligible player or item; returns {@code null}
     * when the box lies entirely within the step above the entity's feet.
     */
    public static AxisAlignedBB supportCollision(AxisAlignedBB surface,
                                                 Entity entity,
                                                 boolean moving) {
        // Boxes are returned unchanged unless the entity is moving, is a player or item, and is
        // eligible.
        if (!moving
            || !(entity instanceof EntityPlayer
                || entity instanceof EntityItem)
            || !eligible(entity)) return surface;
        return clipSupport(surface, entity);
    }

    /**
     * With feet at 64.0, a box spanning 63.5..64.3 is cut to end at 64.0, one spanning 64.1..64.3
     * yields null, and a box whose top is 64.6 or exactly 64.0 is kept as is.
     */
    private static AxisAlignedBB clipSupport(AxisAlignedBB surface, Entity entity) {
        double feet = entity.func_174813_aQ().field_72338_b;
        if (surface.field_72337_e > feet && surface.field_72337_e - feet <= 0.5) {
            if (surface.field_72338_b >= feet) return null;
            return new AxisAlignedBB(
                surface.field_72340_a, surface.field_72338_b, surface.field_72339_c,
                surface.field_72336_d, feet, surface.field_72334_f);
        }
        return surface;
    }

    /** Whether the entity can move by the full vector without any obstacle shortening it. */
    public static boolean clear(Entity entity, Vec3d movement,
                                List<AxisAlignedBB> obstacles) {
        // Resolves the vertical component first, then x against the box already shifted
        // vertically, then z against the box shifted by both, each shortened by every obstacle in
        // turn. True only when all three components differ from the request by less than 1e-6; an
        // empty list always passes.
        AxisAlignedBB box = entity.func_174813_aQ();
        double x = movement.field_72450_a, y = movement.field_72448_b, z = movement.field_72449_c;
        for (AxisAlignedBB obstacle : obstacles) {
            y = obstacle.func_72323_b(box, y);
        }
        box = box.func_72317_d(0, y, 0);
        for (AxisAlignedBB obstacle : obstacles) {
            x = obstacle.func_72316_a(box, x);
        }
        box = box.func_72317_d(x, 0, 0);
        for (AxisAlignedBB obstacle : obstacles) {
            z = obstacle.func_72322_c(box, z);
        }
        return Math.abs(x - movement.field_72450_a) < 1.0e-6
            && Math.abs(y - movement.field_72448_b) < 1.0e-6
            && Math.abs(z - movement.field_72449_c) < 1.0e-6;
    }

    /**
     * Lowest priority runs after other handlers, so boxes they add to the list are also
     * considered.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void recentCollision(GetCollisionBoxesEvent event) {
        Entity entity = event.getEntity();
        if (entity == null || !available(entity)) return;
        Support support = recent(entity).get(entity);
        if (support == null || support.dimension != entity.field_71093_bK) return;

        // A negative age, from a world clock that ran backwards, is rejected along with ages above
        // 20.
        long delta = entity.field_70170_p.func_82737_E() - support.tick;
        if (!PlatformSupportPolicy.recent(true, delta,
            entity.field_70165_t, entity.field_70161_v, support.x, support.z)) return;

        ListIterator<AxisAlignedBB> boxes =
            event.getCollisionBoxesList().listIterator();
        while (boxes.hasNext()) {
            AxisAlignedBB box = boxes.next();
            // Only boxes whose top lies within 0.001 of the recorded feet height and whose
            // footprint, widened by 0.3, contains the recorded x and z are clipped, and then
            // against the current feet height.
            if (PlatformSupportPolicy.provenFloor(box.field_72340_a, box.field_72336_d,
                    box.field_72339_c, box.field_72334_f, box.field_72337_e, support.x, support.z,
                    support.height)) {
                AxisAlignedBB clipped = clipSupport(box, entity);
                // The list is updated only when clipSupport built a new box; an unchanged box
                // keeps its slot.
                if (clipped == null) boxes.remove();
                else if (clipped != box) boxes.set(clipped);
            }
        }
    }
}
