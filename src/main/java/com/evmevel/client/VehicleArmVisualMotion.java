/*
 * Keeps per-world client caches that smooth how vehicle arm bodies are drawn between render
 * frames. frame() sets a shared clock time at the start of each render tick. sample() then finds
 * or rebuilds the craft's Session and eases each body's orientation through a Pose. It reads each
 * arm root's gear progress, has the articulation fit a visual frame, and stores the result in a
 * small per-frame cache. armPhase() reads phases from that cache for the same time and partial, so
 * sample() must run first in that frame.
 */
package com.evmevel.client;

import com.evmevel.animation.VisualClock;
import com.evmevel.gear.GearTileEntity;
import com.evmevel.gear.client.GearRenderer;
import com.evmevel.physics.RigidTransform;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleArmVisualFrame;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

@SideOnly(Side.CLIENT)
@Mod.EventBusSubscriber(value = Side.CLIENT, modid = "evmevel")
public final class VehicleArmVisualMotion {

    /**
     * Eviction limits per world: sessions are dropped, least recently used first, until both the
     * craft count and the summed pose count fit.
     */
    private static final int MAX_CRAFTS = 128;
    private static final int MAX_BODIES = 2048;
    /**
     * Each session keeps this many results per clock time; once all are used, the last slot is
     * overwritten.
     */
    private static final int FRAME_SAMPLES = 4;
    private static final VisualClock CLOCK = new VisualClock();
    /**
     * Set once per render frame by frame() and used as the cache key for every sample taken in
     * that frame.
     */
    private static double time;
    private static long sampleRequests;
    private static long graphFits;
    private static long cacheHits;
    /**
     * Weak keys let a world's cache go once the world is unreachable, in addition to the explicit
     * removal on unload.
     */
    private static final java.util.Map<World, Cache> WORLDS
            = new java.util.WeakHashMap<World, Cache>();

    private static final class Cache {
        /**
         * Access order makes iteration start at the session touched least recently, which the
         * eviction loop in sample() relies on.
         */
        final java.util.LinkedHashMap<UUID, Session> crafts
                = new java.util.LinkedHashMap<UUID, Session>(16, 0.75f, true);
        int bodies;
    }

    /**
     * Eases one body's orientation from where it was last drawn toward the latest authoritative
     * orientation, over a duration in clock units.
     */
    static final class Pose {
        RigidTransform from, target;
        double start, last = Double.NaN, duration = 1.0;

        RigidTransform sample(RigidTransform authority, double now) {
            if (target == null) {
                from = target = copy(authority);
                start = now;
                return target;
            } else if (different(authority, target)) {
                // Restarting from the currently shown blend keeps the drawn orientation continuous
                // instead of jumping back to the old start.
                from = RigidTransform.interpolate(from, target, fraction(now));
                target = copy(authority);
                // Duration follows the gap between target changes, clamped to 1..12; a first
                // change or a gap above 24 uses 1. Changes at 10 and 15 give 5, at 10 and 30 give
                // 12, at 10 and 40 give 1.
                duration = Double.isNaN(last) || now - last > 24 ? 1
                        : Math.max(1, Math.min(12, now - last));
                last = start = now;
            }
            return RigidTransform.interpolate(from, target, fraction(now));
        }

        private double fraction(double now) {
            return Math.max(0, Math.min(1, (now - start) / duration));
        }
    }

    /**
     * Compares only the nine rotation entries, so a translation change alone never counts as a new
     * target.
     */
    private static boolean different(RigidTransform a, RigidTransform b) {
        for (int i = 0; i < 9; i++) if (Math.abs(a.r[i] - b.r[i]) > 1e-12) return true;
        return false;
    }

    /**
     * Builds a transform from the source's rotation with zero translation, so poses carry
     * orientation only.
     */
    private static RigidTransform copy(RigidTransform source) {
        return new RigidTransform(source.r, 0, 0, 0);
    }

    private static final class FrameSample {
        double time;
        float partial;
        RigidTransform[] authority, result;
        double[] phases;
    }

