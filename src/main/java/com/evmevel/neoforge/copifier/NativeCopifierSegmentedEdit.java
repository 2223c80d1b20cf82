/*
 * Reads, captures and plans Segmented Door settings for copying. `read` turns saved door NBT into
 * a `State` with defaults and clamps. `capture` writes a `State` as a `segmented_door` compound
 * plus `redstone_channel`. `prepare` builds a `Plan` from clipboard values, and `peer` applies
 * that plan to another door while keeping the other door's own cell artwork.
 */
package com.evmevel.neoforge.copifier;

import com.evmevel.neoforge.segmented.NativeSegmentedDoorEntity;
import com.evmevel.neoforge.segmented.NativeSegmentedDoorSettings;
import com.evmevel.redstone.ChannelList;
import com.evmevel.segmented.SegmentedCellArtwork;

import net.minecraft.nbt.CompoundTag;

public final class NativeCopifierSegmentedEdit {
    /**
     * The six-argument constructor uses inherited cell artwork.
     */
    public record State(NativeSegmentedDoorSettings settings, ChannelList channels, int ticks,
            boolean local, boolean opens, int texture, SegmentedCellArtwork artwork) {
        public State(NativeSegmentedDoorSettings settings, ChannelList channels, int ticks,
                boolean local, boolean opens, int texture) {
            this(settings, channels, ticks, local, opens, texture, SegmentedCellArtwork.INHERITED);
        }
    }

    /**
     * `configuration` is true only when the clipboard held a `segmented_door` compound.
     */
    public record Plan(boolean applicable, boolean configuration, State state) {}

    /**
     * Starts from the single `RedstoneChannel` int clamped to 0 and replaces it with a valid
     * `RedstoneChannels` array if one is present. An absent or invalid texture becomes -1. Speed
     * defaults to 10 and is clamped to 5..30, so 40 becomes 30. Local and opens default to true
     * when absent.
     */
    public static State read(CompoundTag saved) {
        ChannelList channels = ChannelList.of(Math.max(0, saved.getInt("RedstoneChannel")));
        if (saved.contains("RedstoneChannels", 11))
            try { channels = ChannelList.of(saved.getIntArray("RedstoneChannels")); }
            catch (IllegalArgumentException ignored) {}
        int texture = saved.contains("SegmentedTexture", 3)
                && NativeSegmentedDoorEntity.validTexture(saved.getInt("SegmentedTexture"))
                ? saved.getInt("SegmentedTexture") : -1;
        return new State(NativeSegmentedDoorSettings.read(saved), channels,
                Math.max(5, Math.min(30, saved.contains("SegmentedSpeed") ? saved.getInt("SegmentedSpeed") : 10)),
                !saved.contains("SegmentedLocalRedstone") || saved.getBoolean("SegmentedLocalRedstone"),
                !saved.contains("SegmentedSignalOpens") || saved.getBoolean("SegmentedSignalOpens"),
                texture, artwork(saved));
    }

    /**
     * `SegmentedConfigured` is always written as true, and the cell texture only when the artwork
     * is overridden.
     */
    public static CompoundTag capture(State state) {
        CompoundTag out = new CompoundTag(); CompoundTag config = new CompoundTag();
        state.settings().write(config); config.putInt("SegmentedTexture", state.texture());
        if (state.artwork().overridden) config.putInt("SegmentedCellTexture", state.artwork().choice);
        config.putInt("SegmentedSpeed", state.ticks()); config.putBoolean("SegmentedLocalRedstone", state.local());
        config.putBoolean("SegmentedSignalOpens", state.opens()); config.putBoolean("SegmentedConfigured", true);
        out.put("segmented_door", config);
        if (state.channels().size() <= 1) out.putInt("redstone_channel", state.channels().first());
        else out.putIntArray("redstone_channel", state.channels().toArray());
        return out;
    }
    /**
     * Channels resolve as in the screen planner: a bad array keeps the old list, and a negative
     * int becomes 0. With a config compound, missing speed reads 0 and clamps to 5, and missing
     * booleans read false, unlike the true defaults in `read`.
     */
    public static Plan prepare(State old, CompoundTag values) {
        if (!NativeCopiedSettingsValidation.valid(values)) throw new IllegalArgumentException("Malformed copied Segmented Door settings");
        ChannelList channels = old.channels();
        if (values.contains("redstone_channel", 11)) try { channels = ChannelList.of(values.getIntArray("redstone_channel")); } catch (IllegalArgumentException ignored) {}
        else if (values.contains("redstone_channel", 3)) channels = ChannelList.of(Math.max(0, values.getInt("redstone_channel")));
        if (values.contains("segmented_door", 10)) {
            CompoundTag config = values.getCompound("segmented_door");
            int texture = config.contains("SegmentedTexture", 3) && NativeSegmentedDoorEntity.validTexture(config.getInt("SegmentedTexture"))
                    ? config.getInt("SegmentedTexture") : -1;
            return new Plan(true, true, new State(NativeSegmentedDoorSettings.read(config), channels,
                    Math.max(5, Math.min(30, config.getInt("SegmentedSpeed"))), config.getBoolean("SegmentedLocalRedstone"),
                    config.getBoolean("SegmentedSignalOpens"), texture, artwork(config)));
        }
        // Without a config compound, the plan is applicable only when a channel key was present,
        // and every other field is carried over from `old`.
        return new Plan(values.contains("redstone_channel"), false, new State(old.settings(), channels,
                old.ticks(), old.local(), old.opens(), old.texture(), old.artwork()));
    }

    /**
     * Settings are combined through `shared`, while channels, speed and flags come from the plan;
     * the target keeps its own artwork.
     */
    public static State peer(State old, Plan plan) {
        State next = plan.state();
        return new State(old.settings().shared(next.settings()), next.channels(), next.ticks(),
                next.local(), next.opens(), next.texture(), old.artwork());
    }

    /**
     * A present key with a non-int type throws. An absent key means inherited artwork, and an int
     * goes through `explicit`, which is given `validTexture` as its check.
     */
    private static SegmentedCellArtwork artwork(CompoundTag tag) {
        String key = "SegmentedCellTexture";
        if (tag.contains(key) && !tag.contains(key, 3))
            throw new IllegalArgumentException("Invalid segment artwork type");
        return tag.contains(key)
                ? SegmentedCellArtwork.explicit(tag.getInt(key), NativeSegmentedDoorEntity::validTexture)
                : SegmentedCellArtwork.INHERITED;
    }

    private NativeCopifierSegmentedEdit() {}
}
