/*
 * Keeps, per World, a cache of porthole groups keyed by block position, split into components that
 * each carry the block box their discovery depended on. Callers fetch a Cache with cache(), which
 * first calls prepare() to wipe it when a VehicleWorld's revision, origin or structure has moved,
 * then read with get() and store with install(). Block-change callbacks and the static invalidate
 * methods route into changed(), which drops each component whose box meets the changed box.
 * Whenever entries leave, invalidateRetained passes their positions to PortholeRetained for the
 * owning world.
 */
package com.evmevel.client;

import com.evmevel.vehicle.VehicleWorld;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.block.state.IBlockState;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

final class PortholeGroupCache {
    /**
     * Cap on the positions held in admitted; an install that would push admitted past it goes to
     * the single overflow slot instead.
     */
    static final int MAX_POSITIONS = 8192;
    /**
     * Weak keys let a World's entry go once the World is otherwise unreachable; Cache refers to
     * its world only weakly so the value does not keep its own key alive.
     */
    private static final Map<World, Cache> WORLDS = new WeakHashMap<>();

    /**
     * Box of block positions that a cached result was derived from; any change inside it makes the
     * result stale.
     */
    static final class Dependencies {
        boolean cacheable = true;
        boolean ownerSpecific;
        /**
         * Bounds start inverted, so a fresh instance fails intersects for any box that does not
         * span the whole int range on each axis.
         */
        int minX = Integer.MAX_VALUE, minY = minX, minZ = minX;
        int maxX = Integer.MIN_VALUE, maxY = maxX, maxZ = maxX;

        // Horizontal neighbours of the position are included as well.
        void include(BlockPos pos) {
            // Example: a position at 5, 64, -3 grows the box to cover 4..6, 64..64 and -4..-2.
            minX = Math.min(minX, lower(pos.func_177958_n()));
            maxX = Math.max(maxX, upper(pos.func_177958_n()));
            minY = Math.min(minY, pos.func_177956_o());
            maxY = Math.max(maxY, pos.func_177956_o());
            minZ = Math.min(minZ, lower(pos.func_177952_p()));
            maxZ = Math.max(maxZ, upper(pos.func_177952_p()));
        }

        /**
         * Steps one lower except at Integer.MIN_VALUE, where n - 1 would wrap to the top of the
         * range; upper mirrors this at Integer.MAX_VALUE.
         */
        private static int lower(int n) {
            return n == Integer.MIN_VALUE ? n : n - 1;
        }

        private static int upper(int n) {
            return n == Integer.MAX_VALUE ? n : n + 1;
        }

        /**
         * Grows this box to the union of both; install uses it to fold each new component into the
         * Cache-wide bounds.
         */
        void include(Dependencies other) {
            minX = Math.min(minX, other.minX);
            minY = Math.min(minY, other.minY);
            minZ = Math.min(minZ, other.minZ);
            maxX = Math.max(maxX, other.maxX);
            maxY = Math.max(maxY, other.maxY);
            maxZ = Math.max(maxZ, other.maxZ);
        }

        /**
         * Inclusive overlap test; the corners may come in either order, since each axis uses their
         * min and max. Example: a box spanning 4..6 on the first axis meets a change at 6 but not
         * one at 7.
         */
        boolean intersects(int x0, int y0, int z0, int x1, int y1, int z1) {
            return minX <= Math.max(x0, x1) && maxX >= Math.min(x0, x1)
                    && minY <= Math.max(y0, y1) && maxY >= Math.min(y0, y1)
                    && minZ <= Math.max(z0, z1) && maxZ >= Math.min(z0, z1);
        }

    }

    private static final class Component {
        final BlockPos[] positions;
        final Dependencies dependencies;

        Component(Map<BlockPos, TEAnimatedScreenSelector.PortholeGroup> groups, Dependencies dependencies) {
            // Keys are copied into an array when the component is built, so later removal walks a
            // fixed set even after admitted changes.
            positions = groups.keySet().toArray(new BlockPos[0]);
            this.dependencies = dependencies;
        }
    }

    /**
     * Admitted entry pairing a position's group with the component that installed it, so removal
     * can tell whose entry it is.
     */
    private static final class Member {
        final TEAnimatedScreenSelector.PortholeGroup group;
        final Component component;

        Member(TEAnimatedScreenSelector.PortholeGroup group, Component component) {
            this.group = group;
            this.component = component;
        }
    }

