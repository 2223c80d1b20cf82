/*
 * Keeps per-world animation states for ramp parts, keyed by block position, and advances them with
 * a clock sampled once per rendered frame. The frame handler stores the clock time, and the public
 * sample passes that time on together with the part's motion and belt data. A state is replaced
 * when the operation id at its position changes. Each world's map is least-recently-used, with a
 * byte budget that allows 511 states. Worlds are weakly held, and their states are dropped on
 * client level unload.
 */
package com.evmevel.neoforge;

import com.evmevel.animation.RampPartAnimation;
import com.evmevel.animation.VisualClock;
import com.evmevel.neoforge.ramp.NativeRampPartData;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

/** Samples the visual clock once per rendered frame and keeps per-position ramp part animations. */
@EventBusSubscriber(modid = "evmevel", value = Dist.CLIENT)
public final class NativeRampPartVisualClock {
    /**
     * Estimated bytes per world, 256 plus 512 per state, must stay within this, so 511 states fit
     * and a 512th evicts the oldest.
     */
    static final long BUDGET = 256L * 1024L;
    static final long ENTRY_BYTES = 512L;

    private static final VisualClock CLOCK = new VisualClock();
    private static final Map<Object, LinkedHashMap<BlockPos, State>> WORLDS = new WeakHashMap<>();
    private static double time;

    public static final class State {
        private final UUID operation;
        private final RampPartAnimation animation = new RampPartAnimation();

        private State(UUID operation) { this.operation = operation; }

        public double pose() { return animation.pose(); }

        public double distance() { return animation.distance(); }
    }

    private NativeRampPartVisualClock() {}

    @SubscribeEvent public static void frame(RenderFrameEvent.Pre event) {
        // Runs before each frame is rendered, passing the nanosecond time and the client's pause
        // state to the clock.
        time = CLOCK.sample(System.nanoTime(), Minecraft.getInstance().isPaused());
    }

    /**
     * Advances and returns the animation state of the ramp part at the given position,
     * keeping the number of retained states within the budget.
     */
    public static State sample(Object world, BlockPos position, UUID operation,
            long revision, NativeRampPartData data) {
        NativeRampPartData.Motion motion = data.motion();
        NativeRampPartData.Belt belt = data.belt();
        // A belt counts as present for any non-zero mode, and its velocity is zero unless it is
        // running.
        return sample(world, position, operation, revision, motion.moving(), motion.observed(),
                motion.target(), motion.duration(),
                belt.mode() != 0, belt.observed(),
                belt.running() ? belt.velocity(data.spec()) : 0d, time);
    }

    static State sample(Object world, BlockPos position, UUID operation,
            long revision, boolean moving, double observed, double target, int duration,
            boolean belt, double distance, double velocity, double now) {
        Objects.requireNonNull(world); Objects.requireNonNull(operation);
        // Access-ordered map, so the first key is the least recently sampled position.
        LinkedHashMap<BlockPos, State> states =
                WORLDS.computeIfAbsent(world, ignored -> new LinkedHashMap<>(32, .75f, true));
        State state = states.get(position);
        // A new operation id at the same position restarts the animation from a fresh state.
        if (state == null || !state.operation.equals(operation)) {
            state = new State(operation);
            // Stored under an immutable copy, so a mutable caller position cannot change the key
            // later.
            states.put(position.immutable(), state);
            // The new state is the most recent entry, so eviction removes older ones first.
            while (256L + states.size() * ENTRY_BYTES > BUDGET) {
                states.remove(states.keySet().iterator().next());
            }
        }
        state.animation.sample(revision, moving, observed, target, duration,
                belt, distance, velocity, now);
        return state;
    }

    public static void clear(Object world) { WORLDS.remove(world); }

    static long retainedBytes(Object world) {
        LinkedHashMap<BlockPos, State> states = WORLDS.get(world);
        return states == null ? 0L : 256L + states.size() * ENTRY_BYTES;
    }

    @SubscribeEvent public static void unload(LevelEvent.Unload event) {
        if (event.getLevel().isClientSide()) clear(event.getLevel());
    }
}