    /**
     * Per-craft state; phases, raw, minimum and maximum are indexed by position in roots, while
     * poses and orientations are indexed by position in carriers.
     */
    static final class Session {
        final long layout;
        final WeakReference<Object> view;
        final List<BlockPos> roots, carriers;
        final Pose[] poses;
        final RigidTransform[] orientations;
        final double[] phases, raw, minimum, maximum;
        final Map<BlockPos, Integer> rootIndexes = new HashMap<BlockPos, Integer>();
        final FrameSample[] samples = new FrameSample[FRAME_SAMPLES];
        int used;
        double frame = Double.NaN;

        Session(long layout, Object view, List<BlockPos> roots,
                List<BlockPos> carriers, Session previous, double[] references) {
            this.layout = layout;
            this.view = new WeakReference<Object>(view);
            this.roots = roots;
            this.carriers = carriers;
            poses = new Pose[carriers.size()];
            orientations = new RigidTransform[poses.length];
            phases = new double[roots.size()];
            raw = new double[phases.length];
            minimum = new double[phases.length];
            maximum = new double[phases.length];
            for (int i = 0; i < phases.length; i++) {
                rootIndexes.put(roots.get(i), i);
                // Within the same layout, a root keeps its progress range from the previous
                // session, matched by block position; otherwise it starts at the reference value
                // for its index.
                Integer old = previous == null || previous.layout != layout
                        ? null : previous.rootIndexes.get(roots.get(i));
                minimum[i] = old == null ? references[i] : previous.minimum[old];
                maximum[i] = old == null ? references[i] : previous.maximum[old];
            }
            for (int i = 0; i < poses.length; i++) {
                // Poses are reused by carrier position, so easing continues across a rebuild.
                int old = previous == null || previous.layout != layout
                        ? -1 : previous.carriers.indexOf(carriers.get(i));
                poses[i] = old < 0 ? new Pose() : previous.poses[old];
            }
            for (int i = 0; i < samples.length; i++) samples[i] = new FrameSample();
        }

        FrameSample cached(double now, float partial, RigidTransform[] authority) {
            // A new clock time discards all cached samples and drops their array references.
            if (frame != now) {
                frame = now;
                used = 0;
                for (FrameSample sample : samples) {
                    sample.authority = null;
                    sample.result = null;
                    sample.phases = null;
                }
            }
            for (int i = 0; i < used; i++) {
                FrameSample sample = samples[i];
                // Matches the exact authority array instance, not its contents, so a fresh array
                // each call always misses.
                if (sample.time == now && sample.partial == partial
                        && sample.authority == authority) return sample;
            }
            return null;
        }

        void put(double now, float partial, RigidTransform[] authority,
                 VehicleArmVisualFrame result) {
            FrameSample sample = samples[used < samples.length
                    ? used++ : samples.length - 1];
            sample.time = now;
            sample.partial = partial;
            sample.authority = authority;
            sample.result = result.bodies;
            sample.phases = result.phases;
        }
    }

    @SubscribeEvent
    public static void frame(TickEvent.RenderTickEvent event) {
        // Sampling only at the start of the render tick keeps one time value for the whole frame.
        if (event.phase == TickEvent.Phase.START) {
            time = CLOCK.sample(System.nanoTime(),
                    Minecraft.func_71410_x().func_147113_T());
        }
    }

    @SubscribeEvent
    public static void unloaded(WorldEvent.Unload event) {
        if (event.getWorld().field_72995_K) WORLDS.remove(event.getWorld());
    }

    public static double time() { return time; }

    /**
     * Counters in the order sample requests, graph fits, cache hits, cached bodies, cached crafts,
     * the last two summed over all worlds.
     */
    public static long[] stats() {
        long bodies = 0, crafts = 0;
        for (Cache cache : WORLDS.values()) {
            bodies += cache.bodies;
            crafts += cache.crafts.size();
        }
        return new long[]{sampleRequests, graphFits, cacheHits, bodies, crafts};
    }

