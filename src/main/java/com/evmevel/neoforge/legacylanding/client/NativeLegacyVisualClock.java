/*
 * Drives landing-gear animation from one clock sampled each render frame, taking the game's pause
 * state into account. pose finds or creates a Sample for the tile and blends the tile's
 * authoritative progress through that sample's smoother at the frame time. Samples are kept per
 * level, keyed by position and identity, in an access-ordered map capped at 2048 entries. Level
 * maps are weakly keyed and dropped on level unload or clear.
 */
package com.evmevel.neoforge.legacylanding.client;

import com.evmevel.animation.PlatformMotionSmoothing;
import com.evmevel.animation.VisualClock;
import com.evmevel.neoforge.legacylanding.NativeLegacyLandingEntity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

/** Central render-frame-rate clock for all native landing-gear visuals. */
@EventBusSubscriber(modid = "evmevel", value = Dist.CLIENT)
public final class NativeLegacyVisualClock {
    private static final VisualClock CLOCK = new VisualClock();
    /**
     * Weak keys let a level object be collected together with its samples; the inner maps are
     * access-ordered so the oldest-used entry comes first.
     */
    private static final Map<Object, LinkedHashMap<Key, Sample>> WORLDS = new WeakHashMap<>();
    /**
     * Set once per frame by frame and read by every pose call in that frame, so all gears share
     * one timestamp.
     */
    private static double time;
    /**
     * Identity is part of the key, so a different gear placed at the same position starts a fresh
     * sample.
     */
    private record Key(BlockPos pos, UUID identity) {}

    static final class Sample {
        double authority;
        boolean initialized;
        final PlatformMotionSmoothing smoothing = new PlatformMotionSmoothing(12);
    }

    /** Accept a new authoritative progress value, then return the smoothed progress clamped to 0..4. */
    static double advance(Sample sample, double authoritative, double now) {
        // The first value seen is taken as-is, so a newly tracked gear does not animate in from
        // zero.
        if (!sample.initialized) {
            sample.authority = authoritative;
            sample.initialized = true;
        }
        if (authoritative != sample.authority) {
            // Only a change in progress is passed to the smoother, as the jump from the previous
            // value; the result is the new value plus the smoother's current offset, clamped so
            // 4.3 shows as 4.
            sample.smoothing.accept(authoritative - sample.authority, 0, 0, now);
            sample.authority = authoritative;
        }
        return Math.max(0, Math.min(4, authoritative + sample.smoothing.x(now)));
    }

    @SubscribeEvent
    public static void frame(RenderFrameEvent.Pre event) {
        time = CLOCK.sample(System.nanoTime(), Minecraft.getInstance().isPaused());
    }

    /** Current eased animation phase for one tile, independent of any renderer's caller/order. */
    public static double pose(NativeLegacyLandingEntity tile) {
        LinkedHashMap<Key, Sample> map = WORLDS.computeIfAbsent(tile.getLevel(),
            ignored -> new LinkedHashMap<>(32, 0.75f, true));
        Key key = new Key(tile.getBlockPos(), tile.identity());
        Sample sample = map.get(key);
        if (sample == null) {
            sample = new Sample();
            map.put(key, sample);
            // Past 2048 entries the first key, the least recently accessed, is evicted.
            if (map.size() > 2048) map.remove(map.keySet().iterator().next());
        }
        return advance(sample, tile.progress(), time);
    }

    public static void clear() {
        WORLDS.clear();
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        // Unloading a level drops all of its samples at once.
        WORLDS.remove(event.getLevel());
    }
}
