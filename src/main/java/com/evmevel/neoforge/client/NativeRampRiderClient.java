/*
 * Smooths the local player's on-screen position after the server moves a ramp rider. receive
 * applies a correction on the client thread, shifts the interpolation bases by the same jump and
 * passes the displacement to the smoothing state. Each render frame, begin moves the player to the
 * physical position plus the decaying offset, and restore undoes that at frame end, at tick start
 * and before any new correction. All state is static and belongs to one player and level pair,
 * which domain resets when either changes and unload clears.
 */
package com.evmevel.neoforge.client;

import com.evmevel.animation.PlatformMotionSmoothing;
import com.evmevel.animation.VisualClock;
import com.evmevel.neoforge.mixin.NativeRampRenderPositionAccess;
import com.evmevel.neoforge.ramp.NativeRampMotionPayload;
import com.evmevel.neoforge.ramp.NativeRampRiders;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

@EventBusSubscriber(modid = "evmevel", value = Dist.CLIENT)
public final class NativeRampRiderClient {
    /**
     * Pause-aware time source used for both acceptance times and frame times, so the smoothing
     * compares values from the same clock.
     */
    private static final VisualClock CLOCK = new VisualClock();
    private static final PlatformMotionSmoothing MOTION = new PlatformMotionSmoothing();
    /**
     * The player and level that the smoothing state belongs to; compared by reference in domain.
     */
    private static LocalPlayer owner;
    /**
     * Non-null only between a begin that displaced the player and the next restore.
     */
    private static LocalPlayer rendered;
    private static ClientLevel world;
    private static ClientLevel renderWorld;
    /**
     * Saved in begin so restore can put the physical position back.
     */
    private static Vec3 physicalPosition;
    private static Vec3 visualPosition;
    /**
     * Interpolation bases saved in begin before they are shifted by the offset.
     */
    private static double xo;
    private static double yo;
    private static double zo;
    private static double xOld;
    private static double yOld;
    private static double zOld;
    private static double offsetX;
    private static double offsetY;
    private static double offsetZ;
    private static double acceptedAt;
    private static double frameTime;

    static {
        // Lets NativeRampRiders check whether a call is running on the client thread.
        NativeRampRiders.bindClientThread(() -> Minecraft.getInstance() != null
                && Minecraft.getInstance().isSameThread());
    }

    private NativeRampRiderClient() {
    }

    private static double time() {
        Minecraft mc = Minecraft.getInstance();
        return CLOCK.sample(System.nanoTime(), mc.isPaused());
    }

    /**
     * A player rising faster than 0.10 blocks per tick, for example while jumping, gets no
     * smoothing offset.
     */
    private static boolean available(LocalPlayer player) {
        return player != null && NativeRampRiders.available(player)
                && player.getDeltaMovement().y <= 0.10D;
    }

    private static void domain() {
        Minecraft mc = Minecraft.getInstance();
        // Restore runs before ownership changes so the previous player gets its physical position
        // back before the state is dropped.
        if (owner != mc.player || world != mc.level) {
            restore();
            MOTION.clear();
            offsetX = offsetY = offsetZ = 0.0D;
            owner = mc.player;
            world = mc.level;
        }
    }

    /** Applies one authoritative correction without letting it enter the render interpolation window. */
    public static boolean receive(NativeRampMotionPayload message) {
        Minecraft mc = Minecraft.getInstance();
        if (!mc.isSameThread()) {
            throw new IllegalStateException("Ramp rider correction requires client thread");
        }
        // Undo any visual displacement first, so the payload is applied to the physical position
        // rather than the offset one.
        restore();
        domain();
        LocalPlayer player = owner;
        if (player == null || world == null || player.level() != world) { return false; }

        double x = player.getX();
        double y = player.getY();
        double z = player.getZ();
        if (!message.apply(player)) { return false; }

        // If apply moves y from 64.0 to 64.5, dy is 0.5; yo and yOld also rise by 0.5, so render
        // interpolation between old and current positions shows no jump.
        double dx = player.getX() - x;
        double dy = player.getY() - y;
        double dz = player.getZ() - z;
        player.xo += dx;
        player.yo += dy;
        player.zo += dz;
        player.xOld += dx;
        player.yOld += dy;
        player.zOld += dz;
        acceptedAt = time();
        // The vertical part comes from the payload's own displacement rather than dy.
        MOTION.accept(dx, message.verticalDisplacement(), dz, acceptedAt);
        return true;
    }

