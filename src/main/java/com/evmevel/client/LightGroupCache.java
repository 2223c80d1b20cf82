/*
 * Caches, per world, the light groups found from programmable-light tiles and the visible-face
 * masks of animated screen selectors, so that repeated render-time queries skip rediscovery.
 * Static entry points get or create a world's Cache, which registers itself with that world as a
 * WorldRenderListener. Each call to cache() runs prepare(), which may empty the whole cache first.
 * Block or range updates from the world, or explicit invalidate calls, drop every component whose
 * recorded dependency box touches the changed region, and drop face masks within one block of it.
 * All state is guarded by the LightGroupCache class lock, which both the static synchronized
 * methods and the listener callbacks take.
 */
package com.evmevel.client;

import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntityProgrammableLight;
import com.evmevel.vehicle.VehicleWorld;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

public final class LightGroupCache {
    /**
     * Soft cap shared by the member map and the face map; a discovery that would push members past
     * it is parked in the single overflow slot instead.
     */
    static final int MAX_POSITIONS = 8192;
    /**
     * Weak keys let a world be collected without an explicit unload, though unload() also removes
     * the registered listener.
     */
    private static final Map<World, Cache> WORLDS = new WeakHashMap<>();

    /**
     * One discovery result, kept as its position array so every member it produced can be removed
     * together.
     */
    private static final class Component {
        final BlockPos[] positions;
        final Dependencies dependencies;
        Component(Map<BlockPos, TEAnimatedScreenSelector.LightGroup> groups, Dependencies dependencies) {
            positions = groups.keySet().toArray(new BlockPos[0]);
            this.dependencies = dependencies;
        }
    }

    /**
     * Axis-aligned box grown by include calls; a fresh instance has min above max on every axis,
     * so it intersects nothing until something is included.
     */
    static final class Dependencies {
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        void include(BlockPos pos) {
            minX = Math.min(minX, pos.func_177958_n());
            minY = Math.min(minY, pos.func_177956_o());
            minZ = Math.min(minZ, pos.func_177952_p());
            maxX = Math.max(maxX, pos.func_177958_n());
            maxY = Math.max(maxY, pos.func_177956_o());
            maxZ = Math.max(maxZ, pos.func_177952_p());
        }
        void include(Dependencies other) {
            minX = Math.min(minX, other.minX);
            minY = Math.min(minY, other.minY);
            minZ = Math.min(minZ, other.minZ);
            maxX = Math.max(maxX, other.maxX);
            maxY = Math.max(maxY, other.maxY);
            maxZ = Math.max(maxZ, other.maxZ);
        }
        /**
         * Inclusive overlap test that accepts the query corners in either order, e.g. box x 5..7
         * against x0=9, x1=6 uses 6..9 and overlaps.
         */
        boolean intersects(int x0, int y0, int z0, int x1, int y1, int z1) {
            return minX <= Math.max(x0, x1) && maxX >= Math.min(x0, x1)
                && minY <= Math.max(y0, y1) && maxY >= Math.min(y0, y1)
                && minZ <= Math.max(z0, z1) && maxZ >= Math.min(z0, z1);
        }
    }

    private static final class Member {
        final TEAnimatedScreenSelector.LightGroup group;
        final Component component;
        Member(TEAnimatedScreenSelector.LightGroup group, Component component) {
            this.group = group; this.component = component;
        }
    }

    /**
     * Cached face mask for one position, valid only while the same tile object and facing are
     * asked for; the weak reference keeps the cache from holding a replaced tile alive.
     */
    private static final class Faces {
        final WeakReference<TileEntityAnimatedScreenSelector> owner;
        final net.minecraft.util.EnumFacing facing;
        final int mask;
        Faces(TileEntityAnimatedScreenSelector tile, net.minecraft.util.EnumFacing facing, int mask) {
            owner = new WeakReference<>(tile);
            this.facing = facing;
            this.mask = mask;
        }
    }

    private static final class Cache extends WorldRenderListener {
        final Map<BlockPos, Member> members = new HashMap<>();
        final Set<Component> components = new HashSet<>();
        /**
         * Holds the one discovery too large to fit under MAX_POSITIONS; a later oversize install
         * replaces it.
         */
        Map<BlockPos, TEAnimatedScreenSelector.LightGroup> overflow = Collections.emptyMap();
        Component overflowComponent;
        /**
         * Union of every installed component's box, used as a quick reject in changed(); it only
         * grows, and is reset only once members and overflow are both empty.
         */
        Dependencies bounds = new Dependencies();
        final Map<BlockPos, Faces> faces = new HashMap<>();
        /**
         * Shared mutable position used as a probe for face removals, so invalidation allocates
         * nothing per neighbour.
         */
        final BlockPos.MutableBlockPos lookup = new BlockPos.MutableBlockPos();
        int tileRevision = Integer.MIN_VALUE;
        java.lang.ref.WeakReference<Object> structure;

        void clear() {
            members.clear(); components.clear(); overflow = Collections.emptyMap();
            overflowComponent = null; bounds = new Dependencies(); faces.clear();
        }

