/*
 * Works out which tank blocks join each tank, in two layers: a connected square found by
 * ConnectedSquare.findPartitioned in the plane across the facing axis, and groups that chain such
 * squares with their axial neighbours. Both results are cached per level in a Cache that is wiped
 * when the level's game time changes, on chunk load or unload, or through invalidate. While
 * NativeRampHeldOwners reports activity the caches are bypassed. members feeds the tank fluid
 * handler and part decides square shapes. A global lock guards the level map and each Cache has
 * its own lock, taken only after the global one is released.
 */
package com.evmevel.neoforge.reservoir;

import com.evmevel.neoforge.ramp.NativeRampHeldOwners;
import com.evmevel.render.ConnectedSquare;
import com.evmevel.render.ConnectedSquare.Part;

import java.lang.ref.WeakReference;
import java.util.AbstractList;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.RandomAccess;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.fluids.FluidStack;

/** Per-level, per-tick cache of connected tank squares and axis-connected tank memberships. */
public final class NativeTankGroups {
    /**
     * Cap on cached Part entries; reaching it clears the whole map rather than evicting single
     * entries.
     */
    private static final int MAX_PARTS = 4096;
    /**
     * Limits on cached member lists: how many descriptors, and how many cells they reference in
     * total.
     */
    private static final int MAX_DESCRIPTORS = 1024, MAX_RETAINED_CELLS = 16 * 1024;
    /**
     * Weak keys let an unloaded Level be collected even if clear is never called.
     */
    private static final Map<Level, Cache> CACHES = new WeakHashMap<>();
    private static final AtomicLong MEMBERSHIP_BUILDS = new AtomicLong();

    /**
     * Empties a level's cache but keeps the Cache object; the global lock is released before the
     * per-level lock is taken, so the two are never nested.
     */
    public static void invalidate(Level level) {
        if (level == null) return;
        Cache cache;
        synchronized (CACHES) { cache = CACHES.get(level); }
        if (cache != null) synchronized (cache) { cache.clear(); }
    }

    /**
     * Drops a level's cache entirely; the level unload handler calls this.
     */
    public static void clear(Level level) {
        Cache cache;
        synchronized (CACHES) { cache = CACHES.remove(level); }
        if (cache != null) synchronized (cache) { cache.clear(); }
    }

    private static Cache cache(Level level) { synchronized (CACHES) { return CACHES.computeIfAbsent(level, ignored -> new Cache()); } }
    public static long membershipBuildCount() { return MEMBERSHIP_BUILDS.get(); }
    public static int maxRetainedCells() { return MAX_RETAINED_CELLS; }

    /** Cells held by cached membership lists for the current tick. */
    public static int retainedCells(Level level) {
        Cache cache; synchronized (CACHES) { cache = CACHES.get(level); }
        if (cache == null) return 0;
        // epoch runs first, so counts left from an earlier tick read as 0.
        synchronized (cache) { cache.epoch(level); return cache.retainedCells; }
    }

    /**
     * The two in-plane directions for a facing axis: X uses south and up, Y uses east and south, Z
     * uses east and up; square offsets are measured along them.
     */
    public static Direction right(Direction.Axis axis) { return axis == Direction.Axis.X ? Direction.SOUTH : Direction.EAST; }
    public static Direction up(Direction.Axis axis) { return axis == Direction.Axis.Y ? Direction.SOUTH : Direction.UP; }

    /**
     * A neighbour connects only if its chunk is loaded, it is a live tank that is not inert, it
     * shares the source's facing axis and, on the server, it is installed; the client skips the
     * install check.
     */
    private static boolean same(NativeHexTankEntity source, BlockPos pos) {
        Level level = source.getLevel();
        if (level == null || !level.hasChunkAt(pos)
                || !(level.getBlockEntity(pos) instanceof NativeHexTankEntity other)
                || other.inert() || other.isRemoved() || !level.isClientSide && !other.installed()) return false;
        return other.facing().getAxis() == source.facing().getAxis();
    }

    private static Part find(NativeHexTankEntity entity) {
        if (entity.getLevel() == null || entity.inert() || entity.blockShape()) return Part.SINGLE;
        Level level = entity.getLevel();
        BlockPos base = entity.getBlockPos();
        Direction.Axis axis = entity.facing().getAxis();
        // Set by the probe when it reaches an unloaded chunk; a one-element array because the
        // lambda cannot assign a local.
        boolean[] unloaded = {false};
        Part part = ConnectedSquare.findPartitioned(3, (right, up) -> {
            BlockPos pos = base.relative(right(axis), right).relative(up(axis), up);
            if (!level.hasChunkAt(pos)) { unloaded[0] = true; return false; }
            if (!same(entity, pos)) return false;
            NativeHexTankEntity other = (NativeHexTankEntity) level.getBlockEntity(pos);
            // Besides passing same(), square cells must match the entity's main texture and layout
            // and not use the block shape.
            return !other.blockShape() && other.settings().mainTexture == entity.settings().mainTexture
                    && other.settings().layout == entity.settings().layout;
        });
        // A square touching unloaded chunks falls back to a single cell instead of a partial
        // result.
        if (unloaded[0]) return Part.SINGLE;
        FluidStack representative = FluidStack.EMPTY;
        BlockPos root = root(entity, part);
        // Scans every cell of the found square; two different non-empty fluids inside it turn the
        // entity back into a single cell.
        for (int right = 0; right < part.size; right++) for (int up = 0; up < part.size; up++) {
            NativeHexTankEntity cell = (NativeHexTankEntity) level.getBlockEntity(root.relative(right(axis), right).relative(up(axis), up));
            FluidStack fluid = cell.storedFluid();
            if (fluid.isEmpty()) continue;
            if (!representative.isEmpty() && !FluidStack.isSameFluidSameComponents(representative, fluid)) return Part.SINGLE;
            representative = fluid;
        }
        return part;
    }

