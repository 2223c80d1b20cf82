/*
 * Supplies the current opening pose for each trapdoor owner from one shared client clock. Each
 * render frame samples the clock with the game's paused flag into time. pose feeds that time to a
 * per-owner DoorAnimation stored in a per-world map, and that map is dropped when the client level
 * unloads.
 */
package com.evmevel.neoforge;

import com.evmevel.animation.DoorAnimation;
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

/** Bounded, pause-aware visual Door clock with animations kept per world. */
@EventBusSubscriber(modid = "evmevel", value = Dist.CLIENT)
public final class NativeTrapdoorVisualClock {
    private NativeTrapdoorVisualClock() {}

    private static final VisualClock CLOCK = new VisualClock();
    /**
     * Weak keys let a world's animations go once nothing else references the world.
     */
    private static final Map<Object, LinkedHashMap<BlockPos, DoorAnimation>> WORLDS = new WeakHashMap<>();
    private static double time;

    @SubscribeEvent
    public static void frame(RenderFrameEvent.Pre event) {
        time = CLOCK.sample(System.nanoTime(), Minecraft.getInstance().isPaused());
    }

    public static double pose(Object world, BlockPos owner, boolean open) {
        return sample(world, owner, open, time);
    }

    static double sample(Object world, BlockPos owner, boolean open, double now) {
        LinkedHashMap<BlockPos, DoorAnimation> animations = WORLDS.computeIfAbsent(
                world, ignored -> new LinkedHashMap<>(32, .75f, true));
        DoorAnimation animation = animations.get(owner);
        if (animation == null) {
            animation = new DoorAnimation(9);
            animations.put(owner.immutable(), animation);
            // Caps each world at 1024 animations. Adding a 1025th drops the least recently sampled
            // owner, which gets a fresh animation if it is seen again.
            if (animations.size() > 1024) animations.remove(animations.keySet().iterator().next());
        }
        return animation.sample(open, now);
    }

    public static void clear(Object world) {
        WORLDS.remove(world);
    }

    static int retained(Object world) {
        LinkedHashMap<BlockPos, DoorAnimation> animations = WORLDS.get(world);
        return animations == null ? 0 : animations.size();
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        if (event.getLevel().isClientSide()) clear(event.getLevel());
    }
}