        /**
         * Empties the cache whenever the vehicle world's tileRevision or structure object differs
         * from what was last seen; a plain world always reads as revision -1 with no structure, so
         * its cache persists after the first call.
         */
        void prepare(World world) {
            int revision = -1;
            Object snapshot = null;
            if (world instanceof VehicleWorld) {
                VehicleWorld vehicle = (VehicleWorld) world;
                revision = vehicle.tileRevision;
                snapshot = vehicle.structure;
            }
            // The structure is compared by identity through a weak reference, so a collected
            // snapshot reads as null and matches only a world whose structure is also null.
            if (tileRevision != revision
                || (structure == null ? null : structure.get()) != snapshot) {
                clear();
                tileRevision = revision;
                structure = snapshot == null ? null
                    : new java.lang.ref.WeakReference<Object>(snapshot);
            }
        }

        TEAnimatedScreenSelector.LightGroup get(BlockPos pos) {
            Member member = members.get(pos);
            // Overflow is consulted only when no member holds the position.
            return member == null ? overflow.get(pos) : member.group;
        }

        /**
         * Deletes a position only if it still belongs to this component, so positions taken over
         * by a newer component stay.
         */
        private void remove(Component component) {
            for (BlockPos pos : component.positions) {
                Member member = members.get(pos);
                if (member != null && member.component == component) members.remove(pos);
            }
        }

        /**
         * Any existing component sharing a position with the new groups is evicted whole, together
         * with the overflow if it overlaps, before the new component is stored.
         */
        void install(Map<BlockPos, TEAnimatedScreenSelector.LightGroup> groups, Dependencies dependencies) {
            if (groups.size() > 4096) {
                throw new IllegalArgumentException("Light discovery exceeded its scan limit");
            }
            Set<Component> replaced = null;
            boolean overlapsOverflow = false;
            for (BlockPos pos : groups.keySet()) {
                Member old = members.get(pos);
                if (old != null) {
                    if (replaced == null) replaced = new HashSet<>();
                    replaced.add(old.component);
                }
                overlapsOverflow |= overflow.containsKey(pos);
            }
            if (replaced != null) {
                for (Component component : replaced) {
                    remove(component);
                    components.remove(component);
                }
            }
            if (overlapsOverflow) {
                overflow = Collections.emptyMap();
                overflowComponent = null;
            }
            Component component = new Component(groups, dependencies);
            // Bounds include the dependencies even when the result goes to overflow, so changes
            // there still reach the overflow check in changed().
            bounds.include(dependencies);
            // Example: 8000 members plus 300 new groups is 8300, above 8192, so the new groups
            // replace the overflow slot and no member is added.
            if (members.size() + groups.size() <= MAX_POSITIONS) {
                components.add(component);
                for (Map.Entry<BlockPos, TEAnimatedScreenSelector.LightGroup> entry : groups.entrySet()) {
                    members.put(entry.getKey(), new Member(entry.getValue(), component));
                }
            } else {
                overflow = groups;
                overflowComponent = component;
            }
        }

        /**
         * Face masks are cleared before the bounds check because faces are not tracked in bounds.
         */
        void changed(int x0, int y0, int z0, int x1, int y1, int z1) {
            facesChanged(x0, y0, z0, x1, y1, z1);
            if (!bounds.intersects(x0, y0, z0, x1, y1, z1)) return;
            Iterator<Component> iterator = components.iterator();
            while (iterator.hasNext()) {
                Component component = iterator.next();
                if (component.dependencies.intersects(x0, y0, z0, x1, y1, z1)) {
                    remove(component);
                    iterator.remove();
                }
            }
            if (overflowComponent != null
                && overflowComponent.dependencies.intersects(x0, y0, z0, x1, y1, z1)) {
                overflow = Collections.emptyMap();
                overflowComponent = null;
            }
            if (members.isEmpty() && overflow.isEmpty()) bounds = new Dependencies();
        }

        private void facesChanged(int x0, int y0, int z0, int x1, int y1, int z1) {
            if (faces.isEmpty()) return;
            // A single-block change clears that block and its six axis neighbours; the guards skip
            // a neighbour whose coordinate would wrap past the int range.
            if (x0 == x1 && y0 == y1 && z0 == z1) {
                faces.remove(lookup.func_181079_c(x0, y0, z0));
                if (x0 > Integer.MIN_VALUE) faces.remove(lookup.func_181079_c(x0 - 1, y0, z0));
                if (x0 < Integer.MAX_VALUE) faces.remove(lookup.func_181079_c(x0 + 1, y0, z0));
                if (y0 > Integer.MIN_VALUE) faces.remove(lookup.func_181079_c(x0, y0 - 1, z0));
                if (y0 < Integer.MAX_VALUE) faces.remove(lookup.func_181079_c(x0, y0 + 1, z0));
                if (z0 > Integer.MIN_VALUE) faces.remove(lookup.func_181079_c(x0, y0, z0 - 1));
                if (z0 < Integer.MAX_VALUE) faces.remove(lookup.func_181079_c(x0, y0, z0 + 1));
            } else {
                // Ranges are widened by one block in long arithmetic so the plus or minus one
                // cannot overflow at the int limits.
                long minX = (long) Math.min(x0, x1) - 1, maxX = (long) Math.max(x0, x1) + 1;
                long minY = (long) Math.min(y0, y1) - 1, maxY = (long) Math.max(y0, y1) + 1;
                long minZ = (long) Math.min(z0, z1) - 1, maxZ = (long) Math.max(z0, z1) + 1;
                Iterator<BlockPos> it = faces.keySet().iterator();
                while (it.hasNext()) {
                    BlockPos pos = it.next();
                    if (pos.func_177958_n() >= minX && pos.func_177958_n() <= maxX
                        && pos.func_177956_o() >= minY && pos.func_177956_o() <= maxY
                        && pos.func_177952_p() >= minZ && pos.func_177952_p() <= maxZ) it.remove();
                }
            }
        }

