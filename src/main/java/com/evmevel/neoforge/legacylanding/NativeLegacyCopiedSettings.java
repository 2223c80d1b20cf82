/*
 * Copies the configuration of one legacy landing entity as NBT and applies it to another in two
 * steps. capture writes size, length, mode and channels under fixed keys. prepare validates a tag
 * and merges the keys it holds over the target's current settings into a Plan. apply commits only
 * if the target's settings still equal the plan's before snapshot, so a change made in between
 * aborts it. Malformed or unsupported input makes prepare throw IllegalArgumentException.
 */
package com.evmevel.neoforge.legacylanding;

import com.evmevel.redstone.ChannelList;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;

public final class NativeLegacyCopiedSettings {
    /**
     * before is the target's settings when the plan was made, after is the merged result, and
     * applicable says whether the tag held any recognised key.
     */
    public record Plan(NativeLegacyLandingData.Configuration before,
                       NativeLegacyLandingData.Configuration after, boolean applicable) {}

    public static CompoundTag capture(NativeLegacyLandingEntity root) {
        CompoundTag out = new CompoundTag();
        NativeLegacyLandingData.Configuration c = root.settings();
        out.putInt("gear_size", c.size());
        out.putInt("gear_length", c.pixels());
        out.putInt("gear_mode", c.mode());
        // At most one channel is written as a plain int and more as an int array; prepare accepts
        // both forms.
        if (c.channels().size() <= 1) out.putInt("redstone_channel", c.channels().first());
        else out.putIntArray("redstone_channel", c.channels().toArray());
        return out;
    }

    public static Plan prepare(NativeLegacyLandingEntity root, CompoundTag values) {
        NativeLegacyLandingData.Configuration old = root.settings();
        int size = old.size(), pixels = old.pixels(), mode = old.mode();
        boolean applicable = false;
        ChannelList channels = old.channels();
        // A key that exists with any type other than int is rejected before values are read,
        // instead of being read as 0 by getInt.
        for (String key : List.of("gear_size", "gear_length", "gear_mode"))
            if (values.contains(key) && !values.contains(key, Tag.TAG_INT))
                throw new IllegalArgumentException("Malformed telescopic copied choice");
        // Missing keys keep the target's current values; for example, a tag holding only gear_mode
        // changes the mode alone.
        if (values.contains("gear_size")) { size = values.getInt("gear_size"); applicable = true; }
        if (values.contains("gear_length")) { pixels = values.getInt("gear_length"); applicable = true; }
        if (values.contains("gear_mode")) { mode = values.getInt("gear_mode"); applicable = true; }
        if (values.contains("redstone_channel")) {
            if (values.contains("redstone_channel", Tag.TAG_INT))
                channels = ChannelList.of(values.getInt("redstone_channel"));
            else if (values.contains("redstone_channel", Tag.TAG_INT_ARRAY)) {
                int[] raw = values.getIntArray("redstone_channel");
                // An array form may list at most 64 channels.
                if (raw.length > 64)
                    throw new IllegalArgumentException("Copied channel bound");
                channels = ChannelList.of(raw);
            } else throw new IllegalArgumentException("Malformed copied channels");
            applicable = true;
        }
        NativeLegacyLandingData.Configuration next = new NativeLegacyLandingData.Configuration(
                mode, channels, pixels, size);
        // The merged configuration must be valid for the target's own kind, so a value accepted
        // for one kind can still be refused for another.
        if (!NativeLegacyLandingData.configurable(root.kind(), next))
            throw new IllegalArgumentException("Unsupported copied telescopic size");
        // applicable is false when the tag holds none of the four keys, and apply then changes
        // nothing.
        return new Plan(old, next, applicable);
    }

    public static boolean apply(NativeLegacyLandingEntity root, ServerPlayer actor, Plan plan) {
        // Returns false without calling configure if no key applied or the settings changed after
        // prepare; otherwise the result is configure's answer.
        return plan.applicable && plan.before.equals(root.settings())
                && root.configure(actor, plan.after);
    }

    private NativeLegacyCopiedSettings() {}
}
