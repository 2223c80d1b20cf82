/*
 * Registers loaded gear controllers in a spatial tile index and keeps, per level, each
 * controller's reach radius and the largest of those radii. Queries inflate their bounds by that
 * maximum, so one index lookup finds every controller whose geometry could overlap them. add,
 * remove and changed keep ROOTS, REGISTERED and REACHES consistent under the class lock, and the
 * unload handler drops a level's entries. Collision queries append controller boxes to vanilla
 * block collisions. Clearance checks sweep an arm's boxes between two progress values against
 * world collisions, with thread-local state marking the moving arm, its preflight cells and the
 * level where open doors are passable.
 */
package com.evmevel.neoforge.gear;

import com.evmevel.neoforge.fluid.NativeFluidWorld;
import com.evmevel.neoforge.ramp.NativeRampRiders;
import com.evmevel.neoforge.world.NativeLoadedTileIndex;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.LevelEvent;

/** Index of loaded gear controllers, used for collision and clearance queries. */
public final class NativeGearTargets {
    /**
     * Spatial index of controllers, used by hasNearbyBuckets and visit.
     */
    private static final NativeLoadedTileIndex<NativeGearEntity> ROOTS = new NativeLoadedTileIndex<>(NativeGearEntity.class);
    /**
     * Counts how many times add has newly inserted a controller into ROOTS, and is read under the
     * same lock.
     */
    public static synchronized long indexPublications() { return indexPublications; }
    private static long indexPublications;
    /** Level in which an arm stroke is being checked; open doors there are passable. */
    private static final ThreadLocal<Level> ARM_STROKE = new ThreadLocal<>();
    public static boolean allowsOpenDoorPassage(Level world) { return ARM_STROKE.get() == world; }
    /**
     * Controller whose own geometry this thread's current query should skip.
     */
    private static final ThreadLocal<NativeGearEntity> EXCLUDED = new ThreadLocal<>();
    /**
     * Source cell positions that are ignored while EXCLUDED is set in the same level.
     */
    private static final ThreadLocal<Set<BlockPos>> PREFLIGHT = new ThreadLocal<>();

    /**
     * Sets both thread-locals for the duration of the action and restores the earlier values in
     * finally, even if the action throws, so nested calls unwind correctly. A slot that had no
     * earlier value is removed rather than set to null.
     */
    static <T> T excluding(NativeGearEntity owner, Set<BlockPos> sources, Supplier<T> action) {
        NativeGearEntity previous = EXCLUDED.get(); Set<BlockPos> cells = PREFLIGHT.get();
        EXCLUDED.set(owner); PREFLIGHT.set(sources);
        try { return action.get(); } finally {
            if (previous == null) EXCLUDED.remove(); else EXCLUDED.set(previous);
            if (cells == null) PREFLIGHT.remove(); else PREFLIGHT.set(cells);
        }
    }
    /**
     * Per-level radii with a cached maximum, which is only rescanned when the owner holding the
     * maximum shrinks or leaves.
     */
    private static final class Reaches { final Map<NativeGearEntity, Double> owners = new IdentityHashMap<>(); double maximum; }
    private static final Map<Level, Reaches> REACHES = new IdentityHashMap<>();
    /**
     * Records the level each controller was added in, so add can detect a level change and remove
     * can find the matching Reaches entry.
     */
    private static final Map<NativeGearEntity, Level> REGISTERED = new IdentityHashMap<>();

    private NativeGearTargets() {}

    public static synchronized void add(NativeGearEntity owner) {
        // When NativeFluidWorld.open rejects the level, the controller is unregistered instead of
        // added.
        if (!NativeFluidWorld.open(owner.getLevel())) { remove(owner); return; }
        // Already registered in this level, so only its radius needs refreshing.
        if (REGISTERED.get(owner) == owner.getLevel()) {
            changed(owner);
            return;
        }
        // A new controller, or one that moved levels, first has any old registration cleared so no
        // stale radius remains.
        remove(owner);
        ROOTS.add(owner);
        ++indexPublications;
        // REGISTERED is filled before changed runs, because changed calls add again whenever the
        // recorded level differs.
        if (owner.getLevel() != null) { REGISTERED.put(owner, owner.getLevel()); changed(owner); }
    }

    public static synchronized void remove(NativeGearEntity owner) {
        ROOTS.remove(owner);
        Level level = REGISTERED.remove(owner);
        Reaches entries = REACHES.get(level);
        // No Reaches entry means there is no radius to drop.
        if (entries == null) return;
        Double previous = entries.owners.remove(owner);
        // When the last owner leaves, the level entry is removed and searchReach returns 0. If the
        // removed radius was the maximum, the maximum is rescanned: radii 3 and 5 with 5 removed
        // leave a maximum of 3.
        if (entries.owners.isEmpty()) REACHES.remove(level);
        else if (previous != null && previous.doubleValue() == entries.maximum) {
            entries.maximum = entries.owners.values().stream().mapToDouble(Double::doubleValue).max().orElse(0.0D);
        }
    }