        @Override
        public void func_184376_a(World world, BlockPos pos,
                net.minecraft.block.state.IBlockState before, net.minecraft.block.state.IBlockState after, int flags) {
            // Takes the same class lock as the static synchronized methods, since world callbacks
            // can arrive outside them.
            synchronized (LightGroupCache.class) {
                changed(pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p(),
                    pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p());
            }
        }

        @Override
        public void func_147585_a(int x0, int y0, int z0, int x1, int y1, int z1) {
            synchronized (LightGroupCache.class) { changed(x0, y0, z0, x1, y1, z1); }
        }
    }

    /**
     * On a miss, discovers the groups around the tile, recording each dependency through the
     * include callback, installs them and returns the tile's own group, which may be null if
     * discovery did not produce one.
     */
    static synchronized TEAnimatedScreenSelector.LightGroup get(TileEntityProgrammableLight tile,
            net.minecraft.block.state.IBlockState state) {
        Cache cache = cache(tile.func_145831_w());
        TEAnimatedScreenSelector.LightGroup group = cache.get(tile.func_174877_v());
        if (group != null) return group;
        Dependencies dependencies = new Dependencies();
        Map<BlockPos, TEAnimatedScreenSelector.LightGroup> groups = TEAnimatedScreenSelector.discoverLightGroups(
            tile, state, dependencies::include);
        cache.install(groups, dependencies);
        return groups.get(tile.func_174877_v());
    }

    private static Cache cache(World world) {
        Cache cache = WORLDS.get(world);
        if (cache == null) {
            // The listener is registered once, when the cache is first created for the world.
            cache = new Cache(); WORLDS.put(world, cache); world.func_72954_a(cache);
        }
        cache.prepare(world);
        return cache;
    }

    static synchronized int visibleFaces(TileEntityAnimatedScreenSelector tile,
            net.minecraft.util.EnumFacing facing) {
        Cache cache = cache(tile.func_145831_w());
        Faces found = cache.faces.get(tile.func_174877_v());
        // A hit needs the same tile instance and facing; otherwise the mask is rediscovered.
        if (found != null && found.owner.get() == tile && found.facing == facing) return found.mask;
        int mask = TEAnimatedScreenSelector.discoverLightVisibleFaces(tile, facing);
        // New positions are added only below the cap, but an existing entry is always overwritten.
        if (found != null || cache.faces.size() < MAX_POSITIONS) {
            // The key is the func_185334_h result of the tile position, not the tile's position
            // object itself.
            cache.faces.put(tile.func_174877_v().func_185334_h(),
                new Faces(tile, facing, mask));
        }
        return mask;
    }

    /**
     * Follows VehicleWorld parents to the outermost world and returns unless that world's
     * field_72995_K flag is set; the invalidation itself targets the tile's own world.
     */
    public static void changed(TileEntityProgrammableLight tile) {
        World world = tile.func_145831_w(), physical = world;
        while (physical instanceof VehicleWorld) physical = ((VehicleWorld) physical).parent;
        if (physical == null || !physical.field_72995_K) return;
        BlockPos pos = tile.func_174877_v();
        invalidate(world, pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p(),
            pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p());
    }

    static synchronized void invalidate(World world, int x0, int y0, int z0,
            int x1, int y1, int z1) {
        Cache cache = WORLDS.get(world);
        if (cache != null) cache.changed(x0, y0, z0, x1, y1, z1);
    }

    static synchronized void unload(World world) {
        Cache cache = WORLDS.remove(world);
        if (cache != null) world.func_72848_b(cache);
    }

    static synchronized void clear() {
        for (Map.Entry<World, Cache> entry : WORLDS.entrySet())
            entry.getKey().func_72848_b(entry.getValue());
        WORLDS.clear();
    }

    static synchronized int entries(World world) {
        Cache cache = WORLDS.get(world);
        // Counts member positions plus overflow positions; face entries are reported separately.
        return cache == null ? 0 : cache.members.size() + cache.overflow.size();
    }

    static synchronized int faceEntries(World world) {
        Cache cache = WORLDS.get(world);
        return cache == null ? 0 : cache.faces.size();
    }

    static synchronized boolean contains(World world) { return WORLDS.containsKey(world); }

    private LightGroupCache() {
    }
}
