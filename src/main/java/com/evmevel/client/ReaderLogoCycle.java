/*
 * Tracks a per-reader logo rotation state in a weak map keyed by the tile, so a state disappears
 * once its tile is no longer referenced. `design` finds the reader's centre, converting it to
 * world coordinates when the reader sits inside a vehicle world. It counts the player as nearby
 * within squared distance 64 (8 blocks) and passes world time to `advance`. `advance` then steps
 * through the allowed design bits every 60 time units of uninterrupted nearby time.
 */
package com.evmevel.client;

import com.evmevel.tiles.TileEntityTokenSlot;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleWorld;

import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.util.math.Vec3d;

final class ReaderLogoCycle {
    private static final WeakHashMap<TileEntityTokenSlot, ReaderLogoCycle> STATES =
            new WeakHashMap<>();

    private int design;
    private int base = -1;
    private int mask = -1;
    private long previous = Long.MIN_VALUE;
    private long elapsed;
    private boolean active;

    static int design(TileEntityTokenSlot reader) {
        Minecraft mc = Minecraft.func_71410_x();
        Vec3d center = new Vec3d(reader.func_174877_v()).func_72441_c(0.5, 0.5, 0.5);
        if (reader.func_145831_w() instanceof VehicleWorld) {
            EntityGroundVehicle vehicle = ((VehicleWorld) reader.func_145831_w()).craft;
            if (vehicle != null) center = vehicle.toWorld(center);
        }
        boolean playing = mc.field_71439_g != null
                && mc.field_71439_g.func_70092_e(center.field_72450_a, center.field_72448_b, center.field_72449_c) <= 64.0;
        return STATES.computeIfAbsent(reader, ignored -> new ReaderLogoCycle())
                .advance(reader.logoDesign(), reader.effectiveAllowed(),
                        reader.func_145831_w().func_82737_E(), playing);
    }

    int advance(int assigned, int allowed, long now, boolean playing) {
        // When bit 0 of `allowed` is set, rotation is disabled: design 0 is returned and all
        // timing is reset.
        if ((allowed & 1) != 0) {
            base = assigned;
            mask = allowed;
            design = 0;
            elapsed = 0L;
            previous = now;
            active = false;
            return 0;
        }
        // A change of assigned design or mask restarts the cycle from the assigned design.
        if (base != assigned || mask != allowed) {
            base = assigned;
            mask = allowed;
            design = assigned;
            elapsed = 0L;
            previous = now;
        }

        // On the first call there is no previous time, so delta is 0.
        long delta = previous == Long.MIN_VALUE ? 0L : now - previous;
        previous = now;
        // Time only accumulates while the player is nearby and ticks arrive without a large gap.
        if (!playing || delta < 0L || delta > 40L) {
            active = playing;
            elapsed = 0L;
            return design;
        }
        // The first good tick after an inactive period only arms the cycle, so counting begins on
        // the following tick.
        if (!active) {
            active = true;
            elapsed = 0L;
            return design;
        }

        elapsed += delta;
        // Each full 60 units moves to the next allowed index among 0 to 6, wrapping around. For
        // example, design 5 with bits 2 and 6 allowed becomes 6. If no bit from 1 to 6 is set,
        // step 7 lands back on the current design.
        while (elapsed >= 60L) {
            elapsed -= 60L;
            for (int steps = 1; steps <= 7; steps++) {
                int candidate = (design + steps) % 7;
                if ((allowed & (1 << candidate)) != 0) {
                    design = candidate;
                    break;
                }
            }
        }
        return design;
    }
}