    public static synchronized void changed(NativeGearEntity owner) {
        Level level = owner.getLevel();
        // Removed entities and entities without a level are ignored.
        if (level == null || owner.isRemoved()) return;
        if (REGISTERED.get(owner) != level) { add(owner); return; }
        Reaches entries = REACHES.computeIfAbsent(level, ignored -> new Reaches());
        // Non-controllers and inert controllers record 0, so they stay tracked without widening
        // any search.
        double radius = owner.controller() && !owner.inert() ? owner.geometryReach() : 0.0D;
        Double previous = entries.owners.get(owner);
        // An unchanged radius needs no update.
        if (previous != null && previous.doubleValue() == radius) return;
        entries.owners.put(owner, radius);
        // Growth or a tie sets the maximum directly. Shrinking the current maximum forces a
        // rescan: radii 2 and 6, with 6 shrinking to 4, give a new maximum of 4.
        if (radius >= entries.maximum) entries.maximum = radius;
        else if (previous != null && previous.doubleValue() == entries.maximum) {
            entries.maximum = entries.owners.values().stream().mapToDouble(Double::doubleValue).max().orElse(0.0D);
        }
    }

    /** @return the largest reach of the registered controllers in the level, or zero when none are registered. */
    public static synchronized double searchReach(Level world) {
        Reaches entries = REACHES.get(world);
        return entries == null ? 0.0D : entries.maximum;
    }

    /** Visits loaded, active controllers within search reach of the bounds. */
    public static synchronized void visit(Level world, AABB bounds, Consumer<NativeGearEntity> visitor) {
        double reach = searchReach(world);
        // A reach of 0 means no active radius in the level, and hasNearbyBuckets lets the full
        // visit be skipped.
        if (reach <= 0.0D || !ROOTS.hasNearbyBuckets(world, bounds, reach)) return;
        // Inflating by the reach catches any controller up to that distance away: bounds from 0 to
        // 1 with reach 8 are searched from -8 to 9.
        ROOTS.visit(world, bounds.inflate(reach), owner -> !owner.inert() && owner.controller(), visitor);
    }

    @EventBusSubscriber(modid = "evmevel")
    public static final class Lifecycle {
        @SubscribeEvent
        public static void unload(LevelEvent.Unload event) {
            // Level events whose level is not a Level are ignored.
            if (!(event.getLevel() instanceof Level level)) return;
            // Takes the same lock as the synchronized methods, but ROOTS itself is not touched
            // here.
            synchronized (NativeGearTargets.class) { REACHES.remove(level); REGISTERED.entrySet().removeIf(entry -> entry.getValue() == level); }
        }
    }

    /**
     * True when the member is the excluded controller, is owned by it (its owner equals the
     * controller's block position), or lies in the preflight set in the same level. Only
     * thread-local state is read, so no lock is needed.
     */
    public static boolean excluded(NativeGearEntity member) {
        NativeGearEntity owner = EXCLUDED.get();
        return owner != null && (owner == member || owner.getBlockPos().equals(member.owner())
                || owner.getLevel() == member.getLevel() && PREFLIGHT.get() != null
                && PREFLIGHT.get().contains(member.getBlockPos()));
    }

    public static synchronized Iterable<VoxelShape> blockCollisions(Level world, Entity actor,
                                                                    AABB query, Iterable<VoxelShape> vanilla) {
        // When bindings are disabled, vanilla collisions pass through unchanged.
        if (!NativeGearBindings.enabled()) return vanilla;
        double reach = searchReach(world);
        if (reach <= 0.0D || !ROOTS.hasNearbyBuckets(world, query, reach)) return vanilla;
        List<VoxelShape> extra = new ArrayList<>();
        // Skips the controller this thread is currently sweeping, along with inert controllers and
        // non-controllers.
        ROOTS.visit(world, query.inflate(reach), owner -> owner != EXCLUDED.get() && !owner.inert() && owner.controller(), owner -> {
            for (AABB original : owner.collisionBoxes()) {
                // Climb is true only strictly between progress 0 and 1. supportCollision may
                // return null, which drops that box.
                boolean climb = owner.progress() > 0.0D && owner.progress() < 1.0D;
                AABB box = NativeRampRiders.supportCollision(original, actor, climb);
                if (box != null && box.intersects(query)) extra.add(Shapes.create(box));
            }
        });
        if (extra.isEmpty()) return vanilla;
        // Concatenates lazily, vanilla shapes first and then the extra boxes. Each iterator() call
        // starts a fresh vanilla iterator.
        return () -> {
            Iterator<VoxelShape> first = vanilla.iterator();
            Iterator<VoxelShape> second = extra.iterator();
            return new Iterator<>() {
                @Override public boolean hasNext() { return first.hasNext() || second.hasNext(); }
                @Override public VoxelShape next() { return first.hasNext() ? first.next() : second.next(); }
            };
        };
    }

