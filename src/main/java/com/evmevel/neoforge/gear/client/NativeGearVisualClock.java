/*
 * Smooths each gear entity's visual progress on the client for rendering. frame samples a shared,
 * pause-aware time once per render frame, and pose finds or creates a Sample for the tile within
 * its level, keyed by position and identity, then advances that sample toward the tile's current
 * progress. When the authoritative value changes, the difference is fed into a smoothing filter
 * whose offset is added back and the result clamped to 0..1. Samples are grouped per level and
 * discarded on level unload or clear().
 */
package com.evmevel.neoforge.gear.client;

import com.evmevel.animation.PlatformMotionSmoothing;
import com.evmevel.animation.VisualClock;
import com.evmevel.neoforge.gear.NativeGearEntity;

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

/** Render-thread interpolation of gear motion. */
@EventBusSubscriber(modid = "evmevel", value = Dist.CLIENT)
public final class NativeGearVisualClock {
    private static final VisualClock CLOCK = new VisualClock();
    /**
     * Level-keyed with weak keys. Each inner map is in access order and holds the samples for one
     * level.
     */
    private static final Map<Object, LinkedHashMap<Key, Sample>> WORLDS = new WeakHashMap<>();
    /**
     * Set only by frame and read by every pose call in that frame.
     */
    private static double time;

    /**
     * Including the identity gives a replacement entity at the same position its own sample.
     */
    private record Key(BlockPos pos, UUID identity) {}

    static final class Sample {
        /**
         * Last authoritative progress fed into the smoothing filter.
         */
        double authority;
        boolean initialized;
        boolean adjusting;
        final PlatformMotionSmoothing smoothing = new PlatformMotionSmoothing(12);
    }

    /**
     * The first call adopts the value without any offset. Later, a move from 0.4 to 0.5 feeds +0.1
     * into the filter, and the return value is the new progress plus the filter's offset at now,
     * clamped so that 0.98 plus 0.05 returns 1.
     */
    static double advance(Sample sample, double authoritative, double now) {
        if (!sample.initialized) {
            sample.authority = authoritative;
            sample.initialized = true;
        }
        if (authoritative != sample.authority) {
            sample.smoothing.accept(authoritative - sample.authority, 0, 0, now);
            sample.authority = authoritative;
        }
        return Math.max(0, Math.min(1, authoritative + sample.smoothing.x(now)));
    }

    /** Restarts smoothing cleanly when start adjustment ends. */
    static double advance(
            Sample sample, double authoritative, double now, boolean adjusting) {
        // On the step from adjusting to not adjusting, the filter is cleared and the current value
        // adopted, so no offset from the adjustment carries over.
        if (sample.adjusting && !adjusting) {
            sample.smoothing.clear();
            sample.authority = authoritative;
            sample.initialized = true;
        }
        sample.adjusting = adjusting;
        return advance(sample, authoritative, now);
    }

    @SubscribeEvent
    public static void frame(RenderFrameEvent.Pre event) {
        // Sampled once per frame, so every gear in a frame uses the same time.
        time = CLOCK.sample(System.nanoTime(), Minecraft.getInstance().isPaused());
    }

    public static double pose(NativeGearEntity tile) {
        LinkedHashMap<Key, Sample> map = WORLDS.computeIfAbsent(tile.getLevel(),
                ignored -> new LinkedHashMap<>(32, 0.75F, true));
        Key key = new Key(tile.getBlockPos(), tile.identity());
        Sample sample = map.get(key);
        if (sample == null) {
            sample = new Sample();
            map.put(key, sample);
            // Beyond 2048 samples in a level, the least recently used sample is evicted.
            if (map.size() > 2_048) map.remove(map.keySet().iterator().next());
        }
        return advance(
                sample, tile.visual().progress(), time, tile.adjustingStart());
    }

    public static void clear() {
        WORLDS.clear();
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        WORLDS.remove(event.getLevel());
    }
}
