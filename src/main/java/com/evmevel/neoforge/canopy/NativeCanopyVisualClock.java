/*
 * Keeps client-side canopy animation state per world and owner position, and samples it against a
 * single frame clock. Each render frame stores the clock's time, which accounts for pause, and
 * pose evaluates a host's animation at that stored time. Motions live in a per-world
 * access-ordered map capped at 1,024 entries, so the least recently sampled motion is evicted
 * first. Entries are removed through the lifecycle retirement callback, registered when the class
 * loads, and whole worlds are dropped on client level unload.
 */
package com.evmevel.neoforge.canopy;

import com.evmevel.animation.CanopyAnimation;
import com.evmevel.animation.VisualClock;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

/** Owns visual timing for every native canopy host in a client world. */
@EventBusSubscriber(modid = "evmevel", value = Dist.CLIENT)
public final class NativeCanopyVisualClock {
    /**
     * One clock is shared by every world, so all hosts in a frame see the same time.
     */
    private static final VisualClock CLOCK = new VisualClock();

    private record Motion(String kind, CanopyAnimation animation) {
    }

    /**
     * Outer keys are weak, so worlds that are no longer referenced can be collected. Inner maps
     * are access-ordered, so iteration begins at the least recently sampled owner.
     */
    private static final Map<Object, LinkedHashMap<BlockPos, Motion>> WORLDS = new WeakHashMap<>();

    /**
     * Holds the time from the last render frame. It is read by pose and stays zero until the first
     * frame event.
     */
    private static double time;

    static {
        NativeCanopyLifecycle.clientRetirement(NativeCanopyVisualClock::retire);
    }

    private NativeCanopyVisualClock() {
    }

    @SubscribeEvent
    public static void frame(RenderFrameEvent.Pre event) {
        // The pause flag is handed to the clock on every frame.
        time = CLOCK.sample(System.nanoTime(), Minecraft.getInstance().isPaused());
    }

    /** Samples one host's pose at the current frame time. */
    public static double pose(Object world, BlockPos owner, NativeCanopyEntity.Publication state) {
        return sample(world, owner, state.visual().kind(), state.targetOpen(), state.waiting(), state.progress(), time);
    }

    /** Samples using the plain canopy kind. */
    static double sample(
        Object world,
        BlockPos owner,
        boolean target,
        boolean waiting,
        double progress,
        double now) {
        return sample(world, owner, "canopy", target, waiting, progress, now);
    }

    static double sample(
        Object world,
        BlockPos owner,
        String kind,
        boolean target,
        boolean waiting,
        double progress,
        double now) {
        // The third constructor argument true makes get and put move an entry to the end, which is
        // what the eviction below relies on.
        var animations = WORLDS.computeIfAbsent(world, ignored -> new LinkedHashMap<>(32, 0.75F, true));
        var motion = animations.get(owner);
        // A change of kind at the same owner replaces the motion, which restarts its animation
        // state.
        if (motion == null || !motion.kind()
            .equals(kind)) {
            motion = new Motion(kind, new CanopyAnimation());
            // The key is stored immutable because a caller may pass a mutable position that later
            // changes.
            animations.put(owner.immutable(), motion);
            // Evict the least recently sampled motion.
            if (animations.size() > 1_024) {
                animations.remove(animations.keySet()
                    .iterator()
                    .next());
            }
        }
        return motion.animation()
            .sample(target, waiting, progress, now);
    }

    /** Drops one retired canopy motion. */
    public static void retire(Object world, BlockPos owner) {
        var animations = WORLDS.get(world);
        if (animations != null) {
            // When the last motion of a world is retired, the world's map is dropped as well.
            animations.remove(owner);
            if (animations.isEmpty()) {
                WORLDS.remove(world);
            }
        }
    }

    /** Drops all motion owned by a client world. */
    public static void clear(Object world) {
        WORLDS.remove(world);
    }

    /**
     * Returns how many motions a world currently holds, or 0 for a world with none.
     */
    static int retained(Object world) {
        var animations = WORLDS.get(world);
        return animations == null ? 0 : animations.size();
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        if (event.getLevel()
            .isClientSide()) {
            clear(event.getLevel());
        }
    }
}
