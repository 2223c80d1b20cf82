/*
 * Keeps a per-frame render clock and per-world animation state for segmented door columns, turning
 * each column's motion into a pose interpolated between 0 and 1. frame samples VisualClock before
 * each frame, and current returns that value. sample and resume go through observe, which binds
 * each column (owner plus motion identity) to a State. That State is shared by every column whose
 * motion resolves to the same anchor key, so a stroke or group moves in step. Each world's maps
 * are capped at 1024 entries by evicting the least recently accessed entry.
 */
package com.evmevel.neoforge;

import com.evmevel.animation.VisualClock;
import com.evmevel.neoforge.segmented.NativeSegmentedVisual;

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

@EventBusSubscriber(modid = "evmevel", value = Dist.CLIENT)
public final class NativeSegmentedVisualClock {
    private NativeSegmentedVisualClock() {
    }

    private static final VisualClock CLOCK = new VisualClock();
    private static double frameTime;

    @SubscribeEvent
    public static void frame(RenderFrameEvent.Pre event) {
        frameTime = time(System.nanoTime(), Minecraft.getInstance().isPaused());
    }

    public static double current() {
        return frameTime;
    }

    /**
     * Weak keys drop a world's cache once the world object is otherwise unreferenced; clear drops
     * it at once.
     */
    private static final Map<Object, World> WORLDS = new WeakHashMap<>();

    private static final class World {
        /**
         * Access order (third argument true) puts the least recently used entry first, which is
         * the one trim removes.
         */
        final LinkedHashMap<ColumnKey, Column> columns = new LinkedHashMap<>(32, .75f, true);
        final LinkedHashMap<Object, State> motions = new LinkedHashMap<>(32, .75f, true);
    }

    private static final class Column {
        /**
         * The last motion sequence applied; equal or older sequences leave the column unchanged.
         */
        long sequence;
        State state;
    }

    private static final class State {
        double from;
        double started;
        double duration;
        boolean target;

        double pose(double time) {
            // Progress is clamped to [0,1]: from 0.25, target open, started 10, duration 30, at
            // time 25 gives t = 0.5 and pose 0.625.
            double t = Math.max(0, Math.min(1, (time - started) / duration));
            return from + ((target ? 1 : 0) - from) * t;
        }
    }

    private record ColumnKey(BlockPos owner, UUID identity) {
    }

    private record Stroke(BlockPos anchor, UUID identity) {
    }

    private record Group(BlockPos anchor, long started, boolean target, int duration) {
    }

    public static double time(long nanos, boolean paused) {
        return CLOCK.sample(nanos, paused);
    }

    private static Object key(BlockPos owner, NativeSegmentedVisual visual,
                          NativeSegmentedVisual.Motion motion) {
        // Steps back along the facing's clockwise side by the column index, reaching the column-0
        // position shared by the whole door.
        BlockPos anchor = owner.relative(visual.facing().getClockWise(), -visual.column())
                .immutable();
        // Without a motion identity, motions with the same anchor, start, target and duration form
        // one Group and share a State.
        return motion.motionIdentity() != null
                ? new Stroke(anchor, motion.motionIdentity())
                : new Group(anchor, motion.started(), motion.targetOpen(), motion.duration());
    }

    public static double sample(Object world, BlockPos owner, NativeSegmentedVisual visual,
                                NativeSegmentedVisual.Motion motion, double time) {
        // While the chunk is pending, this reports the closed pose and records no state.
        if (visual.awaitingChunk()) {
            return 0.0;
        }
        return observe(world, owner, visual, motion, time);
    }

    private static double observe(Object world, BlockPos owner, NativeSegmentedVisual visual,
                                  NativeSegmentedVisual.Motion motion, double time) {
        World cache = WORLDS.computeIfAbsent(world, ignored -> new World());
        ColumnKey columnKey = new ColumnKey(owner.immutable(), motion.identity());
        Column column = cache.columns.get(columnKey);
        if (column == null || motion.sequence() > column.sequence) {
            Object key = key(owner, visual, motion);
            State state = cache.motions.get(key);
            if (state == null) {
                state = new State();
                // A new column starts at the motion's initial pose; an existing one continues from
                // its current pose, so a reversal mid-move does not jump.
                state.from = column == null ? motion.initialPose() : column.state.pose(time);
                state.started = time;
                state.target = motion.targetOpen();
                // Duration scales with the remaining distance: height 4, 5 ticks per section and
                // from 0.5 to open give 10, never below 1.
                int span = visual.settings().direction < 2 ? visual.height() : visual.width();
                state.duration = Math.max(
                        1.0,
                        (double) span * motion.ticksPerSection() * Math.abs((state.target ? 1 : 0) - state.from)
                );
                cache.motions.put(key, state);
                trim(cache.motions);
            }
            if (column == null) {
                column = new Column();
                cache.columns.put(columnKey, column);
                trim(cache.columns);
            }
            column.sequence = motion.sequence();
            column.state = state;
        }
        return column.state.pose(time);
    }

    public static void resume(Object world, BlockPos owner, NativeSegmentedVisual visual,
                              NativeSegmentedVisual.Motion motion, double time) {
        World old = WORLDS.get(world);
        // Checked before observe, because observe may insert this key.
        boolean shared = old != null && old.motions.containsKey(key(owner, visual, motion));
        observe(world, owner, visual, motion, time);
        // When no shared state existed beforehand, the column's state restarts from pose 0 at the
        // given time over the full span, without distance scaling.
        if (!shared) {
            State state = WORLDS.get(world).columns
                    .get(new ColumnKey(owner.immutable(), motion.identity())).state;
            state.from = 0;
            state.started = time;
            state.target = motion.targetOpen();
            state.duration = Math.max(
                    1.0,
                    (double) (visual.settings().direction < 2 ? visual.height() : visual.width())
                            * motion.ticksPerSection()
            );
        }
    }

    private static void trim(LinkedHashMap<?, ?> values) {
        // One removal per insertion keeps each map at 1024 entries at most.
        if (values.size() > 1024) {
            values.remove(values.keySet().iterator().next());
        }
    }

    public static void clear(Object world) {
        WORLDS.remove(world);
    }

    static int owners(Object world) {
        // Counts tracked columns; an unknown world gives 0.
        World value = WORLDS.get(world);
        return value == null ? 0 : value.columns.size();
    }
}