    static final class Cache extends WorldRenderListener {
        final Map<BlockPos, Member> admitted = new HashMap<>();
        final Set<Component> components = new HashSet<>();
        /**
         * The one group map that did not fit the budget, with its component; a later overflowing
         * install replaces both.
         */
        Map<BlockPos, TEAnimatedScreenSelector.PortholeGroup> overflow = Collections.emptyMap();
        Component overflowComponent;
        /**
         * Union of the dependencies of everything installed since the last reset, used by changed
         * as a cheap first test; it can be larger than what is still held.
         */
        Dependencies bounds = new Dependencies();
        long origin;
        /**
         * MIN_VALUE differs from the -1 that prepare uses for ordinary worlds, so the first
         * prepare on such a world resets and records its state.
         */
        int tileRevision = Integer.MIN_VALUE;
        WeakReference<Object> structure;
        WeakReference<World> ownerWorld;

        /**
         * Does nothing when the world has been collected or the component is null, which lets
         * callers pass overflowComponent without checking it.
         */
        void invalidateRetained(Component component) {
            World owner = ownerWorld == null ? null : ownerWorld.get();
            if (owner != null && component != null) PortholeRetained.invalidatePositions(owner, component.positions);
        }

        /**
         * Invalidates every component, overflow included, before forgetting them, then resets
         * bounds to the empty box.
         */
        void clear() {
            for (Component component : components) invalidateRetained(component);
            invalidateRetained(overflowComponent);
            admitted.clear();
            components.clear();
            overflow = Collections.emptyMap();
            overflowComponent = null;
            bounds = new Dependencies();
        }

        /**
         * Ordinary worlds compare as revision -1, origin 0 and no structure, so they reset only on
         * their first prepare; a VehicleWorld resets on any new tileRevision, origin value or
         * structure object.
         */
        void prepare(World world) {
            int nextTileRevision = -1;
            Object snapshot = null;
            long nextOrigin = 0L;
            if (world instanceof VehicleWorld) {
                VehicleWorld view = (VehicleWorld) world;
                nextTileRevision = view.tileRevision;
                snapshot = view.structure;
                nextOrigin = view.origin.func_177986_g();
            }
            // Structure is compared by reference; a collected weak reference reads as null and so
            // counts as changed while the world still has a structure.
            if (tileRevision != nextTileRevision || origin != nextOrigin
                    || (structure == null ? null : structure.get()) != snapshot) {
                clear();
                tileRevision = nextTileRevision;
                origin = nextOrigin;
                structure = snapshot == null ? null : new WeakReference<>(snapshot);
            }
        }

        TEAnimatedScreenSelector.PortholeGroup get(BlockPos pos) {
            Member member = admitted.get(pos);
            return member == null ? overflow.get(pos) : member.group;
        }

        /**
         * Drops only entries still owned by this component, so positions now held by another
         * component stay.
         */
        private void remove(Component component) {
            for (BlockPos pos : component.positions) {
                Member member = admitted.get(pos);
                if (member != null && member.component == component) admitted.remove(pos);
            }
        }

        /**
         * Each existing component sharing any position with the new groups is dropped whole, not
         * just its shared positions, and overflow is dropped if it shares any; the budget is
         * checked only after those removals.
         */
        void install(Map<BlockPos, TEAnimatedScreenSelector.PortholeGroup> groups, Dependencies dependencies) {
            if (groups.size() > 4096)
                throw new IllegalArgumentException("Porthole discovery exceeded its scan limit");
            Set<Component> replaced = null;
            boolean overlapsOverflow = false;
            // The set collects each overlapped component once, however many of its positions the
            // new groups share.
            for (BlockPos pos : groups.keySet()) {
                Member member = admitted.get(pos);
                if (member != null) {
                    if (replaced == null) replaced = new HashSet<>();
                    replaced.add(member.component);
                }
                overlapsOverflow |= overflow.containsKey(pos);
            }
            if (replaced != null) for (Component component : replaced) {
                invalidateRetained(component);
                remove(component);
                components.remove(component);
            }
            if (overlapsOverflow) {
                invalidateRetained(overflowComponent);
                overflow = Collections.emptyMap();
                overflowComponent = null;
            }
            Component component = new Component(groups, dependencies);
            // Bounds grow even when the component lands in overflow, so changed still reaches it.
            bounds.include(dependencies);
            // Groups that no longer fit the admitted budget replace the single overflow slot.
            if (admitted.size() + groups.size() <= MAX_POSITIONS) {
                // Example: with 8000 admitted, installing 300 positions whose overlap removed a
                // 150-position component checks 7850 + 300 = 8150, which fits; a 400-position
                // install would check 8250 and go to overflow.
                components.add(component);
                for (Map.Entry<BlockPos, TEAnimatedScreenSelector.PortholeGroup> entry : groups.entrySet())
                    admitted.put(entry.getKey(), new Member(entry.getValue(), component));
            } else {
                invalidateRetained(overflowComponent);
                overflow = groups;
                overflowComponent = component;
            }
        }