    public static Part part(NativeHexTankEntity entity) {
        if (entity.getLevel() == null) return Part.SINGLE;
        Level level = entity.getLevel();
        // While ramp owners are active on this level the square is computed fresh and not stored.
        if (NativeRampHeldOwners.active(level)) return find(entity);
        Cache cache = cache(level);
        synchronized (cache) {
            cache.epoch(level);
            // Hit from this tick, possibly stored while resolving another cell of the same square.
            Part cached = cache.parts.get(entity.getBlockPos()); if (cached != null) return cached;
            Part part = find(entity);
            // Adding this square would pass MAX_PARTS, so every cached part is dropped before
            // storing it.
            if (cache.parts.size() + part.size * part.size > MAX_PARTS) cache.parts.clear();
            BlockPos root = root(entity, part); Direction.Axis axis = entity.facing().getAxis();
            // Every cell of the square is stored with its own offsets, e.g. a size-2 square stores
            // offsets (0,0), (0,1), (1,0) and (1,1), so its other cells hit the cache this tick.
            for (int right = 0; right < part.size; right++) for (int up = 0; up < part.size; up++)
                cache.parts.put(root.relative(right(axis), right).relative(up(axis), up), new Part(part.size, right, up));
            return part;
        }
    }

    /**
     * Steps back from the entity by its Part offsets to the square cell at offset (0,0).
     */
    public static BlockPos root(NativeHexTankEntity entity, Part part) {
        return entity.getBlockPos().relative(right(entity.facing().getAxis()), -part.x).relative(up(entity.facing().getAxis()), -part.y);
    }

    public static List<NativeHexTankEntity> members(NativeHexTankEntity entity) {
        Level level = entity.getLevel();
        // Inert or removed tanks, and on the server uninstalled ones, form a group of just
        // themselves.
        if (entity.inert() || level == null || entity.isRemoved()
                || !level.isClientSide && !entity.installed()) return List.of(entity);
        if (NativeRampHeldOwners.active(level)) {
            // Empties the level's cache as well, so nothing cached earlier is kept while the group
            // is built uncached.
            invalidate(level);
            return buildMembers(entity);
        }
        Cache cache = cache(level);
        synchronized (cache) {
            cache.epoch(level);
            Descriptor descriptor = cache.members.get(entity.getBlockPos());
            // A descriptor is reused only if it was built for this very entity object; a new
            // entity at the same position gets a rebuild.
            if (descriptor != null && descriptor.owner.get() == entity) return descriptor;
            if (descriptor != null) {
                cache.members.remove(entity.getBlockPos());
                // Keeps retainedCells equal to the summed sizes of the cached descriptors.
                cache.retainedCells -= descriptor.size();
            }
            descriptor = new Descriptor(entity, buildMembers(entity));
            // With access order the iterator's first entry is the least recently used; entries are
            // evicted from there until both the count and cell budgets leave room.
            while (!cache.members.isEmpty() && (cache.members.size() >= MAX_DESCRIPTORS
                    || cache.retainedCells + descriptor.size() > MAX_RETAINED_CELLS)) {
                var eldest = cache.members.entrySet().iterator();
                Map.Entry<BlockPos, Descriptor> old = eldest.next();
                cache.retainedCells -= old.getValue().size();
                eldest.remove();
            }
            // immutable() keeps a mutable BlockPos from changing the key after insertion.
            cache.members.put(entity.getBlockPos().immutable(), descriptor);
            cache.retainedCells += descriptor.size();
            // The caller gets the descriptor itself, a read-only list view over weak references.
            return descriptor;
        }
    }