    public static RigidTransform[] sample(
            EntityGroundVehicle craft, long layout, List<BlockPos> roots,
            List<BlockPos> carriers, RigidTransform[] authority, float partial) {
        sampleRequests++;
        Cache cache = WORLDS.computeIfAbsent(craft.field_70170_p, key -> new Cache());
        UUID id = craft.func_110124_au();
        Session session = cache.crafts.get(id);
        // Identity comparisons mean a new roots or carriers list, even with equal contents,
        // rebuilds the session.
        if (session == null || session.layout != layout || session.view.get() != craft.view
                || session.roots != roots || session.carriers != carriers) {
            if (session != null) cache.bodies -= session.poses.length;
            session = new Session(layout, craft.view, roots, carriers, session,
                    craft.articulation.visualArmReferences());
            cache.crafts.put(id, session);
            cache.bodies += session.poses.length;
            // Removes from the front of the access-ordered map; the session just put was accessed
            // last, so it is removed last.
            while (cache.bodies > MAX_BODIES || cache.crafts.size() > MAX_CRAFTS) {
                Iterator<Session> oldest = cache.crafts.values().iterator();
                Session removed = oldest.next();
                cache.bodies -= removed.poses.length;
                oldest.remove();
            }
        }

        FrameSample saved = session.cached(time, partial, authority);
        if (saved != null) {
            cacheHits++;
            return saved.result;
        }
        for (int body = 0; body < authority.length; body++) {
            // Bodies are addressed by index, so authority is expected to follow the carriers
            // order.
            session.orientations[body] = session.poses[body].sample(authority[body], time);
        }
        for (int arm = 0; arm < roots.size(); arm++) {
            Object raw = craft.view.tiles.get(roots.get(arm));
            // A missing or non-gear tile at any root ends the call with null, before anything is
            // cached for this frame.
            if (!(raw instanceof GearTileEntity)) return null;
            GearTileEntity tile = (GearTileEntity) raw;
            session.raw[arm] = tile.progress();
            // Materialized payloads use the raw progress; others the interpolated render progress.
            session.phases[arm] = tile.payload() != null && tile.payload().materialized()
                    ? tile.progress() : GearRenderer.rawRenderedProgress(tile, partial);
            // A NaN bound is seeded from the current progress, since Math.min and Math.max with
            // NaN would keep returning NaN.
            if (Double.isNaN(session.minimum[arm])) {
                session.minimum[arm] = session.maximum[arm] = tile.progress();
            }
            session.minimum[arm] = Math.min(session.minimum[arm], tile.progress());
            session.maximum[arm] = Math.max(session.maximum[arm], tile.progress());
        }
        graphFits++;
        VehicleArmVisualFrame result = craft.articulation.fitVisualArmFrame(
                layout, session.phases, session.minimum, session.maximum,
                session.orientations);
        // If the fit returns null, the authoritative transforms and a copy of raw are used, so
        // later writes to raw do not alter the cached result.
        if (result == null) result = new VehicleArmVisualFrame(
                authority, session.raw.clone());
        session.put(time, partial, authority, result);

        // When every phase matches raw within 1e-9 and every eased orientation has reached its
        // authority, the progress range collapses to the current raw values and widens again only
        // with new motion.
        boolean settled = true;
        for (int i = 0; i < session.phases.length; i++) {
            settled &= Math.abs(session.phases[i] - session.raw[i]) < 1e-9;
        }
        for (int i = 0; i < authority.length; i++) {
            settled &= !different(session.orientations[i], authority[i]);
        }
        if (settled) {
            for (int i = 0; i < session.raw.length; i++) {
                session.minimum[i] = session.maximum[i] = session.raw[i];
            }
        }
        return result.bodies;
    }

    /**
     * Returns NaN unless prepareVisualArmFrame succeeds and this craft has a sample with phases
     * for the current clock time and this partial.
     */
    public static double armPhase(
            EntityGroundVehicle craft, BlockPos root, float partial) {
        if (!craft.articulation.prepareVisualArmFrame(root, partial)) return Double.NaN;
        Cache cache = WORLDS.get(craft.field_70170_p);
        Session session = cache == null ? null : cache.crafts.get(craft.func_110124_au());
        if (session == null || session.frame != time) return Double.NaN;
        Integer index = session.rootIndexes.get(root);
        if (index == null) return Double.NaN;
        // Scans newest first, so the most recent matching sample wins when several authority
        // arrays were sampled with the same partial.
        for (int n = session.used - 1; n >= 0; n--) {
            FrameSample sample = session.samples[n];
            if (sample.time == time && sample.partial == partial
                    && sample.phases != null) return sample.phases[index];
        }
        return Double.NaN;
    }

    private VehicleArmVisualMotion() {}
}