    private static boolean loaded(Level world, AABB bounds) {
        // Converts to chunk coordinates with floor then a shift by 4, so minX -0.5 floors to -1
        // and lands in chunk -1.
        int x0 = (int) Math.floor(bounds.minX) >> 4, x1 = (int) Math.floor(bounds.maxX) >> 4;
        int z0 = (int) Math.floor(bounds.minZ) >> 4, z1 = (int) Math.floor(bounds.maxZ) >> 4;
        // Areas over 256 chunks (17 by 16 is 272) count as not loaded, which bounds the work. The
        // long cast keeps the product from overflowing.
        if ((long) (x1 - x0 + 1) * (z1 - z0 + 1) > 256L) return false;
        for (int x = x0; x <= x1; ++x)
            for (int z = z0; z <= z1; ++z)
                if (world.getChunkSource().getChunkNow(x, z) == null) return false;
        // The sweep must also lie within the build height.
        return bounds.minY >= world.getMinBuildHeight() && bounds.maxY <= world.getMaxBuildHeight();
    }

    public static boolean clear(NativeGearEntity owner, double before, double after) {
        Level world = owner.getLevel();
        if (world == null || !owner.authority() || owner.assembly() == null) return false;
        return clear(owner, before, after,
                NativeGearGeometry.boxes(owner, before),
                NativeGearGeometry.boxes(owner, after));
    }

    static boolean clear(NativeGearEntity owner, double before, double after, List<AABB> boxesBefore, List<AABB> boxesAfter) {
        Level world = owner.getLevel();
        // Boxes are compared pairwise by index, so both lists must have the same length.
        if (world == null || !owner.authority() || owner.assembly() == null
                || boxesBefore.size() != boxesAfter.size()) return false;
        /* Exclude the moving arm from its own collision query and let open doors
           pass while the stroke is checked. */
        NativeGearEntity exclusion = EXCLUDED.get();
        Level priorStroke = ARM_STROKE.get();
        EXCLUDED.set(owner);
        ARM_STROKE.set(world);
        try {
            for (int i = 0; i < boxesBefore.size(); ++i) {
                // Boxes that do not move cannot collide anew.
                if (boxesBefore.get(i).equals(boxesAfter.get(i))) continue;
                AABB sweep = NativeGearGeometry.swept(owner, boxesBefore.get(i), boxesAfter.get(i), before, after);
                // A sweep with zero thickness on any axis encloses no volume to test.
                if (sweep.getXsize() <= 0.0D || sweep.getYsize() <= 0.0D || sweep.getZsize() <= 0.0D) continue;
                if (!loaded(world, sweep)) return false; // Never synchronously materialize an unloaded destination.
                VoxelShape volume = Shapes.create(sweep);
                // Runs while EXCLUDED and ARM_STROKE are set, so blockCollisions and
                // allowsOpenDoorPassage see this arm and this level. Any overlapping collision
                // shape fails the stroke.
                for (VoxelShape ordinary : world.getBlockCollisions(null, sweep))
                    if (Shapes.joinIsNotEmpty(volume, ordinary, BooleanOp.AND)) return false;
            }
            return true;
        } finally {
            // Restores the earlier thread-local values, as excluding does.
            if (exclusion == null) EXCLUDED.remove(); else EXCLUDED.set(exclusion);
            if (priorStroke == null) ARM_STROKE.remove(); else ARM_STROKE.set(priorStroke);
        }
    }

    public static boolean clearPath(NativeGearEntity owner, double from, double to) {
        double prior = from;
        // Uses 24 steps per unit of progress, with at least 1. For example, 0 to 0.5 gives
        // ceil(12) = 12 steps of 1/24 each.
        int steps = Math.max(1, (int) Math.ceil(Math.abs(to - from) * 24.0D));
        for (int i = 1; i <= steps; ++i) {
            // Each step is computed from i rather than added to the previous value, so rounding
            // does not build up across steps.
            double next = from + (to - from) * i / steps;
            if (!clear(owner, prior, next)) return false;
            prior = next;
        }
        return true;
    }

    /**
     * Returns the nearest hit across the controller's collision boxes, reported at the
     * controller's block position, or null when nothing is hit. Squared distances are compared,
     * which keeps the same order as real distances.
     */
    public static BlockHitResult trace(NativeGearEntity owner, Vec3 start, Vec3 end) {
        BlockHitResult best = null;
        double distance = Double.POSITIVE_INFINITY;
        for (AABB box : owner.collisionBoxes()) {
            BlockHitResult hit = Shapes.create(box).clip(start, end, BlockPos.ZERO);
            if (hit != null && start.distanceToSqr(hit.getLocation()) < distance) {
                distance = start.distanceToSqr(hit.getLocation());
                best = new BlockHitResult(hit.getLocation(), hit.getDirection(), owner.getBlockPos(), false);
            }
        }
        return best;
    }
}
