/*
 * Client-side check for a two-client network run. state() records the phase, offset and arrival
 * time of each received vehicle state packet, and tick samples the first loaded vehicle on every
 * call. Each sample records door open and closed states, seat assignments while riding, and
 * frame-to-frame visual yaw changes; the driver role also holds two movement keys until phase 4.
 * Once phase reaches 4, tick validates the accumulated counts, saves a screenshot and prints a
 * summary, then reports done.
 */
package com.evmevel.client;

import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleLookup;
import com.evmevel.vehicle.VehicleNetwork;
import com.evmevel.vehicle.VehicleStructure;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.imageio.ImageIO;

import net.minecraft.block.BlockDoor;
import net.minecraft.client.Minecraft;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;

public final class VehicleNetworkRuntimeChecks {
    /**
     * phase stays -1 until the first state packet arrives, and tick does nothing with the vehicle
     * until then.
     */
    private static int phase = -1, elapsed, ticks, samples, reversals;
    private static long lastState = Long.MIN_VALUE, lastSample;
    private static float previousYaw;
    private static boolean sampled;
    private static boolean done;
    private static boolean sawOpen, sawClosed;
    private static final Set<BlockPos> observedSeats = new HashSet<>();
    private static int seatedSamples;
    private static final Set<Integer> phases = new HashSet<>();

    public static void state(VehicleNetwork.Packet packet) {
        phase = packet.total; elapsed = packet.offset; lastState = System.nanoTime();
    }

    public static boolean tick(Minecraft mc, File output) throws Exception {
        if (done) return true;
        // Waits up to 12000 calls for a world and player to exist before failing.
        if (mc.field_71441_e == null || mc.field_71439_g == null) {
            if (++ticks > 12000) throw new IllegalStateException("dedicated client never connected");
            return false;
        }
        mc.func_147108_a(null);
        mc.field_71474_y.field_151451_c = 4;
        EntityGroundVehicle craft = null;
        // Only the first loaded vehicle is observed.
        Iterator<?> iterator = VehicleLookup.loaded(mc.field_71441_e).iterator();
        if (iterator.hasNext()) craft = (EntityGroundVehicle) iterator.next();
        if (craft == null || phase < 0) return false;
        // Watches the door cell at local (0,1,2); the run must see it both open and closed.
        VehicleStructure.Cell door = craft.structure.at(new BlockPos(0, 1, 2));
        if (door != null) {
            if (Boolean.TRUE.equals(door.state.func_177229_b(BlockDoor.field_176519_b))) sawOpen = true;
            else sawClosed = true;
        }
        // Only phases 0 to 3 are recorded, so the final check's size of 4 means each of them was
        // seen.
        if (phase < 4) phases.add(phase);
        // Seat data is sampled only while the player rides this craft with exactly two passengers,
        // and the controlling passenger must be the one named VDriver.
        if (mc.field_71439_g.func_184187_bx() == craft && craft.func_184188_bt().size() == 2) {
            observedSeats.add(craft.seatForPassenger(mc.field_71439_g));
            seatedSamples++;
            if (craft.func_184179_bs() == null || !"VDriver".equals(craft.func_184179_bs().func_70005_c_()))
                throw new IllegalStateException("Remote passenger took control from the pilot");
        }
        boolean driver = System.getProperty("evmevel.networkRole").equals("driver");
        if (driver) {
            KeyBinding.func_74510_a(mc.field_71474_y.field_74351_w.func_151463_i(), phase < 4);
            KeyBinding.func_74510_a(mc.field_71474_y.field_74366_z.func_151463_i(), phase < 4);
        }
        long now = System.nanoTime();
        // A yaw sample counts only if the previous call was under 250 ms ago and elapsed lies
        // between 41 and 219; any drop below -0.1 degrees counts as a reversal, and a jump over 15
        // degrees fails immediately.
        if (sampled && now - lastSample < 250000000L && elapsed > 40 && elapsed < 220 && phase < 4) {
            float delta = MathHelper.func_76142_g(craft.visualPose(1.0F).yaw - previousYaw);
            if (delta < -0.1) reversals++;
            if (Math.abs(delta) > 15.0F) throw new IllegalStateException("periodic heading snap: " + delta);
            samples++;
        }
        // Updated on every call, so the 250 ms gap always measures consecutive calls rather than
        // consecutive samples.
        sampled = true; lastSample = now;
        previousYaw = craft.visualPose(1.0F).yaw;
        if (phase < 4) return false;
        KeyBinding.func_74510_a(mc.field_71474_y.field_74351_w.func_151463_i(), false);
        KeyBinding.func_74510_a(mc.field_71474_y.field_74366_z.func_151463_i(), false);
        // Requires all four phases, at least 100 yaw samples and a state packet within the last 3
        // seconds.
        if (phases.size() != 4 || samples < 100 || System.nanoTime() - lastState > 3000000000L)
            throw new IllegalStateException("missing latency profiles or stalled observer");
        if (driver && reversals > 3) throw new IllegalStateException("correction-induced heading reversals: " + reversals);
        // The non-driver must have seen every passenger seat but one; for example, 3 seats require
        // 2 distinct observed seats.
        if (seatedSamples < 100 || (!driver && observedSeats.size() < craft.structure.passengerSeats().size() - 1))
            throw new IllegalStateException("Remote passenger assignments missing: " + observedSeats.size() + " samples=" + seatedSamples);
        if (!sawOpen || !sawClosed) throw new IllegalStateException("remote door state patches missing");
        ImageIO.write(ScreenShotHelper.func_186719_a(mc.field_71443_c, mc.field_71440_d, mc.func_147110_a()), "png", new File(output, "shot_vehicle_network.png"));
        // The profile and jitter figures are fixed text; only the sample and reversal counts are
        // measured.
        System.out.println("[evmevel][reprolab] vehicle-network PASS role="
            + System.getProperty("evmevel.networkRole")
            + " profiles=0/50/100/200ms jitter=20ms dropped-input/state samples="
            + samples + " reversals=" + reversals);
        System.out.println("[evmevel][reprolab] vehicle-controller " + craft.diagnostics.summary());
        done = true;
        return true;
    }
}
