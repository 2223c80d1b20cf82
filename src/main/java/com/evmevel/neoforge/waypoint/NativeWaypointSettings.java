/*
 * Holds the waypoint options stored with a block: automatic and direct flags, a delay, redstone
 * channels, and the stop, depart and height values. The compact constructor rejects any
 * out-of-range value. `read` rebuilds an instance from NBT and `write` stores one under the same
 * keys, so the two calls round-trip.
 */
package com.evmevel.neoforge.waypoint;

import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.TransmissionSettings;

import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

/**
 * `stop` may be `BLOCK`, `TAXI` or `HOVER`, but `depart` may only be `TAXI` or `HOVER`. `height`
 * runs from 0 to `MAX_HEIGHT`.
 */
public record NativeWaypointSettings(boolean automatic, boolean direct, int delay,
                                     ChannelList channels, int stop, int depart, int height) {
    public static final int MAX_DELAY = 72000;
    public static final int BLOCK = 0;
    public static final int TAXI = 1;
    public static final int HOVER = 2;
    public static final int MAX_HEIGHT = 16;

    /**
     * Takes `TAXI` for both stop and depart, with height 0.
     */
    public NativeWaypointSettings(boolean automatic, boolean direct, int delay, ChannelList channels) {
        this(automatic, direct, delay, channels, TAXI, TAXI, 0);
    }

    public static final NativeWaypointSettings DEFAULT =
            new NativeWaypointSettings(true, true, 100, ChannelList.EMPTY);

    public NativeWaypointSettings {
        Objects.requireNonNull(channels);
        // Values from `read` are clamped into these ranges first, so stored NBT never trips this
        // check; direct callers can.
        if (delay < 0 || delay > MAX_DELAY || stop < BLOCK || stop > HOVER
            || depart < TAXI || depart > HOVER
            || height < BLOCK || height > MAX_HEIGHT) throw new IllegalArgumentException(
                    "Invalid waypoint settings");
    }

    /**
     * An absent auto or direct key reads as true, an absent delay as 100 and an absent stop as
     * `TAXI`. A stored delay of 90000 clamps to 72000. Depart and height are clamped without a
     * presence check, so any stored int lands in range.
     */
    static NativeWaypointSettings read(CompoundTag tag) {
        return new NativeWaypointSettings(
                !tag.contains("WaypointAuto") || tag.getBoolean("WaypointAuto"),
                !tag.contains("WaypointDirect") || tag.getBoolean("WaypointDirect"),
                tag.contains("WaypointDelay")
                        ? Math.clamp(tag.getInt("WaypointDelay"), 0, MAX_DELAY) : 100,
                TransmissionSettings.readChannels(
                        tag.contains("RedstoneChannels", Tag.TAG_INT_ARRAY),
                        tag.getIntArray("RedstoneChannels"), ChannelList.EMPTY),
                tag.contains("WaypointStop", Tag.TAG_INT)
                        ? Math.clamp(tag.getInt("WaypointStop"), BLOCK, HOVER) : TAXI,
                Math.clamp(tag.getInt("WaypointDepart"), TAXI, HOVER),
                Math.clamp(tag.getInt("WaypointHeight"), BLOCK, MAX_HEIGHT));
    }

    void write(CompoundTag tag) {
        tag.putBoolean("WaypointAuto", automatic);
        tag.putBoolean("WaypointDirect", direct);
        tag.putInt("WaypointDelay", delay);
        tag.putIntArray("RedstoneChannels", channels.toArray());
        tag.putInt("WaypointStop", stop);
        tag.putInt("WaypointDepart", depart);
        tag.putInt("WaypointHeight", height);
    }
}
