/*
 * Optional render-timing profile, enabled by a system property, that compares frames with and
 * without the seeding work bracketed by startSeed and endSeed. The first atPose call creates the
 * only instance for that craft and registers it for tick events; the server tick handler then pins
 * the craft to its starting position while render ticks time each frame. Lanes alternate every 4
 * frames and lane 0 skips seeding; after 48 warm-up frames, 128 frames are sampled (64 per lane),
 * percentiles are printed, done is set and the handler unregisters itself.
 */
package com.evmevel.client;

import com.evmevel.vehicle.EntityGroundVehicle;

import java.util.Arrays;
import java.util.Locale;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

import org.lwjgl.opengl.GL11;

@SideOnly(Side.CLIENT)
public final class CruiseTransitionProfile {
    /**
     * Read once, when the class loads.
     */
    public static final boolean ENABLED = Boolean.getBoolean("evmevel.cruiseTransitionProfile");
    /**
     * Never reset, so once a run finishes later atPose calls keep returning true and no new
     * profile is made.
     */
    private static CruiseTransitionProfile active;

    private final EntityGroundVehicle craft;
    private final double x, y, z;
    private final long[][] frameTimes = new long[2][64];
    private final long[][] drawTimes = new long[2][64];
    private final int[] samples = new int[2];
    private int frames;
    private long start, seedStart, drawNanos;
    /**
     * The server tick handler reads it as well as the render side, which sets it.
     */
    private volatile boolean done;

    private CruiseTransitionProfile(EntityGroundVehicle craft) {
        this.craft = craft;
        this.x = craft.field_70165_t;
        this.y = craft.field_70163_u;
        this.z = craft.field_70161_v;
    }

    public static boolean atPose(EntityGroundVehicle craft) {
        if (active == null) {
            active = new CruiseTransitionProfile(craft);
            MinecraftForge.EVENT_BUS.register(active);
        }
        return active.done;
    }

    /** Returns false on frames of the lane that skips seeding; seeded frames are timed. */
    public static boolean startSeed() {
        // Returning true when there is no active run lets the seeding work go ahead.
        if (active == null || active.done) return true;
        if (active.lane() == 0) return false;
        // glFinish drains earlier GL work so the timed span covers only the seeding.
        GL11.glFinish();
        active.seedStart = System.nanoTime();
        return true;
    }

    public static void endSeed() {
        if (active != null && !active.done) {
            GL11.glFinish();
            active.drawNanos += System.nanoTime() - active.seedStart;
        }
    }

    // Alternates between the two measured modes every 4 frames.
    private int lane() {
        // Example: frames 0-3 are lane 0, 4-7 lane 1, 8-11 lane 0 again.
        return (frames / 4) & 1;
    }

    // Pins the vehicle to its starting pose at the end of each server tick.
    @SubscribeEvent
    public void server(TickEvent.ServerTickEvent event) {
        if (event.phase == TickEvent.Phase.END && !done) craft.func_70107_b(x, y, z);
    }

    @SubscribeEvent
    public void frame(TickEvent.RenderTickEvent event) {
        if (done) return;
        if (event.phase == TickEvent.Phase.START) {
            GL11.glFinish();
            start = System.nanoTime();
            drawNanos = 0L;
            return;
        }
        // Ignores an END phase that had no START timed before it.
        if (start == 0L) return;
        GL11.glFinish();
        int lane = lane();
        // Frames 0-47 are warm-up; frames 48-175 fill exactly the 64 slots of each lane, since 48
        // is a multiple of 8.
        if (frames >= 48) {
            int sample = samples[lane]++;
            frameTimes[lane][sample] = System.nanoTime() - start;
            drawTimes[lane][sample] = drawNanos;
        }
        if (++frames < 176) return;

        for (int index = 0; index < 2; ++index) {
            // After the ascending sort, index 32 is the median of 64 samples and index 60 is about
            // the 95th percentile.
            Arrays.sort(frameTimes[index]);
            Arrays.sort(drawTimes[index]);
            // seed=false reports lane 0, which skipped seeding; seed=true reports lane 1.
            System.out.printf(Locale.ROOT, "[evmevel] transition-profile seed=%s frames=%d "
                + "frame-ms p50=%.2f p95=%.2f seed-ms p50=%.2f p95=%.2f%n",
                index != 0, samples[index], frameTimes[index][32] / 1_000_000.0,
                frameTimes[index][60] / 1_000_000.0, drawTimes[index][32] / 1_000_000.0,
                drawTimes[index][60] / 1_000_000.0);
        }
        done = true;
        MinecraftForge.EVENT_BUS.unregister(this);
    }
}