    private static List<NativeHexTankEntity> buildMembers(NativeHexTankEntity source) {
        // Counts every build, whether reached through the cached or the uncached path.
        MEMBERSHIP_BUILDS.incrementAndGet();
        LinkedHashMap<BlockPos, NativeHexTankEntity> members = new LinkedHashMap<>();
        ArrayDeque<NativeHexTankEntity> queue = new ArrayDeque<>();
        queue.add(source);
        Direction.Axis axis = source.facing().getAxis();
        Direction forward = Direction.get(Direction.AxisDirection.POSITIVE, axis), backward = forward.getOpposite();
        // Breadth-first walk over each cell's connected square and its two axial neighbours, capped at 256 cells.
        while (!queue.isEmpty() && members.size() < 256) {
            NativeHexTankEntity entity = queue.remove();
            // A cell can be queued several times before it is visited; putIfAbsent keeps the first
            // visit and skips the rest.
            if (members.putIfAbsent(entity.getBlockPos(), entity) != null) continue;
            // part() may read and fill this level's Part cache; Java monitors are re-entrant, so
            // this works while members() holds the same cache lock.
            Part part = part(entity); BlockPos root = root(entity, part);
            for (int right = 0; right < part.size; right++) for (int up = 0; up < part.size; up++)
                enqueue(source, root.relative(right(axis), right).relative(up(axis), up), members, queue);
            enqueue(source, entity.getBlockPos().relative(forward), members, queue);
            enqueue(source, entity.getBlockPos().relative(backward), members, queue);
        }
        List<NativeHexTankEntity> list = new ArrayList<>(members.values());
        // Sorted by the coordinate on the facing axis, then by the packed position, e.g. on axis Y
        // cells at y=64 come before y=65 and cells sharing y=64 fall back to legacyOrder.
        list.sort(Comparator.<NativeHexTankEntity>comparingInt(entity -> axis == Direction.Axis.X
                ? entity.getBlockPos().getX() : axis == Direction.Axis.Y ? entity.getBlockPos().getY()
                : entity.getBlockPos().getZ()).thenComparingLong(entity -> legacyOrder(entity.getBlockPos())));
        return list;
    }

    private static void enqueue(NativeHexTankEntity source, BlockPos pos, Map<BlockPos, NativeHexTankEntity> result,
            ArrayDeque<NativeHexTankEntity> queue) {
        // Visited cells are skipped; the cast relies on same() having confirmed a tank entity at
        // pos.
        if (!result.containsKey(pos) && same(source, pos)) queue.add((NativeHexTankEntity) source.getLevel().getBlockEntity(pos));
    }
    /** Packed position used as a deterministic tie-breaker after the axis ordering. */
    private static long legacyOrder(BlockPos p) { return ((long)p.getX() & 0x3ffffff) << 38 | ((long)p.getY() & 0xfff) << 26 | ((long)p.getZ() & 0x3ffffff); }
    private NativeTankGroups() {}

    /**
     * List view holding weak references, so cached groups do not keep tank entities alive; reading
     * an entry whose tank was collected throws with the message Unloaded tank membership.
     */
    private static final class Descriptor extends AbstractList<NativeHexTankEntity> implements RandomAccess {
        /**
         * owner is the entity the list was built for and is compared by identity in members().
         */
        final WeakReference<NativeHexTankEntity> owner; final List<WeakReference<NativeHexTankEntity>> cells;
        Descriptor(NativeHexTankEntity owner, List<NativeHexTankEntity> cells) {
            this.owner = new WeakReference<>(owner); this.cells = cells.stream().map(WeakReference::new).toList();
        }
        @Override public int size() { return cells.size(); }
        @Override public NativeHexTankEntity get(int index) {
            return Objects.requireNonNull(cells.get(index).get(), "Unloaded tank membership");
        }
    }

    private static final class Cache {
        /**
         * tick is the game time the contents belong to; Long.MIN_VALUE makes the first epoch call
         * clear.
         */
        long tick = Long.MIN_VALUE; int retainedCells;
        final Map<BlockPos, Part> parts = new HashMap<>();
        /**
         * Access-ordered, so get() moves an entry to the end and the eldest entry is the least
         * recently used.
         */
        final LinkedHashMap<BlockPos, Descriptor> members = new LinkedHashMap<>(16, 0.75F, true);
        void clear() { parts.clear(); members.clear(); retainedCells = 0; }
        /**
         * Called under the cache lock before reads, so data from an earlier game tick is dropped
         * on first use in a new tick.
         */
        void epoch(Level level) {
            if (tick != level.getGameTime()) { tick = level.getGameTime(); clear(); }
        }
    }

    /**
     * Listens for level and chunk lifecycle events so the caches are reset when the world changes.
     */
    @EventBusSubscriber(modid = "evmevel")
    public static final class Lifecycle {
        @SubscribeEvent public static void unload(LevelEvent.Unload event) {
            if (event.getLevel() instanceof Level level) NativeTankGroups.clear(level);
        }
        /**
         * A chunk loading or unloading can join or split groups, so the whole level's cache is
         * emptied.
         */
        @SubscribeEvent public static void chunkLoaded(ChunkEvent.Load event) {
            if (event.getLevel() instanceof Level level) NativeTankGroups.invalidate(level);
        }
        @SubscribeEvent public static void chunkUnloaded(ChunkEvent.Unload event) {
            if (event.getLevel() instanceof Level level) NativeTankGroups.invalidate(level);
        }
        private Lifecycle() {}
    }
}