        /**
         * Returns at once when the change misses the Cache-wide bounds; otherwise drops each
         * component, and overflow, whose own box meets the change, using the iterator's remove to
         * shrink components while looping.
         */
        void changed(int x0, int y0, int z0, int x1, int y1, int z1) {
            if (!bounds.intersects(x0, y0, z0, x1, y1, z1)) return;
            Iterator<Component> iterator = components.iterator();
            while (iterator.hasNext()) {
                Component component = iterator.next();
                if (component.dependencies.intersects(x0, y0, z0, x1, y1, z1)) {
                    invalidateRetained(component);
                    remove(component);
                    iterator.remove();
                }
            }
            if (overflowComponent != null && overflowComponent.dependencies.intersects(x0, y0, z0, x1, y1, z1)) {
                invalidateRetained(overflowComponent);
                overflow = Collections.emptyMap();
                overflowComponent = null;
            }
            // Once nothing is held, bounds reset to empty so the first test rejects later changes
            // again.
            if (admitted.isEmpty() && overflow.isEmpty()) bounds = new Dependencies();
        }

        @Override
        public void func_184376_a(World world, BlockPos pos, IBlockState before, IBlockState after, int flags) {
            // Locks the same monitor as the static methods, so a callback cannot interleave with
            // cache(), invalidate() or unload().
            synchronized (PortholeGroupCache.class) {
                changed(pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p(), pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p());
            }
        }

        @Override
        public void func_147585_a(int x0, int y0, int z0, int x1, int y1, int z1) {
            synchronized (PortholeGroupCache.class) { changed(x0, y0, z0, x1, y1, z1); }
        }
    }

    /**
     * The first call for a world creates the Cache, records the world weakly and passes the cache
     * to world.func_72954_a; every call then runs prepare, so stale VehicleWorld entries are gone
     * before the caller reads.
     */
    static synchronized Cache cache(World world) {
        Cache cache = WORLDS.get(world);
        if (cache == null) {
            cache = new Cache();
            cache.ownerWorld = new WeakReference<>(world);
            WORLDS.put(world, cache);
            world.func_72954_a(cache);
        }
        cache.prepare(world);
        return cache;
    }

    static synchronized void invalidate(World world) {
        Cache cache = WORLDS.get(world);
        if (cache != null) cache.clear();
    }

    /**
     * Same range drop as a block-change callback; a world without a Cache is ignored.
     */
    static synchronized void invalidate(World world, int x0, int y0, int z0, int x1, int y1, int z1) {
        Cache cache = WORLDS.get(world);
        if (cache != null) cache.changed(x0, y0, z0, x1, y1, z1);
    }

    /**
     * Removes the mapping, invalidates held positions and passes the cache to world.func_72848_b.
     */
    static synchronized void unload(World world) {
        Cache cache = WORLDS.remove(world);
        if (cache != null) {
            cache.clear();
            world.func_72848_b(cache);
        }
    }

    /**
     * Tears down each world's Cache as unload does, but empties the map only after the loop, since
     * removing during entry iteration would break the iterator.
     */
    static synchronized void clear() {
        for (Map.Entry<World, Cache> entry : WORLDS.entrySet()) {
            entry.getValue().clear();
            entry.getKey().func_72848_b(entry.getValue());
        }
        WORLDS.clear();
    }

    static synchronized int entries(World world) {
        Cache cache = WORLDS.get(world);
        return cache == null ? 0 : cache.admitted.size() + cache.overflow.size();
    }

    static synchronized boolean contains(World world) {
        return WORLDS.containsKey(world);
    }

    /**
     * Gives the box of the component holding pos, checking admitted before overflow; null when
     * neither holds it or the world has no Cache.
     */
    static synchronized Dependencies dependencies(World world, BlockPos pos) {
        Cache cache = WORLDS.get(world);
        if (cache == null) return null;
        Member member = cache.admitted.get(pos);
        if (member != null) return member.component.dependencies;
        return cache.overflowComponent != null && cache.overflow.containsKey(pos)
                ? cache.overflowComponent.dependencies : null;
    }

    private PortholeGroupCache() {}
}
