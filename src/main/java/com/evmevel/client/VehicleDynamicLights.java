/*
 * Mirrors light-emitting blocks on loaded ground vehicles as invisible client-side item entities,
 * so that a dynamic-lights feature found by reflection can light the area around them. frame is
 * the per-frame entry point: every five world ticks it picks at most MAX_PROBES lights within 64
 * blocks of the player's eye and reconciles them against the shared probes map by adding and
 * removing probe entities; updateProbes then moves every live probe to its source's current pose.
 * The static state persists across frames and is reset through clear when the world changes or the
 * feature is off. runChecks is a self-test of the selection heap and the probe lifecycle.
 */
package com.evmevel.client;

import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleLookup;
import com.evmevel.vehicle.VehiclePose;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Random;
import java.util.Set;

import net.minecraft.block.Block;
import net.minecraft.block.material.Material;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.client.renderer.entity.Render;
import net.minecraft.client.renderer.entity.RenderManager;
import net.minecraft.entity.Entity;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.DamageSource;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

final class VehicleDynamicLights {
    /**
     * Cap on simultaneous probes; retain keeps the heap at or below this size.
     */
    private static final int MAX_PROBES = 32;
    /**
     * Resolved once at class load; it is null when no Config class with a public no-argument
     * isDynamicLights method exists, and then enabled() is false for the whole session.
     */
    private static final Method ENABLED = enabledMethod();
    /**
     * World the probes were added to; frame compares it with the client's current world to detect
     * a change, and clear must run while it still holds the old one.
     */
    private static WorldClient world;
    /**
     * Long.MIN_VALUE means no discovery pass yet and forces one on the next frame.
     */
    private static long discoveryTick = Long.MIN_VALUE;
    /**
     * Because Source equality uses craft identity, block position and level, a light that stays
     * selected keeps its existing probe across discovery passes.
     */
    private static final Map<Source, Probe> probes = new HashMap<>();
    /**
     * Indexed by light level, so item only accepts levels 0 to 15.
     */
    private static final ItemStack[] LIGHT_ITEMS = new ItemStack[16];
    /**
     * Each Probe takes this value and then decrements it, so probe ids run downward from here.
     */
    private static int nextId = -1_900_000_000;

    private static Method enabledMethod() {
        try {
            return Class.forName("Config").getMethod("isDynamicLights");
        } catch (ReflectiveOperationException|LinkageError absent) {
            return null;
        }
    }

    /**
     * A missing method and any reflective failure both count as disabled, and frame then removes
     * all probes.
     */
    private static boolean enabled() {
        if (ENABLED == null) {
            return false;
        }
        try {
            return ((Boolean) ENABLED.invoke(null)).booleanValue();
        } catch (ReflectiveOperationException|LinkageError unavailable) {
            return false;
        }
    }

    // Lazily builds an item whose block emits the given light level.
    private static ItemStack item(int level) {
        // Each level's block and item are built once and shared by every probe of that level;
        // level / 15.0F maps 15 to 1.0 and 7 to about 0.467.
        if (LIGHT_ITEMS[level] == null) {
            Block block = new Block(Material.field_151579_a) {};
            block.func_149715_a(level / 15.0F);
            LIGHT_ITEMS[level] = new ItemStack(new ItemBlock(block));
        }
        return LIGHT_ITEMS[level];
    }

    /**
     * One light block on one vehicle, in the vehicle's block coordinates. distance (squared, from
     * the player's eye) and order (discovery sequence) are mutable sort keys set by retain and
     * take no part in equality or hashing.
     */
    private static final class Source {
        final EntityGroundVehicle craft;
        final BlockPos pos;
        final int level;
        double distance;
        long order;
        Source(EntityGroundVehicle craft, BlockPos pos, int level) {
            this.craft = craft;
            this.pos = pos;
            this.level = level;
        }

        /**
         * Places the block centre (pos plus 0.5 on each axis) in world space through the vehicle's
         * interpolated pose, passing half the structure bounds as the pivot offsets that frame
         * also uses for its distance estimate.
         */
        Vec3d position(float partial) {
            return craft.visualPose(partial).world(
                new Vec3d(pos).func_72441_c(0.5D, 0.5D, 0.5D),
                craft.structure.bounds.field_72336_d / 2.0D,
                craft.structure.bounds.field_72334_f / 2.0D);
        }