    /** Moves the player to its smoothed visual position for the frame at the given time. */
    static void begin(double now) {
        restore();
        domain();
        frameTime = now;
        LocalPlayer player = owner;
        if (world == null || !available(player) || player.level() != world) {
            MOTION.clear();
            offsetX = offsetY = offsetZ = 0.0D;
            return;
        }
        offsetX = MOTION.x(now);
        offsetY = MOTION.y(now);
        offsetZ = MOTION.z(now);
        // With no offset the player is left untouched and rendered stays null, so the next restore
        // does nothing.
        if (offsetX == 0.0D && offsetY == 0.0D && offsetZ == 0.0D) { return; }

        rendered = player;
        renderWorld = world;
        physicalPosition = player.position();
        xo = player.xo;
        yo = player.yo;
        zo = player.zo;
        xOld = player.xOld;
        yOld = player.yOld;
        zOld = player.zOld;
        // With offsetY of -0.3 the player renders 0.3 blocks below its physical y for this frame.
        visualPosition = new Vec3(
                physicalPosition.x + offsetX,
                physicalPosition.y + offsetY,
                physicalPosition.z + offsetZ);
        ((NativeRampRenderPositionAccess) player).evmevel$renderPosition(visualPosition);
        // Shifting the bases by the same offset keeps partial-tick interpolation centred on the
        // visual position.
        player.xo += offsetX;
        player.yo += offsetY;
        player.zo += offsetZ;
        player.xOld += offsetX;
        player.yOld += offsetY;
        player.zOld += offsetZ;
    }

    /** Puts back the physical position, but only if the player still holds the exact visual one. */
    static void restore() {
        if (rendered == null) { return; }
        // Reference comparison: true only while position() still returns the very Vec3 instance
        // that begin stored.
        if (rendered.level() == renderWorld && rendered.position() == visualPosition) {
            ((NativeRampRenderPositionAccess) rendered).evmevel$renderPosition(physicalPosition);
            rendered.xo = xo;
            rendered.yo = yo;
            rendered.zo = zo;
            rendered.xOld = xOld;
            rendered.yOld = yOld;
            rendered.zOld = zOld;
        } else {
            // Prediction/correction may have mutated the player during the visual window. Preserve
            // that authoritative-at-this-instant state instead of resurrecting stale physical bases.
            MOTION.clear();
        }
        // Ends the visual window in both branches, so a second restore call is a no-op.
        rendered = null;
        renderWorld = null;
        visualPosition = null;
        physicalPosition = null;
    }

    public static void clear() {
        restore();
        MOTION.clear();
        owner = null;
        world = null;
        offsetX = offsetY = offsetZ = 0.0D;
    }

    /**
     * Package-visible readouts of the current smoothing state.
     */
    static double acceptedAt() { return acceptedAt; }
    static double frameTime() { return frameTime; }
    static double offsetX() { return offsetX; }
    static double offsetY() { return offsetY; }
    static double offsetZ() { return offsetZ; }
    static boolean rendering() { return rendered != null; }

    /**
     * Runs early in the frame so later render handlers already see the visual position.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void pre(RenderFrameEvent.Pre event) {
        begin(time());
    }

    /**
     * Runs first at frame end so other post handlers see the physical position again.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void post(RenderFrameEvent.Post event) {
        restore();
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void tick(ClientTickEvent.Pre event) {
        restore();
        domain();
        if (world == null || owner == null || owner.level() != world || !available(owner)) {
            MOTION.clear();
            offsetX = offsetY = offsetZ = 0.0D;
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void unload(LevelEvent.Unload event) {
        // Only the level the state belongs to triggers a reset.
        if (event.getLevel() == world) { clear(); }
    }
}
