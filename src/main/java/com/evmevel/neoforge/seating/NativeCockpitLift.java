/*
 * Immutable timeline for a two-state movement, stored in NBT as a compound under a key. KEY holds
 * the screen lift and SEAT_KEY holds the seat slide. The record keeps the target state, the
 * position it started from, the start tick and a revision counter, and CockpitTimeline does the
 * position math.
 */
package com.evmevel.neoforge.seating;

import com.evmevel.animation.CockpitTimeline;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

public record NativeCockpitLift(boolean retracted, double from, long started, long revision) {
    public static final String KEY = "CockpitScreenLift";
    public static final String SEAT_KEY = "CockpitSeatSlide";
    public static final int DURATION = 30;
    public static final double TRAVEL = 0.75;
    static final NativeCockpitLift DEPLOYED = new NativeCockpitLift(false, 0.0, 0L, 0L);

    public double at(double now) {
        return CockpitTimeline.at(from, retracted, started, now);
    }

    public boolean moving(long now) {
        return CockpitTimeline.moving(from, retracted, started, now);
    }

    public static double interpolate(double from, boolean goal, double fraction) {
        return CockpitTimeline.interpolate(from, goal, fraction);
    }

    /**
     * Reverses the target from wherever the motion is now, so toggling halfway starts the new run
     * at that midpoint. The revision stops at Long.MAX_VALUE instead of wrapping negative, which
     * read would reject.
     */
    NativeCockpitLift toggle(long now) {
        return new NativeCockpitLift(
            !retracted,
            at(now),
            now,
            revision == Long.MAX_VALUE ? revision : revision + 1L
        );
    }

    static NativeCockpitLift read(CompoundTag root) {
        return read(root, KEY);
    }

    static NativeCockpitLift read(CompoundTag root, String key) {
        // A missing key reads as deployed at rest; a key present with any other type throws.
        if (!root.contains(key)) {
            return DEPLOYED;
        }
        if (!root.contains(key, Tag.TAG_COMPOUND)) {
            throw new IllegalArgumentException("Malformed Cockpit lift");
        }
        CompoundTag tag = root.getCompound(key);
        // Revision may be absent, in which case getLong yields 0; if present, it must be a long.
        if (!tag.contains("Target", Tag.TAG_BYTE)
            || !tag.contains("From", Tag.TAG_DOUBLE)
            || !tag.contains("Started", Tag.TAG_LONG)
            || tag.contains("Revision") && !tag.contains("Revision", Tag.TAG_LONG)) {
            throw new IllegalArgumentException("Malformed Cockpit lift fields");
        }
        double from = tag.getDouble("From");
        long started = tag.getLong("Started");
        long revision = tag.getLong("Revision");
        if (!Double.isFinite(from) || from < 0.0 || from > 1.0 || started < 0L || revision < 0L) {
            throw new IllegalArgumentException("Invalid Cockpit lift timeline");
        }
        return new NativeCockpitLift(tag.getBoolean("Target"), from, started, revision);
    }

    void write(CompoundTag root) {
        write(root, KEY);
    }

    void write(CompoundTag root, String key) {
        // Writes into a copy of any existing compound under the key, so extra fields there are
        // kept.
        CompoundTag tag = root.getCompound(key).copy();
        tag.putBoolean("Target", retracted);
        tag.putDouble("From", from);
        tag.putLong("Started", started);
        tag.putLong("Revision", revision);
        root.put(key, tag);
    }
}
