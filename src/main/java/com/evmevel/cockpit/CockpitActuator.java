/*
 * Keeps a two-state actuator's target, starting pose and start time, persists them in NBT, and
 * leaves interpolation and the moving test to CockpitTimeline.
 */
package com.evmevel.cockpit;

import com.evmevel.animation.CockpitTimeline;

import net.minecraft.nbt.NBTTagCompound;

/** Persisted two-state actuator whose motion follows the cockpit timeline. */
public final class CockpitActuator {
    public static final int DURATION = 30;
    private boolean target;
    private double from;
    private long started;

    public boolean target() { return target; }

    public double sample(double now) { return CockpitTimeline.at(from, target, started, now); }

    public boolean moving(long now) { return CockpitTimeline.moving(from, target, started, now); }

    /**
     * Taking from as the pose sampled at now lets a reversal mid-travel continue from the current
     * position instead of jumping.
     */
    public void toggle(long now) { from = sample(now); target = !target; started = now; }

    public void write(NBTTagCompound tag, String key) {
        NBTTagCompound value = new NBTTagCompound();
        value.func_74757_a("Target", target);
        value.func_74780_a("From", from);
        value.func_74772_a("Started", started);
        tag.func_74782_a(key, value);
    }

    public void read(NBTTagCompound tag, String key) {
        NBTTagCompound value = tag.func_74775_l(key);
        target = value.func_74767_n("Target");
        double saved = value.func_74769_h("From");
        // A stored From outside 0 to 1 is clamped and a non-finite value reads as 0, e.g. 1.4
        // becomes 1.
        from = Double.isFinite(saved) ? Math.max(0, Math.min(1, saved)) : 0;
        started = value.func_74763_f("Started");
    }
}
