/*
 * Supplies eased cockpit screen and seat positions for rendering. By default, each position in a
 * world gets its own pair of ReversibleVisualPose objects, driven by a shared VisualClock toward
 * the tile's current targets. Inside authoredFrame, a thread-local flag makes every query sample
 * the tile's own screenLift and seatSlide against the world value from func_82737_E instead.
 */
package com.evmevel.client;

import com.evmevel.animation.ReversibleVisualPose;
import com.evmevel.animation.VisualClock;
import com.evmevel.tiles.TileEntityCockpit;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

/** Continuous, direction-aware cockpit motion for both rendering paths. */
public final class CockpitVisualMotion {

    private static final VisualClock CLOCK = new VisualClock();
    private static final Map<World, LinkedHashMap<BlockPos, Pose>> WORLDS = new WeakHashMap<World, LinkedHashMap<BlockPos, Pose>>();
    /**
     * Set only while authoredFrame runs on this thread; null or false selects the clock-driven
     * path.
     */
    private static final ThreadLocal<Boolean> AUTHORED = new ThreadLocal<Boolean>();

    private CockpitVisualMotion() {
    }

    private static final class Pose {
        final ReversibleVisualPose screens = new ReversibleVisualPose(30.0);
        final ReversibleVisualPose seat = new ReversibleVisualPose(30.0);
    }

    private static double time() {
        return CLOCK.sample(System.nanoTime(),
                Minecraft.func_71410_x().func_147113_T());
    }

    static long animationTick(TileEntity tile) {
        return Boolean.TRUE.equals(AUTHORED.get())
                ? tile.func_145831_w().func_82737_E() : (long) time();
    }

    public static double sample(TileEntityCockpit tile, boolean screens,
            float partial) {
        if (Boolean.TRUE.equals(AUTHORED.get())) {
            return (screens ? tile.screenLift : tile.seatSlide)
                    .sample(tile.func_145831_w().func_82737_E() + partial);
        }

        double now = time();
        // Only a negative partial is passed on as an offset: 0.5 becomes 0, while -2 stays -2.
        return sampleAt(tile, screens, now, partial < 0 ? partial : 0);
    }

    static double sampleAt(TileEntityCockpit tile, boolean screens,
            double now, double offset) {

        // Access-ordered (third argument true), so every lookup moves a position to the end and
        // the first key is the least recently sampled.
        LinkedHashMap<BlockPos, Pose> poses = WORLDS
                .computeIfAbsent(tile.func_145831_w(), world -> new LinkedHashMap<BlockPos, Pose>(
                        16, .75f, true));
        Pose pose = poses.computeIfAbsent(tile.func_174877_v().func_185334_h(),
                position -> new Pose());

        // This runs after the lookup, so the pose just fetched is the newest and is never the one
        // evicted. A 1025th position drops the oldest, which restarts from a fresh Pose if it is
        // sampled again.
        if (poses.size() > 1024)
            poses.remove(poses.keySet().iterator().next());

        return (screens ? pose.screens : pose.seat).sample(
                (screens ? tile.screenLift : tile.seatSlide).target(), now,
                offset);
    }

    static void authoredFrame(Runnable render) {
        // Restoring the previous value lets calls nest, and removing the entry when there was none
        // leaves the thread without a stale flag.
        Boolean previous = AUTHORED.get();
        AUTHORED.set(true);
        try {
            render.run();
        } finally {
            if (previous == null)
                AUTHORED.remove();
            else
                AUTHORED.set(previous);
        }
    }
}
