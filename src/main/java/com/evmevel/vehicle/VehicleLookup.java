/*
 * Keeps a per-world spatial index of ground vehicles so that lookups near a box, or along a
 * player's line of sight, only check vehicles in nearby chunk columns. Calls to update place each
 * live vehicle under every chunk column its bounds cover and record those bounds. Calls to remove
 * and unload take vehicles out again. near reads the shared buckets and filters by the stored
 * bounds, and pointed builds on near to find the closest vehicle cell along a six-block ray.
 */
package com.evmevel.vehicle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.World;

public final class VehicleLookup {
    private VehicleLookup() {}

    private static final class Entry {
        final AxisAlignedBB bounds;
        /**
         * Chunk keys this vehicle is filed under in the index's buckets map; remove relies on this
         * matching exactly.
         */
        final Set<Long> buckets;

        Entry(AxisAlignedBB bounds, Set<Long> buckets) {
            this.bounds = bounds;
            this.buckets = buckets;
        }
    }

    private static final class Index {
        /**
         * Identity maps compare vehicles by reference, not by equals.
         */
        final Map<EntityGroundVehicle, Entry> entries = new IdentityHashMap<>();
        final Map<Long, Set<EntityGroundVehicle>> buckets = new HashMap<>();
    }

    /**
     * Weak keys let an index be dropped once its world is no longer referenced elsewhere.
     */
    private static final Map<World, Index> worlds = new WeakHashMap<>();

    // Packs chunk coordinates into a single bucket key.
    private static long key(int x, int z) {
        // x fills the high 32 bits and z the masked low 32 bits, so key(1, -1) is
        // 0x00000001FFFFFFFF.
        return ((long) x << 32) ^ (z & 0xFFFFFFFFL);
    }

    private static Set<Long> keys(AxisAlignedBB b) {
        Set<Long> keys = new HashSet<>();
        // Floored block coordinates shifted right by 4 give 16-block columns; a box spanning x 0
        // to 17 yields columns 0 and 1.
        for (int x = MathHelper.func_76128_c(b.field_72340_a) >> 4;
             x <= MathHelper.func_76128_c(b.field_72336_d) >> 4; x++)
            for (int z = MathHelper.func_76128_c(b.field_72339_c) >> 4;
                 z <= MathHelper.func_76128_c(b.field_72334_f) >> 4; z++) keys.add(key(x, z));
        return keys;
    }

    public static void update(EntityGroundVehicle c) {
        if (!c.isAddedToWorld() || c.structure == null || c.field_70128_L) return;
        Index index = worlds.computeIfAbsent(c.field_70170_p, w -> new Index());
        AxisAlignedBB bounds = c.func_184177_bl().func_111270_a(c.func_174813_aQ());
        Entry old = index.entries.get(c);
        // Unchanged bounds need no work.
        if (old != null && old.bounds.equals(bounds)) return;
        Set<Long> next = keys(bounds);
        // If the box moved but still covers the same columns, only the stored bounds change.
        if (old != null && old.buckets.equals(next)) {
            index.entries.put(c, new Entry(bounds, next));
            return;
        }
        // Otherwise the old bucket memberships are cleared before the vehicle is filed under the
        // new keys.
        remove(c);
        index = worlds.computeIfAbsent(c.field_70170_p, w -> new Index());
        index.entries.put(c, new Entry(bounds, next));
        for (long key : next)
            index.buckets.computeIfAbsent(key, k -> Collections.newSetFromMap(new IdentityHashMap<>())).add(c);
    }

    public static void remove(EntityGroundVehicle c) {
        Index index = worlds.get(c.field_70170_p);
        if (index == null) return;
        Entry old = index.entries.remove(c);
        if (old == null) return;
        for (long key : old.buckets) {
            Set<EntityGroundVehicle> set = index.buckets.get(key);
            set.remove(c);
            // Empty buckets are dropped so the map does not keep stale keys.
            if (set.isEmpty()) index.buckets.remove(key);
        }
    }

    public static void unload(World world) {
        worlds.remove(world);
    }

    public static List<EntityGroundVehicle> loaded(World world) {
        Index index = worlds.get(world);
        return index == null ? Collections.<EntityGroundVehicle>emptyList()
                : new ArrayList<>(index.entries.keySet());
    }

    public static List<EntityGroundVehicle> near(World world, AxisAlignedBB bounds) {
        Index index = worlds.get(world);
        if (index == null) return Collections.emptyList();
        // A vehicle spanning several columns appears in several buckets, so an identity set
        // removes repeats.
        Set<EntityGroundVehicle> found = Collections.newSetFromMap(new IdentityHashMap<>());
        for (long key : keys(bounds)) {
            Set<EntityGroundVehicle> set = index.buckets.get(key);
            if (set == null) continue;
            for (EntityGroundVehicle c : set) if (!c.field_70128_L
                    && index.entries.get(c).bounds.func_72326_a(bounds)) found.add(c);
        }
        return new ArrayList<>(found);
    }

    public static EntityGroundVehicle pointed(EntityPlayer player) {
        Vec3d eye = player.func_174824_e(1F), end = eye.func_178787_e(
                Vec3d.func_189986_a(player.field_70125_A, player.field_70177_z).func_186678_a(6D));
        RayTraceResult terrain = player.field_70170_p.func_147447_a(eye, end, false, true, false);
        // Starts from 36, the squared reach of 6, so a terrain hit only lowers the limit.
        double best = terrain == null ? 36D : eye.func_72436_e(terrain.field_72307_f);
        EntityGroundVehicle target = null;
        for (EntityGroundVehicle c : near(player.field_70170_p, new AxisAlignedBB(eye.field_72450_a, eye.field_72448_b,
                eye.field_72449_c, end.field_72450_a, end.field_72448_b, end.field_72449_c).func_186662_g(0.001D))) {
            // The ray is moved into the vehicle's own space, each cell is tested as a box there,
            // and the hit point is moved back to compare squared world distances.
            Vec3d local = c.toLocal(eye), localEnd = c.toLocal(end);
            for (VehicleStructure.Cell cell : c.structure.cells) {
                RayTraceResult hit = new AxisAlignedBB(cell.pos).func_72327_a(local, localEnd);
                if (hit == null) continue;
                double dist = eye.func_72436_e(c.toWorld(hit.field_72307_f));
                // With <=, a vehicle cell at the same distance as terrain, or as an earlier cell,
                // becomes the target.
                if (dist <= best) { best = dist; target = c; }
            }
        }
        return target;
    }
}