        @Override
        public int hashCode() {
            // Uses the craft's identity hash to match the reference comparison in equals, so equal
            // sources always hash alike.
            return System.identityHashCode(craft) * 31 + pos.hashCode() + level;
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof Source)) {
                return false;
            }
            Source source = (Source) other;
            return source.craft == craft && source.pos.equals(pos) && source.level == level;
        }
    }

    /**
     * Ascending squared distance, ties broken by ascending order so the earlier-discovered light
     * wins; two lights at 100.0 with orders 4 and 9 sort 4 first.
     */
    private static final Comparator<Source> NEAREST = Comparator
        .comparingDouble((Source source) -> source.distance)
        .thenComparingLong(source -> source.order);
    /**
     * Set once the no-op Probe renderer is installed, so the reflective map write happens only
     * once.
     */
    private static boolean probeRendererRegistered;

    // Keeps the closest candidates using only storage proportional to the cap.
    private static boolean retain(PriorityQueue<Source> nearest, EntityGroundVehicle craft,
                               BlockPos pos, int level, double distance, long order) {
        // The queue must be farthest-first so peek is the worst kept source. Squared distances of
        // 4096 or more (64 blocks) and NaN fail the first test. When full, a candidate tied with
        // the worst is rejected: its later order would sort after it, so ties keep the earlier
        // light. With 32 kept and the worst at 900.0, a new 900.0 is dropped while 899.0 evicts
        // the worst.
        if (!(distance < 64.0D * 64.0D)
            || (nearest.size() == MAX_PROBES && distance >= nearest.peek().distance)) {
            return false;
        }
        Source source = new Source(craft, pos, level);
        source.distance = distance;
        source.order = order;
        if (nearest.size() == MAX_PROBES) {
            nearest.poll();
        }
        nearest.add(source);
        return true;
    }

    /**
     * Feeds 32768 seeded random distances from 0 to 4999 through retain, then checks that the
     * heap's survivors, sorted nearest-first, carry the same orders as the first 32 of a full sort
     * of every in-range candidate. The counters record comparator calls for each approach.
     */
    private static void selectionChecks() {
        final long[] comparisons = new long[2];
        Comparator<Source> oldOrder =
            (a, b) -> {
                comparisons[0]++;
                return NEAREST.compare(a, b);
            };
        Comparator<Source> heapOrder =
            (a, b) -> {
                comparisons[1]++;
                return NEAREST.compare(b, a);
            };
        PriorityQueue<Source> nearest = new PriorityQueue<>(MAX_PROBES, heapOrder);
        List<Source> all = new ArrayList<>();
        Random random = new Random(27L);
        int allocated = 0;
        for (int i = 0; i < 32768; i++) {
            double distance = random.nextInt(5000);
            Source source = new Source(null, new BlockPos(i, 0, 0), 15);
            source.distance = distance;
            source.order = i;
            // Same range test as retain, so the reference list holds exactly what retain could
            // accept.
            if (distance < 4_096D) {
                all.add(source);
            }
            if (retain(nearest, null, source.pos, 15, distance, i)) {
                allocated++;
            }
            if (nearest.size() > MAX_PROBES) {
                throw new IllegalStateException("Unbounded nearest light selection");
            }
        }
        all.sort(oldOrder);
        // Copied and sorted because PriorityQueue iteration is not in sorted order.
        List<Source> selected = new ArrayList<>(nearest);
        selected.sort(NEAREST);
        // Both lists are indexed up to MAX_PROBES, so the input must yield at least that many
        // in-range candidates.
        for (int i = 0; i < MAX_PROBES; i++) {
            if (selected.get(i).order != all.get(i).order) {
                throw new IllegalStateException(
                    "Nearest light selection changed stable ordering at " + i);
            }
        }
        System.out.println(
            "[evmevel][reprolab] vehicle-light-selection PASS candidates=32768"
                + " old-source-allocations=32768"
                + " new-source-allocations=" + allocated
                + " retained=" + nearest.size()
                + " old-sort-comparisons=" + comparisons[0]
                + " heap-comparisons=" + comparisons[1]
                + " stable-ties range-boundary");
    }

    /**
     * Item entity carrying a light-level item; runChecks confirms the reflective getLightLevel
     * reports the constructor's level. The empty and false-returning overrides below keep it
     * passive, and runChecks asserts func_70067_L and func_70104_M return false.
     */
    static final class Probe extends EntityItem {
        Probe(WorldClient world, int level) {
            super(world);
            // The id is fixed before the probe joins a world, and every later removal goes through
            // it.
            func_145769_d(nextId--);
            func_92058_a(item(level));
            func_70105_a(0.0F, 0.0F);
            func_189654_d(true);
            field_70145_X = true;
        }

        @Override
        @SuppressWarnings("EmptyMethod")
        public void func_70071_h_() {
        }

        @SuppressWarnings("EmptyMethod")
        public void func_70100_b_(EntityPlayer player) {
        }

        @Override
        public boolean func_70067_L() {
            return false;
        }

        @Override
        public boolean func_70104_M() {
            return false;
        }

        @Override
        public boolean func_70097_a(DamageSource source, float amount) {
            return false;
        }

        @Override
        public boolean func_70039_c(NBTTagCompound tag) {
            return false;
        }
    }

    /**
     * The partial tick is used both for the eye position during discovery and for every probe
     * position.
     */
    static void frame(Minecraft mc, float partial) {
        // Clearing before reassigning removes the probes from the old world; resetting
        // discoveryTick forces a pass in the new one.
        if (world != mc.field_71441_e) {
            clear();
            world = mc.field_71441_e;
            discoveryTick = Long.MIN_VALUE;
        }
        // Without a world, a player or the feature, every probe is removed rather than left in
        // place.
        if (world == null || mc.field_71439_g == null || !enabled()) {
            clear();
            return;
        }
        // Returns before updateProbes, so probes stay where they were.
        if (mc.func_147113_T()) {
            return;
        }

        long now = world.func_82737_E();
        // Runs on the first frame, every 5 world ticks and whenever world time goes backwards:
        // after a pass at 100 it runs again at 105, or at once if time becomes 40.
        if (discoveryTick == Long.MIN_VALUE
            || now - discoveryTick >= 5L
            || now < discoveryTick) {
            discoveryTick = now;
            PriorityQueue<Source> candidates =
                new PriorityQueue<>(MAX_PROBES, NEAREST.reversed());
            Vec3d eye = mc.field_71439_g.func_174824_e(partial);
            // Shared across all vehicles, giving each light a unique tie-break in iteration order.
            long order = 0L;
            for (EntityGroundVehicle craft : VehicleLookup.loaded(world)) {
                if (craft.field_70128_L || craft.view == null || craft.structure == null) {
                    continue;
                }
                VehiclePose pose = craft.visualPose(partial);
                double radians = Math.toRadians(pose.yaw);
                double c = Math.cos(radians);
                double s = Math.sin(radians);
                // Half the bounds act as the pivot: block centres are shifted by it, rotated by
                // yaw, then shifted back and offset by the pose. At yaw 90, c is about 0 and s is
                // 1, so local offset (2, 0) becomes (0, 2).
                double px = craft.structure.bounds.field_72336_d / 2.0D;
                double pz = craft.structure.bounds.field_72334_f / 2.0D;
                for (Map.Entry<BlockPos, Integer> light :
                    craft.view.lightSources().entrySet()) {
                    BlockPos pos = light.getKey();
                    double lx = pos.func_177958_n() + 0.5D - px;
                    double lz = pos.func_177952_p() + 0.5D - pz;
                    double dx = pose.x + px + c * lx - s * lz - eye.field_72450_a;
                    double dy = pose.y + pos.func_177956_o() + 0.5D - eye.field_72448_b;
                    double dz = pose.z + pz + s * lx + c * lz - eye.field_72449_c;
                    // Kept squared to match the squared range in retain.
                    double distance = dx * dx + dy * dy + dz * dz;
                    retain(candidates, craft, pos, light.getValue().intValue(),
                        distance, order++);
                }
            }

            // Probes no longer selected are removed first, then missing ones are added, so
            // unchanged selections keep their entity.
            Set<Source> desired = new HashSet<>(candidates);
            Iterator<Map.Entry<Source, Probe>> iterator = probes.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Source, Probe> entry = iterator.next();
                if (!desired.contains(entry.getKey())) {
                    world.func_73028_b(entry.getValue().func_145782_y());
                    iterator.remove();
                }
            }
            for (Source source : desired) {
                if (!probes.containsKey(source)) {
                    Probe probe = new Probe(world, source.level);
                    // Initial placement only; updateProbes repositions every probe later in this
                    // same frame.
                    Vec3d position = source.position(partial);
                    probe.func_70107_b(position.field_72450_a, position.field_72448_b,
                        position.field_72449_c);
                    world.func_73027_a(probe.func_145782_y(), probe);
                    probes.put(source, probe);
                }
            }
            // Writes a renderer that draws nothing and returns no texture straight into
            // RenderManager's private map, looked up under either field name, so probes are not
            // drawn.
            if (!probeRendererRegistered) {
                Map<Class<? extends Entity>, Render<? extends Entity>> renderers =
                    ReflectionHelper.getPrivateValue(RenderManager.class, mc.func_175598_ae(),
                        "entityRenderMap", "field_78729_o");
                renderers.put(Probe.class,
                    new Render<Probe>(mc.func_175598_ae()) {
                        @Override
                        protected ResourceLocation func_110775_a(Probe entity) {
                            return null;
                        }

                        @Override
                        public void func_76986_a(Probe entity, double x, double y,
                                               double z, float yaw, float partial) {
                        }
                    });
                probeRendererRegistered = true;
            }
        }
        // Runs on every unpaused frame, not only on discovery passes, so probes follow moving
        // vehicles between passes.
        updateProbes(partial);
    }

    private static void updateProbes(float partial) {
        Iterator<Map.Entry<Source, Probe>> active = probes.entrySet().iterator();
        while (active.hasNext()) {
            Map.Entry<Source, Probe> entry = active.next();
            EntityGroundVehicle craft = entry.getKey().craft;
            // A vehicle that died, changed world or lost its structure or view loses its probe at
            // once instead of at the next discovery pass.
            if (craft.field_70128_L || craft.field_70170_p != world
                || craft.structure == null || craft.view == null) {
                world.func_73028_b(entry.getValue().func_145782_y());
                active.remove();
                continue;
            }
            Vec3d position = entry.getKey().position(partial);
            Probe probe = entry.getValue();
            probe.func_70107_b(position.field_72450_a, position.field_72448_b,
                position.field_72449_c);
            // Copies the same coordinates into the other position fields as well, so they all
            // agree for this frame.
            probe.field_70169_q = probe.field_70142_S = position.field_72450_a;
            probe.field_70167_r = probe.field_70137_T = position.field_72448_b;
            probe.field_70166_s = probe.field_70136_U = position.field_72449_c;
        }
    }

    /**
     * Runs the selection check and the combined-light checks; only when the dynamic-lights class
     * loads does it also check that a stale probe is dropped and that each tested level is read
     * back exactly.
     */
    static void runChecks(Minecraft mc) throws Exception {
        selectionChecks();
        VehicleCombinedLightChecks.runClient(mc);
        Class<?> lighting;
        try {
            lighting = Class.forName("net.optifine.DynamicLights");
        } catch (ClassNotFoundException absent) {
            System.out.println(
                "[evmevel][reprolab] vehicle-dynamic-light SKIP "
                    + "OptiFine absent; snapshot lighting checked separately");
            return;
        }

        // Resets shared state onto the current world so the stale probe is added to and removed
        // from the same world.
        clear();
        world = mc.field_71441_e;
        // updateProbes must drop both the map entry and the world entity for this fresh vehicle's
        // probe.
        EntityGroundVehicle unavailable = new EntityGroundVehicle(mc.field_71441_e);
        Source stale = new Source(unavailable, BlockPos.field_177992_a, 15);
        Probe staleProbe = new Probe(mc.field_71441_e, 15);
        world.func_73027_a(staleProbe.func_145782_y(), staleProbe);
        probes.put(stale, staleProbe);
        updateProbes(0.0F);
        if (!probes.isEmpty() || world.func_73045_a(staleProbe.func_145782_y()) != null) {
            throw new IllegalStateException("Unavailable vehicle retained a light probe");
        }

        discoveryTick = Long.MIN_VALUE;
        Method level = lighting.getMethod("getLightLevel", Entity.class);
        for (int intensity : new int[] {3, 7, 14, 15}) {
            Probe probe = new Probe(mc.field_71441_e, intensity);
            probe.func_70107_b(mc.field_71439_g.field_70165_t,
                mc.field_71439_g.field_70163_u,
                mc.field_71439_g.field_70161_v);
            try {
                mc.field_71441_e.func_73027_a(probe.func_145782_y(), probe);
                // The world must return this very entity for the id, and the reflective level must
                // equal the constructor's level.
                if (mc.field_71441_e.func_73045_a(probe.func_145782_y()) != probe
                    || ((Integer) level.invoke(null, probe)) != intensity) {
                    throw new IllegalStateException(
                        "OptiFine did not recognize vehicle light intensity " + intensity);
                }
                if (probe.func_70067_L() || probe.func_70104_M()) {
                    throw new IllegalStateException(
                        "Vehicle light probe affects interaction");
                }
            } finally {
                // Runs even when a check throws, so a failed run leaves no probe in the world.
                mc.field_71441_e.func_73028_b(probe.func_145782_y());
            }
            if (mc.field_71441_e.func_73045_a(probe.func_145782_y()) != null) {
                throw new IllegalStateException("Vehicle light probe survived removal");
            }
        }
        System.out.println(
            "[evmevel][reprolab] vehicle-dynamic-light PASS OptiFine actual item-light "
                + "intensities=3,7,14,15 client-only add/remove no-pickup no-collision "
                + "bounded=" + MAX_PROBES);
    }

    /**
     * Removes every probe from world when one is set, then always empties the map.
     */
    private static void clear() {
        if (world != null) {
            for (Probe probe : probes.values()) {
                world.func_73028_b(probe.func_145782_y());
            }
        }
        probes.clear();
    }

    private VehicleDynamicLights() {
    }
}
