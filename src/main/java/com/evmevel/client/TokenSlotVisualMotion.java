/*
 * Computes, on the client, how far a token slot's insertion animation has run, as a value from 0
 * to 20. Time comes from a per-thread override set by at(), or otherwise from a shared
 * VisualClock. One entry is kept per world, block position and visual slot, in an access-ordered
 * map capped at 2048 positions. An entry restarts at 0 whenever the tile reports a new insertion,
 * and reads 20 while the tile is empty.
 */
package com.evmevel.client;

import com.evmevel.animation.VisualClock;
import com.evmevel.tiles.TileEntityTokenSlot;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

/** Tracks the token insertion animation age per world, position and visual slot on the client. */
final class TokenSlotVisualMotion {
    /**
     * Per-thread override of the animation time; null means use the live clock.
     */
    private static final ThreadLocal<Double> AUTHORED = new ThreadLocal<>();
    private static final VisualClock CLOCK = new VisualClock();
    private static final Map<World, LinkedHashMap<BlockPos, Pose[]>> WORLDS = new WeakHashMap<>();

    /**
     * Records which insertion is being animated, by its started and sequence values, and the clock
     * time when it began.
     */
    private static final class Pose {
        boolean present;
        long started;
        long sequence;
        double time;
    }

    private TokenSlotVisualMotion() {}

    static float age(TileEntityTokenSlot tile) {
        Double authored = AUTHORED.get();
        return ageAt(tile, authored == null
                ? CLOCK.sample(System.nanoTime(), Minecraft.func_71410_x().func_147113_T())
                : authored.doubleValue());
    }

    /** Runs draw with the animation time fixed to the given tick instead of the live clock. */
    static void at(double tick, Runnable draw) {
        Double previous = AUTHORED.get();
        AUTHORED.set(tick);
        try {
            draw.run();
        } finally {
            // Restores the previous override instead of always clearing it, so nested at() calls
            // return to the outer tick.
            if (previous == null) AUTHORED.remove();
            else AUTHORED.set(previous);
        }
    }

    static float ageAt(TileEntityTokenSlot tile, double now) {
        LinkedHashMap<BlockPos, Pose[]> poses = WORLDS.computeIfAbsent(tile.func_145831_w(),
                w -> new LinkedHashMap<>(16, 0.75F, true));
        Pose[] slots = poses.get(tile.func_174877_v());
        if (slots == null) {
            // Three entries, so visualSlot() must return 0, 1 or 2.
            slots = new Pose[3];
            poses.put(tile.func_174877_v().func_185334_h(), slots);
            // Evict the least recently used position once the cache grows too large
            if (poses.size() > 2048) poses.remove(poses.keySet().iterator().next());
        }
        Pose pose = slots[tile.visualSlot()];
        if (pose == null) {
            pose = new Pose();
            pose.present = !tile.func_191420_l();
            pose.started = tile.insertionStarted();
            pose.sequence = tile.insertionSequence();
            // Backdates the start so the first sample continues the tile's own animation: if
            // animationAge(0) is 12, time = now - 12 and the age reads 12. An empty tile starts at
            // 20, meaning finished.
            pose.time = now - (pose.present ? tile.animationAge(0.0F) : 20.0F);
            slots[tile.visualSlot()] = pose;
        }
        if (tile.func_191420_l()) {
            pose.present = false;
            return 20.0F;
        }
        if (!pose.present
                || pose.started != tile.insertionStarted()
                || pose.sequence != tile.insertionSequence()) {
            pose.present = true;
            pose.started = tile.insertionStarted();
            pose.sequence = tile.insertionSequence();
            pose.time = now;
        }
        // Clamps to 0..20: 25 ticks after the start gives 20, and a negative difference from an
        // earlier authored tick gives 0.
        return (float) Math.max(0.0, Math.min(20.0, now - pose.time));
    }
}
