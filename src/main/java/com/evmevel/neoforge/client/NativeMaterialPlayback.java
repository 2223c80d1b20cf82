/*
 * Samples a shared visual clock once before each rendered frame into a static tick that other
 * client code reads through `tick()`. Catalog playback descriptors are validated and wrapped as
 * `Material` objects. These choose a texture, an animation frame and a vertical frame range from a
 * display mode: 0 selects the off texture, 2 the animation, and any other value the stationary
 * texture.
 */
package com.evmevel.neoforge.client;

import com.evmevel.animation.AnimationFrames;
import com.evmevel.animation.ScreenBehavior;
import com.evmevel.animation.VisualClock;
import com.evmevel.neoforge.ModernFinishCatalog;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderFrameEvent;

@EventBusSubscriber(modid = "evmevel", value = Dist.CLIENT)
public final class NativeMaterialPlayback {
    private static final VisualClock CLOCK = new VisualClock();
    private static long currentTick;

    private NativeMaterialPlayback() { }

    @SubscribeEvent
    public static void frame(RenderFrameEvent.Pre event) {
        // Passes the pause state to the clock, so the sampled tick can account for pausing.
        tick(System.nanoTime(), Minecraft.getInstance().isPaused());
    }

    public static long tick() { return currentTick; }
    /**
     * Package-private overload that takes an explicit time and pause flag; it stores and returns
     * the sampled tick.
     */
    static long tick(long nanos, boolean paused) {
        currentTick = (long) CLOCK.sample(nanos, paused);
        return currentTick;
    }

    public static Material capture(ModernFinishCatalog.Entry entry) {
        // Returns null for entries that have no playback descriptor.
        return entry.playback() == null ? null : new Material(entry.playback());
    }

    public static final class Material {
        private final ResourceLocation stationary;
        private final ResourceLocation off;
        private final ResourceLocation animation;
        private final int count;
        private final double aspect;

        public Material(ModernFinishCatalog.Playback descriptor) {
            // The aspect must be finite and positive, the frame count must be between 1 and 65535,
            // and more than one frame requires an animation texture.
            if (!Double.isFinite(descriptor.aspect()) || descriptor.aspect() <= 0.0
                || descriptor.frameCount() < 1 || descriptor.frameCount() > 65_535
                || descriptor.frameCount() > 1 && descriptor.animationTexture() == null) {
                throw new IllegalArgumentException("Invalid playback descriptor");
            }
            stationary = ResourceLocation.parse(descriptor.staticTexture());
            off = ResourceLocation.parse(descriptor.offTexture());
            // A single-frame descriptor without an animation texture uses the stationary texture
            // for mode 2.
            animation = descriptor.animationTexture() == null ? stationary
                : ResourceLocation.parse(descriptor.animationTexture());
            count = descriptor.frameCount();
            aspect = descriptor.aspect();
        }

        public int frameCount() { return count; }
        public double aspect() { return aspect; }

        public ResourceLocation texture(int mode) {
            return mode == 0 ? off : mode == 2 ? animation : stationary;
        }

        public int frame(int mode, int speed, long tick) {
            // Only mode 2 advances frames; other modes always use frame 0 and the full 0 to 1
            // vertical range.
            return mode == 2 ? AnimationFrames.frame(tick, ScreenBehavior.animationTicks(speed), count) : 0;
        }
        public double top(int mode, int frame) { return mode == 2 ? AnimationFrames.top(frame, count) : 0.0; }
        public double bottom(int mode, int frame) { return mode == 2 ? AnimationFrames.bottom(frame, count) : 1.0; }
    }
}
